/*
 * Runs the title screen for a 240-pixel-wide display: update changes menuState, introStep, offset
 * and menuSelection from the key flags in GameCanvas, and paint draws whatever those fields
 * describe. menuState -1 is the intro, which slides the logo and gears across over steps 0 to 2
 * and waits for a key. State 0 is a seven-entry menu moved with left and right. States 1, 2/6, 3
 * and 5 are the music, help, about and quit screens, reached by subtracting one from the
 * selection. Starting a game releases every menu image and calls gameCanvas.loadGame, and
 * loadImages reloads them only when the background image is null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.AppMid;

public final class MenuScreen {
    private MusicPlayer musicPlayer = null;
    /**
     * Intro phase while menuState is -1: 0 is a short delay over the bare background, 1 slides the
     * logo and gears, and 2 waits for a key.
     */
    private byte introStep;
    /**
     * -1 means intro. Otherwise it holds menuSelection - 1 for the sub-screens, or 0 for the menu
     * itself.
     */
    private byte menuState;
    private GameCanvas gameCanvas;
    private byte menuSelection;
    /**
     * Counts intro progress. Step 0 adds 3 per frame until 20 (7 frames). Step 1 adds 4 per frame
     * until 163 (41 frames), and paint subtracts it from the x positions so the images move left.
     */
    private int offset;
    private Image backgroundImage;
    private Image bigGearImageMid;
    private Image bigGearImageLeft;
    private Image bigGearImageRight;
    private Image smallGearImageMid;
    private Image smallGearImageLeft;
    private Image smallGearImageRight;
    private Image controlsImage;
    private Image menuStripImage;
    private Image cloudImage;

    public MenuScreen(GameCanvas g) {
        this.gameCanvas = g;
        this.musicPlayer = MusicPlayer.getInstance();
        loadImages();
        this.menuState = -1;
        this.introStep = 0;
    }

    public final void paint(Graphics g) {
        switch (this.menuState) {
        case -1:
            // Starts the big gear at half of (240 + its width), minus 5, which is at or past the
            // screen's centre. For a 60-pixel gear this is 145, and the slide then moves it left.
            int gearX = ((240 + this.bigGearImageMid.getWidth()) >> 1) - 5;
            int smallGearX = ((240 + this.bigGearImageMid.getWidth()) >> 1) + ((this.controlsImage.getWidth() + this.smallGearImageMid.getWidth()) >> 1) + 12;
            switch (this.introStep) {
            case 0:
                g.drawImage(this.backgroundImage, 0, 0, 0);
                return;
            case 1:
                g.drawImage(this.backgroundImage, 0, 0, 0);
                // Picks one of three gear images from animFrame so the gears appear to turn.
                // animFrame values outside 0..6 draw no gears on that frame.
                switch (GameCanvas.animFrame) {
                case 0:
                case 1:
                    g.drawImage(this.bigGearImageMid, gearX - this.offset, 190, 0);
                    g.drawImage(this.smallGearImageLeft, smallGearX - this.offset, 203, 0);
                    break;
                case 2:
                case 3:
                    g.drawImage(this.bigGearImageLeft, gearX - this.offset, 190, 0);
                    g.drawImage(this.smallGearImageRight, smallGearX - this.offset, 203, 0);
                    break;
                case 4:
                case 5:
                case 6:
                    g.drawImage(this.bigGearImageRight, gearX - this.offset, 190, 0);
                    g.drawImage(this.smallGearImageMid, smallGearX - this.offset, 203, 0);
                    break;
                }
                g.drawImage(this.controlsImage, ((240 + this.controlsImage.getWidth()) >> 1) - this.offset, 163, 0);
                return;
            case 2:
                g.drawImage(this.backgroundImage, 0, 0, 0);
                g.drawImage(this.bigGearImageMid, 8, 190, 0);
                g.drawImage(this.smallGearImageMid, 145, 203, 0);
                g.drawImage(this.controlsImage, (240 - this.controlsImage.getWidth()) >> 1, 163, 0);
                if (GameCanvas.animFrame < 4) {
                    unnamed.Draw.drawTextColored(g, "任意键继续", (240 - (5 * GameData.charWidth)) >> 1, 295, 16768815, 12846855, 0);
                    return;
                }
                return;
            default:
            }
            return;

        case 0:
            g.drawImage(this.backgroundImage, 0, 0, 0);
            g.drawImage(this.bigGearImageMid, 8, 190, 0);
            g.drawImage(this.smallGearImageMid, 145, 203, 0);
            g.drawImage(this.controlsImage, (240 - this.controlsImage.getWidth()) >> 1, 163, 0);

            // the menu strip holds 7 entries stacked vertically; only the selected row is shown
            int letterWidth = this.menuStripImage.getWidth();
            // The strip image holds seven equal rows. The clip shows one row above y = 300, and
            // the strip is shifted up by whole rows: with a strip 140 high, rows are 20 high, the
            // clip starts at 280, and selection 3 draws the strip at 220.
            int rowHeight = this.menuStripImage.getHeight() / 7;
            int letterX = (240 - letterWidth) >> 1;
            int letterY = 300 - rowHeight;
            g.drawImage(this.cloudImage, (240 - this.cloudImage.getWidth()) >> 1, letterY - 3, 0);
            g.setClip(letterX, letterY, letterWidth, rowHeight);
            g.drawImage(this.menuStripImage, letterX, letterY - (rowHeight * this.menuSelection), 0);
            return;
        case 1:
            if (this.musicPlayer.isMusicOn()) {
                unnamed.Draw.drawTextColored(g, "音乐：开", (240 - (4 * GameData.charWidth)) >> 1, 80, 16768815, 12846855, 0);
            } else {
                unnamed.Draw.drawTextColored(g, "音乐：关", (240 - (4 * GameData.charWidth)) >> 1, 80, 16768815, 12846855, 0);
            }
            g.setColor(12846855);
            // One filled bar per 10 volume, so volume 50 fills five of the ten outlines. Each bar
            // is 6 pixels further right and 6 pixels taller, and the filled bars sit one pixel
            // right of their outlines.
            for (int i = 0; i < (MusicPlayer.getVolume() / 10); i++) {
                g.fillRoundRect(91 + (i * 6), 240 - (i * 6), 5, 6 + (i * 6), 2, 2);
            }
            g.setColor(16768815);
            for (int i = 0; i < 10; i++) {
                g.drawRoundRect(90 + (i * 6), 240 - (i * 6), 5, 6 + (i * 6), 2, 2);
            }
            // The label's lower-left corner is the screen's (0, 320).
            unnamed.Draw.drawTextColored(g, "更改", 0, 320, 16768815, 4263, Graphics.BOTTOM | Graphics.LEFT);
            unnamed.Draw.drawBackKey(g);
            return;
        case 2:
        case 6:
            // Menu states 2 and 6 share this help text, which wraps at GameData.charsPerLine and
            // is limited to one line fewer than fits in 320 pixels.
            unnamed.Draw.drawTextWrapped(g, "　　介绍：罗杰偶然得到恶魔之卵，在试炼中得到了藏宝图的一角之后，和青梅竹马的娜美开始闯荡世界寻找秘宝。罗杰在冒险途中卷入了一场惊天阴谋。。。        操作：导航键或数字键2、4、6、8：对应上下左右移动； 导航中键或数字键5：普通攻击、确定；按住变成蓄力攻击（按住一段时间）；数字键1、3：对应快捷栏中道具；7、9、*、#键：使用爆发技能；数字键0：切换蓄力技能；左软键：弹出系统菜单；右软键：弹出属性菜单；", GameData.charsPerLine, 0, (320 / GameData.lineHeight) - 1, true);
            unnamed.Draw.drawBackKey(g);
            return;
        case 3:
            unnamed.Draw.drawBackKey(g);
            unnamed.Draw.drawTextColored(g, "关于", (240 - (2 * GameData.charWidth)) >> 1, 40, 0, 12846855, 0);
            unnamed.Draw.drawTextColored(g, "星河游戏荣誉出品", (240 - (8 * GameData.charWidth)) >> 1, 40 + GameData.lineHeight, 0, 12846855, 0);
            unnamed.Draw.drawTextColored(g, "客服电话：", (240 - (5 * GameData.charWidth)) >> 1, 40 + (2 * GameData.lineHeight), 0, 12846855, 0);
            unnamed.Draw.drawTextColored(g, "010-12345678", (240 - (7 * GameData.charWidth)) >> 1, 40 + (3 * GameData.lineHeight), 0, 12846855, 0);
            return;
        case 5:
            unnamed.Draw.drawText(g, "确认退出？", 5, 160);
            unnamed.Draw.drawOverlay(g);
            return;
        }
    }

    public final void showHelp(int contentId) {
        // Any contentId opens the same help screen. Only leaving it from state 6 also sets
        // GameCanvas.screenState to 7.
        this.menuState = 6;
    }

    public final void update() {
        if (Camera.checkKey0()) {
            return;
        }
        switch (this.menuState) {
        case -1:
            switch (this.introStep) {
            case 0:
                // No key is read during the first two intro steps, so the intro cannot be skipped
                // until step 2.
                this.offset += 3;
                if (this.offset >= 20) {
                    this.offset = 0;
                    this.introStep = 1;
                    return;
                }
                return;
            case 1:
                this.offset += 4;
                if (this.offset >= 163) {
                    this.offset = -80;
                    this.introStep = 2;
                    return;
                }
                return;
            case 2:
                // Any held key in step 2 opens the menu. clearKeys stops that press from also
                // acting on the menu in the same frame.
                if (GameCanvas.keyHeld) {
                    this.menuState = 0;
                    GameCanvas.clearKeys();
                    return;
                }
                return;
            default:
                return;
            }
        case 0:
            if (GameCanvas.leftHeld) {
                GameCanvas.leftHeld = false;
                this.menuSelection = (byte) (this.menuSelection - 1);
                // Wraps below 0 to 6 and above 6 to 0, for the seven rows in the strip image.
                this.menuSelection = this.menuSelection < 0 ? 6 : this.menuSelection;
                return;
            } else if (GameCanvas.rightHeld) {
                GameCanvas.rightHeld = false;
                this.menuSelection = (byte) (this.menuSelection + 1);
                this.menuSelection = this.menuSelection > 6 ? 0 : this.menuSelection;
                return;
            } else if (GameCanvas.leftSoftKey || GameCanvas.fireHeld) {
                switch (this.menuSelection) {
                // Row 1 marks a new game and then shares row 0's path, which nulls every menu
                // image and runs System.gc before loadGame, so the images do not stay loaded while
                // the game loads.
                case 1:
                    GameCanvas.startNewGame = true;
                    // falls through: a new game also releases the menu images and starts loading
                case 0:
                    this.backgroundImage = null;
                    this.menuStripImage = null;
                    this.controlsImage = null;
                    this.cloudImage = null;
                    this.bigGearImageMid = null;
                    this.bigGearImageLeft = null;
                    this.bigGearImageRight = null;
                    this.smallGearImageMid = null;
                    this.smallGearImageLeft = null;
                    this.smallGearImageRight = null;
                    System.gc();
                    this.gameCanvas.loadGame();
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                    // Maps rows to screens: 2 to music (1), 3 to help (2), 4 to about (3) and 6 to
                    // quit confirmation (5).
                    this.menuState = (byte) (this.menuSelection - 1);
                    break;
                case 5:
                    // Row 5 asks the platform to open a web page. A failure is only printed, and
                    // the menu stays as it is.
                    try {
                        AppMid.getInstance().platformRequest("http://portal.example/wml/pdcs.jw?act=index&id=53");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            } else {
                return;
            }
        case 1:
            if (GameCanvas.leftSoftKey) {
                GameCanvas.leftSoftKey = false;
                // Saves the inverted music setting, then resumes or pauses playback to match the
                // new value.
                this.musicPlayer.saveSettings(!this.musicPlayer.isMusicOn());
                if (this.musicPlayer.isMusicOn()) {
                    this.musicPlayer.resume();
                } else {
                    this.musicPlayer.pause();
                }
            } else if (GameCanvas.rightSoftKey) {
                GameCanvas.rightSoftKey = false;
                this.menuState = 0;
            }
            // Left and right change the volume by 10 per press. They are checked even on a frame
            // where the right soft key has just gone back to the menu.
            if (GameCanvas.leftHeld) {
                GameCanvas.leftHeld = false;
                this.musicPlayer.setVolume(MusicPlayer.getVolume() - 10);
                return;
            }
            if (GameCanvas.rightHeld) {
                GameCanvas.rightHeld = false;
                this.musicPlayer.setVolume(MusicPlayer.getVolume() + 10);
            }
            return;
        case 2:
        case 3:
            if (GameCanvas.rightSoftKey) {
                GameCanvas.rightSoftKey = false;
                this.menuState = 0;
                return;
            }
            return;
        case 5:
            // On the quit screen, the left soft key pauses the music and calls AppMid.openSite.
            // The right soft key cancels back to the menu.
            if (GameCanvas.leftSoftKey) {
                this.musicPlayer.pause();
                AppMid.openSite();
                return;
            } else if (GameCanvas.rightSoftKey) {
                GameCanvas.rightSoftKey = false;
                this.menuState = 0;
                return;
            } else {
                return;
            }
        case 6:
            if (GameCanvas.rightSoftKey) {
                this.menuState = 0;
                GameCanvas.rightSoftKey = false;
                GameCanvas.screenState = 7;
                return;
            }
            return;
        default:
            return;
        }
    }

    public final void loadImages() {
        if (Camera.checkKey0()) {
            return;
        }
        // The background image stands for the whole set: when it is present nothing is reloaded,
        // and after a game start nulls it, a new call loads all ten images again.
        if (this.backgroundImage == null) {
            this.backgroundImage = unnamed.Draw.loadImage("/menu/main");
            this.cloudImage = unnamed.Draw.loadImage("/menu/cloud0");
            this.menuStripImage = unnamed.Draw.loadImage("/menu/menu_letter");
            this.controlsImage = unnamed.Draw.loadImage("/menu/letter");
            this.bigGearImageMid = unnamed.Draw.loadImage("/menu/Dchilun1");
            this.bigGearImageLeft = unnamed.Draw.loadImage("/menu/Dchilun2");
            this.bigGearImageRight = unnamed.Draw.loadImage("/menu/Dchilun3");
            this.smallGearImageMid = unnamed.Draw.loadImage("/menu/Xchilun1");
            this.smallGearImageLeft = unnamed.Draw.loadImage("/menu/Xchilun2");
            this.smallGearImageRight = unnamed.Draw.loadImage("/menu/Xchilun3");
        }
    }
}
