/*
 * Runs the frame loop and routes each frame's update and paint to the screen that screenState
 * names. The key callbacks set static held flags, which the screens read and then clear. The
 * static fields (story steps, key flags, bar and dialog flags, messages) are the state that Hero,
 * Camera, the menus and the offers share with the canvas. loadGame must run before play, because
 * it builds Hero and Camera from record store "bx". After that the story part drives scenes,
 * dialogs and quests from storyFlags and scripts, the menu part handles the attribute and system
 * screens and saving, and the offer part shows paid offers over the map and grants them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import sms.SmsBilling;

/**
 * The game's full-screen canvas. Its thread starts when the canvas is shown and runs one update
 * and one repaint per frame. screenState picks the screen: 0 the logo, 5 the music prompt, 1 the
 * title menu, 2 play; the other states belong to the story, menu and offer parts below.
 */
public class GameCanvas extends Canvas implements Runnable
{
  /**
   * One step counter per story track, indexed 0 to 3. All four are saved and loaded as ints in
   * record 1.
   */
  public static int[] storyFlags = new int[4];
  public static int screenState;
  /**
   * Cycles 0 to 5, one step per update. Animations divide it by two to get three frames.
   */
  public static int animFrame;
  public static boolean inDialog;
  public static boolean tutorialMode;
  public static boolean bossBattle;
  public static boolean hasSave;
  public static boolean startNewGame;
  public static Image background;
  public static int messageTimer;
  /**
   * Doubled by offer 6 and saved with the story; a new game resets it to 1.
   */
  public static int expMultiplier = 1;

  public static boolean upHeld, downHeld, leftHeld, rightHeld;
  /**
   * fireHeld stays set after release until a screen or clearKeys clears it, so a quick tap still
   * counts once. fireLatched follows the key's actual state.
   */
  public static boolean fireHeld, fireLatched;
  public static boolean rightSoftKey, leftSoftKey;
  public static boolean key0Held, key1Held, key3Held, key7Held, key9Held, starHeld, hashHeld;
  public static boolean keyHeld, anyKeyHeld;
  public static boolean topBarShown, bottomBarShown;
  public static boolean hideTopBar, hideBottomBar;

  Image boxFrame;
  Image iconH;

  /**
   * This is the target frame length in ms. run sleeps for whatever time is left, so a slow frame
   * is followed almost at once by the next.
   */
  private static final int FRAME_TIME = 64;
  private static String message;
  /**
   * A ring of four rising texts over the hero, in which the newest overwrites the oldest slot.
   */
  private static String[] floatTexts = new String[4];
  private static int[] floatTimers = new int[4];
  private static int floatIndex;
  /**
   * This field decides which thread may run the loop. run checks it each frame, so clearing it in
   * hideNotify makes the running thread exit after its current frame.
   */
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
    // Only one loop thread exists at a time. A thread left over from before hideNotify exits on
    // its own, because the field no longer names it.
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  protected void hideNotify()
  {
    // The thread is not interrupted; nulling the field ends run at its next check.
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
      // serviceRepaints blocks until paint has run. This keeps update and paint of one frame from
      // overlapping, and the measured frame time includes painting.
      serviceRepaints();
      // For example, a 50 ms frame sleeps 14 ms, and a 70 ms frame sleeps 1 ms rather than a
      // negative time, which sleep would reject.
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
        // The title reads 5 and the soft keys once; a press that its page does not use is dropped.
        fireHeld = rightSoftKey = leftSoftKey = false;
        break;
      case 2:
        // While isLoaded is true the loading screen is painted in place of the map, and no play
        // logic runs.
        if (LoadingScreen.getInstance().isLoaded())
        {
          break;
        }
        if (!tutorialMode && !inDialog && key0Held)
        {
          key0Held = false;
          // Key 0 cycles hero.mode through 0, 1, 2 and back to 0. It shows the name of skill 4 for
          // mode 0, skill 5 for mode 1 and skill 11 for mode 2.
          hero.mode = hero.mode < 2 ? hero.mode + 1 : 0;
          showMessage(hero.skills[hero.mode == 2 ? 11 : hero.mode + 4].getName());
        }
        else if (!tutorialMode && !inDialog && leftSoftKey)
        {
          screenState = 7;
          clearKeys();
          break;
        }
        else if (!tutorialMode && !inDialog && rightSoftKey)
        {
          // The right soft key opens screen 6 behind the loading screen's transition and loads the
          // shared background on first use. Messages are cleared so none shows over the attribute
          // screen.
          LoadingScreen.getInstance().load(true);
          if (background == null)
          {
            background = Draw.loadImage("/ui/0");
          }
          screenState = 6;
          clearKeys();
          clearMessages();
          break;
        }
        // Both bars are hidden exactly while a dialog is open.
        hideTopBar = hideBottomBar = inDialog;
        camera.update();
        updateStory();
        break;
      case 5:
        MusicPlayer.getInstance().handleToggle();
        // The question reads only its soft keys, and the answer's press does not reach the title.
        clearKeys();
        break;
      case 6:
      case 7:
        // The attribute screen's tutorial (storyFlags[0] 78..101) holds its dialogs over screen 6.
        if (screenState == 6)
        {
          updateStory();
          if (inDialog)
          {
            // Each tutorial page shows the tab it speaks of, and step 95 an item's menu.
            int step = storyFlags[0];
            // For example, step 80 shows tab 0, step 88 tab 2, step 93 tab 1, and step 96 or above
            // tab 3.
            tab = step < 86 ? 0 : step < 91 ? 2 : step < 96 ? 1 : 3;
            hero.menuOpen = step == 95;
          }
        }
        // While a tutorial dialog is open, confirm only pages the dialog and never reaches the
        // menu.
        if (!inDialog)
        {
          updateMenu();
        }
        break;
      case 10:
      case 15:
        updateOffer();
        break;
      // The shops (9, 16), the guild notices (11, 12) and the dock list (22) all run through
      // updateStory.
      default:
        updateStory();
    }
    // The animation frame and the timers advance once per frame, after the screen's update,
    // whatever the screen.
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
        if (LoadingScreen.getInstance().isLoaded())
        {
          g.setColor(0);
          LoadingScreen.getInstance().paint(g, 0);
          break;
        }
        camera.paint(g, stateIcons);
        paintBars(g);
        // Float texts stack upward from 8 px above the hero, one line apart in slot order. Each
        // rises as its timer falls: at timer 20 it sits at y, and at timer 5 it is 15 px higher.
        for (int i = 0, y = hero.getPosY() - camera.getOffsetY() - 8; i < 4; i++)
        {
          if (floatTimers[i] > 0)
          {
            String s = floatTexts[i];
            // x centres the text on a point 10 px right of the hero's position, using charWidth
            // per character.
            Draw.drawTextColored(g, s, hero.getPosX() - camera.getOffsetX() + 10 - s.length() * GameData.charWidth / 2,
                y - (20 - floatTimers[i]), 0xC40707, 0xFFDF2F, Graphics.BOTTOM | Graphics.LEFT);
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
        paintStory(g);
        break;
      // Offers paint over the map, so they need the Camera that loadGame builds.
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
      // The message box grows with its text. For example, 30 characters at 14 per line give (29 /
      // 14) + 1 = 3 lines, so h is 3 * lineHeight + 10.
      int h = ((message.length() - 1) / GameData.charsPerLine + 1) * GameData.lineHeight + 10;
      Draw.drawBox(g, 2, 40, 236, h);
      Draw.drawText(g, message, GameData.charsPerLine, 45);
    }
  }

