/*
 * Feeds samples to an IntCounter with a window of four and checks its rate, fullness, last value
 * and reset. The rate is the newest sample minus the oldest in the window, divided by the number
 * of steps between them.
 */
package velrifen.common.utils.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntCounterTest {

    /**
     * The ETA divides by this rate and the stuck detector fires on a full window without growth.
     */
    @Test
    void ratePerTickOverTheLastSamples() {
        IntCounter counter = new IntCounter(4);
        counter.setNewValue(0);
        counter.setNewValue(10);
        // Samples 0 and 10 give (10 - 0) / 1 = 10.
        assertEquals(10F, counter.getTotalValue());
        assertFalse(counter.isFull());
        counter.setNewValue(20);
        counter.setNewValue(60);
        assertTrue(counter.isFull());
        // The window 0, 10, 20, 60 gives (60 - 0) / 3 = 20.
        assertEquals(20F, counter.getTotalValue());
        // The oldest sample falls out: 10, 20, 60, 60.
        counter.setNewValue(60);
        assertEquals(50F / 3F, counter.getTotalValue(), 0.001F);
        assertEquals(60L, counter.getLastValue());
        for (int i = 0; i < 4; i++) {
            counter.setNewValue(60);
        }
        // Four equal samples fill the window, so the rate drops to 0.
        assertEquals(0F, counter.getTotalValue());
        counter.clear();
        assertFalse(counter.isFull());
        assertEquals(0F, counter.getTotalValue());
    }
}
