/*
 * Stands in for the DJI Mobile SDK class dji.common.error.DJISDKError, for tests and runs only.
 * Only the constant the app compares against is kept.
 */
package dji.common.error;

public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration success");

    private DJISDKError(String description) {
        super(description);
    }
}
