package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class HhScratchTest extends GameTestBase {
  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @Test
  void dump() throws Exception {
    GameCanvas.startNewGame = true;
    GameCanvas canvas = new GameCanvas();
    canvas.loadGame();
    Camera camera = (Camera) field(canvas, "camera");
    GameCanvas.tutorialMode = false;
    GameCanvas.musicOn = false;
    for (int m = 0; m <= 56; m++) {
      camera.loadMap(m);
      StringBuilder sb = new StringBuilder();
      for (String n : new String[] {"actors", "crawlers", "props", "signs", "npcs", "boxes"}) {
        Vector v = (Vector) field(camera, n);
        sb.append(n).append('=');
        for (Object o : v) {
          sb.append(o.getClass().getSimpleName());
          if (o instanceof Actor) sb.append('(').append(((Actor) o).getPosX()).append(',').append(((Actor) o).getPosY()).append(" t").append(((Actor) o).getType()).append(')');
          sb.append(' ');
        }
        sb.append("| ");
      }
      System.out.println("MAP " + m + " " + camera.getMapWidth() + "x" + camera.getMapHeight() + " " + sb);
    }
    System.out.println("canvas getWidth " + camera.getWidth() + "x" + camera.getHeight());
  }
}
