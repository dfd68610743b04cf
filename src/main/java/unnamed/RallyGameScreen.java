/*
 * Runs the menus, loading screens and race hand-off of a 128×160 rally game. A stack of state
 * numbers decides what tick, paintScene, runAction and applyTarget do. A screen id chosen with
 * goTo decides which list buildMenu or createScreen builds from the two string tables. Loading
 * work is queued as task numbers in a ring buffer that tick drains in slices of about 100 ms, and
 * getProgress turns the queue counters into the loading bar and the exits from loading states.
 * readPrimary and writePrimary keep scores, rank tables and progress in one fixed field order, and
 * readSecondary and writeSecondary keep the sound flag and language.
 */
package unnamed;

import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable. The constructor wraps this object in a BitmapFont and runs that on a new
 * thread. The state stack starts with state 0 in its base slot, so the first tick loads the logo
 * and enters state 1, which queues all loading tasks.
 */
public final class RallyGameScreen extends GameBaseScreen implements Runnable {
    /**
     * Chooses the tip text getString(88 + tipIndex) on the state 6 loading screen. It is static,
     * starts at -1, and is read and written as the last field of the primary record.
     */
    public static int tipIndex = -1;
    /**
     * Countdown for screen 1. Task 2 sets it to 10, and onMenuTick lowers it by one per tick and
     * leaves the screen when it reaches zero. buildMenu shows the current value in the prompt, so
     * each rebuild shows one less.
     */
    private int count;
    /**
     * Pixel height left for list rows after the header, footer, soft-key strip and any footer
     * lines. createScreen computes it and paintMenu reads it, so a list must pass through
     * createScreen before it is painted.
     */
    private int listHeight;
    /**
     * Option command picked on screens 30/31, either 11 or 12. It is kept so that the yes key on
     * 83/84 can send the same request later: 12 calls requestRally, anything else fetches one
     * score row.
     */
    private int choice;
    /**
     * Cleared just before the global score list is fetched from screen 65. When that list's last
     * page is passed on screen 62, false returns to screen 65 and true goes to the main menu 6.
     */
    private boolean confirmed;
    /**
     * Row chosen on the rating screen 58. It is kept after the rating is sent so that screen 59
     * can show the text that matches the row.
     */
    private int selectedIndex;
    /**
     * Screen 86 clears this when it is built, and its first tick sets it. The second tick then
     * stops sound, saves and destroys the MIDlet, so the exit message is painted at least once
     * before the app closes.
     */
    private boolean exitRequested;
    /**
     * State numbers with the current state on top, read by currentState. The array has ten slots
     * and pushState does no bounds check, so at most nine states can sit above the base entry.
     */
    private int[] stateStack;
    /**
     * Step counter for screen 87. buildMenu resets it to 0. tick opens the catalog URL at step 1
     * and goes to screen 9 at step 2, so the wait text shows before the URL opens.
     */
    private int pollIndex;
    /**
     * Index of the top of stateStack. It starts at 0, and pushState and popState move it by one.
     */
    private int stackTop;
    /**
     * String table 0, loaded by task 0 and read as getString(id, strings, 0). Task 17 takes the
     * soft-key labels from it, so task 0 must run first.
     */
    private char[][] strings;
    /**
     * Body-text font made by task 1 from font id 72, which task 18 loads first.
     */
    private BitmapFont smallFont;
    /**
     * Title, label and selected-row font made by task 1 from font id 73. Most layout heights in
     * createScreen and paintMenu are multiples of its height.
     */
    private BitmapFont largeFont;
    /**
     * Widest of the digits '0' to '9' in largeFont, measured once in task 1. For example, if '1'
     * is 3 px wide and every other digit 5 px, this is 5. Callers read it through getDigitWidth.
     */
    private int digitWidth;
    /**
     * Width of ':' in largeFont, measured in task 1 and returned by getColonWidth.
     */
    private int colonWidth;
    /**
     * Width of '.' in largeFont, measured in task 1 and returned by getDotWidth.
     */
    private int dotWidth;
    /**
     * Loaded in state 0, drawn centred in state 1, and set to null when loading ends and state 3
     * begins.
     */
    private Image logoImage;
    /**
     * Loaded once by task 4. getTitleOffset and getHeaderHeight use its height with no null check,
     * so anything that measures the header needs task 4 to have finished first.
     */
    private Image titleImage;
    /**
     * Soft-key labels that task 17 fills from the string table. Several of them take the same
     * string id. handleMenuCommand, applyTarget and drawSoftKeys tell keys apart by comparing the
     * key object with these fields using ==, and pauseLabel also makes drawSoftKeys skip the key
     * box.
     */
    private Object selectLabel;
    private Object backLabel;
    private Object confirmLabel;
    private Object yesLabel;
    private Object noLabel;
    private Object quitLabel;
    private Object pauseLabel;
    private Object deleteLabel;
    private Object menuLabel;
    /**
     * Markers drawn centred above and below a list or text page when more rows exist in that
     * direction. Task 17 takes them from string ids 36 and 37.
     */
    private char[] upArrow;
    private char[] downArrow;
    /**
     * Name used by the current career. Task 1 starts it empty, and while it is empty the main menu
     * leaves out the continue row and the new-game row gets no target. It is the first field of
     * the primary record.
     */
    private char[] playerName;
    /**
     * Screen id that was showing when onSuspend pushed state 9. Returning to state 3 from state 9
     * goes back to it.
     */
    private int suspendedScreen;
    /**
     * Made in task 1 and shared through getRandom.
     */
    private Random random;
    /**
     * Thread started by the constructor. It runs a BitmapFont built around this object, at the
     * highest thread priority.
     */
    private Thread worker;
    /**
     * Id of the network request behind the wait screen. openWaitScreen stores it, and when screen
     * 50 times out onMenuTimeout picks the fallback screen from it.
     */
    private int waitRequest;
    /**
     * Screen that the menu key on the wait screen returns to. The value 0 makes buildWaitMenu show
     * no key at all.
     */
    private int waitReturn;
    /**
     * Ring buffer of loading task numbers. enqueueTask allocates it, and tick sets it to null once
     * the last queued task has run.
     */
    private int[] taskQueue;
    /**
     * Slot of the next task tick will run. It moves forward modulo the buffer length.
     */
    private int queueHead;
    /**
     * Number of tasks still waiting in taskQueue.
     */
    private int queueCount;
    /**
     * Tasks queued since the queue was last empty. It stays unchanged while tasks run, so
     * getProgress can compare it with queueCount. tick clears it one call after the queue empties.
     */
    private int queueTotal;
    /**
     * Full-screen image drawn behind list type 5. Task 2 loads it, and building the main menu or
     * entering state 6 sets it to null.
     */
    Image splashImage;
    /**
     * Score values in descending order, kept beside scoreNames. insertScore keeps both in order,
     * and a 0 value counts as an empty slot.
     */
    int[] scoreValues;
    char[][] scoreNames;
    /**
     * One-based row to highlight in list types 7, 8 and 11. paintMenu compares row ==
     * highlightIndex - 1, so 0 highlights nothing.
     */
    int highlightIndex;
    /**
     * Per-level best times, 16 levels, each row in ascending order with 0 meaning empty. Task 1
     * makes ten rows per level offline and one online, and rankNames holds the matching names at
     * the same indices.
     */
    int[][] rankScores;
    char[][][] rankNames;
    /**
     * String table 1, loaded by task 4 and read as getString(id, menuText, 1). resetMenuState sets
     * it to null.
     */
    char[][] menuText;
    Image licenseImage;
    /**
     * Toggled on each onMenuTick of screens 4 and 5. The next rebuild either includes the prompt
     * text or an empty row, and paintMenu types 5 and 6 draw the text only while it is true.
     */
    boolean blinkOn;
    /**
     * Wrapped lines shown under the online score tables of screens 62 and 64. buildMenu sets them
     * before finishMenu, then createScreen reserves their height for type 8 and paintMenu draws
     * them.
     */
    char[][] footerLines;

    /**
     * paintMenu highlights row highlightIndex - 1, so pass a one-based rank such as the value
     * insertRank returns. For example, 3 highlights the third row (index 2).
     */
    protected final void setHighlightIndex(int index) {
        this.highlightIndex = index;
    }

    protected final void setWaitReturn(int value) {
        waitReturn = value;
    }

    protected final void setWaitRequest(int value) {
        waitRequest = value;
    }

    public final void setConfirmed(boolean value) {
        confirmed = true;
    }

    protected final void setPlayerName(char[] name) {
        playerName = name;
    }

