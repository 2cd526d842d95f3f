/*
 * Checks that the game starts on scene 0, reaches title scene 2 by itself, and opens the main menu
 * on select.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void introGoesOnByTimeToTitleAndFireOpensMenu() {
        Phone.start();
        assertEquals(0, GameHelper.counter);
        Phone.waitScene(2, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitScene(100, 5000);
    }
}
