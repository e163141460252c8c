/*
 * Stands in for the DJI Mobile SDK class dji.sdk.sdkmanager.DJISDKInitEvent, for tests and runs
 * only. The SDK reports its start-up steps with it; the stand-in has none to report.
 */
package dji.sdk.sdkmanager;

public class DJISDKInitEvent {
    private DJISDKInitEvent() {
    }
}
