/*
 * Stands in for the DJI Mobile SDK class dji.common.flightcontroller.GoHomeAssessment, for tests
 * and runs only. Carries the Smart RTH state, made with its Builder.
 */
package dji.common.flightcontroller;

public final class GoHomeAssessment {
    private final SmartRTHState smartRTHState;

    private GoHomeAssessment(Builder builder) {
        this.smartRTHState = builder.smartRTHState;
    }

    public SmartRTHState getSmartRTHState() {
        return smartRTHState;
    }

    public static final class Builder {
        private SmartRTHState smartRTHState;

        public Builder() {
        }

        public Builder smartRTHState(SmartRTHState state) {
            this.smartRTHState = state;
            return this;
        }

        public GoHomeAssessment build() {
            return new GoHomeAssessment(this);
        }
    }
}
