/*
 * Tests the mod's body tracking on the OpenXR provider through the joint file TestGame writes. It
 * checks that the extension is enabled at instance creation when the runtime lists it, and that
 * seven tracker slots are registered at set-up and reset at destroy. It also checks that joint
 * poses reach the slots each frame, that the game keeps running without the native library, that
 * nothing is touched when the runtime lacks body tracking, and that an incomplete frame changes
 * nothing. The protected slot arrays are read through the MCVRAccessor interface that a mixin adds
 * to MCVR.
 */
package dev.bralerex.picofbt;

import static dev.bralerex.picofbt.TestGame.frames;
import static dev.bralerex.picofbt.TestGame.start;
import static dev.bralerex.picofbt.TestGame.writeJoints;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.bralerex.picofbt.mixin.MCVRAccessor;
import net.minecraft.client.Minecraft;
import org.belteren.client_vr.provider.DeviceSource;
import org.belteren.client_vr.provider.openxr.MCOpenXR;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.openxr.XR10;
import org.lwjgl.system.MemoryStack;

class BodyTrackingTest {
    /** Slot, device index registered for it, and the headset joint it shows. */
    private static final int[][] SLOTS = {{3, 0, 0}, {5, 1, 10}, {4, 2, 11}, {7, 3, 18}, {6, 4, 19}, {9, 5, 4}, {8, 6, 5}};

    private MCOpenXR vr;

    @AfterEach
    void destroy() {
        if (vr != null) vr.destroy();
    }

    /**
     * The cast only succeeds because a mixin makes MCVR implement MCVRAccessor, which ModStartTest
     * checks.
     */
    private MCVRAccessor slots() {
        return (MCVRAccessor) vr;
    }

    /**
     * Returns the XrResult of looking up xrCreateBodyTrackerBD, not an address. OpenXR gives
     * XR_SUCCESS only when the extension was enabled on the instance, and
     * XR_ERROR_FUNCTION_UNSUPPORTED otherwise.
     */
    private int bodyTrackerProcAddr() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            return XR10.xrGetInstanceProcAddr(vr.instance, "xrCreateBodyTrackerBD", stack.callocPointer(1));
        }
    }

    @Test
    void instanceEnablesBodyTrackingWhenTheRuntimeListsIt() throws Exception {
        writeJoints(-1, 0);
        vr = start(new Minecraft());
        assertEquals(XR10.XR_SUCCESS, bodyTrackerProcAddr());
    }

    @Test
    void setUpRegistersTheSevenSourcesAndDestroyResetsThem() throws Exception {
        writeJoints(-1, 0);
        vr = start(new Minecraft());
        for (int[] slot : SLOTS) {
            DeviceSource source = slots().getDeviceSource()[slot[0]];
            assertEquals(DeviceSource.Source.OPENVR, source.source);
            assertEquals(slot[1], source.deviceIndex);
        }
        // Destroying here and again in the @AfterEach method is harmless, because destroy nulls
        // its handles and the second call skips every release.
        vr.destroy();
        for (int[] slot : SLOTS) {
            assertFalse(slots().getDeviceSource()[slot[0]].isValid());
        }
    }

    @Test
    void eachFrameCopiesTheJointPosesIntoTheSlots() throws Exception {
        writeJoints(-1, 0);
        vr = start(new Minecraft());
        // Slot 7 is cleared before the frame, so the device index check at the end proves
        // updatePose registers it again and not just at set-up.
        slots().getDeviceSource()[7].reset();
        vr.updatePose();
        for (int[] slot : SLOTS) {
            // This matches writeJoints with shift 0: x = joint / 10, y = 1, z = -joint / 100, so
            // joint 18 gives (1.8, 1, -0.18). The rotation is the same quaternion written to the
            // file.
            Vector3f position = new Vector3f(slot[2] / 10f, 1, -slot[2] / 100f);
            Matrix4f pose = new Matrix4f().rotation(new Quaternionf(0, 0.1f, 0, 0.995f)).setTranslation(position);
            assertTrue(slots().getControllerPose()[slot[0]].equals(pose, 1e-6f), "slot " + slot[0]);
            assertTrue(slots().getAimSource()[slot[0]].equals(position, 1e-6f), "slot " + slot[0]);
            assertTrue(slots().getControllerTracking()[slot[0]]);
        }
        assertEquals(3, slots().getDeviceSource()[7].deviceIndex);
    }

    @Test
    void withoutTheNativeLibraryTheGameRunsOnWithoutBodyTracking() throws Exception {
        writeJoints(-1, 0);
        // The child JVM gets this JVM's arguments minus -Djava.library.path, so the native library
        // cannot be found while the rest of the launch setup is kept.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> !argument.startsWith("-Djava.library.path=")).forEach(command::add);
        // Main runs ten frames with no screen and then prints each slot through describeSlot.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--frames", "10"));
        Process game = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = new String(game.getInputStream().readAllBytes());
        // Exit code 0 shows the game finished instead of failing on the missing library; the
        // captured log is the failure message.
        assertEquals(0, game.waitFor(), log);
        // This line is describeSlot's output for slot 3 after the run: never tracked, still at the
        // origin and with no source.
        assertTrue(log.contains("slot 3: tracking=false position=(0.000, 0.000, 0.000) source=NULL"), log);
    }

    @Test
    void withoutBodyTrackingNothingIsEnabledCreatedOrTouched() throws Exception {
        // With the joint file gone the runtime does not offer body tracking, as the
        // FUNCTION_UNSUPPORTED check shows. The file is written only after start, so valid joints
        // appearing mid-run must still be ignored.
        Files.deleteIfExists(TestGame.JOINTS);
        vr = start(new Minecraft());
        assertEquals(XR10.XR_ERROR_FUNCTION_UNSUPPORTED, bodyTrackerProcAddr());
        writeJoints(-1, 0);
        frames(vr, 100);
        for (int[] slot : SLOTS) {
            assertFalse(slots().getDeviceSource()[slot[0]].isValid());
            assertFalse(slots().getControllerTracking()[slot[0]]);
            // Tolerance 0 demands the exact identity matrix the slot was created with, so the pose
            // was never written.
            assertTrue(slots().getControllerPose()[slot[0]].equals(new Matrix4f(), 0));
        }
    }

    @Test
    void aFrameWithoutAllJointsValidLeavesTheSlotsUnchanged() throws Exception {
        writeJoints(-1, 0);
        vr = start(new Minecraft());
        vr.updatePose();
        // Joint 12 is missing and all others move 5 along x. Joint 12 feeds none of the seven
        // slots, so an unchanged x, for example 1.0 for slot 5 instead of 6.0, shows the frame is
        // dropped unless all 24 joints are valid.
        writeJoints(12, 5);
        vr.updatePose();
        for (int[] slot : SLOTS) {
            assertEquals(slot[2] / 10f, slots().getAimSource()[slot[0]].x, 1e-6f);
            assertTrue(slots().getControllerTracking()[slot[0]]);
        }
    }
}
