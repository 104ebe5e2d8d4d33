package org.belteren.client_vr.provider.openxr;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.PointerBuffer;
import org.lwjgl.openxr.XR10;
import org.lwjgl.openxr.XrInstance;
import org.lwjgl.openxr.XrSession;
import org.lwjgl.openxr.XrSpace;
import org.lwjgl.openxr.XrSystemGetInfo;
import org.lwjgl.openxr.XrSystemProperties;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.belteren.client_vr.settings.VRSettings;

/**
 * XR_BD_body_tracking extension implementation.
 * This extension provides body joint tracking.
 */
public class BDBodyTracking {

    // Extension name
    public static final String XR_BD_BODY_TRACKING_EXTENSION_NAME = "XR_BD_body_tracking";

    // Structure types
    public static final int XR_TYPE_BODY_TRACKER_CREATE_INFO_BD = 1000385001;
    public static final int XR_TYPE_BODY_JOINTS_LOCATE_INFO_BD = 1000385002;
    public static final int XR_TYPE_BODY_JOINT_LOCATIONS_BD = 1000385003;
    public static final int XR_TYPE_SYSTEM_BODY_TRACKING_PROPERTIES_BD = 1000385004;

    // Joint set enum
    public static final int XR_BODY_JOINT_SET_DEFAULT_BD = 0;
    public static final int XR_BODY_JOINT_SET_BODY_WITHOUT_ARM_BD = 1;
    public static final int XR_BODY_JOINT_SET_FULL_BODY_JOINTS_BD = 2;

    // Joint enum values
    public static final int XR_BODY_JOINT_PELVIS_BD = 0;
    public static final int XR_BODY_JOINT_LEFT_FOOT_BD = 10;
    public static final int XR_BODY_JOINT_RIGHT_FOOT_BD = 11;
    public static final int XR_BODY_JOINT_LEFT_ELBOW_BD = 18;
    public static final int XR_BODY_JOINT_RIGHT_ELBOW_BD = 19;
    public static final int XR_BODY_JOINT_LEFT_KNEE_BD = 4;
    public static final int XR_BODY_JOINT_RIGHT_KNEE_BD = 5;
    public static final int XR_BODY_JOINT_COUNT_BD = 24;

    // Space location flags
    public static final long XR_SPACE_LOCATION_ORIENTATION_VALID_BIT = 0x00000001L;
    public static final long XR_SPACE_LOCATION_POSITION_VALID_BIT = 0x00000002L;
    public static final long XR_SPACE_LOCATION_ORIENTATION_TRACKED_BIT = 0x00000004L;
    public static final long XR_SPACE_LOCATION_POSITION_TRACKED_BIT = 0x00000008L;

    // State
    private XrInstance instance;
    private XrSession session;
    private XrSpace baseSpace;
    private long bodyTrackerHandle = 0;
    private boolean initialized = false;
    private boolean supported = false;

    // Function pointers
    private static long xrCreateBodyTrackerBDFunc = 0;
    private static long xrDestroyBodyTrackerBDFunc = 0;
    private static long xrLocateBodyJointsBDFunc = 0;
    private static XrInstance functionsInstance;

    // Struct sizes
    private static final int SIZEOF_XR_BODY_TRACKER_CREATE_INFO_BD = 24;
    private static final int SIZEOF_XR_BODY_JOINTS_LOCATE_INFO_BD = 32;
    private static final int SIZEOF_XR_BODY_JOINT_LOCATION_BD = 40;
    private static final int SIZEOF_XR_BODY_JOINT_LOCATIONS_BD = 32; // 8+8+4+4+8 (next is 8 bytes on 64-bit)
    private static final int SIZEOF_XR_SYSTEM_BODY_TRACKING_PROPERTIES_BD = 24;

    private static final int SIZEOF_XR_START_BODY_TRACKING_CALIB_APP_INFO_BD = 16;
    
