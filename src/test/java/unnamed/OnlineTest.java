/*
 * Drives the game's online screens end to end against an in-memory score server on a local port.
 * Before the class runs, a copy of jad/online.jad is written with that port. The score URL read
 * from that copy serves both the game and post, which sends calls as another phone. Before each
 * test a new server is seeded with PAT's best times on rallies 0 and 1. Each test then walks the
 * menus by key presses and screen ids, checking what the server's answers put on screen and into
 * the game's fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MenuTest.choose;
import static unnamed.MenuTest.typeName;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.RallyServer;

/** The online jobs against the stand-in score server, played through the running MIDlet. */
public class OnlineTest {
    /**
     * Path of the rewritten JAD that start and restart load.
     */
    static String jad;
    /**
     * The SCORESERVERURL value, read after the port is rewritten, so it already points at port.
     */
    static String url;
    static int port;
    RallyServer server;
    /**
     * The same list is handed to each new server, and a test adds to it while the server runs; the
     * recommend item depends on the server seeing that later addition.
     */
    final ArrayList<String> recommended = new ArrayList<String>();

    /** online.jad with the server on a free port. */
    @BeforeClass
    public static void writeJad() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind that port in startServer.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        File file = File.createTempFile("online", ".jad");
        file.deleteOnExit();
        PrintWriter out = new PrintWriter(file, "UTF-8");
        for (String line : Files.readAllLines(new File("jad/online.jad").toPath())) {
            // The replacement comes before the SCORESERVERURL check, which is why url carries the
            // new port.
            line = line.replace(":8765/", ":" + port + "/");
            if (line.startsWith("SCORESERVERURL:")) {
                // Only the first colon splits key from value, so any colons inside the URL stay in
                // url.
                url = line.substring(line.indexOf(':') + 1).trim();
            }
            out.println(line);
        }
        out.close();
        jad = file.getPath();
    }

    /** A fresh server where PAT, from another phone, holds the best times of rallies 0 and 1. */
    @Before
    public void startServer() throws Exception {
        // A new server per test, so accounts, records and ratings from one test never reach the
        // next.
        server = new RallyServer(port, recommended);
        // PAT logs in from phone id PAT with an empty password, so a login of that name from the
        // game's phone is refused whatever password is typed.
        post("PAT", "M7Login", "PAT", "");
        // Times 80000 and 70000 put PAT first on both rallies, which later gives PAT 20 points (10
        // per first place) in the overall table.
        post("PAT", "M7SubmitScore", 0, record(80000), "PAT");
        post("PAT", "M7SubmitScore", 1, record(70000), "PAT");
    }

    @After
    public void stopServer() {
        // Tests that call stopServer themselves leave server null, so this skips a second stop.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Sends a call as another phone; returns the answer's code. */
    static int post(String phone, String call, Object... args) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // The version field, always 1 here, comes before the phone id and the call name.
        out.writeInt(1);
        out.writeUTF(phone);
        out.writeUTF(call);
        for (Object arg : args) {
            // Integers go out with writeInt and every other argument is cast to String for
            // writeUTF, so arguments must follow the call's order and types, e.g. rally index,
            // record, name for M7SubmitScore.
            if (arg instanceof Integer) {
                out.writeInt((Integer) arg);
            } else {
                out.writeUTF((String) arg);
            }
        }
        // Only the leading result code is read; any text or list after it in the answer is left
        // unread.
        return new DataInputStream(connection.getInputStream()).readInt();
    }

    /** A packed record: three split times and the time, two chars each, high half first. */
    static String record(int time) {
        // The split times sit at a quarter, a half and three quarters of the finish time; for
        // 80000 the four values are 20000, 40000, 60000 and 80000.
        int[] values = {time / 4, time / 2, time * 3 / 4, time};
        StringBuffer buffer = new StringBuffer();
        for (int value : values) {
            // The char cast keeps the low 16 bits, so 80000 (0x13880) becomes the chars 0x0001 and
            // 0x3880, and every record is eight chars long.
            buffer.append((char) (value >> 16)).append((char) value);
        }
        return buffer.toString();
    }

    /** A clean phone through language and sound (off) to the first online screen. */
    static RallyGameScreen startClean() throws Exception {
        RallyGameScreen game = start(jad, true);
        press(FIRE);
        show(1);
        press(SOFT_RIGHT);
        return game;
    }

    /** Restarts the phone and plays online as the known nickname, to the main menu. */
    static RallyGameScreen toMainMenu() throws Exception {
        RallyGameScreen game = restart();
        press(SOFT_RIGHT);
        // Screen 51 lists the nickname the server holds for this phone, and FIRE plays online with
        // it.
        show(51);
        press(FIRE);
        show(5);
        // Screen 5 follows both the online and the offline choice; two FIRE presses then reach the
        // main menu, 6.
        press(FIRE);
        press(FIRE);
        show(6);
        return game;
    }

    /** The online menu of a phone with no career. */
    static RallyGameScreen toOnlineMenu() throws Exception {
        RallyGameScreen game = toMainMenu();
        // The third main-menu item leads to the online menu, 65.
        choose(2);
        show(65);
        return game;
    }

    /** Waits for a menu screen and for its build to end. */
    static void show(int screenId) throws Exception {
        // State 3 is passed for every screen here; race, results and pause screens are awaited
        // with waitForScreen and their own states directly.
        waitForScreen(3, screenId);
    }

    @Test
    public void startFetchesTheNicknameOrOffersLoginAndPlaysOnlineOrOffline() throws Exception {
        RallyGameScreen game = startClean();
        // With no account for this phone, the start offers login at 52; its second item plays
        // offline.
        show(52);
        choose(1);
        show(5);
        assertTrue(game.offlineMode);

        // Logging in through the game's own client, outside the screens, binds JAM to the phone
        // the game uses, so after restart the nickname fetch finds it and 51 offers it.
        assertTrue(RecommendClient.login("JAM", null, new StringBuffer()) > 0);
        game = restart();
        press(SOFT_RIGHT);
        show(51);
        assertTrue(items().contains("JAM"));
        press(FIRE);
        show(5);
        assertFalse(game.offlineMode);
    }

    @Test
    public void loginShowsTheServersErrorThenWelcomesAndIsKept() throws Exception {
        startClean();
        show(52);
        choose(0);
        show(53);
        // The name keys end at PAT, which the seeded account holds, so the password typed next
        // cannot match and the server's refusal is shown at 55.
        typeName("7 2 8");
        press(SOFT_LEFT);
        show(54);
        typeName("1 2");
        press(SOFT_LEFT);
        show(55);
        assertTrue(items(), items().contains("PAT is taken"));
        press(FIRE);
        show(53);
        // SOFT_RIGHT and then key 3 change the last letter, giving the free name PAD, which is
        // welcomed at 57.
        press(SOFT_RIGHT);
        typeName("3");
        press(SOFT_LEFT);
        show(54);
        press(SOFT_LEFT);
        show(57);
        assertTrue(items(), items().contains("Welcome, PAD"));

        // After restart, 51 shows PAD, so the name taken at login is kept across runs.
        restart();
        press(SOFT_RIGHT);
        show(51);
        assertTrue(items().contains("PAD"));
    }

    @Test
    public void onlineMenuShowsTheListsTakesARatingAndRecommends() throws Exception {
        startClean();
        show(52);
        RecommendClient.login("ADAM", null, new StringBuffer());
        // ADAM's 90000 on rally 0 is slower than PAT's 80000, so the submit answers rank 2.
        assertEquals(2, RecommendClient.submitScore(0, record(90000), "ADAM", new StringBuffer()));
        RallyGameScreen game = toOnlineMenu();

        choose(1);
        show(63);
        press(FIRE);
        show(64);
        String list = items();
        // PAT's faster time must be listed before ADAM's.
        assertTrue(list, list.indexOf("PAT") >= 0 && list.indexOf("PAT") < list.indexOf("ADAM"));
        assertEquals(2, game.response.ownRank);
        assertEquals("Your rank: 2", new String(game.footerLines[0]));
        // The first line of the rally list carries PAT's packed record exactly as it was sent.
        assertEquals(record(80000), game.response.lines[0]);
        press(SOFT_LEFT);
        show(63);
        press(SOFT_RIGHT);
        show(65);

        choose(0);
        show(62);
        // In the overall points PAT has 10 for each of two first places, 20 in all, while ADAM has
        // 9 for one second place, so ADAM is again rank 2.
        assertTrue(items(), items().contains("PAT") && items().contains("20"));
        assertEquals(2, game.response.ownRank);
        assertEquals("Your rank: 2", new String(game.footerLines[0]));
        press(SOFT_LEFT);
        show(65);

        choose(2);
        show(58);
        // Choosing a rating leads to 59, and FIRE returns to the online menu.
        choose(2);
        show(59);
        press(FIRE);
        show(65);

        // With the recommended list empty, the recommend item leads to 67; after rally2 is added,
        // the same item leads to 66.
        choose(3);
        show(67);
        press(FIRE);
        show(65);
        recommended.add("rally2");
        choose(3);
        show(66);
    }

    @Test
    public void recordsAreDownloadedRacedAndTheTimeIsUploaded() throws Exception {
        startClean();
        show(52);
        RecommendClient.login("ADAM", null, new StringBuffer());
        RallyGameScreen game = toMainMenu();
        choose(0);
        show(24);
        MenuTest.code("#6736");
        press(SOFT_LEFT);
        show(26);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        show(30);
        choose(1);
        show(81);
        assertEquals(new String(game.getString(231, game.menuText, 1)), items().trim());
        press(SOFT_LEFT);
        RaceTest.waitForState(5);
        assertFalse(game.showingLevel);
        // Ends the running game before the second part restarts the phone.
        GameMidlet.instance.destroyApp(true);

        game = toMainMenu();
        choose(0);
        show(27);
        press(RIGHT);
        assertEquals(0, game.levelIndex);
        press(FIRE);
        show(31);
        choose(2);
        show(82);
        // The third item on 31 downloads rally 0's best record, so its finish time, index 3, is
        // PAT's 80000.
        assertEquals(80000, game.currentLevel[3]);
        press(SOFT_RIGHT);
        show(31);
        choose(1);
        show(82);
        press(SOFT_LEFT);
        RaceTest.startOneLapRace();
        // Racing the download makes PAT's 80000 the target, and the one-lap code then takes 1000
        // off, just as 24000 becomes 23000 in RaceTest.
        assertEquals(80000 - 1000, game.targetTime);
        assertTrue(drive(600));
        waitForScreen(10, 40);
        // The results screen 40 may need more than one FIRE before it moves on.
        while (screen().screenId == 40) {
            press(FIRE);
        }
        waitForScreen(10, 78);
        // The upload's answer is shown at 78; ADAM's time beat 80000, hence 1st.
        assertTrue(items(), items().contains("1st"));
        RecommendClient table = new RecommendClient();
        // A fresh download of rally0 through the game's client shows ADAM first with exactly the
        // time raced, so the upload was stored as the best.
        assertTrue(table.load(RecommendClient.openDownload(0, 1, "rally0")) > 0);
        assertEquals("ADAM", table.itemNames[0]);
        assertEquals(game.raceTime, table.itemValues[0]);
    }

    @Test
    public void waitScreenCancelReturnsAndTimeOutLandsPerRequest() throws Exception {
        startClean();
        show(52);
        RecommendClient.login("MAG", null, new StringBuffer());
        toOnlineMenu();
        choose(1);
        show(63);
        // The server is stopped and a bare socket bound on the same host and port; it queues
        // connections but never answers, so the request hangs on the wait screen 50.
        stopServer();
        ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName(new URL(url).getHost()));
        try {
            press(FIRE);
            show(50);
            // SOFT_RIGHT cancels the wait and returns to the screen the request came from.
            press(SOFT_RIGHT);
            show(63);
            press(FIRE);
            show(50);
            // Shortening the wait screen's timeout to 300 lets the hanging request time out,
            // landing on this request's error screen, 61.
            screen().currentScreen.setTimeout(300);
            show(61);
        } finally {
            // Closing in finally frees the port even when a screen never appears.
            silent.close();
        }
    }

    @Test
    public void serverDownShowsTheErrorScreensAndTheGameGoesOn() throws Exception {
        // Stopped before the phone starts, so even the nickname fetch fails and 56 is shown; each
        // online item then shows its error screen and returns to 65, and the game stays usable.
        stopServer();
        startClean();
        show(56);
        press(FIRE);
        show(5);
        press(FIRE);
        press(FIRE);
        show(6);
        choose(2);
        show(65);
        choose(1);
        show(63);
        press(FIRE);
        show(61);
        press(FIRE);
        show(65);
        choose(2);
        show(58);
        press(FIRE);
        show(60);
        press(FIRE);
        show(65);
        press(SOFT_RIGHT);
        show(6);
    }
}
