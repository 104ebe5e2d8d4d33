package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.belteren.client.gui.screens.FBTCalibrationScreen;
import org.belteren.client_vr.ClientDataHolderVR;
import org.belteren.client_vr.provider.openxr.MCOpenXR;
import org.belteren.client_vr.settings.AutoCalibration;

/**
 * Stand-in for the game: starts Minecraft (and with it the mods), sets up Belteren's OpenXR
 * provider, runs a number of frames at a steady rate with a chosen screen and headset yaw, tears
 * down, and prints what happened to the body-tracker slots 3 to 9.
 * Options: --frames N (240), --fps N (60), --screen fbt|other|none (none), --yaw RADIANS (0).
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        int frames = 240;
        int fps = 60;
        String screen = "none";
        float yaw = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--frames" -> frames = Integer.parseInt(args[i + 1]);
                case "--fps" -> fps = Integer.parseInt(args[i + 1]);
                case "--screen" -> screen = args[i + 1];
                case "--yaw" -> yaw = Float.parseFloat(args[i + 1]);
                // Unlike Minecraft's Main, whose option parser lets unrecognised options through,
                // any option other than these four throws here. A trailing option without a value
                // is skipped by the loop bound.
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        Minecraft mc = new Minecraft();
        ClientDataHolderVR dataHolder = ClientDataHolderVR.getInstance();
        dataHolder.vrPlayer.vrdata_room_post.hmd.matrix.rotationY(yaw);
        MCOpenXR vr = new MCOpenXR(mc);
        try {
            vr.init();
        } catch (IllegalStateException e) {
            System.out.println("OpenXR set-up failed: " + e.getMessage());
            return;
        }

        mc.screen = switch (screen) {
            case "fbt" -> new FBTCalibrationScreen();
            case "other" -> new Screen();
            default -> null;
        };
        long frameNanos = 1_000_000_000L / fps;
        long next = System.nanoTime();
        for (int frame = 0; frame < frames; frame++) {
            vr.updatePose();
            next += frameNanos;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        mc.screen = null;

        System.out.println("After " + frames + " frames at " + fps + " fps, screen " + screen + ", headset yaw " + yaw + ":");
        for (int slot = 3; slot <= 9; slot++) {
            System.out.println("  " + vr.describeSlot(slot));
        }
        System.out.println("Calibrations: calibrateManual " + AutoCalibration.manualCalibrations + "x, calibrateFBT yaws "
                + vr.fbtCalibrations + ", options saved " + dataHolder.vrSettings.saves + "x");
        vr.destroy();
        System.out.println("After destroy:");
        for (int slot = 3; slot <= 9; slot++) {
            System.out.println("  " + vr.describeSlot(slot));
        }
    }
}
