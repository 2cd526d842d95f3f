/*
 * Runs the MIDlet: it builds the canvas, starts one game thread that ticks the canvas at a fixed
 * pace, and turns lifecycle calls and soft key commands into canvas calls. The constructor runs
 * first and sets the static instance that loadResource reads. startApp starts the thread once, and
 * destroyApp sets a static flag that ends the thread's loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable, CommandListener
{

    private GameCanvas canvas;
    /**
     * The run loop reads this on each pass; once destroyApp sets it, the thread leaves its loop.
     */
    private static boolean destroyed;
    private boolean started;
    public static Application instance;
    /**
     * While true, the run loop skips canvas ticks but keeps sleeping; the canvas's hideNotify sets
     * it and its showNotify clears it.
     */
    public static boolean paused;
    /**
     * Minimum milliseconds between two ticks, which gives about ten ticks a second.
     */
    private static int frameDelay = 100;


    public static final Image loadImage(int id) throws Exception
    {
        return (Image.createImage("/" + id + ".png"));
    }

    public static final byte[] loadResource(String name) throws Exception
    {
        // A relative name such as "data.bin" becomes "/data.bin", a path from the root of the jar;
        // an empty name throws here.
        if (name.charAt(0) != '/') name = '/' + name;

        InputStream is = Application.instance.getClass().getResourceAsStream(name);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int s = 0;
        while(s >= 0)
        {
            s = is.read(buf, 0,buf.length);
            if(s > 0)
                bs.write(buf, 0, s);
        }
        is.close();
        return bs.toByteArray();
    }

    public Application()
    {
        started = false;
        // Set before the canvas is built, so loadResource already works if canvas.init() calls it.
        Application.instance = this;
        destroyed = false;
        canvas = new GameCanvas();
        canvas.init();
        getAppProperty("ChannelID");
    }

    public final void run()
    {
        // Time of the last tick. Each tick waits until frameDelay ms have passed since it, so a
        // tick that took 30 ms waits about 70 ms more.
        long counter = System.currentTimeMillis();
        do
        {
            if(destroyed)
                break;
            if(!paused)

            {
                canvas.tick();
                while((counter + frameDelay) > System.currentTimeMillis())
                    Thread.yield();
                    counter = System.currentTimeMillis();
            }
            try
            {
                // The short sleep runs on every pass, paused or not, so a paused game does not
                // spin.
                Thread.sleep(10L);
            }
            catch(Exception _ex) { }
            Thread.yield();
        } while(true);
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // Only the first call starts the game thread. Every call, a later one after pauseApp too,
        // resumes the canvas through its showNotify, which clears paused.
        if(!started)
        {
            paused = false;
            started = true;
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
        GameHelper.listener.showNotify();
    }

    public final void pauseApp()
    {
        GameHelper.listener.hideNotify();
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException
    {
        // Only sets the flag; the game thread stops on its next pass of the run loop.
        destroyed = true;
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // The first three cases compare label references. Armory acts only while the game menu is
        // closed, selecting menu entry 1.
        if (cmd.getLabel() == GameHelper.armoryCommand.getLabel() && !Game.menuOpen)
        {
            Game.menuIndex = 1;
            GameHelper.setCommands(GameHelper.backCommand, GameHelper.resumeCommand);
            return;
        }
        else if(cmd.getLabel() == GameHelper.nextCommand.getLabel())
        {
            canvas.keyPressed(-6);
            GameHelper.setCommands(GameHelper.backCommand, GameHelper.menuCommand);
            return;
        }
        else if(cmd.getLabel() == GameHelper.uploadCommand.getLabel())
        {
            // Set before the key is sent, so the canvas sees item 8 when it handles the press.
            Game.selectedItem = 8;
            canvas.keyPressed(-6);
            GameHelper.setCommands(GameHelper.backCommand, GameHelper.menuCommand);
            return;
        }

        if (cmd == GameHelper.emptyCommand)
            return;

        if (GameHelper.softKeys == null)
            return;

        // Every command except softKeys[0] is sent as -6. softKeys[0] is also sent as -6 when it
        // is okCommand. Only the remaining case is sent as -7.
        if ((cmd != GameHelper.softKeys[0] || cmd == GameHelper.okCommand))
        {
            canvas.keyPressed(-6);
        }
        else
        {
            canvas.keyPressed(-7);
        }
    }
}
