/*
 * Drives the running game through Phone key presses and checks the menu's private state by
 * reflection, along with the in-memory record and the record store. All tests share one emulator
 * started once and the game's static fields, so each test first brings the game to a known scene
 * with menuTop or goTo. Several tests also put back the values they changed, such as difficulty,
 * sound and mission index, and end on the main menu (scene 100).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    /**
     * Phone.start only boots the emulator on its first call, so running this class after StartTest
     * reuses the same MIDlet.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Read from GameMenu's private statics, so these follow the live menu without any hook in the
     * game.
     */
    private static int page() {
        return Phone.getInt(GameMenu.class, "menuPage");
    }

    private static int cursor() {
        return Phone.getInt(GameMenu.class, "menuCursor");
    }

    @Test
    public void mainMenuMovesSelectsAndGoesBack() {
        Phone.menuTop();
        Phone.press(Phone.DOWN);
        assertEquals(1, cursor());
        Phone.press(Phone.FIRE);
        // Select on the top page's second entry opens page 3, and select on page 3's first entry
        // opens page 4.
        assertEquals(3, page());
        Phone.press(Phone.FIRE);
        assertEquals(4, page());
        // back leads to the entry that opened the page
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, page());
        assertEquals(0, cursor());
        Phone.press(Phone.RIGHT_SOFT);
        // The cursor comes back as 1, the entry that was selected to open page 3.
        assertEquals(0, page());
        assertEquals(1, cursor());
        // back on the top page opens its last entry's page, where cancel returns to the top
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, page());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, page());
        // Counter still 100 shows that cancel only changed pages and never left the main-menu
        // scene.
        assertEquals(100, GameHelper.counter);
    }

    @Test
    public void optionListsCycleWithWrapAndAreSavedAtOnce() {
        Phone.menuTop();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // FIRE on the top entry opens its page; two DOWNs reach the difficulty row, which reads
        // and writes record[2].
        Phone.press(Phone.DOWN);
        int difficulty = GameHelper.record[2];
        for (int i = 1; i <= 3; i++) {
            Phone.press(Phone.RIGHT);
            // Difficulty wraps over 0..2: starting from 2, the three presses give 0, 1, then 2
            // again.
            assertEquals((difficulty + i) % 3, GameHelper.record[2]);
            // Each change is written to the record store at once, not only when the menu closes.
            assertEquals(GameHelper.record[2], Phone.stored()[2]);
        }
        Phone.press(Phone.LEFT);
        // After three RIGHTs the value is back where it started, so LEFT gives the one below it,
        // wrapping 0 to 2.
        assertEquals((difficulty + 2) % 3, GameHelper.record[2]);
        // Restores the starting difficulty for the tests that follow.
        Phone.press(Phone.RIGHT);
        // sound and vibration on the options page
        Phone.menuTop();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, page());
        int sound = GameHelper.record[6];
        Phone.press(Phone.RIGHT);
        // The toggle flips between 0 and 1, so 1 - sound is the other value; the LEFT after it
        // puts it back.
        assertEquals(1 - sound, GameHelper.record[6]);
        assertEquals(1 - sound, Phone.stored()[6]);
        Phone.press(Phone.LEFT);
        assertEquals(sound, Phone.stored()[6]);
        Phone.press(Phone.DOWN);
        int vibration = GameHelper.record[7];
        Phone.press(Phone.LEFT);
        assertEquals(1 - vibration, Phone.stored()[7]);
        Phone.press(Phone.RIGHT);
        assertEquals(vibration, Phone.stored()[7]);
        // select does nothing on an option list
        Phone.press(Phone.FIRE);
        assertEquals(5, page());
    }

    @Test
    public void textScreensWrapScrollAndReturn() {
        // The top page's fourth, fifth and sixth entries open text scenes 6, 4 and 5.
        int[] rows = {3, 4, 5};
        int[] scenes = {6, 4, 5};
        for (int i = 0; i < rows.length; i++) {
            Phone.menuTop();
            for (int k = 0; k < rows[i]; k++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitScene(scenes[i], 5000);
            String[] lines = (String[]) Phone.get(Phone.scene(), "wrappedLines");
            for (int l = 0; l < lines.length; l++) {
                // Every wrapped line must fit in the screen width less two pixels.
                assertTrue(lines[l], GameHelper.font.stringWidth(lines[l]) <= GameHelper.screenWidth - 2);
            }
            if (scenes[i] == 5) {
                // the credits are longer than a screen
                Phone.press(Phone.DOWN);
                Phone.press(Phone.DOWN);
                // Each DOWN scrolls one line, so two give offset 2 and UP takes it back to 1.
                assertEquals(2, Phone.getInt(Phone.scene(), "scrollOffset"));
                Phone.press(Phone.UP);
                assertEquals(1, Phone.getInt(Phone.scene(), "scrollOffset"));
            }
            // Scene 6 is left with select, the other two with the right soft key; all lead back to
            // the main menu.
            Phone.press(i == 0 ? Phone.FIRE : Phone.RIGHT_SOFT);
            Phone.waitScene(100, 5000);
        }
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndOverlongWords() {
        Font f = GameHelper.font;
        int width = f.stringWidth("aaaa bbbb");
        assertArrayEquals(new String[] {"aaaa ", "bbbb"}, GameMenu.wrapText("aaaa bbbb", f, width - 1));
        assertArrayEquals(new String[] {"aa", "bb"}, GameMenu.wrapText("aa \nbb", f, width));
        String[] cut = GameMenu.wrapText("abcdefghij", f, f.stringWidth("abcd"));
        assertEquals("abcd", cut[0]);
        assertEquals("abcdefghij", String.join("", cut));
        assertEquals(null, GameMenu.wrapText(null, f, width));
    }

    @Test
    public void scoreTableOffersUploadThatAnswersUnpaidAndNextGameStartsInPlay() {
        int[] scores = {70000, 1234, 5};
        Phone.scoreTable(scores, "N");
        Phone.goTo(7);
        // Two ticks let scene 7 load table 0 into scoreBuffer.
        Phone.ticks(2);
        assertArrayEquals(scores, GameMenu.scoreBuffer);
        Phone.press(Phone.FIRE);
        Phone.waitScene(24, 5000);
        assertEquals(9, Game.selectedItem);
        // The upload takes the table's top score, 70000.
        assertEquals(70000, GameMenu.pendingScore);
        assertEquals(1, Game.mode);
        Phone.press(Phone.FIRE);
        Phone.waitScene(100, 5000);
        // Once confirmed, the check answers failed and not succeeded, and smsSent is cleared
        // again.
        assertTrue(MissionCheck.isFailed());
        assertTrue(!MissionCheck.isSucceeded());
        assertTrue(!Game.smsSent);
        Phone.goTo(20);
        // Entering the game scene resets mode from 1 back to 0, so the next game starts in play.
        assertEquals(0, Game.mode);
        Phone.goTo(100);
    }

    @Test
    public void changeNameKeepsFormOpenOnBlankAndStoresNewName() {
        Phone.goTo(16);
        Form form = Phone.form();
        Phone.enterName(form, "  ");
        // The blank name is rejected, so after a short wait the form must still be on the display.
        Phone.sleep(200);
        assertSame(form, Display.getDisplay(Application.instance).getCurrent());
        // The new name always differs from the current one, so the checks below can only pass if
        // it was really stored.
        String name = GameMenu.playerName.equals("ABC") ? "XYZ" : "ABC";
        Phone.enterName(form, name);
        Phone.waitScene(100, 5000);
        assertEquals(name, GameMenu.playerName);
        assertEquals(name, GameHelper.readString(8, 11));
        byte[] stored = Phone.stored();
        // In the stored record, byte 9 holds the name's length and byte 10 its first character.
        assertEquals(name.length(), stored[9]);
        assertEquals(name.charAt(0), stored[10]);
        assertSame(GameHelper.listener, Display.getDisplay(Application.instance).getCurrent());
    }

    @Test
    public void missionSelectPicksUnlockedMissionsZoomsAndOpensBriefing() {
        // Unlocks missions up to index 2 for the current difficulty, which sets the mission list's
        // range.
        GameHelper.record[103 + GameHelper.record[2]] = 2;
        GameMenu.missionIndex = 0;
        Phone.goTo(11);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameMenu.missionIndex);
        Phone.press(Phone.RIGHT);
        // With three missions, RIGHT wraps from 2 to 0 and LEFT from 0 back to 2.
        assertEquals(0, GameMenu.missionIndex);
        Phone.press(Phone.LEFT);
        assertEquals(2, GameMenu.missionIndex);
        Phone.press(Phone.FIRE);
        final Object scene = Phone.scene();
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.getInt(scene, "zoomSize") == Phone.getInt(scene, "menuWidth");
            }
        }, 5000));
        Phone.press(Phone.FIRE);
        Phone.waitScene(14, 5000);
        String[] lines = (String[]) Phone.get(Phone.scene(), "wrappedLines");
        // The briefing of mission index 2 shows its number as "03".
        assertTrue(lines[0], lines[0].endsWith("03"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(11, 5000);
        // Going back from the briefing keeps the chosen mission.
        assertEquals(2, GameMenu.missionIndex);
        GameMenu.missionIndex = 0;
        Phone.goTo(14);
        Phone.press(Phone.FIRE);
        Phone.waitScene(21, 5000);
        Phone.goTo(100);
    }

    @Test
    public void pausingTheMidletStopsTheLoopResetsTheGameMenuAndStartingResumes() throws Exception {
        Phone.goTo(20);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Waits until the game has built its player and layers and has run a few frames,
                // so the keys below reach a running game.
                return Game.player != null && Game.layers != null && GameHelper.ticks > 6;
            }
        }, 5000));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // FIRE, the right soft key, DOWN and FIRE leave the in-game menu on its second entry.
        assertEquals(1, Game.menuIndex);
        // UP is pressed and never released, so a key is still held when the MIDlet pauses.
        GameHelper.listener.keyPressed(Phone.UP);
        org.microemu.MIDletAccess life = org.microemu.MIDletBridge.getMIDletAccess(Application.instance);
        life.pauseApp();
        final int ticks = GameHelper.ticks;
        Phone.sleep(400);
        assertTrue(Application.paused);
        // While paused, at most one tick may pass in 400 ms, allowing for one that was already
        // under way.
        assertTrue(GameHelper.ticks - ticks <= 1);
        assertEquals(0, Game.menuIndex);
        life.startApp();
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameHelper.ticks - ticks > 2;
            }
        }, 5000));
        assertEquals(0, GameHelper.lastKey);
        // On resume the held UP is forgotten, both by the loop and by Actor.
        assertEquals(0, Actor.keyPressed);
        Phone.goTo(100);
    }
}
