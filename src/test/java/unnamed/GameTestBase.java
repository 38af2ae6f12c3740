package unnamed;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

/**
 * Test harness. Starts MicroEmulator headless once per JVM (record stores in memory), the way
 * org.microemu.app.Headless does, with {@link Host} as the MIDlet, so that Image, Graphics and
 * RecordStore work. Before each test it goes behind the integrity check in the test's own code:
 * Camera's private static unlocked is set to 1 by reflection, as the splash timer would, and
 * Camera.checkKey0..2 answer false through Mockito's mockStatic on the test's thread only (so the
 * game is driven on the test thread: the canvas's update(), paint() and key methods).
 */
public abstract class GameTestBase {
  static final CountDownLatch STARTED = new CountDownLatch(1);
  static MIDlet midlet;
  protected MockedStatic<Camera> check;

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
    if (midlet == null) {
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", Host.class.getName()});
      STARTED.await(30, TimeUnit.SECONDS);
    }
  }

  @BeforeEach
  void behindCheck() throws Exception {
    Field unlocked = Camera.class.getDeclaredField("unlocked");
    unlocked.setAccessible(true);
    unlocked.setInt(null, 1);
    check = mockStatic(Camera.class, CALLS_REAL_METHODS);
    check.when(Camera::checkKey0).thenReturn(false);
    check.when(Camera::checkKey1).thenReturn(false);
    check.when(Camera::checkKey2).thenReturn(false);
  }

  @AfterEach
  void leaveCheck() {
    check.close();
  }

  /** A 240x320 off-screen graphics to paint into. */
  static Graphics screen() {
    return Image.createImage(240, 320).getGraphics();
  }
}
