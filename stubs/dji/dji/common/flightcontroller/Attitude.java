/*
 * Stands in for the DJI Mobile SDK class dji.common.flightcontroller.Attitude, for tests and runs
 * only. Angles in degrees; as in the SDK they are public final fields, not getters.
 */
package dji.common.flightcontroller;

public class Attitude {
    public final double pitch;
    public final double roll;
    public final double yaw;

    public Attitude(double pitch, double roll, double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }
}
