import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Starts the sketch once, as its main() does, and drives it through keyPressed() like a user
 * typing. The digits are static, so they are loaded once for all the tests here.
 */
public class PiSearchTest {
  static pi_search_21_local_dynamic sketch;

  @BeforeClass
  public static void start() {
    sketch = new pi_search_21_local_dynamic();
    PApplet.runSketch(new String[] {"pi_search_21_local_dynamic"}, sketch);
    // Digits load in the background, and no test may search before they are in.
    waitFor(() -> pi_search_21_local_dynamic.digitsLoaded, 120000);
  }

  static void waitFor(BooleanSupplier done, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!done.getAsBoolean()) {
      // Fails the test past the deadline rather than waiting forever.
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  // Presses one key and waits until the search it started has finished.
  static void press(char k) {
    sketch.key = k;
    sketch.keyPressed();
    // The typed buffer and typedStr must agree as well, so the next key never sees a half-updated
    // input.
    waitFor(() -> !sketch.searching && sketch.typedStr.equals(new String(sketch.typed, 0, sketch.typedCount)), 10000);
  }

  static void type(String keys) {
    for (char k : keys.toCharArray()) {
      press(k);
    }
  }

  static void assertFoundMessage(String number, String ordinal) {
    // 'x' clears the input first, so each search starts empty.
    press('x');
    type(number);
    String message = "I found " + number + " at the " + ordinal + " digit of Pi.";
    waitFor(() -> message.equals(sketch.twitMess), 10000);
  }

  @Test
  public void searchesFindTheFirstOccurrenceOrSayNotFound() {
    assertFoundMessage("999999", "762nd");
    // foundIndex is zero-based, so the 762nd digit sits at index 761.
    assertEquals(761, sketch.foundIndex);

    // st, nd and rd follow the last digit, but 11th, 12th and 13th keep "th"
    assertFoundMessage("1", "1st");
    assertFoundMessage("8", "11th");
    assertFoundMessage("97", "12th");
    assertFoundMessage("79", "13th");
    assertFoundMessage("0", "32nd");
    assertFoundMessage("111", "153rd");

    press('x');
    type("123456789");
    assertEquals(sketch.NOPE, sketch.foundIndex);

    // the last nine digits, which stand nowhere earlier
    press('x');
    type("187751592");
    assertEquals(99999991, sketch.foundIndex);
  }

  @Test
  public void backspaceDropsClearEmptiesAndNineDigitsAtMost() throws InterruptedException {
    press('x');
    type("314");
    press(PApplet.BACKSPACE);
    assertEquals("31", sketch.typedStr);
    press('x');
    assertEquals(0, sketch.typedCount);
    assertEquals(sketch.NOPE, sketch.foundIndex);
    type("1234567890");
    assertEquals("123456789", sketch.typedStr);

    // Backspace while the search for 141592650, which is nowhere, still scans the whole table: its
    // late result must not replace the one for 14159265, found at the first digit.
    press('x');
    type("14159265");
    // Calls keyPressed directly instead of press(), so the backspace arrives while the search for
    // the ninth digit still runs.
    sketch.key = '0';
    sketch.keyPressed();
    waitFor(() -> sketch.typedStr.equals("141592650"), 10000);
    press(PApplet.BACKSPACE);
    // Gives the stale search time to finish and publish its result.
    Thread.sleep(2000);
    assertEquals(0, sketch.foundIndex);
    assertEquals(8, sketch.typedFoundCount);
  }

  @Test
  public void searchBeyondTheLoadedDigitsWaitsForLoading() {
    int loaded = pi_search_21_local_dynamic.digitCounter;
    pi_search_21_local_dynamic search = new pi_search_21_local_dynamic();
    try {
      // "999999" starts at index 761, so it is not yet wholly loaded.
      pi_search_21_local_dynamic.digitCounter = 766;
      // Digits 0 to 765 count as loaded, but the match runs from 761 to 766.
      assertEquals(search.STILL_LOADING, search.find("999999".getBytes()));
      assertTrue(search.triggerNewSearchAfterLoad);
    } finally {
      // digitCounter is static and shared with the running sketch, so it must be restored.
      pi_search_21_local_dynamic.digitCounter = loaded;
    }
  }
}
