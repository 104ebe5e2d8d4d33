/*
 * Adds BD body tracking to MCOpenXR by hooking its lifecycle in order. At instance creation it
 * requests the extension when the runtime lists it, then frees the added name once setup finishes.
 * At the end of space setup it creates the body tracker and binds seven MCVR tracker slots. Each
 * frame it copies the located joint poses into those slots, and while the calibration screen is
 * open it triggers a calibration after a stable tracking run. On destroy it releases the tracker;
 * the bodyTracking field, non-null only after a successful setup, gates every step after instance
 * creation.
 */
package dev.bralerex.picofbt.mixin;

import dev.bralerex.picofbt.PicoFBTMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.openxr.XR10;
import org.lwjgl.openxr.XrExtensionProperties;
import org.lwjgl.openxr.XrInstance;
import org.lwjgl.openxr.XrInstanceCreateInfo;
import org.lwjgl.openxr.XrSession;
import org.lwjgl.openxr.XrSpace;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.belteren.client_vr.ClientDataHolderVR;
import org.belteren.client_vr.provider.DeviceSource;
import org.belteren.client_vr.provider.openxr.BDBodyTracking;
import org.belteren.client_vr.provider.openxr.MCOpenXR;
import org.belteren.client_vr.settings.AutoCalibration;

/**
 * Feeds BD body-tracker joints into Belteren's tracker slots. Slot pairs (slot→joint) 3→0, 5→1,
 * 4→2, 7→3, 6→4, 9→5, 8→6 are repeated in init, update and destroy and must stay identical.
 */
@Mixin(MCOpenXR.class)
public abstract class MCOpenXRMixin {

    /**
     * initBodyTracking hands these three to BDBodyTracking at the end of initializeOpenXRSpace, so
     * it sees whatever values the instance and space setup left in them.
     */
    @Shadow public XrInstance instance;
    @Shadow public XrSession session;
    @Shadow public XrSpace xrAppSpace;
    /**
     * Passed each frame to locateBodyJoints as the time to locate the joints for.
     */
    @Shadow public long time;

    /**
     * Non-null only after a tracker was created; the per-frame, calibration and destroy steps all
     * check it, and any setup failure sets it back to null.
     */
    @Unique
    private BDBodyTracking bodyTracking;

    /**
     * Joint poses indexed by joint number 0–6 as filled by locateBodyJoints; the matrices are
     * allocated in initBodyTracking and reused every frame.
     */
    @Unique
    private final Matrix4f[] bodyTrackerPoses = new Matrix4f[7];

    /**
     * Per-joint tracked flags from the same locate call, read by updateTracker to decide whether a
     * slot's pose is copied.
     */
    @Unique
    private final boolean[] bodyTrackerTracking = new boolean[7];

    /**
     * Millisecond timestamp of when the current all-tracking run began on the calibration screen;
     * 0 means no run is in progress.
     */
    @Unique private long fbtStableTrackingStartTime = 0;
    /**
     * Starts at 0, so the first cooldown check passes at once.
     */
    @Unique private long lastAutoCalTime = 0;

    /**
     * The extension list handed to xrCreateInstance, with the added name; freed once instance
     * creation is done with it.
     */
    @Unique
    private PointerBuffer addedExtensionNames;

