package org.belteren.client.gui.screens;

import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for Belteren's full-body-tracking calibration screen.
 */
public class FBTCalibrationScreen extends Screen {
}
