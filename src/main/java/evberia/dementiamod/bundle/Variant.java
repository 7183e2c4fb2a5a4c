/*
 * Loads implementation classes by name from the variant package tree and constructs them
 * reflectively.
 */
package evberia.dementiamod.bundle;

final class Variant {
	private Variant() {
	}

	static <T> T create(String loader, String minecraft, String implementation, Class<T> type) {
		return type.cast(create(loader, minecraft, implementation, new Class<?>[0]));
	}

	static Object create(
		String loader,
		String minecraft,
		String implementation,
		Class<?>[] parameters,
		Object... arguments
	) {
		// Loader fabric, Minecraft 26.1 and FabricEntrypoint$Client give
		// evberia.dementiamod.variant.fabric.v26_1.FabricEntrypoint$Client; nested classes need
		// the dollar form.
		String name = "evberia.dementiamod.variant." + loader + ".v" + minecraft.replace('.', '_') + "." + implementation;
		try {
			// Needs a public constructor with exactly these parameter types. Failures are wrapped,
			// including exceptions thrown inside that constructor.
			return Class.forName(name).getConstructor(parameters).newInstance(arguments);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not initialize Dementia on " + loader + " for Minecraft " + minecraft, exception);
		}
	}
}
