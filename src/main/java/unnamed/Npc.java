/*
 * Runs one map character each frame. The constructor places it on a 16-pixel tile grid and rolls
 * its step size, facing and turn delay. update then either runs a tutorial script or takes a
 * free-roam step, and paint draws the result relative to the camera. In tutorial mode update
 * switches on the sprite's type and then on the static GameCanvas.storyFlags values, moving the
 * sprite in fixed pixel steps and bumping a flag to start the next scripted stage. These flags are
 * shared with every other sprite, so the order of updates within a frame can matter. In free roam
 * update saves the position and takes a step, then checks hero contact, tiles, items and signs
 * before it clamps the sprite to the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map's non-player character, with two modes. In tutorial mode types 2, 4, 5 and 6 follow a story script keyed on
 * GameCanvas.storyFlags. Otherwise it walks randomly, turns on a countdown, and steps back from
 * the hero and from signs.
 */
public final class Npc extends Actor {
    /**
     * Only the free-roam switch in update reads this. The scripted cases use their own fixed steps
     * of 2, 4, 6 or 8 pixels.
     */
    private int moveStep;

    /**
     * type selects the starting pose here and the script branch in update. storyFlags are read
     * only at construction, so the pose chosen here does not follow later flag changes until a
     * script or a walk step overwrites it.
     */
    public Npc(String name, Image image, int tileX, int tileY, int width, int height, int type) {
        super(name, image);
        // Tile coordinates become pixels by shifting four bits, giving 16 pixels per tile, so tile
        // 3 starts at 48. Saving the same values means an early restorePosition returns to the
        // spawn point.
        savedX = posX = tileX << 4;
        savedY = posY = tileY << 4;
        this.width = width;
        this.height = height;
        // moveStep is the pixel distance of each free-roam step and stays fixed for the sprite's
        // life.
        moveStep = Draw.random(2, true) + 1;
        this.type = type;
        // Random starting direction. update moves only for facings 0 to 3.
        facing = Draw.random(4, true);
        turnTimer = Draw.random(20, true);
        // Starting pose for some types. Poses are frames in the same four-per-direction groups
        // used by update, so 1, 5, 9 and 13 are each the second frame of a group. Types not listed
        // keep the pose they already had.
        switch (type) {
            case 1: {
                // Type 1 starts on pose 1 only when storyFlags[0] is exactly 84. Every other value
                // gives pose 5.
                if (GameCanvas.storyFlags[0] != 84) pose = 5;
                else pose = 1;
                break;
            }
            case 2:
            // Type 2 falls through to share type 6's starting pose.
            case 6: {
                pose = 5;
                break;
            }
            case 7: {
                // A fixed facing of 0 replaces the random roll.
                facing = 0;
                break;
            }
            case 10: {
                // Type 10 at this story flag starts on pose 1 with facing 0. Any other value gives
                // pose 5 with facing 1. Both override the random facing.
                switch (GameCanvas.storyFlags[0]) {
                    case 238: {
                        pose = 1;
                        facing = 0;
                        break;
                    }
                    default: {
                        pose = 5;
                        facing = 1;
                        break;
                    }
                }
                break;
            }
            case 11: {
                pose = 5;
                break;
            }
            case 15: {
                pose = 1;
                break;
            }
        }
    }

