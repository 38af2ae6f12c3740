/*
 * Runs both the tile-map game view and a splash screen on one Canvas. As the game view, loadMap
 * reads a map's three tile layers from a resource and fills the prop, enemy, NPC and box lists
 * from the map index, the story flags and tutorialMode. centerOn and update scroll a 240x320 view
 * clamped to the map; update also runs the hero and switches maps when the hero steps on an exit
 * code, and paint draws everything in depth order while it also updates NPCs, effects, crawlers
 * and actors. As a splash screen, the static initializer reads a bundled resource, the MIDlet
 * constructor decrypts it with RC4 keyed from SHA-1 and checks a SHA-1 tag, and run repaints until
 * counted time reaches runLimit, then raises the static unlocked counter and restarts the MIDlet.
 * openResource, now and currentDisplayable give null or zero until unlocked is at least 1, so map
 * data can only be read after the splash loop has finished.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import midlet.AppMid;

public final class Camera extends Canvas implements Runnable {

    /**
     * Map width in tiles, copied from the length of groundMap's first row by loadTiles through a
     * byte cast. Map widths must stay under 128 tiles for the pixel width (mapCols << 4) used by
     * centerOn, update and getMapWidth to come out right.
     */
    private byte mapCols;
    /**
     * Map height in tiles, taken from groundMap.length with the same byte cast. paint uses it to
     * cap the visible row range, and attrAt uses it to cap row indexes at the last row.
     */
    private byte mapRows;
    /**
     * Index of the loaded map, set by loadMap and written to the save by saveState. paint keys the
     * lamps, the box filter, drop values and the name banner on it, and update keys the exit table
     * on it.
     */
    public byte mapId;
    /**
     * Left edge of the view in map pixels. The tile layers receive the negated value, so an
     * offsetX of 32 draws map column 2 at screen x 0.
     */
    private int offsetX;
    /**
     * Top edge of the view in map pixels, negated in the same way before it is passed to the
     * layers.
     */
    private int offsetY;
    /**
     * Snapshot of offsetX taken by centerOn, by every update call and by loadState. restoreOffset
     * copies it back.
     */
    private int savedOffsetX;
    private int savedOffsetY;

    /**
     * Tile layer built from upperMap and drawn over groundLayer. It is the layer handed to the
     * hero, actor and NPC updates.
     */
    private TileMap upperLayer;
    /**
     * Tile layer built from groundMap and drawn first in paint.
     */
    private TileMap groundLayer;
    /**
     * Ground tile indexes, addressed [row][col]. loadMap frees and refills the array for each map.
     */
    private byte[][] groundMap;
    /**
     * Upper tile indexes, shaped like groundMap and read second from the map file.
     */
    private byte[][] upperMap;
    /**
     * Per-tile attribute codes, read last from the map file. paint draws codes 1 to 5 and 7 as
     * animated arrows, update reads any nonzero code at the hero's edge as an exit code, and zero
     * means nothing.
     */
    private byte[][] attrMap;

    /**
     * Full tile sheet. It is held only while loadTiles cuts it into 16x16 tiles and is released
     * afterwards.
     */
    private Image mapImage;
    /**
     * Tile images shared by both layers. There are 77 slots, and loadTiles overwrites only the
     * first sheetWidth/16 of them, so higher slots keep tiles from an earlier sheet.
     */
    private Image[] tileImages;
    /**
     * Props for the current map, cleared and refilled by loadMap. paint splits them into behind
     * and in front of the hero by comparing bottom edges.
     */
    private Vector props;
    /**
     * Unit, Shooter, Boss and Enemy objects. drawActors updates them and removes those whose
     * canAct is false.
     */
    private Vector actors;
    /**
     * Crawler objects, kept apart from actors and updated inside paint after the health bars.
     */
    private Vector crawlers;

    /**
     * Player character, shared with the GameCanvas that built this Camera. Its bottom edge decides
     * the prop draw order, and its task and kill count are read when actors die.
     */
    private Hero hero;
    /**
     * Static GuildSign objects placed by loadMap.
     */
    private Vector signs;
    /**
     * Moving Npc objects, updated inside paint rather than in update.
     */
    private Vector npcs;
    /**
     * TreasureBox objects. Unlike the other lists, loadMap does not clear this one: addBoxes drops
     * only boxes that report done, and paint draws only boxes whose map id matches.
     */
    private Vector boxes;
    /**
     * Effect objects. loadMap clears them, and paint updates them and removes the dead ones.
     */
    private Vector effects;

    /**
     * When true, addBoxes skips the box on map 18. It is saved and restored with the map state.
     */
    public boolean boxOpenedA;
    /**
     * When true, addBoxes skips the box on map 56. It is persisted next to boxOpenedA.
     */
    public boolean boxOpenedB;

    /**
     * Image handed to the hit-flash and effect drawing of signs, NPCs and the hero.
     */
    private Image tanImage;
    /**
     * Image used for every Drop and for the star overlay in the tutorial scene.
     */
    private Image starImage;
    /**
     * Drop objects spawned by dead actors and crawlers. loadMap clears them, paint draws them, and
     * update passes them to hero.pickUpItems.
     */
    private Vector sparkles;

    /**
     * Box image, loaded on the first addBoxes call and kept across maps.
     */
    private Image boxImage;
    /**
     * Single image for the scripted scenes on maps 0 and 8. loadMap sets it to null on every map
     * change and reloads it only for maps 0, 56 and 8.
     */
    private Image npcImage;
    /**
     * Byte counter for the scripted scene. Case 35 adds 3 per frame, so starting from 0 it passes
     * 100 after 34 frames, at 102, which is still inside the byte range.
     */
    private byte npcTimer;
    /**
     * Column fade step. paint passes it to GridPainter and advances story flag 1 once it has
     * passed 30.
     */
    private byte fadeStep;
    /**
     * Frames left for the map-name banner. loadMap sets it to 30, and paint counts it down outside
     * tutorial mode.
     */
    private byte mapNameTimer;

    /**
     * While true, update centres the view on shakeX/shakeY and eases both toward zero by 4 per
     * call.
     */
    private boolean shaking;
    /**
     * Shake coordinates, moved 4 toward zero on each update. Values that are not multiples of 4
     * step past zero and bounce around it instead of reaching it, so shaking stays on.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Frames of layer jitter left. setShake sets it, and update counts it down while shifting the
     * layers 2 pixels according to animFrame.
     */
    private int shakeTimer;
    /**
     * Owning game canvas. loadMap calls onMapLoad on it, and scrolling calls updatePanelTargets.
     */
    private GameCanvas canvas;
    /**
     * Lamp sprite, loaded by loadTiles only for maps that use sheet 6. paint draws it on maps 13
     * to 18.
     */
    private Image lampImage;

    // ── Splash screen and resource integrity state ──────────────────────────
    private static String[] strings;
    /**
     * blob holds the bundled resource read by the static initializer, then the decrypted payload
     * during loadSplash, then null. The strings table holds 20 entries that loadSplash fills with
     * decimal ints from that payload; paint then transforms them with decodeText, one entry per
     * frame.
     */
    private static byte[] blob;
    /**
     * Number of strings entries already passed through decodeText. paint stops transforming at 20.
     */
    private int paintCount = 0;
    /**
     * Splash frame length in milliseconds. run sleeps up to this long and adds it to elapsed for
     * every shown frame.
     */
    private int frameDelay;
    /**
     * Splash length in counted milliseconds: 2048 / 64 means 32 shown frames end the loop.
     */
    private long runLimit;
    /**
     * Counted splash time, static so the checkKey methods can subtract it. It starts at 0 and
     * steps by 64, so it stops at exactly 2048.
     */
    private static long elapsed;
    /**
     * MIDlet set by the splash constructor. It is used for Display lookups, notifyDestroyed and
     * restartGame.
     */
    private static MIDlet midlet;
    /**
     * Image decoded from the payload after its first 80 bytes, drawn centred while unlocked is
     * still below 1.
     */
    private Image splashImage;
    /**
     * Required first byte of the encrypted resource. decryptBlob rejects any other value.
     */
    private byte magic = 2;

    // ── RC4 stream-cipher state ─────────────────────────────────────────────
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 permutation and its two indexes. hashKeyRc4 resets them, and rc4Crypt stores the indexes
     * back, so successive calls continue one key stream.
     */
    private int rc4I;
    private int rc4J;

    // ── SHA-1 state ─────────────────────────────────────────────────────────
    private int sha1H0;
    /**
     * Five SHA-1 chaining words, loaded by resetSha and added to by each sha1Block call.
     */
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Total message length in bits, despite the name. sha1Block adds 512 per 64-byte block, and
     * finishSha adds the buffered bytes times 8.
     */
    private long byteCount;
    /**
     * Bytes waiting in block, always 0 to 63 between shaUpdate calls.
     */
    private int blockLen;

    /**
     * 64-byte input buffer. finishSha sets it to null, so resetSha must run before the next hash
     * starts.
     */
    private byte[] block;
    /**
     * 80-word message schedule reused by every sha1Block call.
     */
    private int[] schedule;
    /**
     * Gate counter, 0 at class load and raised by markUnlocked after the splash loop.
     * openResource, now, currentDisplayable and the splash paint all compare it with 1.
     */
    private static int unlocked;

    // ── expected hash values compared by checkKey0..checkKey2 ───────────────
    private static int key0 = 2079371780;
    /**
     * Comparison values for the checkKey methods. checkKey0 reads key1, and checkKey1 and
     * checkKey2 read key14.
     */
    private static long key1 = 456141970;
    private static int key2 = 325736617;
    private static long key3 = 19526;
    private static int key4 = -1641461124;
    private static long key5 = -302911697;
    private static int key6 = 19526;
    private static long key7 = 466684337;
    private static int key8 = -358032453;
    private static long key9 = -49051994;
    private static int key10 = -113980183;
    private static long key11 = 418192297;
    private static int key12 = 19545;
    private static long key13 = 1333439271;
    private static int key14 = -2053660983;
    private static long key15 = -302911697;
    private static int key16 = -1357843586;
    private static long key17 = 1788025160;
    private static int key18 = -573938295;
    private static long key19 = -624049017;

    static {
        // Class setup: allocate the 20-entry table and the blob, clear the gate, and read resource
        // /_bb into blob through String's class, so the absolute path resolves from the root. Any
        // exception here is swallowed, so a missing resource only shows up when decryptBlob
        // examines the blob.
        strings = new String[20];
        blob = new byte[6013];
        unlocked = 0;
        try {
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(blob);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds everything for one map index. It shows the loading screen, resets the canvas, reads
     * the three tile layers from /mapdata/<index>.map, builds the tile images, then picks props,
     * enemies, NPCs and boxes by index, story flags and tutorialMode. It never moves the view or
     * the hero, so callers follow it with centerOn; the game constructor is the exception and
     * keeps the offsets restored by loadState. The index must be 0 to 56, the range loadTiles has
     * tile sheets for.
     */
    public final void loadMap(int mapIndex) {
        LoadingScreen.getInstance().load(true);
        this.canvas.onMapLoad();
        GameCanvas.resetForMapLoad();
        this.sparkles.removeAllElements();
        // The banner then shows for 30 painted frames after this load.
        this.mapNameTimer = 30;
        this.mapId = (byte) mapIndex;
        // The old layers are dropped before System.gc, so their memory can be reclaimed before the
        // new arrays are allocated on small heaps.
        this.groundMap = null;
        this.upperMap = null;
        this.attrMap = null;
        System.gc();
        // For map 12 this opens /mapdata/12.map.
        String path = "/mapdata/" + mapIndex + ".map";
        // openResource returns null until the splash loop has raised unlocked, so this read
        // depends on the splash having finished first.
        InputStream in = openResource(this.getClass(), path);
        DataInputStream mapData = new DataInputStream(in);
        try {
            // File layout: rows, then cols, as big-endian ints, then rows*cols bytes for the
            // ground, upper and attribute layers in that order, row by row. A 20-row, 15-column
            // map takes 8 + 3 * 300 = 908 bytes.
            int rows = mapData.readInt();
            int cols = mapData.readInt();
            this.groundMap = new byte[rows][cols];
            this.upperMap = new byte[rows][cols];
            this.attrMap = new byte[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    this.groundMap[row][col] = mapData.readByte();
                }
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    this.upperMap[row][col] = mapData.readByte();
                }
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    this.attrMap[row][col] = mapData.readByte();
                }
            }
        } catch (IOException e) {
            System.out.println("load map error!@");
        } finally {
            try {
                mapData.close();
            } catch (IOException ex) {
                System.out.println("get map data error");
            }
        }
        // loadTiles must come after the read, because it takes mapCols and mapRows from groundMap.
        this.loadTiles(mapIndex);

        // ── props ───────────────────────────────────────────────────────────
        this.props.removeAllElements();
        // Props: each map index loads the images it needs and adds Props whose numbers go straight
        // to the constructor. Indexes with no case, such as 18, 42 to 44, 46 and 48, get no props,
        // and cases 0 and 56 share one layout.
        switch (mapIndex) {
            case 0:
            case 56: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 32, 32, 16, 16, false, true));
                this.props.addElement(new Prop(image, 160, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image, 192, 96, 16, 16, false, true));
                this.props.addElement(new Prop(image, 16, 144, 16, 16, false, true));
                Image image1 = Draw.loadImage("/obj/02");
                this.props.addElement(new Prop(image1, 192, 192, 28, 8, false, true));
                break;
            }
            case 1: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 16, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image, 176, 32, 16, 16, false, true));
                this.props.addElement(new Prop(image, 144, 96, 16, 16, false, true));
                this.props.addElement(new Prop(image, 64, 176, 16, 16, false, true));
                break;
            }
            case 2: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 160, 64, 16, 16, false, true));
                this.props.addElement(new Prop(image, 32, 112, 16, 16, false, true));
                this.props.addElement(new Prop(image, 144, 176, 16, 16, false, true));
                this.props.addElement(new Prop(image, 192, 176, 16, 16, false, true));
                break;
            }
            case 3: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 96, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 160, 256, 40, 24, false, true));
                this.props.addElement(new Prop(image, 208, 256, 40, 24, false, true));
                break;
            }
            case 4: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 144, 96, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 192, 40, 24, false, true));
                this.props.addElement(new Prop(image, 144, 192, 40, 24, false, true));
                break;
            }
            case 5: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 0, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 0, 160, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 160, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 160, 40, 24, false, true));
                this.props.addElement(new Prop(image, 160, 128, 40, 24, false, true));
                this.props.addElement(new Prop(image, 208, 128, 40, 24, false, true));
                this.props.addElement(new Prop(image, 160, 240, 40, 24, false, true));
                this.props.addElement(new Prop(image, 208, 240, 40, 24, false, true));
                break;
            }
            case 6: {
                Image image = Draw.loadImage("/obj/house");
                this.props.addElement(new Prop(image, 0, 144, 96, 48, true, true));
                Image image1 = Draw.loadImage("/obj/tree1");
                this.props.addElement(new Prop(image1, 0, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image1, 224, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image1, 176, 0, 40, 24, false, true));
                this.props.addElement(new Prop(image1, 112, 144, 40, 24, false, true));
                break;
            }
            case 7: {
                Image image = Draw.loadImage("/obj/chuang");
                this.props.addElement(new Prop(image, 32, 64, 32, 32, false, true));
                this.props.addElement(new Prop(image, 128, 64, 32, 32, false, true));
                this.props.addElement(new Prop(image, 176, 64, 32, 32, false, true));
                Image image1 = Draw.loadImage("/obj/window");
                this.props.addElement(new Prop(image1, 160, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image1, 48, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image1, 32, 16, 16, 16, false, true));
                Image image2 = Draw.loadImage("/obj/hua");
                this.props.addElement(new Prop(image2, 208, 96, 16, 16, false, true));
                this.props.addElement(new Prop(image2, 208, 112, 16, 16, false, true));
                this.props.addElement(new Prop(image2, 208, 256, 16, 16, false, true));
                this.props.addElement(new Prop(image2, 160, 256, 16, 16, false, true));
                Image image3 = Draw.loadImage("/obj/yizi1");
                this.props.addElement(new Prop(image3, 16, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image3, 64, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image3, 160, 48, 16, 16, false, true));
                Image image4 = Draw.loadImage("/obj/yizi2");
                this.props.addElement(new Prop(image4, 208, 64, 16, 32, false, true));
                this.props.addElement(new Prop(image4, 16, 176, 16, 32, false, true));
                this.props.addElement(new Prop(image4, 16, 208, 16, 32, false, true));
                Image image5 = Draw.loadImage("/obj/zhuozi");
                this.props.addElement(new Prop(image5, 160, 176, 32, 32, false, true));
                this.props.addElement(new Prop(image5, 64, 176, 32, 32, false, true));
                Image image6 = Draw.loadImage("/obj/boxf");
                this.props.addElement(new Prop(image6, 96, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image6, 160, 64, 16, 16, false, true));
                break;
            }
            case 8: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 48, 32, 16, 16, false, true));
                this.props.addElement(new Prop(image, 160, 32, 16, 16, false, true));
                this.props.addElement(new Prop(image, 16, 112, 16, 16, false, true));
                Image image1 = Draw.loadImage("/obj/03");
                this.props.addElement(new Prop(image1, 0, 144, 14, 14, false, true));
                break;
            }
            case 9: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 112, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image, 176, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image, 64, 144, 16, 16, false, true));
                Image image1 = Draw.loadImage("/obj/02");
                this.props.addElement(new Prop(image1, 16, 224, 16, 8, false, true));
                Image image2 = Draw.loadImage("/obj/03");
                this.props.addElement(new Prop(image2, 96, 96, 14, 16, false, true));
                this.props.addElement(new Prop(image2, 80, 208, 14, 16, false, true));
                break;
            }
            case 10: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 64, 32, 16, 16, false, true));
                this.props.addElement(new Prop(image, 144, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image, 144, 128, 16, 16, false, true));
                Image image1 = Draw.loadImage("/obj/03");
                this.props.addElement(new Prop(image1, 176, 64, 14, 16, false, true));
                Image image2 = Draw.loadImage("/obj/02");
                this.props.addElement(new Prop(image2, 16, 224, 16, 8, false, true));
                break;
            }
            case 11: {
                Image image = Draw.loadImage("/obj/chuang");
                this.props.addElement(new Prop(image, 112, 64, 32, 32, false, true));
                this.props.addElement(new Prop(image, 176, 64, 32, 32, false, true));
                Image image1 = Draw.loadImage("/obj/window");
                this.props.addElement(new Prop(image1, 144, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image1, 160, 16, 16, 16, false, true));
                Image image2 = Draw.loadImage("/obj/hua");
                this.props.addElement(new Prop(image2, 208, 96, 16, 16, false, true));
                this.props.addElement(new Prop(image2, 208, 112, 16, 16, false, true));
                this.props.addElement(new Prop(image2, 160, 256, 16, 16, false, true));
                this.props.addElement(new Prop(image2, 208, 256, 16, 16, false, true));
                Image image3 = Draw.loadImage("/obj/yizi1");
                this.props.addElement(new Prop(image3, 144, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image3, 160, 48, 16, 16, false, true));
                Image image4 = Draw.loadImage("/obj/yizi2");
                this.props.addElement(new Prop(image4, 96, 64, 16, 32, false, true));
                this.props.addElement(new Prop(image4, 208, 64, 16, 32, false, true));
                this.props.addElement(new Prop(image4, 16, 192, 16, 32, false, true));
                this.props.addElement(new Prop(image4, 16, 224, 16, 32, false, true));
                Image image5 = Draw.loadImage("/obj/zhuozi");
                this.props.addElement(new Prop(image5, 160, 176, 32, 32, false, true));
                break;
            }
            case 12: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 16, 48, 16, 16, false, true));
                Image image1 = Draw.loadImage("/obj/03");
                this.props.addElement(new Prop(image1, 0, 224, 14, 16, false, true));
                Image image2 = Draw.loadImage("/obj/home");
                this.props.addElement(new Prop(image2, 64, 16, 68, 26, false, true));
                this.props.addElement(new Prop(image2, 128, 160, 68, 26, false, true));
                break;
            }
            case 13: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 64, 160, 31, 27, false, true));
                this.props.addElement(new Prop(image, 144, 288, 31, 27, false, true));
                break;
            }
            case 14: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 112, 240, 31, 27, false, true));
                this.props.addElement(new Prop(image, 64, 176, 31, 27, false, true));
                this.props.addElement(new Prop(image, 208, 160, 31, 27, false, true));
                break;
            }
            case 15: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 32, 160, 31, 27, false, true));
                this.props.addElement(new Prop(image, 176, 272, 31, 27, false, true));
                break;
            }
            case 16: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 16, 144, 31, 27, false, true));
                this.props.addElement(new Prop(image, 208, 192, 31, 27, false, true));
                break;
            }
            case 17: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 0, 240, 31, 27, false, true));
                break;
            }
            case 19: {
                Image image = Draw.loadImage("/obj/dazhuozi");
                this.props.addElement(new Prop(image, 89, 86, 62, 30, false, true));
                Image image1 = Draw.loadImage("/obj/dayizi");
                this.props.addElement(new Prop(image1, 112, 64, 16, 22, false, true));
                Image image2 = Draw.loadImage("/obj/map");
                this.props.addElement(new Prop(image2, 96, 16, 16, 22, false, true));
                Image image3 = Draw.loadImage("/obj/book");
                this.props.addElement(new Prop(image3, 16, 16, 48, 22, false, true));
                // The same image and position are added twice, differing only in the first
                // boolean. Maps 21, 22 and 23 repeat this pattern for their qizi props.
                this.props.addElement(new Prop(image3, 16, 16, 48, 22, true, true));
                Image image4 = Draw.loadImage("/obj/zhong");
                this.props.addElement(new Prop(image4, 192, 32, 16, 22, false, true));
                Image image5 = Draw.loadImage("/obj/boxf");
                this.props.addElement(new Prop(image5, 176, 64, 16, 16, false, true));
                break;
            }
            case 20: {
                Image image = Draw.loadImage("/obj/zhuzi");
                this.props.addElement(new Prop(image, 96, 80, 32, 22, false, true));
                this.props.addElement(new Prop(image, 192, 80, 32, 22, false, true));
                this.props.addElement(new Prop(image, 96, 256, 32, 22, false, true));
                this.props.addElement(new Prop(image, 192, 256, 32, 22, false, true));
                Image image1 = Draw.loadImage("/obj/pic");
                this.props.addElement(new Prop(image1, 48, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image1, 240, 16, 16, 22, false, true));
                break;
            }
            case 21: {
                Image image = Draw.loadImage("/obj/zhuzi");
                this.props.addElement(new Prop(image, 64, 80, 32, 22, false, true));
                this.props.addElement(new Prop(image, 144, 80, 32, 22, false, true));
                Image image1 = Draw.loadImage("/obj/qizi");
                this.props.addElement(new Prop(image1, 61, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image1, 61, 16, 16, 22, true, true));
                this.props.addElement(new Prop(image1, 160, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image1, 160, 16, 16, 22, true, true));
                break;
            }
            case 22: {
                Image image = Draw.loadImage("/obj/qizi");
                this.props.addElement(new Prop(image, 77, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image, 77, 16, 16, 22, true, true));
                this.props.addElement(new Prop(image, 144, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image, 144, 16, 16, 22, true, true));
                break;
            }
            case 23: {
                Image image = Draw.loadImage("/obj/map");
                this.props.addElement(new Prop(image, 96, 16, 16, 22, false, true));
                Image image1 = Draw.loadImage("/obj/qizi");
                this.props.addElement(new Prop(image1, 43, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image1, 43, 16, 16, 22, true, true));
                this.props.addElement(new Prop(image1, 176, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image1, 176, 16, 16, 22, true, true));
                break;
            }
            case 24: {
                Image image = Draw.loadImage("/obj/dunpai");
                this.props.addElement(new Prop(image, 80, 16, 16, 22, false, true));
                this.props.addElement(new Prop(image, 144, 16, 16, 22, false, true));
                break;
            }
            case 25: {
                Image image = Draw.loadImage("/obj/zhuzi");
                this.props.addElement(new Prop(image, 64, 96, 32, 22, false, true));
                this.props.addElement(new Prop(image, 144, 96, 32, 22, false, true));
                break;
            }
            case 26: {
                Image image = Draw.loadImage("/obj/tree1");
                this.props.addElement(new Prop(image, 0, 32, 32, 22, false, true));
                this.props.addElement(new Prop(image, 112, 16, 32, 22, false, true));
                this.props.addElement(new Prop(image, 0, 160, 32, 22, false, true));
                this.props.addElement(new Prop(image, 128, 160, 32, 22, false, true));
                this.props.addElement(new Prop(image, 256, 176, 32, 22, false, true));
                break;
            }
            case 27: {
                Image image = Draw.loadImage("/obj/tree1");
                this.props.addElement(new Prop(image, 0, 208, 32, 22, false, true));
                this.props.addElement(new Prop(image, 96, 112, 32, 22, false, true));
                break;
            }
            case 28: {
                Image image = Draw.loadImage("/obj/tree1");
                this.props.addElement(new Prop(image, 32, 96, 32, 22, false, true));
                this.props.addElement(new Prop(image, 160, 176, 32, 22, false, true));
                this.props.addElement(new Prop(image, 112, 256, 32, 22, false, true));
                break;
            }
            case 29: {
                Image image = Draw.loadImage("/obj/tree1");
                this.props.addElement(new Prop(image, 0, 48, 32, 22, false, true));
                this.props.addElement(new Prop(image, 176, 176, 32, 22, false, true));
                this.props.addElement(new Prop(image, 0, 256, 32, 22, false, true));
                break;
            }
            case 30: {
                Image image = Draw.loadImage("/obj/chuang");
                this.props.addElement(new Prop(image, 16, 64, 32, 44, false, true));
                Image image1 = Draw.loadImage("/obj/window");
                this.props.addElement(new Prop(image1, 64, 16, 32, 22, false, true));
                Image image2 = Draw.loadImage("/obj/yizi1");
                this.props.addElement(new Prop(image2, 64, 48, 16, 16, false, true));
                Image image3 = Draw.loadImage("/obj/hua");
                this.props.addElement(new Prop(image3, 80, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image3, 112, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image3, 16, 256, 16, 16, false, true));
                this.props.addElement(new Prop(image3, 64, 256, 16, 16, false, true));
                Image image4 = Draw.loadImage("/obj/yizi2");
                this.props.addElement(new Prop(image4, 128, 48, 16, 16, false, true));
                Image image5 = Draw.loadImage("/obj/zhuozi");
                this.props.addElement(new Prop(image5, 32, 176, 30, 30, false, true));
                Image image6 = Draw.loadImage("/obj/boxf");
                this.props.addElement(new Prop(image6, 192, 64, 16, 16, false, true));
                break;
            }
            case 31: {
                Image image = Draw.loadImage("/obj/home");
                this.props.addElement(new Prop(image, 64, 16, 68, 36, false, true));
                this.props.addElement(new Prop(image, 128, 96, 68, 36, false, true));
                break;
            }
            case 32: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 0, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 160, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 128, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 0, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 224, 40, 24, false, true));
                break;
            }
            case 33: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 0, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 128, 40, 24, false, true));
                this.props.addElement(new Prop(image, 32, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 224, 40, 24, false, true));
                break;
            }
            case 34: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 0, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 112, 0, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 240, 40, 24, false, true));
                break;
            }
            case 35: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 0, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 224, 40, 24, false, true));
                break;
            }
            case 36: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 176, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 96, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 224, 40, 24, false, true));
                break;
            }
            case 37: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 112, 176, 40, 24, false, true));
                break;
            }
            case 38: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 16, 64, 40, 24, false, true));
                this.props.addElement(new Prop(image, 112, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 192, 224, 40, 24, false, true));
                break;
            }
            case 39: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 80, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 192, 224, 40, 24, false, true));
                break;
            }
            case 40: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 112, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 240, 224, 40, 24, false, true));
                break;
            }
            case 41: {
                Image image = Draw.loadImage("/obj/home");
                this.props.addElement(new Prop(image, 96, 0, 68, 36, false, true));
                this.props.addElement(new Prop(image, 0, 144, 68, 36, false, true));
                break;
            }
            case 45: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 112, 240, 22, 22, false, true));
                this.props.addElement(new Prop(image, 64, 144, 22, 22, false, true));
                break;
            }
            case 47: {
                Image image = Draw.loadImage("/obj/keng");
                this.props.addElement(new Prop(image, 64, 224, 22, 22, false, true));
                this.props.addElement(new Prop(image, 224, 160, 22, 22, false, true));
                break;
            }
            case 49: {
                Image image = Draw.loadImage("/obj/01");
                this.props.addElement(new Prop(image, 48, 48, 16, 16, false, true));
                this.props.addElement(new Prop(image, 112, 176, 16, 16, false, true));
                this.props.addElement(new Prop(image, 80, 16, 16, 16, false, true));
                this.props.addElement(new Prop(image, 176, 64, 16, 16, false, true));
                break;
            }
            case 50: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 0, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 128, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 80, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 32, 176, 40, 24, false, true));
                break;
            }
            case 51: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 0, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 176, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 48, 80, 40, 24, false, true));
                this.props.addElement(new Prop(image, 32, 176, 40, 24, false, true));
                break;
            }
            case 52: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 0, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 80, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 32, 176, 40, 24, false, true));
                break;
            }
            case 53: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 128, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 80, 176, 40, 24, false, true));
                break;
            }
            case 54: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 48, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 0, 48, 40, 24, false, true));
                this.props.addElement(new Prop(image, 80, 176, 40, 24, false, true));
                this.props.addElement(new Prop(image, 32, 176, 40, 24, false, true));
                break;
            }
            case 55: {
                Image image = Draw.loadImage("/obj/tree2");
                this.props.addElement(new Prop(image, 64, 128, 40, 24, false, true));
                break;
            }
            default:
                break;
        }

        // ── enemies ─────────────────────────────────────────────────────────
        this.actors.removeAllElements();
        // Enemies: actors receive Unit, Shooter, Boss and Enemy objects, and crawlers receive
        // Crawler objects. Several maps pick their set from story flags or tutorialMode, and
        // effects are cleared alongside because paint updates them against these two lists.
        this.effects.removeAllElements();
        this.crawlers.removeAllElements();
        switch (mapIndex) {
            case 0:
            case 56: {
                // Map 0 or 56 with story flag 0 at 0: one Unit and five Shooters, the Shooters
                // sharing one sprite and arrow image.
                if (GameCanvas.storyFlags[0] == 0) {
                    Image image = Draw.loadImage("/spx/xieshen");
                    this.actors.addElement(new Unit("/spx/xieshen.sprite", image, 6, 4, 24, 44, 99, true, 55));
                    Image image1 = Draw.loadImage("/spx/xiaoemo");
                    Image image2 = Draw.loadImage("/spx/arrow1");
                    this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 3, -7, 16, 24, 0, false, 1));
                    this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 5, -7, 16, 24, 2, false, 1));
                    this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 6, -8, 16, 24, 1, false, 1));
                    this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 7, -7, 16, 24, 3, false, 1));
                    this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 9, -7, 16, 24, 4, false, 1));
                    break;
                }
                // The Shooter below spawns only when story flag 0 is 159 or 166. Every other value
                // enters this block, where 170 in tutorial mode adds one Unit and all other cases
                // add nothing.
                if (GameCanvas.storyFlags[0] != 159 && GameCanvas.storyFlags[0] != 166 || GameCanvas.storyFlags[0] == 170) {
                    if (GameCanvas.storyFlags[0] == 170 && GameCanvas.tutorialMode) {
                        Image image = Draw.loadImage("/spx/xieshen");
                        this.actors.addElement(new Unit("/spx/xieshen.sprite", image, 7, 1, 24, 44, 99, true, 55));
                    }
                    break;
                }
                Image image = Draw.loadImage("/spx/shenv");
                Image image1 = Draw.loadImage("/spx/arrow2");
                // The shenv Shooter gets its own arrow image, arrow2, instead of arrow1.
                this.actors.addElement(new Shooter("/spx/shenv.sprite", image, image1, 7, 5, 22, 48, 96, true, 25));
                break;
            }
            case 1: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 3, 12, 18, 24, 33, true, 21));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 8, 12, 18, 24, 33, true, 21));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 14, 18, 24, 33, true, 21));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 2, 13, 18, 24, 33, true, 21));
                break;
            }
            case 2: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                // Boss objects take a second image, zi, next to the flower sprite and its image.
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 9, 8, 32, 1, 19));
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 2, 5, 32, 1, 19));
                Image image2 = Draw.loadImage("/spx/xiaoemo");
                Image image3 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image2, image3, 3, 2, 18, 24, 33, true, 19));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image2, image3, 8, 5, 18, 24, 33, true, 19));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image2, image3, 6, 4, 18, 24, 33, true, 19));
                break;
            }
            case 3: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 6, 6, 32, 1, 17));
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 12, 13, 32, 1, 17));
                Image image2 = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 3, 2, 20, 16, 34, true, 17));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 8, 6, 20, 16, 34, true, 17));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 7, 4, 20, 16, 34, true, 17));
                break;
            }
            case 4: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 6, 6, 32, 1, 15));
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 12, 13, 32, 1, 15));
                Image image2 = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 3, 2, 20, 16, 34, true, 15));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 4, 13, 20, 16, 34, true, 15));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 5, 14, 20, 16, 34, true, 15));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 2, 15, 20, 16, 34, true, 15));
                break;
            }
            case 5: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 13, 15, 32, 1, 13));
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 12, 2, 32, 1, 13));
                Image image2 = Draw.loadImage("/spx/taotie");
                // Crawlers go to their own list; map 5 places three, each with a different pair of
                // trailing numbers.
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 13));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 13));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 3, 4, 16, 28, 1, 2, 13));
                break;
            }
            case 8:
                // Map 8 has enemies only outside tutorial mode.
                if (!GameCanvas.tutorialMode) {
                    Image image = Draw.loadImage("/spx/flower");
                    Image image1 = Draw.loadImage("/spx/zi");
                    this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 7, 2, 32, 1, 7));
                    this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 12, 7, 32, 1, 7));
                    Image image2 = Draw.loadImage("/spx/shilaimu");
                    this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 3, 2, 20, 16, 34, true, 7));
                    this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 13, 11, 20, 16, 34, true, 7));
                    this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 8, 14, 20, 16, 34, true, 7));
                    this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image2, 2, 11, 20, 16, 34, true, 7));
                }
                break;
            case 9: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 3, 9, 32, 1, 9));
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 12, 7, 32, 1, 9));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 9));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 9));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 3, 4, 16, 28, 1, 2, 9));
                break;
            }
            case 10: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 3, 4, 32, 1, 11));
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 11, 8, 32, 1, 11));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 11));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 11));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 3, 4, 16, 28, 1, 2, 11));
                break;
            }
            case 13: {
                Image image = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 4, 8, 20, 16, 34, true, 2));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 7, 8, 20, 16, 34, true, 2));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 8, 18, 20, 16, 34, true, 2));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 7, 18, 20, 16, 34, true, 2));
                break;
            }
            case 14: {
                Image image = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 9, 8, 20, 16, 34, true, 2));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 13, 8, 20, 16, 34, true, 2));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 11, 8, 20, 16, 34, true, 2));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 7, 8, 20, 16, 34, true, 2));
                break;
            }
            case 15: {
                Image image = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 8, 8, 20, 16, 34, true, 4));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 7, 8, 20, 16, 34, true, 4));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 6, 8, 20, 16, 34, true, 4));
                Image image1 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image1, 4, 12, 16, 28, 0, 0, 4));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image1, 6, 13, 16, 28, 2, 1, 4));
                break;
            }
            case 16: {
                Image image = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 3, 18, 20, 16, 34, true, 6));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 4, 18, 20, 16, 34, true, 6));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 8, 18, 20, 16, 34, true, 6));
                Image image1 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image1, 4, 8, 16, 28, 0, 0, 6));
                break;
            }
            case 17: {
                Image image = Draw.loadImage("/spx/shilaimu");
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 9, 18, 20, 16, 34, true, 5));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 4, 12, 20, 16, 34, true, 5));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 5, 13, 20, 16, 34, true, 5));
                this.actors.addElement(new Enemy("/spx/shilaimu.sprite", image, 7, 11, 20, 16, 34, true, 5));
                break;
            }
            case 18:
                // Map 18 gets its one Enemy only while story flag 0 is 104 and flag 3 is not 11.
                if (GameCanvas.storyFlags[0] == 104 && GameCanvas.storyFlags[3] != 11) {
                    Image image = Draw.loadImage("/spx/zhangyu");
                    this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 13, 11, 24, 32, 10, true, 5));
                }
                break;
            case 19:
                // Below 30 on story flag 1, map 19 gets two Enemy objects; at exactly 106 it gets
                // one Unit; any other value leaves it with no actors.
                if (GameCanvas.storyFlags[1] < 30) {
                    Image image = Draw.loadImage("/spx/haijun");
                    this.actors.addElement(new Enemy("/spx/haijun.sprite", image, 6, 21, 16, 24, -4, false, 5));
                    this.actors.addElement(new Enemy("/spx/haijun.sprite", image, 8, 21, 16, 24, -5, false, 5));
                    break;
                }
                if (GameCanvas.storyFlags[1] == 106) {
                    Image image = Draw.loadImage("/spx/xieshen");
                    this.actors.addElement(new Unit("/spx/xieshen.sprite", image, 7, 7, 40, 48, 99, true, 10));
                }
                break;
            case 20: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 12, 16, 24, 33, true, 51));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 12, 16, 24, 33, true, 51));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 12, 16, 24, 33, true, 51));
                Image image2 = Draw.loadImage("/spx/shenv");
                Image image3 = Draw.loadImage("/spx/arrow2");
                this.actors.addElement(new Shooter("/spx/shenv.sprite", image2, image3, 10, 15, 16, 48, 96, true, 51));
                break;
            }
            case 21: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 12, 16, 24, 33, true, 49));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 12, 16, 24, 33, true, 49));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 12, 16, 24, 33, true, 49));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 49));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 49));
                break;
            }
            case 23:
            case 24: {
                // Maps 23 and 24 switch sets at story flag 1 = 44: below that, four haijun
                // Shooters; from 44 on, three xiaoemo Shooters and two Crawlers.
                if (GameCanvas.storyFlags[1] < 44) {
                    Image image = Draw.loadImage("/spx/haijun");
                    Image image1 = Draw.loadImage("/spx/arrow");
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 23));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 23));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 2, 13, 16, 24, 13, true, 23));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 23));
                    break;
                }
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 12, 16, 24, 33, true, 47));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 12, 16, 24, 33, true, 47));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 12, 16, 24, 33, true, 47));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 47));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 47));
                break;
            }
            case 25: {
                // Map 25 uses the same split at 44 as maps 23 and 24, with a different last
                // argument for the later set.
                if (GameCanvas.storyFlags[1] < 44) {
                    Image image = Draw.loadImage("/spx/haijun");
                    Image image1 = Draw.loadImage("/spx/arrow");
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 23));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 23));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 2, 13, 16, 24, 13, true, 23));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 23));
                    break;
                }
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 12, 16, 24, 33, true, 45));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 12, 16, 24, 33, true, 45));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 12, 16, 24, 33, true, 45));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 45));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 45));
                break;
            }
            case 26: {
                // Maps 26 to 28 keep the same four Shooters on both sides of 44; only the later
                // set adds two Crawlers and changes the last argument.
                if (GameCanvas.storyFlags[1] < 44) {
                    Image image = Draw.loadImage("/spx/haijun");
                    Image image1 = Draw.loadImage("/spx/arrow");
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 11, 16, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 27));
                    break;
                }
                Image image = Draw.loadImage("/spx/haijun");
                Image image1 = Draw.loadImage("/spx/arrow");
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 43));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 43));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 11, 16, 16, 24, 13, true, 43));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 43));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 43));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 43));
                break;
            }
            case 27: {
                if (GameCanvas.storyFlags[1] < 44) {
                    Image image = Draw.loadImage("/spx/haijun");
                    Image image1 = Draw.loadImage("/spx/arrow");
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 11, 16, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 27));
                    break;
                }
                Image image = Draw.loadImage("/spx/haijun");
                Image image1 = Draw.loadImage("/spx/arrow");
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 41));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 41));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 11, 16, 16, 24, 13, true, 41));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 41));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 41));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 41));
                break;
            }
            case 28: {
                if (GameCanvas.storyFlags[1] < 44) {
                    Image image = Draw.loadImage("/spx/haijun");
                    Image image1 = Draw.loadImage("/spx/arrow");
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 11, 16, 16, 24, 13, true, 27));
                    this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 27));
                    break;
                }
                Image image = Draw.loadImage("/spx/haijun");
                Image image1 = Draw.loadImage("/spx/arrow");
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 12, 16, 24, 13, true, 39));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 6, 15, 16, 24, 13, true, 39));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 11, 16, 16, 24, 13, true, 39));
                this.actors.addElement(new Shooter("/spx/haijun.sprite", image, image1, 4, 5, 16, 24, 13, true, 39));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 39));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 39));
                break;
            }
            case 32:
            case 33: {
                Image image = Draw.loadImage("/spx/fengyan");
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image, 7, 13, 24, 24, 11, true, 30));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image, 2, 11, 24, 24, 11, true, 30));
                Image image1 = Draw.loadImage("/spx/haidao");
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image1, 11, 14, 20, 32, 35, true, 30));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image1, 6, 5, 20, 32, 35, true, 30));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image1, 9, 11, 20, 32, 35, true, 30));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image1, 4, 15, 20, 32, 35, true, 30));
                break;
            }
            case 34:
            case 35: {
                Image image = Draw.loadImage("/spx/haidao");
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 9, 14, 20, 32, 35, true, 33));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 7, 9, 20, 32, 35, true, 33));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 9, 11, 20, 32, 35, true, 33));
                Image image1 = Draw.loadImage("/spx/xiaoemo");
                Image image2 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 7, 16, 16, 24, 33, true, 33));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 9, 7, 16, 24, 33, true, 33));
                break;
            }
            case 36: {
                Image image = Draw.loadImage("/spx/fengyan");
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image, 7, 15, 24, 24, 11, true, 35));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image, 2, 11, 24, 24, 11, true, 35));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image, 11, 6, 24, 24, 11, true, 35));
                Image image1 = Draw.loadImage("/spx/xiaoemo");
                Image image2 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 7, 16, 16, 24, 33, true, 35));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image1, image2, 9, 7, 16, 24, 33, true, 35));
                break;
            }
            case 37: {
                // The pirate group appears only when story flag 1 is not 74 and no boss battle is on.
                // Otherwise the shizi unit spawns instead.
                if (GameCanvas.storyFlags[1] != 74 && !GameCanvas.bossBattle) {
                    Image image = Draw.loadImage("/spx/haidao");
                    this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 11, 14, 20, 32, 35, true, 37));
                    this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 7, 5, 20, 32, 35, true, 37));
                    this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 9, 11, 20, 32, 35, true, 37));
                    this.actors.addElement(new Enemy("/spx/haidao.sprite", image, 4, 15, 20, 32, 35, true, 37));
                    break;
                }
                Image image = Draw.loadImage("/spx/shizi");
                // The shizi Unit replaces the four pirates when the condition above fails.
                this.actors.addElement(new Unit("/spx/shizi.sprite", image, 7, 2, 48, 48, 98, true, 40));
                break;
            }
            case 38:
            case 40: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 6, 15, 32, 1, 47));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 4, 8, 16, 28, 0, 0, 47));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 2, 1, 47));
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 3, 4, 16, 28, 1, 2, 47));
                break;
            }
            case 39: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 3, 11, 32, 1, 49));
                Image image2 = Draw.loadImage("/spx/haidao");
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 2, 14, 20, 32, 35, true, 49));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 6, 5, 20, 32, 35, true, 49));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 9, 11, 20, 32, 35, true, 49));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 4, 15, 20, 32, 35, true, 49));
                break;
            }
            case 42: {
                Image image = Draw.loadImage("/spx/zhangyu");
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 9, 24, 32, 13, true, 53));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 7, 6, 24, 32, 13, true, 53));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 9, 4, 24, 32, 13, true, 53));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 11, 24, 32, 13, true, 53));
                Image image1 = Draw.loadImage("/spx/taotie");
                // Maps 42 to 47 alternate: even maps get four zhangyu Enemies, odd maps get three
                // Shooters, and each gets one Crawler.
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image1, 4, 8, 16, 28, 36, 0, 53));
                break;
            }
            case 43: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 16, 16, 24, 33, true, 55));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 17, 16, 24, 33, true, 55));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 18, 16, 24, 33, true, 55));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 6, 8, 16, 28, 36, 1, 55));
                break;
            }
            case 44: {
                Image image = Draw.loadImage("/spx/zhangyu");
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 9, 24, 32, 13, true, 56));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 7, 6, 24, 32, 13, true, 56));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 9, 4, 24, 32, 13, true, 56));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 11, 24, 32, 13, true, 56));
                Image image1 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image1, 4, 8, 16, 28, 36, 0, 56));
                break;
            }
            case 45: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 6, 16, 24, 33, true, 57));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 8, 16, 24, 33, true, 57));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 9, 16, 24, 33, true, 57));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 3, 4, 16, 28, 36, 2, 57));
                break;
            }
            case 46: {
                Image image = Draw.loadImage("/spx/zhangyu");
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 9, 24, 32, 13, true, 59));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 7, 6, 24, 32, 13, true, 59));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 9, 4, 24, 32, 13, true, 59));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 11, 24, 32, 13, true, 59));
                Image image1 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image1, 4, 8, 16, 28, 36, 0, 59));
                break;
            }
            case 47: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 5, 16, 16, 24, 33, true, 59));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 17, 16, 24, 33, true, 59));
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 9, 18, 16, 24, 33, true, 59));
                Image image2 = Draw.loadImage("/spx/taotie");
                this.crawlers.addElement(new Crawler("/spx/taotie.sprite", image2, 3, 4, 16, 28, 36, 2, 59));
                break;
            }
            case 48: {
                // Map 48 has a Unit only when story flag 1 is 133 or 143.
                if (GameCanvas.storyFlags[1] != 133 && GameCanvas.storyFlags[1] != 143) {
                    break;
                }
                Image image = Draw.loadImage("/spx/huoshen");
                this.actors.addElement(new Unit("/spx/huoshen.sprite", image, 9, 5, 40, 40, 97, true, 68));
                break;
            }
            case 49: {
                Image image = Draw.loadImage("/spx/zhangyu");
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 9, 24, 32, 13, true, 61));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 7, 6, 24, 32, 13, true, 61));
                Image image1 = Draw.loadImage("/spx/fengyan");
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image1, 7, 4, 24, 24, 11, true, 61));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image1, 2, 11, 24, 24, 11, true, 61));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image1, 5, 6, 24, 24, 11, true, 61));
                break;
            }
            case 50: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 3, 15, 32, 1, 63));
                Image image2 = Draw.loadImage("/spx/fengyan");
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 7, 4, 24, 24, 11, true, 63));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 2, 11, 24, 24, 11, true, 63));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 7, 6, 24, 24, 11, true, 63));
                break;
            }
            case 51: {
                Image image = Draw.loadImage("/spx/xiaoemo");
                Image image1 = Draw.loadImage("/spx/arrow1");
                this.actors.addElement(new Shooter("/spx/xiaoemo.sprite", image, image1, 6, 14, 16, 24, 33, true, 65));
                Image image2 = Draw.loadImage("/spx/fengyan");
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 7, 4, 24, 24, 11, true, 65));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 2, 16, 24, 24, 11, true, 65));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 7, 6, 24, 24, 11, true, 65));
                this.actors.addElement(new Enemy("/spx/fengyan.sprite", image2, 12, 6, 24, 24, 11, true, 65));
                break;
            }
            case 52: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 3, 15, 32, 1, 67));
                Image image2 = Draw.loadImage("/spx/haidao");
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 7, 6, 20, 32, 35, true, 67));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 6, 5, 20, 32, 35, true, 67));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 9, 11, 20, 32, 35, true, 67));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 4, 3, 20, 32, 35, true, 67));
                break;
            }
            case 53: {
                Image image = Draw.loadImage("/spx/flower");
                Image image1 = Draw.loadImage("/spx/zi");
                this.actors.addElement(new Boss("/spx/flower.sprite", image, image1, 12, 4, 32, 1, 70));
                Image image2 = Draw.loadImage("/spx/haidao");
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 7, 6, 20, 32, 35, true, 70));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 6, 5, 20, 32, 35, true, 70));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 9, 11, 20, 32, 35, true, 70));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image2, 4, 3, 20, 32, 35, true, 70));
                break;
            }
            case 54: {
                Image image = Draw.loadImage("/spx/zhangyu");
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 3, 3, 24, 32, 13, true, 72));
                this.actors.addElement(new Enemy("/spx/zhangyu.sprite", image, 7, 16, 24, 32, 13, true, 72));
                Image image1 = Draw.loadImage("/spx/haidao");
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image1, 8, 14, 20, 32, 35, true, 72));
                this.actors.addElement(new Enemy("/spx/haidao.sprite", image1, 6, 15, 20, 32, 35, true, 72));
                break;
            }
            case 55:
                // Map 55 spawns its Unit only at story flag 1 = 165, the same value that gives it
                // one Npc below.
                if (GameCanvas.storyFlags[1] == 165) {
                    Image image = Draw.loadImage("/spx/xieshen");
                    this.actors.addElement(new Unit("/spx/xieshen.sprite", image, 9, 3, 42, 44, 99, true, 80));
                }
                break;
            default:
                break;
        }

        // ── static and moving NPCs ──────────────────────────────────────────
        this.signs.removeAllElements();
        // NPCs: signs receive GuildSign objects and npcs receive Npc objects. npcImage is cleared
        // so that only maps 0, 56 and 8 reload it.
        this.npcs.removeAllElements();
        this.npcImage = null;
        System.gc();
        switch (mapIndex) {
            case 0:
            case 56:
                // Tutorial mode on map 0 or 56 before flag 170 loads only the scene image; at 170
                // in tutorial mode two Npcs appear instead.
                if (GameCanvas.tutorialMode && GameCanvas.storyFlags[0] != 170) {
                    this.npcImage = Draw.loadImage("/static_npc/8");
                    break;
                }
                if (GameCanvas.storyFlags[0] == 170 && GameCanvas.tutorialMode) {
                    Image image = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image, 6, 6, 20, 26, 4));
                    Image image1 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image1, 8, 6, 20, 24, 2));
                }
                break;
            case 1:
                if (GameCanvas.storyFlags[0] < 150) {
                    Image image = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image, 6, 1, 20, 26, 4));
                    Image image1 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image1, 6, 1, 20, 24, 2));
                }
                break;
            case 6: {
                Image image = Draw.loadImage("/obj/matou");
                this.signs.addElement(new GuildSign(image, 16, 18, 0, 0, -1, false));
                Image image1 = Draw.loadImage("/static_npc/nvpu");
                this.signs.addElement(new GuildSign(image1, 4, 6, 17, 26, 12, false));
                Image image2 = Draw.loadImage("/obj/road");
                this.signs.addElement(new GuildSign(image2, 10, 3, 16, 15, 27, false));
                Image image3 = Draw.loadImage("/static_npc/7");
                this.signs.addElement(new GuildSign(image3, 16, 16, 20, 28, -10, false));
                Image image4 = Draw.loadImage("/static_npc/1");
                this.signs.addElement(new GuildSign(image4, 8, 6, 20, 25, 0, false));
                Image image5 = Draw.loadImage("/static_npc/9");
                this.signs.addElement(new GuildSign(image5, 8, 14, 20, 28, 15, false));
                Image image6 = Draw.loadImage("/static_npc/3");
                this.signs.addElement(new GuildSign(image6, 12, 11, 31, 36, 13, false));
                // The two moving NPCs stay on map 6 until story flag 0 reaches 132.
                if (GameCanvas.storyFlags[0] < 132) {
                    Image image7 = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image7, 8, 15, 20, 26, 4));
                    Image image8 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image8, 13, 17, 20, 24, 2));
                }
                break;
            }
            case 7: {
                Image image = Draw.loadImage("/static_npc/nvpu");
                this.signs.addElement(new GuildSign(image, 3, 10, 17, 26, 7, false));
                Image image1 = Draw.loadImage("/static_npc/guifu");
                this.signs.addElement(new GuildSign(image1, 10, 7, 18, 24, 10, false));
                Image image2 = Draw.loadImage("/static_npc/fushang");
                this.signs.addElement(new GuildSign(image2, 11, 13, 20, 28, 11, false));
                break;
            }
            case 8:
                // Map 8 always loads the scene image, which paint's scripted cases need, and adds
                // one Npc in tutorial mode.
                this.npcImage = Draw.loadImage("/static_npc/8");
                if (GameCanvas.tutorialMode) {
                    Image image = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image, -3, 13, 20, 24, 2));
                }
                break;
            case 10: {
                Image image = Draw.loadImage("/obj/matou");
                this.signs.addElement(new GuildSign(image, 8, 17, 0, 0, -1, false));
                Image image1 = Draw.loadImage("/static_npc/7");
                this.signs.addElement(new GuildSign(image1, 9, 15, 20, 26, -10, false));
                break;
            }
            case 11: {
                Image image = Draw.loadImage("/static_npc/cunzhang");
                this.signs.addElement(new GuildSign(image, 7, 8, 20, 26, 3, false));
                if (GameCanvas.storyFlags[0] < 127) {
                    Image image1 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image1, 5, 9, 20, 24, 2));
                }
                break;
            }
            case 12: {
                Image image = Draw.loadImage("/static_npc/3");
                this.signs.addElement(new GuildSign(image, 1, 7, 31, 36, 13, false));
                Image image1 = Draw.loadImage("/static_npc/1");
                this.signs.addElement(new GuildSign(image1, 10, 3, 20, 26, 0, false));
                Image image2 = Draw.loadImage("/static_npc/nvpu1");
                this.signs.addElement(new GuildSign(image2, 4, 16, 17, 26, 17, false));
                Image image3 = Draw.loadImage("/static_npc/xiaobao");
                this.signs.addElement(new GuildSign(image3, 2, 2, 17, 26, 22, false));
                Image image4 = Draw.loadImage("/static_npc/man");
                this.signs.addElement(new GuildSign(image4, 6, 10, 20, 30, 18, false));
                Image image5 = Draw.loadImage("/static_npc/9");
                this.signs.addElement(new GuildSign(image5, 8, 14, 32, 26, 19, false));
                Image image6 = Draw.loadImage("/dynamic_npc/dog");
                this.npcs.addElement(new Npc("/dynamic_npc/dog.sprite", image6, 12, 6, 12, 12, -13));
                break;
            }
            case 13: {
                Image image = Draw.loadImage("/obj/road");
                this.signs.addElement(new GuildSign(image, 9, 4, 16, 15, 21, false));
                break;
            }
            case 17: {
                Image image = Draw.loadImage("/obj/road");
                this.signs.addElement(new GuildSign(image, 6, 16, 16, 15, 20, false));
                break;
            }
            case 19:
                // Map 19 in tutorial mode before flag 1 reaches 106 gets three Npcs; at exactly
                // 106 it gets a different set of three.
                if (GameCanvas.tutorialMode && GameCanvas.storyFlags[1] < 106) {
                    Image image = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image, 8, 14, 20, 24, 2));
                    Image image1 = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image1, 5, 11, 20, 26, 4));
                    Image image2 = Draw.loadImage("/dynamic_npc/dajiang");
                    this.npcs.addElement(new Npc("/dynamic_npc/dajiang.sprite", image2, 7, 9, 24, 32, 5));
                    break;
                }
                if (GameCanvas.storyFlags[1] == 106) {
                    Image image = Draw.loadImage("/dynamic_npc/dajiang");
                    this.npcs.addElement(new Npc("/dynamic_npc/dajiang.sprite", image, 7, 22, 24, 32, 5));
                    Image image1 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image1, 12, 9, 20, 24, 2));
                    Image image2 = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image2, 12, 11, 20, 28, 6));
                }
                break;
            case 22:
                if (GameCanvas.tutorialMode) {
                    Image image = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image, 8, 6, 20, 24, 2));
                    Image image1 = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image1, -3, 11, 20, 26, 4));
                }
                break;
            case 28: {
                Image image = Draw.loadImage("/obj/road");
                this.signs.addElement(new GuildSign(image, 6, 2, 16, 15, 23, false));
                break;
            }
            case 29: {
                Image image = Draw.loadImage("/obj/matou");
                this.signs.addElement(new GuildSign(image, 8, 18, 0, 0, -1, false));
                Image image1 = Draw.loadImage("/static_npc/7");
                this.signs.addElement(new GuildSign(image1, 9, 16, 20, 26, 9, false));
                // Map 29 has one Npc at flag 1 = 36; otherwise it gets a different Npc only at 129
                // in tutorial mode.
                if (GameCanvas.storyFlags[1] == 36) {
                    Image image2 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image2, 14, 3, 20, 24, 2));
                    break;
                }
                if (GameCanvas.tutorialMode && GameCanvas.storyFlags[1] == 129) {
                    Image image2 = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image2, 14, 3, 20, 28, 6));
                }
                break;
            }
            case 30:
                if (GameCanvas.tutorialMode) {
                    Image image = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image, 6, 22, 20, 28, 6));
                    Image image1 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image1, 6, 22, 20, 24, 2));
                }
                break;
            case 31: {
                Image image = Draw.loadImage("/obj/matou");
                this.signs.addElement(new GuildSign(image, 6, 17, 0, 0, -1, false));
                Image image1 = Draw.loadImage("/static_npc/7");
                this.signs.addElement(new GuildSign(image1, 7, 15, 20, 26, 8, false));
                // Map 31 chooses by story flag 1: 86 and 93 place the same two Npcs on different
                // tiles, and any other value outside tutorial mode adds the village signs and one
                // Npc.
                if (GameCanvas.storyFlags[1] == 86) {
                    Image image2 = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image2, 13, 2, 20, 28, 6));
                    Image image3 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image3, 13, 4, 20, 24, 2));
                    break;
                }
                if (GameCanvas.storyFlags[1] == 93) {
                    Image image2 = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image2, 5, 13, 20, 28, 6));
                    Image image3 = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image3, 7, 13, 20, 24, 2));
                    break;
                }
                if (!GameCanvas.tutorialMode) {
                    Image image2 = Draw.loadImage("/static_npc/3");
                    this.signs.addElement(new GuildSign(image2, 3, 8, 31, 36, 13, false));
                    Image image3 = Draw.loadImage("/static_npc/nvpu1");
                    this.signs.addElement(new GuildSign(image3, 9, 2, 17, 26, 24, false));
                    Image image4 = Draw.loadImage("/static_npc/xiaobao");
                    this.signs.addElement(new GuildSign(image4, 1, 10, 17, 26, 28, false));
                    Image image5 = Draw.loadImage("/static_npc/1");
                    this.signs.addElement(new GuildSign(image5, 5, 12, 20, 26, 0, false));
                    Image image6 = Draw.loadImage("/dynamic_npc/haidao2");
                    this.npcs.addElement(new Npc("/dynamic_npc/haidao2.sprite", image6, 1, 5, 20, 24, 30));
                    Image image7 = Draw.loadImage("/static_npc/cunzhang");
                    this.signs.addElement(new GuildSign(image7, 10, 12, 32, 26, 29, false));
                }
                break;
            }
            case 36: {
                Image image = Draw.loadImage("/obj/road");
                this.signs.addElement(new GuildSign(image, 3, 7, 16, 15, 25, false));
                break;
            }
            case 39: {
                Image image = Draw.loadImage("/obj/road");
                this.signs.addElement(new GuildSign(image, 10, 15, 16, 15, 26, false));
                break;
            }
            case 41: {
                Image image = Draw.loadImage("/static_npc/3");
                this.signs.addElement(new GuildSign(image, 7, 4, 31, 36, 13, false));
                Image image1 = Draw.loadImage("/static_npc/1");
                this.signs.addElement(new GuildSign(image1, 3, 6, 20, 26, 0, false));
                Image image2 = Draw.loadImage("/static_npc/nvpu1");
                this.signs.addElement(new GuildSign(image2, 8, 15, 17, 26, 34, false));
                Image image3 = Draw.loadImage("/static_npc/xiaobao");
                this.signs.addElement(new GuildSign(image3, 8, 10, 17, 26, 32, false));
                Image image4 = Draw.loadImage("/static_npc/man");
                this.signs.addElement(new GuildSign(image4, 11, 6, 20, 26, 31, false));
                Image image5 = Draw.loadImage("/static_npc/cunzhang");
                this.signs.addElement(new GuildSign(image5, 2, 14, 32, 28, 33, false));
                Image image6 = Draw.loadImage("/dynamic_npc/chicken");
                this.npcs.addElement(new Npc("/dynamic_npc/chicken.sprite", image6, 11, 3, 8, 8, -12));
                this.npcs.addElement(new Npc("/dynamic_npc/chicken.sprite", image6, 11, 14, 8, 8, -12));
                this.npcs.addElement(new Npc("/dynamic_npc/chicken.sprite", image6, 11, 15, 8, 8, -12));
                break;
            }
            case 48:
                // Map 48 NPCs appear at flag 1 = 143 outside a boss battle, the same flag value
                // that spawns its Unit.
                if (GameCanvas.storyFlags[1] == 143 && !GameCanvas.bossBattle) {
                    Image image = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image, 7, 11, 20, 28, 6));
                    Image image1 = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image1, 20, 11, 20, 26, 4));
                }
                break;
            case 49: {
                Image image = Draw.loadImage("/obj/matou");
                this.signs.addElement(new GuildSign(image, 6, 17, 0, 0, -1, false));
                Image image1 = Draw.loadImage("/static_npc/7");
                this.signs.addElement(new GuildSign(image1, 7, 15, 20, 26, 9, false));
                break;
            }
            case 55:
                // Map 55 gets one Npc at flag 1 = 165 and three at 173.
                if (GameCanvas.storyFlags[1] == 165) {
                    Image image = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image, 13, 1, 20, 24, 2));
                    break;
                }
                if (GameCanvas.storyFlags[1] == 173) {
                    Image image = Draw.loadImage("/dynamic_npc/namei");
                    this.npcs.addElement(new Npc("/dynamic_npc/namei.sprite", image, 9, 8, 20, 24, 2));
                    Image image1 = Draw.loadImage("/dynamic_npc/nvguan");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvguan.sprite", image1, 11, 8, 20, 26, 4));
                    Image image2 = Draw.loadImage("/dynamic_npc/nvhaidao");
                    this.npcs.addElement(new Npc("/dynamic_npc/nvhaidao.sprite", image2, 7, 8, 20, 28, 6));
                }
                break;
            default:
                break;
        }
        // Free the leftovers from the switches before addBoxes, which may load the box image.
        System.gc();
        this.addBoxes(mapIndex);
    }

    /**
     * Drops boxes that report done, then adds this map's box unless its opened flag is set. Boxes
     * from other maps stay in the list, and paint filters them by map.
     */
    private void addBoxes(int mapIndex) {
        // Removing at i and then decrementing makes the next pass check the element that slid into
        // slot i, so neighbouring finished boxes are all dropped.
        for (int i = 0; i < this.boxes.size(); i++) {
            TreasureBox box = (TreasureBox) this.boxes.elementAt(i);
            if (box.isDone()) {
                this.boxes.removeElementAt(i--);
            }
        }

        // The box image is loaded once and reused on later maps.
        if (this.boxImage == null) {
            this.boxImage = Draw.loadImage("/obj/box");
        }

        switch (mapIndex) {
            // Only maps 18 and 56 own boxes. Each is added again on a visit until its opened flag
            // is true.
            case 18:
                if (!this.boxOpenedA) {
                    this.boxes.addElement(new TreasureBox(this.boxImage, 6, 14, 0, mapIndex, true));
                }
                break;
            case 56:
                if (!this.boxOpenedB) {
                    this.boxes.addElement(new TreasureBox(this.boxImage, 7, 3, 2, mapIndex, false));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the tile sheet shared by a group of maps, cuts it into tiles and builds both TileMap
     * layers from groundMap and upperMap. Every index from 0 to 56 has a case; any other value
     * leaves mapImage null, and the width read below then throws.
     */
    private void loadTiles(int mapIndex) {
        this.mapImage = null;
        this.groundLayer = null;
        this.upperLayer = null;
        // lampImage is cleared here and reloaded only by the sheet 6 case.
        this.lampImage = null;
        System.gc();
        switch (mapIndex) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 12:
            case 31:
            case 49:
            case 56:
                this.mapImage = Draw.loadImage("/maptile/3");
                break;
            case 3:
            case 4:
            case 5:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                this.mapImage = Draw.loadImage("/maptile/2");
                break;
            case 6:
            case 26:
            case 27:
            case 28:
            case 29:
                this.mapImage = Draw.loadImage("/maptile/1");
                break;
            case 7:
            case 11:
            case 30:
                this.mapImage = Draw.loadImage("/maptile/7");
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                this.mapImage = Draw.loadImage("/maptile/6");
                // Only the sheet 6 maps get lamps, matching the lamp cases 13 to 18 in paint.
                this.lampImage = Draw.loadImage("/obj/deng");
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                this.mapImage = Draw.loadImage("/maptile/5");
                break;
            case 41:
                this.mapImage = Draw.loadImage("/maptile/4");
                break;
            default:
                break;
        }

        // The tile sheet is a single row of 16x16 tiles
        int tileCount = this.mapImage.getWidth() >> 4;
        // A sheet 320 pixels wide gives 20 tiles cut at x = 0, 16, ..., 304; leftover columns
        // narrower than 16 are ignored. The sheet must be at most 77 * 16 = 1232 pixels wide to
        // fit tileImages.
        for (int i = 0; i < tileCount; i++) {
            // Nulling the slot first releases the previous map's tile before the new one is
            // created.
            this.tileImages[i] = null;
            this.tileImages[i] = Image.createImage(this.mapImage, i << 4, 0, 16, 16, 0);
        }

        // The width comes from row 0, which holds because the file stores a single cols value for
        // every row.
        this.mapCols = (byte) this.groundMap[0].length;
        this.mapRows = (byte) this.groundMap.length;
        // Both layers share tileImages, so tile index n means the same image in each layer.
        this.groundLayer = new TileMap(this.tileImages, this.groundMap, this.mapCols, this.mapRows);
        this.upperLayer = new TileMap(this.tileImages, this.upperMap, this.mapCols, this.mapRows);
        // Only the cut tiles are kept; the full sheet is released.
        this.mapImage = null;
        System.gc();
    }

    /**
     * Puts the hero on a tile and points the view at it. The target goes to (tileX*16, tileY*16),
     * and the view's top-left is set 120 left and 160 above that point, clamped first to 0 and
     * then to the far edge. For tile (7, 10) on a 15x20 map, the hero is at (112, 160), camX = -8
     * becomes 0 and camY is 0, so the view starts at the map origin. On a map narrower than 240
     * pixels, the second clamp leaves camX negative.
     */
    public final void centerOn(Hero target, int tileX, int tileY) {
        int mapPxW = this.mapCols << 4;
        int mapPxH = this.mapRows << 4;
        int xPos = tileX << 4;
        int yPos = tileY << 4;
        target.setPosition(xPos, yPos);
        int camX = xPos - 120;
        int camY = yPos - 160;
        if (camX < 0) camX = 0;
        if (camY < 0) camY = 0;
        if (camX + 240 > mapPxW) camX = mapPxW - 240;
        if (camY + 320 > mapPxH) camY = mapPxH - 320;
        this.offsetX = camX;
        this.offsetY = camY;
        // The layers receive the negated offset, the same convention every other place that moves
        // them follows.
        this.groundLayer.setOffset(-this.offsetX, -this.offsetY);
        this.upperLayer.setOffset(-this.offsetX, -this.offsetY);
        // The new position also becomes the restore point for restoreOffset.
        this.savedOffsetX = this.offsetX;
        this.savedOffsetY = this.offsetY;
        // Lets the canvas re-aim its panels at the new view.
        this.canvas.updatePanelTargets();
    }

    /**
     * Draws one game frame in fixed layers: tiles, arrows, drops, lamps, boxes, signs, NPCs, props
     * behind the hero, actors and hero in an order set by tutorial state, props in front, hero
     * effects, scripted scenes, effects, health bars, crawlers, the banner and story fades. NPCs,
     * effects, crawlers and, through drawActors, actors are updated here rather than in update, so
     * their pace follows the paint rate. Several scenes also advance story flags from here.
     */
    public final void paint(Graphics graphics, Image[] stateIcons) {
        this.groundLayer.draw(graphics);
        this.upperLayer.draw(graphics);

        // Direction arrows from the attribute layer on the visible tiles
        int startCol = this.offsetX >> 4;
        // Visible tile range: 16 columns and 21 rows cover the 240x320 screen plus one partial
        // tile. With offsetX 40, startCol is 2 and endCol is 18, capped at mapCols.
        int startRow = this.offsetY >> 4;
        int endCol = startCol + 15 + 1 > this.mapCols ? this.mapCols : startCol + 15 + 1;
        int endRow = startRow + 20 + 1 > this.mapRows ? this.mapRows : startRow + 20 + 1;
        // Red, 0xFF0000.
        graphics.setColor(16711680);
        // Direction arrows are hidden in tutorial mode.
        if (!GameCanvas.tutorialMode) {
            for (int col = startCol; col < endCol; col++) {
                for (int row = startRow; row < endRow; row++) {
                    byte attr = this.attrMap[row][col];
                    int x = (col << 4) - this.offsetX + 2;
                    // Tile position on screen, inset 2 pixels so the 11-pixel arrow sits inside
                    // its 16-pixel tile.
                    int y = (row << 4) - this.offsetY + 2;
                    if (attr != 0) {
                        // Codes 1, 5 and 7 share arrow cell 0 and bob downward with animFrame; 2
                        // uses cell 1 and bobs upward; 3 and 4 use cells 2 and 3 and bob right and
                        // left. Cell n starts at source x 11 * n.
                        switch (attr) {
                            case 1:
                            case 5:
                            case 7:
                                Draw.drawRegion(graphics, Draw.arrowImage, x, y + GameCanvas.animFrame, 0, 0, 11, 11);
                                break;
                            case 2:
                                Draw.drawRegion(graphics, Draw.arrowImage, x, y - GameCanvas.animFrame, 11, 0, 11, 11);
                                break;
                            case 3:
                                Draw.drawRegion(graphics, Draw.arrowImage, x + GameCanvas.animFrame, y, 22, 0, 11, 11);
                                break;
                            case 4:
                                Draw.drawRegion(graphics, Draw.arrowImage, x - GameCanvas.animFrame, y, 33, 0, 11, 11);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Drops are drawn under boxes, signs and characters.
        if (this.sparkles.size() > 0) {
            for (int i = 0; i < this.sparkles.size(); i++) {
                Drop sparkle = (Drop) this.sparkles.elementAt(i);
                sparkle.draw(graphics, this);
            }
        }

        // Flickering lamps
        switch (this.mapId) {
            // Lamps flicker between two regions of lampImage: frames where animFrame % 3 is 1 or 2
            // draw one region, frames where it is 0 draw the other. Positions are map pixels
            // shifted by the view offset.
            case 13:
                if (GameCanvas.animFrame % 3 > 0) {
                    Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 160 - this.offsetX, 208 - this.offsetY, 15, 0, 30, 21);
                    break;
                }
                Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 160 - this.offsetX, 208 - this.offsetY, 0, 0, 15, 21);
                break;
            case 14:
                if (GameCanvas.animFrame % 3 > 0) {
                    Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 96 - this.offsetX, 32 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 144 - this.offsetX, 32 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 224 - this.offsetX, 64 - this.offsetY, 15, 0, 30, 21);
                    break;
                }
                Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 96 - this.offsetX, 32 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 144 - this.offsetX, 32 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 224 - this.offsetX, 64 - this.offsetY, 0, 0, 15, 21);
                break;
            case 15:
                if (GameCanvas.animFrame % 3 > 0) {
                    Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 112 - this.offsetX, 32 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 128 - this.offsetX, 32 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 208 - this.offsetX, 64 - this.offsetY, 15, 0, 30, 21);
                    break;
                }
                Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 112 - this.offsetX, 32 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 128 - this.offsetX, 32 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 208 - this.offsetX, 64 - this.offsetY, 0, 0, 15, 21);
                break;
            case 16:
                if (GameCanvas.animFrame % 3 > 0) {
                    Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 112 - this.offsetX, 224 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 128 - this.offsetX, 224 - this.offsetY, 15, 0, 30, 21);
                    break;
                }
                Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 112 - this.offsetX, 224 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 128 - this.offsetX, 224 - this.offsetY, 0, 0, 15, 21);
                break;
            case 17:
                if (GameCanvas.animFrame % 3 > 0) {
                    Draw.drawRegion(graphics, this.lampImage, 0 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 32 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 160 - this.offsetX, 208 - this.offsetY, 15, 0, 30, 21);
                    break;
                }
                Draw.drawRegion(graphics, this.lampImage, 0 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 32 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 160 - this.offsetX, 208 - this.offsetY, 0, 0, 15, 21);
                break;
            case 18:
                if (GameCanvas.animFrame % 3 > 0) {
                    Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 15, 0, 30, 21);
                    Draw.drawRegion(graphics, this.lampImage, 224 - this.offsetX, 48 - this.offsetY, 15, 0, 30, 21);
                    break;
                }
                Draw.drawRegion(graphics, this.lampImage, 16 - this.offsetX, 96 - this.offsetY, 0, 0, 15, 21);
                Draw.drawRegion(graphics, this.lampImage, 224 - this.offsetX, 48 - this.offsetY, 0, 0, 15, 21);
                break;
            default:
                break;
        }

        // The list still holds boxes from other maps, so only those whose map id matches are
        // drawn.
        int boxCount = this.boxes.size();
        if (boxCount > 0) {
            for (int i = 0; i < boxCount; i++) {
                TreasureBox box = (TreasureBox) this.boxes.elementAt(i);
                if (box.getMapId() == this.mapId) {
                    box.draw(graphics, this);
                }
            }
        }

        // Each sign draws itself, then its hit flash with tanImage.
        int signCount = this.signs.size();
        if (signCount > 0) {
            for (int i = 0; i < signCount; i++) {
                GuildSign sign = (GuildSign) this.signs.elementAt(i);
                sign.render(graphics, this);
                sign.drawHitFlash(this, graphics, this.tanImage);
            }
        }

        // NPCs update against the hero, props, upper layer and signs right before they draw.
        int npcCount = this.npcs.size();
        if (npcCount > 0) {
            for (int i = 0; i < npcCount; i++) {
                Npc npc = (Npc) this.npcs.elementAt(i);
                npc.update(this, this.hero, this.props, this.upperLayer, this.signs);
                npc.paint(graphics, this);
                npc.drawEffects(this, graphics, this.tanImage);
            }
        }

        // Props above the hero's feet are drawn behind, the rest in front
        int propCount = this.props.size();
        // This pass draws the props that lie behind the hero; the in-front pass comes after the
        // hero.
        for (int i = 0; i < propCount; i++) {
            Prop prop = (Prop) this.props.elementAt(i);
            if (prop.getBottom() < this.hero.getBottomY()) {
                prop.draw(graphics, this);
            }
        }

        // Star overlay at the fixed screen position (112, 150), in tutorial mode at story flag 0 =
        // 115 outside dialog. animFrame % 3 selects a frame 17 pixels wide, so frame 2 starts at
        // source x 34; the height passed is mapRows.
        if (GameCanvas.tutorialMode && GameCanvas.storyFlags[0] == 115 && !GameCanvas.inDialog) {
            Draw.drawRegion(graphics, this.starImage, 112, 150, GameCanvas.animFrame % 3 * 17, 0, 17, this.mapRows);
        }

        // Outside tutorial mode, or while flag 0 is 10 or less, actors go first, the behind props
        // are drawn a second time over them, and the hero goes on top. Otherwise the hero is drawn
        // first and the actors cover it.
        if (!GameCanvas.tutorialMode || GameCanvas.storyFlags[0] <= 10) {
            this.drawActors(graphics, stateIcons);
            for (int i = 0; i < propCount; i++) {
                Prop prop = (Prop) this.props.elementAt(i);
                if (prop.getBottom() < this.hero.getBottomY()) {
                    prop.draw(graphics, this);
                }
            }
            this.hero.paint(graphics, this);
        } else {
            this.hero.paint(graphics, this);
            this.drawActors(graphics, stateIcons);
        }

        // Props whose bottom is level with or below the hero's bottom cover the hero.
        for (int i = 0; i < propCount; i++) {
            Prop prop = (Prop) this.props.elementAt(i);
            if (prop.getBottom() >= this.hero.getBottomY()) {
                prop.draw(graphics, this);
            }
        }

        // Hero effects go above all props.
        this.hero.drawEffects(this, graphics, this.tanImage);

        // Scripted scene on the first village maps
        if (this.mapId == 0 || this.mapId == 8) {
            // Scripted scene for maps 0 and 8, driven by story flag 0. Case 35 slides npcImage
            // down 3 pixels per frame and advances the flag after 34 frames, at npcTimer 102, and
            // case 36 holds it at that offset. Cases 39 to 42 and 51 to 52 reset npcTimer for the
            // timed cases that follow them.
            switch (GameCanvas.storyFlags[0]) {
                case 34:
                    if (!GameCanvas.inDialog) {
                        graphics.drawImage(this.npcImage, 112 - this.offsetX, 160 - this.offsetY, 0);
                    }
                    break;
                case 35:
                    this.npcTimer += 3;
                    graphics.drawImage(this.npcImage, 112 - this.offsetX, 160 - this.offsetY + this.npcTimer, 0);
                    if (this.npcTimer > 100) {
                        GameCanvas.storyFlags[0]++;
                    }
                    break;
                case 36:
                    graphics.drawImage(this.npcImage, 112 - this.offsetX, 160 - this.offsetY + this.npcTimer, 0);
                    break;
                case 39:
                case 40:
                case 41:
                case 42:
                    this.npcTimer = 0;
                    graphics.drawImage(this.npcImage, 160 - this.offsetX, 224 - this.offsetY, 0);
                    break;
                case 49:
                case 50:
                    if (!GameCanvas.inDialog) {
                        // Outside dialog, the image and an orb region alternate by animFrame, and
                        // flag 0 advances once npcTimer passes 10. The npcImage x here is a screen
                        // coordinate that is not shifted by offsetX.
                        if (GameCanvas.animFrame % 3 == 0) {
                            graphics.drawImage(this.npcImage, 134, 208 - this.offsetY, 0);
                        } else {
                            Draw.drawRegion(graphics, this.hero.orbImage, 128 - this.offsetX, 208 - this.offsetY, 24, 0, 24, 22);
                        }
                        this.npcTimer++;
                        if (this.npcTimer > 10) {
                            GameCanvas.storyFlags[0]++;
                        }
                        break;
                    }
                    graphics.drawImage(this.npcImage, 134, 208 - this.offsetY, 0);
                    break;
                case 51:
                case 52:
                    this.npcTimer = 0;
                    Draw.drawRegion(graphics, this.hero.orbImage, 128 - this.offsetX, 208 - this.offsetY, 24, 0, 24, 22);
                    break;
                case 53:
                    // Case 53 moves the orb right 1 pixel per frame. It is drawn every frame while
                    // npcTimer is below 20, skipped at 20, blinks on even animFrame from 21, and
                    // the flag advances at 31.
                    this.npcTimer++;
                    if (this.npcTimer < 20) {
                        Draw.drawRegion(graphics, this.hero.orbImage, 128 - this.offsetX + this.npcTimer, 208 - this.offsetY, 24, 0, 24, 22);
                    }
                    if (this.npcTimer > 20 && GameCanvas.animFrame % 2 == 0) {
                        Draw.drawRegion(graphics, this.hero.orbImage, 128 - this.offsetX + this.npcTimer, 208 - this.offsetY, 24, 0, 24, 22);
                    }
                    if (this.npcTimer > 30) {
                        GameCanvas.storyFlags[0]++;
                    }
                    break;
                default:
                    break;
            }
        }

        // Effects are updated against the hero, actors and crawlers, then drawn, then purged in a
        // second pass so removal cannot disturb the count used by the first loop.
        int effectCount = this.effects.size();
        if (effectCount > 0) {
            for (int i = 0; i < effectCount; i++) {
                Effect effect = (Effect) this.effects.elementAt(i);
                effect.update(this.hero, this.actors, this.crawlers);
                effect.render(graphics, this);
            }
            for (int i = 0; i < this.effects.size(); i++) {
                Effect effect = (Effect) this.effects.elementAt(i);
                if (!effect.isAlive()) {
                    this.effects.removeElementAt(i--);
                }
            }
        }

        // Health bars and damage popups are drawn after all actors and props, so they stay on top.
        int actorCount = this.actors.size();
        if (actorCount > 0) {
            for (int i = 0; i < actorCount; i++) {
                Actor actor = (Actor) this.actors.elementAt(i);
                actor.drawHealthBar(graphics, this);
                actor.drawDamagePopup(graphics, this, actor.getLastDamage());
            }
        }

        // Crawlers update and draw after the actors; dead ones are removed in a second pass that
        // steps back with i--.
        int crawlerCount = this.crawlers.size();
        if (crawlerCount > 0) {
            for (int i = 0; i < crawlerCount; i++) {
                Crawler crawler = (Crawler) this.crawlers.elementAt(i);
                crawler.update(this, this.hero);
                crawler.paint(graphics, this);
                crawler.drawStatusIcons(this, graphics, stateIcons);
            }
            for (int i = 0; i < this.crawlers.size(); i++) {
                // Crawlers are read through the Actor type for canAct and their positions.
                Actor dead = (Crawler) this.crawlers.elementAt(i);
                if (!dead.canAct()) {
                    if (!GameCanvas.tutorialMode) {
                        // Drop values for a dead crawler outside tutorial mode: amount comes from
                        // Draw.random(mapId*2 + 10, true), and itemValue = 1 + mapId/3 +
                        // (mapId/7)*5. On map 9 that gives a random bound of 28 and itemValue 1 +
                        // 3 + 5 = 9, with the item drop tried through Draw.chance(49) and
                        // otherwise a type 9 drop through Draw.chance(30).
                        int amount = Draw.random((this.mapId << 1) + 10, true);
                        int itemValue = 1 + this.mapId / 3 + this.mapId / 7 * 5;
                        this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, amount, 0));
                        if (Draw.chance(40 + this.mapId)) {
                            this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, itemValue, Draw.random(3, true) + 1));
                        } else if (Draw.chance(30)) {
                            this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, amount, 9));
                        }
                    }
                    this.crawlers.removeElementAt(i--);
                }
            }
        }

        // Map name banner shown after entering a map
        if (this.mapNameTimer > 0 && !GameCanvas.tutorialMode) {
            // Banner width is characters * charWidth + 6, right-aligned at x 240. Four characters
            // at width 12 give 54, so the box starts at x 186.
            this.mapNameTimer--;
            int bannerWidth = GameData.mapNames[this.mapId].length() * GameData.charWidth + 6;
            Draw.drawBox(graphics, 240 - bannerWidth, 0, bannerWidth, GameData.lineHeight + 6);
            Draw.drawTextColored(graphics, GameData.mapNames[this.mapId], 240 - bannerWidth + 3, 3, 13056, 6750003, 0);
        }

        // Story flag 1 at 14 or 15 blacks out the screen; at 15 it moves on to 16 once dialog
        // closes.
        if (GameCanvas.storyFlags[1] == 14 || GameCanvas.storyFlags[1] == 15) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (GameCanvas.storyFlags[1] == 15 && !GameCanvas.inDialog) {
                GameCanvas.storyFlags[1]++;
            }
        }

        // Column fade while flag 1 is 41 outside dialog. fadeStep goes 0, 1, 2 and so on to
        // GridPainter, and the flag advances once it has passed 30, which takes 31 frames from 0.
        if (GameCanvas.storyFlags[1] == 41 && !GameCanvas.inDialog) {
            graphics.setColor(0);
            GridPainter.drawColumns(graphics, 0, 0, 1, 320, this.fadeStep++, 35);
            if (this.fadeStep > 30) {
                GameCanvas.storyFlags[1]++;
            }
        }

        // Flags 42 and 43 black out the screen; 43 moves on to 44 when dialog closes.
        if (GameCanvas.storyFlags[1] == 42 || GameCanvas.storyFlags[1] == 43) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (GameCanvas.storyFlags[1] == 43 && !GameCanvas.inDialog) {
                GameCanvas.storyFlags[1]++;
            }
        }

        // Flags 171 and 172 black out the screen and bring both bars back; 172 advances when
        // dialog closes.
        if (GameCanvas.storyFlags[1] == 171 || GameCanvas.storyFlags[1] == 172) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            GameCanvas.hideTopBar = false;
            GameCanvas.hideBottomBar = false;
            if (GameCanvas.storyFlags[1] == 172 && !GameCanvas.inDialog) {
                GameCanvas.storyFlags[1]++;
            }
        }
    }

    /**
     * Updates and draws every actor, then removes the dead ones in a second pass. Outside tutorial
     * mode a dead actor spawns drops. If its type equals the hero's quest index + 32, the kill
     * counts toward the quest. A negative killCount disables counting.
     */
    private void drawActors(Graphics graphics, Image[] stateIcons) {
        // Each actor's update receives the whole actor list, itself included, together with the
        // hero, boxes, props, upper layer and effects.
        int count = this.actors.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Actor actor = (Actor) this.actors.elementAt(i);
                actor.update(this, this.hero, this.boxes, this.props, this.actors, this.upperLayer, this.effects);
                actor.paint(graphics, this);
                actor.drawStatusIcons(this, graphics, stateIcons);
            }

            // The second pass uses the live size and i--, so a removal does not skip the following
            // actor.
            for (int i = 0; i < this.actors.size(); i++) {
                Actor dead = (Actor) this.actors.elementAt(i);
                if (!dead.canAct()) {
                    if (!GameCanvas.tutorialMode) {
                        // On map 12 the amount is Draw.random(34, true) plus 12.
                        int amount = Draw.random((this.mapId << 1) + 10, true) + this.mapId;
                        // With taskFlag 1 only a single drop with value 1 and type 1 is produced.
                        if (this.hero.taskFlag != 1) {
                            // Normal drops: one type 0 drop of amount, then an item drop of
                            // Draw.itemFor(mapId) with type Draw.random(3, true) + 1 when
                            // Draw.chance(40 + mapId) passes, or else a type 9 drop when
                            // Draw.chance(30) passes.
                            this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, amount, 0));
                            if (Draw.chance(40 + this.mapId)) {
                                this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, Draw.itemFor(this.mapId), Draw.random(3, true) + 1));
                            } else if (Draw.chance(30)) {
                                this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, amount, 9));
                            }
                        } else {
                            this.sparkles.addElement(new Drop(this.starImage, dead.getPosX() + 4, dead.getPosY() + 8, 1, 1));
                        }
                    }

                    this.actors.removeElementAt(i--);
                    // The kill counts for the quest only after the actor has been removed and only
                    // when its type matches.
                    if (dead.getType() == this.hero.getQuestIndex() + 32 && this.hero.killCount >= 0) {
                        this.hero.killCount++;
                    }
                }
            }
        }
    }

    /**
     * Returns the attribute code under pixel (x, y). Only a row past the bottom is clamped, to
     * mapRows - 1: y = 330 on a 20-row map gives row 20 and reads row 19. Columns and negative
     * rows must already lie inside the map.
     */
    private int attrAt(int x, int y) {
        return this.attrMap[y >> 4 > this.mapRows - 1 ? this.mapRows - 1 : y >> 4][x >> 4];
    }

    /**
     * Undoes offset changes made since the last snapshot by putting the saved values back on the
     * view and both layers.
     */
    public final void restoreOffset() {
        this.offsetX = this.savedOffsetX;
        this.offsetY = this.savedOffsetY;
        this.groundLayer.setOffset(-this.offsetX, -this.offsetY);
        this.upperLayer.setOffset(-this.offsetX, -this.offsetY);
    }

    /**
     * Advances one game tick. While shaking, the view follows the shake coordinates, clamped like
     * centerOn, before the hero updates. Otherwise the offsets are snapshotted, the hero updates
     * and collects drops, the layers take the new offsets, and outside tutorial mode and boss
     * battles the attribute codes at the hero's leading edge may switch maps. Layer jitter from
     * shakeTimer is applied last.
     */
    public final void update() {
        if (this.shaking) {
            if (this.shakeX == 0 && this.shakeY == 0) {
                this.shaking = false;
            } else {
                this.shaking = true;
                if (this.shakeX < 0) {
                    this.shakeX += 4;
                } else if (this.shakeX > 0) {
                    this.shakeX -= 4;
                }

                if (this.shakeY > 0) {
                    this.shakeY -= 4;
                } else if (this.shakeY < 0) {
                    this.shakeY += 4;
                }
            }

            int mapPxW = this.mapCols << 4;
            int mapPxH = this.mapRows << 4;
            // The shake value is treated like a hero position: shakeX 0 gives camX -120, which the
            // clamp raises to 0.
            int camX = this.shakeX - 120;
            int camY = this.shakeY - 160;
            if (camX < 0) camX = 0;
            if (camY < 0) camY = 0;
            if (camX + 240 > mapPxW) camX = mapPxW - 240;
            if (camY + 320 > mapPxH) camY = mapPxH - 320;
            this.offsetX = camX;
            this.offsetY = camY;
            this.groundLayer.setOffset(-this.offsetX, -this.offsetY);
            this.upperLayer.setOffset(-this.offsetX, -this.offsetY);
            this.savedOffsetX = this.offsetX;
            this.savedOffsetY = this.offsetY;
            // Panels follow the moved view on every shaking tick.
            this.canvas.updatePanelTargets();
            // Even while shaking the hero still updates, but drops are not collected.
            this.hero.update(this.hero, this, this.actors, this.crawlers, this.effects, this.upperLayer, this.props, this.boxes, this.signs, this.npcs);
        } else {
            // The snapshot is taken before the hero moves, so restoreOffset returns to the view
            // this tick started with.
            this.savedOffsetX = this.offsetX;
            this.savedOffsetY = this.offsetY;
            this.hero.update(this.hero, this, this.actors, this.crawlers, this.effects, this.upperLayer, this.props, this.boxes, this.signs, this.npcs);
            this.hero.pickUpItems(this.sparkles);
            // Layers take whatever offsets the hero update left in place.
            this.groundLayer.setOffset(-this.offsetX, -this.offsetY);
            this.upperLayer.setOffset(-this.offsetX, -this.offsetY);
            Hero player = this.hero;
            // Exits are checked only outside tutorial mode and outside a boss battle.
            if (!GameCanvas.tutorialMode && !GameCanvas.bossBattle) {
                // Probe the attribute layer at the hero's leading edge for exits
                int first = 0;
                int second = 0;
                int third = 0;
                int width = player.getWidth();
                int height = player.getHeight();
                // Probe points by facing. Facing 0 samples 8 pixels below the top at left+4,
                // right-4 and the middle; facing 1 samples the bottom edge at the same x values;
                // facing 2 samples the left edge at y+8 twice and near the bottom; facing 3 does
                // the same on the right edge, 4 pixels in.
                switch (player.getFacing()) {
                    case 0:
                        first = this.attrAt(player.getPosX() + 4, player.getPosY() + 8);
                        second = this.attrAt(player.getPosX() + width - 4, player.getPosY() + 8);
                        third = this.attrAt(player.getPosX() + (width >> 1), player.getPosY() + 8);
                        break;
                    case 1:
                        first = this.attrAt(player.getPosX() + 4, player.getPosY() + height);
                        second = this.attrAt(player.getPosX() + width - 4, player.getPosY() + height);
                        third = this.attrAt(player.getPosX() + (width >> 1), player.getPosY() + height);
                        break;
                    case 2:
                        first = this.attrAt(player.getPosX(), player.getPosY() + 8);
                        second = this.attrAt(player.getPosX(), player.getPosY() + 8);
                        third = this.attrAt(player.getPosX(), player.getPosY() + height - 4);
                        break;
                    case 3:
                        first = this.attrAt(player.getPosX() + width - 4, player.getPosY() + 8);
                        second = this.attrAt(player.getPosX() + width - 4, player.getPosY() + 8);
                        third = this.attrAt(player.getPosX() + width - 4, player.getPosY() + height - 4);
                        break;
                    default:
                        break;
                }

                // The largest of the three codes wins: codes 0, 3 and 0 give exit 3, so one probe
                // point on an exit tile is enough.
                int exit = first > second ? (first > third ? first : third) : (second > third ? second : third);
                if (exit != 0) {
                    // Exit table: for each map, an exit code names a destination map and the tile
                    // where centerOn places the hero. Some moves are refused with a message while
                    // a task with a given id is active, and some turn on tutorialMode and bump a
                    // story flag for a scripted arrival. loadMap always runs before such a bump,
                    // so the arrival map is populated according to the old flag value.
                    switch (this.mapId) {
                        case 0:
                            if (exit == 3) {
                                // While task id 11 is active, the map 0 exit only shows a message.
                                if (player.currentTask != null && player.currentTask.getId() == 11) {
                                    GameCanvas.showMessage("寻找藏宝图");
                                    break;
                                }
                                this.loadMap(1);
                                this.centerOn(player, 12, 11);
                            }
                            break;
                        case 1:
                            switch (exit) {
                                case 1:
                                    this.loadMap(2);
                                    this.centerOn(player, 2, 17);
                                    break;
                                case 4:
                                    // At story flag 0 = 159 this exit leads to map 56 instead of
                                    // map 0. loadMap(56) sees 159 and spawns the shenv Shooter,
                                    // and the flag then moves to 160 with music and tutorial mode
                                    // on.
                                    if (GameCanvas.storyFlags[0] == 159) {
                                        this.loadMap(56);
                                        GameCanvas.setMusic(true);
                                        this.centerOn(player, 1, 15);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[0]++;
                                        break;
                                    }
                                    this.loadMap(0);
                                    this.centerOn(player, 1, 15);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (exit) {
                                case 1:
                                    this.loadMap(3);
                                    this.centerOn(player, 2, 17);
                                    break;
                                case 2:
                                    this.loadMap(1);
                                    this.centerOn(player, 6, 1);
                                    // With task id 2 active, the return to map 1 becomes a
                                    // scripted scene.
                                    if (player.currentTask != null && player.currentTask.getId() == 2) {
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[0]++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (exit) {
                                case 2:
                                    this.loadMap(2);
                                    this.centerOn(player, 6, 2);
                                    break;
                                case 4:
                                    this.loadMap(4);
                                    this.centerOn(player, 2, 2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (exit) {
                                case 2:
                                    this.loadMap(5);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 3:
                                    this.loadMap(3);
                                    this.centerOn(player, 12, 7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (exit) {
                                case 1:
                                    this.loadMap(4);
                                    this.centerOn(player, 12, 17);
                                    break;
                                case 3:
                                    this.loadMap(6);
                                    this.centerOn(player, 17, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (exit) {
                                case 1:
                                    // The code 1 exit of map 6 leads to map 38 only while task id
                                    // 7 is active; otherwise it shows a message.
                                    if (player.currentTask != null && player.currentTask.getId() == 7) {
                                        this.loadMap(38);
                                        this.centerOn(player, 7, 17);
                                        break;
                                    }
                                    GameCanvas.showMessage("前方过于危险，目前禁止通行");
                                    break;
                                case 4:
                                    this.loadMap(5);
                                    this.centerOn(player, 2, 16);
                                    break;
                                case 5:
                                    this.loadMap(7);
                                    this.centerOn(player, 7, 17);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            if (exit == 2) {
                                this.loadMap(6);
                                this.centerOn(player, 2, 17);
                            }
                            break;
                        case 8:
                            if (exit == 4) {
                                this.loadMap(9);
                                this.centerOn(player, 1, 3);
                                break;
                            }
                            if (exit == 3) {
                                this.loadMap(12);
                                this.centerOn(player, 12, 3);
                            }
                            break;
                        case 9:
                            switch (exit) {
                                case 3:
                                    this.loadMap(8);
                                    this.centerOn(player, 12, 3);
                                    break;
                                case 4:
                                    this.loadMap(10);
                                    this.centerOn(player, 2, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            if (exit == 3) {
                                this.loadMap(9);
                                this.centerOn(player, 12, 10);
                            }
                            break;
                        case 11:
                            if (exit == 2) {
                                this.loadMap(12);
                                this.centerOn(player, 5, 5);
                            }
                            break;
                        case 12:
                            switch (exit) {
                                case 3:
                                    this.loadMap(13);
                                    this.centerOn(player, 13, 6);
                                    break;
                                case 4:
                                    // Task id 0 blocks this exit, showing a message unless flag 0
                                    // is 107; task id 10 blocks it too.
                                    if (player.currentTask != null && player.currentTask.getId() == 0) {
                                        if (GameCanvas.storyFlags[0] != 107) {
                                            GameCanvas.showMessage("请从村子左方进入试炼洞穴。");
                                        }
                                        break;
                                    }
                                    if (player.currentTask != null && player.currentTask.getId() == 10) {
                                        GameCanvas.showMessage("去找村长");
                                        break;
                                    }
                                    this.loadMap(8);
                                    this.centerOn(player, 2, 13);
                                    break;
                                case 5:
                                    this.loadMap(11);
                                    // Entering map 11 with task 10 active sets story flag 0 to 107
                                    // directly and lands the hero one tile lower than usual.
                                    if (player.currentTask != null && player.currentTask.getId() == 10) {
                                        GameCanvas.tutorialMode = true;
                                        this.centerOn(player, 7, 18);
                                        GameCanvas.storyFlags[0] = 107;
                                        break;
                                    }
                                    this.centerOn(player, 7, 17);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 13:
                            switch (exit) {
                                case 1:
                                    this.loadMap(14);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 3:
                                    this.loadMap(15);
                                    this.centerOn(player, 12, 7);
                                    break;
                                case 4:
                                    this.loadMap(12);
                                    this.centerOn(player, 2, 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            if (exit == 2) {
                                this.loadMap(13);
                                this.centerOn(player, 7, 2);
                            }
                            break;
                        case 15:
                            switch (exit) {
                                case 3:
                                    this.loadMap(16);
                                    this.centerOn(player, 12, 6);
                                    break;
                                case 4:
                                    this.loadMap(13);
                                    this.centerOn(player, 2, 16);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (exit) {
                                case 3:
                                    this.loadMap(17);
                                    this.centerOn(player, 12, 6);
                                    break;
                                case 4:
                                    this.loadMap(15);
                                    this.centerOn(player, 2, 16);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 17:
                            switch (exit) {
                                case 2:
                                    this.loadMap(18);
                                    if (GameCanvas.storyFlags[0] == 104) {
                                        // At story flag 0 = 104, entering map 18 turns on music
                                        // and tutorial mode and bumps story flag 3, the flag that
                                        // decides whether map 18's Enemy spawns on later loads.
                                        GameCanvas.setMusic(true);
                                        this.centerOn(player, 7, 1);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[3]++;
                                        break;
                                    }
                                    this.centerOn(player, 7, 1);
                                    break;
                                case 4:
                                    this.loadMap(16);
                                    this.centerOn(player, 2, 16);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 18:
                            // Map 18 can be left only through code 1 while task id 10 is active.
                            if (exit == 1 && player.currentTask != null && player.currentTask.getId() == 10) {
                                this.loadMap(17);
                                this.centerOn(player, 4, 17);
                            }
                            break;
                        case 19:
                            if (exit == 2) {
                                this.loadMap(20);
                                this.centerOn(player, 10, 2);
                            }
                            break;
                        case 20:
                            switch (exit) {
                                case 1:
                                    this.loadMap(19);
                                    // Returning to map 19 at flag 1 = 106 starts a scripted scene
                                    // and bumps the flag; the destination tile is the same either
                                    // way.
                                    if (GameCanvas.storyFlags[1] == 106) {
                                        this.centerOn(player, 7, 16);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[1]++;
                                        break;
                                    }
                                    this.centerOn(player, 7, 16);
                                    break;
                                case 3:
                                    this.loadMap(21);
                                    this.centerOn(player, 13, 15);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 21:
                            switch (exit) {
                                case 1:
                                    this.loadMap(23);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 4:
                                    this.loadMap(20);
                                    this.centerOn(player, 2, 15);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 22:
                            if (exit == 3) {
                                this.loadMap(23);
                                this.centerOn(player, 13, 11);
                            }
                            break;
                        case 23:
                            switch (exit) {
                                case 2:
                                    // Task id 3 blocks the way back to map 21 with a message.
                                    if (player.currentTask != null && player.currentTask.getId() == 3) {
                                        GameCanvas.showMessage("逃跑的路不在这边");
                                        break;
                                    }
                                    this.loadMap(21);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 3:
                                    this.loadMap(24);
                                    this.centerOn(player, 13, 11);
                                    break;
                                case 4:
                                    this.loadMap(22);
                                    this.centerOn(player, 2, 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 24:
                            switch (exit) {
                                case 2:
                                    this.loadMap(25);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 4:
                                    this.loadMap(23);
                                    this.centerOn(player, 2, 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 25:
                            switch (exit) {
                                case 1:
                                    this.loadMap(24);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 3:
                                    this.loadMap(26);
                                    this.centerOn(player, 18, 6);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 26:
                            switch (exit) {
                                case 1:
                                    this.loadMap(28);
                                    this.centerOn(player, 5, 17);
                                    break;
                                case 4:
                                    this.loadMap(25);
                                    this.centerOn(player, 2, 15);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 27:
                            if (exit == 3) {
                                this.loadMap(28);
                                this.centerOn(player, 13, 3);
                            }
                            break;
                        case 28:
                            switch (exit) {
                                case 2:
                                    this.loadMap(26);
                                    this.centerOn(player, 4, 2);
                                    break;
                                case 3:
                                    this.loadMap(29);
                                    // Only flags 36 and 129 trigger the scripted arrival on map
                                    // 29, which also lands one tile further left.
                                    if (GameCanvas.storyFlags[1] != 36 && GameCanvas.storyFlags[1] != 129) {
                                        this.centerOn(player, 13, 3);
                                        break;
                                    }
                                    GameCanvas.tutorialMode = true;
                                    this.centerOn(player, 12, 3);
                                    GameCanvas.storyFlags[1]++;
                                    break;
                                case 4:
                                    this.loadMap(27);
                                    this.centerOn(player, 2, 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 29:
                            if (exit == 4) {
                                this.loadMap(28);
                                this.centerOn(player, 2, 3);
                            }
                            break;
                        case 30:
                            if (exit == 2) {
                                this.loadMap(31);
                                this.centerOn(player, 5, 5);
                            }
                            break;
                        case 31:
                            switch (exit) {
                                case 4:
                                    // Task id 5 blocks both exits of map 31 with the same message.
                                    if (player.currentTask != null && player.currentTask.getId() == 5) {
                                        GameCanvas.showMessage("去找水手问问");
                                        break;
                                    }
                                    this.loadMap(32);
                                    this.centerOn(player, 2, 2);
                                    break;
                                case 5:
                                    if (player.currentTask != null && player.currentTask.getId() == 5) {
                                        GameCanvas.showMessage("去找水手问问");
                                        break;
                                    }
                                    this.loadMap(30);
                                    this.centerOn(player, 7, 17);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 32:
                            switch (exit) {
                                case 2:
                                    this.loadMap(33);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 3:
                                    this.loadMap(31);
                                    // At flag 1 = 86, arrival on map 31 is scripted. loadMap still
                                    // sees 86 and places the two Npcs before the flag moves on.
                                    if (GameCanvas.storyFlags[1] == 86) {
                                        this.centerOn(player, 12, 3);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[1]++;
                                        break;
                                    }
                                    this.centerOn(player, 12, 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 33:
                            switch (exit) {
                                case 1:
                                    this.loadMap(32);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 2:
                                    this.loadMap(35);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 4:
                                    this.loadMap(34);
                                    this.centerOn(player, 2, 2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 34:
                            switch (exit) {
                                case 2:
                                    this.loadMap(36);
                                    // This exit places the hero on tile row 0 of map 36.
                                    this.centerOn(player, 7, 0);
                                    break;
                                case 3:
                                    this.loadMap(33);
                                    this.centerOn(player, 12, 7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 35:
                            switch (exit) {
                                case 1:
                                    this.loadMap(33);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 4:
                                    this.loadMap(36);
                                    this.centerOn(player, 2, 18);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 36:
                            switch (exit) {
                                case 1:
                                    this.loadMap(34);
                                    this.centerOn(player, 7, 16);
                                    break;
                                case 3:
                                    this.loadMap(35);
                                    this.centerOn(player, 13, 14);
                                    break;
                                case 4:
                                    this.loadMap(37);
                                    // At flag 1 = 74, loadMap(37) sees 74, so the shizi Unit
                                    // spawns instead of the pirates; the flag then moves to 75
                                    // with tutorial mode and music on.
                                    if (GameCanvas.storyFlags[1] == 74) {
                                        this.centerOn(player, 1, 9);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.setMusic(true);
                                        GameCanvas.storyFlags[1]++;
                                        break;
                                    }
                                    this.centerOn(player, 1, 9);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 37:
                            if (exit == 3) {
                                this.loadMap(36);
                                this.centerOn(player, 12, 7);
                            }
                            break;
                        case 38:
                            switch (exit) {
                                case 1:
                                    this.loadMap(39);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 2:
                                    this.loadMap(6);
                                    this.centerOn(player, 7, 2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 39:
                            switch (exit) {
                                case 1:
                                    this.loadMap(40);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 2:
                                    this.loadMap(38);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 4:
                                    this.loadMap(41);
                                    this.centerOn(player, 2, 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 40:
                            switch (exit) {
                                case 1:
                                    this.loadMap(42);
                                    this.centerOn(player, 5, 17);
                                    break;
                                case 2:
                                    this.loadMap(39);
                                    this.centerOn(player, 7, 2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 41:
                            if (exit == 3) {
                                this.loadMap(39);
                                this.centerOn(player, 12, 6);
                            }
                            break;
                        case 42:
                            switch (exit) {
                                case 2:
                                    this.loadMap(40);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 4:
                                    this.loadMap(43);
                                    this.centerOn(player, 2, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 43:
                            switch (exit) {
                                case 1:
                                    this.loadMap(44);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 3:
                                    this.loadMap(42);
                                    this.centerOn(player, 12, 6);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 44:
                            switch (exit) {
                                case 2:
                                    this.loadMap(43);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 4:
                                    this.loadMap(45);
                                    this.centerOn(player, 2, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 45:
                            switch (exit) {
                                case 3:
                                    this.loadMap(44);
                                    this.centerOn(player, 12, 6);
                                    break;
                                case 4:
                                    this.loadMap(46);
                                    this.centerOn(player, 1, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 46:
                            switch (exit) {
                                case 2:
                                    this.loadMap(47);
                                    this.centerOn(player, 7, 2);
                                    break;
                                case 3:
                                    this.loadMap(45);
                                    this.centerOn(player, 12, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 47:
                            switch (exit) {
                                case 1:
                                    this.loadMap(46);
                                    this.centerOn(player, 4, 17);
                                    break;
                                case 3:
                                    this.loadMap(48);
                                    // At flag 1 = 133, loadMap(48) spawns the huoshen Unit before
                                    // the flag advances to 134.
                                    if (GameCanvas.storyFlags[1] == 133) {
                                        GameCanvas.setMusic(true);
                                        this.centerOn(player, 18, 11);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[1]++;
                                        break;
                                    }
                                    this.centerOn(player, 18, 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 48:
                            if (exit == 4) {
                                this.loadMap(47);
                                this.centerOn(player, 1, 17);
                            }
                            break;
                        case 49:
                            if (exit == 4) {
                                this.loadMap(50);
                                this.centerOn(player, 2, 2);
                            }
                            break;
                        case 50:
                            switch (exit) {
                                case 2:
                                    this.loadMap(51);
                                    this.centerOn(player, 7, 1);
                                    break;
                                case 3:
                                    this.loadMap(49);
                                    this.centerOn(player, 12, 4);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 51:
                            switch (exit) {
                                case 1:
                                    this.loadMap(50);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 2:
                                    this.loadMap(52);
                                    this.centerOn(player, 7, 2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 52:
                            switch (exit) {
                                case 1:
                                    this.loadMap(51);
                                    this.centerOn(player, 7, 17);
                                    break;
                                case 4:
                                    this.loadMap(53);
                                    this.centerOn(player, 2, 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 53:
                            switch (exit) {
                                case 3:
                                    this.loadMap(52);
                                    this.centerOn(player, 12, 11);
                                    break;
                                case 4:
                                    this.loadMap(54);
                                    this.centerOn(player, 2, 9);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 54:
                            switch (exit) {
                                case 1:
                                    this.loadMap(55);
                                    // At flag 1 = 165, map 55 loads with its Unit and one Npc,
                                    // then the flag advances to 166.
                                    if (GameCanvas.storyFlags[1] == 165) {
                                        GameCanvas.setMusic(true);
                                        this.centerOn(player, 9, 17);
                                        GameCanvas.tutorialMode = true;
                                        GameCanvas.storyFlags[1]++;
                                        break;
                                    }
                                    this.centerOn(player, 9, 17);
                                    break;
                                case 3:
                                    this.loadMap(53);
                                    this.centerOn(player, 12, 7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 55:
                            if (exit == 2) {
                                this.loadMap(54);
                                this.centerOn(player, 7, 2);
                            }
                            break;
                        default:
                            break;
                    }
                    // Logs the map id after any nonzero exit code, whether or not the hero moved.
                    System.out.println(this.mapId);
                }
            }
        }

        // Jitter: animFrame 0 to 5 shifts both layers 2 pixels right, not at all, left, up, not at
        // all, then down. Only the layers move; offsetX and offsetY stay the same, so objects
        // drawn with the offsets do not shake. Other animFrame values leave the layers as set
        // above.
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
            switch (GameCanvas.animFrame) {
                case 0:
                    this.groundLayer.setOffset(-this.offsetX + 2, -this.offsetY);
                    this.upperLayer.setOffset(-this.offsetX + 2, -this.offsetY);
                    return;
                case 1:
                    this.groundLayer.setOffset(-this.offsetX, -this.offsetY);
                    this.upperLayer.setOffset(-this.offsetX, -this.offsetY);
                    return;
                case 2:
                    this.groundLayer.setOffset(-this.offsetX - 2, -this.offsetY);
                    this.upperLayer.setOffset(-this.offsetX - 2, -this.offsetY);
                    return;
                case 3:
                    this.groundLayer.setOffset(-this.offsetX, -this.offsetY - 2);
                    this.upperLayer.setOffset(-this.offsetX, -this.offsetY - 2);
                    return;
                case 4:
                    this.groundLayer.setOffset(-this.offsetX, -this.offsetY);
                    this.upperLayer.setOffset(-this.offsetX, -this.offsetY);
                    return;
                case 5:
                    this.groundLayer.setOffset(-this.offsetX, -this.offsetY + 2);
                    this.upperLayer.setOffset(-this.offsetX, -this.offsetY + 2);
                    break;
                default:
                    break;
            }
        }
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Number of update calls that jitter the layers; 0 stops the jitter.
     */
    public final void setShake(int shakeTimer) {
        this.shakeTimer = shakeTimer;
    }

    /**
     * Map height in pixels, 16 per row.
     */
    public final int getMapHeight() {
        return this.mapRows << 4;
    }

    /**
     * Map width in pixels, 16 per column.
     */
    public final int getMapWidth() {
        return this.mapCols << 4;
    }

    /**
     * The game constructor. If the save loads, the saved map is rebuilt and the restored offsets
     * are kept, since loadMap does not change them; the layers pick them up on the first update.
     * Otherwise play starts on map 0 at tile (7, 10) as a scripted battle.
     */
    public Camera(Hero hero, GameCanvas canvas) {
        // The two Vector arguments are the initial capacity and the growth step.
        this.hero = hero;
        this.canvas = canvas;
        this.props = new Vector(10, 2);
        this.signs = new Vector(10, 2);
        this.boxes = new Vector(4, 1);
        this.effects = new Vector(10, 5);
        this.actors = new Vector(10, 2);
        this.crawlers = new Vector(5, 1);
        this.npcs = new Vector(10, 5);
        this.sparkles = new Vector(5, 2);
        // The 77 tile slots bound the widest sheet loadTiles can cut.
        this.tileImages = new Image[77];
        this.tanImage = Draw.loadImage("/tool/tan");
        this.starImage = Draw.loadImage("/obj/star");
        // loadState must run first, because it sets mapId and the box flags that loadMap and
        // addBoxes read.
        if (this.loadState(GameCanvas.hasSave)) {
            this.loadMap(this.mapId);
            this.setOffsetX(this.getOffsetX());
            this.setOffsetY(this.getOffsetY());
        } else {
            this.loadMap(0);
            // centerOn also sets the restore point used by restoreOffset.
            this.centerOn(hero, 7, 10);
            GameCanvas.setMusic(true);
        }

        System.out.println("map single");
    }

    /**
     * Writes 11 bytes: offsetX and offsetY as ints, mapId, and the two box flags. With fewer than
     * two records in store bx the bytes are appended as a new record; otherwise record id 2, the
     * id loadState reads, is overwritten. Any exception is caught and only logged.
     */
    public final void saveState() {
        try {
            RecordStore store = RecordStore.openRecordStore("bx", true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            dataOut.writeInt(this.offsetX);
            dataOut.writeInt(this.offsetY);
            dataOut.writeByte(this.mapId);
            dataOut.writeBoolean(this.boxOpenedA);
            dataOut.writeBoolean(this.boxOpenedB);
            byte[] record = bytesOut.toByteArray();
            if (store.getNumRecords() < 2) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(2, record, 0, record.length);
            }
            bytesOut.close();
            dataOut.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save map rms error");
        }
    }

    /**
     * Restores the fields saveState writes, in the same order, into both the live and the saved
     * offsets. It returns false without a save flag, with an empty store, or on any exception such
     * as a missing record 2, and the caller then starts a new game.
     */
    private boolean loadState(boolean hasSave) {
        if (!hasSave) {
            return false;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("bx", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(2);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            this.savedOffsetX = this.offsetX = dataIn.readInt();
            this.savedOffsetY = this.offsetY = dataIn.readInt();
            this.mapId = dataIn.readByte();
            this.boxOpenedA = dataIn.readBoolean();
            this.boxOpenedB = dataIn.readBoolean();
            bytesIn.close();
            dataIn.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("load map rms error");
            return false;
        }
    }

    // RC4 key schedule
    private void hashKeyRc4(byte[] key) {
        // RC4 key setup: fill the state with 0 to 255, then swap each entry with the one at j = (j
        // + S[i] + key[i mod keylen]) & 0xff. Addition binds tighter than the mask, so j stays in
        // range even though the bytes are signed. Both stream indexes are reset at the end.
        for (int i = 0; i < 256; i++) {
            this.rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + this.rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = tmp;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Folds the text's bytes from last to first, starting at 147, with hash = hash * 147 XOR byte
     * and wrapping int overflow. For "1" (byte 49), 147 * 147 = 21609, and XOR 49 gives 21592.
     * getBytes uses the platform default encoding, so non-ASCII text hashes according to that
     * encoding.
     */
    private static final int hashText(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * System time once unlocked, 0 before that.
     */
    public static long now() {
        if (unlocked >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Loads a resource only once unlocked is at least 1, otherwise returns null. With an owner
     * class, the owner resolves the path; without one, a leading slash is added and String's class
     * resolves it from the root, so "mapdata/1.map" becomes "/mapdata/1.map".
     */
    public static InputStream openResource(Class owner, String path) {
        if (unlocked >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Maps each char c at position i to (c - 1) XOR i, since subtraction binds tighter than XOR.
     * For "bc", 'b' - 1 XOR 0 is 'a' and 'c' - 1 XOR 1 is 'c', giving "ac".
     */
    private String decodeText(String input) {
        char[] chars = new char[input.length()];
        input.getChars(0, input.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * RC4 keystream: for each byte, step i, add S[i] to j, swap the two entries, and XOR the input
     * byte with S[(S[i] + S[j]) & 0xff]. The indexes are saved so a second call continues the same
     * stream; input and output may be different arrays at different offsets.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + this.rc4State[i] & 0xff;
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = tmp;
            out[outOffset + n] = (byte) (in[inOffset + n] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xff]);
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the standard SHA-1 initial values, clears the counters and allocates fresh buffers. It
     * must come before any shaUpdate that follows a finishSha.
     */
    private final void resetSha() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = 0;
        this.byteCount = 0L;
        this.blockLen = 0;
        this.sha1H4 = -1009589776;
        this.block = new byte[64];
        this.schedule = new int[80];
    }

    /**
     * Writes value big-endian: 0x01020304 becomes the bytes 01 02 03 04.
     */
    private static void putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void sha1Block(byte[] data, int offset) {
        // SHA-1 compression of the 64 bytes at offset. The first byte needs no mask because its
        // sign bits shift out past bit 31. The four round loops use the choose, parity, majority
        // and parity functions with the SHA-1 round constants, written as signed ints.
        int[] w = this.schedule;
        int i = 0;
        while (i < 16) {
            w[i] = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        // Each later word is the XOR of four earlier words, rotated left by 1.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        this.sha1H0 += a;
        this.sha1H1 += b;
        this.sha1H2 += c;
        this.sha1H3 += d;
        this.sha1H4 += e;
        // Counts bits: each block adds 512.
        this.byteCount += 512L;
    }

    /**
     * Pads the message and emits the digest. It appends 0x80, zero-fills to byte 56 and stores the
     * 64-bit bit length in bytes 56 to 63. If the 0x80 leaves more than 56 bytes used (blockLen 56
     * to 63), an extra zero-padded block is hashed first. With blockLen 10 after one full 64-byte
     * block, bits is 512 + 80 = 592.
     */
    private final void finishSha(byte[] out, int offset) {
        byte[] buf = this.block;
        if (buf != null) {
            int pos = this.blockLen;
            // The length is fixed before any padding block adds its own 512.
            long bits = this.byteCount + (pos << 3);
            buf[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = (byte) 0;
                }
                this.sha1Block(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = (byte) 0;
            }
            putInt(buf, 56, (int) (bits >> 32));
            putInt(buf, 60, (int) bits);
            this.sha1Block(buf, 0);
            // The buffers are released, so a repeat call skips the padding and writes the same
            // digest again.
            this.block = null;
            this.schedule = null;
        }
        putInt(out, offset, this.sha1H0);
        putInt(out, offset + 4, this.sha1H1);
        putInt(out, offset + 8, this.sha1H2);
        putInt(out, offset + 12, this.sha1H3);
        putInt(out, offset + 16, this.sha1H4);
    }

    /**
     * Returns a fresh 20-byte array holding the five words big-endian.
     */
    private final byte[] digestSha() {
        byte[] digest = new byte[20];
        this.finishSha(digest, 0);
        return digest;
    }

    /**
     * Buffers input into 64-byte blocks. A partial block is topped up first, whole blocks are then
     * hashed straight from data, and the rest is buffered. With blockLen 60 and 10 new bytes, 4
     * complete the block and 6 remain in block with blockLen 6. Input too short to fill the
     * partial block is simply appended.
     */
    private final void shaUpdate(byte[] data, int offset, int length) {
        if (this.blockLen > 0) {
            int fill = 64 - this.blockLen;
            if (length >= fill) {
                System.arraycopy(data, offset, this.block, this.blockLen, fill);
                this.sha1Block(this.block, 0);
                this.blockLen = 0;
                offset += fill;
                length -= fill;
            }
        }
        for (; length >= 64; length -= 64) {
            this.sha1Block(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, this.block, this.blockLen, length);
        this.blockLen += length;
    }

    /**
     * Returns the current Displayable only once unlocked; returns null before that or when nothing
     * is shown.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (unlocked < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Called once at the end of run, which moves unlocked from 0 to 1.
     */
    private void markUnlocked() {
        unlocked++;
    }

    /**
     * Big-endian int from four bytes, each masked to the range 0 to 255.
     */
    private static int readInt32(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    // Decrypts and verifies the bundled resource; layout: magic byte, 7 salt bytes, RC4 payload with trailing SHA-1
    private byte[] decryptBlob(byte[] key, byte[] encrypted) {
        // Requires at least 36 bytes. The RC4 key is SHA-1 of the 7 salt bytes followed by key,
        // and the tag is SHA-1 of the 8 header bytes followed by the plaintext before the tag.
        // Once the tag matches, the first plaintext int is the result size, the second must be -1,
        // and the bytes between them and the tag form the payload. For 6013 input bytes the
        // plaintext is 6005 bytes, the tag starts at 5985, and the payload is 5977 bytes.
        int length = encrypted.length;
        if (length >= 36 && encrypted[0] == this.magic) {
            this.resetSha();
            this.shaUpdate(encrypted, 1, 7);
            this.shaUpdate(key, 0, key.length);
            this.hashKeyRc4(this.digestSha());
            byte[] plain = new byte[length - 8];
            this.rc4Crypt(encrypted, 8, plain, 0, length - 8);
            this.resetSha();
            this.shaUpdate(encrypted, 0, 8);
            this.shaUpdate(plain, 0, length - 28);
            byte[] digest = this.digestSha();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt32(plain, 0);
            int marker = readInt32(plain, 4);
            // size must be at least length - 36, or the copy below throws.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of two decodeText results and returns the
     * decrypted payload, not the key. Any exception, including a failed tag check or a decoded
     * string shorter than 8 bytes, yields null.
     */
    private byte[] loadKeyBytes() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(this.decodeText("81egfddb").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeText("44e8h6@d").getBytes(), 0, key, 8, 8);
            return this.decryptBlob(key, blob);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces blob with the decrypted payload. Its first 80 bytes are 20 big-endian ints stored
     * into the strings table as decimal text, so the bytes 00 00 01 00 become "256"; the remaining
     * bytes are decoded as the splash image. A failure anywhere, including a null payload, clears
     * blob and destroys the MIDlet.
     */
    private void loadSplash() {
        try {
            blob = this.loadKeyBytes();
            int offset = 0;
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "" + ((blob[offset] & 0xff) << 24 | (blob[offset + 1] & 0xff) << 16 | (blob[offset + 2] & 0xff) << 8
                        | blob[offset + 3] & 0xff);
                offset += 4;
            }
            this.splashImage = Image.createImage(blob, 80, blob.length - 80);
            // The payload is released once the image is built.
            blob = null;
            if (this.splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            blob = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text in white with a 1-pixel black outline, made by painting it black at the four
     * neighbouring positions first. Anchor 20 is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Casts the MIDlet to AppMid, so a different MIDlet class throws ClassCastException; restart
     * is called before resume.
     */
    public void restartGame() throws Exception {
        ((AppMid) midlet).restart();
        ((AppMid) midlet).resume();
    }

    /**
     * Per-frame hook of the splash loop, with an empty body.
     */
    private void idle() {
    }

    /**
     * Splash entry point: sets 64 ms frames and a 2048 ms limit, resets elapsed, decrypts the
     * splash payload and shows this canvas. start must be called afterwards to run the loop.
     */
    public Camera(MIDlet owner, int unusedA, int unusedB) {
        this.frameDelay = 64;
        this.runLimit = 2048L;
        elapsed = 0L;
        midlet = owner;
        this.loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Loops until counted time reaches runLimit. Time counts only while the canvas is shown,
        // and each shown frame counts frameDelay however long it really took, so 32 shown frames
        // end the loop.
        while (elapsed < this.runLimit) {
            if (this.isShown()) {
                long frameStart = System.currentTimeMillis();
                this.idle();
                this.repaint();
                this.serviceRepaints();
                int frameTime = (int) (System.currentTimeMillis() - frameStart);
                // Short frames are padded with sleep, so each shown frame lasts at least
                // frameDelay.
                if (frameTime < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - frameTime);
                    } catch (Exception e) {
                    }
                    elapsed += (long) this.frameDelay;
                    continue;
                }
                elapsed += (long) this.frameDelay;
            }
        }

        // Raising unlocked opens openResource, now and currentDisplayable before the restart.
        this.markUnlocked();

        // Exceptions from the restart are ignored, and unlocked stays raised.
        try {
            this.restartGame();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the splash loop on a new thread.
     */
    public void start() {
        new Thread(this).start();
    }

    /**
     * Splash painting: while unlocked is below 1, each of the first 20 paints passes one strings
     * entry through decodeText, then the screen is filled black and the splash image is centred
     * with anchor 3 (HCENTER | VCENTER). Once unlocked, this method draws nothing.
     */
    public void paint(Graphics graphics) {
        if (unlocked < 1) {
            if (this.paintCount < 20) {
                strings[this.paintCount] = this.decodeText(strings[this.paintCount]);
                this.paintCount++;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        }
    }

    /**
     * True when key1 differs from hashText(strings[1]) minus elapsed; the int hash widens to long
     * before the subtraction. After a full splash run elapsed is 2048, and strings[1] holds its
     * decodeText form only after the second splash paint.
     */
    public static boolean checkKey0() {
        return key1 != hashText(strings[1]) - elapsed;
    }

    /**
     * The same test on strings[14] against key14. strings[14] is transformed on the fifteenth
     * splash paint.
     */
    public static boolean checkKey1() {
        return key14 != hashText(strings[14]) - elapsed;
    }

    /**
     * Performs the same comparison as checkKey1, on strings[14] and key14.
     */
    public static boolean checkKey2() {
        return key14 != hashText(strings[14]) - elapsed;
    }
}
