/*
 * Stands in for the DJI Mobile SDK class dji.common.flightcontroller.virtualstick.FlightControlData,
 * for tests and runs only. One virtual-stick command. With roll-pitch VELOCITY in the BODY frame, DJI
 * reads pitch as the rightward speed and roll as the forward speed (m/s); yaw is a heading in ANGLE
 * mode (degrees); verticalThrottle is a climb speed in VELOCITY mode (m/s, up positive).
 */
package dji.common.flightcontroller.virtualstick;

public class FlightControlData {
    private final float pitch;
    private final float roll;
    private final float yaw;
    private final float verticalThrottle;

    public FlightControlData(float pitch, float roll, float yaw, float verticalThrottle) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
        this.verticalThrottle = verticalThrottle;
    }

    // The getters are read by the simulated flight controller.

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getYaw() {
        return yaw;
    }

    public float getVerticalThrottle() {
        return verticalThrottle;
    }
}
