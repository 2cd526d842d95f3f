import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator, headless, and drives it with the phone's keys. */
final class Phone {

    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57, POUND = 35;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    private Phone() {}

    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Application"});
            started = true;
        }
    }

    /** Holds the key until the loop has ticked twice, then lets it go and lets a tick pass. */
    static void press(int key) {
        GameHelper.listener.keyPressed(key);
        ticks(2);
        GameHelper.listener.keyReleased(key);
        ticks(1);
    }

    /** Waits until the loop has ticked n times; none tick while a form hides the canvas. */
    static void ticks(int n) {
        for (int i = 0; i < n && !Application.paused; i++) {
            final int ticks = GameHelper.ticks;
            waitFor(new Condition() {
                public boolean holds() {
                    return GameHelper.ticks != ticks || Application.paused;
                }
            }, 10000);
        }
    }

    static boolean waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Waits until the scene has switched and its transition has ended. */
    static void waitScene(final int scene, long ms) {
        boolean reached = waitFor(new Condition() {
            public boolean holds() {
                return GameHelper.counter == scene && GameHelper.state < 0 && GameHelper.transitionRadius <= 0;
            }
        }, ms);
        assertTrue("scene " + scene + " not reached, at " + GameHelper.counter, reached);
        // The scene's setup may still run, and a key pressed before it ends is dropped, so two
        // frames are let pass first.
        ticks(2);
    }

    /** Switches scenes the way the scenes themselves do, through GameHelper.state. */
    static void goTo(int scene) {
        start();
        GameHelper.state = scene;
        waitScene(scene, 5000);
    }

    /** Reads a field of the program that it keeps private: static when target is a Class. */
    static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    /** The scene the canvas is running now. */
    static Object scene() {
        return get(GameCanvas.class, "scene");
    }

    /** The main menu on its top page with the cursor on the first entry. */
    static void menuTop() {
        if (GameHelper.counter != 100) {
            goTo(100);
        }
        for (int i = 0; i < 4 && getInt(GameMenu.class, "menuPage") != 0; i++) {
            press(RIGHT_SOFT);
        }
        for (int i = 0; i < 8 && getInt(GameMenu.class, "menuCursor") != 0; i++) {
            press(UP);
        }
        assertTrue(getInt(GameMenu.class, "menuPage") == 0 && getInt(GameMenu.class, "menuCursor") == 0);
    }

    /** The form the canvas gave way to. */
    static javax.microedition.lcdui.Form form() {
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Application.instance);
        assertTrue("a form", waitFor(new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof javax.microedition.lcdui.Form;
            }
        }, 5000));
        return (javax.microedition.lcdui.Form) display.getCurrent();
    }

    /** Types the name into the form's text field and chooses OK, as its soft key does. */
    static void enterName(javax.microedition.lcdui.Form form, String name) {
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(name);
        org.microemu.MIDletBridge.getMIDletAccess(Application.instance).getDisplayAccess()
            .commandAction(GameHelper.okCommand, form);
    }

    /** Fills score table 0: three 24-bit scores from byte 19, names prefix + rank from byte 37. */
    static void scoreTable(int[] scores, String prefix) {
        for (int i = 0; i < 3; i++) {
            for (int b = 0; b < 3; b++) {
                GameHelper.record[19 + i * 3 + b] = (byte) (scores[i] >> 8 * b);
            }
            GameHelper.storeString(prefix + i, 37 + i * 11);
        }
    }

    /** The record as the record store holds it. */
    static byte[] stored() {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("a", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
