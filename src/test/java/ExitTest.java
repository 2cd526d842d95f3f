/*
 * Exits from the menu with vibration flipped, then checks the counter, stored byte 7, and that
 * ticks stop advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs last: it ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitFromTheMenuSavesSettingsAndEndsTheMidlet() {
        Phone.menuTop();
        // One minus a 0 or 1 flag flips it, so a match in stored data shows this exit saved it.
        byte vibration = (byte) (1 - GameHelper.record[7]);
        GameHelper.record[7] = vibration;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameHelper.counter == 10;
            }
        }, 5000));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.stored()[7] == vibration;
            }
        }, 5000));
        // Ticks that stay unchanged over 400 ms show that the loop has stopped.
        int ticks = GameHelper.ticks;
        Phone.sleep(400);
        assertEquals(ticks, GameHelper.ticks);
    }
}
