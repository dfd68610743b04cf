/*
 * Tests the offline menus by running the real MIDlet through GameHarness and pressing keys as a
 * player would, then checking the fields of RallyGameScreen. Each test starts from a clean phone
 * with start or launch, so earlier tests leave no records behind. restart keeps the in-memory
 * record stores, so asserting right after it checks what the game saved. The menus are state 3,
 * and each step waits for a screen id before its next keys, since a key pressed during a screen's
 * build could be lost. toMainMenu, choose, typeName and code turn a player's path into key
 * presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The jobs of the offline menus, played through the running MIDlet. */
public class MenuTest {
    /**
     * The harness allows only one JAD per JVM, so every test here uses this one.
     */
    static final String JAD = "jad/offline.jad";

    /** A first run: English, sound off, through the title screens to the main menu. */
    static RallyGameScreen toMainMenu() throws Exception {
        // A clean start deletes every record store, so the game begins at the language list,
        // screen 0.
        RallyGameScreen game = start(JAD, true);
        press(FIRE);
        waitForScreen(3, 1);
        // SOFT_RIGHT answers the sound question on screen 1 with no; the two fires then pass
        // screen 5 and the screen after it to reach the main menu.
        press(SOFT_RIGHT);
        waitForScreen(3, 5);
        press(FIRE);
        press(FIRE);
        waitForScreen(3, 6);
        return game;
    }

    /** Moves the cursor to an item of the screen on show and presses fire. */
    static void choose(int item) throws Exception {
        // The cursor must start on item 0. Each DOWN moves it one item, and each press lets two
        // frames pass.
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types with the phone keys; a space waits until the letter is taken. */
    static void typeName(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A space waits 11 frames so the multi-tap letter is taken. For example, "222 4" makes
            // C from three presses of 2 and then G from one press of 4. The last letter needs the
            // frames(11) after the loop.
            if (keys.charAt(i) == ' ') {
                frames(11);
            } else {
                press(keys.charAt(i));
            }
        }
        frames(11);
    }

    @Test
    public void startShowsTheLogoAndLoadingBarThenLanguageThenTheSoundQuestion() throws Exception {
        // launch, unlike start, returns before the menus, so the logo state 1 can still be seen.
        final RallyGameScreen game = launch(JAD, true);
        waitFor("the logo", new Condition() {
            public boolean holds() {
                return game.currentState() == 1;
            }
        });
        int[] pixels = paint();
        // getRGB returns alpha in the top byte, so the test masks the pixels to RGB before
        // comparing.
        assertEquals(0xFFFFFF, pixels[10 * 128 + 10] & 0xFFFFFF);
        assertEquals(16735488, pixels[137 * 128 + 19] & 0xFFFFFF);
        started();
        assertEquals(0, game.screenId);
        assertEquals(5, game.currentScreen.itemCount());
        press(FIRE);
        waitForScreen(3, 1);
        // The language was kept, so a restart opens at the sound question, screen 1, instead of
        // the language list.
        restart();
        assertEquals(1, screen().screenId);
    }

    @Test
    public void eachLanguageShowsItsOwnTableAndIsKept() throws Exception {
        toMainMenu();
        Set<String> menus = new HashSet<String>();
        for (int language = 0; language < 5; language++) {
            // Item 2 of the main menu opens screen 7, and its item 0 opens the language list,
            // screen 20. Picking a language returns to screen 7.
            choose(2);
            waitForScreen(3, 7);
            choose(0);
            waitForScreen(3, 20);
            choose(language);
            waitForScreen(3, 7);
            assertFalse(items().contains("!MTF!"));
            menus.add(items());
            press(SOFT_RIGHT);
            waitForScreen(3, 6);
        }
        // Five different menu texts show that no two languages share one table.
        assertEquals(5, menus.size());
        choose(2);
        // These steps choose language 3 without waiting. The restart then shows that both the
        // index and the menu text were kept.
        choose(0);
        choose(3);
        waitForScreen(3, 7);
        String german = items();
        RallyGameScreen game = restart();
        assertEquals(3, game.language);
        press(SOFT_RIGHT);
        press(FIRE);
        press(FIRE);
        waitForScreen(3, 6);
        choose(2);
        waitForScreen(3, 7);
        assertEquals(german, items());
    }

