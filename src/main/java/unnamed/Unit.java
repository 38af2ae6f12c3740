/*
 * Drives an enemy whose behaviour branches on type 97, 98 or 99. While GameCanvas.tutorialMode is
 * on, it follows scripted steps keyed to values of GameCanvas.storyFlags. Otherwise it runs a
 * state machine with states 0 (move toward the hero), 2 (attack), 4 (pushed back) and 5 (dying).
 * update moves the unit and advances pose, and setState switches state and picks the first pose of
 * the new animation. hitHero tests the shared attack rectangle against the hero, and paint draws
 * the current pose. Speed, pose ranges, hitbox and attack box offsets all branch on type.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Enemy {

    private byte stepCount;
    /**
     * Reused for every attack test. getAttackBox rewrites its position and size before each check,
     * so its values hold only for the call that set them.
     */
    private Rect attackBox;
    /**
     * Built on the first getBounds call and then moved in place, so every caller shares one
     * object.
     */
    private Rect hitBox;

    public Unit(String name, Image sprite, int x, int y, int w, int h, int enemyType, boolean active, int level) {
        super(name, sprite, x, y, w, h, enemyType, true, level);
        hostile = true;
        // Both maximum and current hit points start at Draw.hpForLevel of the level the superclass
        // stored, and attack power comes from the same level.
        hp = maxHp = Draw.hpForLevel(super.level);
        attackPower = Draw.attackForLevel(super.level);
        attackBox = new Rect(24, 48, -1);
        // Type 99 starts at pose 0 with aggroRange 300 and moveStep 3. Types 97 and 98 add a
        // Draw.random(50, true) amount to a range of 300, face 1, and start at poses 3 and 4. Any
        // other type keeps whatever the superclass set.
        if (type == 99) {
            pose = 0;
            aggroRange = 300;
            moveStep = 3;
        } else if (type == 97) {
            pose = 3;
            aggroRange = 300 + Draw.random(50, true);
            facing = 1;
        } else if (type == 98) {
            pose = 4;
            aggroRange = 300 + Draw.random(50, true);
            facing = 1;
        }
    }

    public final void update(Camera cam, Hero hero, Vector boxes, Vector props, Vector actors, TileMap tileMap, Vector effects) {
        // A unit with a running hit timer is frozen for the whole update, scripted or not.
        if (!enabled || getHitTimer() > 0) {
            return;
        }
        // scripted behaviour driven by story progress
        if (GameCanvas.tutorialMode) {
            switch (type) {
                case 97:
                    // Cases that increment a story flag advance the script by one step, so they
                    // act on a single update. The other cases repeat on every update while the
                    // flag holds that value.
                    switch (GameCanvas.storyFlags[1]) {
                        case 134:
                            setActive(false);
                            break;
                        case 135:
                            // At flag 135 the unit is inactive on every third animFrame and active
                            // otherwise, so it flickers.
                            if (GameCanvas.animFrame % 3 == 0) {
                                setActive(false);
                            } else {
                                setActive(true);
                            }
                            break;
                        case 136:
                            setActive(true);
                            GameCanvas.storyFlags[1]++;
                            break;
                        case 145:
                            pose = 2;
                            break;
                        case 149:
                            state = 5;
                            GameCanvas.storyFlags[1]++;
                            break;
                    }
                    break;
                case 98:
                    switch (GameCanvas.storyFlags[1]) {
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                            setActive(false);
                            break;
                        case 77:
                            setActive(true);
                            if (GameCanvas.inDialog) {
                                break;
                            }
                            setAnimIndex(1);
                            // Cycles pose through 0 to 7 while moving 8 pixels down per update.
                            // Once posY passes 80, the walk animation stops and the script moves
                            // on.
                            pose = ++pose > 7 ? 0 : pose;
                            posY += 8;
                            if (posY > 80) {
                                setAnimIndex(0);
                                GameCanvas.storyFlags[1]++;
                            }
                            break;
                        case 81:
                            if (GameCanvas.inDialog) {
                                break;
                            }
                            // Waits for the dialog to close, then switches to scene 14 and
                            // advances the flag.
                            GameCanvas.enterScene(14);
                            GameCanvas.storyFlags[1]++;
                            break;
                    }
                    break;
                case 99:
                    // Type 99 reads both story flags on each update, first the storyFlags[0]
                    // switch and then the storyFlags[1] switch, so both can act on the same
                    // update.
                    switch (GameCanvas.storyFlags[0]) {
                        case 7:
                        case 16:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            // Only on odd animFrame values does pose cycle through 0 to 2, so this
                            // animation runs at half rate.
                            if (GameCanvas.animFrame % 2 <= 0) {
                                break;
                            }
                            pose = ++pose > 2 ? 0 : pose;
                            break;
                        case 27:
                            if (GameCanvas.inDialog) {
                                break;
                            }
                            // Walks down 4 pixels per update outside dialog. Example: from posY
                            // 104 it goes to 108, then 112, and the next update advances the flag.
                            if (posY < 112) {
                                posY += 4;
                                pose = ++pose > 2 ? 0 : pose;
                            } else {
                                GameCanvas.storyFlags[0]++;
                            }
                            break;
                        case 28:
                            if (GameCanvas.inDialog) {
                                break;
                            }
                            setAnimIndex(1);
                            cam.setShake(2);
                            if (GameCanvas.animFrame % 3 == 0) {
                                pose = ++pose > 7 ? 0 : pose;
                            }
                            // stepCount is never reset here. The flag advances on the 37th counted
                            // update and the camera shakes on each one.
                            ++stepCount;
                            if (stepCount <= 36) {
                                break;
                            }
                            GameCanvas.storyFlags[0]++;
                            break;
                        case 30:
                            state = 5;
                            break;
                        case 33:
                            enabled = false;
                            break;
                        case 172:
                            setActive(false);
                            break;
                        case 177:
                            setActive(true);
                            GameCanvas.storyFlags[0]++;
                            break;
                        case 181:
                            if (GameCanvas.inDialog) {
                                break;
                            }
                            enabled = false;
                            GameCanvas.storyFlags[0]++;
                            break;
                    }
                    switch (GameCanvas.storyFlags[1]) {
                        case 108:
                            setActive(false);
                            break;
                        case 118:
                            setActive(true);
                            GameCanvas.storyFlags[1]++;
                            break;
                        case 120:
                            if (GameCanvas.inDialog) {
                                break;
                            }
                            // Moves right 4 pixels per update outside dialog. The flag advances on
                            // the first update where posX exceeds 160.
                            posX += 4;
                            if (posX <= 160) {
                                break;
                            }
                            GameCanvas.storyFlags[1]++;
                            break;
                        case 122:
                            enabled = false;
                            break;
                    }
                    break;
            }
            // A type 97 unit set to state 5 by the script counts deadTimer down and disables
            // itself at zero. Other types are left as they are here.
            switch (state) {
                case 5:
                    if (type == 97) {
                        --deadTimer;
                        if (deadTimer > 0) break;
                        enabled = false;
                        break;
                    }
                    break;
            }
            // Scripted updates return before savePosition, tryAttack and the tile, prop and screen
            // calls that follow the state switch.
            return;
        }
        // Saving the position before any move lets tryAttack undo this update's step with
        // restorePosition when the unit ends up overlapping the hero.
        savePosition();
        block46:
        switch (state) {
            case 5:
                --deadTimer;
                // When the countdown ends, the unit disables itself. Types 97 to 99 then hand
                // control back to the script: keys are cleared, tutorialMode is set,
                // setMusic(false) is called and storyFlags[1] moves on. Type 99 increments it,
                // type 98 sets it to 83, and type 97 sets it to 143. Types 97 and 98 also put the
                // hero in state 0. All three return before the collision calls.
                if (deadTimer <= 0) {
                    enabled = false;
                    if (type == 99) {
                        GameCanvas.clearKeys();
                        GameCanvas.tutorialMode = true;
                        GameCanvas.storyFlags[1]++;
                        GameCanvas.setMusic(false);
                        return;
                    } else if (type == 98) {
                        GameCanvas.clearKeys();
                        hero.setState((byte) 0);
                        GameCanvas.tutorialMode = true;
                        GameCanvas.setMusic(false);
                        GameCanvas.storyFlags[1] = 83;
                        return;
                    } else if (type == 97) {
                        GameCanvas.clearKeys();
                        hero.setState((byte) 0);
                        GameCanvas.tutorialMode = true;
                        pose = 3;
                        GameCanvas.storyFlags[1] = 143;
                        GameCanvas.setMusic(false);
                        return;
                    }
                }
                break;
            case 0:
                // If hostile is off or the hero is out of range, the unit does not chase. It only rolls
                // to attack when within 64 pixels.
                if (!hostile || isOutOfRange(hero)) {
                    if (!Draw.chance(3) || Draw.distance(posX, posY, hero.getPosX(), hero.getPosY()) >= 64) break;
                    setState((byte) 2);
                    break;
                }
                // facing takes the value of directionTo. In the branches below, 0 moves up, 1
                // down, 2 left and 3 right by moveStep.
                facing = directionTo(hero);
                // Type 99 cycles poses 0 to 2 whatever the direction. On this path it does not
                // roll the 64-pixel attack, so once it moves toward the hero it attacks only
                // through tryAttack.
                if (type == 99) {
                    pose = ++pose > 2 ? 0 : pose;
                    switch (facing) {
                        case 0: {
                            posY -= moveStep;
                            break;
                        }
                        case 1: {
                            posY += moveStep;
                            break;
                        }
                        case 2: {
                            posX -= moveStep;
                            break;
                        }
                        case 3: {
                            posX += moveStep;
                        }
                    }
                    break;
                }
                // Type 97 uses a pair of walk poses per direction, 2*facing and 2*facing+1, and
                // first resets a pose outside the pair to its start. Example: facing 2 with pose 0
                // resets to 4 and steps to 5 this update, then wraps to 4 on the next.
                if (type == 97) {
                    switch (facing) {
                        case 0: {
                            posY -= moveStep;
                            if (pose > 1) {
                                pose = 0;
                            }
                            pose = ++pose > 1 ? 0 : pose;
                            break;
                        }
                        case 1: {
                            posY += moveStep;
                            if (pose < 2 || pose > 3) {
                                pose = 2;
                            }
                            pose = ++pose > 3 ? 2 : pose;
                            break;
                        }
                        case 2: {
                            posX -= moveStep;
                            if (pose < 4 || pose > 5) {
                                pose = 4;
                            }
                            pose = ++pose > 5 ? 4 : pose;
                            break;
                        }
                        case 3: {
                            posX += moveStep;
                            if (pose < 6 || pose > 7) {
                                pose = 6;
                            }
                            pose = ++pose > 7 ? 6 : pose;
                        }
                    }
                    break;
                }
                // Types other than 97, 98 and 99 do not move here. They only roll Draw.chance(3)
                // to attack when within 64 pixels of the hero.
                if (type != 98) {
                    if (Draw.chance(3) && Draw.distance(posX, posY, hero.getPosX(), hero.getPosY()) < 64) {
                        setState((byte) 2);
                    }
                    break;
                }
                // Type 98 steps only on odd animFrame values. It uses three walk poses per
                // direction, 3*facing to 3*facing+2, matching the start pose setState gives it.
                if (GameCanvas.animFrame % 2 <= 0) break;
                switch (facing) {
                    case 0: {
                        posY -= moveStep;
                        if (pose > 2) {
                            pose = 0;
                        }
                        pose = ++pose > 2 ? 0 : pose;
                        // The labelled break leaves the whole state switch, not just the facing
                        // switch.
                        break block46;
                    }
                    case 1: {
                        posY += moveStep;
                        if (pose < 3 || pose > 5) {
                            pose = 3;
                        }
                        pose = ++pose > 5 ? 3 : pose;
                        break block46;
                    }
                    case 2: {
                        posX -= moveStep;
                        if (pose < 6 || pose > 8) {
                            pose = 6;
                        }
                        pose = ++pose > 8 ? 6 : pose;
                        break block46;
                    }
                    case 3: {
                        posX += moveStep;
                        if (pose < 9 || pose > 11) {
                            pose = 9;
                        }
                        pose = ++pose > 11 ? 9 : pose;
                    }
                }
                break;
            case 2:
                // pose counts the frames of the attack from the start pose setState chose. Each
                // type has a window in which hitHero is tried on each update, and a pose at which
                // setState(0) ends the attack.
                ++pose;
                // With the state at 2 here, a type 99 hit needs an even animFrame and a pose above
                // 5. The attack ends when pose passes 7.
                if (type == 99) {
                    switch (facing) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (state == 4) {
                                if (pose > 5) {
                                    hitHero(hero);
                                }
                                if (pose <= 7) break;
                                setState((byte) 0);
                                break;
                            }
                            if (GameCanvas.animFrame % 2 == 0 && pose > 5) {
                                hitHero(hero);
                            }
                            if (pose <= 7) break;
                            setState((byte) 0);
                    }
                    break;
                }
                // Type 97 attack poses come in blocks of six, starting at facing*6. Each block
                // hits after its first two frames and ends past its last frame. Example: facing 2
                // starts at 12, hits from 14, and returns to state 0 when pose reaches 18.
                if (type == 97) {
                    switch (facing) {
                        case 0:
                            if (pose > 1) {
                                hitHero(hero);
                            }
                            if (pose <= 5) break;
                            setState((byte) 0);
                            break;
                        case 1:
                            if (pose > 7) {
                                hitHero(hero);
                            }
                            if (pose <= 11) break;
                            setState((byte) 0);
                            break;
                        case 2:
                            if (pose > 13) {
                                hitHero(hero);
                            }
                            if (pose <= 17) break;
                            setState((byte) 0);
                            break;
                        case 3:
                            if (pose > 19) {
                                hitHero(hero);
                            }
                            if (pose <= 23) break;
                            setState((byte) 0);
                    }
                    break;
                }
                // Type 98 hits once pose passes 4 and ends when pose passes 7, in every direction.
                // Other types only increment pose in this state.
                if (type != 98) break;
                switch (facing) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (pose > 4) {
                            hitHero(hero);
                        }
                        if (pose <= 7) break;
                        setState((byte) 0);
                }
                break;
            // The unit moves 4 pixels opposite its facing and is clamped to the map: 40 pixels
            // short of the bottom, 32 short of the right edge, and 0 at the top and left. It
            // returns to state 0 after this one update.
            case 4:
                int worldW = cam.getMapWidth();
                int worldH = cam.getMapHeight();
                switch (facing) {
                    case 0:
                        posY += 4;
                        if (posY > worldH - 40) {
                            posY = worldH - 40;
                            break;
                        }
                        break;
                    case 1:
                        posY -= 4;
                        posY = posY < 0 ? 0 : posY;
                        break;
                    case 2:
                        posX += 4;
                        if (posX > worldW - 32) {
                            posX = worldW - 32;
                            break;
                        }
                        break;
                    case 3:
                        posX -= 4;
                        posX = posX < 0 ? 0 : posX;
                        break;
                }
                setState((byte) 0);
        }
        // These run after every non-scripted update that does not return early. tryAttack may
        // first restore the saved position, so the tile, prop and screen calls see the final
        // position.
        tryAttack(hero);
        collidesTile(tileMap);
        touchesItem(props);
        keepOnScreen(cam);
    }

    public final void paint(Graphics g, Camera cam) {
        if (!enabled || !isOnScreen(cam)) {
            return;
        }
        int x = posX - cam.getOffsetX();
        int y = posY - cam.getOffsetY();
        // A dying unit is drawn only on even animFrame values, so it blinks until it is disabled.
        if (state != 5 || GameCanvas.animFrame % 2 == 0) {
            drawFrame(g, x, y);
        }
        // In tutorial mode the exclamations are not drawn, and their timers do not count down.
        if (GameCanvas.tutorialMode) {
            return;
        }
        // Only one exclamation shows at a time, first before second. The text rises 1 pixel per
        // frame as its counter falls.
        if (firstExclaimTimer > 0) {
            --firstExclaimTimer;
            Draw.drawTextColored(g, GameData.exclaimMessages[0], x, (y - 10 + firstExclaimTimer), 0xC40707, 0xFFDF2F, Graphics.BOTTOM | Graphics.LEFT);
        } else if (secondExclaimTimer > 0) {
            --secondExclaimTimer;
            Draw.drawTextColored(g, GameData.exclaimMessages[1], x, (y - 10 + secondExclaimTimer), 0xC40707, 0xFFDF2F, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Skipped while dying. On overlap with the hero, the move made this update is undone from the
     * position saved at its start. A hostile unit may then start an attack on a Draw.chance(10)
     * roll.
     */
    final void tryAttack(Hero hero) {
        if (state == 5) {
            return;
        }
        if (getBounds().overlaps(hero.getBounds())) {
            restorePosition();
            if (hostile && Draw.chance(10)) {
                setState((byte) 2);
            }
        }
    }

    /**
     * The hitbox is 4 pixels smaller than the unit in each dimension, sized once on the first call
     * and then shifted per type. Example: type 98 at (100, 50) places it at (84, 52).
     */
    public final Rect getBounds() {
        if (hitBox == null) {
            hitBox = new Rect(posX, posY, width - 4, height - 4, -1);
        }
        if (type == 98) {
            hitBox.setPosX(posX - 16);
            hitBox.setPosY(posY + 2);
        } else if (type == 99) {
            hitBox.setPosX(posX);
            hitBox.setPosY(posY + 2);
        } else {
            hitBox.setPosX(posX - 10);
            hitBox.setPosY(posY + 2);
        }
        return hitBox;
    }

    public final void setState(byte s) {
        // Any state change is refused while Camera.checkKey0() returns true, and state and pose
        // stay as they were.
        if (Camera.checkKey0()) {
            return;
        }
        prevState = state;
        state = s;
        switch (state) {
            // An attack uses animation index 1. Types 99 and 98 start at pose 0, and type 97
            // starts at the first pose of its six-pose block for the facing, so facing 3 gives 18.
            case 2:
                setAnimIndex(1);
                if (type == 99 || type == 98) {
                    pose = 0;
                    break;
                } else if (type == 97) {
                    pose = facing * 6;
                }
                break;
            // Falls through into default: after setting hostile and maybe an exclamation, the pose resets
            // to the walk frame for the facing.
            case 4:
                hostile = true;
                if (Draw.chance(40)) {
                    startExclaim(Draw.random(2, true));
                }
            default:
                setAnimIndex(0);
                // Walk poses match the cycles in update: type 97 starts at 2*facing and type 98 at
                // 3*facing, so facing 3 gives 6 and 9.
                if (type == 99) {
                    pose = 0;
                    break;
                } else if (type == 97) {
                    pose = facing << 1;
                    break;
                } else if (type == 98) {
                    pose = facing * 3;
                }
                break;
            // Reached only when s is 5, since default ends with break. Clearing the hit timer lets
            // the death countdown in update run, because update returns early while that timer is
            // positive.
            case 5:
                setHitTimer(0);
                setStatusTimer(0);
        }
    }

    /**
     * Moves the shared attackBox and returns it. Types 99 and 98 use a fixed offset whatever the
     * facing and take the first argument as width. Other types place the box on the facing side,
     * take the first argument as height, and make the left-facing width 3 smaller. Example: facing
     * 2 with (40, 20) gives x posX - 40, y posY - 4, height 40 and width 17.
     */
    private Rect getAttackBox(int h, int w) {
        if (type == 99) {
            attackBox.setPosX(posX - 55);
            attackBox.setPosY(posY - 30);
            attackBox.setWidth(h);
            attackBox.setHeight(w);
        } else if (type == 98) {
            attackBox.setPosX(posX - 25);
            attackBox.setPosY(posY - 10);
            attackBox.setWidth(h);
            attackBox.setHeight(w);
        } else {
            switch (facing) {
                case 0: {
                    attackBox.setPosX(posX - 5);
                    attackBox.setPosY(posY - 28);
                    attackBox.setHeight(h);
                    attackBox.setWidth(w);
                    break;
                }
                case 1: {
                    attackBox.setPosX(posX - 6);
                    attackBox.setPosY(posY + 25);
                    attackBox.setHeight(h);
                    attackBox.setWidth(w);
                    break;
                }
                case 2: {
                    attackBox.setPosX(posX - 40);
                    attackBox.setPosY(posY - 4);
                    attackBox.setHeight(h);
                    attackBox.setWidth(w - 3);
                    break;
                }
                case 3: {
                    attackBox.setPosX(posX + 40);
                    attackBox.setPosY(posY - 14);
                    attackBox.setHeight(h);
                    attackBox.setWidth(w);
                }
            }
        }
        return attackBox;
    }

    /**
     * Called only from the attack state of update, where state is 2. The box size is chosen by
     * type: 135 by 110 for type 99, 70 by 70 for type 98, and 40 by 20 otherwise.
     */
    private void hitHero(Hero hero) {
        Rect atkRect = null;
        if (state == 2) {
            if (type == 99) {
                atkRect = getAttackBox(135, 110);
            } else if (type == 98) {
                atkRect = getAttackBox(70, 70);
            } else {
                atkRect = getAttackBox(40, 20);
            }
        }
        // A hero in state 5 is not hit. A hit applies damage, puts the hero in state 4 and sets
        // damagePopupTimer to 8.
        if (atkRect.overlaps(hero.getBounds()) && hero.getState() != 5) {
            hero.takeHit(attackPower, level);
            hero.setState((byte) 4);
            hero.damagePopupTimer = 8;
        }
    }
}
