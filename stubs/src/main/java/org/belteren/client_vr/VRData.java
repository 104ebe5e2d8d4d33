package org.belteren.client_vr;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for Belteren's per-frame VR data: the headset pose that the game stand-in sets.
 */
public class VRData {
    public final VRDevicePose hmd = new VRDevicePose();

    public static class VRDevicePose {
        public final Matrix4f matrix = new Matrix4f();

        public float getYawRad() {
            Vector3f forward = matrix.transformDirection(new Vector3f(0, 0, -1));
            return (float) Math.atan2(-forward.x, -forward.z);
        }
    }
}
