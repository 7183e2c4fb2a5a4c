/*
 * Supplies Mod Menu, on the client only, with a factory that opens DementiaConfigScreen for this
 * mod's settings.
 */
package evberia.dementiamod.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DementiaModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference receives the parent screen that Mod Menu passes to the
        // factory.
        return DementiaConfigScreen::new;
    }
}