    public final void update(Camera camera, Hero hero, Vector items, TileMap tileMap, Vector signs) {
        // A disabled sprite skips both modes, with no position save and no screen clamp, until
        // something else sets enabled again.
        if (!enabled) return;
        // At this flag value type 2 is fully frozen, in and out of tutorial mode, before any other
        // check.
        if (type == 2 && GameCanvas.storyFlags[1] == 170) return;
        // In tutorial mode, types 2 and 4 follow storyFlags[1] while it is above zero and fall
        // back to storyFlags[0] otherwise. Types 5 and 6 read storyFlags[1] only. Every other type
        // does nothing while the tutorial runs.
        if (GameCanvas.tutorialMode) {
            // Types other than 2, 4, 5 and 6 match no case and go straight to the return below.
            switch (type) {
                case 2: {
                    if (GameCanvas.storyFlags[1] > 0) {
                        // Most steps share one pattern. Each update they advance the walk frame
                        // and move a fixed number of pixels. Once a threshold is crossed they bump
                        // the flag so the next case runs; the bump fires once because the flag no
                        // longer matches. Cases guarded by inDialog freeze while a dialog is open,
                        // and unguarded ones keep running through it. In case 35, starting at posX
                        // 100 with steps of 2, the sprite passes 98 and 96, and at 94 it disables
                        // and advances.
                        switch (GameCanvas.storyFlags[1]) {
                            case 2: {
                                // The pose is set on every update while the flag stays 2. This
                                // case never bumps the flag, so it lasts until another sprite or
                                // other code changes it.
                                pose = 1;
                                break;
                            }
                            case 4: {
                                if (!GameCanvas.inDialog) {
                                    startFlash(0);
                                }
                                break;
                            }
                            case 12: {
                                if (!GameCanvas.inDialog) {
                                    // Scripted walk cycles wrap inside one four-frame group, here
                                    // 0 to 3, so pose 3 goes back to 0. Scripted steps advance a
                                    // frame every update, unlike the free walk below, which moves
                                    // only on odd frames.
                                    pose = (++pose > 3 ? 0 : pose);
                                    // Case 12 has no stop of its own, so the sprite keeps moving
                                    // down 2 pixels per update with no dialog open until the flag
                                    // changes.
                                    posY += 2;
                                }
                                break;
                            }
                            case 16: {
                                pose = 9;
                                break;
                            }
                            case 35: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    posX -= 2;
                                    if (posX < 96) {
                                        enabled = false;
                                        GameCanvas.storyFlags[1]++;
                                    }
                                }
                                break;
                            }
                            case 37: {
                                // This case has no threshold: the sprite moves 6 pixels left per
                                // update until storyFlags[1] changes.
                                pose = (++pose > 11 ? 8 : pose);
                                posX -= 6;
                                break;
                            }
                            case 38: {
                                // For example, from posY 212 the sprite steps to 218, then 224,
                                // which is not above 224, then 230, where the flag advances.
                                pose = (++pose > 7 ? 4 : pose);
                                posY += 6;
                                // This case has no inDialog guard, so the sprite moves 6 pixels
                                // per update even while a dialog is open.
                                if (posY > 224) {
                                    GameCanvas.storyFlags[1]++;
                                }
                                break;
                            }
                            case 54: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 3 ? 0 : pose);
                                    posY -= 4;
                                    // Starting at posY 120 with steps of 4, the sprite passes 116
                                    // and 112, which is not below 112. At 108 pose 9 replaces the
                                    // walk frame and the flag advances.
                                    if (posY < 112) {
                                        pose = 9;
                                        GameCanvas.storyFlags[1]++;
                                    }
                                }
                                break;
                            }
                            case 67: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    posX -= 4;
                                    // Same pattern heading left. From posX 72 the sprite goes to
                                    // 68 and 64, and 60 ends the walk on pose 9.
                                    if (posX < 64) {
                                        pose = 9;
                                        GameCanvas.storyFlags[1]++;
                                    }
                                }
                                break;
                            }
                            case 72: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 3 ? 0 : pose);
                                    posY -= 4;
                                    if (posY < 80) {
                                        GameCanvas.storyFlags[1]++;
                                    }
                                }
                                break;
                            }
                            case 73: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    posX -= 4;
                                    // Unlike case 67, crossing the bound here also disables the
                                    // sprite, so update returns at its first check from then on.
                                    if (posX < 48) {
                                        enabled = false;
                                        GameCanvas.storyFlags[1]++;
                                    }
                                }
                                break;
                            }
                            case 87: {
                                // This case lasts one update, because the flag is bumped in the
                                // same frame. The pose and the hero's facing are set once.
                                pose = 9;
                                hero.facing = 1;
                                GameCanvas.storyFlags[1]++;
                                break;
                            }
                            case 90: {
                                // This case has no bound, so the sprite keeps walking left until
                                // storyFlags[1] changes.
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    posX -= 4;
                                }
                                break;
                            }
                            case 91: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 7 ? 4 : pose);
                                    posY += 4;
                                    if (posY > 64) {
                                        // This case disables the sprite without bumping
                                        // storyFlags[1], so the flag stays at 91 for every other
                                        // sprite reading it.
                                        enabled = false;
                                    }
                                }
                                break;
                            }
                            case 108: {
                                // While the flag is 108, setActive(false) is called every update,
                                // and it stays off until case 114 calls setActive(true).
                                setActive(false);
                                break;
                            }
                            case 114: {
                                pose = 9;
                                setActive(true);
                                break;
                            }
                            case 121: {
                                // Case 121 disables the sprite and advances the flag in a single
                                // update.
                                enabled = false;
                                GameCanvas.storyFlags[1]++;
                                break;
                            }
                            case 175: {
                                pose = 1;
                                break;
                            }
                            case 176: {
                                if (!GameCanvas.inDialog) {
                                    // Blink: the sprite is inactive on every third animFrame and
                                    // active otherwise, so frames 0, 3 and 6 are off. The toggle
                                    // runs only with no dialog open, and the last state holds
                                    // during dialogs.
                                    if (GameCanvas.animFrame % 3 == 0) {
                                        setActive(false);
                                    } else {
                                        setActive(true);
                                    }
                                }
                                break;
                            }
                            case 177: {
                                // Case 177 does not reset the active state, so whatever case 176
                                // last set stays in place.
                                enabled = false;
                                GameCanvas.storyFlags[1]++;
                                break;
                            }
                        }
                    } else {
                        // This branch runs when storyFlags[1] is zero or negative, and the script
                        // then follows storyFlags[0].
                        switch (GameCanvas.storyFlags[0]) {
                            case 43: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 15 ? 12 : pose);
                                    posX += 4;
                                    // From posX 104 the sprite steps to 108 and 112, which is not
                                    // above 112. At 116 it stops on pose 13, turns the hero to
                                    // facing 2 and advances the flag.
                                    if (posX > 112) {
                                        pose = 13;
                                        hero.facing = 2;
                                        GameCanvas.storyFlags[0]++;
                                    }
                                }
                                break;
                            }
                            case 51: {
                                // Case 51 has no dialog guard, so startFlash is called on every
                                // update while the flag stays at 51.
                                startFlash(0);
                                break;
                            }
                            case 52: {
                                // Case 52 has no bound and no dialog guard. The sprite moves 4
                                // pixels left on every update, and hero.facing is forced to 2 on
                                // each one.
                                pose = (++pose > 15 ? 12 : pose);
                                posX -= 4;
                                pose = 13;
                                hero.facing = 2;
                                break;
                            }
                            case 55: {
                                // Case 55 has no inDialog check, so this walk to the right keeps
                                // going while a dialog is open.
                                pose = (++pose > 15 ? 12 : pose);
                                posX += 4;
                                if (posX > 144) {
                                    pose = 13;
                                    GameCanvas.storyFlags[0]++;
                                }
                                break;
                            }
                            case 61: {
                                pose = 1;
                                // Case 61 sets the pose and advances the flag at once, so it lasts
                                // exactly one update.
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 62: {
                                // While the flag is 62, the hero's facing is forced to 0 on every
                                // update, overriding any other change made to it.
                                hero.facing = 0;
                                break;
                            }
                            case 64: {
                                // Cases 64 and 107 only hold a fixed pose, with no movement and no
                                // flag change.
                                pose = 13;
                                break;
                            }
                            case 107: {
                                pose = 13;
                                break;
                            }
                            case 110: {
                                if (!GameCanvas.inDialog) {
                                    startFlash(0);
                                }
                                break;
                            }
                            case 125: {
                                pose = (++pose > 7 ? 4 : pose);
                                posY += 4;
                                // Case 125 walks down until posY passes 176, then hands over to
                                // case 126, which walks right until posX passes 96.
                                if (posY > 176) {
                                    pose = 13;
                                    GameCanvas.storyFlags[0]++;
                                }
                                break;
                            }
                            case 126: {
                                pose = (++pose > 15 ? 12 : pose);
                                posX += 4;
                                if (posX > 96) {
                                    GameCanvas.storyFlags[0]++;
                                }
                                break;
                            }
                            case 127: {
                                // Case 126 advances the flag to 127, so the sprite is disabled on
                                // the following update.
                                enabled = false;
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 132: {
                                pose = 8;
                                break;
                            }
                            case 144: {
                                if (!GameCanvas.inDialog) {
                                    // Pose 0 is set only while no dialog is open, so an open
                                    // dialog keeps the previous pose.
                                    pose = 0;
                                }
                                break;
                            }
                            case 145: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 3 ? 0 : pose);
                                    posY -= 4;
                                    // Once posY drops below 256 the flag moves to 146, which
                                    // disables the sprite on the next update.
                                    if (posY < 256) {
                                        GameCanvas.storyFlags[0]++;
                                    }
                                }
                                break;
                            }
                            case 146: {
                                enabled = false;
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 149: {
                                enabled = true;
                                pose = 12;
                                break;
                            }
                            case 150: {
                                pose = (++pose > 11 ? 8 : pose);
                                posX -= 4;
                                if (posX < 80) {
                                    pose = 13;
                                }
                                break;
                            }
                            case 157: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 15 ? 12 : pose);
                                    posX += 4;
                                    if (posX > 96) {
                                        GameCanvas.storyFlags[0]++;
                                    }
                                }
                                break;
                            }
                            case 158: {
                                enabled = false;
                                // Clearing tutorialMode hands this sprite, and every other one
                                // reading the same static flag, to the free-roam path from the
                                // next update on.
                                GameCanvas.tutorialMode = false;
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 172: {
                                pose = 1;
                                break;
                            }
                            case 177: {
                                // Types 2 and 4 both call startFlash on every update while
                                // storyFlags[0] is 177 and storyFlags[1] is not positive.
                                startFlash(0);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (GameCanvas.storyFlags[1] > 0) {
                        // Type 4 uses the same split as type 2. storyFlags[1] takes priority while
                        // it is positive, otherwise storyFlags[0] applies.
                        switch (GameCanvas.storyFlags[1]) {
                            case 2: {
                                pose = 13;
                                break;
                            }
                            case 4: {
                                if (!GameCanvas.inDialog) {
                                    // The flag is bumped in the same frame, so startFlash runs
                                    // once. Type 2 at the same value calls it on every update
                                    // without a dialog while the flag holds.
                                    startFlash(0);
                                    GameCanvas.storyFlags[1]++;
                                }
                                break;
                            }
                            case 12: {
                                pose = 5;
                                break;
                            }
                            case 15: {
                                pose = 12;
                                break;
                            }
                            case 22: {
                                // Cases 22 and 23 chain without dialog guards. The sprite walks
                                // right until posX passes 112, then walks up until posY drops
                                // below 128.
                                pose = (++pose > 15 ? 12 : pose);
                                posX += 4;
                                if (posX > 112) {
                                    GameCanvas.storyFlags[1]++;
                                }
                                break;
                            }
                            case 23: {
                                pose = (++pose > 3 ? 0 : pose);
                                posY -= 4;
                                if (posY < 128) {
                                    GameCanvas.storyFlags[1]++;
                                }
                                break;
                            }
                            case 151: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    // At 8 pixels per update this is the fastest scripted step, so
                                    // from posX 200 the sprite crosses 176 after four updates, at
                                    // 168.
                                    posX -= 8;
                                    if (posX < 176) {
                                        GameCanvas.storyFlags[1]++;
                                    }
                                }
                                break;
                            }
                            case 159: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    posX -= 4;
                                    if (posX < 144) {
                                        // This disables the sprite without bumping storyFlags[1].
                                        // The type 6 case for the same value bumps it when its own
                                        // walk ends.
                                        enabled = false;
                                    }
                                }
                                break;
                            }
                            case 175: {
                                pose = 1;
                                break;
                            }
                        }
                    } else {
                        switch (GameCanvas.storyFlags[0]) {
                            case 131: {
                                // Case 131 sets the pose and advances the flag at once, so the
                                // walk in case 132 starts on the next update.
                                pose = 13;
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 132: {
                                pose = (++pose > 15 ? 12 : pose);
                                posX += 4;
                                if (posX > 176) {
                                    GameCanvas.storyFlags[0]++;
                                }
                                break;
                            }
                            case 144: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 15 ? 12 : pose);
                                    posX += 4;
                                    if (posX > 208) {
                                        GameCanvas.storyFlags[0]++;
                                    }
                                }
                                break;
                            }
                            case 145: {
                                // Cases 145 and 146 both disable their sprite and advance the flag
                                // in the same update, so the next stage starts at once.
                                enabled = false;
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 149: {
                                enabled = true;
                                pose = 8;
                                // This lasts one update, because the flag moves to 150 in the same
                                // frame and the walk to the right begins next update.
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 150: {
                                pose = (++pose > 15 ? 12 : pose);
                                posX += 4;
                                if (posX > 112) {
                                    GameCanvas.storyFlags[0]++;
                                }
                                break;
                            }
                            case 151: {
                                // Case 151 is another one-update stage that sets pose 8 and hands
                                // over to the following flag value.
                                pose = 8;
                                GameCanvas.storyFlags[0]++;
                                break;
                            }
                            case 156: {
                                if (!GameCanvas.inDialog) {
                                    pose = (++pose > 11 ? 8 : pose);
                                    posX -= 4;
                                    // Crossing posX 96 advances the flag to 157, and case 157
                                    // disables this sprite on the next update.
                                    if (posX < 96) {
                                        GameCanvas.storyFlags[0]++;
                                    }
                                }
                                break;
                            }
                            case 157: {
                                enabled = false;
                                break;
                            }
                            case 177: {
                                startFlash(0);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    // Type 5 reads storyFlags[1] whatever its sign and has no fallback to
                    // storyFlags[0].
                    switch (GameCanvas.storyFlags[1]) {
                        case 2: {
                            // Because this bumps the shared flag at once, a type 2 or type 4
                            // sprite updated later in the same frame no longer sees 2. Their case
                            // 2 poses apply only if they ran earlier in that frame.
                            pose = 4;
                            GameCanvas.storyFlags[1]++;
                            break;
                        }
                        case 111: {
                            pose = (++pose > 3 ? 0 : pose);
                            posY -= 4;
                            // Case 111 has no dialog guard. The sprite walks up until posY drops
                            // below 128, then stops on pose 5.
                            if (posY < 128) {
                                pose = 5;
                                GameCanvas.storyFlags[1]++;
                            }
                            break;
                        }
                        case 117: {
                            if (!GameCanvas.inDialog) {
                                // The sprite waits on this flag value until no dialog is open,
                                // then disables itself and advances the flag.
                                enabled = false;
                                GameCanvas.storyFlags[1]++;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    // Type 6 also reads only storyFlags[1], so a value of zero or less matches
                    // none of these cases.
                    switch (GameCanvas.storyFlags[1]) {
                        case 48: {
                            if (!GameCanvas.inDialog) {
                                pose = (++pose > 3 ? 0 : pose);
                                posY -= 4;
                                // Starting at posY 88, the sprite steps to 84 and 80, which is not
                                // below 80. At 76 it stops on pose 9 and advances the flag.
                                if (posY < 80) {
                                    pose = 9;
                                    GameCanvas.storyFlags[1]++;
                                }
                            }
                            break;
                        }
                        case 65: {
                            if (!GameCanvas.inDialog) {
                                pose = (++pose > 11 ? 8 : pose);
                                posX -= 4;
                                if (posX < 64) {
                                    pose = 9;
                                    GameCanvas.storyFlags[1]++;
                                }
                            }
                            break;
                        }
                        case 72: {
                            if (!GameCanvas.inDialog) {
                                pose = (++pose > 11 ? 8 : pose);
                                posX -= 4;
                                if (posX < 48) {
                                    // Case 72 disables this sprite without bumping the flag. Type
                                    // 2's case 72 bumps it once its own posY drops below 80, which
                                    // ends this stage for type 6 as well.
                                    enabled = false;
                                }
                            }
                            break;
                        }
                        case 87: {
                            // Type 2 bumps the flag in its own case 87, so a type 6 sprite sees 87
                            // only if it updates earlier in that same frame.
                            pose = 9;
                            break;
                        }
                        case 90: {
                            if (!GameCanvas.inDialog) {
                                pose = (++pose > 11 ? 8 : pose);
                                posX -= 4;
                                // Case 90 ends when posX drops below 192. Type 2's case 90 has no
                                // bound, so this bump also ends type 2's leftward walk.
                                if (posX < 192) {
                                    GameCanvas.storyFlags[1]++;
                                }
                            }
                            break;
                        }
                        case 91: {
                            if (!GameCanvas.inDialog) {
                                pose = (++pose > 7 ? 4 : pose);
                                posY -= 4;
                                // The sprite walks up until posY drops below 32, then disables
                                // itself and advances the flag.
                                if (posY < 32) {
                                    enabled = false;
                                    GameCanvas.storyFlags[1]++;
                                }
                            }
                            break;
                        }
                        case 108: {
                            setActive(false);
                            break;
                        }
                        case 114: {
                            pose = 9;
                            setActive(true);
                            // This bumps the flag in the same update. A type 2 sprite then gets
                            // its case 114 pose and setActive(true) only if it updated earlier in
                            // that frame.
                            GameCanvas.storyFlags[1]++;
                            break;
                        }
                        case 128: {
                            if (!GameCanvas.inDialog) {
                                // Case 128 waits for any open dialog to close before it disables
                                // the sprite and advances the flag.
                                enabled = false;
                                GameCanvas.storyFlags[1]++;
                            }
                            break;
                        }
                        case 145: {
                            // Case 145 holds pose 13 with no movement until the flag changes.
                            pose = 13;
                            break;
                        }
                        case 159: {
                            if (!GameCanvas.inDialog) {
                                pose = (++pose > 15 ? 12 : pose);
                                posX += 4;
                                // From posX 136 the sprite steps to 140 and 144, which is not
                                // above 144. At 148 it disables itself and advances the flag.
                                if (posX > 144) {
                                    enabled = false;
                                    GameCanvas.storyFlags[1]++;
                                }
                            }
                            break;
                        }
                        case 175: {
                            pose = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            // Scripted mode ends here. During the tutorial there is no random wandering and no
            // position save. Tile, item, sign and hero checks are skipped, and so is keepOnScreen,
            // so scripted moves go wherever the script sends them.
            return;
        }
        // Saving before the walk step lets tryAttack and the sign check undo the whole step with
        // restorePosition. If this call moved below the step, those restores would return to the
        // already-moved position.
        savePosition();

        // Free-roam steps happen only on odd animFrame values, so sprites walk at half the update
        // rate. Each facing owns four walk poses: 0 uses 0 to 3, 1 uses 4 to 7, 2 uses 8 to 11, 3
        // uses 12 to 15. A facing outside 0 to 3 leaves the sprite standing still.
        if (GameCanvas.animFrame % 2 > 0) {
            switch (facing) {
                case 0: {
                    // With moveStep 2, a posY of 50 becomes 48 on this frame, and the move happens
                    // before any collision undo below.
                    posY -= moveStep;
                    // Only the upper bound is checked here because this group starts at 0.
                    if (pose > 3) pose = 0;
                    // Pose 3 wraps to 0 and any other pose in the group moves up by one, so the
                    // four frames loop.
                    pose = (++pose > 3 ? 0 : pose);
                    break;
                }
                case 1: {
                    posY += moveStep;
                    // Snapping into this direction's group before advancing makes a turn show the
                    // new direction at once. Pose 9 with facing 1 becomes 4, then 5.
                    if (pose < 4 || pose > 7) pose = 4;
                    pose = (++pose > 7 ? 4 : pose);
                    break;
                }
                case 2: {
                    posX -= moveStep;
                    if (pose < 8 || pose > 11) pose = 8;
                    // From pose 11 the increment gives 12, which wraps to 8. A sprite arriving
                    // from pose 2 is first snapped to 8 and then shows 9.
                    pose = (++pose > 11 ? 8 : pose);
                    break;
                }
                case 3: {
                    posX += moveStep;
                    if (pose < 12 || pose > 15) pose = 12;
                    pose = (++pose > 15 ? 12 : pose);
                    break;
                }
            }
        }
        // This is the countdown to the next random turn. A turnTimer of 0 still rerolls, because it
        // drops to -1, which passes the test below.
        if (turnTimer >= 0) {
            turnTimer--;
            if (turnTimer <= 0) {
                // A fresh facing and a fresh countdown are rolled together, so each random turn
                // also sets how long until the next one.
                facing = Draw.random(4, true);
                turnTimer = Draw.random(20, true);
            }
        }
        // Order matters here. tryAttack and the sign check both undo this frame's step, and
        // keepOnScreen runs last, after every step-back.
        tryAttack(hero);
        collidesTile(tileMap);
        touchesItem(items);
        // step back when overlapping a sign
        int i;
        // Every element of signs is cast to GuildSign, so anything else in the vector throws
        // ClassCastException. The loop stops at the first overlap because one restore is enough.
        if ((i = signs.size()) > 0) {
            // The cast inside the loop is checked against each element in order. An empty vector
            // skips the whole block because of the size test.
            GuildSign sign = null;
            for (int j = 0; j < i; j++) {
                sign = (GuildSign) signs.elementAt(j);
                if (getBounds().overlaps(sign.getBounds())) {
                    restorePosition();
                    break;
                }
            }
        }
        keepOnScreen(camera);
    }

    /**
     * On contact with the hero this only steps back to the saved position and picks a new random
     * facing. It relies on update having called savePosition this frame; called elsewhere it
     * restores whatever was saved last.
     */
    final void tryAttack(Hero hero) {
        // The overlap test uses the position after this frame's step, so contact is detected
        // before the sprite is drawn overlapping the hero.
        if (getBounds().overlaps(hero.getBounds())) {
            restorePosition();
            facing = Draw.random(4, true);
        }
    }

    public final void paint(Graphics g, Camera camera) {
        // Disabled or off-screen sprites draw nothing. World coordinates become screen coordinates
        // by subtracting the camera offset, so posX 100 with offset 40 draws at x 60.
        if (!enabled || !isOnScreen(camera)) return;
        // The offsets are read on every paint, so the sprite follows camera scrolling without
        // storing screen coordinates.
        int offsetX = camera.getOffsetX();
        int offsetY = camera.getOffsetY();
        drawFrame(g, posX - offsetX, posY - offsetY);
    }
}
