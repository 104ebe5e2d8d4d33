/*
 * Checks that auto-calibration records a full-body-tracking calibration only once the calibration
 * screen has been open with every joint valid for about three seconds, and that no second one
 * follows soon after. Each test starts a fresh OpenXR provider over a joint file with all 24
 * joints valid. It drives timed frames through TestGame.frames and reads the yaws the provider
 * collected in fbtCalibrations.
 */
package dev.bralerex.picofbt;

import static dev.bralerex.picofbt.TestGame.frames;
import static dev.bralerex.picofbt.TestGame.writeJoints;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.belteren.client.gui.screens.FBTCalibrationScreen;
import org.belteren.client_vr.ClientDataHolderVR;
import org.belteren.client_vr.provider.openxr.MCOpenXR;
import org.belteren.client_vr.settings.AutoCalibration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutoCalibrationTest {
    private final Minecraft mc = new Minecraft();
    private final ClientDataHolderVR dataHolder = ClientDataHolderVR.getInstance();
    private MCOpenXR vr;

    @BeforeEach
    void start() throws Exception {
        // The value -1 matches no joint number, so every one of the 24 joints is written as valid
        // with no shift.
        writeJoints(-1, 0);
        vr = TestGame.start(mc);
    }

    @AfterEach
    void destroy() {
        vr.destroy();
    }

    @Test
    void calibratesAfterThreeStableSecondsOnTheCalibrationScreen() throws Exception {
        // The headset yaw is 0.5 rad, and the assertion below expects 0.5 + 3.1415927, the yaw
        // turned half a turn.
        dataHolder.vrPlayer.vrdata_room_post.hmd.matrix.rotationY(0.5f);
        // Both counters live in shared static or singleton objects that keep their values from
        // earlier tests, so the checks compare against these baselines.
        int manual = AutoCalibration.manualCalibrations;
        int saves = dataHolder.vrSettings.saves;
        mc.screen = new FBTCalibrationScreen();
        // 2.5 s is still inside the three-second window; 0.8 s more brings the open time to 3.3 s,
        // past it.
        frames(vr, 2500);
        assertEquals(List.of(), vr.fbtCalibrations);
        frames(vr, 800);
        assertEquals(List.of(0.5f + 3.1415927f), vr.fbtCalibrations);
        assertEquals(manual + 1, AutoCalibration.manualCalibrations);
        assertEquals(saves + 1, dataHolder.vrSettings.saves);
        // 3.5 s more brings the clock to 6.8 s, still inside the 10 s cooldown named in the
        // message.
        frames(vr, 3500);
        assertEquals(1, vr.fbtCalibrations.size(), "a second calibration within the 10 s cooldown");
    }

    @Test
    void anotherScreenOrNoScreenNeverCalibrates() throws Exception {
        // A plain Screen counts as another screen; each 3.3 s phase is longer than the window, so
        // only the screen type can explain the empty list.
        mc.screen = new Screen();
        frames(vr, 3300);
        mc.screen = null;
        frames(vr, 3300);
        assertEquals(List.of(), vr.fbtCalibrations);
    }

    @Test
    void aLostJointRestartsTheThreeSeconds() throws Exception {
        mc.screen = new FBTCalibrationScreen();
        frames(vr, 2000);
        // Dropping joint 10 for 100 ms breaks the run. Without a restart, 2.0 + 0.1 + 2.0 = 4.1 s
        // would already have calibrated, so the empty list proves the timer restarted. The final
        // 1.3 s brings the new run to 3.3 s.
        writeJoints(10, 0);
        frames(vr, 100);
        writeJoints(-1, 0);
        frames(vr, 2000);
        assertEquals(List.of(), vr.fbtCalibrations);
        frames(vr, 1300);
        assertEquals(1, vr.fbtCalibrations.size());
    }
}
