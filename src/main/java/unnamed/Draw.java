/*
 * Stateless helpers that the canvas, the screens and the actors call directly. They load and
 * recolour images, draw cells of a sprite sheet through a clip, and lay out boxed and outlined
 * text from GameData's font metrics. They also play a cursor tone and compute integer formulas for
 * random rolls, levels, distance and item slots. The only state is arrowImage, which the canvas
 * sets once, and one shared Random, so calls may come in any order.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Static drawing, text, random and level helpers shared by the screens and actors. The screen is
 * 240x320 and text uses GameData.font with its charWidth and lineHeight.
 */
public final class Draw {

    /**
     * Four 11x11 arrows side by side at x 0, 11, 22 and 33 (down, up, right, left). The canvas
     * loads it before the first loading screen or map is drawn.
     */
    public static Image arrowImage;

    /**
     * A single generator serves every roll in the game, because random and chance both draw from
     * it.
     */
    private static final Random rand = new Random();

    private Draw() {}

    /**
     * Loads path + ".png" through Camera.openResource, so it yields null while the camera is
     * locked or when the image is missing.
     */
    public static Image loadImage(String path) {
        // Every exception becomes a null return, so callers test the result for null instead of
        // catching.
        try {
            return Image.createImage(Camera.openResource(Draw.class, path + ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a copy of src in which every pixel of colour from[i] becomes to[i]; src is unchanged.
     */
    public static Image recolor(Image src, int[] from, int[] to) {
        int w = src.getWidth();
        int h = src.getHeight();
        // getRGB yields ARGB values, so the entries of from must include the alpha byte to match
        // (an opaque pixel has 0xFF in the top byte).
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // The first matching entry wins and the inner loop stops, so a pixel is replaced at
            // most once even if to[j] also appears in from. to needs at least from.length entries.
            for (int j = 0; j < from.length; j++) {
                if (rgb[i] == from[j]) {
                    rgb[i] = to[j];
                    break;
                }
            }
        }
        // processAlpha true keeps transparent pixels transparent in the copy.
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Draws the w x h cell at (sx, sy) of img with its top-left at (dx, dy). Only the part of the
     * cell that lies inside the image is drawn, so a cell reaching outside it is allowed, and the
     * caller's clip is restored afterwards.
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        // The caller's clip is saved because clipRect only narrows it. Without the restore, every
        // later draw in the frame would stay confined to this cell.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        // Shifting the whole image by (sx, sy) puts the wanted cell under the clip. For example,
        // with sx 22 and dx 56 the image is drawn at 34, so its column 22 lands at 56.
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the whole w x h image with a Sprite.TRANS_* transform (2 mirrors it).
     */
    public static void drawTransformed(Graphics g, Image img, int w, int h, int transform, int x, int y, int anchor) {
        // Graphics.drawRegion requires the w x h region to lie inside the image. Unlike
        // Draw.drawRegion, it does not accept a cell that reaches past the edge.
        g.drawRegion(img, 0, 0, w, h, transform, x, y, anchor);
    }

    /**
     * An opaque black box with a yellow border.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFDF2F);
        // w - 1 and h - 1 are used because drawRect covers one pixel more than its width and
        // height. This keeps the border inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Soft-key labels: confirm at the lower left and back at the lower right.
     */
    public static void drawOverlay(Graphics g) {
        drawConfirmKey(g);
        drawBackKey(g);
    }

    /**
     * The confirm label (dialogTexts[0]) at the lower left.
     */
    public static void drawConfirmKey(Graphics g) {
        drawTextColored(g, GameData.dialogTexts[0], 0, 320, 0xFFDF2F, 0x0010A7, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * The back label (dialogTexts[1]) at the lower right.
     */
    public static void drawBackKey(Graphics g) {
        // Anchoring BOTTOM|RIGHT at (240, 320) keeps the label flush with the corner whatever its
        // width.
        drawTextColored(g, GameData.dialogTexts[1], 240, 320, 0xFFDF2F, 0x0010A7, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * White text wrapped every perLine characters from y down, each line centred on the screen.
     */
    public static void drawText(Graphics g, String s, int perLine, int y) {
        // Passing s.length() as maxLines never limits the count, since no string has more lines
        // than characters.
        drawTextWrapped(g, s, perLine, y, s.length(), false);
    }

    /**
     * White text wrapped every perLine characters, at most maxLines lines from y down. With block
     * the lines start at the left edge of a centred perLine-character column; otherwise each line
     * is centred by itself.
     */
    public static void drawTextWrapped(Graphics g, String s, int perLine, int y, int maxLines, boolean block) {
        g.setFont(GameData.font);
        g.setColor(0xFFFFFF);
        // Lines break every perLine characters regardless of spaces, and an empty s draws nothing.
        for (int i = 0, line = 0; i < s.length() && line < maxLines; i += perLine, line++) {
            String part = s.substring(i, Math.min(i + perLine, s.length()));
            int w = block ? perLine * GameData.charWidth : GameData.font.stringWidth(part);
            // 240 - w >> 1 parses as (240 - w) / 2, because subtraction binds tighter than shift.
            // For example, a 100 px line starts at x 70, and y is each line's top.
            g.drawString(part, 240 - w >> 1, y + line * GameData.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Outlined text: copies in outline one pixel up, left, right and down, then fill on top. The
     * anchor is a MIDP anchor (0 or 20 for top-left, 36 for bottom-left).
     */
    public static void drawTextColored(Graphics g, String s, int x, int y, int outline, int fill, int anchor) {
        g.setFont(GameData.font);
        g.setColor(outline);
        // The four offsets form a one-pixel ring. The fill copy is drawn last so the glyphs
        // themselves keep the fill colour.
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /**
     * One line of text in a box, centred on the screen, with its top at y.
     */
    public static void drawCenteredText(Graphics g, String s, int y) {
        // The width assumes every character is charWidth wide, plus 5 px padding on each side. For
        // example, 6 characters at 12 px give an 82 px box at x 79.
        int w = s.length() * GameData.charWidth + 10;
        drawBox(g, 240 - w >> 1, y - 5, w, GameData.lineHeight + 10);
        // Setting perLine to the string's length keeps the text on one line, centred inside the
        // box that starts 5 px above y.
        drawText(g, s, s.length(), y);
    }

    /**
     * Draws value's decimal digits from a strip of ten equal cells (0 to 9), left to right from x.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y) {
        String s = String.valueOf(value);
        int w = digits.getWidth() / 10;
        for (int i = 0; i < s.length(); i++) {
            // Each cell is a tenth of the strip's width. For example, value 205 on a 100 px strip
            // copies cells at sx 20, 0 and 50 to x, x + 10 and x + 20.
            drawRegion(g, digits, x + i * w, y, (s.charAt(i) - '0') * w, 0, w, digits.getHeight());
        }
    }

    public static void drawDamageNumber(Graphics g, int value, int x, int y) {
        // The outline is red and the fill yellow, and anchor 0 places the text's top-left at (x,
        // y).
        drawTextColored(g, String.valueOf(value), x, y, 0xC40707, 0xFFDF2F, 0);
    }

    /**
     * A short tone while music is on; a device without tones stays silent.
     */
    public static void playCursorMove() {
        // The tone follows the music setting, so muting music also mutes menu moves.
        if (MusicPlayer.getInstance().isMusicOn()) {
            try {
                // Note 84 plays for 40 ms at the player's volume. Any failure of playTone is
                // swallowed, so a cursor move never fails because of sound.
                Manager.playTone(84, 40, MusicPlayer.getVolume());
            } catch (Exception e) {
            }
        }
    }

    /**
     * With exclusive the result is 0 to n - 1; without, 0 to n, so n may be 0.
     */
    public static int random(int n, boolean exclusive) {
        // The >>> 1 clears the sign bit so the remainder is never negative. For example, n 3 gives
        // 0 to 2 with exclusive and 0 to 3 without. With exclusive, n must be positive, because n
        // 0 makes the remainder divide by zero and throw ArithmeticException.
        return (rand.nextInt() >>> 1) % (exclusive ? n : n + 1);
    }

    /**
     * A percent roll: chance(0) is never true and chance(100) always is.
     */
    public static boolean chance(int percent) {
        // random gives 0 to 99, so a percent of 25 is true for 25 of the 100 values.
        return random(100, true) < percent;
    }

    /**
     * Example: level 10 gives 30 + 200 = 230 hp.
     */
    public static int hpForLevel(int level) {
        return 30 + level * 20;
    }

    /**
     * Example: level 10 gives 20 + 100 = 120 attack.
     */
    public static int attackForLevel(int level) {
        return 20 + level * 10;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // The result is rounded down. For example, (0, 0) to (3, 4) gives sqrt(25) = 5, while (0,
        // 0) to (1, 1) gives 1.
        return sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * The integer square root, rounded down.
     */
    public static int sqrt(int n) {
        int r = 0;
        // The root is built bit by bit from 2^15 down, keeping a bit while (r + b)^2 <= n. The
        // test is written as a division so the square is never formed. For n 10: bits 8 and 4
        // fail, 2 passes (2 <= 5) and 1 passes (3 <= 3), giving 3. Zero or a negative n gives 0.
        for (int b = 1 << 15; b > 0; b >>= 1) {
            if (r + b <= n / (r + b)) {
                r += b;
            }
        }
        return r;
    }

    /**
     * The value slot of a stone drop on map mapId, as the crawler drop computes it.
     */
    public static int itemFor(int mapId) {
        // Each term uses integer division. Map 6 gives 1 + 2 + 0 = 3, map 10 gives 1 + 3 + 5 = 9,
        // and map 14 gives 1 + 4 + 10 = 15.
        return 1 + mapId / 3 + mapId / 7 * 5;
    }

    /**
     * Index into the 15-icon table: consumables 0 to 8 share icons 0 to 5; equipment takes 6 + 3 *
     * slot + tier (slot 0 gloves, 1 clothes, 2 shoes; tier 0 to 2), where 27 to 71 hold five items
     * per tier and the shop sets 14 to 16 and 17 to 19 are tiers 2 and 1, as ShopMenu draws them.
     */
    public static int iconIndexOf(int itemId) {
        if (itemId < 9) {
            // itemId * 2 / 3 maps 0 to 8 onto 0 to 5: 0 and 1 give 0, 2 gives 1, 5 gives 3 and 8
            // gives 5.
            return itemId * 2 / 3;
        }
        if (itemId < 20) {
            // Counting from 14, the remainder is the slot and the quotient counts the tier down.
            // So 14 gives 6 + 0 + 2 = 8 (gloves, tier 2), 17 gives 7 (gloves, tier 1) and 16 gives
            // 6 + 6 + 2 = 14.
            return 6 + (itemId - 14) % 3 * 3 + 2 - (itemId - 14) / 3;
        }
        // Each block of 15 ids from 27 is a slot, and each five ids within it are a tier. So 27
        // gives 6, 33 gives 7, 42 gives 9 and 71 gives 6 + 6 + 2 = 14.
        return 6 + (itemId - 27) / 15 * 3 + (itemId - 27) % 15 / 5;
    }
}
