package com.fendatra.base;

public final class R {
    private R() {
    }
}
