/*
 * Models the player character: stats, twelve skills, a 30-cell inventory, five equipment slots,
 * quests, and the per-frame logic that moves, fights and draws it. update is the frame entry
 * point. In tutorial mode it plays story steps keyed on GameCanvas.storyFlags and walks the hero
 * without bounds. Otherwise tickTimers handles charging and cooldowns, then a switch on state
 * reads and clears GameCanvas key flags, moves with collision rollback, and hits through
 * castSkillAttack and setSkillArea. paint draws the sprite and timers afterwards, the inventory
 * and task screens pair drawing with input handlers over shared menu fields, and saveGame and
 * loadGame share one RMS record layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Builds on Actor, whose posX, posY, facing, pose, state, hp and maxHp fields it drives. The state
 * byte selects the frame logic in update: 0 idle and walking, 2 melee, 3 charging, 4 hit stun, 7,
 * 12 and 13 the charged releases, 8 and 9 the key 7 and key 9 skills, and 14 the combo chain.
 * Poses are laid out per facing, so most states derive their start and end pose from facing times
 * 3, 5 or 6.
 */
public final class Hero extends Actor {
   // Timers
   private int             hitEffectTimer; // countdown frames for damage
                                           // number display
   private int             hitDamage;

   /** Movement step in pixels per frame. */
   public int              speed          = 6;

   // Stats
   public int              heroLevel;
   /**
    * Derived in recalcStats as 350 + 25 × intelligence and capped at 99999. changeMana and useItem
    * keep mana within 0 to maxMana, but skill costs subtract from mana directly after their own
    * check against it.
    */
   public int              maxMana;
   public int              mana;

   // Combat
   public int              attack;
   /**
    * Set by recalcStats to 10 + 3 × intelligence. It scales the magic skills: state 8 deals
    * magicPower × level, state 9 projectiles 10 + level × (magicPower / 8), and the state 7 burst
    * level × magicPower.
    */
   private int             magicPower;
   /**
    * 7 + vitality + equipBonus. takeHit subtracts it from the raw power before taking a quarter,
    * so every point of defense removes a quarter point of damage from that term.
    */
   private int             defense;
   /**
    * Running total of defense from equipped gear, added and removed by applyEquipBonus and floored
    * at 0 on removal. Besides feeding defense, takeHit subtracts it from power in the level-scaled
    * damage term.
    */
   private int             equipBonus;
   /**
    * Running total of GameData.extraAttack for equipped gear ids 14 to 19, floored at 0 on
    * removal. It is written and read by saveGame and loadGame together with equipBonus.
    */
   public int              equipAttack;
   /**
    * vitality, strength and intelligence are spent attribute points that recalcStats turns into
    * defense and max HP, attack, and magic power and max MP. points is stored and restored
    * alongside them.
    */
   public int              vitality;
   public int              strength;
   public int              points;
   public int              intelligence;

   // Progression
   public int              nextLevelExp;
   /**
    * Experience toward nextLevelExp. checkLevelUp acts only when the two are equal and then sets
    * it back to 0.
    */
   public int              exp;
   public String           heroName       = "罗杰";
   public int              gold;
   /**
    * Three counters, each capped at 999. A pickup of drop kind n adds to index n - 1, while
    * addStones takes the index itself, so the guild rewards pass 0 and 1.
    */
   public int[]            stones;

   public int              spare;

   /** Display names of the three stone kinds. */
   private String[]        stoneNames     = {"神石", "魔石", "暗石"};
   /** Number of level-ups gained. */
   public int              upgradeCount;

   public int              reserved;
   /** Selected charged skill (0-2), switched with key 0. */
   public int              mode;
   /**
    * Twelve Gem slots, used here by role: 0 dodge chance, 2 faster charging, 3 faster cooldowns,
    * 4, 5 and 11 the three charged modes, 6 the attack boost, 7 the star key orbs, 8 and 9 the key
    * 7 and key 9 skills, 10 melee reach. Index 11 also sets state 9 range. A level of 0 counts as
    * unlearned wherever a key checks it.
    */
   public Gem[]            skills;
   /**
    * Queued Quest objects shown by drawTaskList. The guild counter removes index 0 when it pays a
    * reward, and saveGame writes only index 0.
    */
   public Vector           tasks;
   /** Index of the selected task in the task display (-1 = current quest). */
   public int              selectedTask;

   /**
    * Gear items in the order they were added, at most 30 by isInventoryFull. inventoryCursor
    * indexes it directly. Equipped items stay in this list while equipment also refers to them:
    * slots 0 to 2 hold gear, and slots 3 and 4 hold consumables used by keys 3 and 1.
    */
   public Vector           inventory;
   /** Cursor position in the inventory grid. */
   public int              inventoryCursor;
   /** Equipment slots. */
   public Gear[]           equipment;

   /** Currently active quest for the player. */
   public Quest            currentTask;
   /**
    * Reused by getBounds, which moves and resizes it on every call. A caller must finish with one
    * result before calling getBounds again.
    */
   private Rect            feetHitbox;
   /**
    * Placed by setSkillArea for the melee, combo and state 8 hits. A single instance is reused, so
    * it only describes the latest hit.
    */
   private Rect            skillHitbox;
   /**
    * A 240 × 320 box, the same size as the view that the camera clamps in update assume.
    * castSkillAttack moves it to the camera offset for the screen-wide states 12 and 13.
    */
   private Rect            screenArea;
   /**
    * Loaded in the constructor and used for projectiles and bursts. Tinted copies come from
    * Draw.recolor with GameData.colorPalettes pairs.
    */
   private Image           dragonImage;
   /** Skill sprite image for projectile effects. */
   public Image            orbImage;

   // System

   private GameCanvas      game;
   /**
    * Guild quest progress. -1 means no guild quest is held, 0 to 19 is shown as a kill count in
    * drawTaskList, and 20 or more lets the guild counter pay out. Both a reward and a discarded
    * task set it back to -1.
    */
   public int              killCount      = -1;
   /**
    * Next guild quest to hand out. The counter offers work for indexes 0 to 4, pays a reward per
    * index and then adds one. Once it passes 4 there are no more quests.
    */
   private int             questIndex;
   /**
    * Cooldown frames for the four key skills, named by skill slot: skill8Timer is the key 7 skill,
    * skill9Timer key 9, skill7Timer the star key and skill6Timer the hash key. Each starts at 15
    * when the skill is cast. tickTimers counts them down and clears presses of their key
    * meanwhile.
    */
   private int             skill8Timer;
   private int             skill9Timer;
   private int             skill7Timer;
   private int             skill6Timer;
   /**
    * Frames of the attack boost, set by the hash key and counted down in paint rather than update.
    * While it is positive, each skills[6] level adds a quarter of the base damage to melee and
    * combo hits.
    */
   private int             boostTimer;
   /** Reusable item-pickup overlap rectangle. */
   private Rect            pickupArea     = null;
   /**
    * Fire presses chained into one attack. The third press switches to combo state 14, which
    * spends one count per hit. An idle frame that takes no press and does not return early sets it
    * back to 0.
    */
   private int             comboCount;
   /** Frames the attack key has been held for a charged skill. */
   private int             chargeTime;
   /**
    * Scratch counter that the scripted story steps count up or down to time pauses. It is a byte,
    * and the longest count used here, past 30, stays well inside its range.
    */
   public byte             animFrame;

   /**
    * Set to 1 when the trial quest is given. While it is nonzero, pickUpItems starts a story step
    * instead of showing float text when stones[0] is 1 after a stone pickup. It is saved as one
    * byte.
    */
   public byte             taskFlag;
   /** Frames left in the hit-stun state. */
   private int             pauseTimer;

   /**
    * Open state of the item or task menu. menuCursor, confirmOpen and confirmCursor are shared by
    * the inventory and task screens, and closeMenu clears all four together.
    */
   boolean                 menuOpen;
   private byte            menuCursor;

   /**
    * The sell or discard confirmation sits above the menu. confirmCursor 0 is the first row and 1
    * the second, as drawConfirmBox lays them out.
    */
   private boolean         confirmOpen;
   private byte            confirmCursor;

   /** Item menu options: 装备, 返回, 卖出. */
   private String[]        equipOptions   = {"装　备", "返　回", "卖　出"};

   /** Menu options for a treasure chest item. */
   private String[]        treasureOptions = {"开　启", "返　回"};

   // ── Status icon blink ──
   private int             damageFlash;
   /**
    * damageFlash and healFlash are frame counts. paint blinks a status icon above the hero while
    * one is positive and counts it down. The damage icon wins when both are set.
    */
   private int             healFlash;

   /**
    * Sets level 1 defaults, builds the twelve skills and empty containers, and calls loadGame
    * last. loadGame overwrites the defaults and fills inventory, equipment and tasks, so it needs
    * all of them to exist first.
    */
   public Hero(String spriteSet, Image heroAtlas, GameCanvas game) {
      super(spriteSet, heroAtlas);
      this.game = game;
      // The hero sprite is 20 × 32. width and height also set the right and bottom stops in
      // update.
      width = 20;
      height = 32;
      heroLevel = 1;
      // These match what recalcStats gives with no attribute points or gear: 350 HP and MP, attack
      // 80, magic 10 and defense 7.
      hp = 350;
      maxHp = 350;
      mana = 350;
      maxMana = 350;
      attack = 80;
      magicPower = 10;
      defense = 7;
      // With heroLevel = 1, this is getExpRequired(2) = 100 + 8 = 108.
      nextLevelExp = getExpRequired(heroLevel + 1);
      exp = 0;
      vitality = strength = points = intelligence = 0;
      gold = 0;
      stones = new int[3];
      setState((byte) 0);
      setActive(true);
      equipment = new Gear[5];
      inventory = new Vector(30);
      skills = new Gem[12];
      for (byte i = 0; i < 12; i++) {
         skills[i] = new Gem(i);
      }
      tasks = new Vector(7);

      // The sizes given here are replaced by getBounds and setSkillArea before each use.
      feetHitbox = new Rect(20, 12, -1);
      skillHitbox = new Rect(20, 16, -1);
      screenArea = new Rect(0, 0, 240, 320, -2);
      if (dragonImage == null) {
         dragonImage = Draw.loadImage("/hero/feilong");
         orbImage = Draw.loadImage("/hero/qiu");
      }
      loadGame(GameCanvas.hasSave);
   }

   /**
    * Gets the current quest index in the guild quest chain.
    * 
    * @return current quest index
    */
   public final int getQuestIndex() {
      return questIndex;
   }

   /**
    * Gets the remaining cooldown timer for the given skill slot.
    * 
    * @param slotIndex skill slot (6-9)
    * @return remaining timer frames, or 0 for other slots
    */
   public final int getSkillTimer(int slotIndex) {
      // Slot numbers follow the timer names, not the keys: slot 8 is the key 7 skill and slot 7
      // the star key orbs. Any other slot reports 0, including the charged modes, which have no
      // cooldown.
      switch (slotIndex) {
         case 6 :
            return skill6Timer;
         case 7 :
            return skill7Timer;
         case 8 :
            return skill8Timer;
         case 9 :
            return skill9Timer;
         default :
            return 0;
      }
   }

   /**
    * Recalculates combat stats from the attribute points and equipment.
    */
   public final void recalcStats() {

      // Attack = 80 + 10 × strength (caps at 9999)
      attack = 80 + 10 * strength;
      // Example: strength 5 gives 80 + 50 = 130. The cap is first reached at strength 992, where
      // 80 + 9920 = 10000 is cut to 9999.
      if (attack > 9999) {
         attack = 9999;
      }

      // Defense = 7 + vitality + equipment defense (caps at 9999)
      defense = 7 + vitality + equipBonus;
      // Example: vitality 4 with equipBonus 10 gives 21. applyEquipBonus rebuilds defense with the
      // same sum but without this cap.
      if (defense > 9999) {
         defense = 9999;
      }

      // Max HP scales with vitality, caps at 99999
      maxHp = 350 + vitality * 25;
      if (maxHp > 99999) {
         maxHp = 99999;
      }
      // When maxHp ends up below hp, hp is pulled down to it. A higher maxHp does not raise hp;
      // the example vitality 4 gives maxHp 450 and leaves hp as it was.
      if (hp > maxHp) {
         hp = maxHp;
      }

      // Magic attack power scales with intelligence, caps at 9999
      magicPower = 10 + intelligence * 3;
      if (magicPower > 9999) {
         magicPower = 9999;
      }

      // Max MP scales with intelligence, caps at 99999
      maxMana = 350 + intelligence * 25;
      if (maxMana > 99999) {
         maxMana = 99999;
      }
      if (mana > maxMana) {
         mana = maxMana;
      }
   }

   /**
    * Returns the collision box at the hero's feet.
    * 
    * @return hitbox rectangle
    */
   public final Rect getBounds() {
      // The box covers the bottom 12 of the sprite's 32 rows and is 16 wide from posX - 1, so
      // walls, pickups and contacts react to the feet only. With posX 100 and posY 50 it starts at
      // (99, 70).
      feetHitbox.setPosX(posX - 1);
      feetHitbox.setPosY(posY + 20);
      feetHitbox.setHeight(12);
      feetHitbox.setWidth(16);
      return feetHitbox;
   }

   /**
    * Gets the area covering the whole hero sprite.
    * Lazily allocates the Rect reused across frames.
    * 
    * @return pickup overlap rectangle
    */
   public final Rect getPickupArea() {
      // Built on first use and then only moved. At 28 wide from posX - 6 it reaches 6 px left and
      // 2 px right of the 20-px sprite, and it spans the full 32-px height.
      if (pickupArea == null) {
         pickupArea = new Rect(0, 0, 28, 32, 0);
      }
      pickupArea.setPosX(posX - 6);
      pickupArea.setPosY(posY);
      return pickupArea;
   }

   /**
    * Checks for item collisions and picks up overlapping items.
    * Gold, treasure chests and stones are collected here.
    * 
    * @param items dropped items vector
    */
   public final void pickUpItems(Vector items) {
      // Tests the feet box from getBounds, not getPickupArea. Overlapping drops are applied and
      // removed in list order, so several can be taken in one call.
      if (items.size() > 0) {
         for (int i = 0; i < items.size(); i++) {
            Drop itemElement = (Drop) items.elementAt(i);
            if (getBounds().overlaps(itemElement.getBounds())) {
               int kind;
               // 0 is gold with its amount, 9 is a treasure chest, and any other kind n adds to
               // stones[n - 1], so only 1 to 3 are valid there.
               switch (kind = itemElement.getKind()) {
                  case 0 : {
                     int goldAmount = itemElement.getAmount();
                     addGold(goldAmount);
                     GameCanvas.showFloatText(new StringBuffer("金+").append(goldAmount)
                              .toString());
                     break;
                  }
                  case 9 :
                     GameCanvas.showFloatText("秘宝箱+1");
                     addItem(new Gear(9), 1);
                     break;
                  default :
                     stones[kind - 1]++;
                     if (stones[kind - 1] > 999) {
                        stones[kind - 1] = 999;
                        GameCanvas.showMessage(new StringBuffer(String.valueOf(stoneNames[kind - 1])).append("达到上限")
                                 .toString());
                        // The capped drop is not removed, and the scan stops here. It stays on the
                        // ground, and drops later in the list wait for the next call.
                        return;
                     }
                     // This runs whenever stones[0] is exactly 1 after the increment and taskFlag
                     // is set. It starts the story instead of showing the float text.
                     if (stones[0] == 1 && taskFlag != 0) {
                        GameCanvas.tutorialMode = true;
                        GameCanvas.storyFlags[2] = 2;
                        break;
                     }
                     GameCanvas.showFloatText(new StringBuffer(String.valueOf(stoneNames[kind - 1])).append("+1").toString());
                     break;
               }
               // The paths above that end in break, the first stone's included, remove the item
               // here, and the next item, moved into index i, is checked next.
               items.removeElementAt(i--);
            }
         }
      }
   }