    /**
     * Replaces the create-info argument of the xrCreateInstance call inside
     * initializeOpenXRInstance, adding the BD body tracking extension name only when the runtime
     * lists it.
     */
    @ModifyArg(method = "initializeOpenXRInstance", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openxr/XR10;xrCreateInstance(Lorg/lwjgl/openxr/XrInstanceCreateInfo;Lorg/lwjgl/PointerBuffer;)I"), index = 0)
    private XrInstanceCreateInfo addBDBodyTrackingExtension(XrInstanceCreateInfo createInfo) {

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Two-call enumeration: the first call with no buffer only writes the count, and the
            // second fills a buffer of that size.
            IntBuffer numExtensions = stack.callocInt(1);
            XR10.xrEnumerateInstanceExtensionProperties((ByteBuffer)null, numExtensions, null);

            // Each element needs its type set and a null next before the runtime fills it.
            XrExtensionProperties.Buffer properties = XrExtensionProperties.calloc(numExtensions.get(0));
            properties.forEach(XrExtensionProperties::type$Default);
            XR10.xrEnumerateInstanceExtensionProperties((ByteBuffer)null, numExtensions, properties);

            boolean supported = false;
            // get() is relative, so each pass reads the next entry, and the loop stops at the
            // first match.
            while (properties.hasRemaining()) {
                if (properties.get().extensionNameString().equals(BDBodyTracking.XR_BD_BODY_TRACKING_EXTENSION_NAME)) {
                    supported = true;
                    break;
                }
            }
            // The buffer came from calloc, so it must be freed by hand.
            MemoryUtil.memFree(properties);

            if (supported) {
                PicoFBTMod.LOGGER.info("Belteren: Enabling XR_BD_body_tracking");
                PointerBuffer oldExtensions = createInfo.enabledExtensionNames();
                // Example: with 3 names already enabled, the new buffer holds 4, and the added
                // name sits at index 3.
                int oldSize = (oldExtensions != null) ? oldExtensions.remaining() : 0;

                // Heap memory, so the list outlives this stack frame until the tail hook frees it.
                PointerBuffer newExtensions = MemoryUtil.memAllocPointer(oldSize + 1);
                if (oldExtensions != null) newExtensions.put(oldExtensions);
                // The name is heap-allocated: stack memory would be popped before instance creation.
                newExtensions.put(MemoryUtil.memAddress(MemoryUtil.memUTF8(BDBodyTracking.XR_BD_BODY_TRACKING_EXTENSION_NAME)));
                // flip sets position 0 and the limit to the count written, so the runtime sees the
                // old names plus the new one, and freeAddedExtensionNames finds the name at limit
                // - 1.
                newExtensions.flip();

                createInfo.enabledExtensionNames(newExtensions);
                addedExtensionNames = newExtensions;
            }
            return createInfo;
        }
    }

    /**
     * At the end of instance setup, after the instance was created and its extensions read.
     */
    @Inject(method = "initializeOpenXRInstance", at = @At("TAIL"))
    private void freeAddedExtensionNames(CallbackInfo ci) {
        // The name was put last, so index limit - 1 holds its address; it is freed before the
        // pointer buffer, and the field is cleared so a later run does not free them again.
        if (addedExtensionNames != null) {
            MemoryUtil.nmemFree(addedExtensionNames.get(addedExtensionNames.limit() - 1));
            MemoryUtil.memFree(addedExtensionNames);
            addedExtensionNames = null;
        }
    }

    /**
     * Creates the tracker for the full-body joint set and binds the seven slots only when both the
     * support check and tracker creation succeed; otherwise bodyTracking ends null and the later
     * hooks do nothing.
     */
    @Inject(method = "initializeOpenXRSpace", at = @At("TAIL"))
    private void initBodyTracking(CallbackInfo ci) {
        try {
            bodyTracking = new BDBodyTracking(this.instance, this.session, this.xrAppSpace);

            for (int i = 0; i < 7; i++) {
                bodyTrackerPoses[i] = new Matrix4f();
            }

            if (bodyTracking.checkSupport()) {
                if (bodyTracking.createBodyTracker(BDBodyTracking.XR_BODY_JOINT_SET_FULL_BODY_JOINTS_BD)) {
                    PicoFBTMod.LOGGER.info("Belteren: Pico body tracking initialized successfully");

                    try {
                        // The cast reaches MCVR's arrays through the accessor interface; a failure
                        // in this block is caught below while bodyTracking stays set, so tracking
                        // still runs.
                        MCVRAccessor accessor = (MCVRAccessor) this;

                        // The nested Source enum and DeviceSource.set(Source, int) are looked up
                        // by name and invoked reflectively; the int is the joint index that the
                        // slot is bound to.
                        Class<?> sourceClass = Class.forName("org.belteren.client_vr.provider.DeviceSource$Source");
                        Object openvrSource = Enum.valueOf((Class<Enum>) sourceClass, "OPENVR");

                        Method setMethod = DeviceSource.class.getMethod("set", sourceClass, int.class);

                        setMethod.invoke(accessor.getDeviceSource()[3], openvrSource, 0);
                        setMethod.invoke(accessor.getDeviceSource()[5], openvrSource, 1);
                        setMethod.invoke(accessor.getDeviceSource()[4], openvrSource, 2);
                        setMethod.invoke(accessor.getDeviceSource()[7], openvrSource, 3);
                        setMethod.invoke(accessor.getDeviceSource()[6], openvrSource, 4);
                        setMethod.invoke(accessor.getDeviceSource()[9], openvrSource, 5);
                        setMethod.invoke(accessor.getDeviceSource()[8], openvrSource, 6);

                        PicoFBTMod.LOGGER.info("Belteren: Registered all 7 body trackers");
                    } catch (Exception e) {
                        PicoFBTMod.LOGGER.error("Belteren: Failed to register body tracker device sources", e);
                    }
                } else {
                    PicoFBTMod.LOGGER.warn("Belteren: Failed to create Pico body tracker");
                    bodyTracking = null;
                }
            } else {
                PicoFBTMod.LOGGER.info("Belteren: Pico body tracking not supported on this system");
                bodyTracking = null;
            }
        } catch (Exception e) {
            PicoFBTMod.LOGGER.error("Belteren: Error initializing Pico body tracking", e);
            bodyTracking = null;
        }
    }

