/*
 * Checks Effect's repeat counting and its per-animation table lookups, and AnimationState's frame
 * timing. Each test drives update or advance one call at a time and then asserts on the public
 * fields left behind.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectTest {

    /** Animation 26 step 0 has three frames of two ticks: one pass ends on the 7th update. */
    private int updatesUntilFinished(int repeat) {
        Effect effect = new Effect();
        effect.startRepeat(26, 0, 10, 20, repeat, 0);
        // The loop stops after 50 updates, so an effect that never sets finished gives -1 instead
        // of hanging the test.
        for (int i = 1; i <= 50; i++) {
            effect.update();
            if (effect.finished) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void playsOnceTwiceEndlesslyOrNotAtAll() {
        assertEquals(7, updatesUntilFinished(1));
        // Two passes take 14 updates, exactly twice the 7 of one pass, so no extra update is
        // expected between passes.
        assertEquals(14, updatesUntilFinished(2));
        // A repeat of -1 is expected to still be unfinished after all 50 updates.
        assertEquals(-1, updatesUntilFinished(-1));

        Effect none = new Effect();
        // With a repeat of 0, one update leaves the effect stopped and its frame counters
        // untouched: frame 0 still has its full two ticks.
        none.startRepeat(26, 0, 10, 20, 0, 0);
        none.update();
        assertFalse(none.running);
        assertEquals(0, none.frameIndex);
        assertEquals(2, none.frameRemaining);
    }

    @Test
    public void framesLastTheirTableDuration() {
        AnimationState state = new AnimationState();
        state.animId = 0;
        state.setStep(0);
        int[] parts = new int[7];
        // The first six advances report false. The seventh and eighth report true, and partA turns
        // from 0 to 1 between the third and fourth advance.
        for (int i = 0; i < 6; i++) {
            assertFalse(state.advance());
            parts[i] = state.partA;
        }
        assertTrue(state.advance());
        assertTrue(state.advance());
        assertEquals(0, parts[2]);
        assertEquals(1, parts[3]);
    }

    @Test
    public void animationsTwentyFiveAndTwentySixReadTheEffectTables() {
        Effect effect = new Effect();
        // For animations 25 and 26, type and extra come from the effect tables, and for 26 the
        // type equals the last argument, 9. For animation 0, extra is expected to be -1.
        effect.start(25, 1, 0, 0, 1, 0, 9);
        assertEquals(2, effect.type);
        assertEquals(6, effect.extra);
        effect.start(26, 1, 0, 0, 1, 0, 9);
        assertEquals(9, effect.type);
        assertEquals(11, effect.extra);
        effect.start(0, 1, 0, 0, 1, 0, 9);
        assertEquals(-1, effect.extra);
    }
}
