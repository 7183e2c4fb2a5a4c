// Stand-in for FML's ModFileInfo: one mod file and the mods in it.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public record ModFileInfo(List<IModInfo> getMods) {
}
