/*
 * NeoForge mod entry points for the common and client sides. Each builds the version-specific
 * entry class by reflection and passes on the object NeoForge injected. The built instance is
 * dropped, so that constructor does all the work.
 */
package evberia.dementiamod.bundle;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.LoadingModList;

@Mod("minecraftdementia")
public final class NeoForgeBundle {
	/**
	 * Looks up the minecraft mod inside its own mod file and returns its version as text.
	 */
	private static String minecraftVersion() {
		return LoadingModList.get().getModFileById("minecraft")
			.getMods()
			.stream()
			.filter(mod -> mod.getModId().equals("minecraft"))
			.findFirst()
			.orElseThrow()
			.getVersion()
			.toString();
	}

	public NeoForgeBundle(IEventBus modBus) {
		Variant.create(
			"neoforge",
			minecraftVersion(),
			"NeoForgeEntrypoint",
			new Class<?>[] { IEventBus.class },
			modBus
		);
	}

	@Mod(value = "minecraftdementia", dist = Dist.CLIENT)
	public static final class Client {
		public Client(ModContainer container) {
			Variant.create(
				"neoforge",
				minecraftVersion(),
				"NeoForgeEntrypoint$Client",
				new Class<?>[] { ModContainer.class },
				container
			);
		}
	}
}
