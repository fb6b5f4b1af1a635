/*
 * Carries a scanned string together with the action id the scanner was started with, so an
 * EventBus subscriber can match each result to the request that opened the scanner.
 */
package com.talnetec.ixvaren.ui.scan.event;

public class HandleScanResultEvent {

    /**
     * Echoes the id passed to ZXingScanActivity.start.
     */
    private String actionId;
    private String scanResult;

    public HandleScanResultEvent(String actionId, String scanResult) {
        this.actionId = actionId;
        this.scanResult = scanResult;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getScanResult() {
        return scanResult;
    }

    public void setScanResult(String scanResult) {
        this.scanResult = scanResult;
    }
}
