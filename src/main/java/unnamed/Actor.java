/*
 * Base class for map actors. It loads one packed animation resource into region, frame and
 * animation tables, and draws the current pose by copying image regions. The collision helpers all
 * work from a snapshot: a caller stores the position with savePosition, moves the actor, then runs
 * checks that call restorePosition on a hit. The combat code links several methods through shared
 * state. tryAttack, takeDamage and setState hand off through the state byte (5 means dead), the
 * hostile flag and several countdown timers, which the draw methods tick down once per draw.
 * Subclasses supply paint and may override update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
    protected int type;

    /**
     * One row per animation: slot 0 is the row length, 1 the entry count, 2 the flag byte, 3 one
     * more int from the stream, then the entries from slot 4. drawFrame reads slot pose + 4 as a
     * frame index.
     */
    private int[][] animations;
    private int animCount;

    /**
     * One row per frame: slots 0 to 3 hold the length and the quad, transformed-quad and span
     * counts, and slots 4 to 7 hold four more ints. Then come groups of 4 ints for each quad,
     * groups of 4 for each transformed quad and pairs for each span.
     */
    private int[][] frames;
    private int frameCount;

    /**
     * Source rectangles in the image as x, y, width, height, looked up by the first int of each
     * quad.
     */
    private int[][] regions;

    private int regionCount;

    private int animIndex;

    /**
     * Added to 4 to pick an animation entry, so pose 0 reads slot 4; setHurtPose sets 5.
     */
    protected int pose;

    protected int facing;

    private Image image;

    protected int posX;
    protected int posY;

    /**
     * Snapshot that restorePosition goes back to; every collision helper relies on it being taken
     * before the move.
     */
    protected int savedX;
    protected int savedY;
    protected int width;
    protected int height;
    private boolean active;

    /**
     * Values read in this class: 5 is dead, 4 is set by the hero's counter hit and may start an
     * exclamation, and 2 is set when the first counter roll passes.
     */
    protected byte state;
    protected byte prevState;

    protected int level;

    /**
     * Set by drawDamagePopup once a popup has run a few draws, and needed before tryAttack rolls
     * at all.
     */
    boolean hostile = false;
    private int statusTimer;
    private int hitTimer;

    public int hp;
    public int maxHp;
    protected int lastDamage;

    protected int attackPower;

    protected boolean enabled = true;
    public int turnTimer;

    /**
     * Five effect countdowns drawn by drawEffects; startFlash is the only writer here, and it arms
     * slot 0.
     */
    private byte[] timers;
    int aggroRange;

    byte firstExclaimTimer;
    byte secondExclaimTimer;
    private Rect bounds;
    /**
     * Counts down from 8 in drawDamagePopup, which uses the value to pick where the number is
     * drawn.
     */
    byte damagePopupTimer;

    byte deadTimer;

    /**
     * Zero arms firstExclaimTimer and any other value arms secondExclaimTimer. Each gets 8 and the
     * other is cleared, so only one timer is ever set.
     */
    public final void startExclaim(int i) {
        if (i == 0) {
            firstExclaimTimer = 8;
            secondExclaimTimer = 0;
        } else {
            secondExclaimTimer = 8;
            firstExclaimTimer = 0;
        }
    }

    public final int getType() {
        return type;
    }

    public final int getFacing() {
        Object gameCanvas = null;
        // While Camera.checkKey1() reports true, the facing reads as 0 whatever is stored.
        if (Camera.checkKey1()) {
            return 0;
        }
        return facing;
    }

    public Actor(String path, Image image) {
        active = true;
        try {
            // Read actor and animation metadata from the packed resource stream.
            InputStream inputStream = Camera.openResource(getClass(), path);
            DataInputStream in = new DataInputStream(inputStream);
            // The leading int and the two bytes after it are read only to move past them; their
            // values are not checked.
            int magic = in.readInt();
            in.readByte();
            in.readByte();

            // Decode the shared image regions referenced by each frame.
            regionCount = in.readInt();
            regions = new int[regionCount][4];
            for (int i = 0; i < regionCount; i++) {
                regions[i][0] = in.readInt();
                regions[i][1] = in.readInt();
                regions[i][2] = in.readInt();
                regions[i][3] = in.readInt();
            }

            // Decode frame metadata.
            frameCount = in.readInt();
            frames = new int[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                int quadCount = in.readInt();
                int transformedQuadCount = in.readInt();
                int spanCount = in.readInt();
                // Header of 8 slots plus 4 per quad, 4 per transformed quad and 2 per span; 2
                // quads, 1 transformed quad and 3 spans give 8 + 8 + 4 + 6 = 26.
                int frameDataLength = 8 + (quadCount << 2) + (transformedQuadCount << 2)
                        + (spanCount << 1);
                frames[i] = new int[frameDataLength];
                frames[i][0] = frameDataLength;
                frames[i][1] = quadCount;
                frames[i][2] = transformedQuadCount;
                frames[i][3] = spanCount;
                frames[i][4] = in.readInt();
                frames[i][5] = in.readInt();
                frames[i][6] = in.readInt();
                frames[i][7] = in.readInt();
                // Quads start right after the 8-slot header, which is where drawFrame starts
                // reading.
                int cursor = 8;
                for (int j = 0; j < quadCount; j++) {
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                }
                for (int j = 0; j < transformedQuadCount; j++) {
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                }
                for (int j = 0; j < spanCount; j++) {
                    frames[i][cursor++] = in.readInt();
                    frames[i][cursor++] = in.readInt();
                }
            }

            // Animations come after all frames in the stream, so the order of the three sections
            // is fixed.
            animCount = in.readInt();
            animations = new int[animCount][];
            for (int i = 0; i < animCount; i++) {
                int entryCount = in.readInt();
                byte animationFlags = in.readByte();
                int animDataLength;
                // Flag 1 stores two ints per entry; 3 entries then need 4 + 6 = 10 slots,
                // otherwise 4 + 3 = 7.
                if (animationFlags == 1) {
                    animDataLength = 4 + (entryCount << 1);
                } else {
                    animDataLength = 4 + entryCount;
                }
                animations[i] = new int[animDataLength];
                animations[i][0] = animDataLength;
                animations[i][1] = entryCount;
                animations[i][2] = animationFlags;
                animations[i][3] = in.readInt();
                int cursor = 4;
                if (animationFlags == 1) {
                    for (int j = 0; j < entryCount; j++) {
                        animations[i][cursor++] = in.readInt();
                        animations[i][cursor++] = in.readInt();
                    }
                } else {
                    for (int j = 0; j < entryCount; j++) {
                        animations[i][cursor++] = in.readInt();
                    }
                }
            }

            // The image is kept only once the whole stream has parsed.
            this.image = image;
            active = true;
            inputStream.close();
            System.gc();
        } catch (Exception e) {
            // A read error is only printed, so the actor is still built with whatever tables were
            // filled before the failure.
            e.printStackTrace();
        }
        // Allocated outside the try, so startFlash and drawEffects have their array even when
        // loading failed.
        timers = new byte[5];
    }

	public abstract void paint(Graphics g, Camera camera);

	public void update(Camera camera, Hero hero, Vector boxes, Vector props,
			Vector actors, TileMap tileMap, Vector effects) {
	}

	/**
	 * Arms effect slot 0 for 20 calls of drawEffects.
	 */
	public final void startFlash(int eventId) {
		timers[0] = 20;
	}

    public final void drawEffects(Camera camera, Graphics g, Image effectsImage) {
        if (!active) {
            return;
        }
        int cameraX = camera.getOffsetX();
        int cameraY = camera.getOffsetY();

        // Each armed slot loses one tick per draw and shows a 12x16 cell 20 px above the actor.
        // The cell switches between two neighbours on even and odd animFrame, which makes it
        // flicker. Inactive actors return early, so their timers do not tick.
        for (int i = 0; i < 5; i++) {
            if (timers[i] > 0) {
                timers[i]--;
                Draw.drawRegion(g, effectsImage,
                        posX - cameraX,
                        posY - cameraY - 20,
                        (GameCanvas.animFrame % 2) * 12, 0, 12, 16);
            }
        }
    }

    /**
     * The rectangle is made on first use, 4 px smaller than width and height, and reused after
     * that. Its size is fixed at that first call and each call only moves it. Because one object
     * is shared, a caller holding it sees it move on the next call.
     */
    public Rect getBounds() {
        if (bounds == null) {
            bounds = new Rect(posX, posY, width - 4, height - 4, -1);
        }
        bounds.setPosX(posX);
        bounds.setPosY(posY);
        // Type 0x60 moves the box 8 px up, and type 0x21 moves it 10 px right and 2 px down.
        if (type == 0x60) {
            bounds.setPosX(posX);
            bounds.setPosY(posY - 8);
        } else if (type == 0x21) {
            bounds.setPosX(posX + 10);
            bounds.setPosY(posY + 2);
        }
        return bounds;
    }

    public final void savePosition() {
        savedX = posX;
        savedY = posY;
    }

    public final void restorePosition() {
        posX = savedX;
        posY = savedY;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    /**
     * With fewer than two actors nothing can collide. The actor is skipped by identity, and the
     * first overlap rolls back both actors and stops the scan.
     */
    protected final boolean hitAny(Vector actors) {
        int count = actors.size();
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                Actor other = (Actor) actors.elementAt(i);
                if (this == other || !getBounds().overlaps(other.getBounds())) {
                    continue;
                }
                restorePosition();
                other.restorePosition();
                return true;
            }
        }
        return false;
    }

	/**
	 * Dead actors (state 5) are skipped. Any overlap with the hero's pickup area rolls this actor
	 * back. Damage is dealt only after both random rolls pass. The base is attack plus
	 * Draw.random(attack >> 2); with attack 40 that bound is 10.
	 */
	void tryAttack(Hero hero) {
        if (state == 5) {
            return;
        }
        if (getBounds().overlaps(hero.getPickupArea())) {
            restorePosition();
            // Both hostile and a passing Draw.chance(10) are needed before the counter sets state
            // 2.
            if (hostile && Draw.chance(10)) {
                setState((byte) 2);
                byte critChance = hero.skills[1].getLevel();
                int damage = hero.attack + Draw.random(hero.attack >> 2, false);
                // The second roll uses twice the level of hero skill 1, so level 3 calls
                // Draw.chance(6); a level of 0 never deals damage.
                if (critChance > 0 && Draw.chance(critChance << 1)) {
                    setState((byte) 4);
                    damagePopupTimer = 8;
                    takeDamage(hero, damage);
                }
            }
        }
    }

    /**
     * A hit on any non-zero tile at a corner of the bounds rolls the move back.
     */
    final boolean collidesTile(TileMap tileMap) {
        if (getBounds().hitsTile(tileMap)) {
            restorePosition();
            return true;
        }
        return false;
    }

    final boolean touchesBox(Vector boxes) {
        Object gameCanvas = null;
        // While Camera.checkKey1() reports true, boxes never block.
        if (Camera.checkKey1()) {
            return false;
        }
        int count = boxes.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                TreasureBox box = (TreasureBox) boxes.elementAt(i);
                if (getBounds().overlaps(box.getBounds())) {
                    restorePosition();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like touchesBox but for props, with no key check; the first overlap rolls back and ends the
     * scan.
     */
    final boolean touchesItem(Vector items) {
        int count = items.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Prop prop = (Prop) items.elementAt(i);
                if (getBounds().overlaps(prop.getBounds())) {
                    restorePosition();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the actor on the map. Margins are 2 px on the left and top and 6 px on the right and
     * bottom.
     */
    final void keepOnScreen(Camera camera) {
        int mapWidth = camera.getMapWidth();
        int mapHeight = camera.getMapHeight();
        // With mapWidth 480 and width 30, any posX above 444 fails, since 444 + 30 = 474 is the
        // right limit.
        if (posX - 2 < 0 || posY - 2 < 0
                || posX + width > mapWidth - 6
                || posY + height > mapHeight - 6) {
            restorePosition();
        }
    }

    /**
     * Skipped when the actor is off screen, dead or in tutorial mode. maxHp must not be 0, because
     * it is a divisor.
     */
    public final void drawHealthBar(Graphics g, Camera camera) {
        if (!isOnScreen(camera) || state == 5 || GameCanvas.tutorialMode) {
            return;
        }
        int cameraX = camera.getOffsetX();
        int cameraY = camera.getOffsetY();
        // Multiplying before dividing keeps the fraction: hp 150 of 300 gives 15 px.
        int healthWidth = 30 * hp / maxHp;
        g.setColor(16768815);
        g.fillRect(posX - cameraX, posY - cameraY - 7, 30, 2);
        g.setColor(16711731);
        // hp 7 of 300 gives 30 * 7 / 300 = 0, so a living actor is bumped to 1 px and never looks
        // empty.
        if (healthWidth == 0 && hp > 0) {
            healthWidth = 1;
        }
        g.fillRect(posX - cameraX, posY - cameraY - 7, healthWidth, 2);
        g.setColor(-1);
        g.drawRect(posX - cameraX - 1, posY - cameraY - 8, 31, 3);
    }

    public final int getLastDamage() {
        return lastDamage;
    }

    public final void startDamagePopup() {
        damagePopupTimer = 8;
    }

	/**
	 * damagePopupTimer counts down from 8, one step per draw. Once it falls below 6 on a living
	 * actor, hostile is set and opens the counter roll in tryAttack.
	 */
	public final void drawDamagePopup(Graphics g, Camera camera, int damage) {
        int drawX = posX - camera.getOffsetX();
        int drawY = posY - camera.getOffsetY();
        if (damagePopupTimer > 0) {
            // The number rises and falls along a path: timer 8 draws at +10,-8, timer 7 at +4,-20,
            // timers 6 and 5 at 0,-30, timers 4 and 3 at -4,-22 and timers 2 and 1 at -8,-13.
            switch (damagePopupTimer) {
                case 1:
                case 2:
                    Draw.drawDamageNumber(g, damage, drawX - 8, drawY - 13);
                    break;
                case 3:
                case 4:
                    Draw.drawDamageNumber(g, damage, drawX - 4, drawY - 22);
                    break;
                case 5:
                case 6:
                    Draw.drawDamageNumber(g, damage, drawX, drawY - 30);
                    break;
                case 7:
                    Draw.drawDamageNumber(g, damage, drawX + 4, drawY - 20);
                    break;
                case 8:
                    Draw.drawDamageNumber(g, damage, drawX + 10, drawY - 8);
                    break;
            }
            damagePopupTimer--;
            if (damagePopupTimer < 6 && state != 5) {
                hostile = true;
            }
        }
    }

	/**
	 * Codes in screen terms: 0 target above, 1 below, 2 left, 3 right. Even when one axis
	 * dominates, a gap of more than 2 px on the other axis wins. For the actor at (100,100) and
	 * the target at (110,130), the target is below, but -10 < -2 gives 3.
	 */
	public byte directionTo(Hero target) {
        int targetX = target.posX;
        int targetY = target.posY;

        if (targetY > posY && targetY - posY >= Math.abs(posX - targetX)) {
            if (posX - targetX > 2) {
                return 2;
            }
            if (posX - targetX < -2) {
                return 3;
            }
            return 1;
        }

        if (posY > targetY && posY - targetY > Math.abs(posX - targetX)) {
            if (posX - targetX > 2) {
                return 2;
            }
            if (targetX - posX > 2) {
                return 3;
            }
            return 0;
        }

        if (posX > targetX && posX - targetX > Math.abs(posY - targetY)) {
            if (posY - targetY > 2) {
                return 0;
            }
            if (targetY - posY > 2) {
                return 1;
            }
            return 2;
        }

        // Reached when the target is mostly to the right or exactly diagonal; a vertical gap over
        // 2 px still picks 0 or 1.
        if (posY - targetY > 2) {
            return 0;
        }
        if (targetY - posY > 2) {
            return 1;
        }
        return 3;
    }

    /**
     * Example: attacker heroLevel 14 against level 10 gives bonus 2 + 14 - 10 = 6. A hit of 160 gives
     * 40 + 2 * 6 = 52, and with equipAttack 40 the random bound is (160 + 40) / 50 = 4.
     */
    public final void takeDamage(Hero attacker, int attackDamage) {
        int levelBonus = attacker.heroLevel / 7 + attacker.heroLevel - level;
        int baseDamage = (attackDamage >> 2) + (attackDamage / 80) * (levelBonus < 1 ? 1 : levelBonus);
        int randomMargin = (attackDamage + attacker.equipAttack) / 50;
        int finalDamage = baseDamage + Draw.random(randomMargin, false);

        // Damage is capped at the hp left, so lastDamage is the amount actually removed.
        if (finalDamage >= hp) {
            lastDamage = hp;
        } else {
            lastDamage = finalDamage;
        }

        hp = hp - lastDamage <= 0 ? 0 : hp - lastDamage;
        if (hp <= 0) {
            // hp is already 0 here, so the timer setters accept only clearing.
            deadTimer = 8;
            setHitTimer(0);
            setStatusTimer(0);
            setState((byte) 5);
            // Level 10 with multiplier 1 gives 10 * 10 + 20 = 120 exp; tutorial mode grants none.
            int expReward = (level * level + 20) * GameCanvas.expMultiplier;
            Hero player = attacker;
            if (!GameCanvas.tutorialMode) {
                // Exp stops at nextLevelExp, so one kill never goes past the next threshold before
                // checkLevelUp runs.
                if (player.exp + expReward >= player.nextLevelExp) {
                    player.exp = player.nextLevelExp;
                } else {
                    player.exp += expReward;
                }
                player.checkLevelUp();
            }
        }
    }

    /**
     * While Camera.checkKey2() reports true, no actor may act.
     */
    public final boolean canAct() {
        Object gameCanvas = null;
        if (Camera.checkKey2()) {
            return false;
        }
        return enabled;
    }

    /**
     * Offsets 30 and 40 pass 2500 to Draw.sqrt, and the result is compared with aggroRange.
     */
    final boolean isOutOfRange(Hero hero) {
        int deltaX = posX - hero.posX;
        int deltaY = posY - hero.posY;
        int distance = Draw.sqrt(deltaX * deltaX + deltaY * deltaY);
        return distance > aggroRange;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setAnimIndex(int index) {
        if (index >= 0 && index < animCount) {
            animIndex = index;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final byte getState() {
        return state;
    }

    /**
     * prevState is overwritten on every call, repeats included.
     */
    public void setState(byte newState) {
        prevState = state;
        state = newState;
        // Death returns early, so a dying actor never starts an exclamation.
        if (newState == 5) {
            setHitTimer(0);
            setStatusTimer(0);
            return;
        }
        // Draw.random(2, true) picks which exclamation timer startExclaim arms.
        if (newState == 4 && Draw.chance(40)) {
            startExclaim(Draw.random(2, true));
        }
    }

    public final void setHurtPose(int direction) {
        pose = 5;
    }

    /**
     * The view is 240x320 from the camera offset, and partial overlap counts as on screen.
     */
    public final boolean isOnScreen(Camera camera) {
        int cameraX = camera.getOffsetX();
        int cameraY = camera.getOffsetY();
        if (posX + width < cameraX || posY + height < cameraY
                || posX > cameraX + 240
                || posY > cameraY + 320) {
            return false;
        }
        return true;
    }

    /**
     * Once hp is 0 only clearing is taken, so a dead actor's timer cannot be restarted.
     */
    public final void setStatusTimer(int time) {
        if (hp > 0 || time == 0) {
            statusTimer = time;
        }
    }

    public final int getHitTimer() {
        return hitTimer;
    }

    /**
     * Uses the same rule as setStatusTimer: once hp is 0, only clearing is accepted.
     */
    public final void setHitTimer(int time) {
        if (hp > 0 || time == 0) {
            hitTimer = time;
        }
    }

	/**
	 * Each timer ticks down once per draw. During its last 10 ticks the icon blinks on odd
	 * animFrame values.
	 */
	public final void drawStatusIcons(Camera camera, Graphics g, Image[] icons) {
        int cameraX = camera.getOffsetX();
        int cameraY = camera.getOffsetY();

        if (hitTimer > 0) {
            hitTimer--;
            if (hitTimer > 10 || GameCanvas.animFrame % 2 != 0) {
                // Both icons use the same anchor, so a hit and a status shown together overlap;
                // icons must hold at least 6 images.
                g.drawImage(icons[4], posX - cameraX, posY - cameraY - 10, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (statusTimer > 0) {
            statusTimer--;
            if (statusTimer > 10 || GameCanvas.animFrame % 2 != 0) {
                g.drawImage(icons[5], posX - cameraX, posY - cameraY - 10, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    protected final void drawFrame(Graphics g, int offsetX, int offsetY) {
        if (!active) {
            return;
        }
        // Reads the frame index for the current pose from the selected animation. Both indices
        // must be in range, and only setAnimIndex checks its own.
        int frameIndex = animations[animIndex][pose + 4];
        int quadCount = frames[frameIndex][1];
        int cursor = 8;
        // Only plain quads are drawn: region index, then x and y offsets, with the fourth int
        // skipped by the step of 4. Transformed quads and spans are not read here.
        for (int i = 0; i < quadCount; i++) {
            int regionIndex = frames[frameIndex][cursor + 0];
            int drawX = frames[frameIndex][cursor + 1] + offsetX;
            int drawY = frames[frameIndex][cursor + 2] + offsetY;
            int regionX = regions[regionIndex][0];
            int regionY = regions[regionIndex][1];
            int regionWidth = regions[regionIndex][2];
            int regionHeight = regions[regionIndex][3];
            Draw.drawRegion(g, image, drawX, drawY, regionX, regionY, regionWidth, regionHeight);
            cursor += 4;
        }
    }
}