  /**
   * Hero sets topBarShown and bottomBarShown while it walks clear of that edge of the map, so a
   * set flag shows its bar and a clear one leaves the hero visible under it; hideTopBar and
   * hideBottomBar hide a bar outright.
   */
  private void paintBars(Graphics g)
  {
    if (topBarShown && !hideTopBar)
    {
      g.setColor(0x303030);
      // The map name's banner keeps the top right corner.
      g.fillRect(0, 0, 180, 24);
      Draw.drawTextColored(g, "Lv" + hero.heroLevel, 2, 2, 0, 0xFFDF2F, 0);
      // The HP, MP and experience bars are each 110 px wide and 7 px apart.
      paintBar(g, 60, 3, hero.hp, hero.maxHp, 0xC40707);
      paintBar(g, 60, 10, hero.mana, hero.maxMana, 0x0010A7);
      paintBar(g, 60, 17, hero.exp, hero.nextLevelExp, 0x66FF33);
    }
    if (bottomBarShown && !hideBottomBar)
    {
      g.setColor(0x303030);
      g.fillRect(0, 296, 240, 24);
      // Keys 1 and 3 use the quick items; 7, 9, * and # fire skills 8, 9, 7 and 6, grey while they
      // cool down, and # stays red while its attack boost lasts.
      Gear[] quick = {hero.equipment[4], hero.equipment[3]};
      for (int i = 0; i < 2; i++)
      {
        if (quick[i] != null)
        {
          // equipment[4] is drawn first at x 2 and equipment[3] at x 46, each with its count, and
          // empty slots are skipped.
          g.drawImage(loadItemIcons()[Draw.iconIndexOf(quick[i].itemId)], 2 + i * 44, 300, 0);
          Draw.drawTextColored(g, "" + quick[i].getCount(), 20 + i * 44, 320, 0, 0xFFDF2F,
              Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      for (int i = 0; i < 4; i++)
      {
        // The labels 7, 9, * and # check skills 8, 9, 7 and 6 in that order. For #, the boost
        // timer is tested first, so red overrides grey.
        int color = i == 3 && hero.getBoostTimer() > 0 ? 0xC40707
            : hero.getSkillTimer(new int[] {8, 9, 7, 6}[i]) > 0 ? 0x808080 : 0x66FF33;
        Draw.drawTextColored(g, "79*#".substring(i, i + 1), 92 + i * 16, 320, 0, color,
            Graphics.BOTTOM | Graphics.LEFT);
      }
      Draw.drawTextColored(g, "金" + hero.gold, 160, 320, 0, 0xFFDF2F, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  private static void paintBar(Graphics g, int x, int y, int value, int max, int color)
  {
    g.setColor(0);
    g.fillRect(x, y, 110, 5);
    g.setColor(color);
    // The filled part is value / max of 110 px; for example, 45 of 90 fills 55 px. A max of 0
    // draws an empty bar instead of dividing by zero.
    g.fillRect(x, y, max > 0 ? value * 110 / max : 0, 5);
  }

  protected void keyPressed(int keyCode)
  {
    // keyHeld and anyKeyHeld are set by every key, soft keys included, and only clearKeys resets
    // them.
    keyHeld = anyKeyHeld = true;
    switch (keyCode)
    {
      // -6 and -7 are the soft-key codes this canvas listens for. These flags, like the number
      // keys below, are only set on press and never cleared on release, so each press counts until
      // a screen clears it.
      case -6:
        leftSoftKey = true;
        return;
      case -7:
        rightSoftKey = true;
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
      // Soft-key releases are ignored because their flags are consumed by the screens.
      setHeld(keyCode, false);
    }
  }

  /** 2/4/6/8 and the arrows are held while down; 5 and FIRE also leave fireHeld set for one use. */
  private void setHeld(int keyCode, boolean down)
  {
    // getGameAction lets the arrow or joystick keys of a device act like 2, 4, 6, 8 and 5.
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
      // The |= keeps fireHeld true after release, while fireLatched tracks both press and release.
      fireHeld |= down;
      fireLatched = down;
    }
  }

  public static void clearKeys()
  {
    upHeld = downHeld = leftHeld = rightHeld = false;
    fireHeld = fireLatched = rightSoftKey = leftSoftKey = false;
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
    // The index advances before writing, so slots fill 1, 2, 3, 0, and the fifth text replaces the
    // first.
    floatIndex = (floatIndex + 1) % 4;
    floatTexts[floatIndex] = text;
    floatTimers[floatIndex] = 20;
  }

  public static void clearMessages()
  {
    messageTimer = 0;
  }

  /** bossBattle marks boss and scripted battles; the boss track plays while it is set. */
  public static void setMusic(boolean boss)
  {
    bossBattle = boss;
    MusicPlayer music = MusicPlayer.getInstance();
    music.playTrack(boss ? 2 : 1);
    music.resume();
  }

  public static void resetForMapLoad()
  {
    clearKeys();
    for (int i = 0; i < 4; i++)
    {
      // Float texts are dropped along with the keys, but the single message keeps its timer.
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
      // Fewer than three records means there is no complete save. startNewGame forces a fresh
      // start even when a save exists.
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
    // A continued game has reached its saved step already, as one played in one go has.
    reached = storyTrack() << 8 | storyFlags[storyTrack()];
    bossBattle = false;
    inDialog = false;
    iconH = Draw.loadImage("/ui/iconh");
    boxFrame = Draw.loadImage("/ui/box");
    stateIcons[4] = Draw.loadImage("/ui/buff0");
    stateIcons[5] = Draw.loadImage("/ui/buff1");
    hero = new Hero("/hero/hero.sprite", Draw.loadImage("/hero/hero"), this);
    camera = new Camera(hero, this);
    // A new game does not call setMusic here.
    if (hasSave)
    {
      setMusic(false);
    }
    // This runs after Camera exists, so both bar flags are set from the hero's starting position.
    updatePanelTargets();
    screenState = 2;
    clearKeys();
  }

  private void backToTitle()
  {
    menuScreen.loadImages();
    MusicPlayer.getInstance().playTrack(0);
    MusicPlayer.getInstance().resume();
    screenState = 1;
  }

  /** Called as each map starts loading; the old map's images are released by then. */
  public void onMapLoad()
  {
    System.gc();
  }

  /** The bars follow the hero's map position by the rule Hero applies while walking. */
  public void updatePanelTargets()
  {
    // For example, on a 480 px tall map the bottom bar shows while the hero's y is below 386 (480
    // - 94), and the top bar shows once y passes 20.
    topBarShown = hero.getPosY() > 20;
    if (camera != null)
    {
      bottomBarShown = hero.getPosY() < camera.getMapHeight() - 70 - 24;
    }
  }

  // ==== story ====
  // The story runs on storyFlags, one step counter per track. Hero, Camera and the actors play the
  // steps they handle; the others are dialogs: /script/<track>.s holds, as entry n, the dialog of
  // step n ("" for none), shown while that track is the active one (Hero's rule; storyFlags[2]
  // first, at its one step 2) and advanced by one when it closes. Scripts are sequences of
  // writeUTF strings, entry n the n-th, its pages split by '\n'.
  /**
   * The docks of the five map groups, each as {map, tile x, tile y} where the hero lands at its pier
   * (/obj/matou), on ground within the walking limit.
   */
  private static final int[][] DOCKS = {{6, 16, 18}, {10, 8, 17}, {29, 8, 17}, {31, 6, 17}, {49, 6, 17}};
  /**
   * Steps at which a segment hands control back (tutorialMode off), by track: walks to the next
   * map trigger, box or sailor (storyFlags[0] 104 to the trial cave) and the fights whose deaths
   * move the story on (storyFlags[0] 166, storyFlags[1] 82, 138 and 168); storyFlags[1] 179 ends it.
   */
  private static final int[][] FREE_STEPS = {{104, 166, 183, 184}, {36, 74, 82, 86, 104, 106, 129, 133, 138, 164, 165, 168, 179}, {}, {}};
  /**
   * Scene changes as a track reaches {track, step}: map to load and the hero's tile there. Each
   * loads the actors that map spawns at that step, or (storyFlags[0] 184, storyFlags[1] 1, 106,
   * 165) carries the hero off a map without exits or over the sea to the next island.
   */
  private static final int[][] SCENES = {{0, 40, 8, 4, 13}, {0, 59, 11, 7, 11}, {0, 131, 6, 16, 18}, {0, 170, 56, 7, 10},
    {0, 184, 0, 7, 4}, {1, 1, 19, 6, 14}, {1, 44, 30, 6, 3}, {1, 93, 31, 6, 11}, {1, 106, 29, 8, 17}, {1, 143, 48, 9, 10},
    {1, 165, 49, 6, 17}, {1, 173, 55, 9, 10}};
  /**
   * The story's quests, {track, step, quest id}, handed over as the dialog of that step closes,
   * and their titles and descriptions. The ids are those Hero's sailors and Camera's exits check:
   * 3 (no way back into the naval base), 4, 6 and 7 (the sailors' refusals, 7 opening the way north
   * of 伊斯鲁德), 5 and 8 (a sailor carries the story on), 11 (the forest holds the map's piece).
   */
  private static final int[][] QUESTS = {{0, 129, 1}, {0, 182, 11}, {0, 183, 5}, {1, 34, 3}, {1, 71, 4}, {1, 85, 9},
    {1, 103, 5}, {1, 105, 6}, {1, 127, 7}, {1, 163, 8}};
  /**
   * Entry i here pairs with QUESTS[i], so both tables must keep the same order and length.
   */
  private static final String[][] QUEST_TEXTS = {{"前往伊斯鲁德", "坐水手的船，前往伊斯鲁德。"},
    {"寻找藏宝图", "在森林里找到藏宝图的另一角。"}, {"出海", "到伊斯鲁德的码头找水手，乘船前往海军基地。"},
    {"逃出海军基地", "趁夜溜出海军基地，到基地外围追上娜美。"}, {"大战狮王", "去盗贼岛北边的雄狮林，打倒狮王。"},
    {"回到盗贼岛", "带着藏宝图回去找丽莎。"}, {"出海", "到码头找水手，乘船回海军基地。"},
    {"返回海军基地", "从基地外围往北，回到海军基地。"}, {"火神魔窟", "从伊斯鲁德往北穿过斐杨平原，前往火神魔窟。"},
    {"恶魔之森", "到伊斯鲁德的码头找水手，乘船前往恶魔之森，打倒邪神。"}};
  /**
   * The scripts are indexed by track, read on first use and then kept.
   */
  private String[][] story = new String[4][];
  /**
   * The open dialog, where its shown page starts, and what closing it leads to: the track to
   * advance, -1 nothing, -2 the equipment shop.
   */
  private String dialog;
  /**
   * pageStart is the index in dialog where the shown page begins.
   */
  private int pageStart, dialogNext;
  /**
   * storyScreen is the screen updateStory saw last, and dockCursor is the chosen entry of the dock
   * list.
   */
  private int storyScreen, dockCursor;
  /** The {track, step} last reached, as track << 8 | step, so that its scene plays once. */
  private int reached = -1;
  /**
   * Both shops are built lazily by openShops.
   */
  private ShopMenu shopMenu;
  private EquipShop equipShop;

  /** Dialog paging and the story steps in play and screen 6; screens 9, 11, 12, 16 and 22. */
  private void updateStory()
  {
    if (screenState != storyScreen)
    {
      // The guild counter and the sailor open their screens in the middle of a move, which runs
      // before this in the same frame: that move's keys are dropped.
      storyScreen = screenState;
      if (screenState > 7)
      {
        clearKeys();
        return;
      }
    }
    // Fire or the left soft key confirms on every story screen.
    boolean ok = fireHeld || leftSoftKey;
    switch (screenState)
    {
      case 9:
      case 16:
        openShops();
        if (screenState == 9)
        {
          equipShop.update(hero);
        }
        else
        {
          shopMenu.update(hero);
        }
        return;
      case 11:
      case 12:
        // The guild's offer of GameData.questInfo[questIndex]: accepting starts its kill count.
        if (screenState == 11 && ok)
        {
          int questIndex = hero.getQuestIndex();
          hero.killCount = 0;
          // The kill count restarts even if another quest was running, and the new quest is added
          // to the task list rather than made current.
          hero.tasks.addElement(new Quest(questIndex, GameData.questInfo[questIndex][0], GameData.questInfo[questIndex][1]));
          showMessage("获得新任务");
        }
        if (ok || rightSoftKey)
        {
          // Either answer returns to play; on screen 12 no quest is added.
          screenState = 2;
        }
        clearKeys();
        return;
      case 22:
        // The sailor sails to one of the other four docks, the only way between the map groups.
        if (upHeld || downHeld)
        {
          // Adding 3 modulo 4 moves up one place with wrap, so cursor 0 goes to 3.
          dockCursor = (dockCursor + (upHeld ? 3 : 1)) % 4;
        }
        else if (ok)
        {
          // dock skips the current map, so the four entries are always the other docks.
          int[] dock = dock(dockCursor);
          camera.loadMap(dock[0]);
          camera.centerOn(hero, dock[1], dock[2]);
          screenState = 2;
        }
        else if (rightSoftKey)
        {
          screenState = 2;
        }
        clearKeys();
        return;
    }
    if (inDialog)
    {
      if (ok)
      {
        clearKeys();
        // indexOf finds the end of the shown page, and +1 steps past the '\n'. With no further
        // '\n', indexOf gives -1, so pageStart 0 means the last page has just been confirmed.
        pageStart = dialog.indexOf('\n', pageStart) + 1;
        if (pageStart == 0)
        {
          closeDialog();
        }
      }
      return;
    }
    // Outside the tutorial, a track is active only for the first stone's dialog (storyFlags[2] ==
    // 2); otherwise nothing runs.
    int track = tutorialMode || storyFlags[2] == 2 ? storyTrack() : -1;
    // Screen 6 holds only its own tutorial's dialogs, storyFlags[0] 78..101.
    if (track < 0 || screenState == 6 && track != 0 || LoadingScreen.getInstance().isLoaded())
    {
      return;
    }
    // The reached check makes free steps and scene loads fire once per step, not on every frame
    // while that step's dialog is pending.
    if (reached != (track << 8 | storyFlags[track]))
    {
      reached = track << 8 | storyFlags[track];
      for (int i = 0; i < FREE_STEPS[track].length; i++)
      {
        if (FREE_STEPS[track][i] == storyFlags[track])
        {
          tutorialMode = false;
          clearKeys();
        }
      }
      for (int i = 0; i < SCENES.length; i++)
      {
        if (SCENES[i][0] == track && SCENES[i][1] == storyFlags[track])
        {
          camera.loadMap(SCENES[i][2]);
          camera.centerOn(hero, SCENES[i][3], SCENES[i][4]);
        }
      }
      // A step that frees control opens no dialog, since the next frame finds no active track. A
      // step whose scene started loading opens its dialog on the first frame after loading, when
      // reached already matches.
      if (!tutorialMode || LoadingScreen.getInstance().isLoaded())
      {
        return;
      }
    }
    if (storyText(track).length() > 0)
    {
      openDialog(storyText(track), track);
    }
  }

  /** The track the story runs on: the first stone's dialog, else the latest track begun. */
  private static int storyTrack()
  {
    // For example, flags {120, 5, 0, 0} give track 1, and flags {120, 5, 2, 0} give track 2
    // whatever the others hold.
    return storyFlags[2] == 2 ? 2 : storyFlags[3] > 0 ? 3 : storyFlags[1] > 0 ? 1 : 0;
  }

  /**
   * Advances the dialog's track and hands over its quest, or opens the shop its script leads to.
   * Track 2's one dialog hands control back; a tutorial dialog closing in screen 6 with none after
   * it returns to play.
   */
  private void closeDialog()
  {
    inDialog = false;
    int track = dialogNext;
    // storyScreen is set too, so updateStory does not take the switch to screen 9 as a new screen
    // and drop its keys.
    if (track == -2)
    {
      screenState = storyScreen = 9;
    }
    if (track < 0)
    {
      return;
    }
    // The new step differs from reached, so the next updateStory runs its free and scene checks
    // and opens its dialog.
    storyFlags[track]++;
    if (track == 2)
    {
      // The first stone's dialog hands control back, and kills drop gold and items again.
      tutorialMode = false;
      hero.taskFlag = 0;
    }
    for (int i = 0; i < QUESTS.length; i++)
    {
      // The quest belongs to the step just finished, storyFlags[track] - 1. For example, closing
      // track 0's step 129 sets the flag to 130 and hands over quest 1.
      if (QUESTS[i][0] == track && QUESTS[i][1] == storyFlags[track] - 1)
      {
        hero.currentTask = new Quest(QUESTS[i][2], QUEST_TEXTS[i][0], QUEST_TEXTS[i][1]);
        showMessage("获得新任务");
      }
    }
    // If the next step has no dialog, the screen 6 tutorial is over, so the menu closes and play
    // resumes.
    if (screenState == 6 && storyText(track).length() == 0)
    {
      hero.closeMenu();
      screenState = 2;
    }
  }

  private void openDialog(String text, int next)
  {
    dialog = text;
    pageStart = 0;
    dialogNext = next;
    inDialog = true;
    // Keys are cleared so the press that led to the dialog does not also turn its first page.
    clearKeys();
  }

  /** The dialog of the track's current step, "" if it has none. */
  private String storyText(int track)
  {
    if (story[track] == null)
    {
      story[track] = readScript(track + ".s");
    }
    // A step past the script's last entry has no dialog.
    return storyFlags[track] < story[track].length ? story[track][storyFlags[track]] : "";
  }

  /** Every entry of /script/<file>, in order. */
  private static String[] readScript(String file)
  {
    // Scripts are not cached here: storyText keeps the track scripts, while showScript reads its
    // file again on every call.
    DataInputStream in = new DataInputStream(Camera.openResource(GameCanvas.class, "/script/" + file));
    java.util.Vector entries = new java.util.Vector();
    try
    {
      while (true)
      {
        entries.addElement(in.readUTF());
      }
    }
    catch (IOException end)
    {
      // readUTF ends the loop at the end of the file.
    }
    String[] texts = new String[entries.size()];
    entries.copyInto(texts);
    return texts;
  }

  /** The i-th of the docks other than the current map. */
  private int[] dock(int i)
  {
    for (int k = 0; ; k++)
    {
      // i counts down only on docks of other maps, so i 0 is the first other dock; for example, on
      // map 10, i 1 gives map 29. On a map with no dock, i 0 to 3 are the first four docks, and
      // map 49 is never offered.
      if (DOCKS[k][0] != camera.mapId && i-- == 0)
      {
        return DOCKS[k];
      }
    }
  }

  /** Both shops draw on the attribute screen's background with the item icons. */
  private void openShops()
  {
    // Both shops are built together, so a null shopMenu means neither exists yet.
    if (shopMenu == null)
    {
      if (background == null)
      {
        background = Draw.loadImage("/ui/0");
      }
      shopMenu = new ShopMenu(background);
      equipShop = new EquipShop(background);
    }
  }

  private void paintStory(Graphics g)
  {
    switch (screenState)
    {
      case 9:
      case 16:
        openShops();
        if (screenState == 9)
        {
          equipShop.paint(g, loadItemIcons());
        }
        else
        {
          shopMenu.paint(g, loadItemIcons());
        }
        break;
      case 11:
        String[] quest = GameData.questInfo[hero.getQuestIndex()];
        paintNotice(g, quest[0], quest[1]);
        Draw.drawOverlay(g);
        break;
      case 12:
        paintNotice(g, "升级！", "每次升级都会得到升级点。按右软键进入'属性'界面，分配升级点、学习技能。");
        Draw.drawConfirmKey(g);
        break;
      case 22:
        Draw.drawText(g, "水手：要去哪里？", 10, 60);
        String[] docks = new String[4];
        for (int i = 0; i < 4; i++)
        {
          docks[i] = GameData.mapNames[dock(i)[0]];
        }
        paintList(g, docks, 100, dockCursor);
        break;
    }
    if (inDialog)
    {
      // Only the current page is shown, from pageStart to the next '\n'. The box's bottom sits at
      // y 316, with the text starting 5 px below its top.
      int end = dialog.indexOf('\n', pageStart);
      String s = dialog.substring(pageStart, end < 0 ? dialog.length() : end);
      // For example, 28 characters at 14 per line give (27 / 14) + 1 = 2 lines.
      int lines = (s.length() - 1) / GameData.charsPerLine + 1;
      int h = lines * GameData.lineHeight + 10;
      Draw.drawBox(g, 2, 316 - h, 236, h);
      Draw.drawTextWrapped(g, s, GameData.charsPerLine, 321 - h, lines, true);
    }
  }

  /** Boxed entries 36 px apart from top down, the arrow at the chosen one, and the soft keys. */
  private static void paintList(Graphics g, String[] items, int top, int chosen)
  {
    for (int i = 0; i < items.length; i++)
    {
      Draw.drawBox(g, 70, top + i * 36, 100, GameData.lineHeight + 10);
      // Each label is centred on x 120 by its character-count width.
      Draw.drawTextColored(g, items[i], 120 - items[i].length() * GameData.charWidth / 2, top + 5 + i * 36, 0x606060, 0xFFDF2F, 0);
    }
    // Cell 22 is the right-pointing arrow, drawn 14 px left of the boxes and level with the chosen
    // entry's text.
    Draw.drawRegion(g, Draw.arrowImage, 56, top + 5 + chosen * 36, 22, 0, 11, 11);
    Draw.drawOverlay(g);
  }

  /** A box in mid-screen: the title, and under it the text wrapped at GameData.charsPerLine. */
  private static void paintNotice(Graphics g, String title, String text)
  {
    // The one line added beyond the text's wrapped lines is for the title, and the box is centred
    // on y 160.
    int h = ((text.length() - 1) / GameData.charsPerLine + 2) * GameData.lineHeight + 20;
    Draw.drawBox(g, 2, 160 - h / 2, 236, h);
    Draw.drawText(g, title, title.length(), 165 - h / 2);
    Draw.drawText(g, text, GameData.charsPerLine, 175 - h / 2 + GameData.lineHeight);
  }

  /** Opens entry `entry` of /script/<scriptFile>; the merchant sign's (-3.s, 0) leads to the shop. */
  public void showScript(String scriptFile, int entry)
  {
    // Every other script or entry closes without advancing the story (-1).
    openDialog(readScript(scriptFile)[entry], scriptFile.equals("-3.s") && entry == 0 ? -2 : -1);
  }
  // ==== end story ====

  // ==== menu ====
  // Screen 7, the system menu, lists MENU_ITEMS; screen 6, the attribute screen, shows TABS over
  // background. On the tab bar left and right pick a tab, fire or the left soft key
  // enters it, and the right soft key steps back out: from a tab to the bar, from the
  // bar to play.
  private static final String[] MENU_ITEMS = {"继续游戏", "保存游戏", "游戏帮助", "音乐", "返回标题"};
  private static final String[] TABS = {"属性", "物品", "技能", "任务"};
  /** Rows of the attribute tab, in the order of GameData.classDescriptions (神, 魔, 暗). */
  private static final String[] ATTRIBUTES = {"神·体力 ", "魔·智力 ", "暗·力量 "};
  /** Item icons by Draw.iconIndexOf, 15 in all, for screen 6, the shops and the bottom bar. */
  private Image[] itemIcons;
  private Image listMarker, digits, cursor, frame;
  /**
   * systemCursor is the row on screen 7, tab is the selected tab, and tabCursor is the row or
   * skill within it.
   */
  private int systemCursor, tab, tabCursor;
  private boolean inTab;

  private void updateMenu()
  {
    boolean ok = fireHeld || leftSoftKey;
    if (screenState == 7)
    {
      if (upHeld || downHeld)
      {
        // Adding 4 modulo 5 moves up one with wrap, so row 0 goes to 4.
        systemCursor = (systemCursor + (upHeld ? 4 : 1)) % 5;
      }
      else if (rightSoftKey || ok && systemCursor == 0)
      {
        screenState = 2;
      }
      else if (ok && systemCursor == 1)
      {
        saveGame();
      }
      else if (ok && systemCursor == 2)
      {
        // Screen 1 runs the title's MenuScreen, whose help comes back to 7 on the back key.
        menuScreen.showHelp(0);
        screenState = 1;
      }
      else if (ok && systemCursor == 3)
      {
        MusicPlayer music = MusicPlayer.getInstance();
        // The new state is read back from isMusicOn to decide whether to resume or pause.
        music.saveSettings(!music.isMusicOn());
        if (music.isMusicOn())
        {
          music.resume();
        }
        else
        {
          music.pause();
        }
      }
      else if (ok)
      {
        backToTitle();
      }
      // Keys are consumed every frame here, so a held direction moves the cursor once per press.
      clearKeys();
      return;
    }
    // Input waits while the loading screen's transition into screen 6 is still showing.
    if (LoadingScreen.getInstance().isLoaded())
    {
      return;
    }
    if (rightSoftKey)
    {
      hero.closeMenu();
      // Back from inside a tab returns to the tab bar on screen 6, and back from the bar returns
      // to play. The hero's menu is closed either way.
      screenState = inTab ? 6 : 2;
      inTab = false;
    }
    else if (!inTab)
    {
      if (leftHeld || rightHeld)
      {
        // Adding 3 modulo 4 steps left with wrap, and changing tab resets the cursor.
        tab = (tab + (leftHeld ? 3 : 1)) % 4;
        tabCursor = 0;
      }
      inTab = ok;
    }
    else if (tab == 1)
    {
      hero.handleInventoryInput();
    }
    else if (tab == 3)
    {
      hero.handleTaskInput();
    }
    else if (tab == 0)
    {
      if (upHeld || downHeld)
      {
        // Adding 2 modulo 3 moves up one row, so the three rows wrap.
        tabCursor = (tabCursor + (upHeld ? 2 : 1)) % 3;
      }
      else if (ok && hero.upgradeCount > 0)
      {
        // One point raises the attribute its side of GameData.classDescriptions names.
        hero.upgradeCount--;
        if (tabCursor == 0)
        {
          hero.vitality++;
        }
        else if (tabCursor == 1)
        {
          hero.intelligence++;
        }
        else
        {
          hero.strength++;
        }
        hero.recalcStats();
      }
    }
    else if (upHeld || downHeld || leftHeld || rightHeld)
    {
      // The skill grid is 4 wide and 3 tall: up adds 8, down 4, left 11 and right 1, all modulo
      // 12. For example, cursor 1 up gives 9, and right from 3 gives 4, the start of the next row.
      tabCursor = (tabCursor + (upHeld ? 8 : downHeld ? 4 : leftHeld ? 11 : 1)) % 12;
    }
    else if (ok)
    {
      learnSkill(tabCursor);
    }
    clearKeys();
  }

  /**
   * Skills sit in rows of four, one row per stone (神, 魔, 暗 as in GameData.stoneNames). Learning or
   * the next level costs getPower() stones, which like the stone count stops at 999; the top level
   * is 1 for the two cast and cooldown passives that only test for a level.
   */
  private void learnSkill(int i)
  {
    Gem gem = hero.skills[i];
    // Each row of four shares one stone type; for example, skill 6 uses stone 1.
    int stone = i / 4;
    if (gem.getLevel() >= gem.getMaxLevel())
    {
      showMessage("已达最高等级");
    }
    else if (hero.stones[stone] < gem.getPower())
    {
      // Short of stones, the offer for that stone opens (15, 16 or 17), which grantOffer pays as
      // 800 of stone 0, 1 or 2.
      enterScene(15 + stone);
    }
    else
    {
      hero.stones[stone] -= gem.getPower();
      gem.setLevel(gem.getLevel() + 1);
      showMessage(gem.getName() + " Lv" + gem.getLevel());
    }
  }

  private void paintMenu(Graphics g)
  {
    if (screenState == 7)
    {
      // The music entry shows its current state in place of MENU_ITEMS[3].
      String[] items = {MENU_ITEMS[0], MENU_ITEMS[1], MENU_ITEMS[2],
          MusicPlayer.getInstance().isMusicOn() ? "音乐：开" : "音乐：关", MENU_ITEMS[4]};
      paintList(g, items, 70, systemCursor);
      return;
    }
    if (LoadingScreen.getInstance().isLoaded())
    {
      LoadingScreen.getInstance().paint(g, 0);
      return;
    }
    // The four tab images load together on the first paint of screen 6, and listMarker tells
    // whether they are loaded.
    if (listMarker == null)
    {
      listMarker = Draw.loadImage("/ui/list");
      digits = Draw.loadImage("/ui/num");
      cursor = Draw.loadImage("/ui/cursor");
      frame = Draw.loadImage("/ui/frame");
    }
    g.drawImage(background, 0, 0, 0);
    for (int i = 0; i < 4; i++)
    {
      Draw.drawTextColored(g, TABS[i], 36 + i * 48, 60, i == tab ? 0xC40707 : 0x606060, 0xFFDF2F, 0);
    }
    if (!inTab)
    {
      Draw.drawRegion(g, Draw.arrowImage, 42 + tab * 48, 47, 0, 0, 11, 11);
    }
    // anim follows animFrame >> 1 (0 to 2) inside a tab and stays at 3 on the tab bar.
    byte anim = (byte) (inTab ? animFrame >> 1 : 3);
    // This is how many characters fit in 176 px, minus one; for example, a 12 px font gives 13.
    int perLine = 176 / GameData.charWidth - 1;
    if (tab == 0)
    {
      int[] values = {hero.vitality, hero.intelligence, hero.strength};
      Draw.drawTextColored(g, "等级" + hero.heroLevel + "  升级点" + hero.upgradeCount, 40, 90, 0x606060, 0xFFDF2F, 0);
      for (int i = 0; i < 3; i++)
      {
        Draw.drawTextColored(g, ATTRIBUTES[i] + values[i], 60, 116 + i * 24, 0x606060, 0xFFDF2F, 0);
      }
      Draw.drawTextColored(g, "攻击" + hero.attack + " 生命" + hero.maxHp + " 魔力" + hero.maxMana, 20, 190, 0x606060, 0xFFDF2F, 0);
      // tabCursor selects the description of the chosen attribute row.
      Draw.drawTextWrapped(g, GameData.classDescriptions[tabCursor], perLine, 214, 4, true);
    }
    else if (tab == 1)
    {
      hero.drawInventory(g, listMarker, digits, loadItemIcons(), cursor, frame, anim);
    }
    else if (tab == 2)
    {
      Gem gem = hero.skills[tabCursor];
      for (int i = 0; i < 12; i++)
      {
        // Skills sit in 4 columns 57 px apart and 3 rows 24 px apart. Unlearned ones are grey, and
        // the chosen one gets a red outline only while inside the tab.
        Draw.drawTextColored(g, hero.skills[i].getName(), 8 + i % 4 * 57, 90 + i / 4 * 24,
            i == tabCursor && inTab ? 0xC40707 : 0x606060, hero.skills[i].getLevel() > 0 ? 0xFFDF2F : 0x808080, 0);
      }
      // The chosen skill's stone cost is shown against the stones held of its row's type.
      Draw.drawTextColored(g, gem.getName() + " Lv" + gem.getLevel() + "  " + GameData.stoneNames[tabCursor / 4]
          + gem.getPower() + "/" + hero.stones[tabCursor / 4], 20, 180, 0x606060, 0xFFDF2F, 0);
      Draw.drawTextWrapped(g, GameData.skillDescriptions[tabCursor], perLine, 214, 4, true);
    }
    else
    {
      // Hero reads tasks.elementAt(selectedTask) unless it is -1, the current quest.
      if (hero.selectedTask >= hero.tasks.size() || hero.selectedTask < 0 && hero.currentTask == null)
      {
        hero.selectedTask = hero.currentTask == null ? 0 : -1;
      }
      hero.drawTaskList(g, iconH, cursor, frame, anim);
    }
    Draw.drawOverlay(g);
  }

  private Image[] loadItemIcons()
  {
    if (itemIcons == null)
    {
      itemIcons = new Image[15];
      for (int i = 0; i < 15; i++)
      {
        itemIcons[i] = Draw.loadImage("/item/" + i);
      }
    }
    return itemIcons;
  }

  /**
   * Record 1 of "bx" is the canvas's own, and is written first so that Camera's and Hero's records
   * get ids 2 and 3. Outside a village, or in a battle, the save-anywhere offer opens instead.
   */
  private void saveGame()
  {
    int map = camera.mapId;
    // Saving is allowed on maps 6, 7, 11, 12, 30 and 41 out of battle, or anywhere once
    // saveAnywhere is set. A refused save opens offer 11 during a battle and offer 12 elsewhere.
    if (!saveAnywhere && (bossBattle || map != 6 && map != 7 && map != 11 && map != 12 && map != 30 && map != 41))
    {
      enterScene(bossBattle ? 11 : 12);
      return;
    }
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The record holds the four storyFlags ints, then tutorialMode, expMultiplier and
      // saveAnywhere, and loadRecord must read them in exactly this order.
      for (int i = 0; i < storyFlags.length; i++)
      {
        out.writeInt(storyFlags[i]);
      }
      out.writeBoolean(tutorialMode);
      out.writeInt(expMultiplier);
      out.writeBoolean(saveAnywhere);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("bx", true);
      // In an empty store the record is added as id 1; otherwise record 1 is overwritten in place.
      if (store.getNumRecords() < 1)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println("save canvas rms error");
    }
    // Camera and Hero write their records after this one, even when this one failed.
    camera.saveState();
    hero.saveGame();
  }

  /** Reads back what saveGame wrote to record 1. */
  private void loadRecord(DataInputStream in) throws IOException
  {
    for (int i = 0; i < storyFlags.length; i++)
    {
      storyFlags[i] = in.readInt();
    }
    tutorialMode = in.readBoolean();
    expMultiplier = in.readInt();
    saveAnywhere = in.readBoolean();
  }
  // ==== end menu ====

  // ==== offers ====
  // The offer screen is screenState 10 and its result screen 15: update calls updateOffer there,
  // and paint draws the map (camera.paint, which keeps the actors going; Hero cannot be hurt in
  // 10 and 15) and then paintOffer.
  /** Set once offer 11 or 12 is paid: saving is then allowed on every map. */
  private static boolean saveAnywhere;
  /**
   * offer indexes GameData.dialogTexts (offset by 2), resultMessages and grantOffer's cases, and
   * offerReturn is the screen to go back to.
   */
  private static int offer;
  private static int offerReturn;
  private static boolean offerPaid;

  /**
   * In 10 the left soft key asks the carrier's billing and shows what came of it
   * in 15; the right one declines. Leaving goes back where the offer came from,
   * except that a death not revived ends at the title, and an unpaid full-version offer puts
   * storyFlags[1] back on Unit's gate (81), which asks again: the story does not go on past it.
   */
  private void updateOffer()
  {
    if (screenState == 10 && leftSoftKey)
    {
      // The offer is granted only when pay reports success, and screen 15 shows the result either
      // way.
      offerPaid = SmsBilling.pay(offer);
      if (offerPaid)
      {
        grantOffer();
      }
      screenState = 15;
    }
    else if (screenState == 10 && rightSoftKey || screenState == 15 && (leftSoftKey || fireHeld))
    {
      screenState = offerReturn;
      // For unpaid offers 13 and 18, backToTitle runs after the return screen is set, so screen 1
      // wins.
      if (!offerPaid && (offer == 13 || offer == 18))
      {
        backToTitle();
      }
      else if (!offerPaid && offer == 14)
      {
        storyFlags[1] = 81;
      }
    }
    clearKeys();
  }

  /** Gives what offer's text (GameData.dialogTexts[offer + 2]) promises. */
  private void grantOffer()
  {
    switch (offer)
    {
      case 0:
      case 1:
      case 2:
        // Offers 0 to 2 all give 38888 gold.
        hero.addGold(38888);
        break;
      case 3:
      case 15:
      case 19:
        addStones(0, 800);
        break;
      case 4:
      case 16:
      case 20:
        addStones(1, 800);
        break;
      case 5:
      case 17:
      case 21:
        addStones(2, 800);
        break;
      case 6:
        // Each purchase doubles the multiplier: 1, 2, 4 and so on.
        expMultiplier <<= 1;
        break;
      case 7:
        raiseLevel(3);
        break;
      case 9:
        // A point spent on screen 6 is one of vitality, intelligence or strength, so each of those
        // goes back to the points to spend (what the shop's fruits added comes back with them).
        hero.upgradeCount += hero.vitality + hero.intelligence + hero.strength;
        hero.strength = hero.vitality = hero.intelligence = 0;
        hero.recalcStats();
        break;
      case 10:
        // Skill 11 is set to level 1 only if it is unlearned, so a learned one keeps its level.
        if (hero.skills[11].getLevel() == 0)
        {
          hero.skills[11].setLevel(1);
        }
        break;
      case 11:
      case 12:
        saveAnywhere = true;
        break;
      case 13:
        // Offers 13 and 18 restore the hero fully and add five or ten of Gear(2) respectively.
        hero.restoreFull();
        hero.addItem(new Gear(2), 5);
        addStones(0, 5);
        addStones(1, 5);
        addStones(2, 5);
        break;
      case 18:
        hero.restoreFull();
        hero.addItem(new Gear(2), 10);
        raiseLevel(1);
        break;
      case 22:
        // The chest is the inventory entry it was opened from.
        hero.inventory.removeElementAt(hero.inventoryCursor);
        hero.closeMenu();
        // The gold is 0 to 38888. One time in ten the hero is lifted to level 60; for example,
        // from level 45 that is 15 passes, and at level 60 or above it is none.
        hero.addGold(Draw.random(38888, false));
        if (Draw.chance(10))
        {
          raiseLevel(60 - hero.heroLevel);
        }
        break;
    }
  }

  private void addStones(int kind, int count)
  {
    // Stones cap at 999; for example, 500 + 800 gives 999.
    hero.stones[kind] = Math.min(hero.stones[kind] + count, 999);
  }

  /** Levels up the way kills do, so each level also brings its point and full HP and MP. */
  private void raiseLevel(int levels)
  {
    for (int i = 0; i < levels; i++)
    {
      // Each pass sets exp to the current threshold, nextLevelExp, and then lets checkLevelUp act
      // on it.
      hero.exp = hero.nextLevelExp;
      hero.checkLevelUp();
    }
  }

  private void paintOffer(Graphics g)
  {
    // Screen 10 shows the offer text, and screen 15 shows either that offer's result or a fixed
    // failure text.
    String text = screenState == 10 ? GameData.dialogTexts[offer + 2]
        : offerPaid ? GameData.resultMessages[offer] : "支付失败!未获得任何物品.";
    // The box is sized like the message box and centred on y 160.
    int h = ((text.length() - 1) / GameData.charsPerLine + 1) * GameData.lineHeight + 10;
    Draw.drawBox(g, 2, 160 - h / 2, 236, h);
    Draw.drawText(g, text, GameData.charsPerLine, 165 - h / 2);
    if (screenState == 10)
    {
      Draw.drawOverlay(g);
    }
    else
    {
      Draw.drawConfirmKey(g);
    }
  }

  /** Opens paid-SMS offer offerId over the running map; it comes back to the current screen. */
  public static void enterScene(int offerId)
  {
    offer = offerId;
    // offerReturn records the calling screen; for example, a refused save returns to 7 and a stone
    // shortage returns to 6.
    offerReturn = screenState;
    offerPaid = false;
    screenState = 10;
    clearKeys();
  }
  // ==== end offers ====
}
