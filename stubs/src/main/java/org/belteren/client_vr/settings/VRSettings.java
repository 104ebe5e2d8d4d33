package org.belteren.client_vr.settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Belteren's settings: its logger, and saving that records and logs each save.
 */
public class VRSettings {
    public static final Logger LOGGER = LoggerFactory.getLogger("Belteren");

    public int saves = 0;

    public void saveOptions() {
        saves++;
        LOGGER.info("Belteren stand-in: saveOptions()");
    }
}
