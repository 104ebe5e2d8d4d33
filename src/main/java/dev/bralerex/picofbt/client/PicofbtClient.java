/*
 * A client-only Fabric initializer, marked for the client environment, whose onInitializeClient
 * does nothing.
 */
package dev.bralerex.picofbt.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PicofbtClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {

	}
}
