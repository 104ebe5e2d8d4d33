/*
 * A common Fabric initializer whose onInitialize does nothing.
 */
package dev.bralerex.picofbt;

import net.fabricmc.api.ModInitializer;

public class Picofbt implements ModInitializer {
	@Override
	public void onInitialize() {

	}
}
