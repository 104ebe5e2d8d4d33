/*
 * Unlike Fabric Loader, which loads the game and mods through its own class loader and reads much
 * more of each fabric.mod.json, this stub applies mixins from a Java agent's class-file
 * transformer. It applies them to classes of any non-bootstrap loader, and takes only the mixins
 * list and the main and client entrypoints.
 */
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader, started as a Java agent (-javaagent:picofbt-stubs.jar). It reads
 * every fabric.mod.json on the class path, hands their mixin configs to Mixin through
 * KnotMixinService and applies them to classes as they load; launch() then runs the main and
 * then the client entrypoints.
 */
public class Knot {
    private static final List<String> mainEntrypoints = new ArrayList<>();
    private static final List<String> clientEntrypoints = new ArrayList<>();
    private static final ThreadLocal<Boolean> transforming = ThreadLocal.withInitial(() -> false);
    private static boolean launched = false;

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", KnotMixinService.class.getName());
        MixinBootstrap.init();
        Enumeration<URL> modFiles = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (modFiles.hasMoreElements()) {
            readMod(modFiles.nextElement());
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = KnotMixinService.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null || name == null || !transformable(name) || transforming.get()) {
                    return null;
                }
                transforming.set(true);
                try {
                    String className = name.replace('/', '.');
                    byte[] transformed = transformer.transformClassBytes(className, className, bytes);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable t) {
                    // The JVM drops a transformer's exceptions silently; a mixin that fails to apply
                    // must stop the game instead.
                    System.err.println("Knot: failed to apply mixins to " + name);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                } finally {
                    transforming.set(false);
                }
            }
        });
    }

    private static boolean transformable(String name) {
        for (String prefix : new String[] {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
                "org/objectweb/", "com/google/", "net/fabricmc/loader/"}) {
            if (name.startsWith(prefix)) return false;
        }
        return true;
    }

    private static void readMod(URL modFile) throws IOException {
        try (Reader reader = new InputStreamReader(modFile.openStream(), StandardCharsets.UTF_8)) {
            JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            addEntrypoints(entrypoints, "main", mainEntrypoints);
            addEntrypoints(entrypoints, "client", clientEntrypoints);
        }
    }

    private static void addEntrypoints(JsonObject entrypoints, String kind, List<String> into) {
        if (entrypoints.has(kind)) {
            for (JsonElement entrypoint : entrypoints.getAsJsonArray(kind)) {
                into.add(entrypoint.getAsString());
            }
        }
    }

    /**
     * Runs every main entrypoint, then every client entrypoint, once per game.
     */
    public static synchronized void launch() {
        if (launched) return;
        launched = true;
        try {
            for (String name : mainEntrypoints) {
                ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
            }
            for (String name : clientEntrypoints) {
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Knot: could not start an entrypoint", e);
        }
    }
}
