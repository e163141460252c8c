/*
 * Stands in for the DJI Mobile SDK enum dji.common.flightcontroller.ConnectionFailSafeBehavior,
 * for tests and runs only. Only the behaviour the app sets is kept.
 */
package dji.common.flightcontroller;

public enum ConnectionFailSafeBehavior {
    GO_HOME
}
