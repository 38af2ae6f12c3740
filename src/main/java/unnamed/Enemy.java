/*
 * Drives one hostile or scripted map creature: the constructor places it on the map and rolls its
 * facing, stride, turn delay and level-based stats, and update then runs once per frame. While
 * GameCanvas.tutorialMode is set, update only plays story movement keyed on GameCanvas.storyFlags.
 * Otherwise it runs a state machine: state 0 walks, wanders or chases, state 2 plays an attack
 * that damages the hero on set poses, state 4 pushes the enemy back through clampPosition, and
 * state 5 counts down to removal. setState chooses the first pose of each state from facing and
 * type, and the pose ranges in update count up from those first poses, so the two must change
 * together. paint draws the current pose, blinks a dying enemy and floats an exclamation above it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Actor {
    /**
     * Distance added to posX or posY on each frame the enemy moves in state 0; it is 2 plus a roll
     * from Draw.random(2, true).
     */
    int moveStep;

    /**
     * Set to 10 when a move hits a tile, prop, box or actor. While chasing, the enemy aims at the
     * hero again only once this reaches zero, so after a bump it keeps its new random direction
     * for about ten chase frames.
     */
    private int waitTimer;

    public Enemy(String name, Image sprite, int startX, int startY,
                 int w, int h, int enemyType, boolean chasesPlayer, int level) {
        super(name, sprite);
        // Start coordinates are multiplied by 16 (a shift by 4), so startX 5 gives posX 80. update
        // compares posX and posY with limits such as 256 and 128 in these units, and paint
        // subtracts camera offsets from them.
        this.posX = startX << 4;
        this.savedX = this.posX;
        this.posY = startY << 4;
        this.savedY = this.posY;
        this.width = w;
        this.height = h;
        this.hostile = chasesPlayer;
        this.type = enemyType;
        this.level = level;
        // Facing codes used throughout update and clampPosition: 0 up, 1 down, 2 left, 3 right.
        this.facing = unnamed.Draw.random(4, true);
        this.moveStep = 2 + unnamed.Draw.random(2, true);
        this.turnTimer = unnamed.Draw.random(30, true);

        this.maxHp = unnamed.Draw.hpForLevel(this.level);
        this.hp = this.maxHp;
        this.attackPower = unnamed.Draw.attackForLevel(this.level);

        // The roll plus the level, doubled: a roll of 7 at level 3 gives (7 + 3) << 1 = 20.
        this.aggroRange = (unnamed.Draw.random(20, true) + this.level) << 1;
        // Type 10 gets a range of at least 300, starts facing down and starts on pose 4.
        if (this.type == 10) {
            this.aggroRange = 300 + unnamed.Draw.random(50, true);
            this.facing = 1;
            this.pose = 4;
        }
    }

    public void update(Camera camera, Hero hero, Vector boxes,
                       Vector props, Vector actors, TileMap tileMap, Vector effects) {
        if (this.enabled) {
            // Nothing runs while the hit timer is positive: no movement, no story script and no
            // collision checks.
            if (getHitTimer() <= 0) {
                // 剧情模式：按剧情进度移动
                if (GameCanvas.tutorialMode) {
                    // Only types -4, -5 and 10 follow a story script here. Any other type stands
                    // still in tutorial mode, although its death countdown below still runs.
                    switch (this.type) {
                        case -4:
                            // Types -4 and -5 both read storyFlags[1], so a step that advances
                            // that flag stops both of them on the following frame.
                            switch (GameCanvas.storyFlags[1]) {
                                case 7:
                                    if (!GameCanvas.inDialog) {
                                        // Climbs 16 units per frame while cycling poses 0..3. Once
                                        // above 256 the pose is forced back to 1 after each step,
                                        // so the sprite holds one frame, and the camera shakes on
                                        // every such frame.
                                        this.pose = ++this.pose > 3 ? 0 : this.pose;
                                        this.posY -= 16;
                                        if (this.posY < 256) {
                                            this.pose = 1;
                                            camera.setShake(2);
                                        }
                                    }
                                    break;
                                case 12:
                                    if (!GameCanvas.inDialog) {
                                        // Descends 2 units per frame while cycling poses 4..7.
                                        this.pose = ++this.pose > 7 ? 4 : this.pose;
                                        this.posY += 2;
                                    }
                                    break;
                            }
                            break;
                        case -5:
                            switch (GameCanvas.storyFlags[1]) {
                                case 7:
                                    if (!GameCanvas.inDialog) {
                                        this.pose = ++this.pose > 3 ? 0 : this.pose;
                                        this.posY -= 16;
                                        if (this.posY < 256) {
                                            this.pose = 1;
                                            // Leaving the top advances storyFlags[1] from 7 to 8.
                                            // This ends the climb for both scripted types.
                                            GameCanvas.storyFlags[1]++;
                                        }
                                    }
                                    break;
                                case 12:
                                    if (!GameCanvas.inDialog) {
                                        this.pose = ++this.pose > 7 ? 4 : this.pose;
                                        this.posY += 2;
                                        // Passing 352 on the way down advances storyFlags[1] past
                                        // 12. This ends the descent for both scripted types.
                                        if (this.posY > 352) {
                                            GameCanvas.storyFlags[1]++;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 10:
                            // Type 10 stays inactive while storyFlags[3] is 0..5. At 6 it becomes
                            // active and walks left 8 units per frame on poses 6..8 until posX
                            // drops below 128, which advances the flag. Higher flag values leave
                            // it untouched.
                            switch (GameCanvas.storyFlags[3]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    setActive(false);
                                    break;
                                case 6:
                                    setActive(true);
                                    if (!GameCanvas.inDialog) {
                                        this.pose = ++this.pose > 8 ? 6 : this.pose;
                                        this.posX -= 8;
                                        if (this.posX < 128) {
                                            GameCanvas.storyFlags[3]++;
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                    // In tutorial mode a dying enemy is simply disabled when its timer runs out.
                    // The story changes in the normal state-5 branch do not happen here.
                    if (this.state == 5) {
                        this.deadTimer--;
                        if (this.deadTimer <= 0) {
                            this.enabled = false;
                        }
                    }
                    // Returns before savePosition and every collision or attack check, so scripted
                    // movement ignores tiles and other actors.
                    return;
                }

                savePosition();

                switch (this.state) {
                    case 0:
                        // Type 11 moves on every frame with a two-pose cycle. All other types move
                        // only on odd animFrame values, which is half as often.
                        if (this.type == 11) {
                            this.pose = ++this.pose > 1 ? 0 : this.pose;
                            switch (this.facing) {
                                case 0: // up
                                    this.posY -= moveStep;
                                    break;
                                case 1: // down
                                    this.posY += moveStep;
                                    break;
                                case 2: // left
                                    this.posX -= moveStep;
                                    break;
                                case 3: // right
                                    this.posX += moveStep;
                                    break;
                            }
                        } else if (this.type == 35) {
                            // Type 35 has four poses per direction, starting at facing << 2: up
                            // 0..3, down 4..7, left 8..11, right 12..15. For example, facing down
                            // on pose 5 becomes 6, and pose 7 wraps to 4.
                            if (GameCanvas.animFrame % 2 > 0) {
                                switch (this.facing) {
                                    case 0: // up
                                        this.posY -= moveStep;
                                        // If the pose lies outside this direction's range (for
                                        // example, after a turn), it first snaps to the range
                                        // start, so the increment lands on the start plus 1.
                                        if (this.pose > 3) this.pose = 0;
                                        this.pose = ++this.pose > 3 ? 0 : this.pose;
                                        break;
                                    case 1: // down
                                        this.posY += moveStep;
                                        if (this.pose < 4 || this.pose > 7) {
                                            this.pose = 4;
                                        }
                                        this.pose = ++this.pose > 7 ? 4 : this.pose;
                                        break;
                                    case 2: // left
                                        this.posX -= moveStep;
                                        if (this.pose < 8 || this.pose > 11) {
                                            this.pose = 8;
                                        }
                                        this.pose = ++this.pose > 11 ? 8 : this.pose;
                                        break;
                                    case 3: // right
                                        this.posX += moveStep;
                                        if (this.pose < 12 || this.pose > 15) {
                                            this.pose = 12;
                                        }
                                        this.pose = ++this.pose > 15 ? 12 : this.pose;
                                        break;
                                }
                            }
                        } else if (GameCanvas.animFrame % 2 > 0) {
                            switch (this.facing) {
                                case 0: // up
                                    this.posY -= moveStep;
                                    if (this.pose > 2) this.pose = 0;
                                    this.pose = ++this.pose > 2 ? 0 : this.pose;
                                    break;
                                case 1: // down
                                    this.posY += moveStep;
                                    if (this.pose < 3 || this.pose > 5) {
                                        this.pose = 3;
                                    }
                                    this.pose = ++this.pose > 5 ? 3 : this.pose;
                                    break;
                                case 2: // left
                                    this.posX -= moveStep;
                                    if (this.pose < 6 || this.pose > 8) {
                                        this.pose = 6;
                                    }
                                    this.pose = ++this.pose > 8 ? 6 : this.pose;
                                    break;
                                case 3: // right
                                    this.posX += moveStep;
                                    if (this.pose < 9 || this.pose > 11) {
                                        this.pose = 9;
                                    }
                                    this.pose = ++this.pose > 11 ? 9 : this.pose;
                                    break;
                            }
                        }

                        // The checks short-circuit, so a tile hit skips the prop, box and actor
                        // checks in this test. Any hit sets the wait delay and picks a random new
                        // facing.
                        if (collidesTile(tileMap) || touchesItem(props)
                                || touchesBox((boxes)) || hitAny(actors)) {
                            this.waitTimer = 10;
                            this.facing = unnamed.Draw.random(4, true);
                        } else if (!this.hostile || isOutOfRange(hero)) {
                            if (this.turnTimer >= 0) {
                                this.turnTimer--;
                                if (this.turnTimer <= 0) {
                                    this.facing = unnamed.Draw.random(4, true);
                                    this.turnTimer = unnamed.Draw.random(30, true);
                                    setState((byte) 0);
                                }
                            }
                        } else {
                            if (this.waitTimer > 0) {
                                this.waitTimer--;
                            }
                            // Re-aims at the hero only when the post-bump delay is exactly zero.
                            if (this.waitTimer == 0) {
                                this.facing = directionTo(hero);
                            }
                        }
                        break;
                    // The pose advances one step per frame from the first pose that setState
                    // chose. This block has no distance check: once in state 2, each hit pose
                    // calls hero.takeHit. The enemy then returns to state 0.
                    case 2: {
                        this.pose++;
                        // Type 34 starts at facing * 2 and hits once, on the next frame. For
                        // example, facing left starts at 4, hits at 5 and ends at 6.
                        if (this.type == 34) {
                            switch (this.facing) {
                                case 0:
                                    if (this.pose == 1) hero.takeHit(attackPower, level);
                                    if (this.pose > 1) setState((byte) 0);
                                    break;
                                case 1:
                                    if (this.pose == 3) hero.takeHit(attackPower, level);
                                    if (this.pose > 3) setState((byte) 0);
                                    break;
                                case 2:
                                    if (this.pose == 5) hero.takeHit(attackPower, level);
                                    if (this.pose > 5) setState((byte) 0);
                                    break;
                                case 3:
                                    if (this.pose == 7) hero.takeHit(attackPower, level);
                                    if (this.pose > 7) setState((byte) 0);
                                    break;
                            }
                        } else if (this.type == 11) {
                            switch (this.facing) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    if (this.pose > 0) hero.takeHit(attackPower, level);
                                    if (this.pose > 1) setState((byte) 0);
                                    break;
                            }
                        } else if (this.type == 10 || this.type == 13) {
                            switch (this.facing) {
                                case 0:
                                    if (this.pose > 2) hero.takeHit(attackPower, level);
                                    if (this.pose > 4) setState((byte) 0);
                                    break;
                                case 1:
                                    if (this.pose > 7) hero.takeHit(attackPower, level);
                                    if (this.pose > 9) setState((byte) 0);
                                    break;
                                case 2:
                                    if (this.pose > 12) hero.takeHit(attackPower, level);
                                    if (this.pose > 14) setState((byte) 0);
                                    break;
                                case 3:
                                    if (this.pose > 17) hero.takeHit(attackPower, level);
                                    if (this.pose > 19) setState((byte) 0);
                                    break;
                            }
                        } else {
                            switch (this.facing) {
                                case 0:
                                    if (this.pose == 2) hero.takeHit(attackPower, level);
                                    if (this.pose > 2) setState((byte) 0);
                                    break;
                                case 1:
                                    if (this.pose == 5) hero.takeHit(attackPower, level);
                                    if (this.pose > 5) setState((byte) 0);
                                    break;
                                case 2:
                                    if (this.pose == 8) hero.takeHit(attackPower, level);
                                    if (this.pose > 8) setState((byte) 0);
                                    break;
                                case 3:
                                    if (this.pose == 11) hero.takeHit(attackPower, level);
                                    if (this.pose > 11) setState((byte) 0);
                                    break;
                            }
                        }
                        break;
                    }
                    case 4:
                        // clampPosition pushes the enemy 4 units back and writes state directly.
                        // The setState call below then records that value as prevState and sends
                        // type 10 straight back into an attack, while other types return to
                        // walking.
                        clampPosition(camera, 4);
                        if (this.type == 10) {
                            setState((byte) 2);
                        } else {
                            setState((byte) 0);
                        }
                        break;

                    case 5:

                        // When the countdown ends, a dying type 10 or -4 switches the music off,
                        // turns tutorialMode on and advances its story flag. It then returns
                        // before the collision calls below. Other types fall through to those
                        // calls even though they are now disabled.
                        this.deadTimer--;
                        if (this.deadTimer <= 0) {
                            this.enabled = false;
                            if (this.type == 10) {

                                GameCanvas.setMusic(false);

                                GameCanvas.tutorialMode = true;

                                GameCanvas.storyFlags[3]++;
                                return;
                            } else if (this.type == -4) {

                                GameCanvas.setMusic(false);

                                GameCanvas.storyFlags[1]++;
                                GameCanvas.tutorialMode = true;
                                return;
                            }
                        }
                        break;
                }

                // These run on every non-tutorial frame in every state, after the state step.
                // Their return values are discarded here.
                touchesBox(boxes);
                tryAttack(hero);
                collidesTile(tileMap);
                hitAny(actors);
                touchesItem(props);
                keepOnScreen(camera);
            }
        }
    }

    public void paint(Graphics g, Camera camera) {
        if (Camera.checkKey1()) {
            return;
        }
        if (this.enabled) {
            if (isOnScreen(camera)) {
                // Screen position is the map position minus the camera offset. Both are in the
                // units set up in the constructor.
                int screenX = this.posX - camera.getOffsetX();
                int screenY = this.posY - camera.getOffsetY();
                // A dying enemy is drawn only on even animFrame values, which makes it blink.
                if (this.state != 5 || GameCanvas.animFrame % 2 == 0) {
                    drawFrame(g, screenX, screenY);
                }

                if (!GameCanvas.tutorialMode) {
                    // The first exclamation takes priority over the second. Each is drawn (screenY
                    // - 10) + timer, so it starts lower and rises as the timer counts down; at
                    // timer 8 it sits 8 pixels below its final spot.
                    if (this.firstExclaimTimer > 0) {
                        this.firstExclaimTimer--;
                        unnamed.Draw.drawTextColored(g, GameData.exclaimMessages[0], screenX, (screenY - 10) + this.firstExclaimTimer, 12846855, 16768815, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (this.secondExclaimTimer > 0) {
                        this.secondExclaimTimer--;
                        unnamed.Draw.drawTextColored(g, GameData.exclaimMessages[1], screenX, (screenY - 10) + this.secondExclaimTimer, 12846855, 16768815, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        }
    }

    public void setState(byte newState) {
        // prevState lets clampPosition return to an attack that a knockback interrupted.
        this.prevState = this.state;
        this.state = newState;

        if (newState == 5) {
            // Clears the hit timer that update checks before doing anything, so the death
            // countdown is not held back by hit-stun.
            setHitTimer(0);
            setStatusTimer(0);
        } else if (newState == 2) {
            setAnimIndex(1);
            // These first attack poses are the values that the state 2 branch of update counts up
            // from. A change here needs matching changes to the hit and end poses there.
            if (this.type == 34) {
                this.pose = this.facing << 1;
            } else if (this.type == 10 || this.type == 13) {
                this.pose = this.facing * 5;
            } else if (this.type == 11) {
                this.pose = 0;
            } else {
                this.pose = this.facing * 3;
            }
        } else {
            if (newState == 4) {
                // Entering state 4 always turns hostile on.
                this.hostile = true;
                // Passes 40 to Draw.chance and, on success, starts one of the two exclamations
                // shown by paint.
                if (unnamed.Draw.chance(40)) {
                    this.startExclaim(unnamed.Draw.random(2, true));
                }
            }
            setAnimIndex(0);
            // Sets the first walking pose for the range that the state 0 branch of update cycles
            // through, so a type with its own walk cycle needs a branch in both places.
            if (this.type == 11) {
                this.pose = 0;
            } else if (this.type == 35) {
                this.pose = this.facing << 2;
            } else {
                this.pose = this.facing * 3;
            }
        }
    }

    /**
     * 限制敌人在地图内的位置
     */
    public final void clampPosition(Camera camera, int step) {
        // Pushes 4 units against the facing: facing up moves down, facing left moves right, and so
        // on. The move is clamped to 0 on the low side and to mapHeight - 40 or mapWidth - 32 on
        // the high side. For example, facing left at mapWidth - 30 ends at mapWidth - 32.
        int mapWidth = camera.getMapWidth();
        int mapHeight = camera.getMapHeight();
        switch (this.facing) {
            case 0:
                this.posY += 4;
                if (this.posY > mapHeight - 40) {
                    this.posY = mapHeight - 40;
                }
                break;

            case 1:
                this.posY = this.posY - 4 < 0 ? 0 : this.posY - 4;
                break;

            case 2:
                this.posX += 4;
                if (this.posX > mapWidth - 32) {
                    this.posX = mapWidth - 32;
                }
                break;

            case 3:
                this.posX = this.posX - 4 < 0 ? 0 : this.posX - 4;
                break;
        }
        // Sets state without calling setState, so pose and anim index are left as they were.
        if (this.prevState == 2) {
            this.state = 2;
        } else {
            this.state = 0;
        }
    }
}