    @Test
    public void soundQuestionCountsDownAndTheChoiceIsKept() throws Exception {
        RallyGameScreen game = start(JAD, true);
        press(FIRE);
        waitForScreen(3, 1);
        String asked = items();
        // Twelve frames without a key must change the question's text as it counts down.
        frames(12);
        assertNotEquals(asked, items());
        press(SOFT_LEFT);
        waitForScreen(3, 5);
        assertTrue(game.soundEnabled);
        press(FIRE);
        // The first fire on screen 5 starts the music, and leaving for the main menu stops it.
        assertTrue(game.musicPlaying);
        press(FIRE);
        waitForScreen(3, 6);
        assertFalse(game.musicPlaying);
        choose(2);
        press(DOWN);
        // On the options screen, the second item's RIGHT turns sound off. The restart shows the
        // choice was saved, and the sound question is still asked.
        press(RIGHT);
        assertFalse(game.soundEnabled);
        game = restart();
        assertFalse(game.soundEnabled);
        waitForScreen(3, 1);
    }

    @Test
    public void titleScreensPauseTimeOutOrTakeAKeyToTheMainMenu() throws Exception {
        final RallyGameScreen game = start(JAD, true);
        press(FIRE);
        press(SOFT_RIGHT);
        waitForScreen(3, 5);
        // hideNotify must bring the loop to threadState 2. showNotify then shows screen 3 in state
        // 9, and FIRE goes back to screen 5.
        game.hideNotify();
        waitFor("the pause", new Condition() {
            public boolean holds() {
                return game.threadState == 2;
            }
        });
        game.showNotify();
        waitForScreen(9, 3);
        press(FIRE);
        waitForScreen(3, 5);
        // With no key for 25 frames, screen 5 moves on to screen 4, and any key, such as '7', then
        // opens the main menu.
        frames(25);
        assertEquals(4, screen().screenId);
        press('7');
        waitForScreen(3, 6);
    }

    @Test
    public void everyMainMenuItemOpensItsScreen() throws Exception {
        RallyGameScreen game = toMainMenu();
        // These are the screen ids that main-menu items 0 to 6 open, in order. SOFT_RIGHT on the
        // main menu also opens item 6's screen, 19.
        int[] opens = {22, 24, 7, 10, 15, 18, 19};
        assertEquals(opens.length, game.currentScreen.itemCount());
        for (int item = 0; item < opens.length; item++) {
            choose(item);
            waitForScreen(3, opens[item]);
            press(SOFT_RIGHT);
            waitForScreen(3, 6);
        }
        press(SOFT_RIGHT);
        waitForScreen(3, 19);
    }

