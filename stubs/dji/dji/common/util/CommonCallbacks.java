/*
 * Stands in for the DJI Mobile SDK class dji.common.util.CommonCallbacks, for tests and runs only.
 */
package dji.common.util;

import dji.common.error.DJIError;

public class CommonCallbacks {
    public CommonCallbacks() {
    }

    /** Answered once per command: null means the command succeeded. */
    public interface CompletionCallback<T extends DJIError> {
        void onResult(T error);
    }
}