    // Load native library
    static {
        boolean libraryLoaded = false;
        try {
            // Library is looked up on the system path, then in the JAR (natives/android/arm64-v8a/ or natives/windows/)
            String libName = "lwjgl_bd_body_tracking";

            // First try system path (for Linux/Android with System.loadLibrary)
            try {
                System.loadLibrary(libName);
                VRSettings.LOGGER.info("Belteren: Loaded BDBodyTracking library from system path");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                // Try to load from JAR
            }

            // Only reached when the system path lookup threw UnsatisfiedLinkError. The JAR copy is
            // a fallback, not an override.
            if (!libraryLoaded) {
                try {
                    // Detect platform and determine the correct resource path
                    String osName = System.getProperty("os.name", "").toLowerCase();
                    String osArch = System.getProperty("os.arch", "").toLowerCase();
                    String nativePath = null;

                    // Check for Android/Linux
                    if (osName.contains("android") || osName.contains("linux")) {
                        // Check for ARM64 architecture
                        if (osArch.contains("aarch64") || osArch.contains("arm64")) {
                            nativePath = "natives/android/arm64-v8a";
                        }
                    }
                    // Check for Windows
                    else if (osName.contains("win")) {
                        nativePath = "natives/windows";
                    }

                    if (nativePath != null) {
                        // Determine library file name based on OS
                        String libFileName = "lib" + libName + ".so"; // Default Linux/Android
                        if (osName.contains("win")) {
                            libFileName = libName + ".dll"; // Windows
                        }

                        String sourcePath = nativePath + "/" + libFileName;

                        // Extract to temp directory and load
                        // Try to load library from JAR if present
                        InputStream in = BDBodyTracking.class.getResourceAsStream("/" + sourcePath);
                        if (in != null) {
                            try {
                                // Create temp file with .so extension
                                File tempFile = File.createTempFile("lib" + libName, ".so");
                                tempFile.deleteOnExit();
                                Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                System.load(tempFile.getAbsolutePath());
                                VRSettings.LOGGER.info("Belteren: Loaded BDBodyTracking library from temp file: {}", tempFile.getAbsolutePath());
                                libraryLoaded = true;
                            } catch (Exception e) {
                                VRSettings.LOGGER.warn("Belteren: Failed to extract/load BDBodyTracking library: {}", e.getMessage());
                            } finally {
                                in.close();
                            }
                        } else {
                            VRSettings.LOGGER.debug("Belteren: Library not found in JAR at: {}", sourcePath);
                        }
                    }
                } catch (Exception e) {
                    // JAR load failed, continue to final error
                    VRSettings.LOGGER.debug("Belteren: Could not load BDBodyTracking from jar", e);
                }
            }
            // Load failures are only logged, so the class still initializes. The native wrappers
            // below throw UnsatisfiedLinkError when called if no library was loaded.
            if (!libraryLoaded) {
                VRSettings.LOGGER.warn("Belteren: BDBodyTracking library not found. Body tracking will be disabled.");
            }
        } catch (Exception e) {
            VRSettings.LOGGER.warn("Belteren: Error loading BDBodyTracking library", e);
        }
    }

	/**
	 * Only stores the handles; nothing is created here. Call checkSupport before
	 * createBodyTracker.
	 */
	public BDBodyTracking(XrInstance instance, XrSession session, XrSpace baseSpace) {
        this.instance = instance;
        this.session = session;
        this.baseSpace = baseSpace;
    }

	/**
	 * The result is cached after the first call, failures included, so a failed query is never
	 * retried on this instance. createBodyTracker returns false until this has run and reported
	 * support.
	 */
	public boolean checkSupport() {
        if (initialized) {
            return supported;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Get system ID
            XrSystemGetInfo systemGetInfo = XrSystemGetInfo.calloc(stack);
            systemGetInfo.type(XR10.XR_TYPE_SYSTEM_GET_INFO);
            systemGetInfo.formFactor(XR10.XR_FORM_FACTOR_HEAD_MOUNTED_DISPLAY);

            LongBuffer systemIdBuffer = stack.callocLong(1);
            int error = XR10.xrGetSystem(instance, systemGetInfo, systemIdBuffer);
            // OpenXR results below zero are failures. Zero and positive values are success codes.
            if (error < 0) {
                supported = false;
                initialized = true;
                return false;
            }
            long systemId = systemIdBuffer.get(0);

            // Query body tracking properties
            ByteBuffer propertiesBuffer = stack.malloc(SIZEOF_XR_SYSTEM_BODY_TRACKING_PROPERTIES_BD);
            // OpenXR structs start with a 4-byte type followed by an 8-byte-aligned next pointer.
            // Writing the type as a long fills both slots up to offset 8. The 24 bytes hold
            // type/pad (8), next (8), supportsBodyTracking (4) and trailing padding.
            propertiesBuffer.putLong(0, XR_TYPE_SYSTEM_BODY_TRACKING_PROPERTIES_BD);
            propertiesBuffer.putLong(8, 0); // next
            propertiesBuffer.putInt(16, 0); // supportsBodyTracking

            XrSystemProperties systemProperties = XrSystemProperties.calloc(stack);
            systemProperties.type(XR10.XR_TYPE_SYSTEM_PROPERTIES);
            // The BD properties struct is chained through next, so xrGetSystemProperties fills
            // supportsBodyTracking at offset 16 in the same call.
            systemProperties.next(MemoryUtil.memAddress(propertiesBuffer));

            error = XR10.xrGetSystemProperties(instance, systemId, systemProperties);
            if (error >= 0) {
                int supports = propertiesBuffer.getInt(16);
                supported = (supports != 0);

                if (supported) {
                    VRSettings.LOGGER.info("Belteren: XR_BD_body_tracking extension is supported");
                } else {
                    VRSettings.LOGGER.debug("Belteren: XR_BD_body_tracking extension not supported by system");
                }
            } else {
                supported = false;
                VRSettings.LOGGER.debug("Belteren: Could not query body tracking properties: {}", error);
            }
        } catch (Exception e) {
            VRSettings.LOGGER.warn("Belteren: Error checking body tracking support", e);
            supported = false;
        }

        initialized = true;
        return supported;
    }

