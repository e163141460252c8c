/*
 * Stands in for the DJI Mobile SDK class dji.common.gimbal.Rotation, for tests and runs only.
 * A gimbal move, made with its Builder.
 */
package dji.common.gimbal;

public class Rotation {
    private final float pitch;

    Rotation(Builder builder) {
        this.pitch = builder.pitch;
    }

    /** Read by the simulated gimbal. */
    public float getPitch() {
        return pitch;
    }

    /**
     * The simulated gimbal turns at once to the pitch, which is absolute (ABSOLUTE_ANGLE is the only
     * mode here), so neither the mode nor the time is kept.
     */
    public static final class Builder {
        private float pitch;

        public Builder() {
        }

        public Builder mode(RotationMode mode) {
            return this;
        }

        public Builder pitch(float pitch) {
            this.pitch = pitch;
            return this;
        }

        public Builder time(double time) {
            return this;
        }

        public Rotation build() {
            return new Rotation(this);
        }
    }
}
