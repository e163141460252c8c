/*
 * Stands in for the DJI Mobile SDK class dji.common.flightcontroller.FlightControllerState, for
 * tests and runs only. A snapshot of the aircraft; the simulated flight controller fills it with the
 * setters.
 */
package dji.common.flightcontroller;

/**
 * Holds one aircraft snapshot: each getter returns what its setter last stored, so location,
 * attitude and go-home assessment stay null, and the numbers zero or false, until set.
 */
public class FlightControllerState {
    private LocationCoordinate3D aircraftLocation;
    private Attitude attitude;
    private GoHomeAssessment goHomeAssessment;
    private int satelliteCount;
    private float ultrasonicHeightInMeters;
    private boolean flying;
    private boolean homeLocationSet;

    public FlightControllerState() {
    }

    public LocationCoordinate3D getAircraftLocation() {
        return aircraftLocation;
    }

    public void setAircraftLocation(LocationCoordinate3D aircraftLocation) {
        this.aircraftLocation = aircraftLocation;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public void setAttitude(Attitude attitude) {
        this.attitude = attitude;
    }

    public GoHomeAssessment getGoHomeAssessment() {
        return goHomeAssessment;
    }

    public void setGoHomeAssessment(GoHomeAssessment goHomeAssessment) {
        this.goHomeAssessment = goHomeAssessment;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public float getUltrasonicHeightInMeters() {
        return ultrasonicHeightInMeters;
    }

    public void setUltrasonicHeightInMeters(float ultrasonicHeightInMeters) {
        this.ultrasonicHeightInMeters = ultrasonicHeightInMeters;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isHomeLocationSet() {
        return homeLocationSet;
    }

    public void setHomeLocationSet(boolean homeLocationSet) {
        this.homeLocationSet = homeLocationSet;
    }
}
