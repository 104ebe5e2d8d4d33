/*
 * A Mixin accessor interface onto MCVR that exposes five of its array fields by name;
 * MCOpenXRMixin casts itself to it to write tracker poses, aim positions, tracking flags and
 * device sources by slot index.
 */
package dev.bralerex.picofbt.mixin;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.belteren.client_vr.provider.DeviceSource;
import org.belteren.client_vr.provider.MCVR;

@Mixin(MCVR.class)
public interface MCVRAccessor {
    @Accessor("poseMatrices")
    Matrix4f[] getPoseMatrices();

    @Accessor("controllerPose")
    Matrix4f[] getControllerPose();

    @Accessor("controllerTracking")
    boolean[] getControllerTracking();

    @Accessor("aimSource")
    Vector3f[] getAimSource();

    @Accessor("deviceSource")
    DeviceSource[] getDeviceSource();
}