   /**
    * Applies the effect of a consumable item.
    * 
    * Item effects by kind:
    *   0  → HP +600
    *   1  → HP +10%
    *   2  → HP +50%
    *   3  → MP +500
    *   4  → MP +10%
    *   5  → MP +50%
    *   6  → HP +500, MP +300
    *   7  → HP +10%, MP +10%
    *   8  → HP +25%, MP +25%
    * 
    * @param index item kind
    */
   private void useItem(int index) {
      // Called with the itemId of the consumable in slot 3 or 4. Ids outside 0 to 8 change
      // nothing. Percentages use maxHp and maxMana at call time: with maxHp 350, kind 1 heals 35,
      // kind 2 175 and kind 8 87.
      switch (index) {
         case 0 :
            changeHp(600);
            return;
         case 1 :
            changeHp(maxHp / 10);
            return;
         case 2 :
            changeHp(maxHp >> 1);
            return;
         case 3 :
            changeMana(500);
            return;
         case 4 :
            changeMana(maxMana / 10);
            return;
         case 5 :
            changeMana(maxMana >> 1);
            return;
         case 6 :
            changeHp(500);
            changeMana(300);
            return;
         case 7 :
            changeHp(maxHp / 10);
            changeMana(maxMana / 10);
            return;
         case 8 :
            changeHp(maxHp >> 2);
            changeMana(maxMana >> 2);
            break;
         default :
            break;
      }
   }

   /**
    * Adds or removes the defense share of one piece of gear, chosen by item id. Ids above 26
    * index equipDefense from 0 (id 27 → [0]), and ids 14 to 19 index defenseBonuses and
    * extraAttack from 0. All other ids give nothing. Nothing changes while Camera.checkKey0().
    */
   private void applyEquipBonus(int gearId, boolean equip) {
      if (Camera.checkKey0()) {
         return;
      }
      if (equip) {
         // Example: id 30 reads equipDefense[3], and id 16 reads defenseBonuses[2] and
         // extraAttack[2]. Ids 20 to 26 and below 14 fall through both tests.
         if (gearId > 26) {
            equipBonus += GameData.equipDefense[gearId - 27];
         } else if (gearId > 13 && gearId < 20) {
            equipBonus += GameData.defenseBonuses[gearId - 14];
            equipAttack += GameData.extraAttack[gearId - 14];
         }
      } else {
         if (gearId > 26) {
            equipBonus -= GameData.equipDefense[gearId - 27];
         } else if (gearId > 13 && gearId < 20) {
            equipBonus -= GameData.defenseBonuses[gearId - 14];
            equipAttack -= GameData.extraAttack[gearId - 14];
         }
         if (equipBonus < 0)
            equipBonus = 0;
         if (equipAttack < 0)
            equipAttack = 0;
      }
      // defense is rebuilt from its parts rather than adjusted, so it stays in step with vitality
      // and the new equipBonus.
      defense = 7 + vitality + equipBonus;
   }

   // ─────────────────────────────────────────
   // Hero update
   // ─────────────────────────────────────────

