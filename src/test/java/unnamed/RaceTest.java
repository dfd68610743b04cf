/*
 * Drives races through the game's own key handler, frame stepper and screen ids, from the main
 * menu to the results. startOneLapRace is the shared entry point: it waits for the race state,
 * lets the count-down run and shortens the race to one lap with a code, so drive can finish it
 * quickly. The tests then check times and splits, records and unlocks kept across a restart,
 * career points and the move to the next rally. They also check steering past a roadside object
 * after a hit, and the pause menu's resume, restart, sound and quit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MenuTest.choose;
import static unnamed.MenuTest.code;
import static unnamed.MenuTest.toMainMenu;
import static unnamed.MenuTest.typeName;

import org.junit.Test;

/** The rally: races driven with the keys to their end, pause, results, records and career. */
public class RaceTest {
    static void waitForState(final int state) throws Exception {
        // The state is final so the anonymous Condition can read it while waitFor polls.
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return screen().currentState() == state;
            }
        });
    }

    /** From the rally choice: loads the race, waits out the count-down and makes it one lap (#1983). */
    static void startOneLapRace() throws Exception {
        waitForState(5);
        frames(31);
        // Besides setting the lap count, the code lowers targetTime by 1000, e.g. 24000 to 23000
        // in the own-record test.
        code("#1983");
        assertEquals(1, screen().lapCount);
    }

    /** From a clean phone: a single race with the first car on the first rally, made one lap. */
    static RallyGameScreen startSingleOneLapRace() throws Exception {
        RallyGameScreen game = toMainMenu();
        // The second main-menu item is the single race.
        choose(1);
        press(SOFT_LEFT);
        waitForScreen(3, 26);
        press(FIRE);
        startOneLapRace();
        return game;
    }

    @Test
    public void aSingleRaceIsDrivenToTheResultsAndKeepsItsRecordRankAndUnlock() throws Exception {
        RallyGameScreen game = startSingleOneLapRace();
        int target = game.targetTime;
        assertTrue(drive(600));
        int time = game.raceTime;
        assertTrue(time < target);
        waitForScreen(10, 48);
        // Keys 3 3 enter the record holder's name, which the rank table later holds as E.
        typeName("33");
        press(SOFT_LEFT);
        waitForScreen(10, 40);
        String results = items();
        assertTrue(results.startsWith("Time|" + new String(GameBaseScreen.formatTime(time, 2, false))));
        int split = game.levelStats[0][0];
        // Split 1 is shown as the signed difference between the race's first split and the
        // target's first split.
        assertTrue(results.contains("Split 1|" + new String(GameBaseScreen.formatTime(split - game.targetTimes[0], 2, true))));
        assertTrue(results.contains("Target beaten!") && results.contains("New record!"));
        // FIRE is pressed again as long as the results state, 10, lasts.
        while (screen().currentState() == 10) {
            press(FIRE);
        }
        waitForScreen(3, 6);
        // A maxLevel of 1 means the race unlocked the next rally.
        assertEquals(1, game.maxLevel);
        assertEquals(time, game.levelStats[0][3]);
        // After restart the same values are read back, so the record, the rank entry and the
        // unlock are stored, not just held in memory.
        game = restart();
        assertEquals(1, game.maxLevel);
        assertEquals(time, game.levelStats[0][3]);
        assertEquals("E", new String(game.rankNames[0][0]));
        assertEquals(time, game.rankScores[0][0]);
    }

    @Test
    public void aCarThatHitsARoadsideObjectSteersPastItAndFinishes() throws Exception {
        RallyGameScreen game = startSingleOneLapRace();
        // The search starts four segments of 8192 ahead of the car and moves on to the first
        // segment with an object and none in the two segments on either side, so only that one
        // object can be hit.
        int segment = game.carZ / 8192 + 4;
        while (game.objects[segment] == 0 || game.objects[segment - 2] != 0 || game.objects[segment - 1] != 0
                || game.objects[segment + 1] != 0 || game.objects[segment + 2] != 0) {
            segment++;
        }
        // Clearing the lowest bit gives the object's x; for -5 this gives -6, because >> rounds
        // down.
        int x = game.objects[segment] >> 1 << 1;
        int z = segment * 8192;
        // The position is set again each frame until the game keeps it, two segments (16384)
        // before the object.
        while (game.carX != x || game.carZ != z - 16384) {
            game.carX = x;
            game.carZ = z - 16384;
            frames(1);
        }
        game.keyPressed(UP);
        frames(30);
        // After 30 frames of UP the car has not come within 4096 of the object's z, so the hit
        // stopped it.
        assertTrue(game.carZ + 4096 <= z);
        // Steers away from the object (right for an object left of zero) for at most 60 frames, or
        // until the car is 4096 past it.
        int away = x < 0 ? RIGHT : LEFT;
        game.keyPressed(away);
        for (int i = 0; i < 60 && game.carZ < z + 4096; i++) {
            frames(1);
        }
        game.keyReleased(away);
        assertTrue(game.carZ >= z + 4096);
        assertTrue(drive(600));
    }

    @Test
    public void aRaceAgainstTheOwnRecordTakesItsTimesAsTheTarget() throws Exception {
        RallyGameScreen game = toMainMenu();
        // A made-up own record: splits 6000, 12000 and 18000, with the finish 24000 last, as in
        // levelStats.
        int[] record = {6000, 12000, 18000, 24000};
        choose(0);
        typeName("2");
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitForScreen(3, 26);
        // Set while the rally choice is shown, before FIRE, so the race reads it as the record.
        game.levelStats[0] = record;
        press(FIRE);
        waitForScreen(3, 30);
        choose(1);
        waitForState(5);
        // Racing the own record copies all four times as targets, and the last one becomes
        // targetTime.
        assertArrayEquals(record, game.targetTimes);
        assertEquals(24000, game.targetTime);
        startOneLapRace();
        assertEquals(23000, game.targetTime);
        assertTrue(drive(600));
        waitForScreen(10, 40);
        // levelStats[0] is compared by reference: a new array replaces it only when the race beat
        // 24000.
        assertEquals(game.raceTime < 24000, game.levelStats[0] != record);
        // result[0] is this race's first split, shown against the record's 6000.
        assertTrue(items().contains("Split 1|" + new String(GameBaseScreen.formatTime(game.result[0] - 6000, 2, true))));
    }

    @Test
    public void aCareerRaceEarnsPointsAndGoesOnToTheNextRally() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(0);
        typeName("7");
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitForScreen(3, 26);
        press(FIRE);
        startOneLapRace();
        assertTrue(drive(600));
        waitForScreen(10, 40);
        assertTrue(items().contains("Total|" + game.totalScore));
        assertTrue(game.totalScore > 0);
        while (screen().currentState() == 10) {
            press(FIRE);
        }
        // After the results, the career moves to the second rally, index 1, and starts it.
        assertEquals(1, game.levelIndex);
        assertEquals(1, game.lastLevel);
        waitForState(5);
        // SOFT_LEFT during the race opens the pause menu 69; its fifth item, then SOFT_LEFT on 70,
        // quits to the main menu.
        press(SOFT_LEFT);
        waitForScreen(4, 69);
        choose(4);
        waitForScreen(4, 70);
        press(SOFT_LEFT);
        waitForScreen(3, 6);
        choose(0);
        // The career item now resumes at rally index 1.
        waitForScreen(3, 27);
        assertEquals(1, game.levelIndex);
        press(SOFT_RIGHT);
        choose(4);
        choose(0);
        waitForScreen(3, 12);
        assertTrue(items().contains("P|"));
    }

    @Test
    public void pauseResumesRestartsAndQuitsTheRace() throws Exception {
        RallyGameScreen game = toMainMenu();
        choose(1);
        press(SOFT_LEFT);
        press(FIRE);
        waitForState(5);
        frames(31);
        drive(30);
        // hideNotify sends the game thread into threadState 2, and showNotify then brings up the
        // pause menu rather than the race.
        game.hideNotify();
        waitFor("the pause", new Condition() {
            public boolean holds() {
                return screen().threadState == 2;
            }
        });
        game.showNotify();
        waitForScreen(4, 69);
        int time = game.raceTime;
        assertTrue(time >= 3000);
        press(SOFT_RIGHT);
        waitForState(5);
        // Resuming keeps the race time, which only grows from there.
        assertTrue(game.raceTime >= time);
        press(SOFT_LEFT);
        waitForScreen(4, 69);
        choose(1);
        // Screen 71 confirms the restart; SOFT_LEFT restarts the race from time 0.
        waitForScreen(4, 71);
        press(SOFT_LEFT);
        waitForState(5);
        assertEquals(0, game.raceTime);
        assertTrue(game.hasSavedRace());
        press(SOFT_LEFT);
        // DOWN, DOWN and RIGHT in the pause menu switch the sound on.
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        assertTrue(game.soundEnabled);
        choose(1);
        waitForScreen(4, 73);
        press(SOFT_RIGHT);
        waitForScreen(4, 69);
        choose(4);
        waitForScreen(4, 70);
        press(SOFT_LEFT);
        waitForScreen(3, 6);
        // Quitting from the pause menu leaves no saved race.
        assertFalse(game.hasSavedRace());
    }
}
