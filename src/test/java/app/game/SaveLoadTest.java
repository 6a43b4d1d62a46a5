/*
 * Sets known progress, flags, volume, skin and money, writes them with the four save methods,
 * reopens the record store, zeroes the values in memory and reads them back with the four load
 * methods. Each value checked after loading can only come from the store.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What GameScreen saves comes back after the record store is reopened. */
public class SaveLoadTest {
    @Test
    public void savedProgressFlagsVolumeAndHammersSurviveReopen() throws Exception {
        Phone.boot();
        Object game = Phone.canvas();
        Object scene = Phone.get(game, "gameScene");
        Object ui = Phone.get(game, "uiController");
        // Mode, slot and page choose which records the stage and state saves write; stageBest
        // index 2 matches slot 2.
        Phone.set(scene, "mode", 8);
        Phone.set(ui, "selectedSlot", 2);
        Phone.set(ui, "page", 0);
        ((int[]) Phone.get(ui, "stageBest"))[2] = 3;
        Phone.set(ui, "stage", 5);
        Phone.set(game, "modeTipShown", true);
        Phone.set(ui, "volumeStep", 2);
        Phone.set(ui, "selectedSkin", 3);
        // Called before money is set, so its read cannot overwrite the 42 that saveHammer then
        // writes.
        Phone.call(scene, "loadHammer");
        Phone.set(ui, "money", 42);
        Phone.call(scene, "saveStage");
        Phone.call(scene, "saveState");
        Phone.call(scene, "saveSettings");
        Phone.call(scene, "saveHammer");

        // The store is reopened before the values are cleared, so the loads read what the store
        // kept.
        Phone.call(Phone.type("app.core.CanvasHelper"), "openStore");
        ((int[]) Phone.get(ui, "stageBest"))[2] = 0;
        Phone.set(ui, "stage", 0);
        Phone.set(game, "modeTipShown", false);
        Phone.set(ui, "volumeStep", 0);
        Phone.set(ui, "selectedSkin", 0);
        Phone.set(ui, "money", 0);
        Phone.call(scene, "loadStage");
        Phone.call(scene, "loadState");
        Phone.call(scene, "loadSettings");
        Phone.call(scene, "loadHammer");

        assertEquals(3, ((int[]) Phone.get(ui, "stageBest"))[2]);
        assertEquals(5, Phone.get(ui, "stage"));
        assertEquals(Boolean.TRUE, Phone.get(game, "modeTipShown"));
        assertEquals(2, Phone.get(ui, "volumeStep"));
        assertEquals(3, Phone.get(ui, "selectedSkin"));
        assertEquals(42, Phone.get(ui, "money"));
    }
}
