// Stand-in for Fabric Loader's ModMetadata: what a mod declares about itself.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

@FunctionalInterface
public interface ModMetadata {
    Version getVersion();
}
