/*
 * Declares one callback, sendInfo, taking no arguments and returning nothing.
 */
package com.fendatra.smarthub;

public interface SendSelfInfo {
    void sendInfo();
}
