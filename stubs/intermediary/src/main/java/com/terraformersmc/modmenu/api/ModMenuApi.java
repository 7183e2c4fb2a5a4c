// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint that gives the mod list a config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
