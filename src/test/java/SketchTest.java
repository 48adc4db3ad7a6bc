import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.newt.opengl.GLWindow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;

/** Jobs of the running sketch, started from the project root as its main does. */
class SketchTest {
  static bourse_gui_8 sketch;
  static final Probe probe = new Probe();

  /** Reads pixels on the animation thread, after each frame is drawn. */
  public static class Probe {
    volatile int[] at = {};
    volatile int[] colours = {};

    public void post() {
      int[] read = new int[at.length / 2];
      for (int i = 0; i < read.length; i++)
        read[i] = sketch.get(at[2 * i], at[2 * i + 1]) & 0xFFFFFF;
      colours = read;
    }
  }

  @BeforeAll
  static void start() {
    sketch = new bourse_gui_8();
    PApplet.runSketch(new String[] {"--bgcolor=#d4d0c8", "bourse_gui_8"}, sketch);
    sketch.registerMethod("post", probe);
    waitFrames(10);
  }

  static void waitFrames(int frames) {
    int end = sketch.frameCount + frames;
    long deadline = System.currentTimeMillis() + 30000;
    while (sketch.frameCount < end) {
      assertTrue(System.currentTimeMillis() < deadline, "the sketch stopped drawing");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The colours at the given x, y pairs in the next drawn frame. */
  static int[] colours(int... xy) {
    probe.at = xy;
    waitFrames(3);
    return probe.colours;
  }

  @Test
  void startsWithTheMainScreen() {
    GLWindow window = (GLWindow) sketch.getSurface().getNative();
    assertEquals("Bourse > Partition > Musique v.08-7-4", window.getTitle().trim());
    assertEquals(800, sketch.width);
    assertEquals(500, sketch.height);
    // Grey frame, black main screen, the Options button image (its top left corner).
    assertArrayEquals(new int[] {0x808080, 0x000000, 0x303040}, colours(5, 5, 400, 100, 642, 462));
  }
}
