/*
 * Stands in for the DJI Mobile SDK enum dji.common.gimbal.RotationMode, for tests and runs only.
 */
package dji.common.gimbal;

public enum RotationMode {
    ABSOLUTE_ANGLE
}
