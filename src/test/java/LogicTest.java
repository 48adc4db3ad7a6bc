/*
 * Checks the sketch's quote reading, note draws, instrument list and note names on one shared
 * sketch whose drawing loop never starts. build() makes both timer tasks, lets each run once and
 * cancels the timers, so tests call duree.run() and duree2.run() themselves and see the results at
 * once. Each test rewrites the quotes that QuoteStub's server returns, then sets flux or the flags
 * it needs. option and random_bourse are put back because later tests read the same fields.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.sound.midi.Instrument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quote, note and instrument rules, on a sketch that is built but not started. */
class LogicTest {
  static bourse_gui_8 sketch;
  static bourse_gui_8.Duree duree;
  static bourse_gui_8.Duree2 duree2;

  /** The sketch as setup() joins it, its timers stopped after their first run so that the tests run their tasks. */
  @BeforeAll
  static void build() throws Exception {
    QuoteStub.start();
    sketch = new bourse_gui_8();
    for (int i = 0; i < sketch.partition.length; i++)
      sketch.partition[i] = sketch.new Partition(120 + (i * 80));
    sketch.option = true; // the first runs read no page
    duree = sketch.new Duree();
    duree2 = sketch.new Duree2();
    // 200 ms lets each timer reach its first run; cancelling afterwards keeps later runs from
    // racing the tests' own run() calls.
    Thread.sleep(200);
    duree.timer.cancel();
    duree2.timer.cancel();
    sketch.option = false;
  }

  @Test
  void quoteDigitsPickTheNotes() throws Exception {
    QuoteStub.quotes("^FCHI=5,234.57");
    sketch.flux = 1;
    // For 5,234.57 the comma is dropped to give 5234.57, tenths 5 and hundredths 7; the note
    // bounds and the duration asserted below are what the sketch derives from these digits.
    duree.run();
    assertEquals("CAC 40: ", sketch.nom_indice);
    assertEquals(5234.57f, sketch.num_finale);
    assertEquals(5, sketch.num_finale2, "tenths");
    assertEquals(7, sketch.num_finale3, "hundredths");
    assertEquals(69, sketch.note_min);
    assertEquals(70, sketch.note_max);
    assertEquals(420, sketch.duration, "digit 4 of the quote");
    duree2.run();
    assertEquals(12, sketch.note_min2);
    assertEquals(24, sketch.note_max2);

    // A trailing zero must still yield its digit: 5,234.30 gives tenths 3 and hundredths 0.
    QuoteStub.quotes("^FCHI=5,234.30");
    duree.run();
    assertEquals(3, sketch.num_finale2, "tenths");
    assertEquals(0, sketch.num_finale3, "hundredths");
  }

  @Test
  void indicesAboveTenThousandShowTheirValue() throws Exception {
    QuoteStub.quotes("^DJI=12,345.67", "^N225=14,321.98");
    sketch.flux = 2;
    // recup_() is called directly so that each flux reads one page; both symbols are served
    // together, and values above 10,000 keep only their whole part, so 12,345.67 gives 12345.
    sketch.recup.recup_();
    assertEquals("DOW JONES: ", sketch.nom_indice);
    assertEquals(12345f, sketch.num_finale);
    sketch.flux = 3;
    sketch.recup.recup_();
    assertEquals(14321f, sketch.num_finale);
  }

  @Test
  void noteDrawsReachBothBounds() {
    sketch.option = true; // no page read: the draws alone
    // With tenths at 0 the base note is drawn from 60 and 61, and 100 runs are expected to produce
    // both.
    sketch.num_finale2 = 0;
    Set<Integer> bases = new TreeSet<>();
    try {
      for (int i = 0; i < 100; i++) {
        duree.run();
        bases.add(sketch.notePlus);
      }
    } finally {
      sketch.option = false;
    }
    assertEquals(Set.of(60, 61), bases);

    sketch.conversion_note.offsetRange(8);
    sketch.duration = 0;
    Set<Integer> offsets = new TreeSet<>();
    for (int i = 0; i < 20; i++) {
      sketch.synth.playOctave(60);
      for (int note : sketch.notes)
        offsets.add(note - 60);
    }
    assertEquals(Set.of(-1, 0, 1), offsets);
  }

  @Test
  void worldTourVisitsEveryIndex() {
    // With random_bourse at 1, each duree2 run may move flux, and 300 runs are expected to reach
    // all seven indices.
    sketch.random_bourse = 1;
    Set<Integer> visited = new TreeSet<>();
    for (int i = 0; i < 300; i++) {
      duree2.run();
      visited.add(sketch.flux);
    }
    sketch.random_bourse = 0;
    assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7), visited);
  }

  @Test
  void everyPitchIsNamedByItsPlaceInTheOctave() {
    String[] names = {" Do ", " Do #", " Ré ", " Ré #", " Mi ", " Fa", " Fa # ", " Sol ", " Sol # ", " La ", " La #", " Si "};
    for (int pitch = 36; pitch <= 100; pitch++) {
      sketch.conversion_note.noteName(pitch, 0);
      // pitch % 12 picks the name, so 61 gives index 1, " Do #", which is compared with its exact
      // spaces.
      assertEquals(names[pitch % 12], sketch.type_note[0], "pitch " + pitch);
    }
  }

  @Test
  void instrumentsListMatchesTheInstrumentsFile() throws Exception {
    Instrument[] available = sketch.synth.getInstrumentsList();
    assertEquals(available.length, sketch.synth.printInstrumentsList());
    List<String> lines = Files.readAllLines(Path.of("instruments.txt"));
    // Once the synthesizer has cached its sound bank, it reads the names back cut at 20 characters.
    for (int program = 0; program < 128; program++)
      assertTrue(lines.get(program).startsWith(available[program].getName()), "program " + program);
  }
}
