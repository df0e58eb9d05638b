/*
 * Checks that a SoftDouble moves toward its target over repeated update() calls and settles
 * exactly on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoftDoubleTest {
  @Test
  public void easesToItsTargetAndStops() {
    SoftDouble first = new SoftDouble(0, 0.2, 0.5);
    first.target(10);
    first.update();
    assertEquals(1, first.velocity, 0);
    assertEquals(1, first.get(), 0);

    SoftDouble left = new SoftDouble(-3);
    left.target(761);
    int steps = 0;
    // The loop runs while update() returns true, and the test fails if that lasts past 1000 steps.
    while (left.update()) {
      steps++;
      assertFalse("never settles", steps > 1000);
    }
    assertFalse(left.isTargeting());
    assertEquals(761, left.get(), 0);
    assertEquals(761, left.getInt());
  }
}
