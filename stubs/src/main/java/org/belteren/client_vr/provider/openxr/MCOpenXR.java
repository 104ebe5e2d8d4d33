package org.belteren.client_vr.provider.openxr;

import java.nio.LongBuffer;

import net.minecraft.client.Minecraft;
import org.belteren.client_vr.provider.MCVR;
import org.belteren.client_vr.settings.VRSettings;
import org.lwjgl.PointerBuffer;
import org.lwjgl.openxr.XR10;
import org.lwjgl.openxr.XrApplicationInfo;
import org.lwjgl.openxr.XrInstance;
import org.lwjgl.openxr.XrInstanceCreateInfo;
import org.lwjgl.openxr.XrReferenceSpaceCreateInfo;
import org.lwjgl.openxr.XrSession;
import org.lwjgl.openxr.XrSessionCreateInfo;
import org.lwjgl.openxr.XrSpace;
import org.lwjgl.openxr.XrSystemGetInfo;
import org.lwjgl.system.MemoryStack;

/**
 * Stand-in for Belteren's OpenXR provider: a real instance through the OpenXR loader, a session
 * without graphics and a stage space; each frame sets the time and updates aim.
 */
public class MCOpenXR extends MCVR {
    public XrInstance instance;
    public XrSession session;
    public XrSpace xrAppSpace;
    public long time;

    public MCOpenXR(Minecraft mc) {
        super(mc);
    }

    public void init() {
        initializeOpenXRInstance();
        initializeOpenXRSession();
        initializeOpenXRSpace();
    }

    private void initializeOpenXRInstance() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XrInstanceCreateInfo createInfo = XrInstanceCreateInfo.calloc(stack)
                    .type$Default()
                    .applicationInfo(XrApplicationInfo.calloc(stack)
                            .applicationName(stack.UTF8("Belteren"))
                            .engineName(stack.UTF8("Minecraft"))
                            .apiVersion(XR10.XR_MAKE_VERSION(1, 0, 0)));
            PointerBuffer instancePointer = stack.callocPointer(1);
            check(XR10.xrCreateInstance(createInfo, instancePointer), "xrCreateInstance");
            instance = new XrInstance(instancePointer.get(0), createInfo);
        }
    }

    private void initializeOpenXRSession() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer systemId = stack.callocLong(1);
            check(XR10.xrGetSystem(instance, XrSystemGetInfo.calloc(stack).type$Default()
                    .formFactor(XR10.XR_FORM_FACTOR_HEAD_MOUNTED_DISPLAY), systemId), "xrGetSystem");
            PointerBuffer sessionPointer = stack.callocPointer(1);
            check(XR10.xrCreateSession(instance, XrSessionCreateInfo.calloc(stack).type$Default()
                    .systemId(systemId.get(0)), sessionPointer), "xrCreateSession");
            session = new XrSession(sessionPointer.get(0), instance);
        }
    }

    private void initializeOpenXRSpace() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XrReferenceSpaceCreateInfo spaceInfo = XrReferenceSpaceCreateInfo.calloc(stack).type$Default()
                    .referenceSpaceType(XR10.XR_REFERENCE_SPACE_TYPE_STAGE);
            spaceInfo.poseInReferenceSpace().orientation().w(1);
            PointerBuffer spacePointer = stack.callocPointer(1);
            check(XR10.xrCreateReferenceSpace(session, spaceInfo, spacePointer), "xrCreateReferenceSpace");
            xrAppSpace = new XrSpace(spacePointer.get(0), session);
        }
    }

    public void updatePose() {
        time = System.nanoTime();
        updateAim();
    }

    private void updateAim() {
        // Belteren derives aim from the device poses here; the stand-in has nothing to derive.
    }

    public void destroy() {
        if (xrAppSpace != null) XR10.xrDestroySpace(xrAppSpace);
        if (session != null) XR10.xrDestroySession(session);
        if (instance != null) XR10.xrDestroyInstance(instance);
        xrAppSpace = null;
        session = null;
        instance = null;
    }

    private static void check(int result, String call) {
        if (result < 0) {
            VRSettings.LOGGER.error("Belteren stand-in: {} failed: {}", call, result);
            throw new IllegalStateException(call + " failed: " + result);
        }
    }
}
