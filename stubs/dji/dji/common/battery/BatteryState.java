/*
 * Stands in for the DJI Mobile SDK class dji.common.battery.BatteryState, for tests and runs only.
 * One battery reading, made with its Builder and sent to a Callback.
 */
package dji.common.battery;

public class BatteryState {
    private final int chargeRemainingInPercent;

    BatteryState(Builder builder) {
        this.chargeRemainingInPercent = builder.chargeRemainingInPercent;
    }

    public int getChargeRemainingInPercent() {
        return chargeRemainingInPercent;
    }

    public interface Callback {
        void onUpdate(BatteryState state);
    }

    public static final class Builder {
        private int chargeRemainingInPercent;

        public Builder() {
        }

        public Builder chargeRemainingInPercent(int percent) {
            this.chargeRemainingInPercent = percent;
            return this;
        }

        public BatteryState build() {
            return new BatteryState(this);
        }
    }
}
