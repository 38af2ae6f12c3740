package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
  public static int[] storyFlags = new int[4];
  public static int screenState;
  public static int animFrame;
  public static boolean inDialog;
  public static boolean tutorialMode;
  public static boolean musicOn;
  public static boolean hasSave;
  public static boolean startNewGame;
  public static Image background;
  public static int messageTimer;
  public static int expMultiplier = 1;

  public static boolean upHeld, downHeld, leftHeld, rightHeld;
  public static boolean fireHeld, fireLatched;
  public static boolean softKeyLeft, softKeyRight;
  public static boolean key0Held, key1Held, key3Held, key7Held, key9Held, starHeld, hashHeld;
  public static boolean keyHeld, anyKeyHeld;
  public static boolean topBarHidden, bottomBarHidden;
  public static boolean hideTopBar, hideBottomBar;

  Image boxFrame;
  Image iconH;

  private static final int FRAME_TIME = 64;
  private static String message;
  private static String[] floatTexts = new String[4];
  private static int[] floatTimers = new int[4];
  private static int floatIndex;
  private Thread thread;
  private SplashScreen splash;
  private MenuScreen menuScreen;
  private Image[] stateIcons = new Image[6];
  private Hero hero;
  private Camera camera;

  public GameCanvas()
  {
    setFullScreenMode(true);
    new GridPainter(35, 35);
    Draw.arrowImage = Draw.loadImage("/ui/arrow");
    splash = new SplashScreen();
    menuScreen = new MenuScreen(this);
  }

  protected void showNotify()
  {
    MusicPlayer.getInstance().resume();
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  protected void hideNotify()
  {
    thread = null;
    MusicPlayer.getInstance().pause();
  }

  public void run()
  {
    Thread self = Thread.currentThread();
    while (thread == self)
    {
      long start = System.currentTimeMillis();
      update();
      repaint();
      serviceRepaints();
      long wait = FRAME_TIME - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(wait > 1 ? wait : 1);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /** One frame of logic for the current screen, then the shared timers. */
  void update()
  {
    switch (screenState)
    {
      case 0:
        splash.update();
        break;
      case 1:
        menuScreen.update();
        break;
      case 2:
        if (StoryScreen.getInstance().isLoaded())
        {
          break;
        }
        if (!tutorialMode && !inDialog && key0Held)
        {
          key0Held = false;
          hero.mode = hero.mode < 2 ? hero.mode + 1 : 0;
          showMessage(hero.skills[hero.mode == 2 ? 11 : hero.mode + 4].getName());
        }
        else if (!tutorialMode && !inDialog && softKeyRight)
        {
          screenState = 7;
          clearKeys();
          break;
        }
        else if (!tutorialMode && !inDialog && softKeyLeft)
        {
          StoryScreen.getInstance().load(true);
          if (background == null)
          {
            background = Draw.loadImage("/ui/0");
          }
          screenState = 6;
          clearKeys();
          clearMessages();
          break;
        }
        hideTopBar = hideBottomBar = inDialog;
        camera.update();
        updateStory();
        break;
      case 5:
        MusicPlayer.getInstance().handleToggle();
        break;
      case 6:
      case 7:
        updateMenu();
        break;
      case 10:
      case 15:
        updateOffer();
        break;
      default:
        updateStory();
    }
    animFrame = animFrame < 5 ? animFrame + 1 : 0;
    if (messageTimer > 0)
    {
      messageTimer--;
    }
    for (int i = 0; i < 4; i++)
    {
      if (floatTimers[i] > 0)
      {
        floatTimers[i]--;
      }
    }
  }

  protected void paint(Graphics g)
  {
    // In play the map covers the screen, and the loading screen's blinds close over the last frame.
    if (screenState != 2)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    }
    switch (screenState)
    {
      case 0:
        splash.render(g);
        break;
      case 1:
        menuScreen.paint(g);
        break;
      case 2:
        if (StoryScreen.getInstance().isLoaded())
        {
          g.setColor(0);
          StoryScreen.getInstance().paint(g, 0);
          break;
        }
        camera.paint(g, stateIcons);
        paintBars(g);
        for (int i = 0, y = hero.getPosY() - camera.getOffsetY() - 8; i < 4; i++)
        {
          if (floatTimers[i] > 0)
          {
            String s = floatTexts[i];
            Draw.drawTextColored(g, s, hero.getPosX() - camera.getOffsetX() + 10 - s.length() * GameData.charWidth / 2,
                y - (20 - floatTimers[i]), 0xC40707, 0xFFDF2F, 36);
            y -= GameData.lineHeight;
          }
        }
        paintStory(g);
        break;
      case 5:
        MusicPlayer.drawMusicPrompt(g);
        break;
      case 6:
      case 7:
        paintMenu(g);
        break;
      case 10:
      case 15:
        camera.paint(g, stateIcons);
        paintOffer(g);
        break;
      default:
        paintStory(g);
    }
    if (messageTimer > 0)
    {
      int h = ((message.length() - 1) / GameData.charsPerLine + 1) * GameData.lineHeight + 10;
      Draw.drawBox(g, 2, 40, 236, h);
      Draw.drawText(g, message, GameData.charsPerLine, 45);
    }
  }

  /**
   * Hero sets topBarHidden and bottomBarHidden once it walks clear of that edge of the map, so a
   * set flag shows its bar and a clear one leaves the hero visible under it; hideTopBar and
   * hideBottomBar hide a bar outright.
   */
  private void paintBars(Graphics g)
  {
    if (topBarHidden && !hideTopBar)
    {
      g.setColor(0x303030);
      g.fillRect(0, 0, 240, 24);
      Draw.drawTextColored(g, "Lv" + hero.level2, 2, 2, 0, 0xFFDF2F, 0);
      paintBar(g, 60, 3, hero.hp, hero.maxHp, 0xC40707);
      paintBar(g, 60, 10, hero.mana, hero.maxMana, 0x0010A7);
      paintBar(g, 60, 17, hero.exp, hero.nextLevelExp, 0x66FF33);
    }
    if (bottomBarHidden && !hideBottomBar)
    {
      g.setColor(0x303030);
      g.fillRect(0, 296, 240, 24);
      Draw.drawTextColored(g, "金" + hero.gold, 40, 320, 0, 0xFFDF2F, 36);
      Draw.drawTextColored(g, hero.skills[hero.mode == 2 ? 11 : hero.mode + 4].getName(), 130, 320, 0, 0x66FF33, 36);
    }
  }

  private static void paintBar(Graphics g, int x, int y, int value, int max, int color)
  {
    g.setColor(0);
    g.fillRect(x, y, 170, 5);
    g.setColor(color);
    g.fillRect(x, y, max > 0 ? value * 170 / max : 0, 5);
  }

  protected void keyPressed(int keyCode)
  {
    keyHeld = anyKeyHeld = true;
    switch (keyCode)
    {
      case -6:
        softKeyRight = true;
        return;
      case -7:
        softKeyLeft = true;
        return;
      case KEY_NUM0:
        key0Held = true;
        return;
      case KEY_NUM1:
        key1Held = true;
        return;
      case KEY_NUM3:
        key3Held = true;
        return;
      case KEY_NUM7:
        key7Held = true;
        return;
      case KEY_NUM9:
        key9Held = true;
        return;
      case KEY_STAR:
        starHeld = true;
        return;
      case KEY_POUND:
        hashHeld = true;
        return;
    }
    setHeld(keyCode, true);
  }

  protected void keyReleased(int keyCode)
  {
    if (keyCode != -6 && keyCode != -7)
    {
      setHeld(keyCode, false);
    }
  }

  /** 2/4/6/8 and the arrows are held while down; 5 and FIRE also leave fireHeld set for one use. */
  private void setHeld(int keyCode, boolean down)
  {
    int action = getGameAction(keyCode);
    if (keyCode == KEY_NUM2 || action == UP)
    {
      upHeld = down;
    }
    else if (keyCode == KEY_NUM8 || action == DOWN)
    {
      downHeld = down;
    }
    else if (keyCode == KEY_NUM4 || action == LEFT)
    {
      leftHeld = down;
    }
    else if (keyCode == KEY_NUM6 || action == RIGHT)
    {
      rightHeld = down;
    }
    else if (keyCode == KEY_NUM5 || action == FIRE)
    {
      fireHeld |= down;
      fireLatched = down;
    }
  }

  public static void clearKeys()
  {
    upHeld = downHeld = leftHeld = rightHeld = false;
    fireHeld = fireLatched = softKeyLeft = softKeyRight = false;
    key0Held = key1Held = key3Held = key7Held = key9Held = starHeld = hashHeld = false;
    keyHeld = anyKeyHeld = false;
  }

  /** One message at a time: a new one replaces the old and restarts its timer. */
  public static void showMessage(String text)
  {
    message = text;
    messageTimer = 30;
  }

  public static void showFloatText(String text)
  {
    floatIndex = (floatIndex + 1) % 4;
    floatTexts[floatIndex] = text;
    floatTimers[floatIndex] = 20;
  }

  public static void clearMessages()
  {
    messageTimer = 0;
  }

  /** musicOn marks boss and scripted battles; the boss track plays while it is set. */
  public static void setMusic(boolean boss)
  {
    musicOn = boss;
    MusicPlayer music = MusicPlayer.getInstance();
    music.playTrack(boss ? 2 : 1);
    music.resume();
  }

  public static void resetForMapLoad()
  {
    clearKeys();
    for (int i = 0; i < 4; i++)
    {
      floatTimers[i] = 0;
    }
  }

  /**
   * Starts play from the menu. A continued game needs all three "bx" records; record 1 holds the
   * canvas's own state and is read before Hero and Camera read theirs. A new game starts the
   * story in tutorial mode, which map 0 needs before the Camera builds it.
   */
  public void loadGame()
  {
    hasSave = false;
    try
    {
      RecordStore store = RecordStore.openRecordStore("bx", true);
      if (!startNewGame && store.getNumRecords() >= 3)
      {
        loadRecord(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        hasSave = true;
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println("load game rms error");
    }
    if (!hasSave)
    {
      storyFlags = new int[4];
      tutorialMode = true;
      expMultiplier = 1;
    }
    startNewGame = false;
    musicOn = false;
    iconH = Draw.loadImage("/ui/iconh");
    boxFrame = Draw.loadImage("/ui/box");
    stateIcons[4] = Draw.loadImage("/ui/buff0");
    stateIcons[5] = Draw.loadImage("/ui/buff1");
    hero = new Hero("/hero/hero.sprite", Draw.loadImage("/hero/hero"), this);
    camera = new Camera(hero, this);
    if (hasSave)
    {
      setMusic(false);
    }
    updatePanelTargets();
    screenState = 2;
    clearKeys();
  }

  /** Called as each map starts loading; the old map's images are released by then. */
  public void onMapLoad()
  {
    System.gc();
  }

  /** The bars follow the hero's map position by the rule Hero applies while walking. */
  public void updatePanelTargets()
  {
    topBarHidden = hero.getPosY() > 20;
    if (camera != null)
    {
      bottomBarHidden = hero.getPosY() < camera.getMapHeight() - 70 - 24;
    }
  }

  // ==== story (issue 7) ====
  private void updateStory()
  {
  }

  private void paintStory(Graphics g)
  {
  }

  public void showScript(String scriptFile, int entry)
  {
  }
  // ==== end story ====

  // ==== menu (issue 8) ====
  private void updateMenu()
  {
  }

  private void paintMenu(Graphics g)
  {
  }

  private void loadRecord(DataInputStream in) throws IOException
  {
  }
  // ==== end menu ====

  // ==== offers (issue 9) ====
  // The offer screen is screenState 10 and its result screen 15: update calls updateOffer there,
  // and paint draws the map (camera.paint, which keeps the actors going; Hero cannot be hurt in
  // 10 and 15) and then paintOffer.
  private void updateOffer()
  {
  }

  private void paintOffer(Graphics g)
  {
  }

  public static void enterScene(int sceneId)
  {
  }
  // ==== end offers ====
}
