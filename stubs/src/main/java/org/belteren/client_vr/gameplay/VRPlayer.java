package org.belteren.client_vr.gameplay;

import org.belteren.client_vr.VRData;

/**
 * Stand-in for Belteren's VR player: the room data after the frame's update.
 */
public class VRPlayer {
    public final VRData vrdata_room_post = new VRData();
}
