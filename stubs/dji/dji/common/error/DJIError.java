/*
 * Stands in for the DJI Mobile SDK class dji.common.error.DJIError, for tests and runs only.
 * An error as the SDK hands it to callbacks: a description (null error = success).
 */
package dji.common.error;

public class DJIError {
    protected String description;

    protected DJIError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
