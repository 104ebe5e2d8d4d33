package dev.bralerex.picofbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.belteren.client_vr.provider.openxr.MCOpenXR;

/**
 * The game as the loader stand-in starts it, and the joint file that the headset stand-in reads.
 */
final class TestGame {
    static final Path JOINTS = Path.of(System.getenv("PICO_BODY_JOINTS"));

    static MCOpenXR start(Minecraft mc) {
        MCOpenXR vr = new MCOpenXR(mc);
        vr.init();
        return vr;
    }

    /**
     * Writes all 24 joints as valid, turned a little about y and placed at x = joint / 10 + shift,
     * except the joint numbered missing.
     */
    static void writeJoints(int missing, float shift) throws IOException {
        StringBuilder joints = new StringBuilder();
        for (int joint = 0; joint < 24; joint++) {
            if (joint != missing) {
                joints.append(joint + " 15 0 0.1 0 0.995 " + (joint / 10f + shift) + " 1 " + (-joint / 100f) + "\n");
            }
        }
        Files.writeString(JOINTS, joints);
    }

    static void frames(MCOpenXR vr, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            vr.updatePose();
            Thread.sleep(16);
        }
    }
}