    /**
     * Injected just before updatePose calls updateAim, so the slot poses are written before
     * updatePose goes on to that call.
     */
    @Inject(method = "updatePose", at = @At(value = "INVOKE", target = "Lorg/belteren/client_vr/provider/openxr/MCOpenXR;updateAim()V"))
    private void updateBodyTracking(CallbackInfo ci) {
        if (bodyTracking != null) {
            // locateBodyJoints fills the poses and flags in place; the slot copies and the
            // calibration check run only on frames where it returns true.
            if (bodyTracking.locateBodyJoints(this.time, bodyTrackerPoses, bodyTrackerTracking)) {
                updateTracker(3, 0);
                updateTracker(5, 1);
                updateTracker(4, 2);
                updateTracker(7, 3);
                updateTracker(6, 4);
                updateTracker(9, 5);
                updateTracker(8, 6);

                checkBodyTrackingAutoCal();
            } else {
                // A frame without every joint located breaks the unbroken run auto-calibration needs.
                fbtStableTrackingStartTime = 0;
            }
        }
    }

    /**
     * Copies one joint into a Belteren slot. An untracked joint only clears the flag, leaving the
     * previous pose in place.
     */
    @Unique
    private void updateTracker(int trackerIndex, int internalIndex) {
        // The joint matrix is copied into the slot's own matrix and its translation into the
        // slot's aim vector, so the reused joint matrices are never shared with MCVR.
        MCVRAccessor accessor = (MCVRAccessor) this;
        if (bodyTrackerTracking[internalIndex]) {
            accessor.getControllerPose()[trackerIndex].set(bodyTrackerPoses[internalIndex]);
            bodyTrackerPoses[internalIndex].getTranslation(accessor.getAimSource()[trackerIndex]);
            accessor.getControllerTracking()[trackerIndex] = true;
            // Binding is retried on every tracked frame until the slot's source reports valid,
            // which also covers a slot whose registration failed at init.
            if (!accessor.getDeviceSource()[trackerIndex].isValid()) {
                try {
                    Class<?> sourceClass = Class.forName("org.belteren.client_vr.provider.DeviceSource$Source");
                    Object openvrSource = Enum.valueOf((Class<Enum>) sourceClass, "OPENVR");
                    Method setMethod = DeviceSource.class.getMethod("set", sourceClass, int.class);
                    setMethod.invoke(accessor.getDeviceSource()[trackerIndex], openvrSource, internalIndex);
                } catch (Exception e) {
                    PicoFBTMod.LOGGER.error("Failed to set device source", e);
                }
            }
        } else {
            accessor.getControllerTracking()[trackerIndex] = false;
        }
    }

    /**
     * Called only from checkBodyTrackingAutoCal, which runs only while bodyTracking is set, so
     * there it returns true and all seven slots are required.
     */
    @Unique
    private boolean hasExtendedFBT() {
        return bodyTracking != null;
    }

