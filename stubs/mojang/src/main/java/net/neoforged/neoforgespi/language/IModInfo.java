// Stand-in for NeoForge SPI's IModInfo: a mod's id and version.
package net.neoforged.neoforgespi.language;

public record IModInfo(String getModId, String getVersion) {
}
