/*
 * Auto-stop task that LeScanner posts with a five-second delay; running it calls scan(false).
 */
package com.ixreno.ble.scan;

final class StopScanTask implements Runnable {
    final LeScanner scanner;

    StopScanTask(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        this.scanner.scan(false);
    }
}
