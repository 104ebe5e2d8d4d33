/*
 * Checks that creating Minecraft starts the loader's entrypoints and that the mod's mixins were
 * applied. Standard error is captured during construction to find the mod's start-up message. The
 * test then checks that MCVR now implements the accessor and that MCOpenXR gained a body-tracking
 * method.
 */
package dev.bralerex.picofbt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import dev.bralerex.picofbt.mixin.MCVRAccessor;
import net.minecraft.client.Minecraft;
import org.belteren.client_vr.provider.MCVR;
import org.belteren.client_vr.provider.openxr.MCOpenXR;
import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void loaderRunsTheInitializerAndAppliesTheMixins() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            new Minecraft();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("PicoFBT initialized."), log.toString());
        assertTrue(MCVRAccessor.class.isAssignableFrom(MCVR.class));
        // endsWith allows for the prefix Mixin adds to the names of injected handler methods.
        assertTrue(Arrays.stream(MCOpenXR.class.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith("initBodyTracking")));
    }
}
