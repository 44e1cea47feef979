package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The integer square root that enemy paths and aimed shots rest on. */
public class MathUtilTest {

    @Test
    public void sqrtRoundsDownUpToTheLargestInt() {
        for (int v = 0; v < 70000; v++) {
            // Every value below 70000 checked against Math.sqrt, which is exact in double for
            // these.
            assertEquals("sqrt " + v, (int) Math.sqrt(v), MathUtil.sqrt(v));
        }
        // Around 46340 squared, where trial * trial would overflow without the bound.
        assertEquals(46339, MathUtil.sqrt(46340 * 46340 - 1));
        assertEquals(46340, MathUtil.sqrt(46340 * 46340));
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
    }
}
