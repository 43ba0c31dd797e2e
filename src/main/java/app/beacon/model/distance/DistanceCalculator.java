/*
 * Defines a single strategy for turning signal strength and transmit power into meters.
 */
package app.beacon.model.distance;

/**
 * Estimates a beacon's distance in meters from its received signal strength and its transmit power.
 */
public interface DistanceCalculator {
    double calculateDistance(int rssi, double txPower);
}
