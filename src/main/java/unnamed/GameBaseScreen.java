package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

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
    boolean pauseRequested;
    boolean musicPlaying;

    /** A stage segment's length; the camera sees DRAWN of them. */
    private static final int SEGMENT = 8192;
    private static final int DRAWN = 40;
    /** Half the road's width, and how far from its middle the fences stand. */
    private static final int ROAD = 12288;
    private static final int FENCE = 26624;
    /** The camera stands this far behind the car and this high. */
    private static final int CAMERA_BACK = 24576;
    private static final int CAMERA_HEIGHT = 16384;
    private static final int[] CAR_SIZE = {5734, 4096};
    private static final int[] OBJECT_SIZE = {4096, 4096};
    /** Per surface (gravel, tarmac, snow, sand): road, grass, darker grass, sky. */
    private static final int[][] COLORS = {{9071176, 3111471, 2582567, 8956671}, {6316128, 3836474, 3110959, 10075135}, {13158616, 15790328, 14541038, 11583704}, {13148256, 14725232, 13672544, 16767120}};
    private static final int[] CAR_COLORS = {13369344, 2245802, 16763904, 3381555, 15658734, 10027161};
    /** Per car: top speed, acceleration, braking, grip, steering, boost; per rally: surface, objects, target time, sections. */
    private int[][] cars;
    private int[][] stages;
    /** The lap: each segment's curve and height, and the roadside object's x (odd: a tree, even: a rock, 0: none). */
    private int[] curves;
    private int[] heights;
    int[] objects;
    private int lapLength;
    /** The car: its place across the road and along the lap, its angle to the road and its speed. */
    int carX;
    int carZ;
    int yaw;
    int speed;
    private int displaySpeed;
    private int turn;
    private int countdown;
    private int lapStart;
    private int bestLap;
    private int[] splitTimes = new int[3];
    private int nextSplit;
    private int gap;
    private int gapTicks;
    private final int[] origin = new int[3];
    /** The finished race: its times, and what it won. */
    int[] result;
    private boolean beaten;
    private boolean newRecord;
    private boolean unlocked;
    private int rank;
    private int points;
    private int bonus;
    private int resultStep;
    /** Screen points of the segments' near edges: road middle, half width, height. */
    private final int[] edgeX = new int[DRAWN + 1];
    private final int[] edgeWidth = new int[DRAWN + 1];
    private final int[] edgeY = new int[DRAWN + 1];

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
        carSetup = new short[6];
        resetRecords();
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
    final boolean writeRecords(int slot) {
        return savePrimary(slot);
    }

    protected final int rallyIndex() {
        return levelIndex;
    }

    /** A race is under way, so the title screens go back to it. */
    protected final boolean hasSavedRace() {
        return gameMode == 8;
    }

    /** Loading tasks: 19 reads the cars and rallies once; 5 to 8 set up a race. */
    protected final void loadResource(int task) {
        switch (task) {
            case 19:
                loadTables();
                break;
            case 5:
                buildStage();
                break;
            case 6:
                placeScenery();
                break;
            case 7:
                carSetup = new short[6];
                for (int i = 0; i < 6; i++) {
                    carSetup[i] = (short) cars[menuCursor][i];
                }
                break;
            case 8:
                {
                    int target = stages[levelIndex][2];
                    int[] splits = {target >> 2, target >> 1, target * 3 >> 2, target};
                    targetTimes = showingLevel ? currentLevel : splits;
                    recordTimes = showingLevel ? currentLevel : levelStats[levelIndex][3] != 0 ? levelStats[levelIndex] : splits;
                    targetTime = targetTimes[3];
                    lapCount = 4;
                    restartRace(1);
                    break;
                }
            default:
                break;
        }
    }

    private void loadTables() {
        StringBuffer text = new StringBuffer();
        try {
            DataInputStream in = BitmapFont.openResource("/rally.txt");
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
        }
        Vector carList = new Vector();
        Vector stageList = new Vector();
        String all = text.toString();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end == -1) {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("car ") || line.startsWith("stage ")) {
                (line.startsWith("car ") ? carList : stageList).addElement(numbers(line));
            }
        }
        cars = new int[carList.size()][];
        carList.copyInto(cars);
        stages = new int[stageList.size()][];
        stageList.copyInto(stages);
    }

    /** The numbers after the line's first word. */
    private static int[] numbers(String line) {
        Vector values = new Vector();
        int i = line.indexOf(' ');
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = i;
            while (end < line.length() && line.charAt(end) != ' ') {
                end++;
            }
            if (end > i) {
                values.addElement(new Integer(Integer.parseInt(line.substring(i, end))));
            }
            i = end;
        }
        int[] result = new int[values.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = ((Integer) values.elementAt(j)).intValue();
        }
        return result;
    }

    /** One lap of the rally: each section's segments share its curve and rise over a hill and back. */
    private void buildStage() {
        int[] stage = stages[levelIndex];
        int count = 0;
        for (int i = 3; i < stage.length; i += 3) {
            count += stage[i];
        }
        curves = new int[count];
        heights = new int[count];
        int segment = 0;
        for (int i = 3; i < stage.length; i += 3) {
            for (int j = 0; j < stage[i]; j++, segment++) {
                curves[segment] = stage[i + 1] * 4096 / 1000;
                heights[segment] = mul(stage[i + 2] * 4096 / 10, sin(12867 * j / stage[i]));
            }
        }
        lapLength = count * SEGMENT;
    }

    /** Trees (odd) and rocks (even) beside the road, at random. */
    private void placeScenery() {
        objects = new int[curves.length];
        int density = stages[levelIndex][1];
        for (int i = 8; i < objects.length; i++) {
            if (getRandom().nextInt(100) < density) {
                int x = ROAD + 6144 + getRandom().nextInt(FENCE - ROAD - 8192);
                objects[i] = (getRandom().nextInt(2) == 0 ? -x : x) & ~1 | getRandom().nextInt(2);
            }
        }
    }

    /**
     * Loading (6) queues the race's tasks and picks the next tip; racing (5) starts or goes on;
     * the results (10) follow a finished race.
     */
    protected final void updateState(int newState, int previous) {
        if (newState == 6) {
            resetMenuState();
            RallyGameScreen.tipIndex = (RallyGameScreen.tipIndex + 1) % 13;
            enqueueTask(5);
            enqueueTask(6);
            enqueueTask(7);
            enqueueTask(8);
        } else if (newState == 5) {
            leftKey = getPauseLabel();
            rightKey = null;
            if (previous == 6) {
                gameMode = 8;
                if (pauseRequested) {
                    pauseRequested = false;
                    pauseGame();
                }
            }
        } else if (newState == 10) {
            resultStep = 0;
            nextResult();
        }
    }

    /** One tick of the race: the keys, the car, the laps and splits, and the camera. */
    protected final void updateGame(int delta) {
        if (isHeld(21) || isHeld(22)) {
            pauseGame();
            return;
        }
        if (gapTicks > 0) {
            gapTicks--;
        }
        turn = 0;
        if (countdown > 0) {
            if (countdown % 10 == 0) {
                playClip(8);
            }
            if (--countdown == 0) {
                playClip(7);
            }
        } else {
            drive(delta);
        }
        origin[0] = carX;
        tickCamera();
    }

    private void drive(int delta) {
        int segment = carZ / SEGMENT;
        int top = carSetup[0] * 4096 / 100;
        boolean boosting = wasHeld(14) && boostAmount > 0;
        if (boosting) {
            top += carSetup[5] * 4096 / 100;
            boostAmount -= 2;
        }
        boolean offRoad = Math.abs(carX) > ROAD;
        if (offRoad) {
            top = top * 3 / 5;
        }
        if (wasHeld(15) || boosting) {
            speed += carSetup[1] * 4096 / 100;
        } else if (wasHeld(16)) {
            speed -= carSetup[2] * 4096 / 100;
        } else {
            speed -= carSetup[1] * 4096 / 300;
        }
        speed = Math.max(0, speed > top ? Math.max(top, speed - carSetup[2] * 4096 / 100) : speed);
        if (!offRoad && !boosting && speed > top * 9 / 10 && boostAmount < 100 && raceTime % 400 == 0) {
            boostAmount++;
        }
        // The road turns under the car, which steers against it; grip lets go of the slide.
        turn = mul(div(curves[segment], SEGMENT), speed);
        int steer = (wasHeld(18) ? 1 : 0) - (wasHeld(17) ? 1 : 0);
        int rate = carSetup[4] * 4096 / 1000;
        yaw += steer * (rate - mul(rate, div(speed * (100 - carSetup[3]) / 200, carSetup[0] * 4096 / 100 + 1))) - turn;
        if (steer == 0) {
            yaw -= yaw * carSetup[3] / 400;
        }
        yaw = Math.max(-2048, Math.min(2048, yaw));
        // The car's box and the objects' boxes are swept across the road (x) and along it (z).
        int[] from = {carX - (CAR_SIZE[0] >> 1), carZ};
        int[] to = {from[0] + mul(speed, sin(yaw)), carZ + mul(speed, cos(yaw))};
        int[] moved = subtract2(to, from, new int[2]);
        displaySpeed = sqrt(mul(moved[0], moved[0]) + mul(moved[1], moved[1]));
        for (int i = segment + 1; i <= segment + 2; i++) {
            int object = objects[i % objects.length];
            if (object != 0) {
                int[] box = {(object >> 1 << 1) - (OBJECT_SIZE[0] >> 1), i * SEGMENT};
                int time = collisionTime(to, from, CAR_SIZE, box, box, OBJECT_SIZE);
                if (time >= 0) {
                    // The hit stops the move along the road and keeps the move across it.
                    to[1] = from[1] + mul(moved[1], time);
                    speed >>= 2;
                    shake = 40960;
                }
            }
        }
        carX = to[0] + (CAR_SIZE[0] >> 1);
        carZ = to[1];
        if (Math.abs(carX) > FENCE) {
            carX = carX > 0 ? FENCE : -FENCE;
            yaw = 0;
            speed = speed * 2 / 3;
            shake = 16384;
        }
        raceTime += delta;
        if (carZ >= lapLength) {
            carZ -= lapLength;
            int lap = raceTime - lapStart;
            bestLap = bestLap == 0 ? lap : Math.min(bestLap, lap);
            lapStart = raceTime;
            if (++currentLap > lapCount) {
                finishRace();
                return;
            }
        }
        int total = lapCount * lapLength;
        int progress = (currentLap - 1) * lapLength + carZ;
        while (nextSplit < 3 && progress >= total / 4 * (nextSplit + 1)) {
            splitTimes[nextSplit] = raceTime;
            gap = raceTime - targetTimes[nextSplit];
            gapTicks = 20;
            playClip(gap <= 0 ? 3 : 2);
            nextSplit++;
        }
    }

    /** Keeps the result, the records, ranks, points and unlocks, then shows the results. */
    private void finishRace() {
        int level = levelIndex;
        result = new int[] {splitTimes[0], splitTimes[1], splitTimes[2], raceTime};
        beaten = raceTime <= targetTime;
        newRecord = levelStats[level][3] == 0 || raceTime < levelStats[level][3];
        if (newRecord) {
            levelStats[level] = result;
        }
        raceTimes[level] = raceTime;
        if (lapTimes[level] == 0 || bestLap < lapTimes[level]) {
            lapTimes[level] = bestLap;
        }
        unlocked = false;
        if (beaten && level < 15) {
            unlocked = maxLevel <= level || continueMode && lastLevel <= level;
            maxLevel = Math.max(maxLevel, level + 1);
            if (continueMode) {
                lastLevel = Math.max(lastLevel, level + 1);
            }
        }
        points = 0;
        bonus = 0;
        if (continueMode) {
            if (bestTimes[level] == 0 || raceTime < bestTimes[level]) {
                bestTimes[level] = raceTime;
            }
            points = (int) ((long) (level + 1) * 5000 * stages[level][2] / raceTime);
            bonus = beaten ? (level + 1) * 1000 : 0;
            careerStage++;
            careerBonus += bonus;
            totalScore += points + bonus;
            savedCursor = menuCursor;
        }
        rank = insertRank(level, getPlayerName(), raceTime, false);
        gameMode = 0;
        playClip(beaten ? 4 : 1);
        replaceState(11);
    }

    /** The results, one screen after another: name, results, upload, then on. */
    private void nextResult() {
        int step = resultStep++;
        if (step == 0) {
            if (rank > 0 && getPlayerName().length == 0) {
                goTo(48);
            } else {
                nextResult();
            }
        } else if (step == 1) {
            if (rank > 0) {
                setHighlightIndex(insertRank(levelIndex, getPlayerName(), raceTime, true));
            }
            if (points + bonus > 0) {
                insertScore(getPlayerName(), points + bonus);
            }
            save(-1);
            if (newRecord || unlocked) {
                playClip(5);
            }
            goTo(40);
        } else if (step == 2 && isOnline() && !offlineMode) {
            goTo(50);
            uploadScore(levelIndex, new String(getPlayerName()), packIntsToString(result), true);
        } else {
            showingLevel = false;
            if (continueMode && beaten && levelIndex < 15) {
                levelIndex++;
                replaceState(6);
            } else {
                replaceState(2);
            }
        }
    }

    /** The race: the stage and the car in 3D under the clock, the lap, speed and boost. */
    protected final void drawOverlay(Graphics graphics) {
        int[] colors = COLORS[stages[levelIndex][0]];
        int top = bottomEdge();
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.translate(0, top);
        graphics.clipRect(0, 0, 128, viewSize);
        int horizon = viewSize >> 1;
        graphics.setColor(colors[3]);
        graphics.fillRect(0, 0, 128, horizon);
        graphics.setColor(colors[2]);
        for (int i = 0; i < 5; i++) {
            int x = ((angle >> 5) + i * 48) % 240;
            x = (x < 0 ? x + 240 : x) - 56;
            graphics.fillTriangle(x, horizon, x + 28, horizon - 8 - (i & 1) * 7, x + 56, horizon);
        }
        graphics.setColor(colors[1]);
        graphics.fillRect(0, horizon, 128, viewSize - horizon);
        drawStage(graphics, colors);
        drawCar(graphics);
        graphics.translate(0, -top);
        graphics.setClip(0, 0, 128, 160);
        drawHud(graphics);
    }

    /** The lap's road seen from behind the car: segments projected near to far, drawn far to near. */
    private void drawStage(Graphics graphics, int[] colors) {
        int count = curves.length;
        int cameraZ = (carZ - CAMERA_BACK + lapLength) % lapLength;
        int first = cameraZ / SEGMENT;
        int offset = cameraZ - first * SEGMENT;
        baseY = heightAt(cameraZ) + CAMERA_HEIGHT;
        int x = 0;
        int dx = -mul(curves[first], div(offset, SEGMENT));
        for (int n = 0; n <= DRAWN; n++) {
            int segment = (first + n) % count;
            int depth = Math.max(1, n * SEGMENT - offset);
            edgeX[n] = projectX(x, depth);
            edgeWidth[n] = projectX(x + ROAD, depth) - edgeX[n];
            edgeY[n] = projectY(heights[segment], depth);
            dx += curves[segment];
            x += dx;
        }
        for (int n = DRAWN - 1; n >= 0; n--) {
            if (n * SEGMENT - offset < 4096 || edgeY[n + 1] >= edgeY[n]) {
                continue;
            }
            int segment = (first + n) % count;
            boolean light = (segment >> 1 & 1) == 0;
            graphics.setColor(colors[light ? 1 : 2]);
            graphics.fillRect(0, edgeY[n + 1], 128, edgeY[n] - edgeY[n + 1]);
            fillQuad(graphics, n, 72, light ? 16777215 : 13369344);
            fillQuad(graphics, n, 64, colors[0]);
            if (light) {
                fillQuad(graphics, n, 3, 16777215);
            }
            int object = objects[segment];
            if (object != 0) {
                int size = edgeWidth[n] * 4096 / ROAD;
                int objectX = edgeX[n] + edgeWidth[n] * (object >> 1 << 1) / ROAD;
                int ground = edgeY[n];
                if ((object & 1) != 0) {
                    graphics.setColor(6697728);
                    graphics.fillRect(objectX - size / 6, ground - size, size / 3 + 1, size);
                    graphics.setColor(1733915);
                    graphics.fillTriangle(objectX - size, ground - size, objectX + size, ground - size, objectX, ground - size * 3);
                } else {
                    graphics.setColor(8421504);
                    graphics.fillTriangle(objectX - size, ground, objectX + size, ground, objectX, ground - size);
                }
            }
        }
    }

    /** Fills segment n of the road at a width in 64ths of the road's. */
    private void fillQuad(Graphics graphics, int n, int width, int color) {
        int nearWidth = edgeWidth[n] * width >> 6;
        int farWidth = edgeWidth[n + 1] * width >> 6;
        graphics.setColor(color);
        graphics.fillTriangle(edgeX[n] - nearWidth, edgeY[n], edgeX[n] + nearWidth, edgeY[n], edgeX[n + 1] + farWidth, edgeY[n + 1]);
        graphics.fillTriangle(edgeX[n] - nearWidth, edgeY[n], edgeX[n + 1] + farWidth, edgeY[n + 1], edgeX[n + 1] - farWidth, edgeY[n + 1]);
    }

    /** The road's height at a place in the lap. */
    private int heightAt(int z) {
        z = (z + lapLength) % lapLength;
        int segment = z / SEGMENT;
        int next = heights[(segment + 1) % heights.length];
        return heights[segment] + mul(next - heights[segment], div(z - segment * SEGMENT, SEGMENT));
    }

    /** The car: a box turned by its angle to the road and tilted by the hill. */
    private void drawCar(Graphics graphics) {
        int ground = heightAt(carZ);
        int pitch = div(heightAt(carZ + 4096) - heightAt(carZ - 4096), 8192);
        int[] points = new int[16];
        for (int i = 0; i < 8; i++) {
            int[] corner = tempVector((i & 1) == 0 ? -3686 : 3686, (i & 2) == 0 ? 0 : 4915, (i & 4) == 0 ? -6144 : 6144);
            rotateX(corner, -pitch, corner);
            rotateY(corner, yaw, corner);
            points[i << 1] = projectX(carX + corner[0], CAMERA_BACK + corner[2]);
            points[(i << 1) + 1] = projectY(ground + corner[1], CAMERA_BACK + corner[2]);
            pushTemp(corner);
        }
        int color = CAR_COLORS[menuCursor];
        int shade = color >> 1 & 8355711;
        fillFace(graphics, points, 2, 3, 7, 6, color);
        if (yaw > 0) {
            fillFace(graphics, points, 0, 2, 6, 4, shade);
        } else {
            fillFace(graphics, points, 1, 3, 7, 5, shade);
        }
        fillFace(graphics, points, 0, 1, 3, 2, shade);
        graphics.setColor(0);
        int wheel = Math.max(2, (points[2] - points[0]) / 5);
        graphics.fillRect(points[0], points[1] - wheel, wheel, wheel + 1);
        graphics.fillRect(points[2] - wheel, points[3] - wheel, wheel, wheel + 1);
    }

    private static void fillFace(Graphics graphics, int[] points, int a, int b, int c, int d, int color) {
        graphics.setColor(color);
        graphics.fillTriangle(points[a << 1], points[(a << 1) + 1], points[b << 1], points[(b << 1) + 1], points[c << 1], points[(c << 1) + 1]);
        graphics.fillTriangle(points[a << 1], points[(a << 1) + 1], points[c << 1], points[(c << 1) + 1], points[d << 1], points[(d << 1) + 1]);
    }

    /** The clock, lap, speed and boost bars, the gap at a split, the count-down and the pause key. */
    private void drawHud(Graphics graphics) {
        BitmapFont large = getLargeFont();
        char[][] strings = getStrings();
        drawTime(graphics, formatTime(raceTime, timeFormat, false), 2, 1);
        char[][] laps = {Integer.toString(Math.min(currentLap, lapCount)).toCharArray(), Integer.toString(lapCount).toCharArray()};
        char[] lap = wrapLines(large, getString(0, strings, 0), 128, laps)[0];
        large.drawChars(graphics, lap, 0, lap.length, 126, 1, 24);
        int barY = large.getHeight() + 4;
        graphics.setColor(4508740);
        graphics.fillRect(2, barY, Math.min(60, displaySpeed * 60 / (carSetup[0] * 4096 / 100)), 4);
        graphics.setColor(3381759);
        graphics.fillRect(66, barY, boostAmount * 60 / 100, 4);
        int middle = bottomEdge() + (viewSize >> 2);
        if (gapTicks > 0) {
            char[] text = formatTime(gap, timeFormat, true);
            graphics.setColor(gap <= 0 ? 30464 : 11141120);
            graphics.fillRect(30, middle - 1, 68, large.getHeight() + 2);
            drawTime(graphics, text, 64 - (getDigitWidth() * (text.length - 2) + getColonWidth() + getDotWidth() >> 1), middle);
        }
        if (countdown > 0) {
            char[] number = Integer.toString((countdown + 9) / 10).toCharArray();
            large.drawChars(graphics, number, 0, number.length, 64, middle, 17);
        } else if (raceTime < 1000) {
            char[] go = getString(1, strings, 0);
            large.drawChars(graphics, go, 0, go.length, 64, middle, 17);
        }
        if (debugMode) {
            char[] debug = (carZ / SEGMENT + " " + (carX >> 8) + " " + (yaw >> 4) + " " + (speed >> 6)).toCharArray();
            font.drawChars(graphics, debug, 0, debug.length, 2, barY + 6, 20);
        }
        drawSoftKeys(graphics, (char[]) leftKey, (char[]) rightKey);
    }

    /** A time with digits, colons and dots at RallyGameScreen's fixed widths. */
    private void drawTime(Graphics graphics, char[] time, int x, int y) {
        for (int i = 0; i < time.length; i++) {
            char c = time[i];
            int width = c == ':' ? getColonWidth() : c == '.' ? getDotWidth() : getDigitWidth();
            getLargeFont().drawChars(graphics, time, i, 1, x + (width >> 1), y, 17);
            x += width;
        }
    }

    /** The pause menu 69 in state 4. */
    protected final void pauseGame() {
        pushState(4);
    }

    /** Puts the car back at the start of a lap, before the count-down. */
    protected final void restartRace(int lap) {
        currentLap = lap;
        lapStart = 0;
        bestLap = 0;
        carX = 0;
        yaw = 0;
        speed = 0;
        gapTicks = 0;
        boostAmount = 0;
        countdown = 30;
        splitTimes = new int[3];
        applyRaceState(0, 0);
    }

    /** Sets the car's place in the lap and the clock; the splits behind it are passed. */
    protected final void applyRaceState(int position, int time) {
        carZ = position;
        raceTime = time;
        lapStart = time;
        int progress = (currentLap - 1) * lapLength + position;
        nextSplit = 0;
        while (nextSplit < 3 && progress >= lapCount * lapLength / 4 * (nextSplit + 1)) {
            nextSplit++;
        }
    }

    /** Frees the stage. */
    protected final void resetSession() {
        curves = null;
        heights = null;
        objects = null;
    }

    /** No race is under way any more. */
    protected final void clearBoard() {
        gameMode = 0;
        countdown = 0;
    }

    /** The result screens in state 10: results (40), name (48), upload (50, 75, 78). */
    protected final BitmapFont buildModeMenu(int menuId) {
        BitmapFont large = getLargeFont();
        BitmapFont small = getSmallFont();
        char[][] strings = getStrings();
        if (menuId == 48) {
            boolean empty = inputText.length == 0;
            beginMenu(48, 3, null, empty ? -3 : -1, -1, empty ? null : getSelectLabel(), empty ? null : getDeleteLabel(), large);
            addItem(48, 0, getString(44, strings, 0), null, -1, large);
            addItem(48, 1, inputText, null, -1, large);
            return finishMenu();
        }
        if (menuId == 50) {
            return buildWaitMenu();
        }
        if (menuId == 75 || menuId == 78) {
            beginMenu(menuId, 13, null, -2, -3, getSelectLabel(), null, large);
            addItem(menuId, 0, menuId == 75 ? getString(45, strings, 0) : message, null, -1, small);
            return finishMenu();
        }
        beginMenu(40, 12, getString(textBase + levelIndex, strings, 0), -2, -3, getSelectLabel(), null, large);
        addRow(getString(2, strings, 0), formatTime(result[3], timeFormat, false));
        addRow(getString(3, strings, 0), formatTime(targetTime, timeFormat, false));
        for (int i = 0; i < 3; i++) {
            if (result[i] != 0) {
                char[][] number = {Integer.toString(i + 1).toCharArray()};
                addRow(wrapLines(large, getString(4, strings, 0), 128, number)[0], formatTime(result[i] - targetTimes[i], timeFormat, true));
            }
        }
        addRow(getString(5, strings, 0), formatTime(bestLap, timeFormat, false));
        if (rank > 0) {
            addRow(getString(6, strings, 0), Integer.toString(rank).toCharArray());
        }
        if (continueMode) {
            addRow(getString(7, strings, 0), Integer.toString(points).toCharArray());
            addRow(getString(47, strings, 0), Integer.toString(bonus).toCharArray());
            addRow(getString(8, strings, 0), Integer.toString(totalScore).toCharArray());
        }
        addItem(40, 0, getString(beaten ? 11 : 12, strings, 0), null, -1, small);
        if (newRecord) {
            addItem(40, 0, getString(10, strings, 0), null, -1, small);
        }
        if (unlocked) {
            addItem(40, 0, getString(35, strings, 0), null, -1, small);
        }
        if (continueMode && beaten && levelIndex == 15) {
            addItem(40, 0, getString(42, strings, 0), null, -1, small);
        }
        return finishMenu();
    }

    /** A row of the results: its label left, its value right. */
    private void addRow(char[] label, char[] value) {
        StringBuffer row = new StringBuffer();
        row.append(label).append(getString(40, getStrings(), 0)).append(value);
        addItem(40, 0, row.toString().toCharArray(), null, -1, getSmallFont());
    }

    protected final void onModeSelect(int menuId) {
        if (menuId == 48) {
            onModeCommand(48, leftKey);
        } else if (menuId != 50) {
            if (isReady()) {
                nextResult();
            } else {
                nextPage();
            }
        }
    }

    protected final void onModeCommand(int menuId, Object key) {
        if (menuId == 50) {
            onModeTimeout(50);
        } else if (menuId == 48) {
            if (key == getDeleteLabel()) {
                backspace();
            } else if (key == getSelectLabel() && inputText.length > 0) {
                setPlayerName(inputText);
                nextResult();
            }
        }
    }

    /** The upload's wait screen timed out or was cancelled. */
    protected final void onModeTimeout(int menuId) {
        if (menuId == 50) {
            cancelRequest();
            goTo(75);
        }
    }

    protected final int[] getOrigin() {
        return origin;
    }

    /** The road's turn under the car in the last tick, which the horizon follows. */
    protected final int roadTurn() {
        return turn;
    }

    protected abstract BitmapFont getSmallFont();

    protected abstract BitmapFont getLargeFont();

    public abstract int getDigitWidth();

    public abstract int getColonWidth();

    public abstract int getDotWidth();

    protected abstract char[][] getStrings();

    protected abstract char[] getPlayerName();

    protected abstract void setPlayerName(char[] name);

    protected abstract void setHighlightIndex(int index);

    protected abstract Object getPauseLabel();

    protected abstract Object getSelectLabel();

    protected abstract Object getDeleteLabel();

    protected abstract Random getRandom();

    public abstract int insertRank(int level, char[] name, int time, boolean insert);

    public abstract int insertScore(char[] name, int score);

    public abstract void enqueueTask(int task);

    public abstract void replaceState(int state);

    public abstract void pushState(int state);

    protected abstract void resetMenuState();

    public abstract void drawSoftKeys(Graphics graphics, char[] left, char[] right);

    protected abstract String packIntsToString(int[] values);

    protected abstract BitmapFont buildWaitMenu();
}
