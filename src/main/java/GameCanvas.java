/*
 * Hosts the active scene and moves between scenes. A scene change is requested by setting
 * GameHelper.state to a scene id; tick notices it, runs the transition, and switchScene then
 * builds the new scene and records its id in GameHelper.counter. Key presses first pass soft key
 * checks for the game scenes, are then mapped to game actions and reach the scene only when no
 * transition is drawn. Painting draws the scene, any transition and then the soft key bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Draws the current scene in a play area 192 pixels high, with a 16-pixel soft key bar below it.
 * Scenes change through GameHelper.state.
 */
public final class GameCanvas extends Canvas
{

    public GameCanvas()
    {
    }

    public final void init()
    {
        // Full screen is set first, so getWidth below returns the full-screen width passed to
        // GameHelper.
        setFullScreenMode(true);
        GameHelper.init(getWidth(), 192, this);
        // Id 0 falls to the default case, so the game opens on GameMenu.
        GameHelper.state = 0;
        switchScene();
    }

    public final void switchScene()
    {
        // The requested id becomes the current scene id in counter, and state -1 marks that no
        // change is pending.
        GameHelper.counter = GameHelper.state;
        GameHelper.state = -1;

        switch (GameHelper.counter)
        {
        // Id 10 saves settings and shuts down. Any exception is swallowed, so notifyDestroyed is
        // still reached, and no scene is built.
        case 10:
            try
            {
                GameHelper.saveSettings();
                GameHelper.shutdown();
            }
            catch(MIDletStateChangeException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception _ex)
            {
            }
            Application.instance.notifyDestroyed();
            return;

        case 21:
        case 20:
            scene = new Game();
            break;

        default:
            scene = new GameMenu();
        }
        scene.update();
        // Clears the held key and the tick count, so the new scene starts with neither.
        GameHelper.lastKey = 0;
        GameHelper.ticks = 0;
    }

    public final void tick()
    {
        GameHelper.ticks++;
        scene.handleInput();

        // A pending change starts the transition while its radius is negative, then advances it
        // each tick; the scene switches on the tick where advanceTransition returns true.
        if (GameHelper.state >= 0)
        {
            if (GameHelper.transitionRadius < 0)
            {
                GameHelper.startTransition();
            }
            else if (GameHelper.advanceTransition())
                switchScene();
        }
        repaint();
        try
        {
            // Forces the paint to finish within this tick, before the thread waits for the next
            // frame.
            serviceRepaints();
        }
        catch (Exception _ex)
        {
        }
    }

    public final void paint(Graphics gg)
    {
        gg.setFont(GameHelper.font);
        gg.setColor(0);
        scene.paint(gg);

        if (GameHelper.transitionRadius > 0)
            GameHelper.drawTransition(gg);

        // soft key label bar below the play area
        gg.setColor(0x00FFFF);
        // Clips drawing to the 16-pixel bar at y 192, so the bar never draws over the play area.
        gg.setClip(0,192,getWidth(),16);
        gg.setColor(0xFFFFFF);
        gg.fillRect(0, 192, getWidth(), 16);
        gg.setFont(GameHelper.font);
        gg.setColor(0);

        if (scene != null && GameHelper.softKeys != null)
        {
            if (GameHelper.softKeys[0] != null)
                gg.drawString(GameHelper.softKeys[0].getLabel(), 1, 193, Graphics.TOP | Graphics.LEFT);
            if (GameHelper.softKeys[1] != null)
                gg.drawString(GameHelper.softKeys[1].getLabel(), getWidth() - 1, 193, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public final int getGameAction(int key)
    {
        int ret = 0;
        try
        {
            // super may throw for codes it does not know, such as soft key codes; the error is
            // ignored and ret stays 0.
            ret = super.getGameAction(key);
        }
        catch(Exception _ex) { }

        switch (key)
        {
        case -6:
        case KEY_NUM5:
            ret = FIRE;
            break;

        case KEY_NUM1:
        case KEY_NUM3:
        case KEY_NUM7:
        case KEY_NUM9:
            // Diagonal keys get no action: ret 0 makes the method return the raw key code, so
            // KEY_NUM7 returns 55.
            ret = 0;
            break;

        case KEY_NUM2:
            ret = UP;
            break;

        case KEY_NUM4:
            ret = LEFT;
            break;

        case KEY_NUM6:
            ret = RIGHT;
            break;

        case KEY_NUM8:
            ret = DOWN;
            break;

        case KEY_POUND:
            ret = KEY_POUND;
            break;

        case KEY_STAR:
            ret = KEY_STAR;
            break;
        }

        if(ret == 0)
            return key;
        else return ret;
    }

    public final void keyPressed(int i)
    {
        System.out.println("Key:" + i + " endCounter : " + Game.endCounter);

        // In game scenes 20 and 21, and in scene 24, a left soft key press (-6) that matches one
        // of the listed commands is handled here and returns before the scene sees it.
        if (GameHelper.counter == 21 || GameHelper.counter == 20)
        {
            if (i == -6 && GameHelper.softKeys != null)
            {
                if (GameHelper.softKeys[0] == GameHelper.armoryCommand && !Game.menuOpen)
                {
                    Game.menuIndex = 1;
                    GameHelper.setCommands(GameHelper.backCommand, GameHelper.resumeCommand);
                    return;
                }
                else if (GameHelper.softKeys[0] == GameHelper.nextCommand)
                {
                    GameHelper.setCommands(GameHelper.backCommand, GameHelper.menuCommand);
                    return;
                }
                else if (GameHelper.softKeys[0] == GameHelper.uploadCommand)
                {
                    System.out.println("上传");
                    Game.selectedItem = 8;
                    GameHelper.setCommands(GameHelper.backCommand, GameHelper.menuCommand);
                    return;
                }
            }
        }
        else if(GameHelper.counter == 24)
        {
            if(i == -6)
            {
                if(GameHelper.softKeys[0] == GameHelper.uploadCommand)
                {
                    System.out.println("上传");
                    Game.selectedItem = 8;
                    GameHelper.setCommands(GameHelper.backCommand, GameHelper.menuCommand);
                    return;
                }
            }
        }


        // While a transition is drawn, presses are dropped.
        if (GameHelper.transitionRadius <= 0)
        {
            GameHelper.lastKey = getGameAction(i);

            scene.handleKey(GameHelper.lastKey);
        }
    }

    public final void keyReleased(int i)
    {
        GameHelper.lastKey = 0;
        scene.handleRelease();
    }

    public final void hideNotify()
    {
        Application.paused = true;
        // When the canvas is hidden during a game scene, the game menu is reset.
        if (GameHelper.counter == 21 || GameHelper.counter == 20)
        {
            Game.resetMenu();
        }
    }

    public final void showNotify()
    {
        // Clears both key stores, so a key held when the canvas was hidden is not still seen as
        // down on return.
        GameHelper.lastKey = 0;
        Actor.keyPressed = 0;
        Application.paused = false;
    }

    private static GameHelper scene;
}
