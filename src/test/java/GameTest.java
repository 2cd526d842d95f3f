/*
 * Plays the game through a running phone: tests press keys, poll conditions on static fields of
 * Game, GameMenu, Actor and GameHelper, and check the settings record both in memory and in
 * storage. All tests share that static state, so most of them first set what they rely on (mission
 * index, record bytes, layers) and end with a move to scene 100, which leaves the game scene. The
 * helpers cover the common paths: play starts a scene past its title, tables loads the rule
 * tables, offer walks the menus to an armory item, and killPlayer brings up the revive offer. Rule
 * tests call Actor methods directly on hand-built actors and layers once the tables are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;


import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Byte 2 of the record is the active profile; it offsets the per-profile unlock count at 103
     * and the loadout blocks from 214.
     */
    private static int profile() {
        return GameHelper.record[2];
    }

    /** Starts scene 20 or 21 and leaves its title with fire. */
    private static void play(int scene) {
        Phone.goTo(scene);
        // Waits up to ten seconds for the game's loaded flag, read through Phone.get, so that the
        // fire press comes after loading.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (Boolean) Phone.get(Game.class, "loaded");
            }
        }, 10000));
        Phone.press(Phone.FIRE);
        // The title must be gone, because the callers' later presses assume play has begun.
        assertTrue(!(Boolean) Phone.get(Game.class, "titleActive"));
    }

    /** The tables a game setup loads, for the tests that call the rules directly. */
    private static void tables() {
        // maxHealth stays null until a game setup loads the tables, so scene 20 is played only
        // when that has not happened yet; either way the game scene is then left.
        if (Actor.maxHealth == null) {
            play(20);
        }
        Phone.goTo(100);
    }

    private static int count(Actor[] layer) {
        int n = 0;
        // Layers are filled from the front, so the count stops at the first null, or at the length
        // when the layer is full.
        while (n < layer.length && layer[n] != null) {
            n++;
        }
        return n;
    }

    private static void waitFor(Phone.Condition c, long ms, String what) {
        assertTrue(what, Phone.waitFor(c, ms));
    }

    /** Kills the player the way a hit does, through the damage that advance applies. */
    private static void killPlayer() {
        // With energy at 0, all 100 damage reaches health, which matches the last case of
        // damageGoesToEnergyFirstThenHealth; the offer then shows as mode 1 with item 7.
        Game.player.energy = 0;
        Game.player.pendingDamage = 100;
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Game.mode == 1;
            }
        }, 3000, "revive offer");
        assertEquals(7, Game.selectedItem);
    }

    /** Waits for the screen an unpaid or refused purchase shows. */
    private static void failureScreen() {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Game.paused;
            }
        }, 3000, "failure screen");
    }

    /** Opens the game menu, then the armory, and picks the item, which shows its offer. */
    private static void offer(int item) {
        // Right soft opens the game menu at entry 0, and down then fire enters the armory at index
        // 1. Each further down moves one item, so item n needs n - 1 presses.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Game.menuIndex);
        for (int k = 1; k < item; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, Game.mode);
        assertEquals(item, Game.selectedItem);
    }

    @Test
    public void campaignMissionLoadsClearsTalliesAndCarriesOn() {
        // The unlock count is cleared, so the rise to 1 after the mission can only come from this
        // run.
        GameHelper.record[103 + profile()] = 0;
        GameMenu.missionIndex = 0;
        // left from an earlier game: the pickup bonus counts this mission's alone
        Game.bonusScore = 100;
        Phone.goTo(14);
        Phone.press(Phone.FIRE);
        Phone.waitScene(21, 5000);
        play(21);
        assertEquals(120, Game.levelWidth);
        assertEquals(420, Game.levelHeight);
        assertTrue(indexOf(Game.layers[4], Game.player) >= 0);
        assertEquals(2, Game.killCounts[1]);
        final int startY = Game.player.posY;
        // The key is held through the listener rather than pressed, so the player keeps climbing
        // until the wait below ends.
        GameHelper.listener.keyPressed(Phone.UP);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                // The wait also ends on any offer opening, so a death on the way fails at the
                // asserts below rather than by timing out.
                return Game.endCounter >= 0 || Game.mode != 0;
            }
        }, 40000, "top of the level");
        GameHelper.listener.keyReleased(Phone.UP);
        assertTrue(Game.missionCompleted);
        assertTrue(Game.player.posY < startY);
        // the item on the way up was picked up: laser, 15 shots, selected
        assertEquals(3, Game.player.weaponType);
        assertEquals(15, Game.player.inventory[3]);
        Phone.waitScene(12, 10000);
        final Object tally = Phone.scene();
        // The tally's last page has an index equal to the number of kill counts plus 4, and the
        // wait ends there.
        final int total = Game.killCounts.length + 4;
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.getInt(tally, "creditIndex") == total;
            }
        }, 40000, "tally total page");
        // the pages add up, from the previous mission's score, to the score
        assertEquals(Game.score, Phone.getInt(tally, "creditTotal"));
        int score = Game.score;
        assertEquals(score, GameMenu.getMissionScore(0));
        assertEquals(1, GameHelper.record[103 + profile()]);
        // Each profile owns 12 blocks of 7 bytes from 214, one per mission. Within a block, byte 0
        // is the weapon, byte 2 the energy, bytes 3 to 5 the shots of weapons 3 to 5, and byte 6
        // the health.
        int loadout = 214 + profile() * 12 * 7;
        assertEquals(3, GameHelper.record[loadout]);
        assertEquals(15, GameHelper.record[loadout + 3]);
        assertEquals(Game.player.energy, GameHelper.record[loadout + 2]);
        assertEquals(Game.player.health, GameHelper.record[loadout + 6]);
        Phone.press(Phone.FIRE);
        Phone.waitScene(24, 5000);
        assertEquals(8, Game.selectedItem);
        Phone.press(Phone.FIRE);
        Phone.waitScene(11, 5000);
        // Accepting the end screens advances the campaign, so the next start loads mission 1.
        assertEquals(1, GameMenu.missionIndex);
        // the next mission starts with that score and loadout
        Phone.goTo(14);
        Phone.press(Phone.FIRE);
        Phone.waitScene(21, 5000);
        play(21);
        // Score, weapon, shots and health carry over from the saved values into the new mission.
        assertEquals(score, Game.score);
        assertEquals(3, Game.player.weaponType);
        assertEquals(15, Game.player.inventory[3]);
        assertEquals(GameHelper.record[loadout + 6], Game.player.health);
        Phone.goTo(100);
    }

    private static int indexOf(Actor[] layer, Actor a) {
        for (int i = 0; i < layer.length; i++) {
            if (layer[i] == a) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void playerKeysSwitchWeaponsFireRocketsDuckOpenPanelAndToggleSound() {
        // Mission 0 is forced, so play(21) always loads the same level.
        GameMenu.missionIndex = 0;
        play(21);
        Actor p = Game.player;
        // Weapon 4 gets two shots and one rocket is given, so both running out and firing a rocket
        // take only a few presses.
        p.inventory[4] = 2;
        p.inventory[1] = 1;
        Phone.press(Phone.KEY7);
        assertEquals(4, p.weaponType);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The third fire finds no shots left and falls back to weapon 2.
        assertEquals(0, p.inventory[4]);
        // out of ammunition: back to the weapon that needs none, and 7 finds nothing else
        assertEquals(2, p.weaponType);
        Phone.press(Phone.KEY7);
        assertEquals(2, p.weaponType);
        // 3 fires a rocket while one is held, and keeps the selected weapon
        Phone.press(Phone.KEY3);
        assertEquals(0, p.inventory[1]);
        assertEquals(2, p.weaponType);
        boolean rocket = false;
        // Rockets appear in layer 2 with action 5 or 6; like count, the scan stops at the first
        // null.
        for (int i = 0; i < Game.layers[2].length && Game.layers[2][i] != null; i++) {
            rocket |= Game.layers[2][i].action == 5 || Game.layers[2][i].action == 6;
        }
        assertTrue(rocket);
        // 9 ducks into a crawl, 9 again gets up
        Phone.press(Phone.KEY9);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                // Rounding animIndex down to a multiple of 4 gives the animation group, e.g. 26 -
                // 26 % 4 = 24 for crawling, and 12 for standing.
                return p.animIndex - p.animIndex % 4 == 24;
            }
        }, 3000, "crawl");
        Phone.press(Phone.KEY9);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return p.animIndex - p.animIndex % 4 == 12;
            }
        }, 3000, "stand");
        // 1 opens the status panel, which stops the clock
        Phone.press(Phone.KEY1);
        assertTrue(Game.menuOpen);
        int elapsed = Game.elapsed;
        // The clock must hold still across three ticks while the panel is open.
        Phone.ticks(3);
        assertEquals(elapsed, Game.elapsed);
        Phone.press(Phone.KEY1);
        assertTrue(!Game.menuOpen);
        // # toggles the sound and says so
        int sound = GameHelper.record[6];
        Phone.press(Phone.POUND);
        assertEquals(1 - sound, GameHelper.record[6]);
        assertEquals(1 - sound, Phone.stored()[6]);
        assertEquals(GameHelper.getText(sound == 0 ? 19 : 18), Phone.get(Phone.scene(), "message"));
        Phone.press(Phone.POUND);
        assertEquals(sound, GameHelper.record[6]);
        Phone.goTo(100);
    }

    @Test
    public void inGameMenuContinuesOffersArmoryItemsUnpaidAndQuits() {
        GameMenu.missionIndex = 0;
        play(21);
        // The menu opens on entry 0, and fire on that entry closes it, which leaves menuIndex at
        // -1.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Game.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(-1, Game.menuIndex);
        // Unpaid offers must grant nothing, so the inventory is compared with this copy after all
        // six.
        int[] inventory = Game.player.inventory.clone();
        for (int item = 1; item <= 6; item++) {
            offer(item);
            // Fire sends the offer. The shared check is left unpaid, so the failure screen shows
            // with mode back at 0.
            Phone.press(Phone.FIRE);
            failureScreen();
            assertTrue(MissionCheck.isFailed());
            assertEquals(0, Game.mode);
            // any key goes back to the game and its menu
            Phone.press(Phone.KEY9);
            assertTrue(!Game.paused);
            assertEquals(0, Game.menuIndex);
            Phone.press(Phone.FIRE);
            assertEquals(-1, Game.menuIndex);
        }
        assertEquals(java.util.Arrays.toString(inventory), java.util.Arrays.toString(Game.player.inventory));
        // back leaves an offer unsent
        MissionCheck.getInstance().setMessage("", "");
        offer(1);
        // Right soft on an offer closes it unsent and leaves the menu on entry 0.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Game.mode);
        assertEquals(0, Game.menuIndex);
        assertTrue(!MissionCheck.isFailed());
        // main menu: cancel returns to the game menu, quit to the main menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, Game.menuIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Game.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(3, Game.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitScene(100, 5000);
    }

    @Test
    public void paidArmoryItemsGrantWhatTheyOffer() {
        // The shared check is swapped for one whose run always succeeds and clears smsSent;
        // finally restores the unpaid one for later tests.
        MissionCheck unpaid = MissionCheck.getInstance();
        MissionCheck.instance = new MissionCheck() {
            public void run() {
                succeeded = true;
                Game.smsSent = false;
            }
        };
        try {
            GameMenu.missionIndex = 0;
            play(21);
            Actor p = Game.player;
            // Energy starts below full, so the energy item's refill to 10 shows in the asserts.
            p.energy = 3;
            // Item 1 is left out, and items 2 to 6 are bought in turn.
            int[] items = {2, 3, 4, 5, 6};
            int[] before = p.inventory.clone();
            for (int n = 0; n < items.length; n++) {
                offer(items[n]);
                Phone.press(Phone.FIRE);
                waitFor(new Phone.Condition() {
                    public boolean holds() {
                        return Game.mode == 0;
                    }
                }, 3000, "item granted");
                // After each grant, one more fire comes before the next offer's menu walk.
                Phone.press(Phone.FIRE);
            }
            assertEquals(10, p.energy);
            assertEquals(before[3] + 15, p.inventory[3]);
            assertEquals(before[4] + 10, p.inventory[4]);
            assertEquals(before[5] + 5, p.inventory[5]);
            assertEquals(before[1] + 1, p.inventory[1]);
        } finally {
            MissionCheck.instance = unpaid;
        }
        Phone.goTo(100);
    }

    @Test
    public void deathOffersReviveThatUnpaidOrRefusedEndsTheGame() {
        GameMenu.missionIndex = 0;
        play(21);
        killPlayer();
        // Fire accepts the revive. Unpaid, it shows the failure screen and health stays at 0.
        Phone.press(Phone.FIRE);
        failureScreen();
        assertEquals(0, Game.player.health);
        // Any key leaves the failure screen. The game then ends unfinished through scenes 12 and
        // 24, and back on 24 reaches scene 11.
        Phone.press(Phone.KEY9);
        Phone.waitScene(12, 10000);
        assertTrue(!Game.missionCompleted);
        Phone.press(Phone.FIRE);
        Phone.waitScene(24, 5000);
        assertEquals(8, Game.selectedItem);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(11, 5000);
        // back on the offer ends the game at once
        play(21);
        killPlayer();
        // Refusing with right soft ends the game with no failure screen: health 0, mode 0, then
        // scene 12.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Game.player.health);
        assertEquals(0, Game.mode);
        Phone.waitScene(12, 10000);
        Phone.goTo(100);
    }

    @Test
    public void survivalSpawnsEnemiesThatDropItemsAndAScoreEntersTheTable() {
        // Clears the score bytes from 28 on, 3 bytes per entry, so the table's third entry and
        // those after it are empty for the new score.
        for (int i = 28; i < 37; i++) {
            GameHelper.record[i] = 0;
        }
        play(20);
        // The survival arena is exactly as wide as the screen.
        assertEquals(GameHelper.screenWidth, Game.levelWidth);
        assertTrue(count(Game.layers[3]) > 0);
        assertTrue(indexOf(Game.layers[4], Game.player) >= 0);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Game.layers[5][0] != null;
            }
        }, 10000, "an enemy");
        final int items = count(Game.layers[1]);
        // The enemy dies through the same pending damage as the player. The kill counts 250 per
        // difficulty step, e.g. 500 at difficulty 2, on a score that starts at 0.
        Game.layers[5][0].pendingDamage = 100;
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Game.killCounts[2] == 1;
            }
        }, 5000, "a kill");
        assertEquals(250 * Game.difficulty, Game.score);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return count(Game.layers[1]) > items;
            }
        }, 3000, "a dropped item");
        int score = Game.score;
        killPlayer();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(12, 10000);
        // Two fire presses lead from the tally to the name form, and entering the name sets the
        // counter to 15.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterName(Phone.form(), "SRV");
        assertEquals(15, GameHelper.counter);
        Phone.waitScene(8, 5000);
        // Scores are stored low byte first, so 400 reads back as 144 + 1 * 256.
        assertEquals(score, (GameHelper.record[28] & 0xff) | (GameHelper.record[29] & 0xff) << 8);
        assertEquals("SRV", GameHelper.readString(70, 11));
        Phone.goTo(100);
    }

    @Test
    public void damageGoesToEnergyFirstThenHealth() {
        tables();
        // Sets the static state that advance reads: a player of its own, no end count, and mode 0.
        Actor keeper = new Actor();
        keeper.health = 10;
        Actor.player = keeper;
        Game.endCounter = -1;
        Game.mode = 0;
        // Energy absorbs damage first, and the rest comes off health. For example, energy 3 with
        // damage 5 leaves energy 0 and health 10 - 2 = 8, while 25 damage on no energy stops
        // health at 0.
        int[][] cases = {
            // energy, damage, energy after, health after (from 10)
            {10, 4, 6, 10}, {3, 5, 0, 8}, {4, 4, 0, 10}, {0, 25, 0, 0}};
        for (int i = 0; i < cases.length; i++) {
            Actor a = new Actor();
            a.kind = 0;
            a.health = 10;
            a.energy = cases[i][0];
            a.pendingDamage = cases[i][1];
            a.advance();
            assertEquals("case " + i, cases[i][2], a.energy);
            assertEquals("case " + i, cases[i][3], a.health);
            assertEquals(0, a.pendingDamage);
        }
        // while an offer is shown, nothing is taken
        Game.mode = 1;
        Actor a = new Actor();
        a.kind = 0;
        a.health = 10;
        a.energy = 2;
        a.pendingDamage = 5;
        a.advance();
        assertEquals(10, a.health);
        Game.mode = 0;
    }

    /** A new player, set as the player, in a 120 x 400 level with the camera at 200. */
    private static Actor playerInSmallLevel() {
        tables();
        Game.levelWidth = 120;
        Game.levelHeight = 400;
        Game.cameraY = 200;
        Actor p = new Actor();
        // Kind 0 gives the player's width, box height and stats from the loaded tables.
        p.spawnCharacter(0, 0, 0, 0);
        Actor.player = p;
        return p;
    }

    @Test
    public void touchedItemsFillHealthEnergyAmmunitionAndTheChipBonus() {
        Actor p = playerInSmallLevel();
        Game.difficulty = 2;
        Game.bonusScore = 0;
        // Fresh layers hold only the five items, 20 px apart above the player at y 300, so each
        // move 20 px up touches the next one.
        Actor.layers = new Actor[6][10];
        p.posX = 50;
        p.posY = 300;
        // In order, the actions are the items the asserts below name: health, energy, weapon 3
        // shots, chip, and weapon 4 shots.
        int[] actions = {30, 28, 32, 36, 33};
        for (int i = 0; i < actions.length; i++) {
            Actor item = new Actor();
            item.spawnObject(50, 300 - 20 * (i + 1), actions[i]);
            Actor.layers[1][i] = item;
        }
        p.health = Actor.maxHealth[0] - 3;
        // Energy is set to 10, a full bar, so the energy item is not used.
        p.energy = 10;
        // health item: filled; energy item at full energy stays
        p.tryMove(50, 280, p.width, p.boxHeight, false);
        assertEquals(Actor.maxHealth[0], p.health);
        assertTrue(Actor.layers[1][0].finished);
        p.tryMove(50, 260, p.width, p.boxHeight, false);
        assertTrue(!Actor.layers[1][1].finished);
        // a weapon item adds its shots and selects a higher weapon the player had none for
        p.tryMove(50, 240, p.width, p.boxHeight, false);
        assertEquals(3, p.weaponType);
        assertEquals(Actor.itemGain[3], p.inventory[3]);
        p.tryMove(50, 220, p.width, p.boxHeight, false);
        // The chip gives 200 at difficulty 2, counted from the bonus reset to 0 above.
        assertEquals(200, Game.bonusScore);
        // capped at 99, and no switch to a weapon the player already had shots for
        p.inventory[4] = 95;
        p.tryMove(50, 200, p.width, p.boxHeight, false);
        // 95 plus the item's shots is capped at 99.
        assertEquals(99, p.inventory[4]);
        assertEquals(3, p.weaponType);
    }

    private static Actor obstacle(int x, int y) {
        Actor o = new Actor();
        o.spawnObject(x, y, 38);
        return o;
    }

    @Test
    public void movesSlideOutOfOneObstacleAndFailWhenASecondCorrectionIsNeeded() {
        Actor p = playerInSmallLevel();
        int w = p.width, h = p.boxHeight;
        p.posY = 300;
        // past the left border: put back at x 0, where an obstacle stands
        Actor.layers = new Actor[6][10];
        Actor.layers[3][0] = obstacle(0, 300);
        p.posX = 20;
        // A move to -w - 5 is clamped to x 0, where the obstacle overlaps, so the move fails and
        // posX stays at 20.
        assertTrue(!p.tryMove(-w - 5, 300, w, h, false));
        assertEquals(20, p.posX);
        // 2 px into an obstacle on the right: slides left to touch it
        Actor.layers = new Actor[6][10];
        // The obstacle starts at 50 + w - 2, 2 px inside the player's right edge, so the player is
        // pushed back 2 px to x 48.
        Actor.layers[3][0] = obstacle(50 + w - 2, 300);
        p.posX = 40;
        assertTrue(p.tryMove(50, 300, w, h, false));
        assertEquals(48, p.posX);
        // the same with one touching on the left, checked first: the slide would overlap it
        Actor left = obstacle(0, 300);
        // This obstacle ends exactly at x 50, so a slide to 48 would overlap it. That would need a
        // second correction, and the move fails.
        left.posX = 50 - left.width;
        Actor.layers[3][1] = Actor.layers[3][0];
        Actor.layers[3][0] = left;
        p.posX = 40;
        assertTrue(!p.tryMove(50, 300, w, h, false));
        assertEquals(40, p.posX);
    }

    @Test
    public void theImageCacheGivesTheOldestSlotToATwentyFirstImage() throws Exception {
        org.microemu.MIDletAccess life = org.microemu.MIDletBridge.getMIDletAccess(Application.instance);
        // paused, the loop paints nothing, so the cache is this test's alone
        life.pauseApp();
        try {
            Phone.sleep(300);
            // The cache starts empty, so the 21 loads below fill it in order, from oldest to
            // newest.
            GameHelper.clearImageCache();
            javax.microedition.lcdui.Image[] images = new javax.microedition.lcdui.Image[21];
            // images 4 to 14 and 16 to 25
            for (int i = 0; i < images.length; i++) {
                images[i] = GameHelper.getImage(i < 11 ? 4 + i : 5 + i);
                assertNotNull(images[i]);
            }
            // The loop starts at 1 because image 0, the oldest, lost its slot to the 21st, so only
            // images 1 to 20 must come back as the same objects.
            for (int i = 1; i < images.length; i++) {
                assertSame(images[i], GameHelper.getImage(i < 11 ? 4 + i : 5 + i));
            }
        } finally {
            // Restarting in finally keeps the loop running for later tests, even after a failure.
            life.startApp();
        }
    }

    @Test
    public void levelRecordsReadIntoCharactersAndObjects() throws Exception {
        tables();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a friend stored as type 0, facing up, weapon 2, two waypoints as deltas
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(50);
        out.writeShort(200);
        out.writeByte(13);
        out.writeByte(2);
        out.writeByte(4);
        // The waypoints are added to the start point: 50 + 10 = 60 and 200 - 5 = 195, then 60 + 3
        // = 63 with y staying at 195.
        out.write(new byte[] {10, -5, 3, 0});
        // a soldier with its frame set, starting in the injured walk
        out.writeByte(0);
        out.writeByte(2);
        out.writeByte(20);
        out.writeShort(150);
        out.writeByte(2);
        out.writeByte(9);
        out.writeByte(3);
        out.writeByte(0);
        // an obstacle
        out.writeByte(1);
        out.writeByte(38);
        out.writeByte(5);
        out.writeShort(300);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Reading a friend adds one to killCounts[1], while reading a soldier leaves killCounts[2]
        // as it was.
        int friends = Game.killCounts[1];
        int soldiers = Game.killCounts[2];
        Actor friend = new Actor();
        friend.readState(in);
        assertEquals(1, friend.action);
        assertEquals(1, friend.frameSet);
        assertEquals(200, friend.posY);
        assertEquals(2, friend.weaponType);
        assertEquals(Actor.maxHealth[1], friend.health);
        assertEquals("[60, 195, 63, 195]", java.util.Arrays.toString((int[]) Phone.get(friend, "path")));
        assertEquals(friends + 1, Game.killCounts[1]);
        Actor soldier = new Actor();
        soldier.readState(in);
        assertEquals(2, soldier.frameSet);
        assertEquals(9, soldier.animIndex);
        assertEquals(3, soldier.weaponType);
        // Starting in the injured walk halves health.
        assertEquals(Actor.maxHealth[2] / 2, soldier.health);
        assertEquals(soldiers, Game.killCounts[2]);
        Actor obstacle = new Actor();
        obstacle.readState(in);
        assertEquals(1, obstacle.kind);
        // The obstacle's size comes from row 38 of objectInfo, columns 3 and 5.
        assertEquals(Actor.objectInfo[38][3], obstacle.width);
        assertEquals(Actor.objectInfo[38][5], obstacle.boxHeight);
        assertEquals(300, obstacle.posY);
        // With all records read, another read must throw EOFException.
        try {
            new Actor().readState(in);
            throw new AssertionError("read past the end");
        } catch (java.io.EOFException end) {
            // the level loader stops here
        }
    }

    @Test
    public void missionScoreLoadoutAndHighScoresAreStoredInTheRecord() {
        tables();
        // Profile, mission, and name are kept, so finally can restore them and save the settings
        // again.
        byte profile = GameHelper.record[2];
        int mission = GameMenu.missionIndex;
        String player = GameMenu.playerName;
        try {
            GameHelper.record[2] = 1;
            GameHelper.record[104] = 2;
            // With entries of 500, 300 and 100, a score of 400 ranks second.
            Phone.scoreTable(new int[] {500, 300, 100}, "P");
            GameMenu.playerName = "NEW";
            GameMenu.missionIndex = 3;
            Game.gameType = 0;
            Actor p = new Actor();
            p.spawnCharacter(0, 0, 0, 0);
            p.inventory = new int[] {0, 2, 0, 7, 8, 9};
            p.weaponType = 4;
            p.energy = 6;
            p.health = 5;
            Game.player = p;
            // For profile 1 and mission 3, the score goes to 106 + (12 + 3) * 3 = 151, low byte
            // first. The loadout goes to 214 + 15 * 7 = 319, and the unlock count rises from 2 to
            // 4.
            GameMenu.saveMissionScore(400, 3);
            assertEquals(400, GameMenu.getMissionScore(3));
            assertEquals(400 & 0xff, GameHelper.record[106 + (12 + 3) * 3] & 0xff);
            assertEquals(4, GameHelper.record[104]);
            assertEquals("[4, 2, 6, 7, 8, 9, 5]", java.util.Arrays.toString(
                java.util.Arrays.copyOfRange(GameHelper.record, 214 + 15 * 7, 214 + 16 * 7)));
            // the table takes the new score in its rank, with the player's name
            assertEquals(400, (GameHelper.record[22] & 0xff) | (GameHelper.record[23] & 0xff) << 8);
            assertEquals(300, (GameHelper.record[25] & 0xff) | (GameHelper.record[26] & 0xff) << 8);
            assertEquals("NEW", GameHelper.readString(48, 11));
            assertEquals("P1", GameHelper.readString(59, 11));
            // Storage holds the new unlock count too, not only the record in memory.
            assertEquals(4, Phone.stored()[104]);
            // replaying an earlier mission leaves the unlock count; a tie ranks below the stored one
            GameMenu.saveMissionScore(300, 1);
            assertEquals(4, GameHelper.record[104]);
            assertEquals(300, (GameHelper.record[25] & 0xff) | (GameHelper.record[26] & 0xff) << 8);
            assertEquals("P1", GameHelper.readString(59, 11));
            // 24 bits are kept; no mission before the first
            GameMenu.saveMissionScore(0x1000005, 2);
            assertEquals(5, GameMenu.getMissionScore(2));
            assertEquals(0, GameMenu.getMissionScore(-1));
            // the loadout comes back into a new player
            Actor next = new Actor();
            next.spawnCharacter(0, 0, 0, 0);
            Game.player = next;
            // Reads block 3 back into the new player: weapon, energy, health and shots.
            GameMenu.loadLoadout(3);
            assertEquals(4, next.weaponType);
            assertEquals(6, next.energy);
            assertEquals(5, next.health);
            assertEquals(9, next.inventory[5]);
        } finally {
            GameHelper.record[2] = profile;
            GameMenu.missionIndex = mission;
            GameMenu.playerName = player;
            GameHelper.saveSettings();
        }
    }
}
