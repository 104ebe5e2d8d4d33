/*
 * Logs one line when Fabric runs this mod's common initializer, and holds the shared "picofbt"
 * logger that the mixin writes to.
 */
package dev.bralerex.picofbt;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PicoFBTMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("picofbt");

    @Override
    public void onInitialize() {
        LOGGER.info("PicoFBT initialized.");
    }
}
