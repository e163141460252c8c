/*
 * Stands in for the DJI Mobile SDK class dji.sdk.products.Aircraft, for tests and runs only, and is
 * the one simulated aircraft: a Mavic Air 2 with a flight controller, camera, gimbal and battery.
 *
 * Powered on by DJISDKManager.startConnectionToProduct, which reads its start state from system
 * properties at that moment:
 *   dronemapper.sim.lat, dronemapper.sim.lon  start and home position (default 44.98, -93.265)
 *   dronemapper.sim.battery                   start charge in percent (default 90)
 * It starts on the ground (altitude 0, not flying) with 14 GPS satellites and the home point set.
 *
 * The simulation is plain: takeoff lifts it to 1.2 m at once; virtual-stick commands move it by the
 * commanded speeds over the real time since the previous command; Go Home puts it back on the home
 * point, landed; the battery loses 1% per 10 s of flight.
 */
package dji.sdk.products;

import dji.common.battery.BatteryState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GoHomeAssessment;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.SmartRTHState;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.gimbal.Rotation;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Aircraft extends BaseProduct {
    private static final String PROP_LAT = "dronemapper.sim.lat";
    private static final String PROP_LON = "dronemapper.sim.lon";
    private static final String PROP_BATTERY = "dronemapper.sim.battery";
    private static final double DEFAULT_LAT = 44.98;
    private static final double DEFAULT_LON = -93.265;
    private static final int DEFAULT_BATTERY = 90;

    private static final int SATELLITES = 14;
    private static final double TAKEOFF_HEIGHT_M = 1.2;
    /** Metres per degree of latitude, on the sphere the app's own geometry uses. */
    private static final double M_PER_DEG = 2 * Math.PI * 6_378_137.0 / 360.0;
    /** Longest step a single virtual-stick command moves the aircraft for. */
    private static final double MAX_STEP_S = 0.5;
    /** Flight seconds per percent of charge. */
    private static final double SECONDS_PER_PERCENT = 10.0;
    private static final long BATTERY_PERIOD_MS = 250;

    private final SimFlightController flightController = new SimFlightController();
    private final SimCamera simCamera = new SimCamera();
    private final SimBattery simBattery = new SimBattery();
    private final Timer timer = new Timer("dji-standin-aircraft", true);

    // Simulation state, guarded by this.
    private final double homeLat;
    private final double homeLon;
    private double lat;
    private double lon;
    private double altM;
    private double yawDeg;
    private boolean flying;
    private boolean stickEnabled;
    private long lastStickNanos;
    private SmartRTHState smartRthState = SmartRTHState.IDLE;
    private double chargePercent;
    private long lastBatteryNanos;
    private float gimbalPitch;
    private boolean smartRthEnabled;
    private ConnectionFailSafeBehavior failSafeBehavior;
    private Integer goHomeHeightM;
    private boolean goHomeStarted;
    private boolean smartRthConfirmed;

    public Aircraft(DJISDKManager.SDKManagerCallback callback) {
        super(callback);
        homeLat = doubleProperty(PROP_LAT, DEFAULT_LAT);
        homeLon = doubleProperty(PROP_LON, DEFAULT_LON);
        lat = homeLat;
        lon = homeLon;
        chargePercent = clampPercent(doubleProperty(PROP_BATTERY, DEFAULT_BATTERY));
        lastBatteryNanos = System.nanoTime();
        model = Model.MAVIC_AIR_2;
        camera = simCamera;
        gimbal = new SimGimbal();
        battery = simBattery;
        connected = true;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendBatteryState();
            }
        }, BATTERY_PERIOD_MS, BATTERY_PERIOD_MS);
    }

    public FlightController getFlightController() {
        return flightController;
    }

    /** Powers the aircraft off: disconnected, and its battery timer stops. */
    @Override
    public void destroy() {
        super.destroy();
        timer.cancel();
    }

    // --- Stand-in only (for tests): read what the aircraft was told, and make things happen ---

    /** Photos the camera has taken. */
    public int getPhotoCount() {
        return simCamera.photos();
    }

    /** Gimbal pitch in degrees from the last rotate (0 before any). */
    public synchronized float getGimbalPitch() {
        return gimbalPitch;
    }

    /** Last value given to setSmartReturnToHomeEnabled (false before any). */
    public synchronized boolean isSmartReturnToHomeEnabled() {
        return smartRthEnabled;
    }

    /** Last value given to setConnectionFailSafeBehavior (null before any). */
    public synchronized ConnectionFailSafeBehavior getConnectionFailSafeBehavior() {
        return failSafeBehavior;
    }

    /** Last value given to setGoHomeHeightInMeters (null before any). */
    public synchronized Integer getGoHomeHeightInMeters() {
        return goHomeHeightM;
    }

    /** Whether Go Home was started (startGoHome, or a confirmed Smart RTH request). */
    public synchronized boolean isGoHomeStarted() {
        return goHomeStarted;
    }

    /** Whether a Smart RTH request was confirmed with confirmSmartReturnToHomeRequest(true). */
    public synchronized boolean isSmartReturnToHomeConfirmed() {
        return smartRthConfirmed;
    }

    /** Sets the charge (a drained or fresh pack) and sends the reading to the battery callback now. */
    public void setBatteryPercent(int percent) {
        synchronized (this) {
            chargePercent = clampPercent(percent);
            lastBatteryNanos = System.nanoTime();
        }
        sendBatteryState();
    }

    /**
     * Makes the aircraft ask for Smart RTH: its go-home assessment reads COUNTING_DOWN until the
     * request is confirmed or declined, or Go Home starts.
     */
    public synchronized void requestSmartReturnToHome() {
        smartRthState = SmartRTHState.COUNTING_DOWN;
    }

    // --- Simulation ---

    private void sendBatteryState() {
        int percent;
        synchronized (this) {
            long now = System.nanoTime();
            if (flying) {
                chargePercent = Math.max(0.0, chargePercent - (now - lastBatteryNanos) / 1e9 / SECONDS_PER_PERCENT);
            }
            lastBatteryNanos = now;
            percent = (int) Math.ceil(chargePercent);
        }
        BatteryState.Callback callback = simBattery.callback();
        if (callback != null && connected) {
            callback.onUpdate(new BatteryState.Builder().chargeRemainingInPercent(percent).build());
        }
    }

    private synchronized FlightControllerState snapshot() {
        FlightControllerState state = new FlightControllerState();
        state.setAircraftLocation(new LocationCoordinate3D(lat, lon, (float) altM));
        state.setAttitude(new Attitude(0.0, 0.0, yawDeg));
        state.setFlying(flying);
        state.setUltrasonicHeightInMeters((float) altM);
        state.setGoHomeAssessment(new GoHomeAssessment.Builder().smartRTHState(smartRthState).build());
        state.setSatelliteCount(SATELLITES);
        state.setHomeLocationSet(true);
        return state;
    }

    /**
     * Goes home the plain way: at once back on the home point, landed, so virtual stick is no longer
     * available. Holds the lock.
     */
    private void goHome() {
        goHomeStarted = true;
        smartRthState = SmartRTHState.IDLE;
        lat = homeLat;
        lon = homeLon;
        altM = 0.0;
        flying = false;
    }

    private synchronized boolean stickAvailable() {
        return stickEnabled && flying;
    }

    private static void answer(CommonCallbacks.CompletionCallback callback, DJIError error) {
        if (callback != null) {
            callback.onResult(error);
        }
    }

    private static double doubleProperty(String name, double fallback) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("System property " + name + " is not a number: " + value, e);
        }
    }

    private static double clampPercent(double percent) {
        return Math.max(0.0, Math.min(100.0, percent));
    }

    private static double wrap180(double deg) {
        return ((deg + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    /** An error the simulated aircraft answers with. */
    private static final class SimError extends DJIError {
        SimError(String description) {
            super(description);
        }
    }

    private final class SimFlightController extends FlightController {
        @Override
        public FlightControllerState getState() {
            return snapshot();
        }

        @Override
        public void startTakeoff(CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                if (!flying) {
                    flying = true;
                    altM = Math.max(altM, TAKEOFF_HEIGHT_M);
                    lastBatteryNanos = System.nanoTime();
                }
            }
            answer(callback, null);
        }

        @Override
        public void setVirtualStickModeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                stickEnabled = enabled;
                lastStickNanos = 0L;
            }
            answer(callback, null);
        }

        @Override
        public boolean isVirtualStickControlModeAvailable() {
            return stickAvailable();
        }

        @Override
        public void sendVirtualStickFlightControlData(FlightControlData data, CommonCallbacks.CompletionCallback callback) {
            DJIError error = null;
            synchronized (Aircraft.this) {
                if (data == null) {
                    error = new SimError("No flight control data");
                } else if (!stickAvailable()) {
                    error = new SimError("Virtual stick is not available (it needs virtual stick enabled and the aircraft flying)");
                } else {
                    fly(data);
                }
            }
            answer(callback, error);
        }

        /** Holds the lock. The first command after enabling only sets the clock. */
        private void fly(FlightControlData data) {
            long now = System.nanoTime();
            double dt = lastStickNanos == 0L ? 0.0 : Math.min(MAX_STEP_S, (now - lastStickNanos) / 1e9);
            lastStickNanos = now;
            if (rollPitchControlMode == RollPitchControlMode.VELOCITY
                && rollPitchCoordinateSystem == FlightCoordinateSystem.BODY) {
                // DJI reads pitch as the rightward speed and roll as the forward speed here.
                double forward = data.getRoll();
                double right = data.getPitch();
                double yaw = Math.toRadians(yawDeg);
                double north = forward * Math.cos(yaw) - right * Math.sin(yaw);
                double east = forward * Math.sin(yaw) + right * Math.cos(yaw);
                lat += north * dt / M_PER_DEG;
                lon += east * dt / (M_PER_DEG * Math.cos(Math.toRadians(lat)));
            }
            if (verticalControlMode == VerticalControlMode.VELOCITY) {
                altM = Math.max(0.0, altM + data.getVerticalThrottle() * dt);
            }
            if (yawControlMode == YawControlMode.ANGLE) {
                yawDeg = wrap180(data.getYaw());
            }
        }

        @Override
        public void startGoHome(CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                goHome();
            }
            answer(callback, null);
        }

        @Override
        public void setSmartReturnToHomeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                smartRthEnabled = enabled;
            }
            answer(callback, null);
        }

        @Override
        public void setConnectionFailSafeBehavior(ConnectionFailSafeBehavior behavior,
                                                  CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                failSafeBehavior = behavior;
            }
            answer(callback, null);
        }

        @Override
        public void setGoHomeHeightInMeters(int height, CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                goHomeHeightM = height;
            }
            answer(callback, null);
        }

        @Override
        public void confirmSmartReturnToHomeRequest(boolean confirmed, CommonCallbacks.CompletionCallback callback) {
            synchronized (Aircraft.this) {
                if (confirmed) {
                    smartRthConfirmed = true;
                    if (flying) {
                        goHome();
                    }
                }
                smartRthState = SmartRTHState.IDLE;
            }
            answer(callback, null);
        }
    }

    private static final class SimCamera extends Camera {
        int photos() {
            return photosTaken.get();
        }
    }

    private final class SimGimbal extends Gimbal {
        @Override
        public void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback) {
            if (rotation == null) {
                answer(callback, new SimError("No rotation"));
                return;
            }
            synchronized (Aircraft.this) {
                gimbalPitch = rotation.getPitch();
            }
            answer(callback, null);
        }
    }

    private final class SimBattery extends Battery {
        BatteryState.Callback callback() {
            return stateCallback;
        }

        /** Keeps the callback and sends it the current reading at once. */
        @Override
        public void setStateCallback(BatteryState.Callback callback) {
            super.setStateCallback(callback);
            sendBatteryState();
        }
    }
}
