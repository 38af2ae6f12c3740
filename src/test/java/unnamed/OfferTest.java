/*
 * Each test starts a new game with billing unpaid and drives one paid offer through its three
 * outcomes. Confirming while unpaid goes to screen 15, and a second confirm leaves without the
 * reward. Cancelling leaves at once. Confirming twice after setPaid(true) grants the reward. The
 * offers covered are the shop's gold, the story gate on storyFlags[1], and the revive after death.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sms.SmsBilling;

/**
 * Paid-SMS offers (enterScene): the billing stand-in answers unpaid unless a test sets it paid. The
 * left soft key (-6) confirms, the right one (-7) cancels.
 */
class OfferTest extends GameTestBase {

  @BeforeEach
  void start() throws Exception {
    newGame();
  }

  /** Buys food in the equipment shop with no gold: the shop opens offer 1 over screen 9. */
  void buyWithoutGold(EquipShop shop) {
    hero.gold = 0;
    GameCanvas.screenState = 9;
    // Fire is set again before the second update so both calls see it held; the second buy, with
    // no gold, opens the offer on screen 10.
    GameCanvas.fireHeld = true;
    shop.update(hero);
    GameCanvas.fireHeld = true;
    shop.update(hero);
    assertEquals(10, GameCanvas.screenState);
    // One paint draws the offer so the next key press acts on it.
    canvas.paint(g);
  }

  @Test
  void shopOfferGrantsItsGoldOnlyWhenPaid() {
    EquipShop shop = new EquipShop(Image.createImage(200, 280));
    buyWithoutGold(shop);
    // Unpaid confirm: screen 15 first, then a second confirm back to the shop (screen 9) with gold
    // still 0.
    press(-6);
    assertEquals(15, GameCanvas.screenState);
    press(-6);
    assertEquals(9, GameCanvas.screenState);
    assertEquals(0, hero.gold);

    buyWithoutGold(shop);
    press(-7);
    assertEquals(9, GameCanvas.screenState);
    assertEquals(0, hero.gold);

    SmsBilling.setPaid(true);
    buyWithoutGold(shop);
    press(-6);
    press(-6);
    assertEquals(9, GameCanvas.screenState);
    // The paid offer raises gold from 0 to 38888.
    assertEquals(38888, hero.gold);
  }

  @Test
  void fullVersionGateHoldsTheStoryUnpaid() {
    Unit lion = new Unit("/spx/shizi.sprite", Draw.loadImage("/spx/shizi"), 7, 2, 48, 48, 98, true, 40);
    GameCanvas.tutorialMode = true;
    GameCanvas.inDialog = false;
    // At 81 the story halts on the offer: it stays 81 on cancel or on an unpaid confirm, and moves
    // to 82 only when paid.
    GameCanvas.storyFlags[1] = 81;
    lion.update(null, hero, null, null, null, null, null);
    assertEquals(10, GameCanvas.screenState);
    press(-7);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(81, GameCanvas.storyFlags[1]);
    lion.update(null, hero, null, null, null, null, null);
    press(-6);
    press(-6);
    assertEquals(81, GameCanvas.storyFlags[1]);

    SmsBilling.setPaid(true);
    lion.update(null, hero, null, null, null, null, null);
    press(-6);
    press(-6);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(82, GameCanvas.storyFlags[1]);
  }

  /** A hit the hero cannot dodge (skills[0] at level 0) that takes all its HP. */
  void die(boolean boss) {
    hero.skills[0].setLevel(0);
    GameCanvas.bossBattle = boss;
    hero.hp = 1;
    // With 1 HP the first hit opens the revive offer on screen 10; the second, while the offer is
    // up, brings HP to 0.
    hero.takeHit(5000, 99);
    assertEquals(10, GameCanvas.screenState);
    hero.takeHit(5000, 99);
    assertEquals(0, hero.hp);
  }

  @Test
  void deathEndsAtTheTitleUnlessTheReviveIsPaid() throws Exception {
    die(false);
    press(-6);
    assertEquals(15, GameCanvas.screenState);
    press(-6);
    // An unpaid confirm passes through screen 15 and ends at the title (screen 1); a cancel goes
    // straight to the title.
    assertEquals(1, GameCanvas.screenState);

    newGame();
    die(false);
    press(-7);
    assertEquals(1, GameCanvas.screenState);

    newGame();
    SmsBilling.setPaid(true);
    // Paid revive, this time in a boss fight: play resumes with full HP, one more level and a last
    // item counting 10.
    die(true);
    int level = hero.heroLevel;
    press(-6);
    press(-6);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(hero.maxHp, hero.hp);
    assertEquals(level + 1, hero.heroLevel);
    assertEquals(10, ((Gear) hero.inventory.lastElement()).getCount());
  }
}
