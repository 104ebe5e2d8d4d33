package net.minecraft.client.gui.screens;

/**
 * Stand-in for Minecraft's screen base type; a plain instance serves as "another screen".
 */
public class Screen {
}
