package org.belteren.client_vr;

import org.belteren.client_vr.gameplay.VRPlayer;
import org.belteren.client_vr.provider.MCVR;
import org.belteren.client_vr.settings.VRSettings;

/**
 * Stand-in for Belteren's client data holder: the VR provider, player and settings.
 */
public class ClientDataHolderVR {
    private static final ClientDataHolderVR INSTANCE = new ClientDataHolderVR();

    public MCVR vr;
    public final VRPlayer vrPlayer = new VRPlayer();
    public final VRSettings vrSettings = new VRSettings();

    public static ClientDataHolderVR getInstance() {
        return INSTANCE;
    }
}
