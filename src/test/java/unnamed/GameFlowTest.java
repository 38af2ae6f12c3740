/*
 * Drives a real GameCanvas through frames and key presses, reading its static state and private
 * fields to check each screen change. The paths covered are logo, music question, menu and opening
 * scene, plus the title menu's key handling after the intro.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/**
 * The canvas runs the game from the logo through the menu into play, by its own frames
 * and keys. Continuing a save is MenuSaveTest's aVillageSaveIsContinuedFromTheTitle. A
 * key acts only on the screen it was pressed on.
 */
class GameFlowTest extends GameTestBase {

  @Test
  void newGameGoesFromLogoThroughMenuToOpeningScene() throws Exception {
    // screenState is static, so it is reset before the canvas is built, or an earlier test's
    // screen would carry over.
    GameCanvas.screenState = 0;
    canvas = new GameCanvas();
    // Up to 60 frames for the logo to hand over; the loop stops as soon as the state changes.
    for (int i = 0; i < 60 && GameCanvas.screenState == 0; i++) {
      frame();
    }
    assertEquals(5, GameCanvas.screenState); // no "music" store yet: the music question
    press(-7); // the right soft key answers "no music"
    assertEquals(1, GameCanvas.screenState);
    for (int i = 0; i < 60; i++) {
      frame(); // the menu intro
    }
    press(Canvas.KEY_NUM5); // "press any key"
    press(Canvas.KEY_NUM6);
    press(Canvas.KEY_NUM5); // the second entry: new game
    assertEquals(2, GameCanvas.screenState);
    assertEquals(0, ((Camera) field(canvas, "camera")).mapId);
    assertTrue(GameCanvas.tutorialMode);
    assertTrue(GameCanvas.bossBattle);
    assertEquals(0, GameCanvas.storyFlags[0]);
    leaveLoadingScreen(); // the tips screen
    // Up to 20 frames for the opening scene to raise its first dialog.
    for (int i = 0; i < 20 && !GameCanvas.inDialog; i++) {
      frame();
    }
    assertTrue(GameCanvas.inDialog);
  }

  /** The music question answered with the left soft key, then the title's intro run to its end. */
  MenuScreen answerQuestionAndRunIntro() throws Exception {
    // Starting at state 5 skips the logo and lands straight on the music question.
    GameCanvas.screenState = 5;
    canvas = new GameCanvas();
    press(-6);
    assertEquals(1, GameCanvas.screenState);
    for (int i = 0; i < 60; i++) {
      frame();
    }
    return (MenuScreen) field(canvas, "menuScreen");
  }

  @Test
  void theIntroWaitsForAKeyAfterTheMusicQuestion() throws Exception {
    MenuScreen menu = answerQuestionAndRunIntro();
    assertEquals((byte) -1, field(menu, "menuState")); // 任意键继续
    press(Canvas.KEY_NUM3);
    assertEquals((byte) 0, field(menu, "menuState"));
  }

  @Test
  void aKeyTheHelpPageIgnoresDoesNothingAfterGoingBack() throws Exception {
    MenuScreen menu = answerQuestionAndRunIntro();
    press(Canvas.KEY_NUM3);
    // Three moves down reach the fourth menu entry.
    for (int i = 0; i < 3; i++) {
      press(Canvas.KEY_NUM6);
    }
    press(Canvas.KEY_NUM5); // 帮助
    assertEquals((byte) 2, field(menu, "menuState"));
    press(Canvas.KEY_NUM5);
    // The help page ignores -6; after -7 goes back, the extra frame checks that the key has not
    // acted on the menu either.
    press(-6);
    press(-7); // back
    frame();
    assertEquals((byte) 0, field(menu, "menuState"));
  }
}
