/*
 * Runs the sketch in its own window and drives it with posted mouse events, checking its fields,
 * its drawn pixels and the sound its synthesizer writes. start() serves two quotes through
 * QuoteStub, finds the target/sound.raw* file that appears while the sketch is built, launches the
 * sketch and registers Probe for Processing's post() hook. Each click waits some frames so the
 * animation thread handles it before the test reads state, and frame() has Probe copy the pixels
 * on that thread. All tests share one running sketch, so each one returns with RETOUR and restores
 * the quotes, flux or toggles it changes.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.newt.opengl.GLWindow;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.event.MouseEvent;

/** The running sketch, started from the project root as its main does. */
class SketchTest {
  static bourse_gui_8 sketch;
  static Path sound; // where its synthesizer plays, through stubs/asound.conf
  static final Probe probe = new Probe();

  /** Copies a drawn frame on the animation thread when asked. */
  public static class Probe {
    volatile boolean wanted;
    volatile int[] frame;

    public void post() {
      if (wanted) {
        sketch.loadPixels();
        // The pixels are cloned so the copy no longer changes with later frames, and wanted is
        // cleared so one request yields one copy.
        frame = sketch.pixels.clone();
        wanted = false;
      }
    }
  }

  @BeforeAll
  static void start() throws Exception {
    QuoteStub.start();
    QuoteStub.quotes("^FCHI=5,234.56", "^FTSE=6,123.45");
    Set<Path> before = soundFiles();
    sketch = new bourse_gui_8();
    // The file that is new after construction is taken; next() throws if none appeared.
    Set<Path> opened = soundFiles();
    opened.removeAll(before);
    sound = opened.iterator().next();
    PApplet.runSketch(new String[] {"--bgcolor=#d4d0c8", "bourse_gui_8"}, sketch);
    sketch.registerMethod("post", probe);
    waitFrames(10);
  }

  static Set<Path> soundFiles() throws IOException {
    try (Stream<Path> files = Files.list(Path.of("target"))) {
      return files.filter(f -> f.getFileName().toString().startsWith("sound.raw")).collect(Collectors.toSet());
    }
  }

  /**
   * Polls every 10 ms and fails with the given message after 20 seconds; an interrupt becomes an
   * AssertionError so callers need no checked exception.
   */
  static void waitFor(String what, BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, what);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static void waitFrames(int frames) {
    int end = sketch.frameCount + frames;
    waitFor("the sketch stopped drawing", () -> sketch.frameCount >= end);
  }

  static int[] frame() {
    // Clearing frame first keeps a copy from an earlier request from being returned.
    probe.frame = null;
    probe.wanted = true;
    waitFor("no frame drawn", () -> probe.frame != null);
    return probe.frame;
  }

  static int colour(int[] frame, int x, int y) {
    // pixels runs row by row, width pixels to a row, and the mask drops alpha, so (5, 5) in an
    // 800-wide window reads index 4005.
    return frame[y * sketch.width + x] & 0xFFFFFF;
  }

  /** How many pixels of the area have a red level above the given one. */
  static int brighter(int[] frame, int level, int x, int y, int w, int h) {
    int count = 0;
    for (int j = y; j < y + h; j++)
      for (int i = x; i < x + w; i++)
        if ((colour(frame, i, j) >> 16) > level)
          count++;
    return count;
  }

  static void mouse(int action, int x, int y, int frames) {
    // postEvent queues the event for the animation thread, which is why each event is followed by
    // waiting frames instead of an immediate read.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
    waitFrames(frames);
  }

  static void click(int x, int y) {
    mouse(MouseEvent.PRESS, x, y, 3);
    mouse(MouseEvent.RELEASE, x, y, 3);
  }

  static void options(int pageButtonY) {
    // The Options button at (700, 470) is clicked only while the Options screen is closed.
    if (!sketch.option)
      click(700, 470);
    click(100, pageButtonY);
  }

  static final int BOURSE = 165, PARTITION = 215, MUSIQUE = 265, CREDITS = 315, RETOUR = 365;

  @Test
  void startsWithTheMainScreen() {
    GLWindow window = (GLWindow) sketch.getSurface().getNative();
    assertEquals("Bourse > Partition > Musique v.08-7-4", window.getTitle().trim());
    assertEquals(800, sketch.width);
    assertEquals(500, sketch.height);
    int[] frame = frame();
    // Grey frame, black main screen, the Options button image (its top left corner).
    assertEquals(0x808080, colour(frame, 5, 5));
    assertEquals(0x000000, colour(frame, 400, 100));
    assertEquals(0x303040, colour(frame, 642, 462));
    assertTrue(brighter(frame, 0xC0, 20, 10, 400, 50) > 0, "index name and value");
    assertTrue(brighter(frame, 0xC0, 20, 462, 200, 30) > 0, "status line");
  }

  @Test
  void quoteIsReadAndShownWithItsStatus() throws Exception {
    sketch.flux = 1;
    waitFor("first quote", () -> sketch.num_finale == 5234.56f && sketch.error == 0);
    assertEquals("CAC 40: ", sketch.nom_indice);
    // The server rereads its file on each request, so a new value appears without a restart; an
    // empty file makes every symbol 404, which sets error to 1 while num_finale keeps its last
    // value.
    QuoteStub.quotes("^FCHI=5,300.12");
    waitFor("new quote", () -> sketch.num_finale == 5300.12f);
    QuoteStub.quotes();
    waitFor("Pas de connexion", () -> sketch.error == 1);
    assertEquals(5300.12f, sketch.num_finale, "the last value stays");
    // Both quotes are restored because a later test switches to the FTSE index.
    QuoteStub.quotes("^FCHI=5,234.56", "^FTSE=6,123.45");
    waitFor("Connecté again", () -> sketch.error == 0);
  }