    @Unique
    private void checkBodyTrackingAutoCal() {
        // 自动校准冷却时间
        if (System.currentTimeMillis() - lastAutoCalTime < 10000) {
            return;
        }

        // 获取当前屏幕，若不是fbt校准界面则不执行自动校准
        try {
            // Walks from the runtime class up through its superclasses for a field named mc, since
            // getDeclaredField sees only the fields a class declares itself.
            Field mcField = null;
            Class<?> currentClass = this.getClass();

            while (currentClass != null && mcField == null) {
                try {
                    mcField = currentClass.getDeclaredField("mc");
                } catch (NoSuchFieldException e) {
                    currentClass = currentClass.getSuperclass();
                }
            }

            if (mcField == null) {
                PicoFBTMod.LOGGER.warn("Belteren: FBT Auto-Cal: Could not find mc field");
                return;
            }

            // Needed to read mc if it is not public.
            mcField.setAccessible(true);
            Object mc = mcField.get(this);

            if (mc == null) {
                PicoFBTMod.LOGGER.debug("Belteren: FBT Auto-Cal: Minecraft instance is null");
                if (fbtStableTrackingStartTime != 0) {
                    fbtStableTrackingStartTime = 0;
                }
                return;
            }

            // getField finds only public fields, inherited ones included.
            Field screenField = mc.getClass().getField("screen");
            Object screen = screenField.get(mc);

            Class<?> fbtScreenClass = Class.forName("org.belteren.client.gui.screens.FBTCalibrationScreen");

            // Having no screen open or a different screen open drops any timing run, so the 3000
            // ms count starts again from zero on return to the calibration screen.
            if (screen == null) {
                if (fbtStableTrackingStartTime != 0) {
                    PicoFBTMod.LOGGER.debug("Belteren: FBT Auto-Cal: Exited calibration screen, resetting timer");
                    fbtStableTrackingStartTime = 0;
                }
                return;
            }

            if (!fbtScreenClass.isInstance(screen)) {
                if (fbtStableTrackingStartTime != 0) {
                    PicoFBTMod.LOGGER.debug("Belteren: FBT Auto-Cal: Wrong screen ({}), resetting timer", screen.getClass().getSimpleName());
                    fbtStableTrackingStartTime = 0;
                }
                return;
            }

            PicoFBTMod.LOGGER.debug("Belteren: FBT Auto-Cal: In FBT Calibration screen, checking trackers...");
        } catch (Exception e) {
            PicoFBTMod.LOGGER.error("Belteren: FBT Auto-Cal: Error checking screen", e);
            return;
        }

        MCVRAccessor accessor = (MCVRAccessor) this;

        // 确保身体三点都在tracking再采样
        boolean allTracking = accessor.getControllerTracking()[3] &&
                accessor.getControllerTracking()[5] &&
                accessor.getControllerTracking()[4];

        // Adds slots 7, 6, 9 and 8 to the three base slots, so every one of the seven mapped slots
        // must report tracking.
        if (hasExtendedFBT()) {
            allTracking &= accessor.getControllerTracking()[7] &&
                    accessor.getControllerTracking()[6] &&
                    accessor.getControllerTracking()[9] &&
                    accessor.getControllerTracking()[8];
        }

        // Example: a run that starts at 1000 ms triggers on the first frame after 4000 ms, such as
        // 4001, because the test is strictly greater than 3000.
        if (allTracking) {
            if (fbtStableTrackingStartTime == 0) {
                fbtStableTrackingStartTime = System.currentTimeMillis();
                PicoFBTMod.LOGGER.info("Belteren: FBT Auto-Calibration: All trackers tracking. Starting timer...");
            } else if (System.currentTimeMillis() - fbtStableTrackingStartTime > 3000) {
                PicoFBTMod.LOGGER.info("Belteren: FBT Auto-Calibration: Triggering calibration!");
                ClientDataHolderVR dataHolder = ClientDataHolderVR.getInstance();

                // The headset yaw in room space is read before calibrateManual runs, and
                // calibrateFBT gets it plus half a turn, so 0.5 rad becomes about 3.64 rad.
                float yaw = dataHolder.vrPlayer.vrdata_room_post.hmd.getYawRad();

                AutoCalibration.calibrateManual();
                dataHolder.vr.calibrateFBT(yaw + (float) Math.PI);

                dataHolder.vrSettings.saveOptions();
                // Another calibration needs the 10 s cooldown to pass and a fresh 3000 ms stable run.
                lastAutoCalTime = System.currentTimeMillis();
                fbtStableTrackingStartTime = 0;
            }
        } else {
            if (fbtStableTrackingStartTime != 0) {
                PicoFBTMod.LOGGER.info("Belteren: FBT Auto-Calibration: Tracking lost. Resetting timer.");
            }
            fbtStableTrackingStartTime = 0;
        }
    }

    /**
     * Runs at the start of destroy, before the rest of its body, and only if a tracker exists: the
     * tracker is released, the field is cleared so the per-frame hook stops, and the sources of
     * the same seven slots that init bound are reset.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void destroyBodyTracking(CallbackInfo ci) {
        if (bodyTracking != null) {
            bodyTracking.destroy();
            bodyTracking = null;
            MCVRAccessor accessor = (MCVRAccessor) this;
            accessor.getDeviceSource()[3].reset();
            accessor.getDeviceSource()[5].reset();
            accessor.getDeviceSource()[4].reset();
            accessor.getDeviceSource()[7].reset();
            accessor.getDeviceSource()[6].reset();
            accessor.getDeviceSource()[9].reset();
            accessor.getDeviceSource()[8].reset();
        }
    }
}
