package net.minecraft.client;

import net.fabricmc.loader.Knot;
import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for Minecraft's client object: only the open screen. Creating it runs the mods'
 * entrypoints, as Fabric's hook into the game's start does.
 */
public class Minecraft {
    public Screen screen;

    public Minecraft() {
        Knot.launch();
    }
}
