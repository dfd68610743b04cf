/*
 * Runs a MIDP game canvas on its own thread: each 100 ms frame snapshots and ages the key states,
 * calls the subclass's tick under frameLock, repaints, then sleeps out the rest of the slot, and a
 * pause/resume handshake parks and wakes that thread. Key events arrive on the platform thread and
 * are stored as bit flags in keyState under lock; frames read them through isHeld and wasHeld, and
 * a '#' digit sequence can queue a keyword action that the loop runs. Menus are built with
 * beginMenu, addItem and finishMenu, driven each frame by updateMenu and switched with goTo, which
 * shares frameLock with tick and paint. The class also holds record-store save and load,
 * per-language string loading, text wrapping, multi-tap text entry, one-at-a-time score uploads,
 * audio clips, and 20.12 fixed-point math and projection helpers.
 */
package unnamed;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the screens, drawing, save format, key aliases and callbacks through the
 * abstract methods; this class owns the loop thread and the shared state those methods act on.
 */
public abstract class GameSession extends GameCanvas implements Runnable {
  /**
   * Set by requestRally so that the next onDownloaded reply starts a second fetch instead of being
   * shown; volatile because replies may come from the request thread.
   */
  private volatile boolean awaitingRally;
  public int selectedIndex;
  public int frameCount;
  /**
   * Header of the strings file: a start and end string index per group, rebuilt on each
   * loadStrings call and read by getString.
   */
  private int[] offsets;
  char[] digits;
  private long lastTick;
  private long tickElapsed;
  private long timeoutElapsed;
  /**
   * 0 running, 1 pause requested, 2 parked in wait, 3 resumed before the loop acted on the pause;
   * written under this object's monitor in pause, resume and run.
   */
  volatile int threadState;
  /**
   * Held around tick, paint and goTo so a frame is never drawn while the scene or the current
   * screen is being changed.
   */
  private Object frameLock;
  private Thread thread;
  volatile boolean running;
  public BitmapFont font;
  public boolean loaded;
  public BitmapFont currentScreen;
  public int screenId;
  char[] text;
  private int maxKeyLength;
  /**
   * Index into keywords of a typed keyword waiting for the loop to act on it, or -1.
   */
  private int pendingIndex;
  private Vector keywords;
  /**
   * Keys typed since the last '#', or null while no keyword entry is in progress.
   */
  private StringBuffer digitBuffer;
  /**
   * Multi-tap groups: 0 is '_' for '#', 1 and 2 hold the digits 0 and 1, and 3 to 10 are the
   * letter groups for keys 2 to 9; lowerKeys has the same layout in lower case.
   */
  private char[][] upperKeys;
  private char[][] lowerKeys;
  /**
   * Group whose character is still being cycled by repeated presses, or -1 when the next press
   * starts a new character.
   */
  private int selectedGroup;
  private int charIndex;
  /**
   * True from a letter press until the 1000 ms hold timeout closes the cycle; isInputFull reports
   * it.
   */
  private boolean charCommitted;
  /**
   * Milliseconds since the last multi-tap key press; once past 1000 the open character is closed.
   */
  private int holdTicks;
  public char[] inputText;
  public boolean upperCase;
  public char[] symbolInput;
  public int maxInputLength;
  private int maxSymbols;
  private BitmapFont builder;
  /**
   * Alternating entries from addItem: wrapped lines, then an {id, target} pair; null when no item
   * is pending.
   */
  private Vector pendingRecords;
  public char[] message;
  /** The code of the failed request that screen 55 reports. */
  int messageCode;
  public boolean soundEnabled;
  RecommendClient response;
  /**
   * Target of the upload in flight; -1 means nothing is queued.
   */
  int queuedId;
  String queuedArg1;
  String queuedArg2;
  private boolean fromGame;
  /**
   * Upload that came in while another was in flight; -1 means none is waiting.
   */
  int pendingTarget;
  private String pendingName;
  private String pendingArg;
  boolean pendingFlag;
  /**
   * Index of the clip started last by playClip, or -1; static, so it is shared by every instance.
   */
  private static int currentSound = -1;
  public AudioClip[] clips;
  public int[] clipVolumes;
  /**
   * Debug lines drawn by paint: 0 frame rate, 1 free memory, 2 total memory; a null slot is not
   * shown.
   */
  private char[][] statusLines;
  /**
   * Slots of 8 shorts each, laid out as described at stepAnim; animIndex picks the active slot, -1
   * for none.
   */
  public short[] anim;
  public int animIndex;
  public Object leftKey;
  public Object rightKey;
  int language;
  String serverUrl;
  String demoMode;
  RequestQueue client;
  Object lock;
  /**
   * One entry per slot index from setKeyState, holding bit flags; prevKeyState is the copy taken
   * at the start of the current frame.
   */
  int[] keyState;
  int[] prevKeyState;
  /**
   * Pool of scratch 3-vectors used as a stack: popTemp takes the top and pushTemp gives one back;
   * tempDepth is the top index.
   */
  public static int[][] tempStack;
  public static int tempDepth;
  static int viewSize;
  static int baseX;
  static int baseY;
  static int angle;
  private int marginY;
  int originY;
  int marginX;
  /**
   * Screen shake in 20.12 fixed point; tickCamera decays it and bottomEdge adds its whole part to
   * marginY.
   */
  int shake;

  /**
   * Frame period in ms: the loop sleeps to fill this slot and passes it to tick, and frameRate
   * multiplies by it.
   */
  private static final int TICK_MS = 100;

  public GameSession() {
      // Passing false keeps key events flowing to keyPressed and keyReleased. The two keywords
      // registered below get indices 0 and 1, which run treats as the debug toggles, so later
      // registerCheat calls land at index 2 and up and reach onCheat.
      super(false);
      setFullScreenMode(true);
      threadState = 0;
      pendingIndex = -1;
      maxKeyLength = 0;
      keywords = new Vector();
      frameLock = new Object();
      statusLines = new char[3][];
      initArrays();
      registerCheat("#2005");
      registerCheat("#2006");
      // The loop in run keeps going while running is true. Once it turns false, the MIDlet is
      // destroyed.
      running = true;
      selectedGroup = -1;
  }

  public abstract char[][] wrap(char[] text, char[][] args, BitmapFont font);

