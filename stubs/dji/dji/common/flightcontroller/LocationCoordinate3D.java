/*
 * Stands in for the DJI Mobile SDK class dji.common.flightcontroller.LocationCoordinate3D, for tests
 * and runs only. Latitude and longitude in degrees, altitude in metres above the takeoff point.
 */
package dji.common.flightcontroller;

public class LocationCoordinate3D {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    public LocationCoordinate3D(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
