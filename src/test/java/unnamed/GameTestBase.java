/*
 * Shared harness for the game's tests. A once-per-JVM setup boots the emulator and waits for Host
 * to report itself. Per-test setups open the static mock of Camera and wipe the device state that
 * statics and record stores would otherwise carry over. The helpers then build a new game on the
 * canvas and drive it frame by frame on the test thread. The static mock opened before each test
 * is bound to that thread and is closed after it, so every test must open exactly one and leave it
 * for the teardown to close.
 */
package unnamed;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

import sms.SmsBilling;

/**
 * Test harness. Starts MicroEmulator headless once per JVM (record stores in memory), the way
 * org.microemu.app.Headless does, with {@link Host} as the MIDlet, so that Image, Graphics and
 * RecordStore work. Before each test it goes behind the integrity check in the test's own code:
 * Camera's private static unlocked is set to 1 by reflection, as the splash timer would, and
 * Camera.checkKey0..2 answer false through Mockito's mockStatic on the test's thread only (so the
 * game is driven on the test thread: the canvas's update(), paint() and key methods). Camera.now
 * answers {@link #clock}, which moves only when a test moves it. Each test starts as on a fresh
 * device, whatever an earlier one left: no record stores, no loading screen open, billing unpaid.
 */
public abstract class GameTestBase {
  /**
   * Count of one: startApp releases it once, and startEmulator blocks on it until the emulator has
   * actually started Host.
   */
  static final CountDownLatch STARTED = new CountDownLatch(1);
  /**
   * Written by startApp on the emulator's thread; the latch gives the test thread a consistent
   * view of it. Being non-null keeps every later test class from booting a second emulator.
   */
  static MIDlet midlet;
  /** Camera.now for the tests. */
  static long clock = 1000000;
  /**
   * Opened in behindCheck and closed in leaveCheck; Mockito rejects a second static mock of the
   * same class on a thread while one is still open.
   */
  protected MockedStatic<Camera> check;
  GameCanvas canvas;
  Hero hero;
  Camera camera;
  /** The 240x320 off-screen image the canvas paints into, and its graphics. */
  final Image shot = Image.createImage(240, 320);
  final Graphics g = shot.getGraphics();

  /** The MIDlet the emulator runs for the tests; it only hands itself over. */
  public static class Host extends MIDlet {
    protected void startApp() {
      midlet = this;
      STARTED.countDown();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
  }

  @BeforeAll
  static void startEmulator() throws Exception {
    // @BeforeAll runs once per test class, so this guard is what limits the boot to once per JVM.
    if (midlet == null) {
      System.setProperty("java.awt.headless", "true");
      // The system class loader makes the emulator load Host through the same loader the tests
      // use, so the static midlet and STARTED it writes are the ones this class reads.
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", Host.class.getName()});
      // Waits up to 30 s for startApp to count the latch down.
      STARTED.await(30, TimeUnit.SECONDS);
    }
  }

  @BeforeEach
  void behindCheck() throws Exception {
    Field unlocked = Camera.class.getDeclaredField("unlocked");
    unlocked.setAccessible(true);
    // The null target works because the field is static.
    unlocked.setInt(null, 1);
    // CALLS_REAL_METHODS keeps every other static method of Camera running its real code; only the
    // four stubbed below change.
    check = mockStatic(Camera.class, CALLS_REAL_METHODS);
    check.when(Camera::checkKey0).thenReturn(false);
    check.when(Camera::checkKey1).thenReturn(false);
    check.when(Camera::checkKey2).thenReturn(false);
    // thenAnswer reads clock on each call, so a later clock += shows up; thenReturn(clock) would
    // freeze the value it had at setup.
    check.when(Camera::now).thenAnswer(i -> clock);
  }

  @BeforeEach
  void freshDevice() throws Exception {
    // deleteRecordStore throws when the store does not exist, as on the first test; that exception
    // is swallowed so both names are simply absent afterwards.
    for (String name : new String[] {"bx", "music"}) {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
    }
    Field loaded = LoadingScreen.class.getDeclaredField("loaded");
    loaded.setAccessible(true);
    // The LoadingScreen instance is shared across tests, so its loaded flag is cleared to make the
    // next loading screen start over.
    loaded.setBoolean(LoadingScreen.getInstance(), false);
    SmsBilling.setPaid(false);
  }

  @AfterEach
  void leaveCheck() {
    // Deregisters the static mock from this thread, so the next test's behindCheck can register a
    // new one.
    check.close();
  }

  /** The private field of o, or the static one when o is a class. */
  static Object field(Object o, String name) throws Exception {
    // For a Class this finds the class's own declared field, and f.get then ignores o because the
    // field is static. Only fields declared on that exact class are found, not inherited ones.
    Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static int pixel(Image img, int x, int y) {
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte, so an opaque yellow 0xFFFFDF2F reads as 0xFFDF2F.
    return rgb[0] & 0xFFFFFF;
  }

  /** A new game as the title menu starts one, with its hero and camera. */
  void newGame() throws Exception {
    GameCanvas.startNewGame = true;
    canvas = new GameCanvas();
    canvas.loadGame();
    // Read only after loadGame, so the test holds the hero and camera objects that this load
    // produced.
    hero = (Hero) field(canvas, "hero");
    camera = (Camera) field(canvas, "camera");
  }

  /** One frame: the canvas's update, then its paint. */
  void frame() {
    canvas.update();
    // Paint goes into the shared off-screen graphics, so shot shows the frame just played.
    canvas.paint(g);
  }

  /** A key held for one frame. */
  void press(int key) {
    // The key is released only after the frame, so update sees it held for exactly one frame.
    // PlayTest.tap releases before the frame instead.
    canvas.keyPressed(key);
    frame();
    canvas.keyReleased(key);
  }

  /** Free play on map m with the hero on tile (col, row), as an exit puts him there. */
  void play(int m, int col, int row) {
    // These flags are static and outlive a test or an earlier play call, so they are set
    // explicitly. State 2 is the one the menu tests expect back in free play.
    GameCanvas.screenState = 2;
    GameCanvas.tutorialMode = GameCanvas.bossBattle = GameCanvas.inDialog = false;
    camera.loadMap(m);
    camera.centerOn(hero, col, row);
    leaveLoadingScreen();
  }

  /** The loading screen's 3 s pass and it closes (in tutorial mode, so without the merchant's roll). */
  void leaveLoadingScreen() {
    // Tutorial mode is forced only for this one paint and then restored, so the caller's mode is
    // kept.
    boolean tutorial = GameCanvas.tutorialMode;
    GameCanvas.tutorialMode = true;
    // Each call moves the clock on by 3000 ms and never back, for example from 1000000 to 1003000.
    // One paint is then enough for the loading screen to see its time is up.
    clock += 3000;
    canvas.paint(g);
    GameCanvas.tutorialMode = tutorial;
  }
}