    @Test
    public void newCareerTakesAMultiTapNameThenCarAndRally() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(0);
        waitForScreen(3, 22);
        // SOFT_LEFT with an empty name keeps the player on screen 22.
        press(SOFT_LEFT);
        assertEquals(22, game.screenId);
        typeName("222 4");
        assertEquals("CG", new String(game.inputText));
        // SOFT_RIGHT deletes the last letter, so "CG" becomes "C".
        press(SOFT_RIGHT);
        assertEquals("C", new String(game.inputText));
        press(SOFT_LEFT);
        waitForScreen(3, 24);
        // RIGHT moves both menuCursor and savedCursor.
        press(RIGHT);
        assertEquals(1, game.menuCursor);
        assertEquals(1, game.savedCursor);
        choose(1);
        waitForScreen(3, 25);
        press(SOFT_RIGHT);
        waitForScreen(3, 24);
        press(SOFT_LEFT);
        waitForScreen(3, 26);
        press(RIGHT);
        // Here RIGHT leaves leftKey null; LEFT then goes back before the race starts.
        assertEquals(null, game.leftKey);
        press(LEFT);
        press(FIRE);
        waitFor("the race to load", new Condition() {
            public boolean holds() {
                return screen().currentState() == 6 || screen().currentState() == 5;
            }
        });
        // A new career runs in continueMode from rally 0.
        assertTrue(game.continueMode);
        assertEquals(0, game.levelIndex);
    }

    /** Types a # code as a player does, key after key. */
    static void code(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    @Test
    public void exitSavesTheProgressAndEndsTheMidlet() throws Exception {
        final RallyGameScreen game = toMainMenu();
        // The code raises lastLevel to 15 (see codesShowTheOverlaysAndUnlock), so the restart
        // shows that exit saved the progress.
        code("#6736");
        choose(6);
        waitForScreen(3, 19);
        press(SOFT_LEFT);
        waitForScreen(3, 86);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return !game.running;
            }
        });
        assertEquals(15, restart().lastLevel);
    }

    @Test
    public void aCareerStartedBeforeTheAppClosedContinuesWithItsCar() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(0);
        // One press of 5 gives "J", as the name check after the restart confirms.
        typeName("5");
        press(SOFT_LEFT);
        press(LEFT);
        press(SOFT_LEFT);
        waitForScreen(3, 26);
        press(FIRE);
        assertNotEquals(3, game.currentState());
        game = restart();
        press(SOFT_RIGHT);
        press(FIRE);
        press(FIRE);
        waitForScreen(3, 6);
        // After a career has started, the first main-menu item is string 174 of menuText.
        assertEquals(new String(game.getString(174, game.menuText, 1)), items().substring(0, items().indexOf('\n')));
        assertEquals("J", new String(game.getPlayerName()));
        choose(0);
        waitForScreen(3, 27);
        // The continued career opens screen 27 with menuCursor 5 and rally 0.
        assertEquals(5, game.menuCursor);
        assertEquals(0, game.levelIndex);
        press(FIRE);
        assertNotEquals(3, game.currentState());
    }

    @Test
    public void singleRaceOffersOnlyUnlockedRallies() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(1);
        waitForScreen(3, 24);
        press(SOFT_LEFT);
        waitForScreen(3, 26);
        assertFalse(game.continueMode);
        // In a single race, RIGHT moves levelIndex to 1, but FIRE stays on screen 26 because that
        // rally is locked.
        press(RIGHT);
        assertEquals(1, game.levelIndex);
        press(FIRE);
        assertEquals(26, game.screenId);
        choose(1);
        waitForScreen(3, 28);
        press(SOFT_RIGHT);
        waitForScreen(3, 26);
        press(LEFT);
        press(FIRE);
        waitFor("the race to load", new Condition() {
            public boolean holds() {
                return screen().currentState() != 3;
            }
        });
        assertEquals(0, game.levelIndex);
    }

    @Test
    public void highScoresShowPointsAndRallyTimes() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(3);
        waitForScreen(3, 10);
        choose(0);
        waitForScreen(3, 12);
        // The points table holds ten ranked rows.
        assertEquals(10, game.currentScreen.itemCount());
        assertTrue(items().startsWith("1. "));
        press(SOFT_RIGHT);
        waitForScreen(3, 10);
        choose(1);
        waitForScreen(3, 11);
        choose(2);
        waitForScreen(3, 14);
        // The rally-time table must contain this time, formatted by GameBaseScreen.formatTime.
        assertTrue(items().contains(new String(GameBaseScreen.formatTime(101050, 2, false))));
    }

    @Test
    public void helpScrollsPageByPageAndAboutNamesTheMidlet() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(5);
        waitForScreen(3, 18);
        assertTrue(items().contains("Rally") && items().contains("1.0.0") && items().contains("Unnamed"));
        press(SOFT_RIGHT);
        choose(4);
        waitForScreen(3, 15);
        choose(0);
        waitForScreen(3, 16);
        int pages = 0;
        // Each FIRE must move the first line forward until isReady reports the end, and there must
        // be at least one page.
        while (!game.isReady()) {
            int first = game.getFirstLine();
            press(FIRE);
            assertTrue(game.getFirstLine() > first);
            pages++;
        }
        assertTrue(pages > 0);
        assertEquals(null, game.leftKey);
    }

    @Test
    public void resetRecordsClearsAndSavesThem() throws Exception {
        RallyGameScreen game = toMainMenu();
        // These stats are planted so the reset screen, 49, has something to clear. SOFT_RIGHT
        // cancels and keeps the 4; SOFT_LEFT clears it.
        game.levelStats[0] = new int[] {1, 2, 3, 4};
        choose(2);
        waitForScreen(3, 7);
        choose(2);
        waitForScreen(3, 49);
        press(SOFT_RIGHT);
        waitForScreen(3, 7);
        assertEquals(4, game.levelStats[0][3]);
        choose(2);
        press(SOFT_LEFT);
        waitForScreen(3, 7);
        assertEquals(0, game.levelStats[0][3]);
        game = restart();
        assertEquals(0, game.levelStats[0][3]);
    }

    @Test
    public void codesShowTheOverlaysAndUnlock() throws Exception {
        RallyGameScreen game = toMainMenu();
        assertNotEquals(0xFF00FF, paint()[0] & 0xFFFFFF);
        code("#2005");
        assertEquals(0xFF00FF, paint()[0] & 0xFFFFFF);
        code("#2006#6736");
        // The second code's overlay is checked one pixel in from the left, just below two font
        // lines: index 128 * (2h + 1) + 1, where h is the font height.
        assertEquals(0xFF00FF, paint()[128 * 2 * game.font.getHeight() + 128 + 1] & 0xFFFFFF);
        assertEquals(15, game.maxLevel);
        assertEquals(15, game.lastLevel);
    }
}
