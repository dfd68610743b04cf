package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The rally between GameSession and RallyGameScreen: the career and record state, the sound and
 * the saves, and the race itself (states 5, 6 and 10).
 */
public abstract class GameBaseScreen extends GameSession {
    /** The rally, 0 to 15. */
    int levelIndex;
    /** A career; false for a single race. */
    boolean continueMode;
    boolean offlineMode;
    /** The last rally unlocked for single races. */
    int maxLevel;
    /** The rally the career has reached. */
    int lastLevel;
    /** The car, 0 to 5. */
    int menuCursor;
    /** The career's car. */
    int savedCursor;
    /** A race against a record: currentLevel holds its three split times and its time. */
    boolean showingLevel;
    int[] currentLevel;
    /** Per rally: the own record's three split times and its time, 0 when there is none. */
    int[][] levelStats;
    int[] recordTimes;
    int targetTime;
    int[] targetTimes;
    /** 8 while a race is under way. */
    int gameMode;
    int lapCount;
    int currentLap;
    int raceTime;
    int boostAmount;
    int[] bestTimes;
    int[] lapTimes;
    int[] raceTimes;
    short[] carSetup;
    int careerStage;
    int careerBonus;
    int totalScore;
    /** The first rally name in the strings of group 0. */
    int textBase;
    /** The first rally text in the strings of group 1. */
    int descriptionBase;
    /** The digits after the dot of a time. */
    int timeFormat;
    int fontSize;
    boolean debugMode;
    boolean quitRequested;
    boolean musicPlaying;

    /** "m:ss.cc" for a time in ms, signed with '+' or '-' when asked. */
    public static char[] formatTime(int time, int format, boolean signed) {
        StringBuffer buffer = new StringBuffer();
        if (signed) {
            buffer.append(time < 0 ? '-' : '+');
        }
        time = Math.abs(time);
        int seconds = time / 1000;
        buffer.append(seconds / 60).append(':');
        if (seconds % 60 < 10) {
            buffer.append('0');
        }
        buffer.append(seconds % 60);
        if (format > 0) {
            buffer.append('.');
            String fraction = Integer.toString(1000 + time % 1000);
            buffer.append(fraction.substring(1, 1 + Math.min(format, 3)));
        }
        return buffer.toString().toCharArray();
    }

    /** Loading task 14, the first one. */
    protected final void initGame() {
        initServices();
        initKeyTables();
        initLayout();
        tempStack = new int[16][3];
        tempDepth = tempStack.length - 1;
    }

    protected final void initLevels() {
        levelStats = new int[16][4];
    }

    protected final void loadDefaults() {
        textBase = 60;
        descriptionBase = 184;
        timeFormat = 2;
        bestTimes = new int[16];
        lapTimes = new int[16];
        raceTimes = new int[16];
        carSetup = new short[6];
        initLevels();
    }

    /** A new career. */
    protected final void resetProgress() {
        careerStage = 0;
        careerBonus = 0;
        totalScore = 0;
        lastLevel = 0;
        savedCursor = 0;
    }

    /** Clears the own records. */
    protected final void resetRecords() {
        initLevels();
        bestTimes = new int[16];
        lapTimes = new int[16];
        raceTimes = new int[16];
    }

    protected final int getTotalScore() {
        return totalScore;
    }

    /** Stops every sound and keeps the settings in the record store; false when that fails. */
    protected final boolean stopSound(int slot) {
        stopClips();
        musicPlaying = false;
        return saveSecondary(slot);
    }

    /** Starts a clip, the music for clip 0. */
    protected final void resetSound(int clip) {
        playClip(clip);
        musicPlaying = soundEnabled;
    }

    /** Keeps the progress, records and account in the record store. */
    final boolean selectEntry(int slot) {
        return savePrimary(slot);
    }

    protected final int rallyIndex() {
        return levelIndex;
    }

    protected final boolean hasSavedRace() {
        return false;
    }

    protected final void loadResource(int task) {
    }

    protected final void updateState(int newState, int previous) {
    }

    protected final void updateGame(int delta) {
    }

    protected final void drawOverlay(Graphics graphics) {
    }

    protected final void pauseGame() {
    }

    protected final void restartRace(int mode) {
    }

    protected final void applyRaceState(int lap, int time) {
    }

    protected final void resetSession() {
    }

    protected final void clearBoard() {
    }

    protected final BitmapFont buildModeMenu(int menuId) {
        return null;
    }

    protected final void onModeSelect(int menuId) {
    }

    protected final void onModeCommand(int menuId, Object key) {
    }

    protected final void onModeTimeout(int menuId) {
    }

    protected final int[] getOrigin() {
        return new int[3];
    }

    protected final int frameTime() {
        return 0;
    }
}
