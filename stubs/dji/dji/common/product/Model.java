/*
 * Stands in for the DJI Mobile SDK enum dji.common.product.Model, for tests and runs only.
 * Only the model of the simulated aircraft is kept.
 */
package dji.common.product;

public enum Model {
    MAVIC_AIR_2("Mavic Air 2");

    private final String value;

    Model(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return value;
    }
}