  @Test
  void notesArePlayedAndDrawn() throws Exception {
    // Only sound written after this size is checked, so notes played earlier can't make the test
    // pass.
    long before = Files.size(sound);
    waitFor("eight note names", () -> Arrays.stream(sketch.type_note).noneMatch(String::isBlank));
    Thread.sleep(2000);
    int loudest = 0;
    try (RandomAccessFile raw = new RandomAccessFile(sound.toFile(), "r")) {
      raw.seek(before);
      byte[] bytes = new byte[(int) Math.min(raw.length() - before, 1 << 24)];
      raw.readFully(bytes);
      for (int i = 0; i + 1 < bytes.length; i += 2)
        loudest = Math.max(loudest, Math.abs((short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8))));
    }
    assertTrue(loudest > 1000, "the notes are heard, loudest sample " + loudest);
    int[] frame = frame();
    // Level 0x10 counts any pixel that is not near black in the 680 by 95 area where the bars are
    // expected.
    assertTrue(brighter(frame, 0x10, 80, 300, 680, 95) > 0, "bars");
    assertTrue(brighter(frame, 0xC0, 80, 410, 680, 30) > 0, "note names");
  }

  @Test
  void optionsScreenSwitchesPages() {
    options(BOURSE);
    assertTrue(sketch.option);
    assertEquals(1, sketch.nb_menu);
    assertEquals(0x202020, colour(frame(), 55, 55), "Options title");
    click(100, PARTITION);
    assertEquals(2, sketch.nb_menu);
    assertEquals(0, brighter(frame(), 0xC0, 350, 250, 210, 20), "no credits");
    click(100, MUSIQUE);
    assertEquals(3, sketch.nb_menu);
    click(100, CREDITS);
    assertEquals(4, sketch.nb_menu);
    assertTrue(brighter(frame(), 0xC0, 350, 250, 210, 20) > 0, "credits text");
    click(100, RETOUR);
    assertFalse(sketch.option);
    assertEquals(0x000000, colour(frame(), 400, 100));
  }

  @Test
  void boursePagePicksTheIndex() {
    options(BOURSE);
    click(400, 210); // fourth row, Ftse 100
    assertEquals(4, sketch.flux);
    click(335, 393);
    assertEquals(1, sketch.random_bourse, "Tour du monde des bourses");
    click(335, 393);
    assertEquals(0, sketch.random_bourse);
    click(100, RETOUR);
    waitFor("FTSE quote", () -> "FTSE 100: ".equals(sketch.nom_indice) && sketch.num_finale == 6123.45f);
    options(BOURSE);
    // Clicking the first row puts flux back to 1 for the tests that expect CAC 40.
    click(400, 150); // first row, Cac40
    click(100, RETOUR);
    assertEquals(1, sketch.flux);
  }

  @Test
  void musiquePageScrollsAndPicksTheInstrument() {
    options(MUSIQUE);
    // Holding the press for ten frames lets the down arrow scroll several rows, at least five.
    mouse(MouseEvent.PRESS, 555, 355, 10); // down arrow
    mouse(MouseEvent.RELEASE, 555, 355, 2);
    int down = sketch.nb_item;
    assertTrue(down >= 5, "scrolled down to " + down);
    mouse(MouseEvent.PRESS, 555, 145, 3); // up arrow
    mouse(MouseEvent.RELEASE, 555, 145, 2);
    assertTrue(sketch.nb_item < down);

    int thumb = (int) sketch.y2;
    mouse(MouseEvent.MOVE, 555, thumb, 2);
    mouse(MouseEvent.PRESS, 555, thumb, 2);
    mouse(MouseEvent.DRAG, 555, thumb + 50, 2);
    // nb_item follows the thumb: a y2 of 215 gives (215 - 165) * 1.2 = 60.
    assertEquals((int) ((sketch.y2 - 165) * 1.2f), sketch.nb_item);
    mouse(MouseEvent.DRAG, 555, 450, 3); // to the bottom of the list
    mouse(MouseEvent.RELEASE, 555, 450, 2);
    // Dragging past the end of the list stops nb_item at 200.
    assertEquals(200, sketch.nb_item);

    click(400, 190); // third row
    assertEquals(2 + 2 * sketch.nb_item, sketch.nb_instru);

    click(335, 393);
    assertEquals(0, sketch.son_volume, "Musique activée off");
    click(335, 393);
    assertEquals(70, sketch.son_volume, "Musique activée on");
    click(335, 418);
    assertEquals(1, sketch.random_instrument, "Instruments aléatoires");
    click(335, 418);
    assertEquals(0, sketch.random_instrument);
    click(100, RETOUR);
  }

  @Test
  void partitionPageSwitchesWhatIsDrawn() {
    options(PARTITION);
    // The four checkboxes sit 25 pixels apart; one pass flips each of them, and a second pass puts
    // them back.
    int[] boxes = {153, 178, 203, 228};
    for (int y : boxes)
      click(335, y);
    assertArrayEquals(new int[] {0, 0, 0, 1},
        new int[] {sketch.display_partition, sketch.display_note, sketch.display_ombre, sketch.display_2d});
    click(100, RETOUR);
    int[] frame = frame();
    // With partition and note display off, nothing above 0x10 is drawn in the bar area or the
    // note-name area.
    assertEquals(0, brighter(frame, 0x10, 80, 300, 680, 95), "no bars");
    assertEquals(0, brighter(frame, 0x10, 80, 410, 680, 30), "no note names");
    options(PARTITION);
    for (int y : boxes)
      click(335, y);
    assertArrayEquals(new int[] {1, 1, 1, 0},
        new int[] {sketch.display_partition, sketch.display_note, sketch.display_ombre, sketch.display_2d});
    click(100, RETOUR);
  }
}
