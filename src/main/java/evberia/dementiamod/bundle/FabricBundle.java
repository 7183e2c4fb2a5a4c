/*
 * Fabric entry points that build the class with the same role for the running Minecraft version
 * and forward their one call to it. Every call goes through implementation, so each call builds a
 * new instance by reflection.
 */
package evberia.dementiamod.bundle;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricBundle implements ModInitializer {
	/**
	 * Uses the version string of the loaded minecraft mod; if that mod is absent, orElseThrow
	 * stops startup with an exception.
	 */
	private static <T> T implementation(String name, Class<T> type) {
		String minecraft = FabricLoader.getInstance().getModContainer("minecraft")
			.orElseThrow()
			.getMetadata()
			.getVersion()
			.getFriendlyString();
		return Variant.create("fabric", minecraft, name, type);
	}

	@Override
	public void onInitialize() {
		implementation("FabricEntrypoint", ModInitializer.class).onInitialize();
	}

	public static final class Client implements ClientModInitializer {
		@Override
		public void onInitializeClient() {
			implementation("FabricEntrypoint$Client", ClientModInitializer.class).onInitializeClient();
		}
	}

	public static final class ModMenu implements ModMenuApi {
		@Override
		public ConfigScreenFactory<?> getModConfigScreenFactory() {
			return implementation("FabricEntrypoint$ModMenu", ModMenuApi.class).getModConfigScreenFactory();
		}
	}
}