	/**
     * Creates a body tracker with the specified joint set.
     * @param jointSet The joint set to track (0=Default, 1=Body without arm, 2=Full body)
     * @return true if successful
     */
    public boolean createBodyTracker(int jointSet) {
        if (!supported) {
            return false;
        }

        // Repeat calls return true without creating a new tracker, even if jointSet differs from
        // the one first used.
        if (bodyTrackerHandle != 0) {
            // Already created
            return true;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Prepare create info structure
            ByteBuffer createInfoBuffer = stack.malloc(SIZEOF_XR_BODY_TRACKER_CREATE_INFO_BD);
            // The layout is type/pad (8), next (8), jointSet (4) and padding, 24 bytes in all.
            createInfoBuffer.putLong(0, XR_TYPE_BODY_TRACKER_CREATE_INFO_BD);
            createInfoBuffer.putLong(8, 0); // next
            createInfoBuffer.putInt(16, jointSet); // jointSet

            // Load function pointer if needed
            loadFunctions(instance);

            if (xrCreateBodyTrackerBDFunc == 0) {
                VRSettings.LOGGER.warn("Belteren: xrCreateBodyTrackerBD function not available");
                return false;
            }

            // Call xrCreateBodyTrackerBD
            LongBuffer bodyTrackerBuffer = stack.callocLong(1);
            int error = invokeCreateBodyTrackerBD(
                xrCreateBodyTrackerBDFunc,
                session.address(),
                MemoryUtil.memAddress(createInfoBuffer),
                MemoryUtil.memAddress(bodyTrackerBuffer)
            );

            if (error >= 0) {
                bodyTrackerHandle = bodyTrackerBuffer.get(0);
                VRSettings.LOGGER.info("Belteren: Created body tracker with joint set {}", jointSet);
                return true;
            } else {
                VRSettings.LOGGER.warn("Belteren: Failed to create body tracker: {}", error);
                return false;
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError: the native library did not load, so body tracking stays off.
            VRSettings.LOGGER.error("Belteren: Exception creating body tracker", e);
            return false;
        }
    }

    /**
     * Destroys the body tracker.
     */
    public void destroy() {
        // The handle is only cleared when the destroy pointer is known. After clearing it,
        // createBodyTracker can make a new tracker.
        if (bodyTrackerHandle != 0 && xrDestroyBodyTrackerBDFunc != 0) {
            invokeDestroyBodyTrackerBD(xrDestroyBodyTrackerBDFunc, bodyTrackerHandle);
            bodyTrackerHandle = 0;
        }
    }

    /**
     * Locates body joints and returns them for the 7 Minecraft trackers.
     * @param time Predicted display time (nanoseconds)
     * @param trackerPoses Output array of 7 Matrix4f poses for Minecraft trackers
     * @param trackerTracking Output array of 7 booleans indicating if each tracker is tracked
     * @return true if all joint locations are valid, false otherwise
     */
    public boolean locateBodyJoints(long time, Matrix4f[] trackerPoses, boolean[] trackerTracking) {
        // Needs a tracker from createBodyTracker. Both arrays must hold at least 7 entries,
        // otherwise the index exception is caught below and false is returned.
        if (bodyTrackerHandle == 0 || !supported) {
            return false;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Prepare joint locations buffer
            // XrBodyJointLocationsBD: type(8) + next(8) + allLocationsValid(4) + jointCount(4) + jointLocations(8) = 32 bytes

            // Allocate contiguous buffer for all joint locations (24 joints * 40 bytes = 960 bytes)
            ByteBuffer jointLocationsBuffer = stack.malloc(SIZEOF_XR_BODY_JOINT_LOCATION_BD * XR_BODY_JOINT_COUNT_BD);

            ByteBuffer locationsStructBuffer = stack.malloc(SIZEOF_XR_BODY_JOINT_LOCATIONS_BD);
            locationsStructBuffer.putLong(0, XR_TYPE_BODY_JOINT_LOCATIONS_BD);
            locationsStructBuffer.putLong(8, 0); // next
            locationsStructBuffer.putInt(16, 0); // allLocationsValid
            // jointCount must match the buffer size above, or the runtime would write past it.
            locationsStructBuffer.putInt(20, XR_BODY_JOINT_COUNT_BD); // jointCount
            locationsStructBuffer.putLong(24, MemoryUtil.memAddress(jointLocationsBuffer)); // jointLocations

            // Prepare locate info
            ByteBuffer locateInfoBuffer = stack.malloc(SIZEOF_XR_BODY_JOINTS_LOCATE_INFO_BD);
            locateInfoBuffer.putLong(0, XR_TYPE_BODY_JOINTS_LOCATE_INFO_BD);
            locateInfoBuffer.putLong(8, 0); // next
            // Layout: type/pad (8), next (8), baseSpace handle (8), time (8) = 32 bytes. Poses
            // come back relative to baseSpace.
            locateInfoBuffer.putLong(16, baseSpace.address()); // baseSpace
            locateInfoBuffer.putLong(24, time); // time

            // Load function pointer if needed
            if (xrLocateBodyJointsBDFunc == 0) {
                loadFunctions(this.instance);
            }

            if (xrLocateBodyJointsBDFunc == 0) {
                return false;
            }

            // Call xrLocateBodyJointsBD
            int error = invokeLocateBodyJointsBD(
                xrLocateBodyJointsBDFunc,
                bodyTrackerHandle,
                MemoryUtil.memAddress(locateInfoBuffer),
                MemoryUtil.memAddress(locationsStructBuffer)
            );

            // Per-tracker results are written even when allLocationsValid is zero. The return
            // value only reports that flag, so callers should check trackerTracking for each
            // entry.
            if (error >= 0) {
                // Check allLocationsValid flag
                int allValid = locationsStructBuffer.getInt(16);
                boolean allJointsTracked = (allValid != 0);

                // Update Minecraft trackers from specific joints
                // Pelvis (0) -> Waist (0)
                // L Foot (10) -> Left Foot (1)
                // R Foot (11) -> Right Foot (2)
                // L Elbow (18) -> Left Elbow (3)
                // R Elbow (19) -> Right Elbow (4)
                // L Knee (4) -> Left Knee (5)
                // R Knee (5) -> Right Knee (6)

                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_PELVIS_BD, trackerPoses[0], trackerTracking, 0);
                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_LEFT_FOOT_BD, trackerPoses[1], trackerTracking, 1);
                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_RIGHT_FOOT_BD, trackerPoses[2], trackerTracking, 2);
                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_LEFT_ELBOW_BD, trackerPoses[3], trackerTracking, 3);
                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_RIGHT_ELBOW_BD, trackerPoses[4], trackerTracking, 4);
                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_LEFT_KNEE_BD, trackerPoses[5], trackerTracking, 5);
                updateTrackerFromJoint(jointLocationsBuffer, XR_BODY_JOINT_RIGHT_KNEE_BD, trackerPoses[6], trackerTracking, 6);

                return allJointsTracked;
            } else {
                VRSettings.LOGGER.warn("Belteren: Failed to locate body joints: {}", error);
                return false;
            }
        } catch (Exception e) {
            VRSettings.LOGGER.warn("Belteren: Exception locating body joints", e);
            return false;
        }
    }

    /**
     * The stride is 40 bytes per joint: flags (8), quaternion (16), position (12), then padding.
     * For example, left elbow 18 starts at 18 × 40 = 720, and its pose starts at 728.
     */
    private void updateTrackerFromJoint(ByteBuffer jointLocationsBuffer, int jointIndex, Matrix4f out, boolean[] tracking, int trackerIndex) {
        // Struct: flags(8) + pose(28: 4 floats quat + 3 floats pos), 40 bytes per joint
        int offset = jointIndex * SIZEOF_XR_BODY_JOINT_LOCATION_BD;

        long flags = jointLocationsBuffer.getLong(offset);
        // Joint counts as tracked if either the orientation or the position is valid
        boolean locationValid = (flags & (XR_SPACE_LOCATION_ORIENTATION_VALID_BIT | XR_SPACE_LOCATION_POSITION_VALID_BIT)) != 0;
        tracking[trackerIndex] = locationValid;

        if (locationValid) {
            // Pose starts at offset + 8
            int poseOffset = offset + 8;
            // Orientation (x, y, z, w)
            float qx = jointLocationsBuffer.getFloat(poseOffset);
            float qy = jointLocationsBuffer.getFloat(poseOffset + 4);
            float qz = jointLocationsBuffer.getFloat(poseOffset + 8);
            float qw = jointLocationsBuffer.getFloat(poseOffset + 12);
            // Position (x, y, z)
            float px = jointLocationsBuffer.getFloat(poseOffset + 16);
            float py = jointLocationsBuffer.getFloat(poseOffset + 20);
            float pz = jointLocationsBuffer.getFloat(poseOffset + 24);

            Quaternionf quat = new Quaternionf(qx, qy, qz, qw);
            // rotation() overwrites the whole matrix with a pure rotation, so the translation must
            // be set after it, and only from a valid position; otherwise it stays zero.
            out.rotation(quat);
            if ((flags & XR_SPACE_LOCATION_POSITION_VALID_BIT) != 0) out.setTranslation(px, py, pz);
        } else {
            // An untracked joint resets its pose to identity rather than keeping the previous
            // frame's pose.
            out.identity();
        }
    }

    /**
     * The pointers are static, so they are looked up once per XrInstance and shared by every
     * tracker on it. Only the create pointer gates the early return: once it is set for this
     * instance, the other two are not looked up again. A new instance drops the old pointers.
     */
    public static void loadFunctions(XrInstance instance) {
        if (xrCreateBodyTrackerBDFunc != 0 && instance == functionsInstance) return;
        functionsInstance = instance;
        xrCreateBodyTrackerBDFunc = xrDestroyBodyTrackerBDFunc = xrLocateBodyJointsBDFunc = 0;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer funcPtrBuffer = stack.callocPointer(1);
            int error = XR10.xrGetInstanceProcAddr(instance, "xrCreateBodyTrackerBD", funcPtrBuffer);
            // A success result with a null address is treated as not found, leaving the pointer at
            // 0 so callers skip the native call.
            if (error >= 0 && funcPtrBuffer.get(0) != 0) {
                xrCreateBodyTrackerBDFunc = funcPtrBuffer.get(0);
            }

            funcPtrBuffer.rewind();
            error = XR10.xrGetInstanceProcAddr(instance, "xrDestroyBodyTrackerBD", funcPtrBuffer);
            if (error >= 0 && funcPtrBuffer.get(0) != 0) {
                xrDestroyBodyTrackerBDFunc = funcPtrBuffer.get(0);
            }

            funcPtrBuffer.rewind();
            error = XR10.xrGetInstanceProcAddr(instance, "xrLocateBodyJointsBD", funcPtrBuffer);
            if (error >= 0 && funcPtrBuffer.get(0) != 0) {
                xrLocateBodyJointsBDFunc = funcPtrBuffer.get(0);
            }

            // Missing pointers are only logged here. Each caller checks its own pointer before
            // use.
            if (xrCreateBodyTrackerBDFunc != 0 && xrDestroyBodyTrackerBDFunc != 0 && xrLocateBodyJointsBDFunc != 0) {
                VRSettings.LOGGER.info("Belteren: Loaded XR_BD_body_tracking function pointers");
            } else {
                VRSettings.LOGGER.warn("Belteren: Could not load XR_BD_body_tracking function pointers");
            }
        }
    }


    // Native method wrappers
    private static native int invokeCreateBodyTrackerBD(long function, long session, long createInfo, long bodyTracker);
    private static native int invokeDestroyBodyTrackerBD(long function, long bodyTracker);
    private static native int invokeLocateBodyJointsBD(long function, long bodyTracker, long locateInfo, long locations);
}