  /**
   * Serializes subclass state with writePrimary and stores it in record store "a". A save before
   * loadPrimary or loadSecondary has set loaded returns false without touching the store, as does
   * a slot above 4. Any exception, including one from writePrimary, gives false.
   */
  public final boolean savePrimary(int slot) {
      boolean saved = false;
      if (slot <= 4 && loaded) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          try {
              try {
                  writePrimary(out);
                  out.flush();
                  saved = writeRecord(bytes.toByteArray(), "a");
              } finally {
                  out.close();
              }
          } catch (Exception e) {
          }
          return saved;
      }
      return false;
  }

  /**
   * Same as savePrimary, using writeSecondary and record store "b".
   */
  public final boolean saveSecondary(int slot) {
      boolean saved = false;
      if (slot <= 4 && loaded) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          try {
              try {
                  writeSecondary(out);
                  out.flush();
                  saved = writeRecord(bytes.toByteArray(), "b");
              } finally {
                  out.close();
              }
          } catch (Exception e) {
          }
          return saved;
      }
      return false;
  }

  /**
   * Reads record 1 of store "b" into readSecondary. loaded is set even when the store is missing
   * or reading throws, so saving becomes possible after the first load attempt whatever its
   * outcome.
   */
  public final void loadSecondary() {
      byte[] record;
      if ((record = readRecord("b")) != null) {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
          try {
              try {
                  readSecondary(in);
              } finally {
                  in.close();
              }
          } catch (Exception e) {
          }
      }
      loaded = true;
  }

  /**
   * Same as loadSecondary, for store "a" and readPrimary.
   */
  public final void loadPrimary() {
      byte[] record;
      if ((record = readRecord("a")) != null) {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
          try {
              try {
                  readPrimary(in);
              } finally {
                  in.close();
              }
          } catch (Exception e) {
          }
      }
      loaded = true;
  }

  /**
   * Turns the pairs gathered by addItem into the item arrays: data[1] wrapped lines,
   * data[2] ids, data[3] targets. beginMenu must run first, because builder becomes
   * currentScreen and is then cleared.
   */
  public final BitmapFont finishMenu() {
      if (pendingRecords != null) {
          // Two vector entries make one item: six entries after three addItem calls give count 3,
          // and entries 4 and 5 fill slot 2.
          int count = pendingRecords.size() >> 1;
          char[][][] pages = new char[count][0][0];
          builder.data[1] = pages;
          int[] ids = new int[count];
          builder.data[2] = ids;
          int[] targets = new int[count];
          for (int i = 0; i < count; i++) {
              targets[i] = -1;
          }
          builder.data[3] = targets;

          for (int i = 0; i < pendingRecords.size(); i += 2) {
              int[] info = (int[]) pendingRecords.elementAt(i + 1);
              char[][] lines = (char[][]) pendingRecords.elementAt(i);
              pages[i >> 1] = lines;
              ids[i >> 1] = info[0];
              targets[i >> 1] = info[1];
          }

          // Cleared so the next beginMenu starts with no items.
          pendingRecords = null;
      }

      // The screen becomes current here without goTo, so screenId, the two timer counters and
      // leftKey/rightKey keep their earlier values.
      currentScreen = builder;
      builder = null;
      return currentScreen;
  }

  public final void run() {
      // Fresh key arrays and lock, so no key state from before the thread started carries over.
      initArrays();
      lastTick = BitmapFont.currentTime();
      int fps = 0;
      long lastFpsTime = BitmapFont.currentTime();
      boolean first = true;

      while (running) {
          // A keyword matched in keyPressed is acted on here, on the loop thread. Index 0 toggles
          // the frame-rate line, index 1 toggles both memory lines, and any later index goes to
          // onCheat.
          if (pendingIndex != -1) {
              if (pendingIndex != 0) {
                  if (pendingIndex == 1) {
                      statusLines[2] = statusLines[2] == null ? "N/A".toCharArray() : null;
                      statusLines[1] = statusLines[2];
                  } else {
                      onCheat((String) keywords.elementAt(pendingIndex));
                  }
              } else {
                  statusLines[0] = statusLines[0] == null ? "N/A".toCharArray() : null;
              }

              pendingIndex = -1;
          }

          synchronized (lock) {
              // Snapshot for this frame; isHeld without the live bit and wasHeld read this copy,
              // so input stays fixed for the whole frame while keys keep arriving on the event
              // thread.
              System.arraycopy(keyState, 0, prevKeyState, 0, 23);

              // Ageing: a key pressed and released (3), or held, seen and released (7), is
              // cleared; any other nonzero state gets the seen bit 4. A plain press (1) is
              // therefore reported by isHeld on one frame only: the snapshot holds 1, keyState
              // becomes 5, and the next snapshot has bit 4.
              for (int i = 0; i < 23; ++i) {
                  if (keyState[i] != 7 && keyState[i] != 3) {
                      if (keyState[i] != 0) {
                          keyState[i] |= 4;
                      }
                  } else {
                      keyState[i] = 0;
                  }
              }
          }

          synchronized (frameLock) {
              // Game logic runs under frameLock, so paint, which takes the same lock, never draws
              // a half-updated scene.
              tick(TICK_MS);
          }

          // serviceRepaints blocks until paint has returned, so each tick is drawn before the
          // pause check and the sleep.
          repaint();
          serviceRepaints();
          ++frameCount;
          ++fps;
          // Pause handshake: after pause sets 1 the loop parks here in wait with state 2 until
          // resume sets 0 and calls notifyAll; if resume came first it set 3, and the loop only
          // runs the suspend steps and carries on. latchKeys first marks every held key released,
          // so none stays down across the pause.
          synchronized (this) {
              if (threadState == 1) {
                  latchKeys();
                  onSuspend();
                  threadState = 2;

                  try {
                      this.wait();
                  } catch (Exception e) {
                  }
              } else if (threadState == 3) {
                  latchKeys();
                  onSuspend();
                  threadState = 0;
              }

              // Set on every frame, so the first pass of the sleep loop below always waits at
              // least 5 ms.
              first = true;
          }

          do {
              long now = BitmapFont.currentTime();
              // Time left in the 100 ms slot. Example: tick and paint took 30 ms, so the thread
              // sleeps 70 ms and the next pass finds about 0 and breaks; after a 130 ms frame the
              // value is -30, raised to 5 on the first pass, so it sleeps 5 ms and then breaks.
              int sleep = (int) (TICK_MS - (now - lastTick));
              if (first) {
                  sleep = Math.max(5, sleep);
                  first = false;
              }

              if (sleep <= 0) {
                  // lastTick moves to the actual wake time, so a late frame is not made up by
                  // shorter frames afterwards.
                  lastTick = now;
                  char[][] lines = statusLines;
                  // Frames counted over about one second become the rate line, then the count
                  // restarts.
                  if (now - lastFpsTime > 1000) {
                      if (lines[0] != null) {
                          lines[0] = Integer.toString(fps).toCharArray();
                      }

                      lastFpsTime = now;
                      fps = 0;
                  }

                  // The memory lines refresh every frame while the total-memory slot is shown;
                  // slot 1 follows slot 2 because the toggle in this loop sets both together.
                  if (lines[2] != null) {
                      lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                      lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                  }
                  break;
              }

              try {
                  Thread.sleep(sleep);
              } catch (Exception e) {
              }
          } while (true);
      }

      // instance may be null, in which case the thread just ends.
      if (GameMidlet.instance != null) {
          GameMidlet.instance.notifyDestroyed();
      }

  }

  public final void paint(Graphics graphics) {
      // Draws the subclass scene, then the debug lines at the top left with the clip opened to the
      // whole 128x160 screen. Each of the three slots takes a row of font height plus 1 even when
      // empty, so every line keeps its fixed row.
      synchronized (frameLock) {
          paintScene(graphics);
          if (statusLines[0] != null || statusLines[2] != null && font != null) {
              graphics.setClip(0, 0, 128, 160);
              int lineHeight = font.getHeight();
              int y = 0;

              for (int i = 0; i < 3; ++i) {
                  char[] line = statusLines[i];
                  if (line != null) {
                      int width = font.stringWidth(line, 0, line.length);
                      graphics.setColor(16711935);
                      graphics.fillRect(0, y, width, lineHeight + 1);
                      graphics.setColor(0);
                      font.drawChars(graphics, line, 0, line.length, 0, y, 20);
                  }

                  y += lineHeight + 1;
              }
          }

      }
  }

  public final char[][] loadStrings(int group) {
      // Opens the strings file of the current language, or of index 0 when language is -1, and
      // returns only the strings of one group. The file holds a short count N, N pairs of int
      // start and end indices, then every string in readUTF form; all strings are read and those
      // with index in [start, end) are kept in order. Example: pairs {0,5},{5,12} and group 1 give
      // a 7-entry array holding strings 5 to 11. Returns null when the file cannot be opened.
      int lang = language == -1 ? 0 : language;
      char[][] result = null;
      // Every entry in the path list is 9 chars long, so language 1 takes chars 9 to 17, the
      // second file name.
      String file = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(lang * 9, lang * 9 + 9);
      DataInputStream in;

      try {
          in = BitmapFont.openResource(file);
      } catch (Exception e) {
          return result;
      }

      try {
          try {
              // offsets is kept so getString can map a global id back into the returned array.
              offsets = new int[in.readShort() << 1];

              for (int i = 0; i < offsets.length; ++i) {
                  offsets[i] = in.readInt();
              }

              int start = offsets[group << 1];
              int end = offsets[(group << 1) + 1];
              int idx = 0;
              char[][] strings = new char[end - start][];
              int j = 0;

              // the table is read until the end of the stream
              while (true) {
                  // result is set before each read, so when the read past the last string throws,
                  // the exception is caught and the filled array is still returned.
                  result = strings;
                  String s;
                  if ((s = in.readUTF()) == null) {
                      break;
                  }
                  if (idx >= start && idx < end) {
                      strings[j] = s.toCharArray();
                      ++j;
                  }

                  ++idx;
              }
          } finally {
              in.close();
          }
      } catch (Exception e) {
      }
      return result;
  }

  public final void updateMenu(int deltaMs) {
      // One menu frame: moves the selection on key 16 or 15, otherwise handles text entry (type 3)
      // or digit entry (type 4), then the select and side-key actions, then the two screen timers.
      // currentScreen.data[0] holds the state used here: [1] picks how keys 15 and 16 move, [2]
      // the current page, [7] a row derived from [2], [5] and [6] the timer periods.
      if (currentScreen.getType() != 1) {
          stepAnim();
      }

      int i;
      if (isHeld(16)) {
          if (currentScreen.getType() != 3 && currentScreen.getType() != 4) {
              char[][][] pages = currentScreen.getRows();
              int[] ps = (int[]) currentScreen.data[0];
              // Any mode but 2 steps through the pages and wraps: with 3 pages, page 2 goes to 0.
              // Mode 2 leaves [2] alone and only sets [7] to the next row, capped at the last
              // item.
              if (ps[1] != 2) {
                  ps[2] = ps[2] + 1 < pages.length ? ps[2] + 1 : 0;
                  ps[7] = currentScreen.pageOffset(ps[2]);
              } else {
                  ps[7] = Math.min(currentScreen.itemCount() - 1, ps[2] + 1);
              }
          }

          this.scrollForward(currentScreen, screenId);
      } else if (isHeld(15)) {
          if (currentScreen.getType() != 3 && currentScreen.getType() != 4) {
              char[][][] pages = currentScreen.getRows();
              int[] ps = (int[]) currentScreen.data[0];
              if (ps[1] != 2) {
                  // Wraps backwards: page 0 goes to the last page; in mode 2 the row stops at 0.
                  ps[2] = ps[2] - 1 < 0 ? pages.length - 1 : ps[2] - 1;
                  ps[7] = currentScreen.pageOffset(ps[2]);
              } else {
                  ps[7] = Math.max(0, ps[2] - 1);
              }
          }

          this.scrollBackward(currentScreen, screenId);
      } else {
          char c;
          if (currentScreen.getType() == 3) {
              if (isHeld(17)) {
                  this.backspace();
              } else {
                  // Keys 2 to 9 use groups 3 to 10. Pressing the same key again replaces the last
                  // char with the next one in its group, so key 2 gives A, B, C, 2 and then A
                  // again; a different key starts a new char if there is room.
                  for (int group = 3; group < upperKeys.length; ++group) {
                      if (isHeld(group - 1)) {
                          if (selectedGroup == group) {
                              charIndex = (charIndex + 1) % upperKeys[selectedGroup].length;
                              c = !upperCase ? lowerKeys[selectedGroup][charIndex] : upperKeys[selectedGroup][charIndex];
                              inputText[inputText.length - 1] = c;
                              this.onInputChanged();
                          } else if (inputText.length < maxInputLength) {
                              selectedGroup = group;
                              charIndex = 0;
                              charCommitted = true;
                              c = !upperCase ? lowerKeys[selectedGroup][charIndex] : upperKeys[selectedGroup][charIndex];
                              appendChar(c);
                              this.onInputChanged();
                          }

                          holdTicks = 0;
                      }
                  }

                  // Keys 0, 1 and '#' map to the one-char groups 1, 2 and 0, which are appended
                  // and closed at once by resetting selectedGroup, so a second press adds another
                  // char.
                  if (inputText.length < maxInputLength) {
                      if (isHeld(0)) {
                          selectedGroup = 1;
                      } else if (isHeld(1)) {
                          selectedGroup = 2;
                      } else if (isHeld(11)) {
                          selectedGroup = 0;
                      }

                      if (selectedGroup < 3 && selectedGroup != -1) {
                          charCommitted = true;
                          holdTicks = 0;
                          charIndex = 0;
                          appendChar(upperKeys[selectedGroup][0]);
                          this.onInputChanged();
                          selectedGroup = -1;
                      }
                  }

                  // '*' switches the case used for later letters; a char already entered keeps its
                  // case unless it is cycled again.
                  if (isHeld(10)) {
                      upperCase = !upperCase;
                  }

                  // With 100 ms frames the open char is closed about 1.1 s after the last letter
                  // press: holdTicks is 100 after the press frame and passes 1000 ten frames
                  // later.
                  holdTicks += deltaMs;
                  if (holdTicks > 1000) {
                      holdTicks = 0;
                      selectedGroup = -1;
                      charIndex = 0;
                      charCommitted = false;
                      this.onInputChanged();
                  }
              }
          } else if (currentScreen.getType() == 4) {
              if (isHeld(17)) {
                  this.backspaceExtra();
              } else {
                  // Digit entry: keys 0 to 9 append their digit up to maxSymbols, and
                  // onInputChanged runs for each press even when the digit did not fit.
                  for (i = 0; i < digits.length; ++i) {
                      if (isHeld(i)) {
                          c = digits[i];
                          if (symbolInput.length < maxSymbols) {
                              char[] extended = new char[symbolInput.length + 1];
                              System.arraycopy(symbolInput, 0, extended, 0, symbolInput.length);
                              extended[symbolInput.length] = c;
                              symbolInput = extended;
                          }

                          this.onInputChanged();
                      }
                  }
              }
          }
      }

      // Side keys: actionFor gives -2 to act on the selected item as the select key does, -1 to
      // hand the command to applyTarget, and any other value as a screen id to open.
      if (isHeld(14)) {
          dispatchAction();
      } else if (isHeld(21)) {
          if (leftKey != null) {
              i = currentScreen.actionFor(leftKey);
              if (i != -2) {
                  if (i != -1) {
                      goTo(i);
                  } else {
                      this.applyTarget(currentScreen, screenId, leftKey);
                  }
              } else {
                  dispatchAction();
              }
          }
      } else if (isHeld(22) && rightKey != null) {
          i = currentScreen.actionFor(rightKey);
          if (i != -2) {
              if (i == -1) {
                  this.applyTarget(currentScreen, screenId, rightKey);
              } else {
                  goTo(i);
              }
          } else {
              dispatchAction();
          }
      }

      // Example: with a tick period of 500 and 100 ms frames, onMenuTick runs every fifth frame
      // after goTo.
      tickElapsed += deltaMs;
      timeoutElapsed += deltaMs;
      // data[0][5] and data[0][6] are periods in ms, and -1 disables that timer. goTo resets
      // both counters.
      if ((i = ((int[]) currentScreen.data[0])[5]) != -1 && tickElapsed >= i) {
          this.onMenuTick(screenId);
          tickElapsed = 0L;
      }

      if ((i = ((int[]) currentScreen.data[0])[6]) != -1 && timeoutElapsed >= i) {
          timeoutElapsed = 0L;
          this.onMenuTimeout(screenId);
      }

  }

  // Replaces "$n" with args[n], then breaks the text into lines no wider than width.
  public static char[][] wrapLines(BitmapFont font, char[] text, int width, char[][] args) {
      // Example of the substitution: "Hi $1!" with args {"A","Bob"} becomes "Hi Bob!": at the '1'
      // the text from start up to before the '$' is copied, then args[1], and start moves past the
      // digit. A digit with no matching arg is left as written.
      char[] chars = text;
      if (args != null && args.length > 0) {
          boolean dollar = false;
          int start = 0;
          int length = chars.length;
          StringBuffer buffer = new StringBuffer();

          for (int i = 0; i < length; ++i) {
              char c;
              if ((c = chars[i]) != '$') {
                  if (dollar && c >= '0' && c <= '9' && c - 48 < args.length) {
                      int count = i - 1 - start;
                      if (chars.length != 0) {
                          buffer.append(chars, start, count);
                      }

                      char[] arg;
                      if ((arg = args[c - 48]).length != 0) {
                          buffer.append(arg, 0, arg.length);
                      }

                      dollar = false;
                      start = i + 1;
                  }
              } else {
                  dollar = true;
              }
          }

          int count = length - start;
          if (chars.length != 0) {
              buffer.append(chars, start, count);
          }

          chars = new char[buffer.length()];
          if (buffer.length() != 0) {
              buffer.getChars(0, buffer.length(), chars, 0);
          }
      }

      int length = chars.length;
      Vector lines = new Vector(10);
      if (chars.length != 0) {
          int breakPos = 0;
          int lineStart = 0;
          int breakIndex = 0;
          StringBuffer buffer = new StringBuffer();

          for (int i = 0; i < length; ++i) {
              char c = chars[i];
              boolean endLine = false;
              if (c != '\n' && c != '\u0082' && c != '\u0082' && c != '\u00ad') {
                  buffer.append(c);
              }

              // At a word end the buffer is measured without its trailing space.
              if (c == ' ' || i == length - 1 || c == '\n') {
                  int wordLength = buffer.length();
                  if (c == ' ') {
                      --wordLength;
                  }

                  char[] word = new char[wordLength];
                  if (wordLength != 0) {
                      buffer.getChars(0, wordLength, word, 0);
                  }

                  // The line is too wide. With an earlier space it is cut back there and i returns
                  // to that space, so the next line starts after it; otherwise the single word is
                  // split at a break mark or, failing that, by width.
                  if (font.stringWidth(word, 0, wordLength) > width) {
                      if (breakIndex == 0) {
                          boolean broken = false;
                          int tail = 0;

                          for (int j = 0; j < i - lineStart - breakIndex; ++j) {
                              if (chars[i - j] != '\u0082' && chars[i - j] != '\u0082' && chars[i - j] != '\u00ad') {
                                  ++tail;
                              } else if (chars[i - j] == '\u00ad') {
                                  char[] hyphen = new char[]{'-'};
                                  if (width - font.stringWidth(hyphen, 0, hyphen.length) >= font.stringWidth(word, 0, buffer.length() - tail)) {
                                      broken = true;
                                      i -= j;
                                      buffer.delete(buffer.length() - tail, buffer.length());
                                      buffer.append('-');
                                      break;
                                  }
                              } else if (font.stringWidth(word, 0, buffer.length() - tail) <= width) {
                                  buffer.delete(buffer.length() - tail, buffer.length());
                                  i -= j;
                                  broken = true;
                                  break;
                              }
                          }

                          // No usable break mark: cut where the prefix first grows past width and
                          // move i back so the cut-off chars start the next line.
                          if (!broken) {
                              for (int j = breakIndex; j < buffer.length() - breakPos - 1; ++j) {
                                  if (font.stringWidth(word, 0, j) > width) {
                                      buffer.delete(j - 1, i - lineStart + 1);
                                      i = lineStart + (j - 1) - 1;
                                  }
                              }
                          }
                      } else {
                          i = breakIndex;
                          buffer.delete(breakPos, buffer.length());
                      }

                      endLine = true;
                  } else if (i != length - 1 && c != '\n') {
                      breakPos = buffer.length() - 1;
                      breakIndex = i;
                  } else {
                      endLine = true;
                  }
              }

              if (endLine) {
                  int lineLength;
                  char[] line = new char[lineLength = buffer.length()];
                  if (lineLength != 0) {
                      buffer.getChars(0, lineLength, line, 0);
                  }

                  buffer = new StringBuffer();
                  lines.addElement(line);
                  breakIndex = 0;
                  // The next line begins after position i, which is the space, line feed, break
                  // mark or last char that ended this line.
                  lineStart = i + 1;
                  breakPos = 0;
              }
          }
      } else {
          // Empty text gives one empty line.
          lines.addElement(chars);
      }

      char[][] result = new char[lines.size()][];

      for (int i = 0; i < lines.size(); ++i) {
          result[i] = (char[]) lines.elementAt(i);
      }

      return result;
  }

  /**
   * Needs builder from beginMenu. Each call adds two vector entries, which finishMenu reads
   * back as one item.
   */
  public final void addItem(int position, int id, char[] text, char[][] args, int target, BitmapFont font) {
      // Wrapping happens now, through the subclass's wrapText with the builder's type; id is
      // stored before target, the order finishMenu reads back.
      char[][] lines = this.wrapText(text, args, builder.getType(), font);
      if (pendingRecords == null) {
          pendingRecords = new Vector(2);
      }

      pendingRecords.addElement(lines);
      pendingRecords.addElement(new int[]{id, target});
  }

  /**
   * Starts a new screen under construction. Nothing is shown until finishMenu.
   */
  public final void beginMenu(int position, int type, char[] title, int leftTarget, int rightTarget, Object leftCommand, Object rightCommand, BitmapFont font) {
      // A new BitmapFont serves as the screen record: slot 6 holds the title lines here, and
      // finishMenu later fills slots 1 to 3.
      builder = new BitmapFont(false);
      builder.setType(type);
      char[][] titleLines;
      if (title != null) {
          titleLines = this.wrap(title, null, font);
      } else {
          titleLines = null;
      }

      builder.data[6] = titleLines;
      // -3 means the screen has no command on that side, stored as a null command with target -2.
      if (leftTarget != -3) {
          builder.setLeftCommand(leftCommand, leftTarget);
      } else {
          builder.setLeftCommand(null, -2);
      }

      if (rightTarget != -3) {
          builder.setRightCommand(rightCommand, rightTarget);
      } else {
          builder.setRightCommand(null, -2);
      }

      // Both timers start at -1, which updateMenu treats as off.
      builder.setDelay(-1);
      builder.setTimeout(-1);
      builder.layout();
      builder.data[7] = null;
  }

  public final void keyPressed(int key) {
      // Runs on the platform event thread. '#' always starts a new keyword buffer; digits up to
      // the longest keyword length, '*' and '#' are added, and any other key drops the buffer.
      // Example: '#', '2', '0', '0', '5' matches keyword index 0, whose action run performs on its
      // next frame. The key is then recorded as pressed.
      if (key == 35) {
          digitBuffer = new StringBuffer();
      }
      if (digitBuffer != null) {
          if (digitBuffer.length() < maxKeyLength && key >= 48 && key <= 57 || key == 42 || key == 35) {
              digitBuffer.append((char) key);

              int idx;
              if ((idx = keywords.indexOf(digitBuffer.toString())) != -1) {
                  digitBuffer = null;
                  pendingIndex = idx;
              }
          } else {
              digitBuffer = null;
          }
      }
      BitmapFont.currentTime();
      setKeyState(key, 1);
  }

  // bit 1: pressed, bit 2: released, bit 4: already seen by a frame
  private void setKeyState(int key, int state) {
      // Maps a key code to one of 23 slots: '0' to '9' give 0 to 9, '*' 10, '#' 11, the listed
      // negative codes 14 to 22, and other keys are ignored. A press overwrites the slot with 1,
      // dropping old bits, while a release only adds bit 2, so a press and release within one
      // frame reads as 3 and still counts once.
      int index;
      if (key >= 48 && key <= 57) {
          index = key - 48;
      } else {
          switch (key) {
              case -11:
                  index = 20;
                  break;
              case -8:
                  index = 19;
                  break;
              case -7:
                  index = 22;
                  break;
              case -6:
                  index = 21;
                  break;
              case -5:
                  index = 14;
                  break;
              case -4:
                  index = 18;
                  break;
              case -3:
                  index = 17;
                  break;
              case -2:
                  index = 16;
                  break;
              case -1:
                  index = 15;
                  break;
              case 35:
                  index = 11;
                  break;
              case 42:
                  index = 10;
                  break;
              default:
                  index = -1;
                  break;
          }
      }
      synchronized (lock) {
          if (index != -1) {
              if (state != 1) {
                  keyState[index] |= state;
              } else {
                  keyState[index] = state;
              }
          }
      }
  }

  /**
   * Adds the released bit to every key that is pressed or seen, so the next frame clears it; run
   * calls it before suspending, so a key let go during the pause does not stay held.
   */
  public final void latchKeys() {
      synchronized (lock) {
          for (int i = 0; i < 23; i++) {
              if ((keyState[i] & 4) != 0 || (keyState[i] & 1) != 0) {
                  keyState[i] |= 2;
              }
          }
      }
  }

  // Bit 27 of the key selects the live state and marks the key as handled.
  public final boolean isHeld(int key) {
      // Without the live bit: true when the snapshot shows a press not yet aged, which is only the
      // frame after the press. With it: the snapshot is tried first, then the live state, and a
      // live hit sets bit 2 so the press is cleared at the next frame instead of being reported
      // again. If the slot itself is not held, aliasKey names another slot to test, keeping the
      // live bit.
      boolean live = (key & 134217728) != 0;
      int index = key & -134217729;
      int[] states = live ? keyState : prevKeyState;
      if (live && isHeld(index)) {
          return true;
      }

      boolean held = (states[index] & 1) != 0 && (states[index] & 4) == 0;

      if (!held && (index = aliasKey(index)) != -1) {
          held = isHeld(index | key & 134217728);
      }

      if (live && held) {
          keyState[index] |= 2;
      }

      return held;
  }

  public final boolean wasHeld(int key) {
      // Unlike isHeld this stays true on every frame the key remains down (snapshot 1 or 5), and
      // is false on the frame of a release after the key was seen (7). Falls back to aliasKey as
      // isHeld does.
      boolean held = prevKeyState[key] != 7 && ((prevKeyState[key] & 4) != 0 || (prevKeyState[key] & 1) != 0);

      int alias;
      if (!held && (alias = aliasKey(key)) != -1) {
          return wasHeld(alias);
      }

      return held;
  }

  // Each animation uses 8 shorts: value, step, limit, steps, total, previous, flag, resting flag.
  public final void stepAnim() {
      // Key 16, or 18 when flag [6] is 1, moves value up by one to limit; key 15, or 17, moves it
      // down by one to 0; with the resting flag the select key jumps by step as nextPage does.
      // previous keeps the value from before the move.
      if (animIndex != -1) {
          int offset = animIndex << 3;
          boolean alternate = anim[offset + 6] == 1;
          short value = anim[offset];
          short limit = anim[offset + 2];
          short previous = anim[offset + 5];
          short total = anim[offset + 4];
          short step = anim[offset + 1];
          boolean resting = anim[offset + 7] == 1;
          int upKey = !alternate ? 16 : 18;
          if (isHeld(upKey)) {
              if (value < limit) {
                  previous = value;
                  value = (short) Math.min(value + 1, limit);
              } else {
                  previous = value;
              }
          } else {
              int downKey = alternate ? 17 : 15;
              if (isHeld(downKey)) {
                  previous = value;
                  value = (short) Math.max(value - 1, 0);
              } else if (resting && isHeld(14)) {
                  if (value < total - step) {
                      previous = value;
                      value = (short) Math.min(value + step, total - 1);
                  } else {
                      previous = value;
                  }
              }
          }

          anim[offset + 5] = previous;
          anim[offset] = value;
      }
  }

  public final void nextPage() {
      // Jumps forward one step, capped at total - 1, only while value is below total - step.
      // Example: step 20, total 100: 40 goes to 60, 80 stays 80. Needs animIndex not -1.
      int offset = animIndex << 3;
      short value = anim[offset];
      short total = anim[offset + 4];
      short step = anim[offset + 1];
      short next;
      if (value < total - step) {
          next = (short) Math.min(value + step, total - 1);
      } else {
          next = value;
      }

      anim[offset + 5] = value;
      anim[offset] = next;
  }

  public final void layoutRows(int distance, int total, int steps, int unused, boolean flag) {
      // Pushes a new slot and resets it; beyond slot 4 the top slot is reused. Example: distance
      // 60 over 3 steps with total 100 gives step 20, limit 80 and value 0. With 0 steps both step
      // and limit are 0, so stepAnim cannot move the value up.
      int index = Math.min(animIndex + 1, 4);
      int offset = index << 3;
      animIndex = index;
      if (steps != 0) {
          short step = (short) (distance / steps);
          anim[offset + 1] = step;
          anim[offset + 2] = (short) (total - step);
      } else {
          anim[offset + 2] = 0;
          anim[offset + 1] = 0;
      }

      anim[offset + 3] = (short) steps;
      anim[offset + 4] = (short) total;
      anim[offset] = 0;
      anim[offset + 5] = 0;
      anim[offset + 7] = 0;
      anim[offset + 6] = 0;
  }

  public final void uploadScore(int target, String name, String arg, boolean fromGame) {
      // fromGame picks which result screen the callbacks open. queue keeps name as arg1 and arg as
      // arg2, and queueScore receives them as arg2 then arg1, the order every send path here uses.
      this.fromGame = fromGame;
      // Only one upload is outstanding. If one is already queued, this request is held in the
      // pending fields and the queued upload is sent again.
      if (queuedId == -1) {
          this.queue(target, name, arg);
          client.queueScore(target, arg, name, this);
          return;
      }
      pendingTarget = target;
      pendingName = name;
      pendingArg = arg;
      client.queueScore(queuedId, queuedArg2, queuedArg1, this);
  }

  public final void onScoreUploaded(String text) {
      // Callback for the upload in flight. With nothing waiting the queue is emptied, the server
      // text kept in message, and screen 78 (from a game) or 79 shown. Otherwise the waiting
      // upload becomes the queued one and is sent, and its reply comes back here.
      if (pendingTarget == -1) {
          this.queue(-1, "", "");
          if (text != null) {
              message = text.toCharArray();
          } else {
              message = null;
          }

          if (fromGame) {
              goTo(78);
          } else {
              goTo(79);
          }

      } else {
          this.queue(pendingTarget, pendingName, pendingArg);
          pendingTarget = -1;
          client.queueScore(queuedId, queuedArg2, queuedArg1, this);
      }
  }

  public final void onScoreUploadFailed() {
      // A failure opens screen 75 from a game or 77 otherwise; the queued upload fields are left
      // as they are.
      if (fromGame) {
          goTo(75);
      } else {
          goTo(77);
      }

  }

  public final synchronized void startLoop() {
      // Only the first call starts the thread. Later calls, or any after running went false,
      // resume instead.
      if (thread == null && running) {
          threadState = 0;
          thread = new Thread(this);
          thread.start();
      } else {
          resume();
      }

  }

  protected final void tickCamera() {
      // Per-frame camera step: the heading accumulates roadTurn, the horizontal base follows
      // getOrigin, and shake is multiplied by -3276/4096, about -0.8, so it flips side and
      // shrinks. Example: 40960 becomes -32760, then 26201. A positive value under 4096 is set to
      // 0.
      angle += roadTurn();
      baseX = getOrigin()[0];
      if (shake >> 12 != 0) {
          shake = mul(shake, -3276);
      } else {
          shake = 0;
      }
  }

  public final synchronized void resume() {
      // From 1 the pause has not been acted on yet, so 3 tells the loop to run only its suspend
      // steps and keep going; from 0 or 2 the state becomes 0 and a parked loop is woken. A
      // pending 3 is left alone.
      if (threadState != 1) {
          if (threadState != 3) {
              threadState = 0;
              this.notifyAll();
          }
      } else {
          threadState = 3;
      }
  }

  public final synchronized void pause() {
      // Clips stop at once on the caller's thread; the loop itself parks at its next pause check.
      // No request is made once the loop has stopped or is already parked.
      stopClips();
      if (running && threadState != 2) {
          threadState = 1;
      }

  }

  public final boolean isDone() {
      // True with no active slot or when its value is back at 0.
      return animIndex == -1 || anim[animIndex << 3] == 0;
  }

  public final boolean isReady() {
      // True once the value has reached total - step, e.g. 80 for step 20 and total 100, or when
      // no slot is active.
      if (animIndex != -1) {
          int offset = animIndex << 3;
          if (anim[offset] < anim[offset + 4] - anim[offset + 1]) {
              return false;
          }
      }
      return true;
  }

  public final boolean isInputFull() {
      // True while a multi-tap char is still open or the text has reached maxInputLength chars.
      return charCommitted || inputText.length >= maxInputLength;
  }

  private void appendChar(char c) {
      // The array is replaced rather than grown in place, so its length is always the text length.
      if (inputText.length < maxInputLength) {
          char[] extended = new char[inputText.length + 1];
          System.arraycopy(inputText, 0, extended, 0, inputText.length);
          extended[inputText.length] = c;
          inputText = extended;
      }

  }

  public final boolean backspace() {
      // Removes the last char and ends any open multi-tap cycle, so the next key press starts a
      // new char; returns false on empty text.
      if (inputText.length != 0) {
          char[] shortened = new char[inputText.length - 1];
          System.arraycopy(inputText, 0, shortened, 0, inputText.length - 1);
          inputText = shortened;
          this.onInputChanged();
          charIndex = 0;
          selectedGroup = -1;
          return true;
      } else {
          return false;
      }
  }

  public final boolean backspaceExtra() {
      // Removes the last digit of symbolInput; returns false when it is empty.
      if (symbolInput.length != 0) {
          char[] shortened = new char[symbolInput.length - 1];
          System.arraycopy(symbolInput, 0, shortened, 0, symbolInput.length - 1);
          symbolInput = shortened;
          this.onInputChanged();
          return true;
      } else {
          return false;
      }
  }

  public final boolean isOnline() {
      // True only when OPERATORCOMMUNITY is set and demoMode is not.
      return serverUrl != null && !this.isDemoMode();
  }

  public final boolean isDemoMode() {
      return demoMode != null;
  }

  public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Strict comparisons: boxes that only touch do not overlap. Example: x 0 with width 10 and x
      // 10 with width 5 give false.
      return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
  }

  // Swept box test; returns the fixed-point time (0..4096) of first contact, or -1.
  public static final int collisionTime(int[] toA, int[] fromA, int[] sizeA, int[] toB, int[] fromB, int[] sizeB) {
      // Works in B's motion relative to A: A is held still and B moves by moveB - moveA. Per axis,
      // entry and exit are the fractions of the move at which the spans start and stop
      // overlapping; an axis that never closes gets Integer.MAX_VALUE. Contact is the latest entry
      // when it is not after the earliest exit and lies within the move. Boxes that overlap at the
      // start give -1.
      int[] moveA = new int[2];
      subtract2(toA, fromA, moveA);
      int[] moveB = new int[2];
      subtract2(toB, fromB, moveB);
      int[] relative = new int[2];
      subtract2(moveB, moveA, relative);
      int[] entryTime = pair(0, 0);
      int[] exitTime = pair(4096, 4096);
      if (!rectsOverlap(fromA[0], fromA[1], sizeA[0], sizeA[1], fromB[0], fromB[1], sizeB[0], sizeB[1])) {
          for (int i = 0; i < 2; i++) {
              int minA;
              int maxA = (minA = fromA[i]) + sizeA[i];
              int minB;
              int maxB = (minB = fromB[i]) + sizeB[i];
              int speed;
              if ((speed = relative[i]) != 0) {
                  if (minB < maxA) {
                      if (maxB <= minA) {
                          if (speed > 0) {
                              entryTime[i] = div(minA - maxB, speed);
                          } else {
                              entryTime[i] = Integer.MAX_VALUE;
                          }
                      }
                  } else if (speed < 0) {
                      entryTime[i] = div(maxA - minB, speed);
                  } else {
                      entryTime[i] = Integer.MAX_VALUE;
                  }
                  if (maxB > minA && speed < 0) {
                      exitTime[i] = div(minA - maxB, speed);
                  } else if (minB < maxA && speed > 0) {
                      exitTime[i] = div(maxA - minB, speed);
                  }
              } else {
                  boolean overlapping = minB < maxA && maxB > minA;
                  if (!overlapping) {
                      entryTime[i] = Integer.MAX_VALUE;
                  }
              }
          }
          int max;
          // Example: A at x 0, width 10, still; B at x 20 moving 20 left, y spans overlapping: x
          // entry is div(10 - 20, -20) = 2048 and exit 6144, y entry 0 and exit 4096, so the
          // result is 2048, halfway through the move.
          if ((max = Math.max(entryTime[0], entryTime[1])) <= Math.min(exitTime[0], exitTime[1]) && max <= 4096) {
              return max;
          }
      }
      return -1;
  }

  // Angles are 20.12 fixed point; 25734 is a full turn.
  public static int sin(int angle) {
      // Folds the angle into 0..6433, a quarter turn, with a sign for the lower half, then
      // evaluates x - 0.166x³ + 0.0076x⁵ in 20.12 from the constants 680 and 31 over 4096.
      // Example: sin(6433) gives 4092, about 1.0.
      int sign = 1;
      int x = modulo(angle, 25734);
      if (x > 6433 && x <= 12867) {
          x = 12867 - x;
      } else if (x > 12867 && x <= 19300) {
          x -= 12867;
          sign = -1;
      } else if (x > 19300) {
          sign = -1;
          x = 25734 - x;
      }

      int squared = mul(x, x);
      return sign * mul(mul(mul(31, squared) - 680, squared) + 4096, x);
  }

  public static int cos(int angle) {
      // Folds the angle as sin does, then evaluates 1 - 0.497x² + 0.035x⁴ from the constants 2034
      // and 145 over 4096.
      int sign = 1;
      int x = modulo(angle, 25734);
      if (x > 6433 && x <= 12867) {
          sign = -1;
          x = 12867 - x;
      } else if (x > 6433 && x <= 19300) {
          x -= 12867;
          sign = -1;
      } else if (x > 19300) {
          x = 25734 - x;
      }

      int squared = mul(x, x);
      return (mul(mul(145, squared) - 2034, squared) + 4096) * sign;
  }

  private static boolean writeRecord(byte[] data, String name) {
      // Deletes the store first so no old record remains, then recreates it and writes record 1:
      // addRecord on an empty store, setRecord(1) if records remain because the delete failed.
      // False when the store cannot be opened or the write throws.
      RecordStore store;
      try {
          try {
              RecordStore.deleteRecordStore(name);
          } catch (Exception e) {
          }
          store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
          return false;
      }
      try {
          try {
              if (store.getNumRecords() != 0) {
                  store.setRecord(1, data, 0, data.length);
              } else {
                  store.addRecord(data, 0, data.length);
              }
          } finally {
              store.closeRecordStore();
          }
          return true;
      } catch (Exception e) {
          return false;
      }
  }

  public static byte[] readRecord(String name) {
      // Returns record 1 of the named store, or null when the store does not exist or the read
      // throws.
      RecordStore store;
      try {
          store = RecordStore.openRecordStore(name, false);
      } catch (Exception e) {
          return null;
      }
      byte[] record = null;
      try {
          try {
              record = store.getRecord(1);
          } finally {
              store.closeRecordStore();
          }
      } catch (Exception e) {
          return record;
      }
      return record;
  }

  public final void updateNickname(String value) {
      // Saves only when the value differs from the stored nickname; null is ignored.
      if (value != null && !new String(getNickname(false)).equals(value)) {
          text = value.toCharArray();
          save(-1);
      }
  }

  public final void onNicknameLoaded(String value) {
      // Stores the nickname from the server, writes it through writeRecords and save, then opens
      // screen 51.
      text = value.toCharArray();
      writeRecords(-1);
      save(-1);
      goTo(51);
  }

  public final void onLoggedIn(String value) {
      // text now refers to the same array as inputText.
      text = inputText;
      // Records are written, the server text kept in message, screen 57 opened, and pendingFlag
      // cleared; initServices and a failed nickname request set it again.
      writeRecords(-1);
      save(-1);
      message = value.toCharArray();
      goTo(57);
      pendingFlag = false;
  }

  public final void registerCheat(String keyword) {
      // maxKeyLength grows to the longest keyword, which caps how many digits keyPressed collects.
      keywords.addElement(keyword);
      maxKeyLength = Math.max(keyword.length(), maxKeyLength);
  }

  public final void popAnim() {
      // Returns to the previous slot; slot 0 is the floor, so animIndex never goes back to -1
      // here.
      animIndex = Math.max(animIndex - 1, 0);
  }

  public final void resetView() {
      // Turns the current screen into an empty type 0 screen with no title, no commands (-3) and
      // no timers, and drops items gathered by addItem; screenId becomes 0 without createScreen
      // being called.
      pendingRecords = null;
      screenId = 0;
      currentScreen.setType(0);
      currentScreen.data[6] = null;
      currentScreen.setLeftCommand(null, -3);
      currentScreen.setRightCommand(null, -3);
      currentScreen.setDelay(-1);
      currentScreen.setTimeout(-1);
      currentScreen.layout();
  }

  private void dispatchAction() {
      int target;
      // Item targets from finishMenu: -1 runs runAction, -4 does nothing, and any other value
      // opens that screen.
      if ((target = ((int[]) currentScreen.data[3])[currentScreen.getIndex()]) == -1) {
          this.runAction(currentScreen, screenId);
      } else if (target != -4) {
          goTo(target);
      }

  }

  public final void onDownloadFailed() {
      int code;
      // A wait for screen 81 or 82 goes back to its return screen. Any other wait opens screen 61.
      if ((code = this.getWaitRequest()) != 81 && code != 82) {
          code = 61;
      } else {
          code = this.getWaitReturn();
      }

      goTo(code);
  }

  public final void onNicknameFailed(int code) {
      // Code -40 opens screen 52; any other code opens 56 and sets pendingFlag.
      if (code != -40) {
          goTo(56);
          pendingFlag = true;
      } else {
          goTo(52);
      }

  }

  public final void stopClips() {
      // Each clip is stopped in its own try, so a NullPointerException from one clip does not skip
      // the rest.
      if (clips != null) {
          for (int i = 0; i < clips.length; ++i) {
              try {
                  if (clips[i] != null) {
                      clips[i].stop();
                  }
              } catch (NullPointerException e) {
              }
          }

      }
  }

  public final void playClip(int index) {
      // Only one clip plays at a time: the clip recorded in currentSound is stopped first.
      // currentSound changes only when play did not throw; nothing plays with sound off or an
      // empty slot.
      if (soundEnabled && clips[index] != null) {
          if (currentSound >= 0) {
              this.stopClip(currentSound);
          }

          try {
              clips[index].play(1, clipVolumes[index]);
              currentSound = index;
          } catch (IllegalArgumentException e) {
          } catch (IllegalStateException e) {
          }
      }

  }

  public final void stopClip(int index) {
      try {
          if (clips[index] != null) {
              clips[index].stop();
          }
      } catch (IllegalStateException e) {
      }

  }

  public static void openUrl(String url) {
      // Hands the URL to the platform and then destroys the MIDlet; if platformRequest throws, the
      // exception is swallowed and the app keeps running.
      try {
          GameMidlet.instance.platformRequest(url);
          GameMidlet.instance.destroyApp(true);
      } catch (Exception e) {
      }
  }

  public final boolean loadClip(String resource, int index) {
      // Fills the slot and returns true; on any of the three caught exceptions the slot keeps its
      // old value and false is returned.
      try {
          clips[index] = new AudioClip(1, resource);
          return true;
      } catch (IllegalArgumentException e) {
          return false;
      } catch (NullPointerException e) {
          return false;
      } catch (IOException e) {
          return false;
      }
  }

  public final char[] getNickname(boolean shorten) {
      // A null nickname is replaced by an empty array, stored in text. With shorten set and more
      // than 12 chars, the first 9 are kept and "..." appended, so ABCDEFGHIJKLMNO gives
      // ABCDEFGHI....
      if (this.text == null) {
          this.text = new char[0];
      }

      char[] result = this.text;
      if (shorten && this.text.length > 12) {
          result = new char[12];
          System.arraycopy(this.text, 0, result, 0, 12);
          System.arraycopy("...".toCharArray(), 0, result, 9, 3);
      }

      return result;
  }

  public final void onDownloaded(RecommendClient screen) {
      // A normal reply is stored in response and shows the screen the wait was for. During a rally
      // request the first reply only supplies the player's rank, and a second fetch of the same
      // board starts at ownRank - 2, e.g. rank 10 gives 8; that reply comes back here with the
      // flag cleared and is shown.
      int code = this.getWaitRequest();
      if (!awaitingRally) {
          response = screen;
          goTo(code);
      } else {
          awaitingRally = false;
          client.fetchScores("rally" + Integer.toString(rallyIndex()), screen.ownRank - 2, 1, this);
      }

  }

  protected final void requestRally() {
      // First step of the two-step rally fetch, asking the board named by rallyIndex from position
      // 0.
      awaitingRally = true;
      client.fetchScores("rally" + Integer.toString(rallyIndex()), 0, 1, this);
  }

  public final void initKeyTables() {
      // Group order matches updateMenu: 0 for '#', 1 and 2 for keys 0 and 1, 3 to 10 for keys 2 to
      // 9. Input starts empty in upper case, with at most 15 letters and 10 digits.
      digits = "0123456789".toCharArray();
      upperKeys = new char[][]{"_".toCharArray(), "0".toCharArray(), "1".toCharArray(), "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(), "TUV8".toCharArray(), "WXYZ9".toCharArray()};
      lowerKeys = new char[][]{"_".toCharArray(), "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray()};
      upperCase = true;
      inputText = new char[0];
      symbolInput = new char[0];
      maxSymbols = 10;
      maxInputLength = 15;
  }

  protected final void initServices() {
      // serverUrl is null when the OPERATORCOMMUNITY property is absent, which makes isOnline
      // false.
      client = new RequestQueue();
      serverUrl = GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
      pendingFlag = true;
  }

  protected final void cancelRequest() {
      // Flags the old queue as stopped and notifies on its monitor so a thread waiting there wakes
      // and sees the flag; later requests go to a new queue.
      RequestQueue queue;
      (queue = client).stopped = true;
      synchronized (queue) {
          queue.notify();
      }

      client = new RequestQueue();
  }

  protected final void initLayout() {
      // With the fixed 128x160 screen viewSize is 128, marginX 0 and marginY 32; baseY is 4.0 and
      // angle -5.0 in 20.12.
      viewSize = Math.min(128, 160);
      baseX = 0;
      baseY = 16384;
      angle = -20480;
      originY = 0;
      marginX = 128 - viewSize >> 1;
      marginY = 160 - viewSize;
  }

  public final void initArrays() {
      // 23 slots match the indices setKeyState produces; lock guards both arrays.
      keyState = new int[23];
      prevKeyState = new int[23];
      lock = new Object();
  }

  public final void keyReleased(int key) {
      setKeyState(key, 2);
  }

  public final void goTo(int id) {
      // Held like a frame, so a screen that RequestQueue's thread shows is never drawn half built.
      synchronized (frameLock) {
          screenId = id;
          tickElapsed = 0L;
          timeoutElapsed = 0L;
          currentScreen = this.createScreen(id);
          leftKey = currentScreen.data[4];
          rightKey = currentScreen.data[5];
      }
  }

  public final void setLanguage(int lang) {
      // -1 keeps no language, and loadStrings then reads index 0. Otherwise the two letters after
      // the slash of entry lang are passed on: lang 2 takes chars 19 and 20.
      language = lang;
      if (lang != -1) {
          int start = lang * 9 + 1;
          String code = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(start, start + 2);
          BitmapFont.loadLanguage(GameMidlet.instance, code);
      }

  }

  public final void setSound(boolean enabled) {
      soundEnabled = enabled;
      if (!enabled) {
          stopClips();
      }

  }

  public static final int reciprocal(int value) {
      // Returns 16384 / value in 20.12, i.e. 4.0 / value: value 8192 (2.0) gives 8192. Zero
      // returns 0 instead of dividing.
      if (value != 0) {
          return div(16384, value);
      }
      return 0;
  }

  public static final int projectY(int y, int depth) {
      // Perspective: offset is ((y - baseY) / depth + 1) * viewSize / 2, and the row is viewSize
      // minus that. Example with viewSize 128 and baseY 16384: y 0 at depth 32768 gives -0.5,
      // offset 32, row 96. Depth 0 returns 0.
      if (depth != 0) {
          int offset = (div(y - baseY, depth) + 4096) * viewSize >> 1 >> 12;
          return viewSize - offset;
      }
      return 0;
  }

  public static final int projectX(int x, int depth) {
      // Same mapping without the flip: x equal to baseX gives the center 64 at any depth, and x -
      // baseX equal to depth gives 128. Depth 0 returns the center.
      if (depth == 0) {
          return viewSize >> 1;
      }
      return (div(x - baseX, depth) + 4096) * viewSize >> 1 >> 12;
  }

  private static int modulo(int value, int period) {
      // Subtracts whole turns of 25734 using a floored quotient, so negative angles come out
      // positive. Example: -20480 gives 5254.
      return value - mul(div(value, 25734) >> 12 << 12, 25734);
  }

  public static final int screenDeltaToWorld(int offset, int depth) {
      // World width of a screen offset from the center at depth 20480 (5.0): with viewSize 128,
      // offset 64 gives 20480.
      int center;
      int base = toWorld(center = viewSize >> 1, 20480);
      return toWorld(center + offset, 20480) - base;
  }

  private static int toWorld(int screen, int depth) {
      // Maps a screen column to -1..1 in 20.12 across viewSize, then scales by depth; column 0
      // gives -depth and column viewSize gives depth.
      return mul((screen << 1 << 12) / viewSize - 4096, depth);
  }

  protected static final int depthForScreenY(int y, int unused) {
      // Inverse of projectY for world y 0: the row is turned back into -1..1 and -baseY is divided
      // by it. Example: row 96 with viewSize 128 gives -2048 and depth 32768, matching projectY(0,
      // 32768).
      int normalized = (viewSize - y << 12 << 1) / viewSize - 4096;
      return div(-baseY, normalized);
  }

  // 20.12 fixed-point multiply
  public static int mul(int a, int b) {
      // Widened to long so the product cannot overflow before the shift; mul(8192, 6144) = 12288,
      // i.e. 2.0 * 1.5 = 3.0. The shift floors, so negative results round down.
      return (int) ((long) a * b >> 12);
  }

  // 20.12 fixed-point divide
  public static int div(int a, int b) {
      // The dividend is shifted 24 bits in long and the quotient shifted back 12, giving a * 4096
      // / b; div(4096, 8192) = 2048. A zero divisor throws ArithmeticException.
      return (int) (((long) a << 24) / b >> 12);
  }

  public static int sqrt(int value) {
      // Newton steps root = (root + value / root) / 2 in 20.12, starting from (value + 1.0) / 2,
      // with more steps above 100.0 and 1000.0. Example: 16384 (4.0) starts at 10240, then 8396,
      // and moves toward 8192.
      int iterations = 8;
      if (value > 409600) {
          iterations = 12;
      }

      if (value > 4096000) {
          iterations = 16;
      }

      long wide = value;
      int root = value + 4096 >> 1;

      for (int i = 0; i < iterations; ++i) {
          root = root + (int) ((wide << 24) / root >> 12) >> 1;
      }

      return root;
  }

  public final char[] getString(int id, char[][] strings, int group) {
      char[] text;
      // Maps a global string id into the array loadStrings returned for the same group: with group
      // start 5, id 7 is entry 2. An empty string is replaced by a fixed marker text.
      return (text = strings[id - offsets[group << 1]]).length == 0 ? "!MTF!".toCharArray() : text;
  }

  public final void hideNotify() {
      // The platform's hide and show notifications drive pause and resume.
      pause();
  }

  public final void showNotify() {
      resume();
  }

  public static void pushTemp(int[] vector) {
      // tempStack is allocated elsewhere; pushing past its length throws.
      ++tempDepth;
      tempStack[tempDepth] = vector;
  }

  public static int[] popTemp() {
      // Zeroes x, y and z before returning, so tempVector and tempCopy3 start from a cleared
      // vector.
      int[] vector = tempStack[tempDepth];
      vector[0] = 0;
      vector[1] = 0;
      vector[2] = 0;
      --tempDepth;
      return vector;
  }

  public static int[] subtract3(int[] a, int[] b, int[] out) {
      out[0] = a[0] - b[0];
      out[1] = a[1] - b[1];
      out[2] = a[2] - b[2];
      return out;
  }

  public static int[] add3(int[] a, int[] b, int[] out) {
      out[0] = a[0] + b[0];
      out[1] = a[1] + b[1];
      out[2] = a[2] + b[2];
      return out;
  }

  public static int[] add2(int[] a, int[] b, int[] out) {
      out[0] = a[0] + b[0];
      out[1] = a[1] + b[1];
      return out;
  }

  public static int[] subtract2(int[] a, int[] b, int[] out) {
      out[0] = a[0] - b[0];
      out[1] = a[1] - b[1];
      return out;
  }

  public static int[] scale2(int[] v, int factor, int[] out) {
      out[0] = mul(v[0], factor);
      out[1] = mul(v[1], factor);
      return out;
  }

  public static int[] scale3(int[] v, int factor, int[] out) {
      out[0] = mul(v[0], factor);
      out[1] = mul(v[1], factor);
      out[2] = mul(v[2], factor);
      return out;
  }

  public static int[] rotateY(int[] v, int angle, int[] out) {
      // Rotates in the x-z plane; z goes into a local first, so out may be v itself. out[1] is not
      // written.
      int sin = sin(angle);
      int cos = cos(angle);
      int z = mul(v[2], cos) - mul(v[0], sin);
      out[0] = mul(v[2], sin) + mul(v[0], cos);
      out[2] = z;
      return out;
  }

  public static int[] rotateX(int[] v, int angle, int[] out) {
      // Rotates in the y-z plane, with the same ordering; out[0] is not written.
      int sin = sin(angle);
      int cos = cos(angle);
      int y = mul(v[1], cos) - mul(v[2], sin);
      out[2] = mul(v[1], sin) + mul(v[2], cos);
      out[1] = y;
      return out;
  }

  public static int[] copy2(int[] v) {
      int[] copy = new int[2];
      System.arraycopy(v, 0, copy, 0, 2);
      return copy;
  }

  public static int[] tempCopy3(int[] v) {
      int[] copy = popTemp();
      copy[0] = v[0];
      copy[1] = v[1];
      copy[2] = v[2];
      return copy;
  }

  public static int[] tempVector(int x, int y, int z) {
      int[] v = popTemp();
      v[0] = x;
      v[1] = y;
      v[2] = z;
      return v;
  }

  private static int[] pair(int a, int b) {
      return new int[]{a, b};
  }

  protected final void queue(int id, String arg1, String arg2) {
      // Records the upload in flight; id -1 with empty strings marks the queue empty.
      queuedId = id;
      queuedArg1 = arg1;
      queuedArg2 = arg2;
  }

  public final void sizeChanged(int width, int height) {
  }

  public final int bottomEdge() {
      // marginY plus the whole part of shake, e.g. 32 + 10 for shake 40960.
      return marginY + (shake >> 12);
  }

  public final int getFirstLine() {
      // Value of the active slot; getLastLine returns its step. Both need animIndex not -1.
      return anim[animIndex << 3];
  }

  public final int getLastLine() {
      return anim[(animIndex << 3) + 1];
  }

  public final int frameRate() {
      // Frames since start times the 100 ms period, e.g. 50 frames give 5000.
      return frameCount * TICK_MS;
  }

  public abstract void onMenuTick(int screenId);

  /**
   * Called once per frame by run, with TICK_MS and while frameLock is held.
   */
  public abstract void tick(int deltaMs);

  public abstract void onMenuTimeout(int screenId);

  public abstract void onSuspend();

  public abstract void onInputChanged();

  public abstract void cleanup();

  /**
   * Returns another key slot that counts as the same input, or -1; isHeld and wasHeld recurse
   * through it.
   */
  public abstract int aliasKey(int key);

  public abstract void paintScene(Graphics graphics);

  public abstract void writePrimary(DataOutputStream out) throws IOException;

  public abstract void writeSecondary(DataOutputStream out) throws IOException;

  public abstract void readSecondary(DataInputStream in) throws IOException;

  public abstract void readPrimary(DataInputStream in) throws IOException;

  public abstract void runAction(BitmapFont screen, int screenId);

  public abstract void scrollForward(BitmapFont screen, int screenId);

  public abstract void scrollBackward(BitmapFont screen, int screenId);

  /**
   * Builds the screen record for an id; goTo installs the result as currentScreen.
   */
  public abstract BitmapFont createScreen(int id);

  protected abstract int getWaitReturn();

  protected abstract int getWaitRequest();

  protected abstract int roadTurn();

  protected abstract int rallyIndex();

  public abstract char[][] wrapText(char[] text, char[][] args, int type, BitmapFont font);

  public abstract void paintMenu(Graphics graphics, BitmapFont screen, int screenId);

  public abstract void applyTarget(BitmapFont screen, int screenId, Object target);

  public abstract boolean save(int index);

  abstract boolean writeRecords(int index);

  protected abstract int[] getOrigin();

  public abstract void onCheat(String keyword);
}
