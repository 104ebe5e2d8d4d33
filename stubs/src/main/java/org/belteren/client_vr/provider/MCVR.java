package org.belteren.client_vr.provider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.belteren.client_vr.ClientDataHolderVR;
import org.belteren.client_vr.settings.VRSettings;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for Belteren's VR provider base: the ten device slots and FBT calibration, which
 * records and logs the yaw it gets. Creating one makes it the data holder's provider.
 */
public abstract class MCVR {
    protected Minecraft mc;
    protected Matrix4f[] poseMatrices = new Matrix4f[10];
    protected Matrix4f[] controllerPose = new Matrix4f[10];
    protected boolean[] controllerTracking = new boolean[10];
    protected Vector3f[] aimSource = new Vector3f[10];
    protected DeviceSource[] deviceSource = new DeviceSource[10];

    public final List<Float> fbtCalibrations = new ArrayList<>();

    protected MCVR(Minecraft mc) {
        this.mc = mc;
        for (int i = 0; i < 10; i++) {
            poseMatrices[i] = new Matrix4f();
            controllerPose[i] = new Matrix4f();
            aimSource[i] = new Vector3f();
            deviceSource[i] = new DeviceSource();
        }
        ClientDataHolderVR.getInstance().vr = this;
    }

    public void calibrateFBT(float headsetYaw) {
        fbtCalibrations.add(headsetYaw);
        VRSettings.LOGGER.info("Belteren stand-in: calibrateFBT({})", headsetYaw);
    }

    public String describeSlot(int slot) {
        Vector3f position = aimSource[slot];
        return String.format("slot %d: tracking=%s position=(%.3f, %.3f, %.3f) source=%s valid=%s", slot,
                controllerTracking[slot], position.x, position.y, position.z, deviceSource[slot].source,
                deviceSource[slot].isValid());
    }
}
