/*
 * Checks Pacer's end-of-sequence policies set by the low flag values, plus flag 16 for running
 * backwards, flag 32 for starting frozen with counted repeats, and the period between steps.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacerTest {
    /** A sequence of this length that steps on every call. */
    static Pacer pacer(int length, int flags) {
        Pacer pacer = new Pacer();
        // Only length and flags are set; period 0 makes every advance a step.
        pacer.configure(0, 0, 0, length, 0, flags);
        return pacer;
    }

    /** Advances the sequence this many times and says whether the last call reported it finished. */
    static boolean advance(Pacer pacer, int times) {
        boolean finished = false;
        for (int i = 0; i < times; i++) finished = pacer.advance();
        return finished;
    }

    @Test
    public void eachPolicyAtTheEndOfTheSequence() {
        assertTrue("empty", pacer(0, 0).advance());

        Pacer finish = pacer(3, 0);
        assertFalse(advance(finish, 2));
        // Length 3 under policy 0: two advances reach positions 1 and 2, and the third, stepping
        // past 2, reports finished.
        assertTrue("policy 0 finishes", finish.advance());

        Pacer loop = pacer(3, 1);
        assertFalse(advance(loop, 3));
        assertEquals("policy 1 loops", 0, loop.position);

        Pacer hold = pacer(3, 2);
        assertFalse(advance(hold, 5));
        assertEquals("policy 2 stays on the last", 2, hold.position);
        assertEquals(0, hold.repeats);

        Pacer rewind = pacer(3, 3);
        assertFalse(advance(rewind, 5));
        assertEquals("policy 3 stops on the first", 0, rewind.position);

        Pacer counted = pacer(2, 4);
        counted.loopsLeft = 2;
        // With loopsLeft 2 and length 2, the second advance wraps to 0 and uses a loop, and two
        // more advances use up the rest.
        assertFalse("one loop left", advance(counted, 2));
        assertEquals(0, counted.position);
        assertTrue("policy 4 finishes after its loops", advance(counted, 2));

        Pacer pingPong = pacer(4, 5);
        // Over length 4 the positions run 1, 2, 3, then 2 rather than 3 again; three more go 1, 0
        // and 1, now forwards.
        advance(pingPong, 4);
        assertEquals("policy 5 turns back without repeating the end", 2, pingPong.position);
        advance(pingPong, 3);
        assertEquals(1, pingPong.position);
        assertEquals(1, pingPong.direction);

        Pacer countedHold = pacer(2, 7);
        countedHold.loopsLeft = 2;
        advance(countedHold, 2);
        assertEquals(0, countedHold.position);
        // Of these four advances, the first reaches 1 and the other three hold there.
        assertFalse(advance(countedHold, 4));
        assertEquals("policy 7 stays on the last after its loops", 1, countedHold.position);
    }

    @Test
    public void backwardsRepeatsAndPeriod() {
        Pacer backwards = pacer(3, 16 | 1);
        // Flag 16 starts on the last position; three advances go 1, 0, then wrap to 2.
        assertEquals(2, backwards.position);
        advance(backwards, 3);
        assertEquals("wraps to the last", 2, backwards.position);

        Pacer frozen = pacer(3, 32 | 1);
        advance(frozen, 2);
        assertEquals("flag 32 starts frozen", 0, frozen.position);
        frozen.repeats = 2;
        // Each repeat allows one step, so repeats 2 moves from 0 to 2, and then the pacer is
        // frozen again.
        advance(frozen, 5);
        assertEquals("two steps allowed", 2, frozen.position);

        Pacer slow = new Pacer();
        // Period 2 gives a step every third call: two calls wait, the third steps to 1, and three
        // more step to 2.
        slow.configure(0, 0, 0, 5, 2, 1);
        advance(slow, 2);
        assertEquals("waits out the period first", 0, slow.position);
        advance(slow, 1);
        assertEquals(1, slow.position);
        advance(slow, 3);
        assertEquals("a step every period + 1 calls", 2, slow.position);
    }
}