   public final void update(Hero hero, Camera camera, Vector monsterListHR, Vector crawlerList,
            Vector effectListHR, TileMap tileMapHR, Vector propListHR, Vector boxList,
            Vector signListHR, Vector npcList) {
      // The vectors belong to the caller. This method reads them, appends effects, and in tutorial
      // steps 13 and 19 reactivates and moves enemies. An inactive hero skips the whole frame, the
      // speed countdown at the end included.
      if (!isActive()) {
         return;
      }

      // The camera offsets are read once before any movement, so the rollback at the end compares
      // where the view stood at the start of the frame.
      int camX = camera.getOffsetX();
      int camY = camera.getOffsetY();
      int maxY = camera.getMapHeight();
      int maxX = camera.getMapWidth();

      // In tutorial mode only a story step and a reduced state switch run. tickTimers, collisions,
      // map clamps and the skill keys are skipped unless a step calls them itself.
      if (GameCanvas.tutorialMode) {
         story : {
            // storyFlags[3] takes priority. Otherwise storyFlags[0] drives the steps while
            // storyFlags[1] is 0 or less, and storyFlags[1] drives them once it is positive. Many
            // steps set a held-direction flag so the state switch below walks the hero, then
            // advance their counter once a coordinate is passed.
            if (GameCanvas.storyFlags[3] > 0) {
               switch (GameCanvas.storyFlags[3]) {
                  case 2 :
                     startFlash(0);
                     GameCanvas.storyFlags[3]++;
                     break;
                  case 4 : // Walk down
                     if (!GameCanvas.inDialog) {
                        facing = 1;
                        GameCanvas.downHeld = true;
                        if (posY > 176) {
                           GameCanvas.downHeld = false;
                           GameCanvas.storyFlags[3]++;
                        }
                     }
                     break;
                  case 5 :
                     facing = 3;
                     startFlash(0);
                     camera.setShake(5);
                     GameCanvas.storyFlags[3]++;
                     break;
                  case 7 :
                     GameCanvas.rightHeld = true;
                     if (posX < 80) {
                        GameCanvas.storyFlags[3]++;
                     }
                     break;
                  case 9 :
                     if (!GameCanvas.inDialog) {
                        GameCanvas.tutorialMode = false;
                        GameCanvas.bossBattle = true;
                     }
                     break;
                  case 11 :
                     if (!GameCanvas.inDialog) {
                        GameCanvas.tutorialMode = false;
                     }
                     break;
                  default :
                     break;
               }
            } else if (GameCanvas.storyFlags[1] <= 0) {
               switch (GameCanvas.storyFlags[0]) {
                  case 5 :
                     if (!GameCanvas.inDialog) {
                        GameCanvas.upHeld = true;
                     }
                     if (posY < 112) {
                        GameCanvas.storyFlags[0]++;
                        GameCanvas.upHeld = false;
                     }
                     break story;
                  case 6 :
                     if (posY < 112) {
                        GameCanvas.upHeld = false;
                        GameCanvas.showMessage("请按5键使用普通攻击。");
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 7 : // Tutorial: press 5 to attack
                     if (GameCanvas.fireHeld) {
                        GameCanvas.clearMessages();
                        // setState(2) starts the scripted attack that the tutorial state switch
                        // plays out. castSkillAttack deals a fixed 1000 per hit while tutorialMode
                        // is set.
                        setState((byte) 2);
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 8 :
                     animFrame++;
                     break story;
                  case 11 : // Walk down
                     if (!GameCanvas.inDialog) {
                        GameCanvas.downHeld = true;
                     }
                     if (posY > 160) {
                        GameCanvas.storyFlags[0]++;
                        GameCanvas.downHeld = false;
                        facing = 0;
                     }
                     break story;
                  case 13 : // Place enemies
                     // Every enemy in the list is reactivated and reset to state 0. Types 0 to 4
                     // are moved to fixed spots with hurt pose 5; any other type is reactivated
                     // where it stands.
                     for (int i = 0; i < monsterListHR.size(); i++) {
                        Actor enemy = (Actor) monsterListHR.elementAt(i);
                        enemy.setActive(true);
                        enemy.setState((byte) 0);
                        switch (enemy.getType()) {
                           case 0 :
                              enemy.setPosition(48, 112);
                              enemy.setHurtPose(5);
                              break;
                           case 1 :
                              enemy.setPosition(80, 112);
                              enemy.setHurtPose(5);
                              break;
                           case 2 :
                              enemy.setPosition(96, 128);
                              enemy.setHurtPose(5);
                              break;
                           case 3 :
                              enemy.setPosition(112, 112);
                              enemy.setHurtPose(5);
                              break;
                           case 4 :
                              enemy.setPosition(144, 112);
                              enemy.setHurtPose(5);
                              break;
                           default :
                              break;
                        }
                     }
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 16 : // Tutorial: press 9 to cast skill
                     if (GameCanvas.key9Held) {
                        GameCanvas.clearMessages();
                        GameCanvas.storyFlags[0]++;
                        // Four dragon projectiles and three tinted orbs, the orbs spaced by their
                        // last argument 0, 4 and 8. All deal this.attack and fire whether or not
                        // skills[9] is learned.
                        effectListHR.addElement(
                                 new Effect(dragonImage, posX - 20, posY - 16, 0, -4, 0, this.attack, 5, 15));
                        effectListHR.addElement(
                                 new Effect(dragonImage, posX + 4, posY - 16, 0, -4, 0, this.attack, 5, 15));
                        effectListHR.addElement(
                                 new Effect(dragonImage, posX - 28, posY - 16, -2, -4, 0, this.attack, 5, 15));
                        effectListHR.addElement(
                                 new Effect(dragonImage, posX + 12, posY - 16, 2, -4, 0, this.attack, 5, 15));
                        Image tintedOrb = Draw.recolor(orbImage, GameData.colorPalettes[2],
                                 GameData.colorPalettes[3]);
                        effectListHR.addElement(new Effect(tintedOrb, 15, this.attack, 6, 0));
                        effectListHR.addElement(new Effect(tintedOrb, 15, this.attack, 6, 4));
                        effectListHR.addElement(new Effect(tintedOrb, 15, this.attack, 6, 8));
                     }
                     break story;
                  case 19 : // Place enemies again
                     // The same placement as step 13, so the enemies return to their start spots
                     // for the next exercise.
                     for (int i = 0; i < monsterListHR.size(); i++) {
                        Actor enemy = (Actor) monsterListHR.elementAt(i);
                        enemy.setActive(true);
                        enemy.setState((byte) 0);
                        switch (enemy.getType()) {
                           case 0 :
                              enemy.setPosition(48, 112);
                              enemy.setHurtPose(5);
                              break;
                           case 1 :
                              enemy.setPosition(80, 112);
                              enemy.setHurtPose(5);
                              break;
                           case 2 :
                              enemy.setPosition(96, 128);
                              enemy.setHurtPose(5);
                              break;
                           case 3 :
                              enemy.setPosition(112, 112);
                              enemy.setHurtPose(5);
                              break;
                           case 4 :
                              enemy.setPosition(144, 112);
                              enemy.setHurtPose(5);
                              break;
                           default :
                              break;
                        }
                     }
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 22 :
                  case 23 : // Tutorial: press 0 to change mode
                     if (GameCanvas.key0Held) {
                        GameCanvas.clearMessages();
                        GameCanvas.key0Held = false;
                        // Steps 22 and 23 share this code, and each raises mode once, so the two
                        // presses move mode two places from where it started.
                        if (GameCanvas.storyFlags[0] == 22) {
                           GameCanvas.showMessage("切换成功,继续按0键切换");
                        }
                        mode++;
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 25 : // Tutorial: charge skill, MP kept full
                     // tickTimers otherwise runs only outside the tutorial. Calling it here lets
                     // holding 5 charge, and the refill below keeps the charge cost from ever
                     // failing.
                     tickTimers();
                     if (mana < maxMana) {
                        mana = maxMana;
                     }
                     break story;
                  case 26 :
                     // Waits until the enemy list is empty before moving on.
                     if (monsterListHR.size() == 0) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break;
                  case 27 :
                     break;
                  case 29 :
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 32 :
                     // Story steps set state directly here rather than through setState, so pose
                     // and animation index stay as they were. State 4 also makes paint blink the
                     // sprite.
                     state = 4;
                     animFrame++;
                     // animFrame serves as the timer: step 32 counts it up past 6, and step 33
                     // counts it back below 0.
                     if (animFrame > 6) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 33 :
                     if (animFrame >= 0) {
                        animFrame--;
                     }
                     if (animFrame < 0) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 34 :
                     state = 0;
                     facing = 1;
                     if (!GameCanvas.inDialog) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 36 :
                     state = 4;
                     animFrame++;
                     if (animFrame > 30) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 37 :
                     state = 0;
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 38 :
                     state = 2;
                     GameCanvas.setMusic(false);
                     camera.setShake(8);
                     camera.centerOn(hero, 4, 13);
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 41 : // Walk right
                     if (!GameCanvas.inDialog) {
                        startFlash(0);
                        facing = 3;
                        animFrame--;
                        if (animFrame < 0) {
                           GameCanvas.rightHeld = true;
                        }
                     }
                     if (posX > 144) {
                        GameCanvas.storyFlags[0]++;
                        GameCanvas.rightHeld = false;
                     }
                     break story;
                  case 51 :
                     startFlash(0);
                     animFrame++;
                     if (animFrame > 10) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 52 :
                     // Moves the hero 4 px a frame itself, cycling poses 11 to 14, without using
                     // speed or the held-key flags.
                     pose = ++pose > 14 ? 11 : pose;
                     posX += 4;
                     if (posX > 160) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 57 :
                     if (!GameCanvas.inDialog) {
                        startFlash(0);
                        animFrame--;
                        if (animFrame > 0) {
                           facing = 3;
                        } else {
                           facing = 2;
                           GameCanvas.storyFlags[0]++;
                        }
                     }
                     break story;
                  case 77 :
                     if (GameCanvas.rightSoftKey) {
                        GameCanvas.rightSoftKey = false;
                        // The right soft key hands over to screenState 6. Keys
                        // and messages are cleared so the press does not carry into that screen.
                        LoadingScreen.getInstance().load(true);
                        if (GameCanvas.background == null) {
                           GameCanvas.background = Draw.loadImage("/ui/0");
                        }
                        GameCanvas.screenState = 6;
                        GameCanvas.clearKeys();
                        GameCanvas.clearMessages();
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 102 : // Give the trial quest
                     GameCanvas.showMessage("获得新任务");
                     // The old quest is dropped and replaced. taskFlag = 1 arms the first-stone
                     // story trigger in pickUpItems.
                     currentTask = null;
                     currentTask = new Quest(0, "试炼任务", "前往试炼洞窟，获得试炼之证。");
                     taskFlag = 1;
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 105 : // Quest complete
                     // Waits until any message on screen has run out before showing the completion
                     // text.
                     if (GameCanvas.messageTimer == 0) {
                        GameCanvas.showMessage("任务完成");
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 106 :
                     GameCanvas.tutorialMode = false;
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 107 :
                     if (!GameCanvas.inDialog) {
                        GameCanvas.upHeld = true;
                     }
                     if (posY < 176) {
                        GameCanvas.upHeld = false;
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 110 :
                     if (!GameCanvas.inDialog) {
                        startFlash(0);
                        animFrame++;
                     }
                     if (animFrame > 10) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 115 :
                     if (!GameCanvas.inDialog) {
                        animFrame--;
                     }
                     if (animFrame < 0) {
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 131 :
                     facing = 2;
                     break story;
                  case 147 : // Give the forest quest
                     GameCanvas.showMessage("获得新任务");
                     currentTask = null;
                     currentTask = new Quest(2, "狂蟒森林", "前往狂蟒森林深处，寻找徽章。");
                     GameCanvas.tutorialMode = false;
                     GameCanvas.storyFlags[0]++;
                     break story;
                  case 160 : // Walk right
                     GameCanvas.rightHeld = true;
                     if (posX > 112) {
                        GameCanvas.rightHeld = false;
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 161 : // Walk up
                     GameCanvas.upHeld = true;
                     if (posY < 128) {
                        GameCanvas.upHeld = false;
                        GameCanvas.storyFlags[0]++;
                     }
                     break story;
                  case 170 :
                     facing = 0;
                     break story;
                  case 177 :
                     startFlash(0);
                     break story;
                  default :
                     break story;
               }
               // Reached only from steps 26 and 27: all skills are locked there
               for (int i = 0; i < 12; i++) {
                  skills[i].setLevel(0);
               }
            } else {
               switch (GameCanvas.storyFlags[1]) {
                  case 1 :
                     facing = 0;
                     break;
                  case 12 : // Walk down (cutscene)
                     if (!GameCanvas.inDialog) {
                        // Step 12 moves the hero 2 px a frame itself, cycling poses 0 to 3, and
                        // pauses while a dialog is open.
                        pose = ++pose > 3 ? 0 : pose;
                        posY += 2;
                     }
                     break;
                  case 16 :
                     if (!GameCanvas.inDialog) {
                        startFlash(0);
                        animFrame++;
                        // Faces left while the count is below 10, then turns right and advances
                        // once it reaches 10.
                        if (animFrame < 10) {
                           facing = 2;
                           break;
                        }
                        facing = 3;
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 37 :
                  case 130 : // Walk left
                     GameCanvas.leftHeld = true;
                     if (posX < 80) {
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 38 : // Walk down
                     GameCanvas.downHeld = true;
                     break;
                  case 46 :
                     if (!GameCanvas.inDialog) {
                        startFlash(0);
                        animFrame++;
                        if (animFrame < 10) {
                           facing = 2;
                           break;
                        }
                        facing = 3;
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 75 : // Walk right
                     GameCanvas.rightHeld = true;
                     if (posX > 112) {
                        GameCanvas.rightHeld = false;
                        facing = 0;
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 108 : // Walk right
                     if (!GameCanvas.inDialog) {
                        GameCanvas.rightHeld = true;
                        if (posX > 176) {
                           GameCanvas.rightHeld = false;
                           facing = 0;
                           GameCanvas.storyFlags[1]++;
                        }
                     }
                     break;
                  case 109 : // Walk up
                     GameCanvas.upHeld = true;
                     if (posY < 64) {
                        GameCanvas.upHeld = false;
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 110 :
                     GameCanvas.showMessage("获得藏宝图的一角");
                     GameCanvas.storyFlags[1]++;
                     break;
                  case 113 : // Walk down
                     if (!GameCanvas.inDialog) {
                        GameCanvas.downHeld = true;
                        if (posY > 160) {
                           GameCanvas.downHeld = false;
                           facing = 2;
                           GameCanvas.storyFlags[1]++;
                        }
                     }
                     break;
                  case 131 : // Walk down
                     GameCanvas.downHeld = true;
                     if (posY > 224) {
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 134 : // Walk left
                     GameCanvas.leftHeld = true;
                     if (posX < 144) {
                        GameCanvas.leftHeld = false;
                        facing = 0;
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 135 :
                     animFrame--;
                     if (animFrame < 0) {
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 145 :
                     facing = 0;
                     break;
                  case 150 :
                     facing = 3;
                     GameCanvas.storyFlags[1]++;
                     break;
                  case 166 : // Walk up
                     GameCanvas.upHeld = true;
                     if (posY < 176) {
                        GameCanvas.upHeld = false;
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 172 :
                     facing = 1;
                     break;
                  case 173 :
                     animFrame++;
                     if (animFrame > 10) {
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  case 176 :
                     animFrame++;
                     if (animFrame > 10) {
                        GameCanvas.storyFlags[1]++;
                     }
                     break;
                  default :
                     break;
               }
            }
         }
         // Runs every tutorial frame after the story step, so flags that the step sets take effect
         // in the same frame.
         switch (state) {
            case 0 : // Scripted walking, no bounds checks
               if (GameCanvas.upHeld) {
                  facing = 0;
                  if (pose > 4) {
                     pose = 1;
                  }
                  pose = ++pose > 4 ? 1 : pose;
                  posY -= speed;
                  break;
               }
               if (GameCanvas.downHeld) {
                  facing = 1;
                  if (pose < 5 || pose > 9) {
                     pose = 6;
                  }
                  pose = ++pose > 9 ? 6 : pose;
                  posY += speed;
                  break;
               }
               if (GameCanvas.leftHeld) {
                  facing = 2;
                  if (pose < 10 || pose > 14) {
                     pose = 11;
                  }
                  pose = ++pose > 14 ? 11 : pose;
                  posX -= speed;
                  break;
               }
               if (GameCanvas.rightHeld) {
                  if (GameCanvas.storyFlags[3] != 7) {
                     facing = 3;
                     if (pose < 15 || pose > 19) {
                        pose = 16;
                     }
                     pose = ++pose > 19 ? 16 : pose;
                     posX += speed;
                     break;
                  }
                  // Step 7 of the fourth story line walks backwards
                  facing = 3;
                  if (pose < 15 || pose > 19) {
                     pose = 16;
                  }
                  pose = ++pose > 19 ? 16 : pose;
                  posX -= speed;
                  break;
               }
               pose = facing * 5;
               break;
            case 2 :
               // Unlike the normal melee, the pose advances every frame, and the hit is checked
               // before the increment. Facing 1 starts at pose 3, hits on the third frame when the
               // pose is 5, and returns to idle in that same frame.
               if (pose == (facing + 1) * 3 - 1) {
                  castSkillAttack(camera, monsterListHR, crawlerList);
               }
               pose++;
               if (pose > (facing + 1) * 3 - 1) {
                  setState((byte) 0);
                  return;
               }
               break;
            case 3 :
               if (GameCanvas.animFrame % 2 == 0) {
                  pose = ++pose > 1 ? 0 : pose;
               }
               if (!GameCanvas.fireLatched) {
                  facing = 1;
                  setState((byte) 0);
                  return;
               }
               break;
            case 6 :
               if (GameCanvas.animFrame % 3 == 0) {
                  pose++;
               }
               if (pose > 1) {
                  setState((byte) 0);
               }
               break;
            case 7 :
               if (GameCanvas.animFrame % 2 == 0) {
                  pose++;
                  if (pose > 6) {
                     facing = 1;
                     setState((byte) 0);
                     return;
                  }
                  // The same burst as the mode 2 charged release, but the damage is magicPower
                  // with a fixed range of 15. The pose 5 wave also advances storyFlags[0] and ends
                  // the state.
                  if (pose == 3) {
                     Image burstImage = Draw.recolor(dragonImage, GameData.colorPalettes[0],
                              GameData.colorPalettes[1]);
                     for (int i = 0; i < 4; i++) {
                        effectListHR.addElement(new Effect(burstImage, posX - 10, posY - 15,
                                 GameData.directionOffsets[i << 1][0] << 1,
                                 GameData.directionOffsets[i << 1][1] << 1, 0, magicPower, 9, 15));
                     }
                     for (int j = 0; j < 3; j++) {
                        effectListHR.addElement(new Effect(burstImage, camX + Draw.random(80, true),
                                 camY + Draw.random(100, true), 0, 0, 0, 0, 8, 20));
                     }
                     for (int j = 0; j < 3; j++) {
                        effectListHR.addElement(new Effect(burstImage, camX + 120 + Draw.random(80, true),
                                 camY + Draw.random(100, true), 0, 0, 0, 0, 8, 20));
                     }
                     break;
                  }
                  if (pose == 5) {
                     Image burstImage = Draw.recolor(dragonImage, GameData.colorPalettes[0],
                              GameData.colorPalettes[1]);
                     for (int i = 0; i < 4; i++) {
                        effectListHR.addElement(new Effect(burstImage, posX - 10, posY - 15,
                                 GameData.directionOffsets[(i << 1) + 1][0],
                                 GameData.directionOffsets[(i << 1) + 1][1], 0, magicPower, 9, 15));
                     }
                     for (int k = 0; k < 3; k++) {
                        effectListHR.addElement(new Effect(burstImage, camX + Draw.random(80, true),
                                 camY + Draw.random(100, true), 0, 0, 0, 0, 8, 20));
                     }
                     for (int k = 0; k < 3; k++) {
                        effectListHR.addElement(new Effect(burstImage, camX + 120 + Draw.random(80, true),
                                 camY + Draw.random(100, true), 0, 0, 0, 0, 8, 20));
                     }
                     GameCanvas.storyFlags[0]++;
                     facing = 0;
                     setState((byte) 0);
                     return;
                  }
               }
               break;
            default :
               break;
         }
      } else {
         // tickTimers runs before the state switch. During a cooldown it clears the skill key
         // flags before state 0 can read them, which is what keeps a skill from firing early.
         tickTimers();
         switch (state) {
            case 0 : // Idle — accept input, check collisions
            {
               // Input is ignored during dialog, but the movement below still reads the
               // held-direction flags.
               if (!GameCanvas.inDialog) {
                  if (GameCanvas.fireHeld) {
                     // Each fire press counts toward a combo: presses one and two start a melee
                     // swing, and the third starts state 14. fireHeld is cleared so the press is
                     // taken only once.
                     comboCount++;
                     GameCanvas.fireHeld = false;
                     if (comboCount > 2) {
                        setState((byte) 14);
                        return;
                     }
                     setState((byte) 2);
                     return;
                  }
                  // Skill activation — checks MP, then sets state
                  int mpCost;
                  if (GameCanvas.key7Held) {
                     GameCanvas.key7Held = false;
                     // Each skill key checks the learned level first, then the cost, and pays mana
                     // only when it casts. A failed check still clears the key. Returning early
                     // skips movement for this frame.
                     if (skills[8].getLevel() == 0) {
                        GameCanvas.showMessage("尚未学会该技能");
                        return;
                     }
                     mpCost = skills[8].getCost();
                     if (mpCost <= mana) {
                        mana -= mpCost;
                        // setState(8) also starts the 15-frame cooldown in skill8Timer.
                        setState((byte) 8);
                        return;
                     }
                     GameCanvas.showMessage("没有足够的魔力！");
                  } else if (GameCanvas.key9Held) {
                     GameCanvas.key9Held = false;
                     if (skills[9].getLevel() == 0) {
                        GameCanvas.showMessage("尚未学会该技能");
                        return;
                     }
                     mpCost = skills[9].getCost();
                     if (mpCost <= mana) {
                        mana -= mpCost;
                        setState((byte) 9);
                        return;
                     }
                     GameCanvas.showMessage("没有足够的魔力！");
                  } else if (GameCanvas.starHeld) {
                     GameCanvas.starHeld = false;
                     if (skills[7].getLevel() == 0) {
                        GameCanvas.showMessage("尚未学会该技能");
                        return;
                     }
                     mpCost = skills[7].getCost();
                     if (mpCost <= mana) {
                        skill7Timer = 15;
                        mana -= mpCost;
                        // Example: level 5 with magicPower 40 gives orbDuration 5 * 4 + 30 = 50 and
                        // orbDamage 10 + 5 * 20 = 110.
                        int orbDuration = (skills[7].getLevel() << 2) + 30;
                        int orbDamage = 10 + skills[7].getLevel() * (magicPower >> 1);
                        // Replace orbs that are still flying
                        for (int i = 0; i < effectListHR.size(); i++) {
                           Effect item = (Effect) effectListHR.elementAt(i);
                           if (item.getKind() == 6) {
                              effectListHR.removeElementAt(i);
                              i--;
                           }
                        }
                        byte level = skills[7].getLevel();
                        // Levels 1 to 5 give one plain orb, 6 to 16 two tinted orbs, and 17 and up
                        // three. The return here and the breaks below all skip movement for the
                        // frame. The breaks leave the state switch, so the speed countdown at the
                        // end still runs.
                        if (level < 6) {
                           effectListHR.addElement(
                                    new Effect(orbImage, orbDuration, orbDamage, 6, 0));
                           return;
                        }
                        if (level < 17) {
                           Image tintedSapphireOrb = Draw.recolor(orbImage,
                                    GameData.colorPalettes[2], GameData.colorPalettes[3]);
                           effectListHR.addElement(new Effect(tintedSapphireOrb, orbDuration, orbDamage, 6, 0));
                           effectListHR.addElement(new Effect(tintedSapphireOrb, orbDuration, orbDamage, 6, 6));
                           break;
                        }
                        // Advanced: three orbs at once
                        Image tintedSapphireOrb = Draw.recolor(orbImage,
                                 GameData.colorPalettes[2], GameData.colorPalettes[3]);
                        effectListHR.addElement(new Effect(tintedSapphireOrb, orbDuration, orbDamage, 6, 0));
                        effectListHR.addElement(new Effect(tintedSapphireOrb, orbDuration, orbDamage, 6, 4));
                        effectListHR.addElement(new Effect(tintedSapphireOrb, orbDuration, orbDamage, 6, 8));
                        break;
                     }
                     GameCanvas.showMessage("没有足够的魔力！");
                  } else if (GameCanvas.hashHeld) {
                     GameCanvas.hashHeld = false;
                     // Activates the attack boost
                     if (skills[6].getLevel() == 0) {
                        GameCanvas.showMessage("尚未学会该技能");
                        return;
                     }
                     mpCost = skills[6].getCost();
                     if (mpCost <= mana) {
                        skill6Timer = 15;
                        mana -= mpCost;
                        // Example: level 3 gives 200 + 6 = 206 frames, counted down by paint.
                        boostTimer = 200 + (skills[6].getLevel() << 1);
                        return;
                     }
                     GameCanvas.showMessage("没有足够的魔力！");
                  } else if (GameCanvas.key1Held) {
                     GameCanvas.key1Held = false;
                     // Slot 4 (key 1) and slot 3 (key 3) hold consumables. Their count is what
                     // remains, and at 0 the item leaves both the slot and the inventory.
                     if (equipment[4] != null) {
                        useItem((equipment[4]).itemId);
                        // A stack of 3 lasts three presses. On the third press the Gear is removed
                        // from the inventory and the slot is emptied.
                        equipment[4].setCount(equipment[4].getCount() - 1);
                        if (equipment[4].getCount() == 0) {
                           inventory.removeElement(equipment[4]);
                           equipment[4] = null;
                        }
                     } else {
                        GameCanvas.showMessage("请及时装备道具");
                     }
                  } else if (GameCanvas.key3Held) {
                     GameCanvas.key3Held = false;
                     if (equipment[3] != null) {
                        useItem((equipment[3]).itemId);
                        equipment[3].setCount(equipment[3].getCount() - 1);
                        if (equipment[3].getCount() == 0) {
                           inventory.removeElement(equipment[3]);
                           equipment[3] = null;
                        }
                     } else {
                        GameCanvas.showMessage("请及时装备道具");
                     }
                  }
                  // Reached when no fire press was taken and no branch above returned. A combo
                  // therefore needs its presses close together.
                  comboCount = 0;
               }

               // Save position before movement for collision rollback
               savePosition();
               if (GameCanvas.upHeld) {
                  facing = 0;
                  if (pose > 4) {
                     pose = 1;
                  }
                  pose = ++pose > 4 ? 1 : pose;
                  // posY stops at 0. When the hero comes within 160 px of the view's top, the
                  // camera scrolls by the same speed, its offset also stopping at 0, so in a
                  // 320-px view the hero stays near the middle.
                  posY = posY - speed < 0 ? 0 : posY - speed;
                  if (posY - camY < 160) {
                     camera.setOffsetY(camera.getOffsetY() - speed < 0 ? 0 : camera.getOffsetY() - speed);
                  }
                  // bottomBarShown is set once the hero is more than 94 px (70 + 24) above the
                  // map's bottom edge and cleared below that line; topBarShown is cleared within
                  // 20 px of the top. The canvas shows a bar while its flag is set.
                  if (!GameCanvas.bottomBarShown && posY < camera.getMapHeight() - 70 - 24) {
                     GameCanvas.bottomBarShown = true;
                  }
                  if (GameCanvas.topBarShown && posY < 20) {
                     GameCanvas.topBarShown = false;
                  }
               } else if (GameCanvas.downHeld) {
                  facing = 1;
                  if (pose < 5 || pose > 9) {
                     pose = 6;
                  }
                  pose = ++pose > 9 ? 6 : pose;
                  // The bottom stop keeps the 32-px sprite plus 8 px inside the map: on a 640-px
                  // map, posY stops at 600. The camera offset stops at map height - 320, the last
                  // full screen.
                  posY = posY + speed + height
                           + 8 > camera.getMapHeight() ? camera.getMapHeight() - height - 8 : posY + speed;
                  if (posY - camY > 160) {
                     camera.setOffsetY(camera.getOffsetY() + speed > maxY - 320 ? maxY - 320 : camera.getOffsetY() + speed);
                  }
                  if (GameCanvas.bottomBarShown && posY > camera.getMapHeight() - 70 - 24) {
                     GameCanvas.bottomBarShown = false;
                  }
                  if (!GameCanvas.topBarShown && posY > 20) {
                     GameCanvas.topBarShown = true;
                  }
               } else if (GameCanvas.leftHeld) {
                  facing = 2;
                  if (pose < 10 || pose > 14) {
                     pose = 11;
                  }
                  pose = ++pose > 14 ? 11 : pose;
                  posX = posX - speed < 0 ? 0 : posX - speed;
                  if (posX - camX < 120) {
                     camera.setOffsetX(camera.getOffsetX() - speed < 0 ? 0 : camera.getOffsetX() - speed);
                  }
               } else if (GameCanvas.rightHeld) {
                  facing = 3;
                  if (pose < 15 || pose > 19) {
                     pose = 16;
                  }
                  pose = ++pose > 19 ? 16 : pose;
                  // The right stop leaves width + 4 px: on a 480-px map, posX stops at 456. The
                  // camera offset stops at map width - 240.
                  posX = posX + speed + width
                           + 4 > camera.getMapWidth() ? camera.getMapWidth() - width - 4 : posX
                                    + speed;
                  if (posX - camX > 120) {
                     camera.setOffsetX(camera.getOffsetX() + speed > maxX - 240 ? maxX - 240 : camera.getOffsetX()
                              + speed);
                  }
               } else {
                  pose = facing * 5;
               }

               // ── Collision checks: any contact undoes the move ──
               boolean blocked = false;
               // Each obstacle test below uses the moved feet box. The first hit sets blocked, and
               // the rest of the chain is skipped.
               int listSize = monsterListHR.size();
               if (listSize > 0) {
                  for (int i = 0; i < listSize; i++) {
                     Actor monster = (Actor) monsterListHR.elementAt(i);
                     if (getBounds().overlaps(monster.getBounds())) {
                        blocked = true;
                        break;
                     }
                  }
               }
               if (!blocked) {
                  // Signs and NPCs start their scripts on contact
                  talk : if (GameCanvas.storyFlags[1] != 108) {
                     // During storyFlags[1] step 108, signs and NPCs are ignored entirely so the
                     // scripted walk can pass them.
                     listSize = signListHR.size();
                     if (listSize > 0) {
                        for (int i = 0; i < listSize; i++) {
                           GuildSign mapEvent = (GuildSign) signListHR.elementAt(i);
                           // Touching a sign blocks the step whether or not its script runs. The
                           // script starts only outside dialog.
                           if (getBounds().overlaps(mapEvent.getBounds())) {
                              if (!GameCanvas.inDialog) {
                                 switch (mapEvent.getKind()) {
                                    case -10 :
                                    case 8 :
                                       // Kinds -10 and 8 choose a script or a story step from the
                                       // current quest id. With no current quest, or an id other
                                       // than 4, 5, 7 or 8, they switch to screenState 22.
                                       if (currentTask != null && currentTask.getId() == 4) {
                                          game.showScript("-1.s", 5);
                                          break;
                                       }
                                       if (currentTask != null && currentTask.getId() == 5) {
                                          GameCanvas.tutorialMode = true;
                                          GameCanvas.storyFlags[1]++;
                                          break;
                                       }
                                       if (currentTask != null && currentTask.getId() == 7) {
                                          game.showScript("-1.s", 6);
                                          break;
                                       }
                                       if (currentTask != null && currentTask.getId() == 8) {
                                          GameCanvas.tutorialMode = true;
                                          GameCanvas.storyFlags[1]++;
                                          break;
                                       }
                                       GameCanvas.screenState = 22;
                                       break;
                                    case 0 :
                                       game.showScript("-3.s", 0);
                                       break;
                                    case 1 :
                                       game.showScript("-3.s", 1);
                                       break;
                                    case 3 :
                                       if (currentTask != null && currentTask.getId() == 0) {
                                          game.showScript("-1.s", 0);
                                          break;
                                       }
                                       game.showScript("-1.s", 2);
                                       break;
                                    case 7 :
                                       game.showScript("-2.s", 11);
                                       break;
                                    case 9 :
                                       if (currentTask != null && currentTask.getId() == 6) {
                                          game.showScript("-1.s", 7);
                                          break;
                                       }
                                       GameCanvas.screenState = 22;
                                       break;
                                    case 10 :
                                       game.showScript("-2.s", 9);
                                       break;
                                    case 11 :
                                       game.showScript("-2.s", 10);
                                       break;
                                    case 12 :
                                       game.showScript("-2.s", 7);
                                       break;
                                    case 13 : // Guild counter
                                       if (questIndex > 4) {
                                          GameCanvas.showMessage("暂时没有任务了");
                                       } else if (killCount < 0) {
                                          // killCount below 0 means no guild quest is held, so
                                          // screen 11 is opened to offer one.
                                          GameCanvas.screenState = 11;
                                       } else if (killCount < 20) {
                                          GameCanvas.showMessage("尚未完成任务");
                                       } else {
                                          // Reward player for completing quest
                                          GameCanvas.showMessage("获得奖励");
                                          // Quests 0 and 1 pay five stones of kinds 0 and 1.
                                          // Quests 2, 3 and 4 pay 200 + 1400 = 1600, 300 + 2700 =
                                          // 3000 and 500 + 4000 = 4500 gold.
                                          switch (questIndex) {
                                             case 0 : // 5x 神石
                                                addStones(0, 5);
                                                break;
                                             case 1 : // 5x 魔石
                                                addStones(1, 5);
                                                break;
                                             case 2 :
                                                addGold(200 + (questIndex * 700));
                                                break;
                                             case 3 :
                                                addGold(300 + (questIndex * 900));
                                                break;
                                             case 4 :
                                                addGold(500 + (questIndex * 1000));
                                                break;
                                             default :
                                                break;
                                          }
                                          // The reward closes the quest: the next index will be
                                          // offered, killCount returns to -1, and the guild Quest
                                          // at tasks index 0 is dropped.
                                          questIndex++;
                                          killCount = -1;
                                          tasks.removeElementAt(0);
                                       }
                                       break;
                                    case 14 :
                                       game.showScript("-2.s", 6);
                                       break;
                                    case 15 :
                                       game.showScript("-2.s", 8);
                                       break;
                                    case 16 :
                                       GameCanvas.screenState = 9;
                                       break;
                                    case 17 :
                                       game.showScript("-2.s", 5);
                                       break;
                                    case 18 :
                                       game.showScript("-2.s", 3);
                                       break;
                                    case 19 :
                                       game.showScript("-2.s", 4);
                                       break;
                                    case 20 :
                                       GameCanvas.showMessage("前方危险，小心怪物！");
                                       break;
                                    case 21 :
                                       GameCanvas.showMessage(
                                                "    向东：海沙村  向西：试炼洞窟2");
                                       break;
                                    case 22 :
                                       game.showScript("-2.s", 2);
                                       break;
                                    case 23 :
                                       GameCanvas.showMessage(
                                                "　向南：海军基地　");
                                       break;
                                    case 24 :
                                       game.showScript("-2.s", 12);
                                       break;
                                    case 25 :
                                       GameCanvas.showMessage(
                                                "　向东：海盗老巢　");
                                       break;
                                    case 26 :
                                       GameCanvas.showMessage(
                                                "  向北：火神魔窟   向东：斐杨村    向南：伊斯鲁德");
                                       break;
                                    case 27 :
                                       GameCanvas.showMessage(
                                                "   向北：斐杨平原   向东：狂蟒森林");
                                       break;
                                    case 28 :
                                       game.showScript("-2.s", 14);
                                       break;
                                    case 29 :
                                       game.showScript("-2.s", 15);
                                       break;
                                    case 31 :
                                       game.showScript("-2.s", 16);
                                       break;
                                    case 32 :
                                       game.showScript("-2.s", 17);
                                       break;
                                    case 33 :
                                       game.showScript("-2.s", 18);
                                       break;
                                    case 34 :
                                       game.showScript("-2.s", 19);
                                       break;
                                    default :
                                       break;
                                 }
                              }
                              blocked = true;
                              break talk;
                           }
                        }
                     }
                     listSize = npcList.size();
                     if (listSize > 0) {
                        for (int i = 0; i < listSize; i++) {
                           Actor npc = (Npc) npcList.elementAt(i);
                           // Only NPCs whose canAct() is true react, and type 2 stops responding
                           // once storyFlags[0] reaches 128. Contact blocks the move either way.
                           if (npc.canAct() && getBounds().overlaps(npc.getBounds())) {
                              switch (npc.getType()) {
                                 case 2 :
                                    if (GameCanvas.storyFlags[0] < 128) {
                                       game.showScript("-1.s", 1);
                                    }
                                    break;
                                 case 4 :
                                    game.showScript("-1.s", 4);
                                    break;
                                 case 30 :
                                    game.showScript("-2.s", 13);
                                    break;
                                 default :
                                    break;
                              }
                              blocked = true;
                              break talk;
                           }
                        }
                     }
                  }
                  // A tile hit under the feet box skips this whole block and falls to the
                  // rollback, as does any earlier block.
                  if (!blocked && !getBounds().hitsTile(tileMapHR)) {
                     // Check hero-to-prop collision
                     listSize = propListHR.size();
                     if (listSize > 0) {
                        for (int i = 0; i < listSize; i++) {
                           Prop obstacle = (Prop) propListHR.elementAt(i);
                           if (getBounds().overlaps(obstacle.getBounds())) {
                              blocked = true;
                              break;
                           }
                        }
                     }
                     if (!blocked) {
                        // Check map triggers
                        listSize = boxList.size();
                        if (listSize > 0) {
                           for (int i = 0; i < listSize; i++) {
                              TreasureBox trigger = (TreasureBox) boxList.elementAt(i);
                              if (getBounds().overlaps(trigger.getBounds())) {
                                 // Only triggers of the current map count
                                 if (trigger.getMapId() == camera.mapId) {
                                    // Each trigger fires once: it is marked done and afterwards
                                    // blocks like a wall. Nothing fires while GameCanvas.bossBattle
                                    // is set.
                                    if (!trigger.isDone() && !GameCanvas.bossBattle) {
                                       // Kind 0 gives three of item 7, jumps storyFlags[0] to 105
                                       // and clears storyFlags[3]. Kind 1 gives three of item 8.
                                       // Kind 2 sets a camera flag and starts tutorial mode.
                                       switch (trigger.getKind()) {
                                          case 0 :
                                             addItem(new Gear(7), 3);
                                             GameCanvas.tutorialMode = true;
                                             camera.boxOpenedA = true;
                                             currentTask = null;
                                             currentTask = new Quest(10, "试炼任务",
                                                      "任务完成，去见村长");
                                             GameCanvas.showMessage("    获得试炼之证     获得藏宝图");
                                             GameCanvas.clearKeys();
                                             GameCanvas.storyFlags[0] = 105;
                                             GameCanvas.storyFlags[3] = 0;
                                             break;
                                          case 1 :
                                             addItem(new Gear(8), 3);
                                             GameCanvas.showMessage("获得花露水");
                                             break;
                                          case 2 :
                                             camera.boxOpenedB = true;
                                             GameCanvas.showMessage("获得藏宝图的一角");
                                             GameCanvas.clearKeys();
                                             GameCanvas.tutorialMode = true;
                                             break;
                                          default :
                                             break;
                                       }
                                       trigger.setDone(true);
                                    }
                                    blocked = true;
                                 }
                                 // The first overlapping trigger ends the scan even when it
                                 // belongs to another map, and in that case the move stands.
                                 break;
                              }
                           }
                        }
                        if (!blocked) {
                           // Nothing in the way: keep the new position
                           break;
                        }
                     }
                  }
               }

               // Rollback runs on every blocked move. camera.restoreOffset() is added only when the camera
               // started this frame away from both edges of the axis moved on.
               switch (facing) {
                  case 0 :
                  case 1 :
                     if (camY != 0 && camY != camera.getMapHeight() - 320) {
                        camera.restoreOffset();
                        restorePosition();
                        break;
                     }
                     restorePosition();
                     break;
                  case 2 :
                  case 3 :
                     if (camX != 0 && camX != camera.getMapWidth() - 240) {
                        camera.restoreOffset();
                        restorePosition();
                        break;
                     }
                     restorePosition();
                     break;
                  default :
                     break;
               }
               break;
            }
            case 2 : // Melee attack animation
            {
               // The pose advances only on odd animFrame values. From facing * 3 it needs two
               // advances to reach the hit pose and a third to finish.
               if (GameCanvas.animFrame % 2 > 0) {
                  pose++;
                  // Combo chain: increment counter and check for max combo
                  if (GameCanvas.fireHeld) {
                     comboCount++;
                     GameCanvas.fireHeld = false;
                     if (comboCount > 2) {
                        setState((byte) 14);
                        return;
                     }
                  }

                  // Deal damage on the hit frame
                  if (pose == (facing + 1) * 3 - 1) {
                     castSkillAttack(camera, monsterListHR, crawlerList);
                  }
                  if (pose > (facing + 1) * 3 - 1) {
                     setState((byte) 0);
                     return;
                  }
               }
               break;
            }
            case 3 : // Charging
               if (GameCanvas.animFrame % 2 == 0) {
                  pose = ++pose > 1 ? 0 : pose;
               }
               // Once fireLatched is no longer set, the charge ends, and the hero faces down and
               // returns to idle. tickTimers clears the latch both when a charge is released and
               // when payment fails.
               if (!GameCanvas.fireLatched) {
                  facing = 1;
                  setState((byte) 0);
                  return;
               }
               break;
            case 4 : // Hit stun
               pauseTimer--;
               if (pauseTimer == 0) {
                  setState((byte) 0);
               }
               break;
            case 6 :
               if (GameCanvas.animFrame % 2 == 0) {
                  pose++;
               }
               if (pose > 1) {
                  setState((byte) 0);
                  return;
               }
               break;
            case 7 :
               if (GameCanvas.animFrame % 2 == 0) {
                  camera.setShake(2);
                  pose++;
                  // Animation complete → back to idle
                  if (pose > 6) {
                     facing = 1;
                     setState((byte) 0);
                     return;
                  }
                  // Mode 2 release. At pose 3, four bolts leave along the even directionOffsets
                  // rows at double speed. At pose 5, four leave along the odd rows with double
                  // damage. Example with skills[11] at 2 and magicPower 16: 32, then 64, each plus
                  // the random part, with range 17.
                  int range = skills[11].getLevel() + 15;
                  if (pose == 3) {
                     int damage = skills[11].getLevel() * magicPower
                              + Draw.random(magicPower >> 2, false);
                     Image burstImage = Draw.loadImage("/hero/feilong");
                     for (int i = 0; i < 4; i++) {
                        effectListHR.addElement(new Effect(burstImage, posX - 10, posY - 15,
                                 GameData.directionOffsets[i << 1][0] << 1,
                                 GameData.directionOffsets[i << 1][1] << 1, 0, damage, 9, range));
                     }
                     break;
                  }
                  if (pose == 5) {
                     int damage = (skills[11].getLevel() * magicPower << 1)
                              + Draw.random(magicPower >> 2, false);
                     Image burstImage = Draw.loadImage("/hero/feilong");
                     for (int i = 0; i < 4; i++) {
                        effectListHR.addElement(new Effect(burstImage, posX - 10, posY - 15,
                                 GameData.directionOffsets[(i << 1) + 1][0],
                                 GameData.directionOffsets[(i << 1) + 1][1], 0, damage, 9, range));
                     }
                  }
               }
               break;
            case 8 : // Special cast frame
               // Each advance both hits and moves the pose. From facing * 6 it hits at +0, +1, +2
               // and +3 and ends after the fourth hit, so the key 7 skill strikes four times, once
               // every other frame.
               if (GameCanvas.animFrame % 2 > 0) {
                  castSkillAttack(camera, monsterListHR, crawlerList);
                  pose++;
                  if (pose > facing * 6 + 3) {
                     setState((byte) 0);
                  }
               }
               break;
            case 9 : // Projectile cast
            {
               // The range reads skills[11] while the damage reads skills[9]: skills[11] at 1
               // gives range 17. setState(9) starts at facing * 3 and the pose rises every frame,
               // so the shots leave on the third frame and the state ends in that same frame.
               int projectileRange = (skills[11].getLevel() << 1) + 15;
               byte projectileLevel = skills[9].getLevel();
               if (projectileLevel < 18) {
                  if (pose == facing * 3 + 2) {
                     // Example: level 4 with magicPower 16 gives 10 + 4 × 2 = 18 per projectile.
                     // From level 18, the pair is tinted and deals double.
                     int projectileDamage = 10 + skills[9].getLevel() * (magicPower >> 3);
                     // Basic directional projectiles
                     switch (facing) {
                        case 0 :
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX - 20, posY - 16, 0, -4, 0, projectileDamage, 5, projectileRange));
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX + 4, posY - 16, 0, -4, 0, projectileDamage, 5, projectileRange));
                           break;
                        case 1 :
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX - 20, posY + 24, 0, 4, 0, projectileDamage, 5, projectileRange));
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX + 4, posY + 24, 0, 4, 0, projectileDamage, 5, projectileRange));
                           break;
                        case 2 :
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX - 24, posY - 12, -4, 0, 0, projectileDamage, 5, projectileRange));
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX - 24, posY + 12, -4, 0, 0, projectileDamage, 5, projectileRange));
                           break;
                        case 3 :
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX + 16, posY - 12, 4, 0, 0, projectileDamage, 5, projectileRange));
                           effectListHR.addElement(
                                    new Effect(dragonImage, posX + 16, posY + 12, 4, 0, 0, projectileDamage, 5, projectileRange));
                           break;
                        default :
                           break;
                     }
                  }
               } else if (pose == facing * 3 + 2) {
                  // Upgraded — double strength, tinted projectile
                  int projectileDamage = 10 + skills[9].getLevel() * (magicPower >> 3);
                  Image tintedImage = Draw.recolor(dragonImage, GameData.colorPalettes[0],
                           GameData.colorPalettes[1]);
                  switch (facing) {
                     case 0 :
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX - 20, posY - 16, 0, -4, 0, projectileDamage << 1, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX + 4, posY - 16, 0, -4, 0, projectileDamage << 1, 5, projectileRange));
                        break;
                     case 1 :
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX - 20, posY + 24, 0, 4, 0, projectileDamage << 1, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX + 4, posY + 24, 0, 4, 0, projectileDamage << 1, 5, projectileRange));
                        break;
                     case 2 :
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX - 24, posY - 12, -4, 0, 0, projectileDamage << 1, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX - 24, posY + 12, -4, 0, 0, projectileDamage << 1, 5, projectileRange));
                        break;
                     case 3 :
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX + 16, posY - 12, 4, 0, 0, projectileDamage << 1, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(tintedImage, posX + 16, posY + 12, 4, 0, 0, projectileDamage << 1, 5, projectileRange));
                        break;
                     default :
                        break;
                  }
               }
               // Two extra diagonal projectiles above level 6
               if (projectileLevel > 6 && pose == facing * 3 + 2) {
                  int projectileDamage = 10 + skills[9].getLevel() * (magicPower >> 3);
                  Image diagonalImage;
                  // Level 5+ uses colored image
                  if (skills[9].getLevel() > 4) {
                     diagonalImage = Draw.recolor(dragonImage, GameData.colorPalettes[0],
                              GameData.colorPalettes[1]);
                  } else {
                     diagonalImage = Draw.loadImage("/hero/feilong");
                  }
                  switch (facing) {
                     case 0 :
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX - 28, posY - 16, -2, -4, 0, projectileDamage, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX + 12, posY - 16, 2, -4, 0, projectileDamage, 5, projectileRange));
                        break;
                     case 1 :
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX - 28, posY + 24, -2, 4, 0, projectileDamage, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX + 12, posY + 24, 2, 4, 0, projectileDamage, 5, projectileRange));
                        break;
                     case 2 :
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX - 24, posY - 20, -4, -2, 0, projectileDamage, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX - 24, posY + 20, -4, 2, 0, projectileDamage, 5, projectileRange));
                        break;
                     case 3 :
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX + 16, posY - 20, 4, -2, 0, projectileDamage, 5, projectileRange));
                        effectListHR.addElement(
                                 new Effect(diagonalImage, posX + 16, posY + 20, 4, 2, 0, projectileDamage, 5, projectileRange));
                        break;
                     default :
                        break;
                  }
               }
               pose++;
               if (pose > facing * 3 + 2) {
                  setState((byte) 0);
               }
               break;
            }
            case 12 : // Ice rain
               if (GameCanvas.animFrame % 2 == 0) {
                  camera.setShake(2);
                  pose++;
                  if (pose > 6) {
                     facing = 1;
                     // castSkillAttack picks its hitbox from state, so it has to run before
                     // setState(0). Here state 12 gives the screen-wide box with tag -2.
                     castSkillAttack(camera, monsterListHR, crawlerList);
                     setState((byte) 0);
                     return;
                  }
                  switch (pose) {
                     case 3 :
                     case 4 :
                     case 5 : {
                        // Poses 3 to 5 each add five ice effects at random spots across the view,
                        // starting above the camera's top edge.
                        Image iceImage = Draw.loadImage("/hero/ice");
                        for (int i = 0; i < 5; i++) {
                           effectListHR.addElement(
                                    new Effect(iceImage, camX + 50 + Draw.random(220, true),
                                             camY - Draw.random(320, true), 7));
                        }
                        break;
                     }
                     default :
                        break;
                  }
               }
               break;
            case 13 : // Screen-wide strike
               if (GameCanvas.animFrame % 2 == 0) {
                  camera.setShake(2);
                  pose++;
                  if (pose > 6) {
                     facing = 1;
                     // As in state 12, the hit comes before setState(0). State 13 gives tag -3.
                     castSkillAttack(camera, monsterListHR, crawlerList);
                     setState((byte) 0);
                     return;
                  }
                  if (pose == 5) {
                     // Twelve effects with no damage, three in each quarter of the view. The
                     // damage comes from the castSkillAttack call when the pose passes 6.
                     Image imgThunder = Draw.loadImage("/hero/feilong");
                     for (int l = 0; l < 3; l++) {
                        effectListHR.addElement(
                                 new Effect(imgThunder, camX + Draw.random(80, true),
                                          camY + Draw.random(100, true), 0, 0, 0, 0, 8, 20));
                     }
                     for (int l = 0; l < 3; l++) {
                        effectListHR.addElement(
                                 new Effect(imgThunder, camX + 120 + Draw.random(80, true),
                                          camY + Draw.random(100, true), 0, 0, 0, 0, 8, 20));
                     }
                     for (int l = 0; l < 3; l++) {
                        effectListHR.addElement(new Effect(imgThunder,
                                 camX + Draw.random(80, true),
                                 camY + 160 - 30 + Draw.random(160, true), 0, 0, 0, 0, 8, 20));
                     }
                     for (int l = 0; l < 3; l++) {
                        effectListHR.addElement(new Effect(imgThunder,
                                 camX + 120 + Draw.random(80, true),
                                 camY + 160 - 30 + Draw.random(160, true), 0, 0, 0, 0, 8, 20));
                     }
                  }
               }
               break;
            case 14 : // Combo chain
               // The pose rises every frame and wraps from facing * 3 + 3 back to facing * 3, so
               // one hit lands every third frame. A comboCount of 3 gives three hits before it
               // reaches 0.
               pose++;
               if (pose == (facing + 1) * 3 - 1) {
                  comboCount--;
                  castSkillAttack(camera, monsterListHR, crawlerList);
               }
               if (pose > (facing + 1) * 3 - 1) {
                  pose = facing * 3;
               }
               if (comboCount == 0) {
                  setState((byte) 0);
                  return;
               }
               break;
            default :
               break;
         }
      }

      // Speed returns to normal once the hit timer runs out
      int speedBuffTimer = getHitTimer();
      if (speedBuffTimer > 0) {
         speedBuffTimer--;
         setHitTimer(speedBuffTimer);
         // Returning keeps the current speed. Early returns elsewhere in update also skip this
         // countdown for their frame.
         return;
      }
      speed = 6;
   }

   /**
    * Handles charged skills (holding 5) and counts down skill cooldowns.
    */
   private void tickTimers() {
      // Charging needs the fire latch, no dialog, and the current mode's skill learned. An
      // unlearned skill returns here, before the cooldowns below are counted.
      if (GameCanvas.fireLatched && !GameCanvas.inDialog) {
         switch (mode) {
            case 0 :
               if (skills[4].getLevel() == 0) {
                  return;
               }
               break;
            case 1 :
               if (skills[5].getLevel() == 0) {
                  return;
               }
               break;
            case 2 :
               if (skills[11].getLevel() == 0) {
                  return;
               }
               break;
            default :
               break;
         }
         // Example without skills[2]: chargeTime reaches 11 on the 11th frame, mana is paid and
         // state 3 starts, then at 21 the mode's release state starts. With skills[2], every third
         // frame adds 2, so both marks come sooner.
         chargeTime++;
         if (skills[2].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
            chargeTime++;
         }
         // state != 3 stops the cost from being paid again on the later frames of the same charge.
         if (chargeTime > 10 && state != 3) {
            switch (mode) {
               case 0 : {
                  int mpCost = skills[4].getCost();
                  if (mana < mpCost) {
                     // A failed payment cancels both the charge and the latch, so the following
                     // frames take the else branch and keep chargeTime at 0 until the latch is set
                     // again.
                     GameCanvas.showMessage("没有足够的魔力！");
                     chargeTime = 0;
                     GameCanvas.fireLatched = false;
                     return;
                  }
                  mana -= mpCost;
                  break;
               }
               case 1 : {
                  int mpCost = skills[5].getCost();
                  if (mana < mpCost) {
                     GameCanvas.showMessage("没有足够的魔力！");
                     chargeTime = 0;
                     GameCanvas.fireLatched = false;
                     return;
                  }
                  mana -= mpCost;
                  break;
               }
               case 2 : {
                  int mpCost = skills[11].getCost();
                  if (mana < mpCost) {
                     GameCanvas.showMessage("没有足够的魔力！");
                     chargeTime = 0;
                     GameCanvas.fireLatched = false;
                     return;
                  }
                  mana -= mpCost;
                  break;
               }
               default :
                  break;
            }
            setState((byte) 3);
         }
         // Mode 0 releases into ice rain (12), mode 1 into the screen-wide strike (13), and mode 2
         // into the burst (7).
         if (chargeTime > 20) {
            chargeTime = 0;
            GameCanvas.fireLatched = false;
            switch (mode) {
               case 0 :
                  setState((byte) 12);
                  return;
               case 1 :
                  setState((byte) 13);
                  return;
               case 2 :
                  setState((byte) 7);
                  return;
               default :
                  break;
            }
         }
      } else {
         // Releasing 5 or entering dialog loses whatever charge was built.
         chargeTime = 0;
      }
      // Cooldowns start at 15 frames. With skills[3] learned, they lose an extra point every third
      // frame. A press during the cooldown shows a message and the key flag is cleared, so it does
      // not fire when the cooldown ends.
      if (skill8Timer > 0) {
         if (GameCanvas.key7Held) {
            GameCanvas.showMessage("还没有准备好！");
         }
         skill8Timer--;
         // The extra decrement runs only while the timer is still positive, so the timer stops at
         // 0.
         if (skill8Timer > 0 && skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
            skill8Timer--;
         }
         GameCanvas.key7Held = false;
      }
      if (skill9Timer > 0) {
         if (GameCanvas.key9Held) {
            GameCanvas.showMessage("还没有准备好！");
         }
         skill9Timer--;
         if (skill9Timer > 0 && skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
            skill9Timer--;
         }
         GameCanvas.key9Held = false;
      }
      if (skill7Timer > 0) {
         if (GameCanvas.starHeld) {
            GameCanvas.showMessage("还没有准备好！");
         }
         skill7Timer--;
         if (skill7Timer > 0 && skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
            skill7Timer--;
         }
         GameCanvas.starHeld = false;
      }
      if (skill6Timer > 0) {
         if (GameCanvas.hashHeld) {
            GameCanvas.showMessage("还没有准备好！");
         }
         skill6Timer--;
         if (skill6Timer > 0 && skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
            skill6Timer--;
         }
         GameCanvas.hashHeld = false;
      }
   }

   /**
    * Checks the attack hitbox against all enemies and applies damage.
    * 
    * @param camera        active camera (for screen-wide skills)
    * @param monsterListHR     main enemy list
    * @param crawlerList     secondary enemy list
    */
   private void castSkillAttack(Camera camera, Vector monsterListHR, Vector crawlerList) {
      // Called from states 2, 8, 12, 13 and 14. state chooses both the area and the damage
      // formula, and effectLevel stays 0 for melee. After the switch, Draw.random receives a
      // quarter of the base, such as 37 for a base of 150.
      byte effectLevel = 0;
      int listSize = monsterListHR.size();
      Rect rContact = null;

      // Determine damage and hitbox based on current attack state
      int damageBase;
      if (GameCanvas.tutorialMode) {
         // Tutorial mode forces a fixed large damage for scripted fights
         damageBase = 1000;
      } else {
         damageBase = this.attack;
      }

      switch (state) {
         case 2 :
         case 14 :
            // Basic melee attack — 32×(10 + level×8) hitbox
            rContact = setSkillArea(32, 10 + (skills[10].getLevel() << 3));
            // Boost: +25% per boost skill level
            if (boostTimer > 0) {
               // Example: attack 100 with skills[6] at 2 gives 100 + 200 / 4 = 150 before the
               // random part.
               damageBase += (skills[6].getLevel() * damageBase) >> 2;
            }
            break;
         case 8 :
            // Special attack — (42 + level×2)×24 hitbox
            effectLevel = skills[8].getLevel();
            // 42 + 2 × level deep and 24 across. Example: magicPower 16 at level 3 deals 48 before
            // the random part.
            rContact = setSkillArea(24, 42 + (effectLevel << 1));
            damageBase = magicPower * effectLevel;
            break;
         case 12 :
            // Screen-wide skill, tag -2
            effectLevel = skills[4].getLevel();
            // The shared screenArea is moved and re-tagged on each call, so states 12 and 13 can
            // both use it.
            this.screenArea.setPosX(camera.getOffsetX());
            this.screenArea.setPosY(camera.getOffsetY());
            rContact = this.screenArea;
            rContact.tag = -2;
            damageBase = magicPower * effectLevel;
            break;
         case 13 :
            // Screen-wide skill, tag -3
            effectLevel = skills[5].getLevel();
            this.screenArea.setPosX(camera.getOffsetX());
            this.screenArea.setPosY(camera.getOffsetY());
            rContact = this.screenArea;
            rContact.tag = -3;
            damageBase = magicPower * effectLevel;
            break;
         default :
            break;
      }

      // Add up to 25% random damage
      damageBase += Draw.random((damageBase >> 2), false);

      // ── Primary enemy list ──
      if (listSize > 0) {
         for (int i = 0; i < listSize; i++) {
            Actor target = (Actor) monsterListHR.elementAt(i);
            // Targets in state 5 are skipped. Every other target inside the area is put into state
            // 4 and shows a damage popup before taking damage.
            if (rContact.overlaps(target.getBounds()) && target.getState() != 5) {
               // Kind 7 cannot be hurt while idle outside the tutorial
               if (!GameCanvas.tutorialMode && target.getType() == 7
                        && target.getState() == 0) {
                  GameCanvas.showMessage("对方为无敌状态");
                  continue;
               }
               switch (rContact.tag) {
                  case -3 :
                     target.setState((byte) 4);
                     target.startDamagePopup();
                     target.takeDamage(this, damageBase);
                     // effectLevel + 20 << 2 means (effectLevel + 20) × 4 because + binds tighter
                     // than <<: level 3 gives 92 frames. Tag -3 sets the status timer and tag -2
                     // the hit timer.
                     target.setStatusTimer(effectLevel + 20 << 2);
                     break;
                  case -2 :
                     target.setState((byte) 4);
                     target.startDamagePopup();
                     target.takeDamage(this, damageBase);
                     target.setHitTimer(effectLevel + 20 << 2);
                     break;
                  default : // Standard damage
                     target.setState((byte) 4);
                     target.startDamagePopup();
                     target.takeDamage(this, damageBase);
                     break;
               }
            }
         }
      }

      // ── Secondary enemy list ──
      listSize = crawlerList.size();
      if (listSize > 0) {
         for (int i = 0; i < listSize; i++) {
            // The second list gets the same three treatments, but without the kind 7
            // invulnerability check.
            Actor target = (Crawler) crawlerList.elementAt(i);
            if (rContact.overlaps(target.getBounds()) && target.getState() != 5) {
               switch (rContact.tag) {
                  case -3 :
                     target.setState((byte) 4);
                     target.startDamagePopup();
                     target.takeDamage(this, damageBase);
                     target.setStatusTimer(effectLevel + 20 << 2);
                     break;
                  case -2 :
                     target.setState((byte) 4);
                     target.startDamagePopup();
                     target.takeDamage(this, damageBase);
                     target.setHitTimer(effectLevel + 20 << 2);
                     break;
                  default : // Standard damage
                     target.setState((byte) 4);
                     target.startDamagePopup();
                     target.takeDamage(this, damageBase);
                     break;
               }
            }
         }
      }
   }

   /**
    * Sets up the skill hitbox relative to the hero's facing direction.
    * 
    * @param areaWidth  width of the hitbox (perpendicular to facing)
    * @param areaHeight height of the hitbox (depth in facing direction)
    * @return configured skill hitbox rectangle
    */
   private Rect setSkillArea(int areaWidth, int areaHeight) {
      // areaWidth runs across the facing and areaHeight along it, and for left and right they
      // become height and width. Example, depth 10 facing right: x posX + 20, y posY - 4, 10 wide,
      // 32 tall. Facing left, the box starts at posX - 10 and is 7 wide.
      switch (this.facing) {
         case 0 :
            if (state == 8) {
               skillHitbox.setPosX(posX - 5);
               skillHitbox.setPosY(posY - areaHeight);
               skillHitbox.setHeight(areaHeight);
               skillHitbox.setWidth(areaWidth);
               break;
            }
            skillHitbox.setPosX(posX - 5);
            skillHitbox.setPosY(posY - areaHeight);
            skillHitbox.setHeight(areaHeight);
            skillHitbox.setWidth(areaWidth);
            break;
         case 1 :
            skillHitbox.setPosX(posX - 6);
            skillHitbox.setPosY(posY + 25);
            skillHitbox.setHeight(areaHeight);
            skillHitbox.setWidth(areaWidth);
            break;
         case 2 :
            skillHitbox.setPosX(posX - areaHeight);
            skillHitbox.setPosY(posY - 4);
            skillHitbox.setHeight(areaWidth);
            skillHitbox.setWidth(areaHeight - 3);
            break;
         case 3 :
            skillHitbox.setPosX(posX + 20);
            skillHitbox.setPosY(posY - 4);
            skillHitbox.setHeight(areaWidth);
            skillHitbox.setWidth(areaHeight);
            break;
         default :
            break;
      }
      return skillHitbox;
   }

   // ─────────────────────────────────────────
   // Drawing
   // ─────────────────────────────────────────

   public static void drawCursor(Graphics g, Image spriteSheet, Image tipImage, int x, int y,
            int cursorAnim) {
      // Draws a pair of markers that move toward and away from each other as cursorAnim changes.
      // Callers pass 3 to hold them still while a menu is open. The second marker is rotated 180
      // degrees.
      g.drawImage(tipImage, x + 3, y - 5, 0);
      g.drawImage(spriteSheet, x + 2 + cursorAnim, y, 0);
      g.drawRegion(spriteSheet, 0, 0, 8, 11, Sprite.TRANS_ROT180, x + (21 - cursorAnim), y, 0);
   }

   /**
    * Draws the task screen. With no quest at all it shows a single line of text. Otherwise it
    * draws a row of icons, the selected quest's text and the cursor, then the menu and
    * confirmation box on top when open.
    */
   public final void drawTaskList(Graphics g, Image iconH, Image spriteSheet, Image tipImage,
            byte cursorAnim) {
      int taskCount = tasks.size();
      if (currentTask == null && taskCount == 0) {
         Draw.drawText(g, "没有任务可做", 38, 184);
         return;
      }

      // Status indicator icons
      if (currentTask != null) {
         // The current quest's icon sits at x 47 and queued task i at 66 + 19 × i. The cursor x,
         // 58 + 19 × selectedTask, lands 8 px left of the chosen icon, and -1 gives 39 for the
         // current quest.
         Draw.drawRegion(g, iconH, 47, 116, 0, 0, 14, 12);
      }
      for (int i = 0; i < taskCount; i++) {
         Draw.drawRegion(g, iconH, 34 + i * 19 + 32, 116, 14, 0, 14, 12);
      }

      // Show detail of selected task (selectedTask < 0 = current, else queued index)
      if (selectedTask < 0) {
         currentTask.draw(g);
      } else {
         ((Quest) tasks.elementAt(selectedTask)).draw(g);
         // Queued tasks also show the guild kill count, or a done line from 20 kills on.
         if (killCount < 20) {
            Draw.drawText(g, new StringBuffer("杀怪：").append(killCount).toString(), 8, 234);
         } else {
            Draw.drawText(g, "完成", 8, 239);
         }
      }

      // Task select cursor
      if (!menuOpen) {
         drawCursor(g, spriteSheet, tipImage, 26 + selectedTask * 19 + 32, 116,
                  cursorAnim);
      } else {
         // A one-line box is lineHeight + 10 tall. Labels are centred in the 70-px box by half of
         // 70 minus their width, for example (70 - 3 × charWidth) / 2 for three characters.
         int charH = GameData.lineHeight + 10;
         drawCursor(g, spriteSheet, tipImage, 26 + selectedTask * 19 + 32, 116,
                  3);
         Draw.drawBox(g, 42, 151, 70, charH);
         Draw
                  .drawTextColored(g, "返　回",
                           10 + (70 - GameData.charWidth * 3 >> 1) + 32, 156,
                           6316128, 16768815, 0);
         // The second option appears only for queued tasks. The current quest's menu has just the
         // first box.
         if (selectedTask > -1) {
            Draw.drawBox(g, 42, 181, 70, charH);
            Draw.drawTextColored(g, "放弃任务",
                     10 + (70 - (GameData.charWidth << 2) >> 1) + 32, 186, 6316128,
                     16768815, 0);
         }
         // The two markers bracket row menuCursor: row 0 at y 159 and row 1 at 189, 8 px below the
         // box tops at 151 and 181.
         g.drawImage(tipImage, cursorAnim + 8 + 32,
                  159 + menuCursor * 30, 0);
         g.drawRegion(tipImage, 0, 0, 8, 11, Sprite.TRANS_MIRROR,
                  75 - cursorAnim + 32, 159 + menuCursor * 30, 0);
      }
      if (confirmOpen) {
         drawConfirmBox(g, tipImage, false);
      }
   }

   /**
    * Shared by both screens. The marker starts at y 193 and moves 20 px per confirmCursor row.
    */
   private void drawConfirmBox(Graphics g, Image tipImage, boolean isSellMenu) {
      Draw.drawBox(g, 2, 160, 236, 156);
      if (isSellMenu) {
         Draw.drawText(g, "确认卖出？", 5, 170);
      } else {
         Draw.drawText(g, "确认放弃？", 5, 170);
      }
      Draw.drawText(g, "是", 1, 190);
      Draw.drawText(g, "否", 1, 210);
      g.drawImage(tipImage, 100, 193 + confirmCursor * 20, 0);
   }

   /**
    * Clears both menu levels and both cursors, so the next menu opens on its first row.
    */
   public final void closeMenu() {
      menuOpen = confirmOpen = false;
      menuCursor = confirmCursor = 0;
   }

   /**
    * Layers are checked from the top: the confirmation first, then the menu, then task selection.
    * Every path ends by clearing the keys, so one press acts once.
    */
   public final void handleTaskInput() {
      int taskCount = tasks.size();
      if (taskCount == 0 && currentTask == null) {
         return;
      }
      if (confirmOpen) {
         if (GameCanvas.upHeld) {
            confirmCursor--;
            if (confirmCursor < 0) {
               confirmCursor = 1;
            }
         } else if (GameCanvas.downHeld) {
            confirmCursor++;
            if (confirmCursor > 1) {
               confirmCursor = 0;
            }
         } else if (GameCanvas.fireHeld) {
            switch (confirmCursor) {
               case 0 : // Confirm discard
                  // selectedTask-- moves the selection back after the removal. Removing the only
                  // queued task ends with selectedTask at -1.
                  tasks.removeElementAt(selectedTask--);
                  // Guild progress goes with the task, so the counter offers a new quest next
                  // time.
                  killCount = -1;
                  break;
               case 1 : // Cancel
                  break;
            }
            closeMenu();
            if (tasks.size() == 0) {
               selectedTask = -1;
            }
         }
         GameCanvas.clearKeys();
         return;
      }

      if (!menuOpen) {
         // Without a current quest the selection wraps over 0 to taskCount - 1. With one, -1 for
         // the current quest is part of the cycle.
         if (currentTask == null) {
            if (GameCanvas.leftHeld) {
               selectedTask--;
               if (selectedTask < 0) {
                  selectedTask = taskCount - 1;
               }
            } else if (GameCanvas.rightHeld) {
               selectedTask++;
               if (selectedTask > taskCount - 1) {
                  selectedTask = 0;
               }
            } else if (GameCanvas.fireHeld) {
               menuOpen = true;
            }
         } else {
            if (GameCanvas.leftHeld) {
               selectedTask--;
               if (selectedTask < -1) {
                  selectedTask = taskCount - 1;
               }
            } else if (GameCanvas.rightHeld) {
               selectedTask++;
               if (selectedTask > taskCount - 1) {
                  selectedTask = -1;
               }
            } else if (GameCanvas.fireHeld) {
               menuOpen = true;
            }
         }
      } else {
         switch (selectedTask) {
            case -1 : // Current quest has no discard
               // The current quest's menu only closes, and menuCursor is left as it was.
               if (GameCanvas.fireHeld) {
                  menuOpen = false;
               }
               break;
            default :
               if (GameCanvas.upHeld) {
                  menuCursor--;
                  if (menuCursor < 0) {
                     menuCursor = 1;
                  }
               } else if (GameCanvas.downHeld) {
                  menuCursor++;
                  if (menuCursor > 1) {
                     menuCursor = 0;
                  }
               } else if (GameCanvas.fireHeld) {
                  switch (menuCursor) {
                     case 0 : // Close menu
                        closeMenu();
                        break;
                     case 1 : // Open discard confirmation
                        confirmOpen = true;
                        break;
                  }
               }
               break;
         }
      }
      GameCanvas.clearKeys();
   }

   /**
    * Draws the option boxes for the item under inventoryCursor: three for regular items and two
    * for treasure chests, id 9. The boxes start at y 220 in 30-px steps, and the markers at 228 +
    * 30 × menuCursor sit inside them.
    */
   private void drawEquipMenu(Graphics g, Image tipImage, byte cursorAnim) {
      Gear selectedGear = (Gear) inventory.elementAt(inventoryCursor);
      int textOffsetX = 10 + (70 - (GameData.charWidth * 3) >> 1);
      int boxH = GameData.lineHeight + 10;
      switch (selectedGear.itemId) {
         default : // Regular equipment
            for (int i = 0; i < 3; i++) {
               Draw.drawBox(g, 10, 220 + i * 30, 70, boxH);
               Draw.drawTextColored(g, equipOptions[i], textOffsetX,
                        220 + i * 30 + 5, 6316128, 16768815, 0);
            }
            break;
         case 9 : // Treasure chest — open or back
            for (int i = 0; i < 2; i++) {
               Draw.drawBox(g, 10, 220 + i * 30, 70, boxH);
               Draw.drawTextColored(g, treasureOptions[i], textOffsetX,
                        220 + i * 30 + 5, 6316128, 16768815, 0);
            }
            break;
      }
      g.drawImage(tipImage, 8 + cursorAnim,
               228 + menuCursor * 30, 0);
      g.drawRegion(tipImage, 0, 0, 8, 11, Sprite.TRANS_MIRROR, 75 - cursorAnim,
               228 + menuCursor * 30, 0);
   }

   /**
    * Draws nothing while Camera.checkKey0() is true. Otherwise it shows nine of the 30 cells as a
    * 3 × 3 page chosen from inventoryCursor, the selected item's name and description, the
    * equipped slots, and any open menu or sell box.
    */
   public final void drawInventory(Graphics g, Image listSheet, Image spriteSheet, Image[] itemIcons,
            Image tip, Image spriteTip, byte cursorAnim) {
      if (Camera.checkKey0()) {
         return;
      }
      int itemCount = inventory.size();
      Gear selectedItem = null;
      // The scroll marker moves 3 px per cursor row: cursor 10 is on row 3, so the marker is drawn
      // at y 95 + 9 = 104.
      int listCursorY = 39 + inventoryCursor / 3 * 3 + 56;

      // ── Draw item grid and selected item details ──
      if (itemCount > 0) {
         g.drawImage(listSheet, 104, listCursorY, 0);
         // Cursors 0 to 2 show items 0 to 8, and cursors 27 to 29 show items 21 to 29. In between,
         // the page starts one row above the cursor's row, so cursor 10 shows items 6 to 14 with
         // itself in the middle row.
         if (inventoryCursor < 3) {
            // First page
            for (int i = 0; i < itemCount && i < 9; i++) {
               // Items with id 9 are treasure chests. They use game.boxFrame and itemInfo[9] instead
               // of the icon table.
               if ((selectedItem = (Gear) inventory.elementAt(i)).itemId != 9) {
                  // Cells are 19 px apart from x 46 and y 91: item 4 on the first page is at
                  // column 1, row 1, which is x 65, y 110.
                  selectedItem.drawIcon(g, spriteSheet,
                           itemIcons[Draw.iconIndexOf(
                                    selectedItem.itemId)],
                           14 + i % 3 * 19 + 32, 35 + i / 3 * 19 + 56, true);
               } else {
                  selectedItem.drawIcon(g, spriteSheet, game.boxFrame, 14 + i % 3 * 19 + 32,
                           35 + i / 3 * 19 + 56, true);
               }
               if (i == inventoryCursor) {
                  int itemId = selectedItem.itemId;
                  selectedItem.drawDefense(g);
                  if (selectedItem.itemId != 9) {
                     selectedItem.drawIcon(g, spriteSheet,
                              itemIcons[Draw.iconIndexOf(
                                       itemId)],
                              43, 154, false);
                     Draw.drawTextColored(g, GameData.itemInfo[itemId][0],
                              35 + (70 - GameData.itemInfo[itemId][0]
                                       .length() * GameData.charWidth >> 1) + 32,
                              153, 8151643, 6750003, 0);
                     Draw.drawTextWrapped(g, GameData.itemInfo[itemId][1],
                              176 / GameData.charWidth - 1, 204, 3,
                              true);
                  } else {
                     selectedItem.drawIcon(g, spriteSheet, game.boxFrame, 43, 154, false);
                     Draw.drawTextColored(g, GameData.itemInfo[9][0],
                              35 + (70 - GameData.itemInfo[9][0]
                                       .length() * GameData.charWidth >> 1) + 32,
                              153, 8151643, 6750003, 0);
                     Draw.drawTextWrapped(g, GameData.itemInfo[9][1],
                              176 / GameData.charWidth - 1, 204, 3,
                              true);
                  }
               }
            }
            if (!menuOpen) {
               // The cursor is drawn 7 px left of its cell and 2 px lower. An open menu freezes it
               // by passing 3.
               drawCursor(g, tip, spriteTip, 14 + inventoryCursor % 3 * 19 - 7 + 32,
                        35 + inventoryCursor / 3 * 19 + 2 + 56, cursorAnim);
            } else {
               drawCursor(g, tip, spriteTip, 14 + inventoryCursor % 3 * 19 - 7 + 32,
                        35 + inventoryCursor / 3 * 19 + 2 + 56, 3);
               // At story step 95 the equip menu is not drawn on this first page, even while it is
               // open.
               if (GameCanvas.storyFlags[0] != 95) {
                  drawEquipMenu(g, tip, cursorAnim);
               }
            }
         } else {
            if (inventoryCursor > 26) {
               // Last page (items 21-29)
               for (int i = 21; i < itemCount && i < 30; i++) {
                  if ((selectedItem = (Gear) inventory.elementAt(i)).itemId != 9) {
                     selectedItem.drawIcon(g, spriteSheet,
                              itemIcons[Draw.iconIndexOf(
                                       selectedItem.itemId)],
                              14 + i % 3 * 19 + 32, 35 + (i - 21) / 3 * 19 + 56,
                              true);
                  } else {
                     selectedItem.drawIcon(g, spriteSheet, game.boxFrame, 14 + i % 3 * 19 + 32,
                              35 + (i - 21) / 3 * 19 + 56, true);
                  }
                  if (i == inventoryCursor) {
                     int itemId = selectedItem.itemId;
                     selectedItem.drawDefense(g);
                     if (selectedItem.itemId != 9) {
                        selectedItem.drawIcon(g, spriteSheet,
                                 itemIcons[Draw.iconIndexOf(
                                          itemId)],
                                 43, 154, false);
                        Draw.drawTextColored(g, GameData.itemInfo[itemId][0],
                                 35 + (70 - GameData.itemInfo[itemId][0]
                                          .length() * GameData.charWidth >> 1) + 32,
                                 153, 8151643, 6750003, 0);
                        Draw.drawTextWrapped(g, GameData.itemInfo[itemId][1],
                                 176 / GameData.charWidth - 1, 204, 3,
                                 true);
                     } else {
                        selectedItem.drawIcon(g, spriteSheet, game.boxFrame, 43, 154, false);
                        Draw.drawTextColored(g, GameData.itemInfo[9][0],
                                 35 + (70 - GameData.itemInfo[9][0]
                                          .length() * GameData.charWidth >> 1) + 32,
                                 153, 8151643, 6750003, 0);
                        Draw.drawTextWrapped(g, GameData.itemInfo[9][1],
                                 176 / GameData.charWidth - 1, 204, 3,
                                 true);
                     }
                  }
               }
               if (!menuOpen) {
                  drawCursor(g, tip, spriteTip,
                           14 + inventoryCursor % 3 * 19 - 7 + 32,
                           35 + (inventoryCursor - 21) / 3 * 19 + 2 + 56,
                           cursorAnim);
               } else {
                  drawCursor(g, tip, spriteTip, 14 + inventoryCursor % 3 * 19 - 7 + 32,
                           35 + (inventoryCursor - 21) / 3 * 19 + 2 + 56, 3);
                  drawEquipMenu(g, tip, cursorAnim);
               }
            } else {
               // Middle pages: nine items starting at the row above the cursor
               int pageOffset;
               for (int i = pageOffset = (inventoryCursor - 3) / 3 * 3; i < itemCount
                        && i < pageOffset + 9; i++) {
                  if ((selectedItem = (Gear) inventory.elementAt(i)).itemId != 9) {
                     selectedItem.drawIcon(g, spriteSheet,
                              itemIcons[Draw.iconIndexOf(
                                       selectedItem.itemId)],
                              14 + i % 3 * 19 + 32, 35 + (i - pageOffset) / 3 * 19 + 56,
                              true);
                  } else {
                     selectedItem.drawIcon(g, spriteSheet, game.boxFrame, 14 + i % 3 * 19 + 32,
                              35 + (i - pageOffset) / 3 * 19 + 56, true);
                  }
                  if (i == inventoryCursor) {
                     int itemId = selectedItem.itemId;
                     selectedItem.drawDefense(g);
                     if (selectedItem.itemId != 9) {
                        selectedItem.drawIcon(g, spriteSheet,
                                 itemIcons[Draw.iconIndexOf(
                                          itemId)],
                                 43, 154, false);
                        Draw.drawTextColored(g, GameData.itemInfo[itemId][0],
                                 35 + (70 - GameData.itemInfo[itemId][0]
                                          .length() * GameData.charWidth >> 1) + 32,
                                 153, 8151643, 6750003, 0);
                        Draw.drawTextWrapped(g, GameData.itemInfo[itemId][1],
                                 176 / GameData.charWidth - 1, 204, 3,
                                 true);
                     } else {
                        selectedItem.drawIcon(g, spriteSheet, game.boxFrame, 43, 154, false);
                        Draw.drawTextColored(g, GameData.itemInfo[9][0],
                                 35 + (70 - GameData.itemInfo[9][0]
                                          .length() * GameData.charWidth >> 1) + 32,
                                 153, 8151643, 6750003, 0);
                        Draw.drawTextWrapped(g, GameData.itemInfo[9][1],
                                 176 / GameData.charWidth - 1, 204, 3,
                                 true);
                     }
                  }
               }
               if (!menuOpen) {
                  drawCursor(g, tip, spriteTip,
                           14 + inventoryCursor % 3 * 19 - 7 + 32,
                           35 + (inventoryCursor - pageOffset) / 3 * 19 + 2 + 56,
                           cursorAnim);
               } else {
                  drawCursor(g, tip, spriteTip, 14 + inventoryCursor % 3 * 19 - 7 + 32,
                           35 + (inventoryCursor - pageOffset) / 3 * 19 + 2 + 56, 3);
                  drawEquipMenu(g, tip, cursorAnim);
               }
            }
         }
      }

      // ── Draw equipped gear icons in slots ──
      for (int i = 0; i < 3; i++) {
         // Slots 0 to 2 are stacked at x 120 from y 90, 20 px apart. Slot 4, used by key 1, sits
         // at (183, 89) and slot 3, used by key 3, at (183, 109).
         if (equipment[i] != null) {
            equipment[i].drawIcon(g, spriteSheet, itemIcons[Draw
                     .iconIndexOf((equipment[i]).itemId)], 120, 34 + i * 20 + 56, true);
         }
      }
      if (equipment[3] != null) {
         equipment[3].drawIcon(g, spriteSheet, itemIcons[Draw
                  .iconIndexOf((equipment[3]).itemId)], 183, 109, true);
      }
      if (equipment[4] != null) {
         equipment[4].drawIcon(g, spriteSheet, itemIcons[Draw
                  .iconIndexOf((equipment[4]).itemId)], 183, 89, true);
      }

      // Draw sell confirmation box
      if (confirmOpen && selectedItem.itemId != 9) {
         drawConfirmBox(g, tip, true);
      }
   }

   /**
    * Same layering as handleTaskInput: the confirmation box, then the menu, then grid movement,
    * each path ending with clearKeys.
    */
   public final void handleInventoryInput() {
      int itemCount = inventory.size();
      if (confirmOpen) {
         if (GameCanvas.downHeld) {
            confirmCursor++;
            if (confirmCursor > 1) {
               confirmCursor = 0;
            }
         } else if (GameCanvas.upHeld) {
            confirmCursor--;
            if (confirmCursor < 0) {
               confirmCursor = 1;
            }
         } else if (GameCanvas.fireHeld) {
            GameCanvas.fireHeld = false;
            switch (confirmCursor) {
               case 0 :
                  Gear gear = (Gear) inventory.elementAt(inventoryCursor);
                  // Selling equipped gear first removes its bonus and empties its slot, so its
                  // stats go with it.
                  if (gear.equipped) {
                     applyEquipBonus(gear.itemId, false);
                     equipment[gear.getSlotType()] = null;
                  }
                  inventory.removeElementAt(inventoryCursor);
                  // Items with an id below 12 sell for 1 gold. Others sell for a fifth of their listed
                  // price, for example 500 → 100.
                  if (gear.itemId < 12) {
                     addGold(1);
                     closeMenu();
                  } else {
                     addGold(GameData.prices[gear.itemId] / 5);
                     closeMenu();
                  }
                  break;
               case 1 :
                  closeMenu();
                  break;
            }
         }
         GameCanvas.clearKeys();
         return;
      }

      if (menuOpen) {
         Gear gear = (Gear) inventory.elementAt(inventoryCursor);
         if (GameCanvas.downHeld) {
            // Regular items cycle menuCursor over 0 to 2, and treasure chests over 0 to 1.
            if (gear.itemId != 9) {
               menuCursor++;
               if (menuCursor > 2) {
                  menuCursor = 0;
               }
            } else {
               menuCursor++;
               if (menuCursor > 1) {
                  menuCursor = 0;
               }
            }
         } else if (GameCanvas.upHeld) {
            if (gear.itemId != 9) {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = 2;
               }
            } else {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = 1;
               }
            }
         } else if (GameCanvas.fireHeld) {
            GameCanvas.fireHeld = false;
            if (gear.itemId != 9) {
               switch (menuCursor) {
                  case 0 : // Equip/replace
                     // The slot's previous gear loses its bonus and flag before the new gear is
                     // set. Choosing gear already in its slot removes and re-adds the same bonus,
                     // leaving stats unchanged.
                     int slot = gear.getSlotType();
                     if (equipment[slot] != null) {
                        applyEquipBonus((equipment[slot]).itemId,
                                 false);
                        equipment[slot].equipped = false;
                        equipment[slot] = null;
                     }
                     equipment[slot] = gear;
                     gear.equipped = true;
                     applyEquipBonus((equipment[slot]).itemId, true);
                     closeMenu();
                     break;
                  case 1 : // Cancel
                     closeMenu();
                     break;
                  case 2 : // Open sell confirmation
                     confirmOpen = true;
                     break;
               }
            } else {
               switch (menuCursor) {
                  case 0 : // Open the treasure chest
                     // Opening a chest enters scene 22 without closing the menu.
                     GameCanvas.enterScene(22);
                     break;
                  case 1 : // Cancel
                     closeMenu();
                     break;
               }
            }
         }
         GameCanvas.clearKeys();
         return;
      }

      if (itemCount > 0) {
         if (GameCanvas.downHeld) {
            Draw.playCursorMove();
            // The grid has 10 rows of 3, 30 cells whatever the item count. Down from cursor 28
            // wraps to 1, and up from 1 wraps to 28.
            inventoryCursor = inventoryCursor + 3 > 29
                     ? inventoryCursor % 3
                     : inventoryCursor + 3;
         } else if (GameCanvas.upHeld) {
            Draw.playCursorMove();
            inventoryCursor = inventoryCursor - 3 < 0
                     ? inventoryCursor + 30 - 3
                     : inventoryCursor - 3;
         } else if (GameCanvas.rightHeld) {
            Draw.playCursorMove();
            // Left and right wrap within a row: right from 2 goes to 0, left from 3 goes to 5, and
            // left from 0 goes to 2.
            inventoryCursor++;
            if (inventoryCursor % 3 == 0) {
               inventoryCursor -= 3;
            }
         } else if (GameCanvas.leftHeld) {
            Draw.playCursorMove();
            inventoryCursor--;
            if (inventoryCursor % 3 == 2 || inventoryCursor < 0) {
               inventoryCursor += 3;
            }
         } else if (GameCanvas.fireHeld) {
            // The cursor can rest on an empty cell, but the menu opens only on a cell that holds
            // an item.
            if (inventoryCursor < itemCount) {
               menuOpen = true;
            }
         }
      }
      GameCanvas.clearKeys();
   }

   /**
    * Appends without checking isInventoryFull. count is stored through setCount and serves as
    * the stack count that consumables decrement and saveGame writes. Nothing changes while
    * Camera.checkKey0().
    */
   public final void addItem(Gear gear, int count) {
      if (Camera.checkKey0()) {
         return;
      }
      inventory.addElement(gear);
      gear.setCount(count);
   }

   /** Checks whether the player inventory has reached the 30-item cap. */
   public final boolean isInventoryFull() {
      // The size counts equipped items as well, since they stay in the inventory.
      if (inventory.size() < 30) {
         return false;
      }
      return true;
   }

   /** Returns the player's current bottom Y used for overlap rendering. */
   public final int getBottomY() {
      return posY + getHeight();
   }

   /** Gets the experience needed for the given level (cubic curve). */
   public static int getExpRequired(int level) {
      // Example: level 2 needs 108, level 3 127, and level 10 1100. The step to level 99, the
      // highest checkLevelUp reaches, needs 970399.
      return 100 + level * level * level;
   }

   /**
    * Changes MP by the given amount, clamped to 0..maxMana.
    * 
    * @param amount MP to add (negative to subtract)
    */
   public final void changeMana(int amount) {
      // Nothing changes while Camera.checkKey0(). changeHp has no such check.
      if (Camera.checkKey0()) {
         return;
      }
      // Example: 300 of 350 plus 500 leaves 350, and 100 minus 500 leaves 0.
      mana += amount;
      if (mana < 0) {
         mana = 0;
      } else if (mana > maxMana) {
         mana = maxMana;
      }
   }

   private void changeHp(int amount) {
      // Clamps into 0 to maxHp: a heal of 600 at 200 of 350 hp leaves 350.
      hp += amount;
      if (hp < 0) {
         hp = 0;
      } else if (hp > maxHp) {
         hp = maxHp;
      }
   }

   /**
    * Levels up once the experience reaches the requirement.
    * Increments level, refills HP/MP and, on reaching level 2,
    * opens a special screen.
    */
   public final void checkLevelUp() {
      // Acts only when exp equals nextLevelExp exactly, and at most one level per call.
      if (exp != nextLevelExp) {
         return;
      }
      // At level 99 nothing changes, and exp is not reset.
      if (heroLevel < 99) {
         upgradeCount++;
         heroLevel++;
         // Refills to the current maxima. maxHp and maxMana themselves do not change here.
         hp = maxHp;
         mana = maxMana;
         GameCanvas.showFloatText("升级！");

         if (heroLevel == 2) {
            GameCanvas.screenState = 12;
            GameCanvas.clearKeys();
            GameCanvas.clearMessages();
         }
         // No surplus is carried: reaching 108 at level 1 sets exp to 0 and the next target to
         // getExpRequired(3) = 127.
         exp = 0;
         nextLevelExp = getExpRequired(heroLevel + 1);
      }
   }

   /**
    * Sets the hero state and triggers state-specific initialization.
    * 
    * @param stateArg new state to transition to
    */
   public final void setState(byte stateArg) {
      // Sets state first, then the starting pose and animation index for it. update's cases rely
      // on these starts, such as melee beginning at facing * 3 so the hit pose facing * 3 + 2 is
      // two steps away. States 8 and 9 start their cooldowns here, at the cast.
      state = stateArg;
      switch (stateArg) {
         case 0 : // Idle
            setAnimIndex(0);
            pose = (facing * 5);
            break;
         case 2 : // Melee attack
         case 14 : // Combo chain
            setAnimIndex(1);
            pose = (facing * 3);
            break;
         case 3 : // Charging
         case 7 :
         case 12 :
         case 13 :
            setAnimIndex(2);
            pose = 0;
            break;
         case 4 : // Hit stun
            // Stun lasts one update. paint also returns the hero to idle once the damage number has
            // run for three frames.
            pauseTimer = 1;
            break;
         case 6 :
            pose = 0;
            break;
         case 8 :
            setAnimIndex(3);
            pose = (facing * 6);
            skill8Timer = 15;
            break;
         case 9 :
            setAnimIndex(1);
            pose = (facing * 3);
            skill9Timer = 15;
            break;
         case 10 :
            setAnimIndex(1);
            pose = (facing * 3);
            skill7Timer = 15;
            break;
      }
   }

   /**
    * Returns false when nothing changes, either from the checkKey0 guard or from a debit larger
    * than gold. Capping at 99999 still returns true. Example: 50 gold and -100 gives -50, so gold
    * goes back to 50 and false is returned.
    */
   public final boolean addGold(int amount) {
      if (Camera.checkKey0()) {
         return false;
      }
      gold += amount;
      if (gold > 99999) {
         gold = 99999;
         GameCanvas.showMessage("金钱数量达到上限");
      } else if (gold < 0) {
         gold -= amount;
         GameCanvas.showMessage("没有足够的金钱");
         return false;
      }
      return true;
   }

   /**
    * Hero takes a hit from an enemy.
    * Checks dodge before applying; sets the damage number timer.
    * 
    * @param power         base damage before mitigation
    * @param attackerLevel level of the attacker (scales damage up)
    */
   public final void takeHit(int power, int attackerLevel) {
      // Dodge is tested first, with Draw.chance given twice skills[0]'s level. The invulnerable
      // screens 10 and 15 are checked only after it.
      if (Draw.chance(skills[0].getLevel() << 1)) {
         GameCanvas.showFloatText("闪避");
         return;
      }

      if (GameCanvas.screenState == 10 || GameCanvas.screenState == 15) {
         GameCanvas.showFloatText("无敌");
         return;
      }
      setState((byte) 4);

      // Level-scaled damage calculation:
      int scaleBonus = attackerLevel / 3 + attackerLevel - heroLevel;
      // - binds tighter than >>. Example: power 200, defense 20, equipBonus 10, attacker level 6
      // and hero level 3 give scaleBonus 2 + 6 - 3 = 5, then 180 >> 2 = 45 plus (190 >> 6 = 2) × 5
      // = 10, so 55 plus Draw.random(4).
      int dmg = (power - this.defense >> 2)
               + (power - this.equipBonus >> 6) * (scaleBonus < 1 ? 1 : scaleBonus);
      dmg += Draw.random((power / 50), false);
      // Any hit that gets past dodge and invulnerability costs at least 1 hp.
      if (dmg < 1)
         dmg = 1;

      hitDamage = dmg > hp ? hp : dmg;
      hp -= hitDamage;

      // Game over check
      if (hp <= 0) {
         setState((byte) 0);
         // Which game-over scene runs depends on GameCanvas.bossBattle.
         if (GameCanvas.bossBattle) {
            GameCanvas.enterScene(18);
         } else {
            GameCanvas.enterScene(13);
         }
      } else {
         // Eight frames of floating number. paint counts them down and draws from them.
         hitEffectTimer = 8;
      }
   }

   /**
    * Restores full HP/MP and returns to the idle state.
    */
   public final void restoreFull() {
      // state is set directly, so pose and animation index are not reset the way setState(0)
      // resets them.
      hp = maxHp;
      mana = maxMana;
      state = 0;
   }

   public final void paint(Graphics g, Camera camera) {
      int camScreenX = camera.getOffsetX();
      int camScreenY = camera.getOffsetY();
      // Blink while in hit stun
      if (state != 4 || GameCanvas.animFrame % 2 == 0) {
         drawFrame(g, posX - camScreenX, posY - camScreenY);
      }

      // Tick attack boost timer
      if (boostTimer > 0) {
         // The boost lasts a number of paint calls rather than update calls.
         boostTimer--;
      }

      // Charge meter above the hero
      if (chargeTime > 3) {
         // A 22 × 4 black frame with a white bar chargeTime px wide. tickTimers resets chargeTime
         // once it passes 20, so the bar never grows past the frame.
         int meterX = posX - camera.getOffsetX();
         int meterY = posY - camera.getOffsetY();
         g.setColor(0);
         g.fillRect(meterX, meterY - 10, 22, 4);
         g.setColor(-1);
         g.fillRect(meterX + 1, meterY - 9, chargeTime, 2);
      }

      // Floating damage number
      if (hitEffectTimer > 0) {
         int numberX = posX - camera.getOffsetX();
         int numberY = posY - camera.getOffsetY();
         // The number rises from 8 to 30 px above the hero and falls back to 13, drifting right
         // from +10 to +28 as the timer counts down from 8 to 1.
         switch (hitEffectTimer) {
            case 1 :
            case 2 :
               Draw.drawDamageNumber(g, hitDamage, numberX + 28, numberY - 13);
               break;
            case 3 :
            case 4 :
               Draw.drawDamageNumber(g, hitDamage, numberX + 24, numberY - 22);
               break;
            case 5 :
            case 6 :
               Draw.drawDamageNumber(g, hitDamage, numberX + 20, numberY - 30);
               break;
            case 7 :
               Draw.drawDamageNumber(g, hitDamage, numberX + 16, numberY - 20);
               break;
            case 8 :
               Draw.drawDamageNumber(g, hitDamage, numberX + 10, numberY - 8);
               break;
            default :
               break;
         }
         hitEffectTimer--;
         if (hitEffectTimer < 6) {
            setState((byte) 0);
         }
      }

      // Blinking status icon above the hero
      if (damageFlash > 0) {
         damageFlash--;
         if (GameCanvas.animFrame % 2 != 0) {
            Draw.drawRegion(g, game.iconH, posX - camScreenX,
                     posY - 15 - camScreenY, 0, 0, 14, 12);
         }
      } else if (healFlash > 0) {
         healFlash--;
         if (GameCanvas.animFrame % 2 != 0) {
            Draw.drawRegion(g, game.iconH, posX - camScreenX, posY - 15 - camScreenY, 14,
                     0, 14, 12);
         }
      }

      // ── Tutorial prompts based on current story step ──
      switch (GameCanvas.storyFlags[0]) {
         // Steps 7, 8, 16, 22, 23, 25 and 77 label the key to press below the hero. The text and
         // outline colors swap while animFrame is below 3.
         case 7 :
         case 8 : // Prompt to press 5 (attack)
            if (GameCanvas.animFrame < 3) {
               Draw.drawTextColored(g, "按5", posX - camScreenX,
                        posY - camScreenY + height, -1, 12846855, 0);
            } else {
               Draw.drawTextColored(g, "按5", posX - camScreenX,
                        posY - camScreenY + height, 12846855, -1, 0);
            }
            return;
         case 16 : // Prompt to press 9
            if (GameCanvas.animFrame < 3) {
               Draw.drawTextColored(g, "按9", posX - camScreenX,
                        posY - camScreenY + height, -1, 12846855, 0);
            } else {
               Draw.drawTextColored(g, "按9", posX - camScreenX,
                        posY - camScreenY + height, 12846855, -1, 0);
            }
            return;
         case 22 :
         case 23 : // Prompt to press 0 (change mode)
            if (GameCanvas.animFrame < 3) {
               Draw.drawTextColored(g, "按0", posX - camScreenX,
                        posY - camScreenY + height, -1, 12846855, 0);
            } else {
               Draw.drawTextColored(g, "按0", posX - camScreenX,
                        posY - camScreenY + height, 12846855, -1, 0);
            }
            return;
         case 25 : // Prompt to hold 5 (charge)
            if (GameCanvas.animFrame < 3) {
               Draw.drawTextColored(g, "按住5键",
                        posX - camScreenX - 15, posY - camScreenY + height, -1,
                        12846855, 0);
            } else {
               Draw.drawTextColored(g, "按住5键", posX - camScreenX - 15,
                        posY - camScreenY + height, 12846855, -1, 0);
            }
            return;
         case 77 : // Prompt to press the right soft key
            if (GameCanvas.animFrame < 3) {
               Draw.drawTextColored(g, "按右软键",
                        posX - camScreenX - 15, posY - camScreenY + height, -1,
                        12846855, 0);
            } else {
               Draw.drawTextColored(g, "按右软键", posX - camScreenX - 15,
                        posY - camScreenY + height, 12846855, -1, 0);
            }
            break;
         default :
            break;
      }
   }

   public final int getBoostTimer() {
      return this.boostTimer;
   }

   public final void addStones(int kind, int count) {
      // Stones of each kind are capped at 999, the same cap as pickups.
      stones[kind] += count;
      // kind is the array index 0 to 2, one less than the drop kinds that pickUpItems reads.
      if (stones[kind] > 999) {
         stones[kind] = 999;
      }
   }

   public final void saveGame() {
      try {
         // The store name and the write order form the save format that loadGame reads field by
         // field. A new field has to be added at the same position in both.
         RecordStore r = RecordStore.openRecordStore("bx", true);

         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         dataOutputStream.writeInt(posX);
         dataOutputStream.writeInt(posY);
         dataOutputStream.writeInt(facing);
         dataOutputStream.writeInt(pose);
         dataOutputStream.writeInt(heroLevel);
         dataOutputStream.writeInt(this.hp);
         dataOutputStream.writeInt(maxHp);
         dataOutputStream.writeInt(mana);
         dataOutputStream.writeInt(maxMana);
         dataOutputStream.writeInt(this.attack);
         dataOutputStream.writeInt(magicPower);
         dataOutputStream.writeInt(defense);
         dataOutputStream.writeInt(equipBonus);
         dataOutputStream.writeInt(equipAttack);
         dataOutputStream.writeInt(exp);
         dataOutputStream.writeInt(strength);
         dataOutputStream.writeInt(vitality);
         dataOutputStream.writeInt(points);
         dataOutputStream.writeInt(intelligence);
         dataOutputStream.writeInt(gold);
         dataOutputStream.writeByte(taskFlag);
         dataOutputStream.writeInt(upgradeCount);
         dataOutputStream.writeInt(stones[0]);
         dataOutputStream.writeInt(stones[1]);
         dataOutputStream.writeInt(stones[2]);
         // One int per skill level, twelve in all from the skills array.
         for (int i = 0; i < skills.length; i++) {
            dataOutputStream.writeInt(skills[i].getLevel());
         }
         int itemCount = inventory.size();
         dataOutputStream.writeInt(itemCount);
         for (int i = 0; i < itemCount; i++) {
            Gear gear = (Gear) inventory.elementAt(i);
            // Each item is stored as its id, then its count, then its equipped
            // flag.
            dataOutputStream.writeInt(gear.itemId);
            dataOutputStream.writeInt(gear.getCount());
            if (gear.equipped) {
               dataOutputStream.writeBoolean(true);
            } else {
               dataOutputStream.writeBoolean(false);
            }
         }

         // Each optional quest is written as a presence flag, then id, title and description. Only
         // tasks index 0 is written; later queued tasks are not saved.
         if (currentTask != null) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeInt(currentTask.getId());
            dataOutputStream.writeUTF(currentTask.getTitle());
            dataOutputStream.writeUTF(currentTask.getDescription());
         } else {
            dataOutputStream.writeBoolean(false);
         }

         if (tasks.size() > 0) {
            Quest mission = (Quest) tasks.elementAt(0);
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeInt(mission.getId());
            dataOutputStream.writeUTF(mission.getTitle());
            dataOutputStream.writeUTF(mission.getDescription());
         } else {
            dataOutputStream.writeBoolean(false);
         }
         dataOutputStream.writeInt(killCount);
         dataOutputStream.writeInt(questIndex);

         byte[] savedata = byteArrayOutputStream.toByteArray();
         // Record ids in RMS start at 1, so appending to a store that holds two records creates
         // record 3, the one loadGame reads. A store with three or more records has record 3
         // overwritten.
         if (r.getNumRecords() < 3) {
            r.addRecord(savedata, 0, savedata.length);
         } else {
            r.setRecord(3, savedata, 0, savedata.length);
         }

         byteArrayOutputStream.close();
         dataOutputStream.close();
         r.closeRecordStore();
         GameCanvas.showMessage("保存成功");
      } catch (Exception e) {
         // Any failure only prints a line, and the success message is then not shown.
         System.out.println("save hero rms error");
      }
   }

   /**
    * Loads saved game data from the RMS record store.
    * Restores hero state, inventory, quests, and equipped items.
    * 
    * @param hasSave whether a save file exists
    */
   private void loadGame(boolean hasSave) {
      // Called from the constructor, after the containers exist, with GameCanvas.hasSave.
      if (!(hasSave)) {
         return;
      }

      try {
         RecordStore r = RecordStore.openRecordStore("bx", true);
         // openRecordStore with true creates an empty store if none exists, so an empty store
         // means nothing to load.
         if (r.getNumRecords() == 0) {
            r.closeRecordStore();
            return;
         }

         // Reads record 3, the one saveGame writes or overwrites.
         byte[] savedGame = r.getRecord(3);
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(savedGame);
         DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
         // savedX and savedY are filled as well, so the rollback position matches the loaded spot.
         savedX = posX = dataInputStream.readInt();
         savedY = posY = dataInputStream.readInt();
         setActive(true);
         // setState(0) runs before facing and pose are read, so the saved values replace the pose
         // it derives.
         setState((byte) 0);
         facing = dataInputStream.readInt();
         pose = dataInputStream.readInt();
         heroLevel = dataInputStream.readInt();
         hp = dataInputStream.readInt();
         maxHp = dataInputStream.readInt();
         mana = dataInputStream.readInt();
         maxMana = dataInputStream.readInt();
         this.attack = dataInputStream.readInt();
         magicPower = dataInputStream.readInt();
         defense = dataInputStream.readInt();
         // equipBonus and equipAttack are taken straight from the save. Equipped gear is put back
         // into its slot below without calling applyEquipBonus, so its bonus is not added a second
         // time.
         equipBonus = dataInputStream.readInt();
         equipAttack = dataInputStream.readInt();
         exp = dataInputStream.readInt();
         // nextLevelExp is not stored, so it is rebuilt from the loaded level.
         nextLevelExp = getExpRequired(heroLevel + 1);
         strength = dataInputStream.readInt();
         vitality = dataInputStream.readInt();
         points = dataInputStream.readInt();
         intelligence = dataInputStream.readInt();
         gold = dataInputStream.readInt();

         taskFlag = dataInputStream.readByte();
         upgradeCount = dataInputStream.readInt();
         stones[0] = dataInputStream.readInt();
         stones[1] = dataInputStream.readInt();
         stones[2] = dataInputStream.readInt();
         for (int i = 0; i < skills.length; i++) {
            skills[i].setLevel(dataInputStream.readInt());
         }
         int itemCount = dataInputStream.readInt();
         // Each item is rebuilt from its id. Equipped ones go back into the slot that getSlotType
         // gives, and a later one replaces an earlier one in the same slot.
         for (int i = 0; i < itemCount; i++) {
            Gear gear = new Gear(dataInputStream.readInt());
            gear.setCount(dataInputStream.readInt());
            gear.equipped = dataInputStream.readBoolean();
            inventory.addElement(gear);
            if (gear.equipped) {
               equipment[gear.getSlotType()] = gear;
            }
         }

         boolean taskPresent = dataInputStream.readBoolean();
         // Java evaluates the reader calls left to right, which matches the write order of id,
         // title and description.
         if (taskPresent) {
            currentTask = new Quest(dataInputStream.readInt(),
                     dataInputStream.readUTF(), dataInputStream.readUTF());
         }
         boolean acceptTaskPresent = dataInputStream.readBoolean();
         if (acceptTaskPresent) {
            tasks.addElement(new Quest(dataInputStream.readInt(),
                     dataInputStream.readUTF(), dataInputStream.readUTF()));
         }
         killCount = dataInputStream.readInt();
         questIndex = dataInputStream.readInt();
         byteArrayInputStream.close();
         dataInputStream.close();
         r.closeRecordStore();
      } catch (Exception e) {
         // A failure partway leaves the fields read so far in place and the rest at their
         // constructor values.
         System.out.println("load hero rms error");
      }
   }
}
