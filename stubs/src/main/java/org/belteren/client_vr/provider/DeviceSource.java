package org.belteren.client_vr.provider;

/**
 * Stand-in for Belteren's tracker device source: which device feeds a slot, valid while set.
 */
public class DeviceSource {
    public enum Source {
        NULL,
        OPENVR,
        OPENXR
    }

    public Source source = Source.NULL;
    public int deviceIndex = -1;

    public void set(Source source, int deviceIndex) {
        this.source = source;
        this.deviceIndex = deviceIndex;
    }

    public boolean isValid() {
        return source != Source.NULL && deviceIndex >= 0;
    }

    public void reset() {
        set(Source.NULL, -1);
    }
}
