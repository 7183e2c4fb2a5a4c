/*
 * Holds the end-to-end checks of the mod's effects, commands, config files and config screen,
 * which JUnit runs once for each string the subclass's variants supplies. The PER_CLASS lifecycle
 * lets MethodSource use the instance method variants. Most tests switch on a single chance with
 * only, play a script through Game.play and compare the output section after an echoed action.
 * count totals an item across slots.
 */
package evberia.dementiamod;

import static evberia.dementiamod.Game.only;
import static evberia.dementiamod.Game.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The jobs of the mod, each played through the stand-in host on every variant of one naming
 * scheme.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class JobsTest {
    /**
     * Each string is a loader and a version separated by one space, the form Game.play splits.
     */
    protected abstract Stream<String> variants();

    /**
     * Sums the count field of lines like "slot 9: 5 stone", where split(" ")[2] is "5". The
     * leading space in the suffix keeps "cobblestone" from counting as stone. Example: "slot 0: 1
     * dirt" and "slot 9: 5 stone" give 5 for stone.
     */
    private static int count(List<String> lines, String item) {
        int total = 0;
        for (String line : lines) {
            if (line.endsWith(" " + item)) {
                total += Integer.parseInt(line.split(" ")[2]);
            }
        }
        return total;
    }

    @ParameterizedTest
    @MethodSource("variants")
    void bundleStartsTheVariantOfTheLoaderAndVersion(String variant) throws Exception {
        Game game = play(variant, null);
        assertEquals(0, game.exit);
        String[] loaderAndVersion = variant.split(" ");
        // For "fabric 1.21.10" the expected class name in the log is
        // evberia.dementiamod.variant.fabric.v1_21_10.MinecraftDementia.
        assertTrue(game.log.contains("evberia.dementiamod.variant." + loaderAndVersion[0] + ".v" + loaderAndVersion[1].replace('.', '_')
                + ".MinecraftDementia - Dementia gameplay effects are active"), game.log);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void configIsWrittenBackNormalized(String variant) throws Exception {
        // Out-of-range chances are clamped when written back, 2.0 to 1.0 and -0.5 to 0.0, and the
        // missing placedBlockUndoChance is filled in with its default 0.1.
        Game game = play(variant, "{\"minedBlockRestoreChance\": 2.0, \"advancementForgetChance\": -0.5}");
        String config = game.file("config/minecraftdementia.json");
        assertTrue(config.contains("\"minedBlockRestoreChance\": 1.0"), config);
        assertTrue(config.contains("\"advancementForgetChance\": 0.0"), config);
        assertTrue(config.contains("\"placedBlockUndoChance\": 0.1"), config);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void unreadableConfigIsLeftAsItIs(String variant) throws Exception {
        Game game = play(variant, "not json");
        // A config that does not parse is reported in the log but not rewritten.
        assertEquals("not json", game.file("config/minecraftdementia.json"));
        assertTrue(game.log.contains("Could not read"), game.log);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void joiningPlayerIsRecorded(String variant) throws Exception {
        Game game = play(variant, null, "join Alex");
        // The players file maps each joined player's id to the name.
        assertTrue(game.file("config/minecraftdementia-players.json").contains("\"36532b5e-c442-3dbb-a24c-c7e55d0f979a\": \"Alex\""));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void unreadablePlayersFileIsLeftAsItIs(String variant) throws Exception {
        // The directory is prepared before play so the unparsable players file already exists when
        // Alex joins.
        Path directory = Files.createTempDirectory("game");
        Files.createDirectories(directory.resolve("config"));
        Files.writeString(directory.resolve("config/minecraftdementia-players.json"), "not json");
        Game game = play(directory, variant, null, "join Alex");
        assertEquals("not json", game.file("config/minecraftdementia-players.json"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void addAssignsPlayers(String variant) throws Exception {
        // With everyoneAffectedByDefault off, nobody has the effects until add names them, so the
        // list shows Steve alone.
        Game game = play(variant, "{\"everyoneAffectedByDefault\": false}",
                "join Alex", "join Steve", "command console dementia add Steve", "command console dementia list");
        assertTrue(game.shows("feedback: Added dementia to 1 player(s)."), game.out);
        assertTrue(game.shows("feedback: Players with dementia: Steve"), game.out);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void removeTakesPlayersOut(String variant) throws Exception {
        // The default config affects everyone, so removing Alex leaves only Steve.
        Game game = play(variant, null,
                "join Alex", "join Steve", "command console dementia remove Alex", "command console dementia list");
        assertTrue(game.shows("feedback: Removed dementia from 1 player(s)."), game.out);
        assertTrue(game.shows("feedback: Players with dementia: Steve"), game.out);
        // (?s) lets .* span lines; Alex must be the first entry of the excludedPlayers object.
        assertTrue(game.file("config/minecraftdementia-players.json").matches("(?s).*\"excludedPlayers\": \\{\\s*\"[-0-9a-f]+\": \"Alex\".*"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void listIsForOperatorsOnly(String variant) throws Exception {
        Game game = play(variant, null, "join Alex", "join Steve", "op Alex", "command Steve dementia list", "command Alex dementia list");
        // Steve is no operator, so the dementia command is hidden from him and he gets the
        // unknown-command error rather than a permission message.
        assertEquals(List.of("error: Unknown or incomplete command"), game.after("command Steve dementia list"));
        assertEquals(List.of("feedback: Players with dementia: Alex, Steve"), game.after("command Alex dementia list"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void minedBlockComesBackPaidWithOneItem(String variant) throws Exception {
        // Alex holds 2 stone in slot 9 and gains 1 from breaking, which gives the 3 checked first;
        // yaw 180 at z 0.5 faces away from z 3. The block is still air after 39 ticks and back
        // after 161, having cost one stone, which leaves 2.
        Game game = play(variant, only("minedBlockRestoreChance"),
                "join Alex", "give Alex 9 stone 2", "break Alex 0 64 3", "show inventory Alex", "tp Alex 0.5 65 0.5 180 0", "tick 39",
                "show block 0 64 3", "tick 122", "show block 0 64 3", "show inventory Alex");
        assertEquals(List.of("slot 9: 3 stone"), game.after("show inventory Alex"));
        assertEquals(List.of("block 0 64 3: air"), game.after("show block 0 64 3"));
        assertEquals(List.of("block 0 64 3: stone"), game.after("show block 0 64 3", 2));
        assertEquals(List.of("slot 9: 2 stone"), game.after("show inventory Alex", 2));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void placedBlockDisappearsAndItsItemComesBack(String variant) throws Exception {
        // Placing one of the 2 dirt on top of 0 64 3 puts it at 0 65 3; count sums all slots, so
        // the total is 2 again after the undo wherever the item landed.
        Game game = play(variant, only("placedBlockUndoChance"),
                "join Alex", "give Alex 0 dirt 2", "place Alex 0 64 3 up", "show block 0 65 3", "tp Alex 0.5 65 0.5 180 0", "tick 161",
                "show block 0 65 3", "show inventory Alex");
        assertEquals(List.of("block 0 65 3: dirt"), game.after("show block 0 65 3"));
        assertEquals(List.of("block 0 65 3: air"), game.after("show block 0 65 3", 2));
        assertEquals(2, count(game.after("show inventory Alex"), "dirt"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void storageStacksSwapPlaces(String variant) throws Exception {
        // The dirt in hotbar slot 0 must stay put while the 5 stone leave slot 9 with their total
        // kept.
        Game game = play(variant, only("inventoryStackMoveChance"),
                "join Alex", "give Alex 0 dirt 1", "give Alex 9 stone 5", "tick 170", "show inventory Alex");
        List<String> inventory = game.after("show inventory Alex");
        assertTrue(inventory.contains("slot 0: 1 dirt"), inventory.toString());
        assertFalse(inventory.contains("slot 9: 5 stone"), inventory.toString());
        assertEquals(5, count(inventory, "stone"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void storedItemsComeBackAfterTheChestCloses(String variant) throws Exception {
        Game game = play(variant, only("containerItemReturnChance"),
                "join Alex", "setblock 0 65 2 barrel", "give Alex 9 stone 10", "open Alex 0 65 2", "tick", "store Alex 9 10", "tick",
                "close Alex", "tick 170", "show inventory Alex", "show container 0 65 2");
        // Items returned to Alex are missing from the barrel, so the two counts must add up to the
        // 10 stored, with at least one back.
        int returned = count(game.after("show inventory Alex"), "stone");
        assertTrue(returned >= 1, game.out);
        assertEquals(10 - returned, count(game.after("show container 0 65 2"), "stone"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void completedAdvancementIsForgotten(String variant) throws Exception {
        Game game = play(variant, only("advancementForgetChance"),
                "join Alex", "grant Alex adventure/kill_a_mob", "grant Alex story/mine_stone", "grant Alex recipes/building_blocks/oak_planks",
                "tick 170", "show advancements Alex");
        // Only the adventure advancement is forgotten here; the story and recipe ones must still
        // be done after the same wait.
        assertEquals(List.of("adventure/kill_a_mob not done", "story/mine_stone done", "recipes/building_blocks/oak_planks done"),
                game.after("show advancements Alex"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void nearbyBlockIsMinedIntoTheInventory(String variant) throws Exception {
        Game game = play(variant, only("randomBlockSelfMineChance"), "join Alex", "tick 330", "show inventory Alex");
        List<String> inventory = game.after("show inventory Alex");
        assertTrue(count(inventory, "stone") >= 1, inventory.toString());
        for (String line : inventory) {
            // split("[ :]") turns "slot 9: 3 stone" into slot, 9, empty, 3, stone, so index 1 is
            // the slot number, which must be 9 or higher.
            assertTrue(line.endsWith(" stone") && Integer.parseInt(line.split("[ :]")[1]) >= 9, inventory.toString());
        }
    }

    @ParameterizedTest
    @MethodSource("variants")
    void killedMobComesBackBehindThePlayer(String variant) throws Exception {
        Game game = play(variant, only("killedMobRespawnBehindChance"), "join Alex", "kill Alex zombie", "show entities");
        // The zombie dies at z 2.5, and the one entity left must be a zombie at x 0.5 with some
        // negative coordinate after it.
        assertTrue(game.shows("Alex killed the zombie at 0.5 65 2.5"), game.out);
        List<String> entities = game.after("show entities");
        assertEquals(1, entities.size(), entities.toString());
        assertTrue(entities.get(0).startsWith("zombie at 0.5 ") && entities.get(0).contains(" -"), entities.toString());
    }

    @ParameterizedTest
    @MethodSource("variants")
    void openInventoryScreenPausesTheHiddenEffects(String variant) throws Exception {
        // While the inventory screen is open, 170 ticks leave slot 9 alone; after screen none the
        // same wait moves it.
        Game game = play(variant, only("inventoryStackMoveChance"),
                "join Alex", "give Alex 9 stone 5", "screen inventory", "tick 170", "show inventory Alex", "screen none", "tick 170",
                "show inventory Alex");
        assertEquals(List.of("slot 9: 5 stone"), game.after("show inventory Alex"));
        assertFalse(game.after("show inventory Alex", 2).contains("slot 9: 5 stone"), game.out);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void configScreenEditsAndSavesTheSettings(String variant) throws Exception {
        // Slider numbers count from 1 down the screen, so slide 2 sets the placed block undo
        // chance, and Everyone toggles Yes to No. Cancel must leave the saved file unchanged, and
        // Reset brings the screen back to the defaults the first show screen lists.
        Game game = play(variant, null,
                "config", "show screen", "slide 2 0.5", "click Everyone", "click Save", "show file config/minecraftdementia.json",
                "config", "slide 1 0.9", "click Cancel", "show file config/minecraftdementia.json", "config", "click Reset", "show screen");
        assertEquals(List.of("Dementia Settings", "button: Everyone affected by default: Yes",
                "slider: Mined block restore chance: 20.0%", "slider: Placed block undo chance: 10.0%", "slider: Inventory stack move chance: 40.0%",
                "slider: Container item return chance: 30.0%", "slider: Advancement forget chance: 1.0%",
                "slider: Random block self-mine chance: 1.0%", "slider: Killed mob respawn chance: 10.0%",
                "button: Reset", "button: Cancel", "button: Save"), game.after("show screen"));
        String saved = String.join("\n", game.after("show file config/minecraftdementia.json"));
        assertTrue(saved.contains("\"placedBlockUndoChance\": 0.5") && saved.contains("\"everyoneAffectedByDefault\": false"), saved);
        assertEquals(saved, String.join("\n", game.after("show file config/minecraftdementia.json", 2)));
        assertTrue(game.after("show screen", 2).contains("slider: Placed block undo chance: 10.0%"), game.out);
        assertTrue(game.after("show screen", 2).contains("button: Everyone affected by default: Yes"), game.out);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void stoppingTheServerDropsQueuedEffects(String variant) throws Exception {
        // The break queues a restore, but after restart the block stays air even though Alex then
        // faces away.
        Game game = play(variant, only("minedBlockRestoreChance"),
                "join Alex", "break Alex 0 64 3", "restart", "join Alex", "tp Alex 0.5 65 0.5 180 0", "tick 170", "show block 0 64 3");
        assertTrue(game.shows("block 0 64 3: air"), game.out);
    }

    /**
     * Alex mines, places, stores, earns and kills with every chance given, then waits unseen.
     */
    private static Game everyEffect(String variant, String config, String... before) throws Exception {
        // Steve is an operator so commands passed in before can act on Alex; those commands run
        // after both joins and ahead of the actions.
        List<String> script = new java.util.ArrayList<>(List.of("join Alex", "join Steve", "op Steve"));
        script.addAll(List.of(before));
        script.addAll(List.of("setblock 2 65 0 chest", "give Alex 0 dirt 2", "give Alex 9 stone 5", "give Alex 10 diamond 3",
                "break Alex 0 64 3", "place Alex 0 64 4 up", "open Alex 2 65 0", "tick", "store Alex 10 3", "tick", "close Alex",
                "grant Alex adventure/kill_a_mob", "kill Alex cow", "tp Alex 0.5 65 0.5 180 0", "tp Steve 50.5 65 50.5", "tick 170",
                "show block 0 64 3", "show block 0 65 4", "show inventory Alex", "show container 2 65 0", "show advancements Alex",
                "show entities"));
        return play(variant, config, script.toArray(String[]::new));
    }

    private static void assertNothingHappened(Game game) {
        assertEquals(List.of("block 0 64 3: air"), game.after("show block 0 64 3"), game.out);
        assertEquals(List.of("block 0 65 4: dirt"), game.after("show block 0 65 4"), game.out);
        // Baseline with no effect: 6 stone is the 5 given plus 1 from the break, one of 2 dirt was
        // placed, the 3 diamonds stay in the chest and the killed cow does not come back.
        assertEquals(List.of("slot 0: 1 dirt", "slot 9: 6 stone"), game.after("show inventory Alex"), game.out);
        assertEquals(List.of("slot 0: 3 diamond"), game.after("show container 2 65 0"), game.out);
        assertTrue(game.shows("adventure/kill_a_mob done"), game.out);
        assertEquals(List.of(), game.after("show entities"), game.out);
    }

    @ParameterizedTest
    @MethodSource("variants")
    void nothingHappensAtZeroChance(String variant) throws Exception {
        // "none" matches no key, so all seven chances are 0.0 while everyone stays affected.
        String zero = only("none");
        assertNothingHappened(everyEffect(variant, zero));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void removedPlayerIsNotAffected(String variant) throws Exception {
        // Replacing every "0.0" with "1.0" sets all seven chances to 1.0, so only the removal can
        // keep Alex unaffected.
        String all = only("none").replace("0.0", "1.0");
        assertNothingHappened(everyEffect(variant, all, "command Steve dementia remove Alex"));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void minedBlockWaitsUntilUnseenAndPaidFromAnySlot(String variant) throws Exception {
        // With no turn, Alex can see the spot and the block stays air.
        Game watched = play(variant, only("minedBlockRestoreChance"), "join Alex", "break Alex 0 64 3", "tick 170", "show block 0 64 3");
        assertTrue(watched.shows("block 0 64 3: air"), watched.out);
        // give Alex 0 air 0 empties slot 0, which held the broken stone, so there is nothing to
        // pay with and the block stays air.
        Game unpaid = play(variant, only("minedBlockRestoreChance"),
                "join Alex", "break Alex 0 64 3", "give Alex 0 air 0", "tp Alex 0.5 65 0.5 180 0", "tick 170", "show block 0 64 3");
        assertTrue(unpaid.shows("block 0 64 3: air"), unpaid.out);
        // Stone in slot 40 alone is enough to pay, and paying leaves the inventory empty.
        Game offhand = play(variant, only("minedBlockRestoreChance"),
                "join Alex", "break Alex 0 64 3", "give Alex 0 air 0", "give Alex 40 stone 1", "tp Alex 0.5 65 0.5 180 0", "tick 170",
                "show block 0 64 3", "show inventory Alex");
        assertTrue(offhand.shows("block 0 64 3: stone"), offhand.out);
        assertEquals(List.of(), offhand.after("show inventory Alex"), offhand.out);
    }
}