    /**
     * Handles a screen timing out. In state 3, screens 4 and 5 move on just as select does in
     * runAction, and the wait screen 50 cancels its request and chooses a fallback. In state 10
     * the id goes to onModeTimeout, and other states ignore it.
     */
    public final void onMenuTimeout(int menuId) {
        int state;
        if ((state = currentState()) == 3) {
            switch (menuId) {
                case 4:
                    // With no saved race the menu moves to screen 6. With one, replaceState(6)
                    // enters state 6, whose tick moves on to state 5 once getProgress reports no
                    // pending loading.
                    if (!hasSavedRace()) {
                        goTo(6);
                        return;
                    }
                    replaceState(6);
                    return;
                case 5:
                    // Screen 5 restarts the sound at clip 0 and shows screen 4, the same as
                    // selecting on it.
                    resetSound(0);
                    goTo(4);
                    return;
                default:
                    if (isOnline()) {
                        switch (menuId) {
                            // The request is cancelled before anything else, then the id saved by
                            // openWaitScreen picks the next screen. For example, a timed-out
                            // account request 51 calls onNicknameFailed(-1), and timed-out logins
                            // 53 and 54 show screen 56 and set offlineMode.
                            case 50:
                                cancelRequest();
                                switch (waitRequest) {
                                    case 0:
                                    case 62:
                                    case 64:
                                        onDownloadFailed();
                                        return;
                                    case 4:
                                        goTo(68);
                                        return;
                                    case 51:
                                        onNicknameFailed(-1);
                                        return;
                                    case 53:
                                    case 54:
                                        goTo(56);
                                        offlineMode = true;
                                        break;
                                    case 58:
                                        goTo(60);
                                        return;
                                    case 81:
                                    case 82:
                                        goTo(85);
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        } else if (state == 10) {
            onModeTimeout(menuId);
            return;
        }
    }

    /**
     * Handles select on the current list. In state 3 it reads the highlighted row's command and
     * switches on the screen id. State 4 is the in-race pause menu, state 9 pops back to the
     * suspended screen, and state 10 goes to onModeSelect. Screen 13, when not yet ready, breaks
     * out of the switch into the nextPage call at the end.
     */
    public final void runAction(BitmapFont list, int menuId) {
        int state;
        if ((state = currentState()) == 3) {
            int command = list.getCommand();
            switch (menuId) {
                case 0:
                    {
                        // Screen 0 sets the language from the row command (rows 0 to 4), stops
                        // sound and replaces the state with 8. Entering state 8 queues tasks 0 and
                        // 4 to reload both string tables. When they finish, tick enters state 3,
                        // and onStateChange sends state 3 entered from 8 to screen 1.
                        setLanguage(command);
                        stopSound(-1);
                        replaceState(8);
                        return;
                    }
                case 1:
                    // Select on screen 1 is handled exactly like its yes soft key.
                    handleMenuCommand(list, menuId, yesLabel);
                    return;
                case 4:
                    if (!hasSavedRace()) {
                        goTo(6);
                        return;
                    }
                    replaceState(6);
                    return;
                case 5:
                    resetSound(0);
                    goTo(4);
                    return;
                case 6:
                    // continueMode is set before any command check, so commands 0 and 2 both run
                    // with it true and only command 1 clears it. Commands outside 0, 1 and 2 leave
                    // it set and do nothing else.
                    continueMode = true;
                    if (command != 0) {
                        if (command == 2) {
                            // Command 2 resets progress and then gets a name. When online and not
                            // offline it takes the account nickname and opens screen 24. Otherwise
                            // it sets pendingFlag and opens the name entry on screen 22.
                            resetProgress();
                            if (isOnline() && !offlineMode) {
                                playerName = getNickname(false);
                                goTo(24);
                                return;
                            }
                            pendingFlag = true;
                            goTo(22);
                            return;
                        }
                        if (command == 1) {
                            continueMode = false;
                            goTo(24);
                            return;
                        }
                        return;
                    }
                    // Command 0 restores the cursor and last level saved in the record and opens
                    // the level picker 27.
                    menuCursor = savedCursor;
                    levelIndex = lastLevel;
                    goTo(27);
                    return;
                case 7:
                    if (command != 0) {
                        if (command == 1) {
                            return;
                        }
                        return;
                    }
                    // Only command 0 leads on, to the language list 20. The sound row's command 1
                    // is toggled by held keys in tick, so select on it does nothing.
                    goTo(20);
                    return;
                case 11:
                    // goTo(14) runs while currentScreen is still the level list, so building
                    // screen 14 can read the level from currentScreen.getIndex().
                    goTo(14);
                    return;
                case 12:
                case 14:
                case 16:
                case 17:
                case 18:
                case 25:
                case 28:
                case 29:
                    // Multi-page text screens show the next page on each select. When the last
                    // page appears, leftKey is cleared so no select label is drawn any more.
                    if (!isReady()) {
                        nextPage();
                        if (isReady()) {
                            leftKey = null;
                            return;
                        }
                    }
                    return;
                case 13:
                    // Screen 13 returns to the main menu once every page has been shown. Otherwise
                    // the break falls through to nextPage at the end of the state 3 branch.
                    if (isReady()) {
                        goTo(6);
                        return;
                    }
                    break;
                case 20:
                    {
                        // Screen 20 sets the language and replaces the state with 7. State 7
                        // reloads both string tables, and returning to state 3 from 7 reopens the
                        // options screen 7 in the new language.
                        setLanguage(command);
                        replaceState(7);
                        stopSound(-1);
                        return;
                    }
                case 23:
                    // Screen 23 goes to screen 5 when there is no network. An account with a
                    // non-empty nickname goes to screen 51. Otherwise an account request runs
                    // behind the wait screen, with screen 56 as the return screen.
                    if (!isOnline()) {
                        goTo(5);
                        return;
                    }
                    if (getNickname(false) != null && getNickname(false).length != 0) {
                        goTo(51);
                        return;
                    }
                    openWaitScreen(51, 56);
                    client.requestAccount(this);
                    return;
                case 24:
                    // Outside continue mode the starting level is maxLevel capped at 15, so a
                    // maxLevel of 16 gives 15. In continue mode the picker starts at level 0.
                    if (!continueMode) {
                        int level;
                        if ((level = maxLevel) >= 16) {
                            level = 15;
                        }
                        levelIndex = level;
                    } else {
                        levelIndex = 0;
                    }
                    goTo(26);
                    return;
                case 26:
                case 27:
                    // A level is playable when it is at most lastLevel in continue mode, or at
                    // most maxLevel otherwise. For example, with continueMode and lastLevel 3,
                    // levels 0 to 3 pass and level 4 does nothing.
                    if (continueMode && levelIndex <= lastLevel || !continueMode && levelIndex <= maxLevel) {
                        showingLevel = false;
                        choice = 0;
                        // Outside continue mode the race starts at once. In continue mode the
                        // options screen opens only when online and not offline, or when the level
                        // has a stored record in levelStats[level][3]. It opens as 30 from picker
                        // 26 or as 31 from 27.
                        if (!continueMode) {
                            replaceState(6);
                            return;
                        }
                        boolean offerOptions = false;
                        if (isOnline() && !offlineMode) {
                            offerOptions = true;
                        } else {
                            boolean hasRecord = levelStats[levelIndex][3] != 0;
                            if (hasRecord) {
                                offerOptions = true;
                            }
                        }
                        if (offerOptions) {
                            if (menuId != 26) {
                                goTo(31);
                                return;
                            }
                            goTo(30);
                            return;
                        }
                        replaceState(6);
                        return;
                    }
                    return;
                case 30:
                case 31:
                    // Command 9 starts with showingLevel cleared. Command 10 copies the stored
                    // levelStats row into currentLevel with showingLevel set, then starts. Online
                    // commands 11 and 12 first store the choice.
                    if (command != 9) {
                        if (command != 10) {
                            if (isOnline() && !offlineMode && (command == 11 || command == 12)) {
                                choice = command;
                                // Depending on the serverUrl checks, the choice first asks for
                                // confirmation on 83 or 84, or the request starts at once. Choice
                                // 12 uses requestRally, and any other choice fetches one row of
                                // table "rally" plus the level index. The finished request shows
                                // 81 or 82, and a failure shows 85.
                                if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                    int target;
                                    if (menuId == 31) {
                                        target = 84;
                                    } else {
                                        target = 83;
                                    }
                                    goTo(target);
                                    return;
                                }
                                if (choice != 12) {
                                    int target;
                                    if (menuId != 31) {
                                        target = 81;
                                    } else {
                                        target = 82;
                                    }
                                    openWaitScreen(target, 85);
                                    client.fetchScores("rally" + levelIndex, 0, 1, this);
                                    return;
                                }
                                int target;
                                if (menuId != 31) {
                                    target = 81;
                                } else {
                                    target = 82;
                                }
                                openWaitScreen(target, 85);
                                requestRally();
                                return;
                            }
                            return;
                        }
                        showingLevel = true;
                        currentLevel = levelStats[levelIndex];
                        replaceState(6);
                        return;
                    }
                    showingLevel = false;
                    replaceState(6);
                    return;
                default:
                    // Screens numbered from 50 up exist only when isOnline is true. Offline, any
                    // other id falls to this default and does nothing.
                    if (isOnline()) {
                        switch (menuId) {
                            case 51:
                                // Screen 51: command 0 keeps the online account and command 1
                                // switches to offline mode. Both continue to screen 5.
                                if (command != 0) {
                                    if (command == 1) {
                                        offlineMode = true;
                                        goTo(5);
                                        return;
                                    }
                                    return;
                                }
                                offlineMode = false;
                                goTo(5);
                                return;
                            case 52:
                                // Screen 52: command 0 sets pendingFlag and opens the name field
                                // 53. Any other command goes offline and continues to screen 5.
                                if (command != 0) {
                                    goTo(5);
                                    offlineMode = true;
                                    return;
                                }
                                pendingFlag = true;
                                goTo(53);
                                return;
                            case 53:
                                // Screen 53 needs at least one typed character. Depending on the
                                // serverUrl checks, it either logs in with the name alone,
                                // returning to 53 on failure, or moves to the second field on
                                // screen 54.
                                if (inputText.length > 0) {
                                    if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                        openWaitScreen(53, 53);
                                        client.login(new String(inputText), null, this);
                                        return;
                                    }
                                    goTo(54);
                                    return;
                                }
                                return;
                            case 54:
                                // Screen 54 needs a non-empty second field. It then logs in with
                                // both fields behind the wait screen, returning to 54.
                                if (symbolInput.length > 0) {
                                    openWaitScreen(54, 54);
                                    client.login(new String(inputText), new String(symbolInput), this);
                                    return;
                                }
                                return;
                            case 55:
                            case 56:
                                goTo(5);
                                return;
                            case 57:
                                if (isReady()) {
                                    goTo(5);
                                    return;
                                }
                                nextPage();
                                return;
                            case 58:
                                // The rating sent is 10 minus the row, so row 0 sends 10 and row 9
                                // sends 1. selectedIndex keeps the row for the reply screen 59.
                                selectedIndex = command;
                                openWaitScreen(58, 58);
                                client.sendRating(10 - command, null, this);
                                return;
                            case 59:
                            case 60:
                            case 61:
                            case 66:
                            case 67:
                            case 68:
                                goTo(65);
                                return;
                            case 62:
                                // Each select shows another page of the global list. After the
                                // last page, confirmed chooses between the main menu and screen
                                // 65.
                                if (isReady()) {
                                    if (!confirmed) {
                                        goTo(65);
                                        return;
                                    }
                                    goTo(6);
                                    return;
                                }
                                nextPage();
                                return;
                            case 63:
                                // Records the chosen level before the request so that screen 64
                                // can title the result with its name. It fetches the top 10 rows
                                // of "rally" plus the index, with request id 64 and screen 63 as
                                // the return screen.
                                levelIndex = list.getIndex();
                                openWaitScreen(64, 63);
                                client.fetchScores("rally" + list.getIndex(), 0, 10, this);
                                return;
                            case 64:
                                if (isReady()) {
                                    goTo(63);
                                    return;
                                }
                                nextPage();
                                return;
                            case 65:
                                // Screen 65 commands: 2 opens rating 58 and 1 opens the level list
                                // 63. Command 0 clears confirmed and fetches ten rows from the
                                // table named by the empty string. Commands 4 and 3, depending on
                                // the serverUrl checks, either queue a recommendation or open the
                                // URL made by joining two application properties.
                                if (command == 2) {
                                    goTo(58);
                                    return;
                                }
                                if (command != 0) {
                                    if (command != 1) {
                                        if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")
                                                || command != 4) {
                                            if (!serverUrl.equals("") && !serverUrl.equals("") || command != 3) {
                                                return;
                                            }
                                            StringBuffer buffer = new StringBuffer();
                                            buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
                                            buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Main"));
                                            GameSession.openUrl(buffer.toString());
                                            return;
                                        }
                                        openWaitScreen(4, 65);
                                        client.queueRecommend(this);
                                        return;
                                    }
                                    goTo(63);
                                    return;
                                }
                                confirmed = false;
                                openWaitScreen(62, 65);
                                client.fetchScores("", 0, 10, this);
                                return;
                            case 75:
                            case 78:
                                // Screens 75 and 78 page through their text. After the last page
                                // they replace the state with 3, and onStateChange then picks the
                                // screen from the state being replaced.
                                if (isReady()) {
                                    replaceState(3);
                                    return;
                                }
                                nextPage();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
            }
            // Reached only from the screen 13 break, when its pages are not all shown yet.
            nextPage();
            return;
        }
        // State 4 is the pause menu during a race.
        if (state == 4) {
            int command = list.getCommand();
            switch (menuId) {
                case 12:
                case 16:
                case 17:
                case 18:
                    if (!isReady()) {
                        nextPage();
                        if (isReady()) {
                            leftKey = null;
                            return;
                        }
                    }
                    return;
                case 69:
                    // Command 4 stops any playing music and pops back to the race state. Command 5
                    // opens the confirmation screen 71, and other commands do nothing.
                    if (command == 4) {
                        if (musicPlaying) {
                            stopSound(-1);
                        }
                        popState();
                        return;
                    }
                    if (command == 5) {
                        goTo(71);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        // Any select in state 9 pops the stack. onStateChange then returns to the screen saved in
        // suspendedScreen.
        if (state == 9) {
            popState();
            return;
        }
        if (state != 10) {
            return;
        }
        onModeSelect(menuId);
    }

    /**
     * Handles soft keys in state 3 by comparing key with the label fields using ==. Most cases
     * move to a screen or do nothing. The key equal to no handled label also falls through to
     * nothing. runAction calls it for screen 1 with yesLabel.
     */
    public final void handleMenuCommand(BitmapFont list, int menuId, Object key) {
        switch (menuId) {
            case 0:
            case 17:
                // Screens 0 and 17 return to screen 15 on back.
                if (key == backLabel) {
                    goTo(15);
                    return;
                }
                break;
            case 1:
                // Screen 1 sets sound on for yes and off for no, then follows the same path as the
                // countdown ending in onMenuTick.
                if (key != yesLabel) {
                    if (key == noLabel) {
                        setSound(false);
                    }
                } else {
                    setSound(true);
                }
                // A true result from stopSound(-1) leads to the account flow, or to screen 5
                // offline. A false result shows screen 23.
                if (stopSound(-1)) {
                    if (isOnline()) {
                        if (getNickname(false) != null && getNickname(false).length != 0) {
                            goTo(51);
                            return;
                        }
                        openWaitScreen(51, 56);
                        client.requestAccount(this);
                        return;
                    }
                    goTo(5);
                    return;
                }
                goTo(23);
                return;
            case 8:
                goTo(7);
                return;
            case 9:
                break;
            case 19:
                // Yes on screen 19 opens the exit screen 86, whose tick closes the MIDlet.
                if (key == yesLabel) {
                    goTo(86);
                    return;
                }
                break;
            case 21:
                // Yes on screen 21 starts a new career the same way main-menu command 2 does. No
                // returns to the main menu.
                if (key == yesLabel) {
                    resetProgress();
                    continueMode = true;
                    if (isOnline() && !offlineMode) {
                        playerName = getNickname(false);
                        goTo(24);
                        return;
                    }
                    pendingFlag = true;
                    goTo(22);
                    return;
                }
                if (key == noLabel) {
                    goTo(6);
                    return;
                }
                break;
            case 22:
                // Name entry: delete removes the last character, back empties playerName and
                // returns to the main menu, and select accepts the name only when something was
                // typed.
                if (key != selectLabel) {
                    if (key == deleteLabel) {
                        backspace();
                        return;
                    }
                    if (key == backLabel) {
                        playerName = new char[0];
                        goTo(6);
                        return;
                    }
                    break;
                }
                if (inputText.length > 0) {
                    playerName = inputText;
                    goTo(24);
                    return;
                }
                break;
            case 24:
                // Confirm sets levelIndex to maxLevel outside continue mode and opens the level
                // picker 26. Back returns to the main menu and empties playerName only in continue
                // mode.
                if (key != confirmLabel) {
                    if (key != backLabel) {
                        if (key == backLabel) {
                            if (continueMode) {
                                playerName = new char[0];
                            }
                            goTo(6);
                            return;
                        }
                        break;
                    }
                    if (continueMode) {
                        playerName = new char[0];
                    }
                    goTo(6);
                    return;
                }
                if (!continueMode) {
                    levelIndex = maxLevel;
                }
                goTo(26);
                return;
            case 25:
                if (key == backLabel) {
                    goTo(24);
                    return;
                }
                break;
            case 26:
                if (key == backLabel) {
                    goTo(24);
                    return;
                }
                // On screen 26 a row with command 15 opens the level description 28.
                if (list.getCommand() == 15) {
                    goTo(28);
                    return;
                }
                break;
            case 27:
                // Screen 27: back goes to the main menu, and a row with command 15 opens the
                // description 29.
                if (key != backLabel) {
                    if (list.getCommand() == 15) {
                        goTo(29);
                        return;
                    }
                    break;
                }
                goTo(6);
                return;
            case 28:
                if (key == backLabel) {
                    goTo(26);
                    return;
                }
                break;
            case 29:
                if (key == backLabel) {
                    goTo(27);
                    return;
                }
                break;
            case 32:
                // Select leads to screen 72 outside continue mode and to screen 33 in it.
                if (key == selectLabel) {
                    if (!continueMode) {
                        goTo(72);
                        return;
                    }
                    goTo(33);
                    return;
                }
                break;
            case 33:
                if (key == selectLabel) {
                    goTo(27);
                }
                break;
            case 49:
                // Yes clears the records and saves to slot 0. Either key then returns to the
                // options screen 7.
                if (key == yesLabel) {
                    resetRecords();
                    save(0);
                }
                goTo(7);
                return;
            default:
                if (isOnline()) {
                    switch (menuId) {
                        case 50:
                            // The menu key on the wait screen cancels the pending request and goes
                            // to the return screen that openWaitScreen stored.
                            if (key == menuLabel) {
                                cancelRequest();
                                goTo(waitReturn);
                                return;
                            }
                            break;
                        case 51:
                            {
                                int command;
                                // Same commands as select on screen 51 in runAction: 0 keeps the
                                // account online and 1 goes offline.
                                if ((command = list.getCommand()) == 0) {
                                    offlineMode = false;
                                    goTo(5);
                                    return;
                                }
                                if (command == 1) {
                                    offlineMode = true;
                                    goTo(5);
                                    return;
                                }
                                break;
                            }
                        case 52:
                            // Confirm on screen 52 with command 0 opens the name field. Any other
                            // command goes offline.
                            if (key == confirmLabel) {
                                if (list.getCommand() == 0) {
                                    goTo(53);
                                    return;
                                }
                                offlineMode = true;
                                goTo(5);
                                return;
                            }
                            break;
                        case 53:
                            // Confirm submits like select in runAction, but without checking for
                            // an empty field. Delete removes a character and back returns to
                            // screen 52.
                            if (key == confirmLabel) {
                                if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                    openWaitScreen(53, 53);
                                    client.login(new String(inputText), null, this);
                                    return;
                                }
                                goTo(54);
                                return;
                            }
                            if (key == deleteLabel) {
                                backspace();
                                return;
                            }
                            if (key == backLabel) {
                                goTo(52);
                                return;
                            }
                            break;
                        case 54:
                            // Confirm logs in with both fields, delete trims the second field
                            // through backspaceExtra, and back returns to the first field.
                            if (key == confirmLabel) {
                                openWaitScreen(54, 54);
                                client.login(new String(inputText), new String(symbolInput), this);
                                return;
                            }
                            if (key == deleteLabel) {
                                backspaceExtra();
                                return;
                            }
                            if (key == backLabel) {
                                goTo(53);
                                return;
                            }
                            break;
                        case 58:
                            // Confirm sends 10 minus the row command. Any other key returns to the
                            // online menu 65.
                            if (key == confirmLabel) {
                                int value = 10 - list.getCommand();
                                openWaitScreen(58, 58);
                                client.sendRating(value, null, this);
                                return;
                            }
                            goTo(65);
                            return;
                        case 81:
                        case 82:
                            // Select starts the race with the row just downloaded. Other keys go
                            // back to the options screen, 31 for 82 and 30 for 81.
                            if (key != selectLabel) {
                                int target;
                                if (menuId == 82) {
                                    target = 31;
                                } else {
                                    target = 30;
                                }
                                goTo(target);
                                return;
                            }
                            replaceState(6);
                            return;
                        case 83:
                        case 84:
                            // Yes sends the request stored in choice, with 12 meaning
                            // requestRally. The result shows on 82 when coming from 84, otherwise
                            // on 81. No starts the race without it.
                            if (key == yesLabel) {
                                if (this.choice != 12) {
                                    int target;
                                    if (menuId != 84) {
                                        target = 81;
                                    } else {
                                        target = 82;
                                    }
                                    openWaitScreen(target, 85);
                                    client.fetchScores("rally" + levelIndex, 0, 1, this);
                                    return;
                                }
                                int target;
                                if (menuId == 84) {
                                    target = 82;
                                } else {
                                    target = 81;
                                }
                                openWaitScreen(target, 85);
                                requestRally();
                                return;
                            }
                            if (key == noLabel) {
                                replaceState(6);
                                return;
                            }
                            break;
                        case 85:
                            // Select on the failure notice 85 starts the race anyway.
                            if (key == selectLabel) {
                                replaceState(6);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Builds the list for a screen id by calling beginMenu, then addItem once per row, then
     * finishMenu. The second beginMenu argument is a type value that createScreen and paintMenu
     * switch on. The second addItem argument is the command that getCommand reports for the row.
     * Some builds also reset fields: screen 6 sets levelIndex and menuCursor to 0, 86 clears
     * exitRequested and 87 resets pollIndex.
     */
    protected final BitmapFont buildMenu(int menuId) {
        BitmapFont result;
        switch (menuId) {
            case 0:
                {
                    beginMenu(0, 1, null, -2, -3, confirmLabel, backLabel, largeFont);
                    addItem(0, 0, getString(118, menuText, 1), null, -1, largeFont);
                    addItem(0, 1, getString(119, menuText, 1), null, -1, largeFont);
                    addItem(0, 2, getString(120, menuText, 1), null, -1, largeFont);
                    addItem(0, 3, getString(121, menuText, 1), null, -1, largeFont);
                    addItem(0, 4, getString(122, menuText, 1), null, -1, largeFont);
                    return finishMenu();
                }
            case 1:
                {
                    beginMenu(1, 14, null, -2, -1, yesLabel, noLabel, largeFont);
                    char[][] values = new char[1][];
                    // The countdown is passed as the single substitution value. The text id
                    // depends on soundEnabled and on whether count is still above 1, giving one of
                    // four strings.
                    values[0] = Integer.toString(count).toCharArray();
                    int textId;
                    if (!soundEnabled) {
                        if (count > 1) {
                            textId = 105;
                        } else {
                            textId = 103;
                        }
                    } else if (count <= 1) {
                        textId = 104;
                    } else {
                        textId = 106;
                    }
                    addItem(1, 0, getString(textId, menuText, 1), values, -1, smallFont);
                    BitmapFont built = finishMenu();
                    // Tick delay of one second on the countdown screen. onMenuTick lowers count on
                    // each tick.
                    built.setDelay(1000);
                    return built;
                }
            case 2:
            case 8:
            case 9:
            case 88:
                return null;
            case 4:
                {
                    beginMenu(4, 5, null, -3, -3, selectLabel, backLabel, largeFont);
                    // Builds either the prompt or an empty row so that repeated rebuilds make it
                    // blink. The 10 s timeout then runs onMenuTimeout, which moves on as select
                    // would.
                    if (blinkOn) {
                        addItem(4, 0, getString(102, menuText, 1), null, -1, largeFont);
                    } else {
                        addItem(4, 0, new char[0], null, -1, largeFont);
                    }
                    BitmapFont built = finishMenu();
                    built.setDelay(600);
                    built.setTimeout(10000);
                    return built;
                }
            case 5:
                {
                    beginMenu(5, 6, null, -3, -3, selectLabel, backLabel, largeFont);
                    if (!blinkOn) {
                        addItem(5, 0, new char[0], null, -1, largeFont);
                    } else {
                        addItem(5, 0, getString(102, menuText, 1), null, -1, largeFont);
                    }
                    addItem(5, 0, getString(234, menuText, 1), null, -1, smallFont);
                    BitmapFont built = finishMenu();
                    built.setDelay(600);
                    built.setTimeout(2000);
                    return built;
                }
            case 6:
                {
                    // Reaching the main menu releases both start-up images and stops music if it
                    // is playing.
                    splashImage = null;
                    licenseImage = null;
                    if (musicPlaying) {
                        stopSound(-1);
                    }
                    beginMenu(6, 15, getString(109, menuText, 1), -2, 19, confirmLabel, quitLabel, largeFont);
                    // The continue row (command 0) appears only with a player name. With a name,
                    // the new-game row (command 2) targets screen 21.
                    if (playerName.length != 0) {
                        addItem(6, 0, getString(174, menuText, 1), null, -1, largeFont);
                    }
                    if (playerName.length != 0) {
                        addItem(6, 2, getString(175, menuText, 1), null, 21, largeFont);
                    } else {
                        addItem(6, 2, getString(175, menuText, 1), null, -1, largeFont);
                    }
                    addItem(6, 1, getString(176, menuText, 1), null, -1, largeFont);
                    // The online row uses command 65 and target 65. The serverUrl checks decide
                    // which of the strings 150, 143 or 125 titles it.
                    if (isOnline() && !offlineMode) {
                        if (!serverUrl.equals("") && !serverUrl.equals("")) {
                            if (!serverUrl.equals("")) {
                                addItem(6, 65, getString(150, menuText, 1), null, 65, largeFont);
                            } else {
                                addItem(6, 65, getString(143, menuText, 1), null, 65, largeFont);
                            }
                        } else {
                            addItem(6, 65, getString(125, menuText, 1), null, 65, largeFont);
                        }
                    }
                    addItem(6, 4, getString(116, menuText, 1), null, 7, largeFont);
                    // The local high-score row (target 10) appears only when not online.
                    if (!isOnline()) {
                        addItem(6, 6, getString(178, menuText, 1), null, 10, largeFont);
                    }
                    addItem(6, 7, getString(9, strings, 0), null, 15, largeFont);
                    addItem(6, 8, getString(115, menuText, 1), null, 18, largeFont);
                    addItem(6, 9, getString(114, menuText, 1), null, 19, largeFont);
                    result = finishMenu();
                    // Building the main menu always puts the level picker and the option cursor
                    // back at 0.
                    levelIndex = 0;
                    menuCursor = 0;
                    break;
                }
            case 7:
                {
                    beginMenu(7, 1, getString(116, menuText, 1), -2, 6, confirmLabel, backLabel, largeFont);
                    addItem(7, 0, getString(112, menuText, 1), null, -1, largeFont);
                    // The sound row shows string 26 or 27 as its value, chosen by soundEnabled.
                    // tick rebuilds this screen when held keys toggle sound, so the value stays
                    // current.
                    char[] soundText = getString(28, strings, 0);
                    char[][] values = new char[1][];
                    char[] soundValue;
                    if (soundEnabled) {
                        soundValue = getString(26, strings, 0);
                    } else {
                        soundValue = getString(27, strings, 0);
                    }
                    values[0] = soundValue;
                    addItem(7, 1, soundText, values, -1, largeFont);
                    addItem(7, 2, getString(232, menuText, 1), null, 49, largeFont);
                    return finishMenu();
                }
            case 10:
                {
                    beginMenu(10, 1, getString(178, menuText, 1), -2, 6, selectLabel, backLabel, largeFont);
                    addItem(10, 0, getString(178, menuText, 1), null, 12, largeFont);
                    addItem(10, 1, getString(179, menuText, 1), null, 11, largeFont);
                    return finishMenu();
                }
            case 11:
                // Lists the 16 level names from textBase onward. runAction opens screen 14 for the
                // selected row.
                beginMenu(11, 1, getString(179, menuText, 1), 14, 10, selectLabel, backLabel, largeFont);
                for (int level = 0; level < 16; level++) {
                    addItem(11, 0, getString(textBase + level, strings, 0), null, -1, largeFont);
                }
                return finishMenu();
            case 12:
                return buildHighScoreMenu(12, selectLabel, -2, backLabel, 10);
            case 13:
                return buildHighScoreMenu(13, selectLabel, -2, null, -3);
            case 14:
                {
                    // Reads the level from the list that is still on screen, the level list 11
                    // that runAction just left. It then lists that level's times with one-based
                    // ranks formatted as times.
                    int level = currentScreen.getIndex();
                    beginMenu(14, 7, getString(textBase + level, strings, 0), -2, 11, selectLabel, backLabel, largeFont);
                    int length = rankScores[level].length;
                    for (int rank = 0; rank < length; rank++) {
                        addItem(14, rank + 1, formatScoreLine(rank + 1, rankNames[level][rank], rankScores[level][rank], true),
                                null, -1, smallFont);
                    }
                    return finishMenu();
                }
            case 15:
                return buildListMenu(menuId, 6);
            case 16:
            case 17:
                return buildListMenu(menuId, 15);
            case 18:
                {
                    char[][] info = new char[3][];
                    String name;
                    // Reads the MIDlet name, version and vendor properties, using "??" or "?.?.?"
                    // when a property is absent, and passes them as substitution values for string
                    // 113.
                    if ((name = GameMidlet.instance.getAppProperty("MIDlet-Name")) == null) {
                        name = "??";
                    }
                    info[0] = name.toCharArray();
                    String version;
                    if ((version = GameMidlet.instance.getAppProperty("MIDlet-Version")) == null) {
                        version = "?.?.?";
                    }
                    info[1] = version.toCharArray();
                    String vendor;
                    if ((vendor = GameMidlet.instance.getAppProperty("MIDlet-Vendor")) == null) {
                        vendor = "??";
                    }
                    info[2] = vendor.toCharArray();
                    return buildOptionMenu(18, 9, 6, menuText, 1, 113, info, getString(115, menuText, 1));
                }
            case 19:
                {
                    beginMenu(19, 14, null, -1, 6, yesLabel, noLabel, largeFont);
                    addItem(19, 0, getString(111, menuText, 1), null, -1, smallFont);
                    return finishMenu();
                }
            case 20:
                {
                    beginMenu(20, 1, getString(112, menuText, 1), -2, 7, confirmLabel, backLabel, largeFont);
                    addItem(20, 0, getString(118, menuText, 1), null, -1, largeFont);
                    addItem(20, 1, getString(119, menuText, 1), null, -1, largeFont);
                    addItem(20, 2, getString(120, menuText, 1), null, -1, largeFont);
                    addItem(20, 3, getString(121, menuText, 1), null, -1, largeFont);
                    addItem(20, 4, getString(122, menuText, 1), null, -1, largeFont);
                    return finishMenu();
                }
            case 21:
                {
                    beginMenu(21, 14, null, -1, 6, yesLabel, noLabel, largeFont);
                    addItem(21, 0, getString(177, menuText, 1), null, -1, largeFont);
                    return finishMenu();
                }
            case 22:
                {
                    // The left key appears only once something is typed. The right key deletes
                    // while there is text and goes back when the field is empty.
                    char[] text = inputText;
                    if (!isInputFull()) {
                        text = concat(text, new char[]{});
                    }
                    int selectTarget;
                    if (inputText.length == 0) {
                        selectTarget = -3;
                    } else {
                        selectTarget = -1;
                    }
                    Object leftLabel;
                    if (inputText.length != 0) {
                        leftLabel = selectLabel;
                    } else {
                        leftLabel = null;
                    }
                    Object rightLabel;
                    if (inputText.length == 0) {
                        rightLabel = backLabel;
                    } else {
                        rightLabel = deleteLabel;
                    }
                    beginMenu(22, 3, null, selectTarget, -1, leftLabel, rightLabel, largeFont);
                    addItem(22, 0, getString(108, menuText, 1), null, -1, largeFont);
                    addItem(22, 1, text, null, -1, largeFont);
                    return finishMenu();
                }
            case 23:
                {
                    beginMenu(23, 2, null, -2, -3, selectLabel, backLabel, largeFont);
                    addItem(23, 0, getString(110, menuText, 1), null, -1, smallFont);
                    return finishMenu();
                }
            case 24:
                {
                    beginMenu(24, 10, getString(182, menuText, 1), -2, -1, confirmLabel, backLabel, largeFont);
                    // Shows option menuCursor, one of strings 76 to 81. tick steps menuCursor
                    // through 0 to 5 with wrap-around.
                    addItem(24, 11, getString(76 + menuCursor, strings, 0), null, -1, largeFont);
                    addItem(24, 12, getString(180, menuText, 1), null, 25, largeFont);
                    return finishMenu();
                }
            case 25:
                {
                    beginMenu(25, 2, getString(76 + menuCursor, strings, 0), -2, -1, selectLabel, backLabel, largeFont);
                    addItem(25, 1, getString(200 + menuCursor, menuText, 1), null, -1, smallFont);
                    return finishMenu();
                }
            case 26:
            case 27:
                {
                    char[] title = getString(183, menuText, 1);
                    Object leftLabel;
                    // For a locked level, as judged by lastLevel in continue mode and maxLevel
                    // otherwise, the confirm key is left out and status 172 is appended. An open
                    // level gets the confirm key and status 173. The level row uses command 14,
                    // which tick cycles, and the info row uses command 15.
                    if (continueMode && levelIndex > lastLevel || !continueMode && levelIndex > maxLevel) {
                        leftLabel = null;
                    } else {
                        leftLabel = confirmLabel;
                    }
                    beginMenu(menuId, 10, title, -2, -1, leftLabel, backLabel, largeFont);
                    char[] levelName = getString(textBase + levelIndex, strings, 0);
                    char[] line;
                    if (continueMode && levelIndex > lastLevel || !continueMode && levelIndex > maxLevel) {
                        char[] status = getString(172, menuText, 1);
                        line = concat(concat(levelName, new char[]{}), status);
                    } else {
                        char[] status = getString(173, menuText, 1);
                        line = concat(concat(levelName, new char[]{}), status);
                    }
                    addItem(menuId, 14, line, null, -1, largeFont);
                    char[] info = getString(180, menuText, 1);
                    int target;
                    if (menuId != 26) {
                        target = 29;
                    } else {
                        target = 28;
                    }
                    addItem(menuId, 15, info, null, target, largeFont);
                    return finishMenu();
                }
            case 28:
            case 29:
                {
                    // Both 28 and 29 are built under id 28. They show the level name as title and
                    // the description from descriptionBase plus the level.
                    beginMenu(28, 2, getString(textBase + levelIndex, strings, 0), -2, -1, selectLabel, backLabel, largeFont);
                    addItem(28, 1, getString(descriptionBase + levelIndex, menuText, 1), null, -1, smallFont);
                    return finishMenu();
                }
            case 30:
            case 31:
                {
                    char[] title = getString(235, menuText, 1);
                    int backTo;
                    if (menuId != 31) {
                        backTo = 26;
                    } else {
                        backTo = 27;
                    }
                    // Both 30 and 31 are built under id 30. The back target is 26 or 27 to match
                    // the picker that opened them. Row 9 always appears, row 10 only when the
                    // level has a stored record, and rows 11 and 12 only online when not offline.
                    beginMenu(30, 10, title, -2, backTo, confirmLabel, backLabel, largeFont);
                    addItem(30, 9, getString(181, menuText, 1), null, -1, largeFont);
                    if (levelStats[levelIndex][3] != 0) {
                        addItem(30, 10, getString(227, menuText, 1), null, -1, largeFont);
                    }
                    if (isOnline() && !offlineMode) {
                        addItem(30, 11, getString(228, menuText, 1), null, -1, largeFont);
                        addItem(30, 12, getString(229, menuText, 1), null, -1, largeFont);
                    }
                    return finishMenu();
                }
            case 33:
                beginMenu(33, 2, null, -2, -1, selectLabel, null, largeFont);
                return finishMenu();
            case 49:
                {
                    // The reset-records question is built under id 2.
                    beginMenu(2, 14, null, -1, -1, yesLabel, noLabel, largeFont);
                    addItem(2, 0, getString(233, menuText, 1), null, -1, smallFont);
                    return finishMenu();
                }
            case 86:
                // Cleared here so that the first tick on screen 86 only arms the exit and the
                // second performs it.
                this.exitRequested = false;
                beginMenu(86, 13, null, -3, -3, null, null, largeFont);
                addItem(86, 0, getString(101, strings, 0), null, -1, smallFont);
                return finishMenu();
            case 87:
                // Restarts the step sequence that tick runs on screen 87.
                pollIndex = 0;
                beginMenu(87, 13, null, -3, -3, null, null, largeFont);
                addItem(87, 0, getString(13, strings, 0), null, -1, smallFont);
                return finishMenu();
            default:
                if (isOnline()) {
                    switch (menuId) {
                        case 50:
                            return buildWaitMenu();
                        case 51:
                            {
                                // Row 0 joins string 159, a space and the account nickname.
                                beginMenu(51, 1, getString(168, menuText, 1), -1, -3, confirmLabel, backLabel, largeFont);
                                addItem(51, 0,
                                        new StringBuffer().append(new String(getString(159, menuText, 1))).append(" ")
                                        .append(new String(getNickname(true))).toString().toCharArray(), null, -1,
                                        largeFont);
                                addItem(51, 1, getString(169, menuText, 1), null, -1, largeFont);
                                return finishMenu();
                            }
                        case 52:
                            {
                                beginMenu(52, 1, getString(167, menuText, 1), -1, -3, confirmLabel, backLabel, largeFont);
                                if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                    if (serverUrl.equals("")) {
                                        addItem(52, 0, getString(148, menuText, 1), null, -1, largeFont);
                                    } else {
                                        addItem(52, 0, getString(151, menuText, 1), null, -1, largeFont);
                                    }
                                } else {
                                    addItem(52, 0, getString(127, menuText, 1), null, -1, largeFont);
                                }
                                addItem(52, 1, getString(169, menuText, 1), null, -1, largeFont);
                                return finishMenu();
                            }
                        case 53:
                            {
                                if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                    char[] text = inputText;
                                    if (!isInputFull()) {
                                        text = concat(text, new char[]{});
                                    }
                                    char[] title = getString(160, menuText, 1);
                                    Object leftLabel;
                                    if (inputText.length != 0) {
                                        leftLabel = selectLabel;
                                    } else {
                                        leftLabel = null;
                                    }
                                    Object rightLabel;
                                    if (inputText.length == 0) {
                                        rightLabel = backLabel;
                                    } else {
                                        rightLabel = deleteLabel;
                                    }
                                    beginMenu(53, 3, title, -1, -1, leftLabel, rightLabel, largeFont);
                                    addItem(53, 1, getString(161, menuText, 1), null, -1, largeFont);
                                    addItem(53, 2, text, null, -1, largeFont);
                                    BitmapFont built = finishMenu();
                                    // Puts the cursor on row 0.
                                    built.setIndex(0);
                                    return built;
                                }
                                char[] text = inputText;
                                if (!isInputFull()) {
                                    text = concat(text, new char[]{});
                                }
                                char[] secondText = symbolInput;
                                char[] title = getString(160, menuText, 1);
                                Object leftLabel;
                                if (inputText.length != 0) {
                                    leftLabel = confirmLabel;
                                } else {
                                    leftLabel = null;
                                }
                                Object rightLabel;
                                if (inputText.length == 0) {
                                    rightLabel = backLabel;
                                } else {
                                    rightLabel = deleteLabel;
                                }
                                beginMenu(53, 3, title, -1, -1, leftLabel, rightLabel, largeFont);
                                addItem(53, 1, getString(161, menuText, 1), null, -1, largeFont);
                                if (text.length == 0) {
                                    addItem(53, 2, new char[0], null, -1, largeFont);
                                } else {
                                    addItem(53, 2, text, null, -1, largeFont);
                                }
                                addItem(53, 3, getString(162, menuText, 1), null, -1, largeFont);
                                if (secondText.length == 0) {
                                    addItem(53, 4, new char[0], null, -1, largeFont);
                                } else {
                                    addItem(53, 4, secondText, null, -1, largeFont);
                                }
                                return finishMenu();
                            }
                        case 54:
                            {
                                if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                    return null;
                                }
                                // The second-field screen puts the cursor on row 3, the second
                                // input field, with the label rows before each field.
                                char[] secondText = concat(symbolInput, new char[]{});
                                char[] text = inputText;
                                char[] title = getString(160, menuText, 1);
                                Object leftLabel;
                                if (symbolInput.length != 0) {
                                    leftLabel = confirmLabel;
                                } else {
                                    leftLabel = null;
                                }
                                Object rightLabel;
                                if (symbolInput.length != 0) {
                                    rightLabel = deleteLabel;
                                } else {
                                    rightLabel = backLabel;
                                }
                                beginMenu(54, 4, title, -1, -1, leftLabel, rightLabel, largeFont);
                                addItem(54, 1, getString(161, menuText, 1), null, -1, largeFont);
                                if (text.length == 0) {
                                    addItem(54, 2, new char[0], null, -1, largeFont);
                                } else {
                                    addItem(54, 2, text, null, -1, largeFont);
                                }
                                addItem(54, 3, getString(162, menuText, 1), null, -1, largeFont);
                                if (secondText.length == 0) {
                                    addItem(54, 4, new char[0], null, -1, largeFont);
                                } else {
                                    addItem(54, 4, secondText, null, -1, largeFont);
                                }
                                BitmapFont built = finishMenu();
                                built.setIndex(3);
                                return built;
                            }
                        case 55:
                            {
                                // A messageCode in the range -39 to 0 replaces the server message
                                // with a fixed string (147, 153 or 124 per the serverUrl checks)
                                // and removes the row target. Any other code shows this.message
                                // with target 53.
                                char[] message = this.message;
                                int target = 53;
                                if (messageCode <= 0 && messageCode > -40) {
                                    target = -1;
                                    if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                        if (serverUrl.equals("")) {
                                            message = getString(147, menuText, 1);
                                        } else {
                                            message = getString(153, menuText, 1);
                                        }
                                    } else {
                                        message = getString(124, menuText, 1);
                                    }
                                }
                                beginMenu(55, 13, null, -2, -3, selectLabel, null, largeFont);
                                addItem(55, 0, message, null, target, smallFont);
                                return finishMenu();
                            }
                        case 56:
                            beginMenu(56, 13, null, -2, -3, selectLabel, null, largeFont);
                            if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                if (!serverUrl.equals("")) {
                                    if (serverUrl.equals("")) {
                                        addItem(56, 0, getString(154, menuText, 1), null, -1, smallFont);
                                    }
                                } else {
                                    addItem(56, 0, getString(145, menuText, 1), null, -1, smallFont);
                                }
                            } else {
                                addItem(56, 0, getString(123, menuText, 1), null, -1, smallFont);
                            }
                            return finishMenu();
                        case 57:
                            {
                                beginMenu(57, 13, null, -2, -3, selectLabel, backLabel, largeFont);
                                addItem(57, 0, message, null, -1, smallFont);
                                return finishMenu();
                            }
                        case 58:
                            if (!serverUrl.equals("")) {
                                if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                    beginMenu(58, 1, getString(157, menuText, 1), -2, 65, confirmLabel, backLabel, largeFont);
                                    addItem(58, 0, getString(209, menuText, 1), null, -1, largeFont);
                                    addItem(58, 1, getString(210, menuText, 1), null, -1, largeFont);
                                    addItem(58, 2, getString(211, menuText, 1), null, -1, largeFont);
                                    addItem(58, 3, getString(212, menuText, 1), null, -1, largeFont);
                                    addItem(58, 4, getString(213, menuText, 1), null, -1, largeFont);
                                    addItem(58, 5, getString(214, menuText, 1), null, -1, largeFont);
                                    addItem(58, 6, getString(215, menuText, 1), null, -1, largeFont);
                                    addItem(58, 7, getString(216, menuText, 1), null, -1, largeFont);
                                    addItem(58, 8, getString(217, menuText, 1), null, -1, largeFont);
                                    addItem(58, 9, getString(218, menuText, 1), null, -1, largeFont);
                                } else {
                                    beginMenu(58, 1, getString(157, menuText, 1), -2, 65, confirmLabel, backLabel, largeFont);
                                    addItem(58, 0, getString(133, menuText, 1), null, -1, largeFont);
                                    addItem(58, 1, getString(134, menuText, 1), null, -1, largeFont);
                                    addItem(58, 2, getString(135, menuText, 1), null, -1, largeFont);
                                    addItem(58, 3, getString(136, menuText, 1), null, -1, largeFont);
                                    addItem(58, 4, getString(137, menuText, 1), null, -1, largeFont);
                                    addItem(58, 5, getString(138, menuText, 1), null, -1, largeFont);
                                    addItem(58, 6, getString(139, menuText, 1), null, -1, largeFont);
                                    addItem(58, 7, getString(140, menuText, 1), null, -1, largeFont);
                                    addItem(58, 8, getString(141, menuText, 1), null, -1, largeFont);
                                    addItem(58, 9, getString(142, menuText, 1), null, -1, largeFont);
                                }
                            } else {
                                beginMenu(58, 1, getString(157, menuText, 1), -2, 65, confirmLabel, backLabel, largeFont);
                                addItem(58, 5, getString(220, menuText, 1), null, -1, largeFont);
                                addItem(58, 6, getString(221, menuText, 1), null, -1, largeFont);
                                addItem(58, 7, getString(222, menuText, 1), null, -1, largeFont);
                                addItem(58, 8, getString(223, menuText, 1), null, -1, largeFont);
                                addItem(58, 9, getString(224, menuText, 1), null, -1, largeFont);
                            }
                            result = finishMenu();
                            // Depending on the serverUrl checks, the cursor starts on row 0.
                            if (serverUrl.equals("")) {
                                result.setIndex(0);
                                return result;
                            }
                            return result;
                        case 59:
                            {
                                // Echoes the rating chosen on screen 58 by turning the stored row
                                // back into its option string. Rows with no matching case leave
                                // the value null.
                                int index = this.selectedIndex;
                                if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                    if (serverUrl.equals("")) {
                                        char[][] values = new char[1][];
                                        switch (index) {
                                            case 5:
                                                values[0] = getString(220, menuText, 1);
                                                break;
                                            case 6:
                                                values[0] = getString(221, menuText, 1);
                                                break;
                                            case 7:
                                                values[0] = getString(222, menuText, 1);
                                                break;
                                            case 8:
                                                values[0] = getString(223, menuText, 1);
                                                break;
                                            case 9:
                                                values[0] = getString(224, menuText, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        beginMenu(59, 13, null, -2, 58, selectLabel, null, largeFont);
                                        addItem(59, 0, getString(219, menuText, 1), values, -1, smallFont);
                                        return finishMenu();
                                    }
                                    beginMenu(59, 13, null, -2, -3, selectLabel, null, largeFont);
                                    addItem(59, 0, getString(146, menuText, 1), null, -1, smallFont);
                                    return finishMenu();
                                }
                                char[][] values = new char[1][];
                                switch (index) {
                                    case 0:
                                        values[0] = getString(133, menuText, 1);
                                        break;
                                    case 1:
                                        values[0] = getString(134, menuText, 1);
                                        break;
                                    case 2:
                                        values[0] = getString(135, menuText, 1);
                                        break;
                                    case 3:
                                        values[0] = getString(136, menuText, 1);
                                        break;
                                    case 4:
                                        values[0] = getString(137, menuText, 1);
                                        break;
                                    case 5:
                                        values[0] = getString(138, menuText, 1);
                                        break;
                                    case 6:
                                        values[0] = getString(139, menuText, 1);
                                        break;
                                    case 7:
                                        values[0] = getString(140, menuText, 1);
                                        break;
                                    case 8:
                                        values[0] = getString(141, menuText, 1);
                                        break;
                                    case 9:
                                        values[0] = getString(142, menuText, 1);
                                        break;
                                    default:
                                        break;
                                }
                                beginMenu(59, 13, null, -2, 58, selectLabel, null, largeFont);
                                addItem(59, 0, getString(132, menuText, 1), values, -1, smallFont);
                                return finishMenu();
                            }
                        case 60:
                            beginMenu(60, 13, null, -2, -3, selectLabel, null, largeFont);
                            addItem(60, 0, getString(166, menuText, 1), null, -1, smallFont);
                            return finishMenu();
                        case 61:
                            {
                                beginMenu(61, 13, null, -2, -3, selectLabel, backLabel, largeFont);
                                addItem(61, 0, getString(165, menuText, 1), null, -1, smallFont);
                                return finishMenu();
                            }
                        case 62:
                            if (serverUrl.equals("")) {
                                beginMenu(62, 8, getString(225, menuText, 1), -2, 65, selectLabel, null, largeFont);
                            } else {
                                beginMenu(62, 8, getString(-1, menuText, 1), -2, 65, selectLabel, null, largeFont);
                            }
                            // An empty result shows string 208 in place of ranked rows. Non-empty
                            // results list one-based ranks with raw values.
                            if (response.itemCount != 0) {
                                int itemCount = response.itemCount;
                                for (int rank = 0; rank < itemCount; rank++) {
                                    addItem(62, rank + 1,
                                            formatScoreLine(rank + 1, response.itemNames[rank].toCharArray(), response.itemValues[rank],
                                            false), null, -1, smallFont);
                                }
                            } else {
                                addItem(62, 0, getString(208, menuText, 1), null, -1, smallFont);
                            }
                            // A non-zero own rank is shown through string 170 with the rank as
                            // value, otherwise string 171 is used. The lines are wrapped to 128
                            // minus twice the large font height, for example 108 px with a 10 px
                            // font, and createScreen reserves their height.
                            if (response.ownRank != 0) {
                                char[][] values = {Integer.toString(response.ownRank).toCharArray()};
                                footerLines = GameSession.wrapLines(smallFont, getString(170, menuText, 1), 128 - (largeFont.getHeight() << 1), values);
                            } else {
                                footerLines = GameSession.wrapLines(smallFont, getString(171, menuText, 1), 128 - (largeFont.getHeight() << 1), null);
                            }
                            return finishMenu();
                        case 63:
                            {
                                int level = 0;
                                beginMenu(63, 1, getString(179, menuText, 1), -2, 65, selectLabel, backLabel, largeFont);
                                // Lists the 16 level names for the online tables. runAction reads
                                // the chosen index from this list.
                                for (; level < 16; level++) {
                                    addItem(63, 0, getString(textBase + level, strings, 0), null, -1, largeFont);
                                }
                                return finishMenu();
                            }
                        case 64:
                            {
                                beginMenu(64, 8, getString(textBase + levelIndex, strings, 0), -2, 65, selectLabel, null,
                                        largeFont);
                                // Same layout as screen 62, but values are formatted as times. The
                                // footer wrap width uses the small font height in place of the
                                // large one.
                                if (response.itemCount != 0) {
                                    int itemCount = response.itemCount;
                                    for (int rank = 0; rank < itemCount; rank++) {
                                        addItem(64, rank + 1,
                                                formatScoreLine(rank + 1, response.itemNames[rank].toCharArray(), response.itemValues[rank],
                                                true), null, -1, smallFont);
                                    }
                                } else {
                                    addItem(64, 0, getString(208, menuText, 1), null, -1, smallFont);
                                }
                                if (response.ownRank != 0) {
                                    char[][] values = {Integer.toString(response.ownRank).toCharArray()};
                                    footerLines = GameSession.wrapLines(smallFont, getString(170, menuText, 1), 128 - (smallFont.getHeight() << 1), values);
                                } else {
                                    footerLines = GameSession.wrapLines(smallFont, getString(171, menuText, 1), 128 - (smallFont.getHeight() << 1), null);
                                }
                                return finishMenu();
                            }
                        case 65:
                            if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                if (!serverUrl.equals("")) {
                                    beginMenu(65, 1, getString(150, menuText, 1), -2, 6, confirmLabel, backLabel, largeFont);
                                } else {
                                    beginMenu(65, 1, getString(143, menuText, 1), -2, 6, confirmLabel, backLabel, largeFont);
                                }
                            } else {
                                beginMenu(65, 1, getString(125, menuText, 1), -2, 6, confirmLabel, backLabel, largeFont);
                            }
                            if (!serverUrl.equals("")) {
                                if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                    addItem(65, 0, getString(164, menuText, 1), null, -1, largeFont);
                                    addItem(65, 1, getString(179, menuText, 1), null, -1, largeFont);
                                    addItem(65, 2, getString(157, menuText, 1), null, -1, largeFont);
                                } else {
                                    addItem(65, 0, getString(163, menuText, 1), null, -1, largeFont);
                                    addItem(65, 1, getString(179, menuText, 1), null, -1, largeFont);
                                    addItem(65, 2, getString(157, menuText, 1), null, -1, largeFont);
                                }
                            } else {
                                addItem(65, 0, getString(225, menuText, 1), null, -1, largeFont);
                                addItem(65, 1, getString(179, menuText, 1), null, -1, largeFont);
                                addItem(65, 2, getString(157, menuText, 1), null, -1, largeFont);
                            }
                            if (!serverUrl.equals("") && !serverUrl.equals("")) {
                                if (serverUrl.equals("")) {
                                    addItem(65, 4, getString(206, menuText, 1), null, -1, largeFont);
                                }
                            } else {
                                addItem(65, 4, getString(128, menuText, 1), null, -1, largeFont);
                                if (serverUrl.equals("")) {
                                    addItem(65, 3, getString(126, menuText, 1), null, -1, largeFont);
                                }
                            }
                            return finishMenu();
                        case 66:
                            {
                                if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                    return null;
                                }
                                beginMenu(66, 13, null, -2, -3, selectLabel, backLabel, largeFont);
                                addItem(66, 0, getString(130, menuText, 1), null, -1, smallFont);
                                return finishMenu();
                            }
                        case 67:
                            {
                                if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                    return null;
                                }
                                beginMenu(67, 13, null, -3, 65, selectLabel, backLabel, largeFont);
                                addItem(67, 0, getString(207, menuText, 1), null, -1, smallFont);
                                return finishMenu();
                            }
                        case 68:
                            {
                                if (!serverUrl.equals("") && !serverUrl.equals("") && !serverUrl.equals("")) {
                                    return null;
                                }
                                beginMenu(68, 13, null, -3, 65, selectLabel, backLabel, largeFont);
                                addItem(68, 0, getString(131, menuText, 1), null, -1, smallFont);
                                return finishMenu();
                            }
                        case 81:
                        case 82:
                            {
                                // With no rows returned, the failure notice 85 is built in place
                                // of the result.
                                if (response.itemCount <= 0) {
                                    return buildMenu(85);
                                }
                                showingLevel = true;
                                String data = response.lines[0];
                                // Each int was packed as two chars, high half first
                                int[] values = new int[data.length() >> 1];
                                // Each value is rebuilt from two chars. For example, chars 1 and
                                // 4464 give (1 << 16) | 4464 = 70000, the reverse of
                                // packIntsToString.
                                for (int index = 0; index < values.length; index++) {
                                    values[index] = data.charAt(index << 1) << 16 | data.charAt((index << 1) + 1);
                                }
                                currentLevel = values;
                                // Index 3 of the downloaded row is the entry formatted as a time.
                                // Offline, the same index of levelStats decides whether a record
                                // exists.
                                char[][] timeText = {GameBaseScreen.formatTime(currentLevel[3], timeFormat, false)};
                                beginMenu(menuId, 13, null, -1, -1, selectLabel, backLabel, largeFont);
                                addItem(menuId, 0, getString(230, menuText, 1), timeText, -1, smallFont);
                                return finishMenu();
                            }
                        case 83:
                        case 84:
                            {
                                beginMenu(menuId, 14, null, -1, -1, yesLabel, noLabel, largeFont);
                                addItem(menuId, 0, getString(226, menuText, 1), null, -1, smallFont);
                                return finishMenu();
                            }
                        case 85:
                            // Clears showingLevel so that the race started from this notice has no
                            // level row loaded.
                            showingLevel = false;
                            beginMenu(85, 13, null, -1, -1, selectLabel, null, largeFont);
                            addItem(85, 0, getString(231, menuText, 1), null, -1, smallFont);
                            return finishMenu();
                        default:
                            return null;
                    }
                }
                return null;
        }
        return result;
    }

    /**
     * Returns the list for a screen. States 1, 2, 3 and 11 use buildMenu, 4 and 6 build the pause
     * menus, 9 a fixed suspend notice, and 5 and 10 use buildModeMenu. Then it sets listHeight for
     * the list's type, runs popAnim when the outgoing screen's type needs it, and lays out rows.
     */
    public final BitmapFont createScreen(int menuId) {
        int state = currentState();
        // Read before anything is rebuilt, so the popAnim test below sees the outgoing screen's
        // type.
        int previousType = currentScreen.getType();
        BitmapFont result = null;
        if (state != 1 && state != 2 && state != 3 && state != 11) {
            if (state != 4 && state != 6) {
                if (state == 9) {
                    beginMenu(3, 2, getString(21, strings, 0), -3, -3, null, null, largeFont);
                    addItem(3, 0, getString(102, menuText, 1), null, -1, smallFont);
                    result = finishMenu();
                } else if (state == 5 || state == 10) {
                    result = buildModeMenu(menuId);
                }
            } else {
                // In states 4 and 6 an id without a case keeps the current list.
                result = currentScreen;
                switch (menuId) {
                    case 16:
                    case 17:
                        // Option lists reached from the pause menu return to screen 73 instead of
                        // 15.
                        result = buildListMenu(menuId, 73);
                        break;
                    case 69:
                        {
                            beginMenu(69, 1, getString(21, strings, 0), -2, -1, confirmLabel, backLabel, largeFont);
                            addItem(69, 4, getString(16, strings, 0), null, -1, largeFont);
                            addItem(69, 5, getString(20, strings, 0), null, 71, largeFont);
                            char[] soundText = getString(28, strings, 0);
                            char[][] values = new char[1][];
                            char[] soundValue;
                            if (soundEnabled) {
                                soundValue = getString(26, strings, 0);
                            } else {
                                soundValue = getString(27, strings, 0);
                            }
                            values[0] = soundValue;
                            addItem(69, 6, soundText, values, -1, largeFont);
                            addItem(69, 7, getString(9, strings, 0), null, 73, largeFont);
                            addItem(69, 8, getString(18, strings, 0), null, 70, largeFont);
                            result = finishMenu();
                            break;
                        }
                    case 70:
                        {
                            beginMenu(70, 14, null, -1, 69, yesLabel, noLabel, largeFont);
                            addItem(70, 0, getString(17, strings, 0), null, -1, smallFont);
                            result = finishMenu();
                            break;
                        }
                    case 71:
                    case 72:
                        {
                            // Both restart confirmations are built under id 70 with string 19. No
                            // on them returns to the pause menu 69.
                            beginMenu(70, 14, null, -1, 69, yesLabel, noLabel, largeFont);
                            addItem(70, 0, getString(19, strings, 0), null, -1, smallFont);
                            result = finishMenu();
                            break;
                        }
                    case 73:
                        result = buildListMenu(menuId, 69);
                        break;
                    default:
                        break;
                }
            }
        } else {
            result = buildMenu(menuId);
        }
        switch (result.getType()) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                {
                    // The header gets one extra pixel for the separator line below the title, but
                    // only when there is a header.
                    int header;
                    if ((header = getHeaderHeight()) != 0) {
                        header++;
                    }
                    int footerHeight;
                    if (result.getFooter() != null) {
                        // Each footer line takes one large-font line, plus one pixel for the
                        // separator. The soft-key strip takes one large line plus one pixel.
                        footerHeight = largeFont.getHeight() * result.getFooter().length + 1;
                    } else {
                        footerHeight = 0;
                    }
                    int extraHeight = 0;
                    int keysHeight = largeFont.getHeight() + 1;
                    if (result.getType() == 8 && footerLines != null) {
                        // Type 8 lists also reserve the footerLines that buildMenu wrapped. For
                        // example, three lines with an 8 px small font take 3 × 10 − 2 = 28 px.
                        extraHeight = footerLines.length * (smallFont.getHeight() + 2) - 2;
                    }
                    // For example, a 10 px large font, a header of 36 + 1, no footer and no extra
                    // lines give 160 − 0 − 11 − 37 − 0 = 112 px for rows.
                    this.listHeight = 160 - footerHeight - keysHeight - header - extraHeight;
                    if (previousType != 0 && previousType != 1 && previousType != 15 && previousType != 10
                            && previousType != 3 && previousType != 4) {
                        popAnim();
                    }
                    int type;
                    // Types 0, 1, 3, 4, 10 and 15 skip layoutRows. For the others, when rows
                    // outnumber what fits at large height plus 2, two large lines are removed from
                    // the height to make room for the scroll arrows.
                    if ((type = result.getType()) != 0 && type != 1 && type != 10 && type != 15 && type != 3 && type != 4) {
                        int rowStep = largeFont.getHeight() + 2;
                        int visibleRows = this.listHeight / rowStep;
                        int rowCount = result.getRowCount();
                        int height = this.listHeight;
                        if (rowCount > visibleRows) {
                            height -= largeFont.getHeight() << 1;
                        }
                        layoutRows(height, result.getRowCount(), largeFont.getHeight() + 2, 0, false);
                    }
                    break;
                }
            case 2:
            case 6:
            case 9:
            case 13:
            case 14:
                {
                    // Text-page types measure one row of wrapped lines. Type 9 has no header, and
                    // a missing footer still reserves one large line.
                    int header = 0;
                    if (result.getType() != 9) {
                        header = getHeaderHeight();
                    }
                    int footerHeight;
                    if (result.getFooter() != null) {
                        footerHeight = largeFont.getHeight() * result.getFooter().length;
                    } else {
                        footerHeight = largeFont.getHeight();
                    }
                    this.listHeight = 160 - largeFont.getHeight() - footerHeight - header;
                    if (previousType != 0 && previousType != 1 && previousType != 15 && previousType != 10
                            && previousType != 3 && previousType != 4) {
                        popAnim();
                    }
                    // Lines are spaced at small height plus 2. When the text is taller than
                    // listHeight, two large lines are kept for the arrows before layoutRows pages
                    // it.
                    int textHeight = result.getRows()[0].length * (smallFont.getHeight() + 2);
                    int height = this.listHeight;
                    if (textHeight > height) {
                        height -= largeFont.getHeight() << 1;
                    }
                    layoutRows(height, result.getRowCount(), smallFont.getHeight() + 2, 0, false);
                    return result;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Draws the current list. List types clear the screen, clip and scroll the rows, and draw
     * table rows split at the separator. Text types page through wrapped lines. Types 5 and 6 draw
     * the start-up images with blinking text. Every path except types 5 and 6 ends in drawTextBox
     * for header, footer and soft keys.
     */
    public final void paintMenu(Graphics graphics, BitmapFont list, int menuId) {
        int smallHeight = smallFont.getHeight();
        int largeHeight = largeFont.getHeight();
        switch (list.getType()) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                {
                    clearScreen(graphics);
                    int header = getHeaderHeight();
                    if (list.getRows() != null) {
                        int height = this.listHeight;
                        int lineHeight;
                        int rowStep = (lineHeight = largeFont.getHeight()) + 2;
                        int visibleRows = height / rowStep;
                        boolean showDown = false;
                        int top = header + 2;
                        int rowCount = list.getRowCount();
                        int scrollHeight = height - (lineHeight << 1);
                        boolean showUp = false;
                        int y;
                        if (rowCount > visibleRows) {
                            int fitRows;
                            int fitHeight = (fitRows = scrollHeight / rowStep) * rowStep - 2;
                            y = (scrollHeight - fitHeight >> 1) + (top + lineHeight);
                            graphics.clipRect(0, y - 1, 128, fitHeight + 3);
                            if (list.getType() != 7 && list.getType() != 8 && list.getType() != 11 && list.getType() != 12) {
                                // Element 7 of the list's first data array is the selected row.
                                // The list scrolls only once that row is past mid-height. For
                                // example, 16 rows, fitRows 7, selected row 10 and single-line
                                // rows give scroll 12 × (10 − 3) = 84, below the cap (16 − 7) × 12
                                // = 108.
                                int selectedRow = ((int[]) list.data[0])[7];
                                showDown = true;
                                showUp = true;
                                if (rowStep * selectedRow > scrollHeight >> 1) {
                                    int maxScroll = (rowCount - fitRows) * (lineHeight + 2);
                                    int scroll;
                                    if ((scroll = (lineHeight + 2) * (selectedRow - (fitRows >> 1))
                                            + ((list.getRows()[list.getIndex()].length - 1) * (lineHeight + 2) >> 1)) < maxScroll) {
                                        y -= scroll;
                                    } else {
                                        y -= maxScroll;
                                    }
                                }
                            } else {
                                // Table types scroll with the animation entry animIndex. The
                                // offset is the product of its elements 0 and 3, and the arrows
                                // follow isDone and isReady.
                                int cell = animIndex << 3;
                                y -= anim[cell] * anim[cell + 3];
                                if (!isDone()) {
                                    showUp = true;
                                }
                                if (!isReady()) {
                                    showDown = true;
                                }
                            }
                        } else {
                            // When every row fits, the block is centred vertically, except types 3
                            // and 4, which start at top.
                            int contentHeight = rowCount * rowStep - 2;
                            if (list.getType() != 3) {
                                if (list.getType() != 4) {
                                    y = top + (height - contentHeight >> 1);
                                } else {
                                    y = top;
                                }
                            } else {
                                y = top;
                            }
                            graphics.clipRect(0, y - 1, 128, contentHeight + 3);
                        }
                        char[][][] rows = list.getRows();
                        for (int row = 0; row < rows.length; row++) {
                            char[][] lines = rows[row];
                            int bottom;
                            // With arrows showing, rows must end above the down-arrow line.
                            // Otherwise the whole height is usable.
                            if (!showUp && !showDown) {
                                bottom = top + height;
                            } else {
                                bottom = top + lineHeight + scrollHeight;
                            }
                            // A row that falls outside the visible band is skipped, but y still
                            // moves past it so later rows keep their positions.
                            if (y >= top && y + lineHeight <= bottom) {
                                boolean selected = false;
                                // Which row counts as selected depends on the type. Types 1, 10
                                // and 15 follow the cursor, types 7, 8 and 11 use highlightIndex,
                                // and types 3 and 4 always mark rows 1 and 3, the input-field rows
                                // on the text-entry screens.
                                if (list.getType() == 1 || list.getType() == 10 || list.getType() == 15) {
                                    selected = list.getIndex() == row;
                                }
                                if (list.getType() == 7 || list.getType() == 8 || list.getType() == 11) {
                                    selected = row == highlightIndex - 1;
                                }
                                if (list.getType() != 3) {
                                    if (list.getType() == 4) {
                                        selected = row == 3;
                                    }
                                } else {
                                    selected = row == 1;
                                }
                                int color;
                                if (selected) {
                                    // Selected rows are drawn in a different colour from the
                                    // others.
                                    color = 0;
                                } else {
                                    color = 16777215;
                                }
                                graphics.setColor(color);
                                int anchor = 20;
                                // On the level pickers, the level row (command 14) of a locked
                                // level is drawn with anchor value 532 in place of 20.
                                if (screenId == 26 || screenId == 27) {
                                    int index;
                                    if (row >= 0) {
                                        if (row >= list.getRowCount()) {
                                            index = row - list.getRowCount();
                                        } else {
                                            index = row;
                                        }
                                    } else {
                                        index = row + list.getRowCount();
                                    }
                                    if (((int[]) list.data[2])[index] == 14 && (continueMode
                                            && levelIndex > lastLevel || !continueMode && levelIndex > maxLevel)) {
                                        anchor = 532;
                                    }
                                }
                                // Plain lists draw each line centred at x 64 (TOP|HCENTER). The
                                // selected row uses the large font and the others the small font.
                                if (list.getType() != 7 && list.getType() != 8 && list.getType() != 11 && list.getType() != 12) {
                                    int lineY = y;
                                    for (int line = 0; line < lines.length; line++) {
                                        BitmapFont font;
                                        if (selected) {
                                            font = largeFont;
                                        } else {
                                            font = smallFont;
                                        }
                                        font.drawChars(graphics, lines[line], 0, lines[line].length, 64, lineY + 1, 17);
                                        lineY += lineHeight;
                                    }
                                } else {
                                    // Table rows, other than type 12, get two background blocks
                                    // split at x 89, with their shades swapped between even and
                                    // odd rows.
                                    if (list.getType() != 12) {
                                        int rowBottom = y + rowStep;
                                        boolean even = row % 2 == 0;
                                        int leftColor;
                                        if (!even) {
                                            leftColor = 3355443;
                                        } else {
                                            leftColor = 0;
                                        }
                                        graphics.setColor(leftColor);
                                        graphics.fillRect(0, y, 89, rowBottom - y);
                                        int rightColor;
                                        if (even) {
                                            rightColor = 3355443;
                                        } else {
                                            rightColor = 6710886;
                                        }
                                        graphics.setColor(rightColor);
                                        graphics.fillRect(89, y, 128, rowBottom - y);
                                    }
                                    int indent;
                                    if (list.getType() == 12) {
                                        indent = largeHeight / 6;
                                    } else {
                                        indent = largeHeight;
                                    }
                                    int lineY = y;
                                    for (int line = 0; line < list.getRows()[row].length; line++) {
                                        int split = 0;
                                        char[] text = list.getRows()[row][line];
                                        // Splits each line at the first copy of string 40's first
                                        // char, the separator that formatScoreLine inserts. The
                                        // name before it is drawn from the left, and the value
                                        // after it is right-aligned (TOP|RIGHT). Screens 42, 43
                                        // and 36 keep the separator char in the left part.
                                        char separator = getString(40, strings, 0)[0];
                                        while (true) {
                                            if (split >= text.length) {
                                                split = -1;
                                                break;
                                            }
                                            if (text[split] == separator) {
                                                break;
                                            }
                                            split++;
                                        }
                                        int x = indent + (smallFont.getHeight() >> 1);
                                        if (split != -1) {
                                            int extra = 0;
                                            if (screenId == 42 || screenId == 43 || screenId == 36) {
                                                extra = 1;
                                            }
                                            smallFont.drawChars(graphics, list.getRows()[row][line], 0, split + extra, x, lineY + 2, anchor);
                                            smallFont.drawChars(graphics, list.getRows()[row][line], split + 1,
                                                    list.getRows()[row][line].length - (split + 1), 128 - (smallFont.getHeight() >> 1),
                                                    lineY + 2, 24);
                                        } else {
                                            smallFont.drawChars(graphics, list.getRows()[row][line], 0, list.getRows()[row][line].length, x,
                                                    lineY + 2, anchor);
                                        }
                                        lineY += lineHeight;
                                    }
                                }
                                // The selected row gets a line just above its first text line and
                                // one just below its last.
                                if (selected) {
                                    int lineY = y;
                                    graphics.setColor(16777215);
                                    for (int line = 0; line < lines.length; line++) {
                                        if (line == 0) {
                                            graphics.drawLine(0, lineY - 1, 128, lineY - 1);
                                        }
                                        if (line == lines.length - 1) {
                                            int lowerY = lineY + lineHeight + 1;
                                            graphics.drawLine(0, lowerY, 128, lowerY);
                                        }
                                        lineY += lineHeight;
                                    }
                                    // Vertically centres a large-font marker on the row. For
                                    // example, a one-line row at y 50 with step 12 and a 10 px
                                    // font puts it at 50 + 5 − 5 = 50.
                                    int markerY = y + (lines.length * rowStep - 2 >> 1) - (largeFont.getHeight() >> 1);
                                    int command = list.getCommand();
                                    // Rows whose value tick changes with held keys 17 and 18 get
                                    // markers on both sides: sound, option cursor, level, and
                                    // pause-menu sound. Other selected rows get one marker at the
                                    // left edge.
                                    if (screenId == 24 && command == 11 || screenId == 26 && command == 14
                                            || screenId == 27 && command == 14 || screenId == 7 && command == 1
                                            || screenId == 69 && command == 6) {
                                        char[] leftMarker = getString(31, strings, 0);
                                        int width = largeFont.stringWidth(leftMarker, 0, leftMarker.length);
                                        largeFont.drawChars(graphics, leftMarker, 0, 1, width, markerY, 17);
                                        largeFont.drawChars(graphics, getString(32, strings, 0), 0, 1, 128 - width, markerY, 17);
                                    } else {
                                        char[] marker = getString(32, strings, 0);
                                        largeFont.drawChars(graphics, marker, 0, 1, 0, markerY, 20);
                                    }
                                }
                                y += lines.length * rowStep;
                            } else {
                                y += lines.length * rowStep;
                            }
                        }
                        // The full-screen clip is restored before the arrows, which sit outside
                        // the row clip.
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(0);
                        int arrowWidth = largeFont.stringWidth(upArrow, 0, upArrow.length);
                        if (showUp) {
                            largeFont.drawChars(graphics, upArrow, 0, upArrow.length, 128 - arrowWidth >> 1, top, 20);
                        }
                        if (showDown) {
                            largeFont.drawChars(graphics, downArrow, 0, upArrow.length, 128 - arrowWidth >> 1, top + height - lineHeight, 20);
                        }
                    }
                    if (list.getType() == 8) {
                        int footerHeight;
                        if (list.getFooter() != null) {
                            footerHeight = largeHeight * list.getFooter().length;
                        } else {
                            footerHeight = largeHeight;
                        }
                        int index = 0;
                        // Stacks footerLines just above the footer and key strip, using the same
                        // height that createScreen subtracted as extraHeight.
                        int y = 160 - largeHeight - footerHeight - 2 - (footerLines.length * (smallHeight + 2) - 2);
                        while (index < footerLines.length) {
                            smallFont.drawChars(graphics, footerLines[index], 0, footerLines[index].length, 64, y, 17);
                            index++;
                            y += smallHeight + 2;
                        }
                    }
                    // Type 7 lists other than screen 13 lose their left key once every row has
                    // been shown.
                    if (list.getType() == 7 && menuId != 13 && isReady()) {
                        leftKey = null;
                    }
                    drawTextBox(graphics, list.getFooter(), true);
                    return;
                }
            case 2:
            case 9:
            case 13:
            case 14:
                {
                    clearScreen(graphics);
                    int top = getHeaderHeight();
                    int textHeight = list.getRows()[0].length * (smallHeight + 2);
                    int arrowX = 128 - largeFont.stringWidth(upArrow, 0, upArrow.length) >> 1;
                    if (list.getType() == 9) {
                        top = 0;
                    }
                    // The text ends above the footer and one line more is kept for the down arrow.
                    // Without a footer the default is one line above the keys.
                    int footerTop = 160 - largeHeight - largeHeight;
                    if (list.getFooter() != null) {
                        footerTop = 160 - largeHeight - largeHeight * list.getFooter().length;
                    }
                    int downY = footerTop - largeHeight;
                    // Text taller than listHeight shows the page range from getFirstLine and
                    // getLastLine, with arrows while more lies above or below. Type 9 drops its
                    // left key on the last page.
                    if (textHeight > this.listHeight) {
                        drawTextLines(graphics, smallFont, list.getRows()[0], 0, top + largeHeight, 128, getFirstLine(), getLastLine(), true,
                                false);
                        if (!isDone()) {
                            largeFont.drawChars(graphics, upArrow, 0, upArrow.length, arrowX, top, 20);
                        }
                        if (!isReady() && textHeight > this.listHeight) {
                            largeFont.drawChars(graphics, downArrow, 0, downArrow.length, arrowX, downY, 20);
                        } else if (list.getType() == 9) {
                            leftKey = null;
                        }
                    } else {
                        // Text that fits is centred within listHeight. For example, top 36,
                        // listHeight 100 and 4 lines of 10 px start at 36 + 50 − 20 = 66. Types 9
                        // and 2 then need no select key.
                        int textY = top + (this.listHeight >> 1) - (textHeight >> 1);
                        drawTextLines(graphics, smallFont, list.getRows()[0], 0, textY, 128, 0, list.getRows()[0].length, true, false);
                        if (list.getType() == 9 || list.getType() == 2) {
                            leftKey = null;
                        }
                    }
                    char[][] footer = list.getFooter();
                    boolean withTitle;
                    if (list.getType() == 9) {
                        withTitle = false;
                    } else {
                        withTitle = true;
                    }
                    drawTextBox(graphics, footer, withTitle);
                    break;
                }
            case 5:
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 64, 80, 3);
                } else {
                    clearScreen(graphics);
                }
                if (blinkOn) {
                    // The blinking prompt starts one large line below the midpoint of the screen
                    // height plus the licence image height. For example, a 60 px image with a 10
                    // px font gives 110 + 10 = 120.
                    int textY = (160 + licenseImage.getHeight() >> 1) + largeFont.getHeight();
                    drawTextLines(graphics, largeFont, list.getRows()[0], 0, textY, 128, getFirstLine(), getLastLine(), true, true);
                    return;
                }
                break;
            case 6:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    // Type 6 centres the licence image on the black screen, then right-aligns the
                    // second row's lines near the bottom edge. For example, an 8 px small font
                    // puts them at y 160 − 12 = 148.
                    graphics.drawImage(licenseImage, 64 - (licenseImage.getWidth() >> 1), 80 - (licenseImage.getHeight() >> 1), 20);
                    if (blinkOn) {
                        int textY = (160 + licenseImage.getHeight() >> 1) + largeFont.getHeight();
                        drawTextLines(graphics, largeFont, list.getRows()[0], 0, textY, 128, getFirstLine(), getLastLine(), true, true);
                    }
                    int bottomY = 160 - (smallFont.getHeight() * 3 >> 1);
                    int x = 128 - smallFont.getHeight() - smallFont.stringWidth(list.getRows()[1][0], 0, list.getRows()[1][0].length);
                    drawTextLines(graphics, smallFont, list.getRows()[1], x, bottomY, 128, getFirstLine(), getLastLine(), false, false);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Draws the current state. Loading states draw a background, tip text and a progress bar. Menu
     * states draw the current list through paintMenu, and state 5 draws the race overlay.
     */
    public final void paintScene(Graphics graphics) {
        int state;
        switch (state = currentState()) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 11:
                {
                    if (state == 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 160);
                        graphics.drawImage(logoImage, 64, 80, 3);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 160);
                    }
                    int progress;
                    // getProgress returns -4096 when no tasks are counted, and then only the
                    // background is drawn.
                    if ((progress = getProgress()) != -4096) {
                        if (state == 6) {
                            drawTitleImage(graphics, getTitleOffset());
                            // Only the state 6 loading screen shows the title and the tip chosen
                            // by tipIndex, centred a little above mid-screen.
                            char[][] lines = wrapText(getString(88 + tipIndex, strings, 0), null, 0, smallFont);
                            int y = 80 - ((lines.length + 2) * smallFont.getHeight() >> 1) + 2;
                            drawTextLines(graphics, smallFont, lines, 0, y, 128, 0, lines.length, true, false);
                        }
                        if (state != 1) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(16735488);
                        }
                        graphics.drawRect(19, 137, 88, 5);
                        if (state != 1) {
                            graphics.setColor(7763574);
                        } else {
                            graphics.setColor(16735488);
                        }
                        // Fills up to 85 px in proportion to progress out of 4096. For example, 7
                        // of 11 tasks gives progress 2606, so the bar is 85 × 2606 >> 12 = 54 px
                        // wide.
                        graphics.fillRect(21, 139, 85 * progress >> 12, 2);
                        if (state != 1) {
                            int textId;
                            if (state == 6) {
                                textId = 14;
                            } else {
                                textId = 15;
                            }
                            char[] label = getString(textId, strings, 0);
                            graphics.setColor(0);
                            smallFont.drawChars(graphics, label, 0, label.length, 64, 136, 33);
                            return;
                        }
                    }
                    break;
                }
            case 3:
            case 4:
            case 9:
            case 10:
                paintMenu(graphics, currentScreen, screenId);
                break;
            case 5:
                drawOverlay(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Runs queued loading tasks first, then advances the current state. The loading states wait
     * for getProgress to return -4096 before replacing themselves. Menu states run updateMenu and
     * the held-key changes of value rows, state 5 runs updateGame, and state 10 updates its menu.
     */
    public final void tick(int delta) {
        if (queueCount > 0) {
            // Runs queued loading tasks for at most 100 ms per call
            long start = BitmapFont.currentTime();
            // The time is checked only after a task ends, so each call runs at least one task even
            // if that task takes longer than 100 ms.
            do {
                int task = taskQueue[queueHead];
                // lockState is 1 while a task runs and 2 after it. Both writes are made under
                // BitmapFont.lock, so a thread that synchronizes on that lock sees a settled
                // value.
                synchronized (BitmapFont.lock) {
                    BitmapFont.lockState = 1;
                }
                switch (task) {
                    case 0:
                        strings = loadStrings(0);
                        break;
                    case 1:
                        {
                            // Task 1 sets up shared objects, registers the eight codes that
                            // onCheat compares, and builds both fonts from ids 72 and 73. Task 18
                            // is queued before it so those font ids are loaded first.
                            demoMode = GameMidlet.instance.getAppProperty("UNITYDEMOMODE");
                            random = new Random();
                            currentScreen = new BitmapFont(false);
                            animIndex = -1;
                            anim = new short[40];
                            playerName = new char[0];
                            setSound(false);
                            registerCheat("#3000");
                            registerCheat("#8463");
                            registerCheat("#1983");
                            registerCheat("#1989");
                            registerCheat("#7469");
                            registerCheat("#2769");
                            registerCheat("#6736");
                            registerCheat("#2264");
                            queue(-1, "", "");
                            pendingTarget = -1;
                            setLanguage(-1);
                            loadDefaults();
                            fontSize = 8;
                            smallFont = new BitmapFont(72, false);
                            largeFont = new BitmapFont(73, false);
                            char[] probe = new char[1];
                            // Measures each digit in turn and keeps the widest. digitWidth starts
                            // at the field default of 0.
                            for (char c = '0'; c <= '9'; c++) {
                                probe[0] = c;
                                int width;
                                if ((width = largeFont.stringWidth(probe, 0, 1)) > digitWidth) {
                                    digitWidth = width;
                                }
                            }
                            probe[0] = ':';
                            colonWidth = largeFont.stringWidth(probe, 0, 1);
                            probe[0] = '.';
                            dotWidth = largeFont.stringWidth(probe, 0, 1);
                            scoreNames = new char[10][];
                            scoreValues = new int[10];
                            // Seeds the ten-entry score table only when no names are stored yet.
                            // insertScore places each descending value after the one before,
                            // giving ranks 1 to 10.
                            if (countScores() == 0) {
                                insertScore("".toCharArray(), 100000);
                                insertScore("DANA".toCharArray(), 90000);
                                insertScore("".toCharArray(), 80000);
                                insertScore("ELI".toCharArray(), 70000);
                                insertScore("FINN".toCharArray(), 60000);
                                insertScore("".toCharArray(), 40000);
                                insertScore("KIM T".toCharArray(), 20000);
                                insertScore("KIM V".toCharArray(), 10000);
                                insertScore("OMAR".toCharArray(), 5000);
                                insertScore("".toCharArray(), 1000);
                            }
                            // Offline, each of the 16 levels gets ten seeded times. Online, each
                            // level gets one placeholder of 360000.
                            if (!isOnline()) {
                                rankNames = new char[16][][];
                                this.rankScores = new int[16][];
                                for (int level = 0; level < 16; level++) {
                                    rankNames[level] = new char[10][];
                                    this.rankScores[level] = new int[10];
                                    String[] defaultNames = new String[10];
                                    defaultNames[0] = "";
                                    defaultNames[1] = "Dana";
                                    defaultNames[2] = "";
                                    defaultNames[3] = "Eli";
                                    defaultNames[4] = "Finn";
                                    defaultNames[5] = "";
                                    defaultNames[6] = "Kim T";
                                    defaultNames[7] = "Kim V";
                                    defaultNames[8] = "Omar";
                                    defaultNames[9] = "";
                                    int[] baseTimes = new int[16];
                                    baseTimes[0] = 106600;
                                    baseTimes[1] = 102950;
                                    baseTimes[2] = 101050;
                                    baseTimes[3] = 115600;
                                    baseTimes[4] = 113000;
                                    baseTimes[5] = 109000;
                                    baseTimes[6] = 125700;
                                    baseTimes[7] = 117700;
                                    baseTimes[8] = 117000;
                                    baseTimes[9] = 130000;
                                    baseTimes[10] = 139960;
                                    baseTimes[11] = 132240;
                                    baseTimes[12] = 135210;
                                    baseTimes[13] = 137060;
                                    baseTimes[14] = 136270;
                                    int rank = 0;
                                    baseTimes[15] = 145800;
                                    for (; rank < 10; rank++) {
                                        // Each rank adds 2% of the level's base time. For example,
                                        // level 0 rank 0 is 106600 and rank 9 is 106600 × 118 /
                                        // 100 = 125788. Times rise with rank, so insertRank
                                        // appends each one at the end.
                                        insertRank(level, defaultNames[rank].toCharArray(), baseTimes[level] * (100 + (rank << 1)) / 100, true);
                                    }
                                }
                            } else {
                                rankNames = new char[16][][];
                                this.rankScores = new int[16][];
                                for (int level = 0; level < 16; level++) {
                                    rankNames[level] = new char[1][];
                                    this.rankScores[level] = new int[1];
                                    insertRank(level, "".toCharArray(), 360000, true);
                                }
                            }
                            initLevels();
                            break;
                        }
                    case 2:
                    case 4:
                        // Task 4 loads table 1, loads the title image if it is still missing, and
                        // flushes. Task 2 loads both start-up images and sets the screen 1
                        // countdown to 10.
                        if (task != 2) {
                            menuText = loadStrings(1);
                            if (this.titleImage == null) {
                                this.titleImage = BitmapFont.loadImage("/title.png");
                            }
                            BitmapFont.flush();
                            break;
                        }
                        licenseImage = BitmapFont.loadImage("/licensor.png");
                        splashImage = BitmapFont.loadImage("/splash.png");
                        this.count = 10;
                        break;
                    case 3:
                        {
                            // The table holds a path and a type per clip, so 24 entries make 12
                            // clip slots, each starting empty at volume 5.
                            int clipCount = new String[]{"/menu.mid", "audio/midi", "/lose.mid", "audio/midi",
                                    "/split_down.mid", "audio/midi", "/split_up.mid", "audio/midi", "/win_edit.mid",
                                    "audio/midi", "/reward.mid", "audio/midi", "", "audio/amr", "/beep_high.mid",
                                    "audio/midi", "/beep_low.mid", "audio/midi", "", "audio/amr", "", "audio/amr", "",
                                    "audio/amr"}.length >> 1;
                            clips = new AudioClip[clipCount];
                            int clip = 0;
                            clipVolumes = new int[clipCount];
                            for (; clip < clipCount; clip++) {
                                clips[clip] = null;
                                clipVolumes[clip] = 5;
                            }
                            String[] files = new String[24];
                            files[0] = "/menu.mid";
                            files[1] = "audio/midi";
                            files[2] = "/lose.mid";
                            files[3] = "audio/midi";
                            files[4] = "/split_down.mid";
                            files[5] = "audio/midi";
                            files[6] = "/split_up.mid";
                            files[7] = "audio/midi";
                            files[8] = "/win_edit.mid";
                            files[9] = "audio/midi";
                            files[10] = "/reward.mid";
                            files[11] = "audio/midi";
                            files[12] = "";
                            files[13] = "";
                            files[14] = "/beep_high.mid";
                            files[15] = "audio/midi";
                            files[16] = "/beep_low.mid";
                            files[17] = "audio/midi";
                            files[18] = "";
                            files[19] = "";
                            files[20] = "";
                            files[21] = "";
                            files[22] = "";
                            int index = 0;
                            files[23] = "";
                            // Even entries are paths. index >> 1 is the clip slot, so the path at
                            // index 4 loads into clip 2. Slots already holding a clip are not
                            // loaded again.
                            for (; index < files.length; index += 2) {
                                if (files[index] != "") {
                                    if (clips[index >> 1] == null) {
                                        loadClip(files[index], index >> 1);
                                    }
                                }
                            }
                            break;
                        }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 19:
                        {
                            loadResource(task);
                            break;
                        }
                    case 15:
                        loadPrimary();
                        break;
                    case 16:
                        loadSecondary();
                        break;
                    case 17:
                        {
                            // Task 0 must run before this task because every label comes from the
                            // strings table. Several labels use the same string id.
                            selectLabel = getString(29, strings, 0);
                            backLabel = getString(33, strings, 0);
                            confirmLabel = getString(29, strings, 0);
                            yesLabel = getString(29, strings, 0);
                            noLabel = getString(30, strings, 0);
                            quitLabel = getString(30, strings, 0);
                            pauseLabel = getString(34, strings, 0);
                            deleteLabel = getString(31, strings, 0);
                            getString(38, strings, 0);
                            menuLabel = getString(30, strings, 0);
                            upArrow = getString(36, strings, 0);
                            downArrow = getString(37, strings, 0);
                            break;
                        }
                    case 18:
                        // Loads font data for ids 72 and 73, which task 1 needs for smallFont and
                        // largeFont.
                        BitmapFont.loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_TINY");
                        BitmapFont.loadFont(new int[]{73}, "/PROPORTIONAL_PLAIN_TINY");
                        font = new BitmapFont(72, false);
                        break;
                    default:
                        if (task == 14) {
                            initGame();
                        }
                        break;
                }
                synchronized (BitmapFont.lock) {
                    BitmapFont.lockState = 2;
                }
                // Moves to the next slot. When the last queued task has run, the buffer is dropped
                // and the loop ends. queueTotal keeps its value until the next call, so the bar
                // shows full for one frame.
                queueHead = (queueHead + 1) % taskQueue.length;
                if (--queueCount <= 0) {
                    queueCount = 0;
                    taskQueue = null;
                    break;
                }
            } while (BitmapFont.currentTime() - start < 100);
        } else {
            // Clearing the total makes getProgress return -4096 from now on, which the loading
            // states below treat as finished.
            queueTotal = 0;
        }
        switch (currentState()) {
            case 0:
                // State 0 lasts one tick. It loads the logo and enters state 1, which queues every
                // start-up task.
                logoImage = BitmapFont.loadImage("/iplay.png");
                replaceState(1);
                return;
            case 1:
            case 2:
            case 7:
                // States 1, 2 and 7 release the logo and enter the menu state once loading is
                // done. onStateChange then picks the first screen from the state being left.
                if (getProgress() == -4096) {
                    logoImage = null;
                    replaceState(3);
                    return;
                }
                break;
            case 3:
            case 9:
                {
                    // Updates the current list, then applies held left and right keys (codes 17
                    // and 18) on value rows.
                    updateMenu(delta);
                    switch (screenId) {
                        case 7:
                            if (currentScreen.getCommand() == 1) {
                                // On the sound row, a held key flips the sound setting and
                                // rebuilds screen 7 with the cursor restored. leftKey stays
                                // cleared while that row is selected, as scrollForward also does.
                                if (isHeld(17) || isHeld(18)) {
                                    setSound(!soundEnabled);
                                    stopSound(4);
                                    if (soundEnabled) {
                                        resetSound(0);
                                    }
                                    int index = currentScreen.getIndex();
                                    goTo(7);
                                    currentScreen.setIndex(index);
                                }
                                leftKey = null;
                                return;
                            }
                            break;
                        case 24:
                            {
                                boolean changed = false;
                                int cursor = menuCursor;
                                int command = currentScreen.getCommand();
                                if (isHeld(17) && command == 11) {
                                    int next;
                                    // Steps the option cursor with wrap-around, 0 back to 5 and 5
                                    // on to 0. In continue mode it also updates savedCursor so the
                                    // choice is saved with the record.
                                    if ((next = cursor - 1) < 0) {
                                        next = 5;
                                    }
                                    menuCursor = next;
                                    if (continueMode) {
                                        savedCursor = next;
                                    }
                                    changed = true;
                                } else if (isHeld(18) && command == 11) {
                                    int next;
                                    if ((next = cursor + 1) == 6) {
                                        next = 0;
                                    }
                                    menuCursor = next;
                                    if (continueMode) {
                                        savedCursor = next;
                                    }
                                    changed = true;
                                }
                                if (changed) {
                                    goTo(24);
                                    return;
                                }
                                break;
                            }
                        case 26:
                        case 27:
                            {
                                int level = levelIndex;
                                int command = currentScreen.getCommand();
                                // Steps the level through 0 to 15 with wrap-around, then rebuilds
                                // the same picker so the lock status and keys match the new level.
                                if (isHeld(17) && command == 14) {
                                    if (--level < 0) {
                                        level = 15;
                                    }
                                    levelIndex = level;
                                    goTo(screenId);
                                    return;
                                }
                                if (isHeld(18) && command == 14) {
                                    if (++level >= 16) {
                                        level = 0;
                                    }
                                    levelIndex = level;
                                    goTo(screenId);
                                    return;
                                }
                                break;
                            }
                        case 86:
                            // The first tick on screen 86 only arms the exit. The second stops
                            // sound, writes the records unless offlineMode is set, and destroys
                            // the MIDlet.
                            if (this.exitRequested) {
                                stopSound(-1);
                                if (!offlineMode) {
                                    writeRecords(-1);
                                }
                                GameMidlet.instance.destroyApp(true);
                                break;
                            }
                            this.exitRequested = true;
                            return;
                        case 87:
                            // Step 0 lets the wait text paint. Step 1 stops sound, saves, and
                            // opens the catalog URL from the application properties. Step 2 moves
                            // on to screen 9.
                            switch (pollIndex) {
                                case 1:
                                    {
                                        stopSound(-1);
                                        save(-1);
                                        GameSession.openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
                                        break;
                                    }
                                case 2:
                                    goTo(9);
                                    break;
                                default:
                                    break;
                            }
                            pollIndex++;
                            return;
                        default:
                            break;
                    }
                    break;
                }
            case 4:
                updateMenu(delta);
                switch (screenId) {
                    case 69:
                        // Same sound toggle as screen 7, for row 6 of the pause menu. leftKey is
                        // cleared only when a toggle happens.
                        if (currentScreen.getCommand() == 6 && (isHeld(17) || isHeld(18))) {
                            setSound(!soundEnabled);
                            stopSound(4);
                            if (soundEnabled) {
                                resetSound(0);
                            }
                            int index = currentScreen.getIndex();
                            goTo(69);
                            currentScreen.setIndex(index);
                            leftKey = null;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                updateGame(delta);
                return;
            case 6:
                // States 6, 8 and 11 move on to 5, 3 and 10 once loading has finished.
                if (getProgress() == -4096) {
                    replaceState(5);
                    return;
                }
                break;
            case 8:
                if (getProgress() == -4096) {
                    replaceState(3);
                    return;
                }
                break;
            case 10:
                updateMenu(delta);
                return;
            case 11:
                if (getProgress() == -4096) {
                    replaceState(10);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the primary record in exactly the order writePrimary writes it, so any change must be
     * made in both methods. Each level's rank rows are written into the rankNames and rankScores
     * arrays that task 1 created, so those must exist first.
     */
    public final void readPrimary(DataInputStream stream) throws IOException {
        int index = 0;
        playerName = stream.readUTF().toCharArray();
        int scoreCount = stream.readInt();
        scoreNames = new char[scoreCount][];
        scoreValues = new int[scoreCount];
        for (; index < scoreCount; index++) {
            scoreNames[index] = stream.readUTF().toCharArray();
            scoreValues[index] = stream.readInt();
        }
        int rankCount = stream.readInt();
        // Every level is given rankCount entries, the single count stored once for all levels.
        for (int level = 0; level < 16; level++) {
            int rank = 0;
            rankNames[level] = new char[rankCount][];
            this.rankScores[level] = new int[rankCount];
            for (; rank < rankCount; rank++) {
                rankNames[level][rank] = stream.readUTF().toCharArray();
                this.rankScores[level][rank] = stream.readInt();
            }
        }
        int level = 0;
        // initLevels runs before the stats are read so that levelStats holds 16 rows ready to
        // fill. Each row takes four ints, and index 3 is the stored record.
        initLevels();
        for (; level < 16; level++) {
            int[] stats = levelStats[level];
            for (int field = 0; field < 4; field++) {
                stats[field] = stream.readInt();
            }
        }
        // The UTF string written from getNickname(false) is read back into text.
        text = stream.readUTF().toCharArray();
        // Reads the queued id and its two string arguments in the order writePrimary stores them.
        queue(stream.readInt(), stream.readUTF(), stream.readUTF());
        int[] times = new int[16];
        for (int slot = 0; slot < 16; slot++) {
            times[slot] = stream.readInt();
        }
        // Assigned only after all 16 values are read, so an IOException partway through leaves the
        // old array in place. The same applies to carSetup, lapTimes and raceTimes.
        bestTimes = times;
        savedCursor = stream.readInt();
        lastLevel = stream.readInt();
        short[] setup = new short[6];
        for (int slot = 0; slot < 6; slot++) {
            setup[slot] = stream.readShort();
        }
        int slot = 0;
        int[] laps = new int[16];
        int[] races = new int[16];
        carSetup = setup;
        for (; slot < 16; slot++) {
            laps[slot] = stream.readInt();
            races[slot] = stream.readInt();
        }
        lapTimes = laps;
        raceTimes = races;
        totalScore = stream.readInt();
        careerStage = stream.readInt();
        maxLevel = stream.readInt();
        careerBonus = stream.readInt();
        tipIndex = stream.readInt();
    }

    /**
     * Writes the primary record field by field. A null scoreValues is written as an empty score
     * table.
     */
    public final void writePrimary(DataOutputStream stream) throws IOException {
        stream.writeUTF(new String(playerName));
        int length;
        if (scoreValues != null) {
            length = scoreValues.length;
        } else {
            length = 0;
        }
        stream.writeInt(length);
        int index = 0;
        while (true) {
            int scoreCount;
            if (scoreValues != null) {
                scoreCount = scoreValues.length;
            } else {
                scoreCount = 0;
            }
            if (index >= scoreCount) {
                break;
            }
            stream.writeUTF(new String(scoreNames[index]));
            stream.writeInt(scoreValues[index]);
            index++;
        }
        // A single rank count is taken from level 0, but each level writes as many entries as its
        // own row holds. readPrimary expects every level to have that same count.
        int rankCount;
        if (this.rankScores[0] != null) {
            rankCount = this.rankScores[0].length;
        } else {
            rankCount = 0;
        }
        stream.writeInt(rankCount);
        int level = 0;
        while (level < 16) {
            int rank = 0;
            while (true) {
                int levelCount;
                if (this.rankScores[level] != null) {
                    levelCount = this.rankScores[level].length;
                } else {
                    levelCount = 0;
                }
                if (rank >= levelCount) {
                    level++;
                    break;
                }
                stream.writeUTF(new String(rankNames[level][rank]));
                stream.writeInt(this.rankScores[level][rank]);
                rank++;
            }
        }
        for (int slot = 0; slot < 16; slot++) {
            int[] stats = levelStats[slot];
            for (int field = 0; field < 4; field++) {
                stream.writeInt(stats[field]);
            }
        }
        int slot = 0;
        // The account nickname goes in the slot that readPrimary reads into text.
        stream.writeUTF(new String(getNickname(false)));
        stream.writeInt(queuedId);
        stream.writeUTF(queuedArg1);
        stream.writeUTF(queuedArg2);
        for (; slot < 16; slot++) {
            stream.writeInt(bestTimes[slot]);
        }
        int setupIndex = 0;
        stream.writeInt(savedCursor);
        stream.writeInt(lastLevel);
        for (; setupIndex < 6; setupIndex++) {
            stream.writeShort(carSetup[setupIndex]);
        }
        for (int record = 0; record < 16; record++) {
            stream.writeInt(lapTimes[record]);
            stream.writeInt(raceTimes[record]);
        }
        // getTotalScore supplies the value that readPrimary reads back into totalScore.
        stream.writeInt(getTotalScore());
        stream.writeInt(careerStage);
        stream.writeInt(maxLevel);
        stream.writeInt(careerBonus);
        stream.writeInt(tipIndex);
    }

    /**
     * Draws the frame around list and text screens: the title and its separator lines, the footer
     * lines right-aligned above the key strip, a line above the footer, and the soft keys from
     * leftKey and rightKey.
     */
    private void drawTextBox(Graphics graphics, char[][] footer, boolean withTitle) {
        int lineHeight = largeFont.getHeight();
        if (withTitle) {
            // The vertical separator sits at the title width plus twice the title offset, the same
            // margin getHeaderHeight adds.
            int titleRight = this.titleImage.getWidth() + (getTitleOffset() << 1);
            int header = getHeaderHeight();
            drawTitleImage(graphics, getTitleOffset());
            graphics.setColor(4407360);
            graphics.drawLine(0, header, 128, header);
            graphics.drawLine(titleRight, 0, titleRight, header);
        }
        int keysTop;
        // The key strip is the last large-font line. Without a footer, the footer line sits one
        // large line above it.
        int footerTop = (keysTop = 160 - lineHeight) - lineHeight;
        int separatorY = keysTop - 1;
        graphics.setColor(4407360);
        graphics.drawLine(0, separatorY, 128, separatorY);
        graphics.drawLine(lineHeight, keysTop, lineHeight, 160);
        int rightX = 128 - lineHeight - 1;
        graphics.drawLine(rightX, separatorY, rightX, 160);
        if (footer != null) {
            footerTop = keysTop - lineHeight * footer.length;
            int maxWidth = 0;
            for (int index = 0; index < footer.length; index++) {
                // Every footer line starts at the same x, found from the widest line, so the
                // widest line ends 4 px from the right edge.
                int width = largeFont.stringWidth(footer[index], 0, footer[index].length);
                if (maxWidth <= width) {
                    maxWidth = width;
                }
            }
            int index = 0;
            int y = footerTop;
            while (index < footer.length) {
                largeFont.drawChars(graphics, footer[index], 0, footer[index].length, 128 - maxWidth - 4, y, 20);
                index++;
                y += lineHeight;
            }
        }
        graphics.setColor(4407360);
        graphics.drawLine(0, footerTop - 1, 128, footerTop - 1);
        drawSoftKeys(graphics, (char[]) leftKey, (char[]) rightKey);
    }

    /**
     * Draws the left label centred in a square box of font height at the bottom-left, and the
     * right label in the matching box at the bottom-right. The box fill is skipped for pauseLabel.
     * For example, a 10 px font centres the left label on x 5.
     */
    public final void drawSoftKeys(Graphics graphics, char[] left, char[] right) {
        int keyHeight = largeFont.getHeight();
        graphics.setColor(0);
        int y = 160 - keyHeight;
        if (left != null) {
            if (left != pauseLabel) {
                graphics.fillRect(0, 160 - keyHeight, keyHeight, keyHeight);
            }
            int width = largeFont.stringWidth(left, 0, left.length);
            largeFont.drawChars(graphics, left, 0, left.length, (keyHeight >> 1) - (width >> 1), y, 20);
        }
        if (right != null) {
            if (right != pauseLabel) {
                graphics.fillRect(128 - keyHeight, 160 - keyHeight, keyHeight, keyHeight);
            }
            int width = largeFont.stringWidth(right, 0, right.length);
            largeFont.drawChars(graphics, right, 0, right.length, 128 - (keyHeight >> 1) - (width >> 1), y, 20);
        }
    }

    /**
     * Draws lines from firstLine up to lineCount of them, stepping y by font height plus 2, and
     * returns the y below the last line drawn. Centred lines are placed within a 128 px width
     * starting at x. With outline set, each non-empty line gets a filled band behind it, two lines
     * tall when another line follows.
     */
    protected static int drawTextLines(Graphics graphics, BitmapFont font, char[][] lines, int x, int y, int width, int firstLine,
            int lineCount, boolean centered, boolean outline) {
        int length = lines.length;
        int drawn = 0;
        while (firstLine < length && drawn < lineCount) {
            int lineX;
            if (centered) {
                lineX = x + (128 - font.stringWidth(lines[firstLine], 0, lines[firstLine].length) >> 1);
            } else {
                lineX = x;
            }
            graphics.setColor(0);
            if (lines[firstLine].length > 0 && outline) {
                int rows = 1;
                if (firstLine < length - 1 && drawn < lineCount - 1) {
                    rows = 2;
                }
                graphics.fillRect(0, y, 128, font.getHeight() * rows);
            }
            font.drawChars(graphics, lines[firstLine], 0, lines[firstLine].length, lineX, y, 20);
            drawn++;
            firstLine++;
            y += font.getHeight() + 2;
        }
        return y;
    }

    /**
     * Handles soft keys outside plain menus. State 3 forwards to handleMenuCommand and state 10 to
     * onModeCommand. State 4 covers the pause menu and its confirmations, and a key not handled on
     * 70 falls through to screen 69.
     */
    public final void applyTarget(BitmapFont list, int menuId, Object key) {
        int state;
        if ((state = currentState()) != 3) {
            if (state == 4) {
                switch (menuId) {
                    case 69:
                        if (key == backLabel) {
                            if (musicPlaying) {
                                stopSound(-1);
                            }
                            popState();
                            return;
                        }
                        return;
                    case 70:
                        if (key == yesLabel) {
                            // Leaving the race: the session is reset, music stopped, the animation
                            // and pause state popped, and the race state replaced with 2. Entering
                            // state 2 from 4, 5 or 6 clears the board and reloads menu text before
                            // the main menu.
                            resetSession();
                            if (musicPlaying) {
                                stopSound(-1);
                            }
                            popAnim();
                            popState();
                            replaceState(2);
                            return;
                        }
                        break;
                    case 71:
                    case 72:
                        {
                            // Yes on either restart confirmation stops music, restarts the race
                            // and pops the pause menu. No on 72 leaves the race like the quit path
                            // and opens the level picker 27. No on 71 returns to screen 69.
                            if (key != yesLabel) {
                                if (menuId != 71) {
                                    resetSession();
                                    popAnim();
                                    popState();
                                    replaceState(2);
                                    goTo(27);
                                    return;
                                }
                                break;
                            }
                            if (musicPlaying) {
                                stopSound(-1);
                            }
                            restartRace(1);
                            popState();
                            return;
                        }
                    default:
                        return;
                }
                goTo(69);
                return;
            }
            if (state == 10) {
                onModeCommand(menuId, key);
                return;
            }
        } else {
            handleMenuCommand(list, menuId, key);
        }
    }

    /**
     * Called on screen ticks in state 3. Screens 4 and 5 flip blinkOn and rebuild. Screen 1 counts
     * down and, at zero, leaves the way the yes or no key on it does.
     */
    public final void onMenuTick(int menuId) {
        if (currentState() == 3) {
            if (menuId == 5) {
                blinkOn = !blinkOn;
                buildMenu(menuId);
                return;
            }
            if (menuId == 4) {
                blinkOn = !blinkOn;
                buildMenu(menuId);
                return;
            }
            if (menuId == 1) {
                count--;
                if (count > 0) {
                    buildMenu(menuId);
                    return;
                }
                if (!stopSound(-1)) {
                    goTo(23);
                    return;
                }
                if (isOnline()) {
                    if (getNickname(false) != null && getNickname(false).length != 0) {
                        goTo(51);
                        return;
                    }
                    openWaitScreen(51, 56);
                    client.requestAccount(this);
                    return;
                }
                goTo(5);
            }
        }
    }

    /**
     * Adds a task to the ring buffer. An empty queue gets a fresh 10-slot buffer and a zeroed
     * total. A full buffer grows by 10 and is unwrapped so the head is at 0. For example, length
     * 10, head 3 and count 10 copy slots 3–9 then 0–2 into a 20-slot array, and the new task goes
     * into slot 10.
     */
    public final void enqueueTask(int task) {
        if (queueCount == 0) {
            taskQueue = new int[10];
            queueHead = 0;
            queueTotal = 0;
        }
        int length = taskQueue.length;
        if (queueCount == length) {
            int[] grown = new int[length + 10];
            int tail = length - queueHead;
            System.arraycopy(taskQueue, queueHead, grown, 0, tail);
            System.arraycopy(taskQueue, 0, grown, tail, queueHead);
            taskQueue = grown;
            length += 10;
            queueHead = 0;
        }
        // The tail slot is head plus count modulo length. For example, head 8, count 3 and length
        // 10 give slot 1.
        int slot = (queueHead + queueCount) % length;
        taskQueue[slot] = task;
        queueCount++;
        queueTotal++;
    }

    /**
     * Acts on a code that task 1 registered. The codes clear text and save, unlock all 16 levels,
     * toggle debugMode, set boostAmount or targetTime, add 5000 to raceTime, or, in gameMode 8,
     * rewrite laps and targets and then call applyRaceState.
     */
    public final void onCheat(String code) {
        if (code.equals("#3000")) {
            text = null;
            save(-1);
            return;
        }
        if (!code.equals("#1983")) {
            if (!code.equals("#1989")) {
                if (code.equals("#7469")) {
                    debugMode = !debugMode;
                    return;
                }
                if (!code.equals("#2769")) {
                    if (code.equals("#6736")) {
                        maxLevel = 15;
                        lastLevel = 15;
                        return;
                    }
                    if (code.equals("#2264")) {
                        boostAmount = 100;
                        return;
                    }
                    if (code.equals("#8463")) {
                        targetTime = 359000;
                        return;
                    }
                } else if (gameMode == 8 && continueMode) {
                    raceTime += 5000;
                    return;
                }
            } else if (gameMode == 8) {
                currentLap = 4;
                lapCount = 4;
                targetTime = 359000;
                targetTimes = recordTimes;
                applyRaceState(0, 0);
            }
        } else if (gameMode == 8) {
            currentLap = 1;
            lapCount = 1;
            targetTime = recordTimes[3] - 1000;
            // Works on a copy of recordTimes so that lowering entry 3 by 1000 does not change the
            // array the record times came from.
            int[] times = new int[recordTimes.length];
            System.arraycopy(recordTimes, 0, times, 0, times.length);
            times[3] -= 1000;
            targetTimes = times;
            applyRaceState(0, 0);
            return;
        }
    }

    /**
     * Updates leftKey after the cursor moves forward. Multi-page screens lose it once ready. The
     * level pickers hide it on a locked level and show confirm on the info row. The sound rows on
     * screens 7 and 69 hide it.
     */
    public final void scrollForward(BitmapFont list, int menuId) {
        if (menuId == 53 && (serverUrl.equals("") || serverUrl.equals("") || serverUrl.equals(""))) {
            goTo(54);
        }
        if ((list.getType() == 9 || menuId == 18 || menuId == 12 || menuId == 14 || menuId == 28 || menuId == 29 || menuId == 25)
                && isReady()) {
            leftKey = null;
        }
        // In continue mode the lock is judged against lastLevel, otherwise against maxLevel, the
        // same rule runAction uses for screens 26 and 27.
        if (menuId != 27 && menuId != 26 || !continueMode) {
            if (menuId != 27 && menuId != 26 || continueMode) {
                if (menuId == 7) {
                    if (list.getCommand() != 1) {
                        leftKey = confirmLabel;
                        return;
                    }
                    leftKey = null;
                    return;
                }
                if (menuId != 69) {
                    return;
                }
                if (list.getCommand() == 6) {
                    leftKey = null;
                    return;
                }
            } else if (list.getCommand() != 15) {
                if (list.getCommand() == 14 && levelIndex > maxLevel) {
                    leftKey = null;
                }
                return;
            }
        } else if (list.getCommand() != 15) {
            if (list.getCommand() == 14 && levelIndex > lastLevel) {
                leftKey = null;
                return;
            }
            return;
        }
        leftKey = confirmLabel;
    }

    /**
     * Mirrors scrollForward for moving back. Multi-page screens get the select key back while
     * pages remain. Screens 7, 26, 27 and 69 set leftKey from the newly selected row.
     */
    public final void scrollBackward(BitmapFont list, int menuId) {
        if (menuId == 54 && (serverUrl.equals("") || serverUrl.equals("") || serverUrl.equals(""))) {
            goTo(53);
        }
        if ((list.getType() == 9 || list.getType() == 2 && (menuId == 25 || menuId == 28 || menuId == 29) || menuId == 18
                || menuId == 12 || menuId == 14) && !isReady()) {
            leftKey = selectLabel;
        }
        if (menuId != 27 && menuId != 26 || !continueMode) {
            if (menuId != 27 && menuId != 26 || continueMode) {
                if (menuId == 7) {
                    if (list.getCommand() == 1) {
                        leftKey = null;
                        return;
                    }
                    leftKey = confirmLabel;
                    return;
                }
                if (menuId != 69) {
                    return;
                }
                if (list.getCommand() == 6) {
                    leftKey = null;
                    return;
                }
            } else if (list.getCommand() != 15) {
                if (list.getCommand() == 14 && levelIndex > maxLevel) {
                    leftKey = null;
                    return;
                }
                return;
            }
        } else if (list.getCommand() != 15) {
            if (list.getCommand() == 14 && levelIndex > lastLevel) {
                leftKey = null;
                return;
            }
            return;
        }
        leftKey = confirmLabel;
    }

    /**
     * Reacts to a state change. Entering state 1 queues every start-up task in dependency order.
     * Loading states 2, 7, 8 and 11 queue string or menu reloads. State 3 chooses its first screen
     * from the state it came from. Race states go to updateState.
     */
    private void onStateChange(int previousState, int newState) {
        switch (newState) {
            case 1:
                // Order matters: task 18 loads the fonts task 1 uses, task 0 loads the strings
                // task 17 needs, and task 4 loads the menu strings and the title image that menus
                // measure.
                enqueueTask(14);
                enqueueTask(18);
                enqueueTask(1);
                enqueueTask(2);
                enqueueTask(19);
                enqueueTask(16);
                enqueueTask(0);
                enqueueTask(15);
                enqueueTask(17);
                enqueueTask(3);
                enqueueTask(4);
                break;
            case 2:
            case 11:
                // Coming from a race or pause state, the board and session are cleared before the
                // menu text reloads. Both soft keys are blanked during loading.
                if (previousState == 4 || previousState == 5 || previousState == 6) {
                    clearBoard();
                    resetSession();
                }
                leftKey = null;
                rightKey = null;
                enqueueTask(4);
                return;
            case 3:
                if (previousState != 2) {
                    if (previousState != 1) {
                        if (previousState != 7) {
                            if (previousState == 8) {
                                goTo(1);
                                return;
                            }
                            if (previousState == 9) {
                                goTo(suspendedScreen);
                                return;
                            }
                            break;
                        }
                        goTo(7);
                        return;
                    }
                    // After start-up, an unset language (-1) opens the language list 0, and
                    // otherwise the countdown screen 1. Coming from 2 opens the main menu, from 7
                    // the options, from 8 screen 1, and from 9 the screen saved by onSuspend.
                    if (language == -1) {
                        goTo(0);
                        return;
                    }
                    goTo(1);
                    return;
                }
                goTo(6);
                return;
            case 4:
                if (previousState != 5 && previousState != 6) {
                    break;
                }
                if (previousState == 5) {
                    // Entering pause from the race resets the view first. From either 5 or 6 it
                    // opens the pause menu 69.
                    resetView();
                }
                goTo(69);
                return;
            case 6:
                // Intentionally falls through to the updateState call shared with states 5 and 10.
                splashImage = null;
                licenseImage = null;
            case 5:
            case 10:
                updateState(newState, previousState);
                return;
            case 7:
            case 8:
                enqueueTask(0);
                enqueueTask(4);
                return;
            case 9:
                // Entering state 9 shows screen 3, which createScreen builds as the fixed suspend
                // notice for this state.
                goTo(3);
                return;
            default:
                break;
        }
    }

    /**
     * Maps key codes 14 to 18 to 5, 2, 8, 4 and 6, and returns -1 for other codes. The mapping is
     * turned off on the text-entry screens 22, 53 and 54 in state 3 and on screen 48 in state 10.
     */
    public final int aliasKey(int keyCode) {
        int state;
        if ((state = currentState()) == 3 && screenId != 22 && screenId != 54 && screenId != 53
                || state == 10 && screenId != 48 || state != 3 && state != 10) {
            switch (keyCode) {
                case 14:
                    return 5;
                case 15:
                    return 2;
                case 16:
                    return 8;
                case 17:
                    return 4;
                case 18:
                    return 6;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Builds the two-row list on 15 or 73 and the option screens 16 and 17. backTo sets where back
     * leads, so the same lists serve the main menu (6 and 15) and the pause menu (69 and 73).
     */
    protected final BitmapFont buildListMenu(int menuId, int backTo) {
        switch (menuId) {
            case 15:
            case 73:
                {
                    beginMenu(menuId, 1, getString(9, strings, 0), -2, backTo, confirmLabel, backLabel, largeFont);
                    addItem(menuId, 0, getString(23, strings, 0), null, 16, smallFont);
                    addItem(menuId, 1, getString(22, strings, 0), null, 17, smallFont);
                    return finishMenu();
                }
            case 16:
                return buildOptionMenu(menuId, 9, backTo, strings, 0, 24, null, getString(23, strings, 0));
            case 17:
                {
                    char[][] values = new char[2][];
                    // pauseLabel fills the first of two substitution values, and the second stays
                    // null.
                    values[0] = (char[]) pauseLabel;
                    return buildOptionMenu(menuId, 9, backTo, strings, 0, 39, values, getString(22, strings, 0));
                }
            default:
                return null;
        }
    }

    /**
     * Builds a one-row text screen of type 9 from any string table, whatever type value the caller
     * passes. Only screens 16, 17 and 18 get a back key.
     */
    private BitmapFont buildOptionMenu(int menuId, int type, int backTo, char[][] table, int tableIndex, int textId,
            char[][] values, char[] title) {
        Object back = null;
        if (menuId == 16 || menuId == 17 || menuId == 18) {
            back = backLabel;
        }
        beginMenu(menuId, 9, title, -2, backTo, selectLabel, back, largeFont);
        addItem(menuId, 0, getString(textId, table, tableIndex), values, -1, smallFont);
        return finishMenu();
    }

    /**
     * The back key and target depend on waitReturn: 0 gives no key and target -3, and anything
     * else gives the menu key with target -1. The 60 s timeout leads to onMenuTimeout, which
     * routes on waitRequest.
     */
    protected final BitmapFont buildWaitMenu() {
        int backTarget;
        if (waitReturn == 0) {
            backTarget = -3;
        } else {
            backTarget = -1;
        }
        Object back;
        if (waitReturn == 0) {
            back = null;
        } else {
            back = menuLabel;
        }
        beginMenu(50, 13, null, -3, backTarget, null, back, largeFont);
        addItem(50, 0, getString(13, strings, 0), null, -1, smallFont);
        BitmapFont built = finishMenu();
        built.setTimeout(60000);
        return built;
    }

    /**
     * Lists the local high scores with one-based ranks and raw values. The row count comes from
     * countScores, so empty slots are left out.
     */
    private BitmapFont buildHighScoreMenu(int menuId, Object left, int selectTarget, Object right, int backTo) {
        beginMenu(menuId, 7, getString(178, menuText, 1), -2, backTo, left, right, largeFont);
        int scoreCount = countScores();
        for (int rank = 0; rank < scoreCount; rank++) {
            addItem(menuId, rank + 1, formatScoreLine(rank + 1, scoreNames[rank], scoreValues[rank], false), null, -1, smallFont);
        }
        return finishMenu();
    }

    /**
     * Builds a rank line as rank, string 41, a space, the name, string 40 and then the score or a
     * formatted time. Names longer than 12 chars are cut to 12 and string 25 is added. paintMenu
     * splits the line back at string 40's first char to align the two parts.
     */
    protected final char[] formatScoreLine(int rank, char[] name, int score, boolean asTime) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(rank);
        buffer.append(getString(41, strings, 0));
        buffer.append(" ");
        if (name.length > 12) {
            StringBuffer shortened = new StringBuffer();
            shortened.append(name, 0, 12);
            shortened.append(getString(25, strings, 0));
            name = shortened.toString().toCharArray();
        }
        buffer.append(name);
        buffer.append(getString(40, strings, 0));
        if (asTime) {
            buffer.append(GameBaseScreen.formatTime(score, timeFormat, false));
        } else {
            buffer.append(score);
        }
        return buffer.toString().toCharArray();
    }

    /**
     * Finds the place for a time in a level's ascending table, treating 0 as an empty slot. Ties
     * go after existing entries. With insert set it shifts later entries down and drops the last
     * one. It returns the one-based rank, or -1 when no slot takes the time. For example, [100,
     * 200, 0] and 150 give [100, 150, 200] and rank 2.
     */
    public final int insertRank(int level, char[] name, int time, boolean insert) {
        int[] scores = this.rankScores[level];
        int position = 0;
        char[][] names = this.rankNames[level];
        int length = scores.length;
        while (position < length) {
            if (time >= scores[position] && scores[position] != 0) {
                position++;
                continue;
            }
            if (insert) {
                int moved = length - position - 1;
                System.arraycopy(names, position, names, position + 1, moved);
                System.arraycopy(scores, position, scores, position + 1, moved);
                names[position] = name;
                scores[position] = time;
            }
            return position + 1;
        }
        return -1;
    }

    /**
     * Places a score in the descending table, with ties after existing entries. It shifts later
     * entries down, drops the last one, and returns the one-based rank or -1. A score of 0 or less
     * never passes an empty slot holding 0, so it returns -1 unless a negative value sits later in
     * the table.
     */
    public final int insertScore(char[] name, int score) {
        int position = 0;
        while (position < scoreValues.length) {
            if (score <= scoreValues[position]) {
                position++;
                continue;
            }
            System.arraycopy(scoreNames, position, scoreNames, position + 1, scoreNames.length - position - 1);
            System.arraycopy(scoreValues, position, scoreValues, position + 1, scoreValues.length - position - 1);
            scoreNames[position] = name;
            scoreValues[position] = score;
            return position + 1;
        }
        return -1;
    }

    /**
     * Counts names from the start up to the first null, at most 10. A gap in the middle hides
     * every entry after it.
     */
    public final int countScores() {
        int count;
        for (count = 0; count < 10 && scoreNames[count] != null; count++) {}
        return count;
    }

    /**
     * Handles the MIDlet being suspended. In state 6 it sets pauseRequested, and during a race it
     * pauses the game. On screens 1, 4 and 5 it saves the screen and pushes state 9, which returns
     * there on the next select. Other cases do nothing.
     */
    public final void onSuspend() {
        int state;
        if ((state = currentState()) != 6) {
            if (state == 5) {
                pauseGame();
            } else if (state == 3 && (screenId == 5 || screenId == 4 || screenId == 1)) {
                suspendedScreen = screenId;
                pushState(9);
                return;
            }
            return;
        }
        pauseRequested = true;
    }

    public RallyGameScreen() {
        // Creates the ten-slot state stack with state 0 in the base slot, which is what makes the
        // first tick start the logo and loading sequence.
        stateStack = new int[10];
        stackTop = 0;
        if (worker == null) {
            BitmapFont loader = new BitmapFont(this);
            worker = new Thread(loader);
            worker.setPriority(10);
            worker.start();
        }
    }

    // Loading progress in 1/4096 steps, or -4096 when nothing was queued
    private int getProgress() {
        if (queueTotal != 0) {
            // The done count is shifted before dividing so the result keeps a 0–4096 scale. For
            // example, 7 of 11 tasks done gives (7 << 12) / 11 = 2606, and all done gives 4096
            // until tick clears queueTotal.
            return (queueTotal - queueCount << 12) / queueTotal;
        }
        return -4096;
    }

    public final int drawTitleImage(Graphics graphics, int offset) {
        // Returns the space the title takes, its height plus 2, or 0 when no title is loaded yet.
        if (titleImage != null) {
            graphics.drawImage(titleImage, offset, offset, 20);
            return titleImage.getHeight() + 2;
        }
        return 0;
    }

    /**
     * Wraps text to a width that depends on the list type. Text pages get 123 px, tables 123 minus
     * one font height, and other lists 123 minus two. For example, an 8 px font gives 123, 115 or
     * 107.
     */
    public final char[][] wrapText(char[] text, char[][] values, int type, BitmapFont font) {
        switch (type) {
            case 2:
            case 9:
            case 12:
            case 13:
                return GameSession.wrapLines(font, text, 123, values);
            case 7:
            case 11:
                return GameSession.wrapLines(font, text, 123 - font.getHeight(), values);
            default:
                return GameSession.wrapLines(font, text, 123 - (font.getHeight() << 1), values);
        }
    }

    // Packs up to ten ints as two chars each, high half first
    protected final String packIntsToString(int[] values) {
        if (values != null && values.length != 0) {
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < values.length && index < 10; index++) {
                int value = values[index];
                // Writes the high 16 bits and then the low 16 bits as chars. For example, 70000
                // becomes chars 1 and 4464, and -1 becomes two chars of 65535, which decode back
                // to -1. Entries past the tenth are ignored.
                buffer.append((char) (value >> 16));
                buffer.append((char) value);
            }
            return buffer.toString();
        }
        return "";
    }

    public final char[][] wrap(char[] text, char[][] values, BitmapFont font) {
        // Always wraps to 103 px and ignores the given values.
        return GameSession.wrapLines(font, text, 103, null);
    }

    public final void onInputChanged() {
        // Rebuilds the current screen so that a changed input field and its soft keys are shown
        // again.
        goTo(screenId);
    }

    protected final void resetMenuState() {
        // Dropping menuText means task 4 must reload it before any menu is built again.
        menuText = null;
        resetSession();
    }

    public final int currentState() {
        return stateStack[stackTop];
    }

    public final int popState() {
        // Popping also sets the left key to pauseLabel, clears the right key and resets the view
        // before onStateChange runs.
        leftKey = pauseLabel;
        rightKey = null;
        resetView();
        // The arguments are evaluated left to right, so the old top is read before --stackTop and
        // onStateChange receives (old, new).
        onStateChange(stateStack[stackTop], stateStack[--stackTop]);
        return stateStack[stackTop];
    }

    public final void pushState(int state) {
        // No bounds check is made. The ten-slot stack throws once more than nine states sit above
        // the base.
        int previous = stateStack[stackTop];
        stackTop++;
        stateStack[stackTop] = state;
        onStateChange(previous, state);
    }

    public final void replaceState(int state) {
        // Replaces the top state in place, so the stack depth does not change. onStateChange still
        // gets the old and new state.
        int previous = stateStack[stackTop];
        stateStack[stackTop] = state;
        onStateChange(previous, state);
    }

    public final void writeSecondary(DataOutputStream stream) throws IOException {
        // Must match readSecondary's order: the sound flag, then the language.
        stream.writeBoolean(soundEnabled);
        stream.writeInt(language);
    }

    public final void readSecondary(DataInputStream stream) throws IOException {
        setSound(stream.readBoolean());
        setLanguage(stream.readInt());
    }

    protected final void openWaitScreen(int request, int returnScreen) {
        // Any request that shows the wait screen should go through here so that onMenuTimeout and
        // the menu key know which request is pending and where to return.
        waitRequest = request;
        waitReturn = returnScreen;
        goTo(50);
    }

    public final void cleanup() {
        // Saves to slot -1 and stops all sound.
        save(-1);
        stopSound(-1);
    }

    public final int getTitleOffset() {
        // Four tenths of the title height, rounded down. For example, a 20 px title gives 8.
        return (titleImage.getHeight() << 2) / 10;
    }

    private int getHeaderHeight() {
        // Title height plus the offset above and below it. For example, 20 + 2 × 8 = 36.
        return titleImage.getHeight() + (getTitleOffset() << 1);
    }

    protected final int getWaitReturn() {
        return waitReturn;
    }

    public final int getDigitWidth() {
        return digitWidth;
    }

    protected final int getWaitRequest() {
        return waitRequest;
    }

    public final int getColonWidth() {
        return colonWidth;
    }

    public final int getDotWidth() {
        return dotWidth;
    }

    protected final BitmapFont getSmallFont() {
        return smallFont;
    }

    protected final BitmapFont getLargeFont() {
        return largeFont;
    }

    protected final Object getNoLabel() {
        return noLabel;
    }

    protected final Object getDeleteLabel() {
        return deleteLabel;
    }

    protected final Object getMenuLabel() {
        return menuLabel;
    }

    protected final Object getYesLabel() {
        return yesLabel;
    }

    protected final Object getSelectLabel() {
        return selectLabel;
    }

    protected final Object getPauseLabel() {
        return pauseLabel;
    }

    protected final Object getBackLabel() {
        return backLabel;
    }

    protected final char[] getPlayerName() {
        return playerName;
    }

    protected final char[][] getStrings() {
        return strings;
    }

    protected final Random getRandom() {
        return random;
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
    }

    protected final char[] concat(char[] first, char[] second) {
        // Returns a new array of both lengths added, with the first array's chars followed by the
        // second's.
        char[] joined = new char[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public final boolean save(int slot) {
        // While online with offlineMode set, nothing is written and true is returned. Otherwise
        // the result of writeRecords is returned.
        if (isOnline() && offlineMode) {
            return true;
        }
        return writeRecords(slot);
    }
}
