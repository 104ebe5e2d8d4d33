package org.belteren.client_vr.settings;

/**
 * Stand-in for Belteren's auto calibration: records and logs each manual calibration.
 */
public class AutoCalibration {
    public static int manualCalibrations = 0;

    public static void calibrateManual() {
        manualCalibrations++;
        VRSettings.LOGGER.info("Belteren stand-in: calibrateManual()");
    }
}
