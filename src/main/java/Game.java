/*
 * Runs the play screen of a vertically scrolling game on MIDP. setupGame loads actor data, creates
 * the back, spare and HUD images and six actor layers, then builds either a random one-screen
 * arena or a level read from a resource file. The static ground is kept in a back buffer whose top
 * row is level y scrollTop; when the camera climbs above it, redrawScroll shifts the image, paints
 * the new strip and moves waiting actors from backLayers into layers. handleInput is the per-tick
 * step: it drives the title, menus and purchase modes, then advances and ticks actors, compacts
 * and sorts layers, moves the camera and runs the end sequence, while paint draws whichever screen
 * that state selects. Most state is static and shared with Actor and GameMenu, and handleKey
 * passes keys to the player between ticks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameHelper
{
    /**
     * Mirror of endCounter. handleInput advances endCounter only while savedCounter is not
     * negative, handleKey drops keys while both are not negative, and paintMenu copies it back
     * into endCounter on every frame a menu is drawn.
     */
    public static int savedCounter=0;
    /**
     * Set when a shop row is chosen. While true, the -7 handling of the menu returns to the root
     * instead of closing it; the confirmation keys and the purchase result clear it again.
     */
    public static boolean fromShop=false;
    public static boolean smsSent=false;
    /**
     * Purchase item handed to sendPurchase. Shop rows give 1 to 6, and after a success handleInput
     * grants the reward matching this number; items 7 and 8 get extra handling when the result
     * arrives.
     */
    public static int selectedItem=0;
	public static byte mode;
	/**
	 * Set by handleKey while paused; the next handleInput call clears both it and paused, so one
	 * key press ends the pause.
	 */
	public static boolean pauseRequested=false;
	public static boolean waitRelease=false;
	/**
	 * Set when a purchase fails. While true, paint shows only GameMenu.drawSmsFailed and
	 * handleInput does nothing else.
	 */
	public static boolean paused;
	/**
	 * Level coordinates of the view's top-left corner. addToLayer and redrawScroll set them to (0,
	 * scrollTop) for a moment so that render calls land in back-buffer coordinates, then restore
	 * them.
	 */
	public static int cameraX=0;
	public static int cameraY=0;
	/**
	 * Level size in pixels. A loaded level's height is never smaller than viewHeight.
	 */
	public static int levelWidth;
	public static int levelHeight;
    /**
     * Six actor arrays. Each is kept packed from index 0 with nulls after it, and every loop over
     * them stops at the first null. addToLayer sends layer 0 to backLayers, so the drawn arrays
     * that hold actors are 1 to 5; these are advanced, 2 to 5 are also ticked, and insertion keeps
     * them sorted by ascending posY.
     */
    public static Actor[][] layers;
	
    /**
     * Background variant for each cell, with rows 16 px apart and columns 32 px apart. Values come
     * from random(8) and index Actor.objectInfo.
     */
    private static int[][] tiles;
    /**
     * True when the level file's background byte is 0. drawTiles then tiles object 8 and fills
     * gaps between edge pieces instead of using the cell grid, and redrawScroll stops spawning
     * random scenery.
     */
    public static boolean plainBackground;
    /**
     * Actors not drawn from the layers: those of layers 1 to 5 whose posY is still above
     * scrollTop, plus the ground actors of layer 0 whose top still reaches above scrollTop.
     * redrawScroll moves or repaints them as the buffer scrolls up.
     */
    private static Actor[][] backLayers;
    /**
     * Number of actors placed in each backLayers array by addToLayer; redrawScroll counts it down
     * as it moves them out.
     */
    private static int[] backCounts;
    /**
     * The player actor; it is also handed to Actor.player once the level is built.
     */
    public static Actor player;
    /**
     * Each row is {text id, action}. A negative action opens submenu number -action. A positive
     * one runs a command: 1 to 4 set record[6] or [7] and save, 5 sets state 100, and 6 to
     * 11 start purchase items 1 to 6. Zero falls through to the back handling.
     */
    private final int[][][] menuTree=
            {
                {
                    {10, 0},
                    {20, -1},
                    {12, -2},
                    {13, -3}
                },
                {
                    {21, 6},
                    {22, 7},
                    {23, 8},
                    {24, 9},
                    {25, 10},
                    {26, 11}
                },
                {
                    {14, 3},
                    {15, 4}
                },
                {
                    {16, 5},
                    {17, 0}
                }
            };
    /**
     * -1 when no menu is shown; otherwise the menuTree index of the open menu, 0 being the root.
     */
    public static int menuIndex;
    /**
     * Highlighted row of the open menu.
     */
    private static int menuCursor;
    /**
     * 0 when setupGame finds counter at 21: the level comes from a file and the time and clear
     * bonuses apply. 1 otherwise: a random one-screen arena where an enemy spawn is tried every
     * tick.
     */
    public static int gameType;
    /**
     * Counters indexed in parallel with scoreWeights. killCounts[2] sets how many layer-5 actors
     * may be alive and which weapons new enemies get.
     */
    public static int[] killCounts=new int[7];
    /**
     * Only index 1 is negative, and the end-of-mission sum applies only negative weights.
     */
    public static int[] scoreWeights={0, -100, 250, 1000, 500, 5000, 5000};
    public static int score;
    public static int bonusScore;
    public static int spawnCount;
    /**
     * Time bonus, starting at 300 times difficulty. Every 10 ticks of play it drops by 2 times
     * difficulty down to 0, so at difficulty 1 it is gone after 1500 ticks.
     */
    public static int bonusDecay;
    /**
     * Flat bonus added on a completed mission, 4000 times difficulty.
     */
    public static int clearBonus;
    /**
     * Last value given to addScore; paintGame shows it while gainTimer, counted down once per
     * tick, is above 0.
     */
    private static int lastGain;
    private static int gainTimer;
    /**
     * record[2] plus 1, used to scale both bonuses, the bonus decay and the kill penalty.
     */
    public static int difficulty;
    /**
     * Play ticks; the displays show elapsed / 10 as seconds in m:ss form. It stops counting once
     * the end sequence starts and while a menu or the pause overlay is open.
     */
    public static int elapsed;
    /**
     * Pause overlay toggled by key '1'. While true, handleInput returns before the simulation
     * step, so nothing moves.
     */
    public static boolean menuOpen;
    public static boolean vibrationEnabled;
    /**
     * ticks value when the pause overlay was last toggled; paintPauseMenu reveals one row every 2
     * ticks from here.
     */
    private int menuOpenedAt;
    /**
     * Text typed onto the screen one character per tick; messageChars is -1 when no message is
     * shown.
     */
    private String message;
    private int messageChars;
    /**
     * -1 while playing. 0 starts the end sequence, which counts up once per tick; the closing
     * frame and the end message use it, and above 50 the game leaves for state 12.
     */
    public static int endCounter;
    public static boolean missionCompleted=true;
    /**
     * Image holding the static ground for the level rows from scrollTop down; backGraphics draws
     * into it. scrollBuffer is the spare of the same size that redrawScroll swaps with it.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image scrollBuffer;
    /**
     * Level y of the back buffer's top row. Starting at levelHeight means the buffer holds nothing
     * yet.
     */
    public static int scrollTop;
    /**
     * HUD image below the game view, redrawn only where the dirty flags ask and copied to the
     * screen each frame.
     */
    private static Image hudBuffer;
    private static Graphics hudGraphics;
    /**
     * hudDirty repaints the whole HUD; the other three repaint only the weapon count, the energy
     * gauge and the health gauge. paintHud clears all four after drawing.
     */
    public static boolean hudDirty;
    public static boolean hudStatsDirty;
    public static boolean hudTimeDirty;
    public static boolean hudHealthDirty;
    /**
     * Decremented each time the title is left with FIRE; nothing here reads it.
     */
    private static int livesLeft=3;
    /**
     * True from setupGame until FIRE is pressed; paint shows the title meanwhile.
     */
    private static boolean titleActive;
    /**
     * When true, the next handleInput skips pollInput once and clears the flag.
     */
    public static boolean keyPending;
    /**
     * False from update until setupGame finishes; paint shows the title and handleKey ignores keys
     * until then.
     */
    private static boolean loaded;

    public Game() {}

    /**
     * Sets the message for the item and runs the processor on a new thread. smsSent is set
     * before the thread starts, so the processor's answer is what clears it; until then handleKey
     * ignores every key. Items 8 and 9 append a score.
     */
    public static final void sendPurchase(int item)
    {
        MissionCheck processor = MissionCheck.getInstance();
        // An item outside 1 to 9 calls no setMessage, so the thread runs with whatever the
        // processor already holds.
        switch (item)
        {
            case 1:
                processor.setMessage("33000015", "YXBY15 APP_ID IF3");
                break;
            case 2:
                processor.setMessage("33000015", "YXBY15 APP_ID IF3");
                break;
            case 3:
                processor.setMessage("33000015", "YXBY15 APP_ID IF3");
                break;
            case 4:
                processor.setMessage("33000015", "YXBY15 APP_ID IF3");
                break;
            case 5:
                processor.setMessage("33000015", "YXBY15 APP_ID IF3");
                break;
            case 6:
                processor.setMessage("33000015", "YXBY15 APP_ID IF3");
                break;
            case 7:
                processor.setMessage("33000015", "YXBY15 APP_ID IF5");
                break;
            case 8:
                // Item 8 appends the live score, item 9 the score held in GameMenu.pendingScore.
                processor.setMessage("33000015", "YXSC15 APP_ID " + score);
                break;
            case 9:
                processor.setMessage("33000015", "YXSC15 APP_ID " + GameMenu.pendingScore);
                break;
        }
        smsSent = true;
        // The processor runs off the game thread; handleInput learns the outcome by polling
        // MissionCheck.isSucceeded and isFailed.
        new Thread(processor).start();
    }

    /**
     * Inserts obj into the given layer. The target is backLayers when the actor lies above the
     * buffer (posY less than scrollTop) or is a ground actor of layer 0, and the drawn layers
     * otherwise. Layers 1 to 5 stay sorted by ascending posY while layer 0 only appends, and
     * ground actors whose base is inside the buffer are painted into it straight away.
     */
    public static final void addToLayer(Actor obj, int layer)
    {
        Actor[] oldArray;
        boolean drawable=false;

        Actor[] target;
        if (scrollTop > obj.posY || layer == 0) 
        {
            target=backLayers[layer];
        } else 
        {
            target=layers[layer];
            drawable=true;
        }

        // Ground actor whose base is inside the buffer: paint it now, with the camera moved so
        // level y scrollTop becomes buffer row 0.
        if (layer == 0 && backBuffer != null && obj.posY >= scrollTop) 
        {
            int savedX=cameraX;
            int savedY=cameraY;

            cameraX = 0;
            cameraY = scrollTop;
            obj.render(backGraphics);

            cameraX = savedX;
            cameraY = savedY;

            // If the whole box, whose top is posY - boxHeight - boxDepth, lies below scrollTop,
            // the actor is fully painted and is not stored. Example: posY 120, boxHeight 10,
            // boxDepth 5 and scrollTop 100 give a top of 105, so it is dropped; with scrollTop 110
            // it is kept for a later repaint.
            if(obj.posY - obj.boxHeight - obj.boxDepth > scrollTop)
            {
                return;
            }
        }
        // at most two objects of these kinds may share a layer
        if(obj.kind == 1 && obj.action >= 28 && obj.action <= 37)
        {
            // Counting stops at the first null or once two matches are found; a third kind-1 actor
            // with the same action in that array is not added.
            int sameAction=0;
            for(int i=0; sameAction < 2 && i < target.length
                    && target[i] != null; i++)
            {
                if(target[i].action == obj.action)
                {
                    sameAction++;
                }
            }
            if (sameAction >= 2)
            {
                return;
            }
        }
        int p;
        // p becomes the first slot whose actor has posY at or above obj's, so obj goes in front of
        // equal ones; for layer 0 p is the first null.
        for (p = 0; p < target.length
                && target[p] != null
                && (layer == 0 || target[p].posY < obj.posY); p++)
        {
        }

        int free;
        // free is the first null at or after p, or the array length when the array is full.
        for(free=p; free < target.length
                && target[free] != null; free++)
        {
        }
        // A full array grows by 10 slots and the new array replaces the old one in layers or
        // backLayers. Actor.layers shares the outer array, so Actor sees the new one too. Example:
        // 10 full slots become 20.
        if(free >= target.length)
        {
            oldArray=target;
            target=new Actor[free + 10];
            for(int k=target.length - 1; k >= oldArray.length; k--)
            {
                target[k]=null;
            }
            for(int k=oldArray.length - 1; k >= 0; k--)
            {
                target[k]=oldArray[k];
            }
            if(drawable) 
            {
                layers[layer]=target;
            } else
            {
                backLayers[layer]=target;
            }
        }
        // Shifts the tail one slot right to open index p. The slot at free was null, so nothing is
        // overwritten.
        for(; free > p; free--)
        {
            target[free]=target[free - 1];
        }
        target[p]=obj;

        // Only arrays in backLayers are counted, which is what the scan in redrawScroll relies on.
        if (drawable == false)
        {
            backCounts[layer]++;
        }
    }

    /**
     * Scrolls the back buffer up when the camera has moved above scrollTop. Buffer height is
     * viewHeight + 10, so newScrollTop is cameraY - 10. The old image is copied down into the
     * spare buffer, the two are swapped, and only the newly exposed strip is repainted. Example:
     * scrollTop 100 and cameraY 50 give newScrollTop 40; the old rows move down 60 px and level
     * rows 40 to 99 are redrawn.
     */
    private void redrawScroll()
    {
        if (backBuffer == null || cameraY >= scrollTop)
        {
            return;
        }

        int newScrollTop=cameraY + viewHeight - backBuffer.getHeight();
        int lastScrollTop=scrollTop;
        // backGraphics now belongs to the spare image, which becomes backBuffer after the swap, so
        // all later drawing goes into the new buffer.
        backGraphics = scrollBuffer.getGraphics();

        backGraphics.setClip(0, 0, levelWidth, backBuffer.getHeight());
        backGraphics.drawImage(backBuffer, 0, scrollTop - newScrollTop, Graphics.TOP | Graphics.LEFT);

        Image tmpImg=backBuffer;
        backBuffer=scrollBuffer;
        scrollBuffer=tmpImg;
        scrollTop=newScrollTop;

        // Clip to the exposed strip at the top of the buffer, lastScrollTop - newScrollTop rows
        // high, so repainted ground actors cannot overwrite the copied rows.
        backGraphics.setClip(0, 0, levelWidth, lastScrollTop - newScrollTop);

        int savedY=cameraY;
        int savedX=cameraX;

        cameraX=0;
        cameraY = newScrollTop;

        // Level y of the buffer's bottom edge, used below to drop actors that fell out of it.
        int imgHeight=cameraY+backBuffer.getHeight();
        int j;

        // move back objects that have come into the buffer onto the drawn layers
        for(int layerIndex=backLayers.length - 1;layerIndex > 0;layerIndex--)
        {
            Actor[] layerArray=backLayers[layerIndex];
            // backLayers arrays for layers 1 to 5 are sorted by posY, so scanning from the end
            // takes out exactly those whose posY has reached the new scrollTop; addToLayer now
            // sends them to the drawn layers because scrollTop is already updated.
            for(j=backCounts[layerIndex] - 1; j >= 0 && newScrollTop <= layerArray[j].posY; j--)
            {
                addToLayer(layerArray[j], layerIndex);
                layerArray[j]=null;
                backCounts[layerIndex]--;
            }
        }
        
        // Repaints the background cells of the strip before ground actors go over them.
        drawTiles(newScrollTop, lastScrollTop);
        Actor[] layerArray=backLayers[0];
        int count=0;
        int k;
        // Ground actors whose base is inside the buffer are repainted into the strip; any whose
        // top is now inside the buffer is removed, and later ones shift down by the removed count
        // so the array stays packed.
        for(j=0; j < layerArray.length && layerArray[j] != null; j++)
        {
            if(layerArray[j].posY >= scrollTop)
            {
                layerArray[j].render(backGraphics);
                if(scrollTop < layerArray[j].posY - layerArray[j].boxHeight - layerArray[j].boxDepth) 
                {
                    count++;
                    layerArray[j]=null;
                }
            }
            if(layerArray[j] != null && count > 0) 
            {
                layerArray[j - count]=layerArray[j];
                layerArray[j]=null;
            }
        }
        if(!plainBackground)
        {
            spawnObjects(newScrollTop, lastScrollTop);
        }
        // drop objects that have scrolled out below the buffer
        for(j=layers.length - 1;j > 0;j--)
        {
            layerArray=layers[j];
            count=0;
            for(k=0; k < layerArray.length && layerArray[k] != null; k++)
            {
                // Kept: actors whose top is at or above the buffer bottom, and kind 0 actors with
                // action 6 wherever they are. Others are nulled and the rest shifted down over the
                // gaps.
                if (imgHeight >= layerArray[k].posY-layerArray[k].boxHeight-layerArray[k].boxDepth
                        || layerArray[k].kind == 0
                        && layerArray[k].action == 6)
                {
                    if(count > 0)
                    {
                        layerArray[k - count]=layerArray[k];
                        layerArray[k]=null;
                    }
                } else
                {
                    count++;
                    layerArray[k]=null;
                }
            }
        }

        // Camera and full clip are restored, so callers see no change but the buffer contents.
        cameraY=savedY;
        cameraX=savedX;
        backGraphics.setClip(0, 0, levelWidth, backBuffer.getHeight());
    }

    /**
     * Opens the root menu at its first row and drops the pending key, but only once loaded, off
     * the title and outside the end sequence.
     */
    public static final void resetMenu()
    {
        if(loaded && !titleActive && endCounter < 0)
        {
            menuIndex=0;
            menuCursor=0;
            Actor.keyPressed=0;
        }
    }

    /**
     * Draws the view in this order: back buffer, layers 1 to 5 merged by y, grey margins outside
     * the level, side panel, HUD, the closing frame of the end sequence, the typed message, then
     * the score-gain flash.
     */
    private void paintGame(Graphics g)
    {
        int i;
        // With Actor.debugBoxes set, a white fill replaces the back buffer.
        if(Actor.debugBoxes)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, viewHeight);
        } else if(backBuffer != null)
        {
            // The buffer's top row is level y scrollTop.
            g.drawImage(backBuffer, -cameraX, scrollTop - cameraY, Graphics.TOP | Graphics.LEFT);
        }
        // In mission 5 of a file level, layer-5 actors with action 6 get an extra region of
        // charFrames[6] drawn 20 px lower before all layers, and are drawn again after the merge
        // so they show on top.
        if(gameType == 0 && GameMenu.missionIndex == 5)
        {
            for(i=0; i < layers[5].length && layers[5][i] != null; i++)
            {
                Actor enemy=layers[5][i];
                if(enemy.action == 6)
                {
                    Image img=getImage(Actor.charFrames[6][0]);
                    if(img != null)
                    {
                        drawRegion(g, img, enemy.posX - cameraX, enemy.posY - cameraY + 20, Graphics.BOTTOM | Graphics.LEFT, Actor.charFrames[6][11], Actor.charFrames[6][12], Actor.charFrames[6][13], Actor.charFrames[6][14], 0);
                    }
                }
            }
        }

        // draw the layers merged in order of their y position
        int[] renderIndices=new int[layers.length];
        // Each pass takes, among layers 5 down to 1, the next actor with the smallest posY; only a
        // strictly smaller y replaces the pick, so on a tie the higher layer is drawn first and
        // ends up behind. The loop ends when every layer's index has reached a null or its end,
        // and it depends on each layer being sorted by posY.
        boolean hasDrawable=true;
        while(hasDrawable)
        {
            hasDrawable=false;
            int firstIndex=-1;
            int firstY=levelHeight + 100;
            for(i=layers.length - 1; i > 0; i--)
            {
                if(renderIndices[i] < layers[i].length && layers[i][renderIndices[i]] != null && layers[i][renderIndices[i]].posY < firstY) 
                {
                    hasDrawable=true;
                    firstIndex=i;
                    firstY=layers[i][renderIndices[i]].posY;
                }
            }
            if(hasDrawable) 
            {
                layers[firstIndex][renderIndices[firstIndex]].render(g);
                renderIndices[firstIndex]++;
            }
        }
        
        if(gameType == 0 && GameMenu.missionIndex == 5)
        {
            for(i=0; i < layers[5].length && layers[5][i] != null; i++)
            {
                Actor enemy=layers[5][i];
                if(enemy.action == 6) 
                {
                    enemy.render(g);
                }
            }
        }

        // Grey fills the area right of the level when the level is narrower than the screen, and
        // left of it when cameraX is negative.
        if(levelWidth - cameraX < screenWidth)
        {
            g.setColor(5592405);
            g.fillRect(levelWidth - cameraX, 0, screenWidth - (levelWidth - cameraX),viewHeight);
        }
        if(cameraX < 0)
        {
            g.setColor(5592405);
            g.fillRect(0, 0, -cameraX, viewHeight);
        }
        paintSidePanel(g);
        paintHud(g);
        // End frame: i follows endCounter, 30 ticks later in mission 11. For i from 1 to 9 the
        // black frame closes in linearly from the screen edges to a box 10 px around the player,
        // then stays there. Example: a box left edge of 60 and i of 5 give closeLeft 30.
        if(endCounter >= 0)
        {
            i=endCounter;
            if(GameMenu.missionIndex == 11)
            {
                i-=30;
            }
            if(i > 0)
            {
                int openLeft=0;
                int closeLeft=player.posX - 10 - cameraX;
                int closeTop=player.posY - player.boxHeight - player.boxDepth - 10 - cameraY;
                int closeRight=player.posX + player.width + 10 - cameraX;
                int closeBottom=player.posY + 10 - cameraY;
                int openTop=0;
                if(i < 10)
                {
                    closeLeft=i * closeLeft / 10;
                    closeTop=i * closeTop / 10;
                    closeRight=(i * closeRight + (10 - i) * screenWidth) / 10;
                    closeBottom=(i * closeBottom + (10 - i) * screenHeight) / 10;
                }
                g.setColor(0);
                g.fillRect(0, 0, closeLeft, screenHeight);
                g.fillRect(closeRight, 0, screenWidth - closeRight, screenHeight);
                g.fillRect(closeLeft, 0, closeRight - closeLeft, closeTop);
                g.fillRect(closeLeft, closeBottom, closeRight - closeLeft, screenHeight - closeBottom);
            }
        }

        // Messages that fit beside a cursor block are drawn on one line; longer ones split at the
        // last space whose prefix fits in screenWidth + lineW. Only the first messageChars
        // characters show, and the block cursor blinks every 2 ticks once the whole text is shown.
        if(message != null)
        {
            g.setColor(16777215);
            String text=message;
            int lineY=1;
            int lineW=g.getFont().charWidth('0') + 2;
            int cursorX;
            if(font.stringWidth(text) + lineW <= screenWidth)
            {
                if(messageChars < text.length())
                {
                    text=text.substring(0, messageChars);
                }
                cursorX=2;
                g.drawString(text, 1, 1, Graphics.TOP | Graphics.LEFT);
            } else 
            {
                int j=0;
                // j ends at the last fitting space, or stays 0 when even the first space does not
                // fit.
                for(int k=text.indexOf(32, 1);k >= 0 && font.stringWidth(text.substring(0, k)) <= screenWidth + lineW; k=text.indexOf(32, j + 1)) 
                {
                    j=k;
                }
                if(messageChars < text.length()) 
                {
                    text=text.substring(0, messageChars);
                }
                cursorX=2;
                // The first line is cut at the split or at the typed length, whichever is shorter;
                // the second line appears once typing passes the split.
                g.drawString(text.substring(0, Math.min(j, messageChars)).trim(), 1, 1, Graphics.TOP | Graphics.LEFT);
                lineY+=fontHeight;
                if(messageChars > j)
                {
                    text=text.substring(j).trim();
                    g.drawString(text, 1, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            cursorX+=g.getFont().stringWidth(text);
            if((ticks / 2) % 2 == 0 && messageChars >= message.length())
            {
                g.fillRect(cursorX, lineY, lineW - 2, fontHeight);
            }
        }
        
        // During the end sequence the gain flash is not drawn.
        if(endCounter >= 0)
        {
            return;
        }
        // Red for losses, green otherwise; positive gains get a '+' and are right-aligned at the
        // level's right edge.
        if(gainTimer > 0)
        {
            if(lastGain < 0)
            {
                g.setColor(16711680);
            } else
            {
                g.setColor(65280);
            }
            String scoreText=Integer.toString(lastGain);
            if(lastGain > 0)
            {
                scoreText='+' + scoreText;
            }
            g.drawString(scoreText, levelWidth - 1, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Repaints the HUD image in parts: health gauge and icon 30 on the left, energy gauge and icon
     * 29 on the right, weapon icon and count between, then copies it under the view. barWidth is
     * half of the width left after the fixed parts. Example: screenWidth 176 and smallIconWidth 14
     * give availableWidth 96 and barWidth 48.
     */
    private void paintHud(Graphics g)
    {
        Graphics screen=g;
        g=hudGraphics;
        int i=0;
        int hudHeight=hudBuffer.getHeight();
        int smallIconWidth=font.stringWidth("**") + 2;
        int availableWidth=screenWidth - 30 - smallIconWidth - 15 - 21;
        int barWidth=availableWidth / 2;
        // Low gauges are redrawn every frame so their icon can blink on ticks parity. Low
        // means health at or below a tenth of its max but above 0, or energy of exactly 1.
        boolean showHealthGauge=hudHealthDirty || player.health <= (Actor.maxHealth[player.action] / 10) && player.health > 0;
        boolean showEnergyGauge=hudTimeDirty || player.energy <= 1 && player.energy > 0;
        int backdropColor=5592405;
        if(hudDirty)
        {
            g.setColor(backdropColor);
            g.fillRect(0,0,screenWidth,hudHeight);
        }
        // The health flag stays set while health is low, so the next frame redraws the blinking
        // icon.
        hudHealthDirty=showHealthGauge;
        if(hudDirty || hudHealthDirty)
        {
            g.setColor(0);
            // A black frame one pixel larger than the bar, with its top-right and bottom-left
            // corner pixels set back to the backdrop.
            g.fillRect(3 * 7, (hudHeight - 6) / 2, barWidth + 1, 7);
            g.setColor(backdropColor);
            g.fillRect(3 * 7 + barWidth, (hudHeight - 6) / 2, 1, 1);
            g.fillRect(3 * 7, (hudHeight - 6) / 2 + 6, 1, 1);
            g.setColor(0);
            // Gauge colour: green above half of max health, yellow above a tenth, otherwise a red
            // box with white drawing on even ticks.
            if(player.health > Actor.maxHealth[player.action] / 2)
            {
                g.fillRect(3, (hudHeight - 15) / 2, 15, 15);
                g.setColor(65280);
            } else if(player.health > Actor.maxHealth[player.action] / 10)
            {
                g.fillRect(3, (hudHeight - 15) / 2, 15, 15);
                g.setColor(16776960);
            } else
            {
                g.setColor(16711680);
                g.fillRect(3, (hudHeight - 15) / 2, 15, 15);
                if(ticks % 2 == 0)
                {
                    g.setColor(16777215);
                }
            }
            paintIcon(g, 9, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 30);
            // Bar length is barWidth * health / max. Example: barWidth 48 and health 5 of 20 give
            // 12 px.
            g.fillRect(3 * 7, (hudHeight - 6) / 2, barWidth * player.health / Actor.maxHealth[player.action], 6);
        }
        hudTimeDirty=showEnergyGauge;
        if(hudDirty || hudTimeDirty)
        {
            g.setColor(0);
            // The energy bar sits just left of its icon and fills from its right end. Example:
            // barWidth 48 and energy 5 of 10 give 24 px starting 24 px into the bar.
            i=screenWidth - 6 - 15 - 1 - barWidth;
            g.fillRect(i, (hudHeight - 6) / 2, barWidth + 1, 7);
            g.setColor(backdropColor);
            g.fillRect(i + barWidth, (hudHeight - 6) / 2, 1, 1);
            g.fillRect(i, (hudHeight - 6) / 2 + 6, 1, 1);
            g.setColor(0);
            // Colour: blue above 5, yellow above 1, else red with white drawing on even ticks.
            if(player.energy > 5)
            {
                g.fillRect(screenWidth - 1 - 3 - 15, (hudHeight - 15) / 2, 15, 15);
                g.setColor(255);
            } else if(player.energy > 1)
            {
                g.fillRect(screenWidth - 1 - 3 - 15, (hudHeight - 15) / 2, 15, 15);
                g.setColor(16776960);
            } else
            {
                g.setColor(16711680);
                g.fillRect(screenWidth - 1 - 3 - 15, (hudHeight - 15) / 2, 15, 15);
                if(ticks % 2 == 0)
                {
                    g.setColor(0xFFFFFF);
                }
            }
            paintIcon(g, screenWidth - 2 - 3 - 7, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 29);
            g.fillRect(i + barWidth - barWidth * player.energy / player.maxEnergy, (hudHeight - 6) / 2, barWidth * player.energy / player.maxEnergy, 6);
        }
        if(hudDirty || hudStatsDirty)
        {
            g.setColor(0);
            g.fillRect(24 + barWidth, (hudHeight - 12) / 2, 15, 12);
            g.fillRect(27 + barWidth + 15 - 1, (hudHeight - fontHeight) / 2, smallIconWidth + 1, fontHeight + 2);
            g.setColor(65280);
            // Weapon types above 2 show icon 32 + weaponType - 3 and their count from inventory;
            // the others show icon 35 and "**".
            if (player.weaponType > 2)
            {
                paintIcon(g, 24 + barWidth + 7, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 32 + player.weaponType - 3);
                g.drawString(Integer.toString(player.inventory[player.weaponType]), 27 + barWidth + 15 + smallIconWidth / 2, (hudHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                paintIcon(g, 24 + barWidth + 7, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 35);
                g.drawString("**", 27 + barWidth + 15 + smallIconWidth / 2, (hudHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

        
        g=screen;
        g.drawImage(hudBuffer, 0, viewHeight, Graphics.TOP | Graphics.LEFT);
        // On 176-px-wide screens the count is drawn again straight onto the screen after the HUD
        // image is copied.
        if((hudDirty || hudStatsDirty) && screenWidth == 176)
        {
            g.setColor(65280);
            if(player.weaponType > 2)
            {
                g.drawString(Integer.toString(player.inventory[player.weaponType]), 27 + barWidth + 15 + smallIconWidth / 2,viewHeight + (hudHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                g.drawString("**", 27 + barWidth + 15 + smallIconWidth / 2, viewHeight + (hudHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // All flags are cleared, so unchanged parts keep their pixels in hudBuffer next frame.
        hudDirty=false;
        hudTimeDirty=false;
        hudHealthDirty=false;
        hudStatsDirty=false;
    }

    /**
     * objectInfo rows hold image id, source x, source y, width and height. HCENTER | VCENTER
     * centres the icon on (x, y).
     */
    private void paintIcon(Graphics g, int x, int y, int anchor, int objectId)
    {
        Image icon=getImage(Actor.objectInfo[objectId][0]);
        drawRegion(g, icon, x, y, anchor, Actor.objectInfo[objectId][1], Actor.objectInfo[objectId][2], Actor.objectInfo[objectId][3], Actor.objectInfo[objectId][4], 0);
    }

    /**
     * Draws the pause overlay centred on the screen: a slice of image 4 top-left, health and
     * energy beneath it, four item counts in a column from the screen centre, and time and score
     * under the rule 64 px down. Rows appear one by one as revealStep grows.
     */
    private void paintPauseMenu(Graphics g)
    {
        int menuWidth=0;
        int boxWidth=font.stringWidth("99");
        Image pauseIcon=getImage(4);
        int closeWidth=15 + boxWidth + 1 - 1;
        int closeHeight=31;
        int menuHeightPadding=64 + 2 * (fontHeight + 1) + 2;
        menuWidth=closeWidth + 15 + boxWidth;
        // Example: elapsed 1234 gives 123 seconds and "2:03" after text 0.
        int seconds=elapsed / 10;
        String timeText=getText(0) + seconds / 60 + ':';
        if(seconds % 60 < 10)
        {
            timeText+='0';
        }
        timeText+=Integer.toString(seconds % 60);

        String scoreText=getText(1) + score;
        menuWidth=Math.max(menuWidth, g.getFont().stringWidth(timeText));
        // Six pixels of padding are added after both text widths are taken into account.
        menuWidth=Math.max(menuWidth, g.getFont().stringWidth(scoreText)) + 6;
        int menuX=(screenWidth - menuWidth) / 2;
        int menuY=(screenHeight - menuHeightPadding) / 2;
        g.setColor(0);
        g.fillRect(menuX, menuY, menuWidth, menuHeightPadding);
        g.setColor(2224896);
        g.drawRect(menuX, menuY, menuWidth, menuHeightPadding);
        g.fillRect(menuX, menuY + 64, menuWidth, 1);
        g.fillRect(menuX + closeWidth + 1, menuY + 1, 1, closeHeight);
        g.fillRect(menuX + 1, menuY + closeHeight + 1, closeWidth + 1, 1);
        // The source x centres a closeWidth-wide slice within the right half of image 4.
        drawRegion(g, pauseIcon, menuX + 1, menuY + 1, Graphics.TOP | Graphics.LEFT, pauseIcon.getWidth() / 2 + (pauseIcon.getWidth() / 2 - closeWidth) / 2, (pauseIcon.getHeight() - closeHeight) / 2, closeWidth, closeHeight, 0);
        // rows appear one after another while the menu is open
        int revealStep=(ticks - menuOpenedAt) / 2;
        // Step 1, 2 ticks after opening, shows health; step 2 shows energy.
        if(revealStep < 1)
        {
            return;
        }

        int rowX=menuX + 1;
        int rowY=menuY + 32 + 1;
        paintIcon(g, rowX + 7, rowY + 7, Graphics.HCENTER | Graphics.VCENTER, 30);
        g.drawString(Integer.toString(player.health), rowX + 16 + boxWidth / 2, rowY + (15 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        if(revealStep < 2)
        {
            return;
        }

        rowY+=16;
        rowX=menuX + 1;
        paintIcon(g, rowX + 7, rowY + 7, Graphics.HCENTER | Graphics.VCENTER, 29);
        g.drawString(Integer.toString(player.energy), rowX + 16 + boxWidth / 2, rowY + (15 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        // Inventory slots 3, 4, 5 and 1 with icons 32, 33, 34 and 31, one per step from 3 to 6,
        // each row 16 px lower from the box top.
        int[] itemIndices={3, 4, 5, 1};
        int[] itemIcons={32, 33, 34, 31};
        for (int i=0; i < itemIndices.length; i++)
        {
            if(revealStep < 3 + i)
            {
                return;
            }
            rowX=screenWidth / 2;
            rowY=menuY + i * 16 + 1;
            paintIcon(g, rowX + 7, rowY + 7, Graphics.HCENTER | Graphics.VCENTER, itemIcons[i]);
            g.drawString(Integer.toString(player.inventory[itemIndices[i]]), rowX + 16 + boxWidth / 2, rowY + (15 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Time appears at step 7 and score at step 8, that is after 14 and 16 ticks.
        if(revealStep < 3 + itemIndices.length)
        {
            return;
        }
        rowY=menuY + 64 + 1;
        g.drawString(timeText, menuX + menuWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER);
        if(revealStep < 4 + itemIndices.length)
        {
            return;
        }
        rowY+=fontHeight + 1;
        g.drawString(scoreText, menuX + menuWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows the same stats as the pause overlay in a column right of the level, only when that
     * space is wider than 30 px. spacingY spreads the spare view height over the seven rows.
     */
    private void paintSidePanel(Graphics g)
    {
        int panelWidth=screenWidth - levelWidth;
        if(panelWidth <= 30)
        {
            return;
        }
        g.setColor(0);
        g.fillRect(levelWidth, 0, panelWidth, viewHeight);
        g.setColor(2224896);
        g.drawRect(levelWidth, 0, panelWidth - 1, viewHeight - 1);
        int boxWidth=font.stringWidth("99");
        Image pauseIcon=getImage(4);
        if(pauseIcon == null)
        {
            return;
        }
        int closeWidth=15 + boxWidth + 1 - 1;
        int closeHeight=31;
        int menuHeightPadding=32 + 7 * fontHeight + 2;
        int spacingY=(viewHeight - menuHeightPadding) / 7 + fontHeight - 1;
        int cachedTime=elapsed / 10;
        String labelText=getText(0);
        String timeText="" + cachedTime / 60 + ':';
        if(cachedTime % 60 < 10)
        {
            timeText+='0';
        }
        timeText+=Integer.toString(cachedTime % 60);
        drawRegion(g, pauseIcon, levelWidth + (panelWidth - closeWidth) / 2, 1, Graphics.TOP | Graphics.LEFT, pauseIcon.getWidth() / 2 + (pauseIcon.getWidth() / 2 - closeWidth) / 2, (pauseIcon.getHeight() - closeHeight) / 2, closeWidth, closeHeight, 0);
        int columnX=levelWidth + (panelWidth - 15 - 1 - boxWidth) / 2;
        int offsetX=16 + boxWidth / 2;
        int offsetY=0 + (closeHeight + spacingY) - fontHeight + 5;
        paintIcon(g, columnX + 7, offsetY + 7, Graphics.HCENTER | Graphics.VCENTER, 30);
        g.drawString(Integer.toString(player.health), columnX + offsetX, offsetY + (15 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        offsetY+=spacingY;
        paintIcon(g, columnX + 7, offsetY + 7, Graphics.HCENTER | Graphics.VCENTER, 29);
        g.drawString(Integer.toString(player.energy), columnX + offsetX, offsetY + (15 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        int[] itemIndices={3, 4, 5, 1};
        int[] itemIcons={32, 33, 34, 31};

        for (int index=0; index < itemIndices.length; index++)
        {
            offsetY+=spacingY;
            paintIcon(g, columnX + 7, offsetY + 7, Graphics.HCENTER | Graphics.VCENTER, itemIcons[index]);
            g.drawString(Integer.toString(player.inventory[itemIndices[index]]), columnX + offsetX, offsetY + (15 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }

        offsetY+=spacingY;
        // For the first 5 displayed seconds, text 0 is shown instead of the time.
        if (cachedTime < 5)
        {
            g.drawString(labelText, levelWidth + panelWidth / 2, offsetY, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.drawString(timeText, levelWidth + panelWidth / 2, offsetY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the root menu, then, when a submenu is open, that submenu over it, both centred on the
     * screen.
     */
    private void paintMenu(Graphics g)
    {
        if (menuIndex < 0)
        {
            return;
        }
        // endCounter is reset from savedCounter on every frame a menu is drawn.
        endCounter=savedCounter;

        // draw the root menu first, then the open submenu above it
        int menuIdx=0;
        while (menuIdx >= 0)
        {
            int maxMenuWidth=0;
            int k=0;
            for (k=menuTree[menuIdx].length - 1; k >= 0; k--)
            {
                int labelWidth=font.stringWidth(getText(menuTree[menuIdx][k][0]));
                maxMenuWidth=Math.max(maxMenuWidth, labelWidth);
            }

            // Width is the widest label plus 6 and height is rows times fontHeight plus 3.
            int menuWidth=maxMenuWidth + 6;
            int menuHeight=menuTree[menuIdx].length * fontHeight + 3;
            int menuX=(screenWidth - menuWidth) / 2;
            int menuY=(screenHeight - menuHeight) / 2;

            g.setColor(0);
            g.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(2224896);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            menuY+=2;
            // On the root drawn beneath a submenu, row menuIndex is highlighted; root rows 1 to 3
            // open submenus 1 to 3, so this marks the row that opened it.
            int selectedIndex=menuIdx == menuIndex ?
                    menuCursor :
                    menuIndex;

            for (k=0; k < menuTree[menuIdx].length; k++)
            {
                g.setColor(2224896);
                if (k == selectedIndex)
                {
                    g.fillRect(menuX + 2, menuY, menuWidth - 3, fontHeight);
                    g.setColor(0);
                }
                g.drawString(getText(menuTree[menuIdx][k][0]), screenWidth / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                menuY+=fontHeight;
            }
            // After the submenu pass, or after the root when the root is the open menu, menuIdx
            // becomes -1 and the loop ends.
            if (menuIdx != menuIndex)
            {
                menuIdx=menuIndex;
            }
            else
            {
                menuIdx=-1;
            }
        }
    }

    /**
     * Prepares a new game: clears loaded so handleInput runs setupGame after a few ticks, calls
     * stopAll, closes the menu and loads the message texts.
     */
    public final void update()
    {
        loaded=false;
        stopAll();
        menuIndex=-1;
        // A game starts in play mode, whatever the last score upload left.
        mode=0;
        // record[2] must be 0, 1 or 2 to index this table.
        Actor.speedPercent=new int[]{900, 500, 300}[record[2]];
        loadText("game_messages.txt");
        setCommands(null, null);
    }

    /**
     * Builds a new game: health table, game type and bonuses, actor data, then the layers and
     * level through allocateLayers, and finally the title state waiting for FIRE. Actor object
     * info is loaded before allocateLayers because level building and background drawing read
     * Actor.objectInfo.
     */
    private void setupGame()
    {
        System.out.println("load() In");
        int[] healthTable={10, 4, 4, 20, 10, 50, 20};
        int i;
        if (Actor.maxHealth == null)
        {
            Actor.maxHealth=new int[healthTable.length];
        } 
        for (i=healthTable.length - 1; i >= 0; i--)
        {
            if (Actor.isFighter(i))
            {
                // Fighters scale with record[2] (0 to 2) by a factor of 1, 1.5 or 2.
                // Example: 20 becomes 30 at setting 1.
                Actor.maxHealth[i]=healthTable[i] * (2 + record[2]) / 2;
            }
            else
            {
                Actor.maxHealth[i]=healthTable[i];
            }
        }

        // difficulty runs from 1 to 3.
        difficulty=record[2] + 1;

        if (counter == 21)
        {
            gameType=0;
            // Example: difficulty 2 gives a time bonus of 600 and a clear bonus of 8000.
            bonusDecay=300 * difficulty;
            clearBonus=4000 * difficulty;
        }
        else
        {
            gameType=1;
            bonusDecay=0;
            clearBonus=0;
        }

        hudDirty=true;
        cameraY=screenHeight;

        resetEntities();
        Actor.loadObjectInfo();
        Actor.loadEffectInfo();
        // The loop stops above 0, so killCounts[0] keeps its value.
        for (i=killCounts.length - 1; i > 0; i--)
        {
            killCounts[i]=0;
        }

        allocateLayers();

        spawnCount=0;
        elapsed=0;
        bonusScore=0;
        missionCompleted=false;
        gainTimer=0;
        lastGain=0;
        // -1 means playing; savedCounter starts equal, so the end sequence is free to count once
        // it begins.
        endCounter=-1;
        savedCounter=endCounter;
        System.out.println("A " + endCounter);

        // No message is typing when the game starts.
        messageChars=-1;
        menuOpen=false;
        loaded=true;
        titleActive=true;
        setCommands(null, okCommand);
        System.out.println("Load() Out");
    }

    private void resetEntities()
    {
        Actor.loadCharFrames();
        Actor.loadCharMoves();
    }

    /**
     * Builds a random one-screen arena: random background cells, an optional row of blocks, up to
     * 30 obstacles, random scenery and a player placed where tryMove accepts it.
     */
    private void generateLevel()
    {
        levelWidth=screenWidth;
        levelHeight=viewHeight;
        plainBackground=false;

        // scrollTop at levelHeight with cameraY 0 leaves the buffer empty, so the redrawScroll
        // call below paints all of it.
        scrollTop=levelHeight;
        cameraY=levelHeight - viewHeight;

        // Rows: (levelHeight + 44) / 16 + 1; columns: (max(120, screenWidth) - 1) / 32 + 1.
        // Example: levelHeight 160 and screenWidth 176 give 13 rows of 6 cells. The grid is reused
        // when it is already large enough.
        if(tiles == null || tiles.length 
            < ((levelHeight + 45 - 1) / 16 + 1))
        {
            tiles=new int[((levelHeight + 45 - 1) / 16 + 1)][];
            for (int row=tiles.length - 1; row >= 0; row--)
            {
                tiles[row]=new int[((Math.max(120, screenWidth) - 1) / 32 + 1)];
            }
        }
        fillTiles();
        int yStart=0;
        // Half of the time a row of 3 or 4 blocks, 15 px apart, goes into layer 3 at a random
        // spot.
        if(random(2) == 0)
        {
            Actor blocker=new Actor();
            blocker.spawnObject(0, 0, 50);
            int columns=3 + random(2);
            int startX=25 + random(levelWidth - 50 - columns * 15);
            yStart=40 + random(levelHeight - 50 - 8 - 15) + 8;
            for(int index=0; index < columns; index++)
            {
                Actor block=new Actor();
                block.spawnObject(startX + index * 15, yStart, 50 + random(2));
                addToLayer(block, 3);
            }
        }

        // The whole buffer is painted first, so the scenery spawned next falls inside it and
        // addToLayer paints it straight in.
        redrawScroll();
        spawnObjects(0, levelHeight);

        // Thirty tries; a try that overlaps an actor already in layer 3, with 25 px of margin
        // across and 18 px up and down, is dropped, so fewer obstacles may result.
        for(int objectCount=30; objectCount > 0; objectCount--)
        {
            Actor collider=new Actor();
            collider.spawnObject(0, 0, 38 + random(4));
            // When the obstacle is too wide for the margins it goes flush against the left or
            // right edge.
            if (levelWidth - 50 - collider.width > 0)
            {
                collider.posX=25 + random(levelWidth - 50 - collider.width);
            }
            else
            {
                if(random(2) == 0)
                {
                    collider.posX=0;
                } else
                {
                    collider.posX=levelWidth - collider.width;
                }
            }
            int overlapPadding=18;
            collider.posY=33 + collider.boxHeight + random(levelHeight - 15 - 36 - collider.boxHeight);
            boolean placed=true;
            for(int j=0; placed && j < layers[3].length
                    && layers[3][j] != null; j++)
            {
                Actor other=layers[3][j];
                if(other.posX - 25 < collider.posX + collider.width && collider.posX - 25 < other.posX + other.width && 
                   other.posY - other.boxHeight - overlapPadding < collider.posY && collider.posY - collider.boxHeight - overlapPadding < other.posY)
                {
                    placed=false;
                }
            }
            if(placed)
            {
                addToLayer(collider, 3);
            }
        }

        Actor hero=new Actor();
        hero.spawnCharacter(0, 0, 0, 0);
        hero.posX=20 + random(levelWidth - 40 - hero.width);
        hero.posY=20 + hero.boxHeight + random(levelHeight - 40 - hero.boxHeight);
        // Positions are drawn again until tryMove accepts one; the loop has no limit.
        while(!hero.tryMove(hero.posX, hero.posY, hero.width, hero.boxHeight, false))
        {
            hero.posX=20 + random(levelWidth - 40 - hero.width);
            hero.posY=20 + hero.boxHeight + random(levelHeight - 40 - hero.boxHeight);
        }
        player=hero;
        addToLayer(player, 4);
        score=0;
    }

    /**
     * Creates the three images once and keeps them for later games, makes new empty layer arrays
     * of 10 slots each, then builds the level. Actor.layers is set before the level is built and
     * Actor.player after, because level building creates the player.
     */
    private void allocateLayers()
    {
        clearImageCache();
        int backBufferWidth=Math.max(120, screenWidth);
        if(backBuffer == null)
        {
            // At least 120 px wide and 10 px taller than the view; redrawScroll uses the extra
            // rows to keep 10 level rows above the camera.
            backBuffer=Image.createImage(backBufferWidth, viewHeight + 10);
            backGraphics=backBuffer.getGraphics();
        }
        if(scrollBuffer == null)
        {
            scrollBuffer=Image.createImage(backBuffer.getWidth(), backBuffer.getHeight());
        }
        if(hudBuffer == null)
        {
            hudBuffer=Image.createImage(screenWidth, screenHeight - viewHeight);
            hudGraphics=hudBuffer.getGraphics();
        }
        cameraY=0;

        layers=new Actor[6][];
        for(int index=layers.length - 1; index >= 0; index--)
        {
            layers[index]=new Actor[10];
        }

        backLayers=new Actor[6][];
        backCounts=new int[backLayers.length];
        for(int backIndex=backLayers.length - 1; backIndex >= 0; backIndex--)
        {
            backLayers[backIndex]=new Actor[10];
            backCounts[backIndex]=0;
        }

        Actor.layers=layers;
        if(gameType == 1)
        {
            generateLevel();
        }
        else
        {
            loadLevelFile();
        }

        Actor.player=player;
    }

    /**
     * Gives every cell a random variant and repaints the covered rows when the buffer exists.
     */
    private static void fillTiles()
    {
        for(int rowIdx=tiles.length - 1; rowIdx >= 0; rowIdx--)
            for(int tileIdx=tiles[rowIdx].length - 1; tileIdx >= 0; tileIdx--)
                tiles[rowIdx][tileIdx]=random(8);
        if(backBuffer != null)
        {
            drawTiles(0, levelHeight);
        }
    }

    /**
     * Paints the background for level rows top to bottom into the back buffer, using buffer y =
     * level y - scrollTop. top is raised to scrollTop; bottom is lowered to levelHeight only when
     * it lies below the buffer.
     */
    private static void drawTiles(int top, int bottom)
    {

        if(top < scrollTop)
        {
            top=scrollTop;
        }
        if(bottom > scrollTop + backBuffer.getHeight())
        {
            bottom=Math.min(bottom, levelHeight);
        }

        Graphics g=backGraphics;
        int y;
        int x;
        if(plainBackground)
        {
            int tileMaxWidth=Actor.objectInfo[8][3];
            int tileMaxHeight=Actor.objectInfo[8][4];
            // Rows start on the tile grid. Example: top 100, scrollTop 90 and tile height 16 give
            // y 6, which is level y 96.
            for(y=top - scrollTop - top % tileMaxHeight; y < bottom - scrollTop; y+=tileMaxHeight)
            {
                // Columns start at the last tile position not past levelWidth and step left to 0.
                for(x=levelWidth - levelWidth % tileMaxWidth; x >= 0; x-=tileMaxWidth)
                {
                    drawRegion(g, getImage(Actor.objectInfo[8][0]), x, y, Graphics.TOP | Graphics.LEFT, Actor.objectInfo[8][1], Actor.objectInfo[8][2], tileMaxWidth, tileMaxHeight, 0);
                }
            }
            g.setColor(0);
            // fill the gap between matching edge pieces on the same row
            Actor[] layer=layers[3];
            for(int piece=0; piece < layer.length && layer[piece] != null; piece++)
            {
                // Edge pieces have actions 54 to 59; 54 to 56 are right edges whose fill starts at
                // their right side, 57 to 59 left edges whose fill ends at their left side. Only
                // pieces whose top is above bottom are handled.
                if(layer[piece].action >= 54 && layer[piece].action < 60 && layer[piece].posY - layer[piece].boxHeight < bottom)
                {
                    int pieceY=layer[piece].posY;
                    int partner=0;
                    boolean rightEdge=layer[piece].action < 57;
                    int startX=0;
                    int endX=levelWidth;
                    if (rightEdge)
                    {
                        startX=layer[piece].posX + layer[piece].width;
                    }
                    else
                    {
                        endX=layer[piece].posX;
                    }
                    // Finds the first other piece on the same posY on the opposite side: a left
                    // edge at or beyond startX for a right edge, or a right edge before endX for a
                    // left edge.
                    while (partner < layer.length && layer[partner] != null && (piece == partner || layer[partner].posY != pieceY || rightEdge && (layer[partner].action < 57 || layer[partner].action >= 60 || layer[partner].posX < startX) || !rightEdge && (layer[partner].action < 54 || layer[partner].action >= 57 || layer[partner].posX >= endX)))
                    {
                        partner++;
                    }
                    // The fill happens only when the search ends after index piece. A partner earlier
                    // in the list means this span was filled on that partner's pass. Running off
                    // the end without a partner fills to the level edge, 0 or levelWidth.
                    if(partner > piece)
                    {
                        if(partner < layer.length && layer[partner] != null)
                        {
                            if(layer[partner].action >= 54 && layer[partner].action < 57)
                            {
                                if(endX > layer[partner].posX)
                                {
                                    startX=layer[partner].posX + layer[partner].width;
                                }
                            }
                            else
                            if(startX < layer[partner].posX)
                            {
                                endX=layer[partner].posX;
                            }
                        }
                        if(startX < endX)
                        {
                            // Black bar as tall as the piece's box, ending at the piece's row.
                            g.fillRect(startX, (pieceY - scrollTop) - layer[piece].boxHeight + 1, endX - startX, layer[piece].boxHeight);
                        }
                    }
                }
            }

        } else
        {
            int tileX=0;
            int tileBottom=0;
            if(tiles != null)
            {
                // Cell rows from the one covering bottom + 44 up to the row just above top,
                // clamped to the grid.
                int row=Math.min(tiles.length - 1, (bottom + 45 - 1) / 16);
                for(; row >= Math.max((top / 16) - 1, 0); row--)
                {
                    for(x=tiles[row].length - 1; x >= 0; x--)
                    {
                        tileX=x * 32 - 9;
                        // Odd columns sit one row lower. Each tile is anchored bottom-left and
                        // shifted 9 px left. Rows go from the bottom upward, so
                        // each row paints over the tops of the row below.
                        tileBottom=(row + 1 + (x % 2)) * 16 - 1;
                        int variant=tiles[row][x];
                        drawRegion(g, getImage(Actor.objectInfo[variant][0]), tileX, tileBottom - scrollTop, Graphics.BOTTOM | Graphics.LEFT, Actor.objectInfo[variant][1], Actor.objectInfo[variant][2], Actor.objectInfo[variant][3], Actor.objectInfo[variant][4], 0);
                    }
                }
            }
        }
    }

    /**
     * Scatters ground scenery over level rows top to bottom into layer 0: plants, a vertical run
     * of small decorations, and a second batch of larger pieces, each batch scaled by the strip's
     * area.
     */
    private void spawnObjects(int top, int bottom)
    {
        int area = (bottom - top) * levelWidth;
        int i;
        // one object per 4096 pixels of area, the remainder as a chance
        i=area / 4096;
        // Example: a strip 10 px high and 176 px wide has area 1760, so no sure object and a 1760
        // in 4096 chance of one.
        if(random(4096) < area % 4096)
        {
            i++;
        }
        for(; i > 0; i--)
        {
            Actor plant=new Actor();
            plant.spawnObject(0, 0, 9 + random(3));
            plant.posX=random(levelWidth - plant.width);
            plant.posY=top + random(bottom - top);
            addToLayer(plant, 0);
        }
        int y;
        // File levels always get the run; arenas skip it about one call in ten.
        if(gameType == 0 || random(10) != 0)
        {
            for(y=top + random(5); y < bottom; y+=random(10))
            {
                Actor deco=new Actor();
                deco.spawnObject(random(levelWidth), y, 13 + random(4));
                addToLayer(deco, 0);
            }
        }
        i=area / 4096;
        if(random(4096) < area % 4096)
        {
            i++;
        }
        for(; i > 0; i--)
        {
            Actor deco=new Actor();
            deco.spawnObject(0, 0, 17 + random(7));
            deco.posX=random(levelWidth - deco.width);
            deco.posY=top + random(bottom - top);
            addToLayer(deco, 0);
        }
    }

    /**
     * Reads levelN.bin for the current mission: a byte width, a short height, a background byte,
     * then actor records read by readState until reading fails. The catch block then finishes the
     * level, so the end of the data is what ends the loop.
     */
    private void loadLevelFile()
    {
        try
        {
            DataInputStream data =
                new DataInputStream(
                    new ByteArrayInputStream(
                        Application.loadResource(
                          "level" + GameMenu.missionIndex + ".bin")
                    )
                );
                
            levelWidth=data.readByte();
            // Short levels are stretched to at least the view height.
            levelHeight=Math.max(data.readShort(), viewHeight);
            plainBackground=(data.readByte() == 0);

            if(!plainBackground && (tiles == null
                    || tiles.length 
                        < ((levelHeight + 45 - 1) / 16 + 1)))
            {
                tiles=new int[(levelHeight + 45 - 1) / 16 + 1][];
                for(int rowIdx=tiles.length - 1; rowIdx >= 0; rowIdx--)
                {
                    tiles[rowIdx]=new int[((Math.max(120, screenWidth) - 1) / 32 + 1)];
                }
            }

            scrollTop=levelHeight;
            cameraY=levelHeight - viewHeight;

            if(!plainBackground)
            {
                fillTiles();
            }
            while(true)
            {
                Actor entry=new Actor();
                entry.readState(data);
                // Kind 1 records go by action: below 28 to layer 0, 28 to 36 to layer 1, 37 and
                // above to layer 3. Other records with action 0 are skipped; fighters go to layer
                // 5 and the rest to layer 4.
                if(entry.kind == 1)
                {
                    int targetLayer=0;

                    if (entry.action < 28)
                    {
                        targetLayer=0;
                    }
                    else if (entry.action < 37)
                    {
                        targetLayer=1;
                    }
                    else
                    {
                        targetLayer=3;
                    }
                  addToLayer(entry, targetLayer);
                }
                else if(entry.action != 0)
                {
                    if(Actor.isFighter(entry.action))
                    {
                        addToLayer(entry, 5);
                    } else
                    {
                        addToLayer(entry, 4);
                    }
                }
            }
        }

        // the level data is read until the stream runs out; then the player is placed
        catch(Exception e)
        {
            
            // With all actors placed, the first redrawScroll paints the buffer. The player starts
            // centred at the bottom row with animIndex 13, and score and loadout come from the
            // previous mission's saved entry.
            redrawScroll();
            Actor hero=new Actor();
            hero.spawnCharacter(0, 0, 0, 0);
            player=hero;
            player.posX=(levelWidth - 10) / 2;
            player.animIndex=13;
            player.posY=levelHeight;
            addToLayer(hero, 4);
            score=GameMenu.getMissionScore(GameMenu.missionIndex - 1);
            GameMenu.loadLoadout(GameMenu.missionIndex - 1);
        }
    }

    /**
     * Adds one enemy on the level edge away from the player when fewer than 1 + killCounts[2] / 20
     * actors are in layer 5.
     */
    private void spawnEnemy()
    {
        int enemyCount=0;
        for(int i=0; layers[5] != null && i < layers[5].length;  i++)
        {
            if(layers[5][i] != null)
            {
                enemyCount++;
            }
        }
        // Example: killCounts[2] of 45 allows 3 enemies at once.
        int maxEnemies=1 + killCounts[2] / 20;
        if(enemyCount >= maxEnemies)
        {
            return;
        }
        Actor enemy=new Actor();
        enemy.spawnCharacter(0, 0, 2, 2);
        int spawnX=0;
        int spawnY=0;
        // dx and dy are the player's centre relative to the level's centre.
        int dx=player.posX + (player.width / 2) - levelWidth / 2;
        int dy=player.posY - (player.boxHeight / 2) - levelHeight / 2;
        
        // spawn on the edge farthest from the player
        if(Math.abs(dy) > Math.abs(dx))
        {
            // On the vertical axis the enemy gets a random x and appears at the top when the
            // player is in the lower half, at the bottom otherwise. On the horizontal axis it gets
            // a random y and the left edge when the player is right of centre.
            spawnX=random(levelWidth - spawnX - enemy.width);
            if(dy > 0)
            {
                spawnY=enemy.boxHeight + 15;
            } else
            {
                spawnY=levelHeight;
            }
        } else
        {
            spawnY=random(levelHeight - spawnY - enemy.boxHeight);
            if(dx > 0)
            {
                spawnX=0;
            } else
            {
                spawnX=levelWidth - enemy.width;
            }
        }
        // The weapon range grows with kills and reaches 5 at 12 kills. Example: killCounts[2] of 0
        // gives only weapon 0.
        int d=Math.min(1 + killCounts[2] / 3, 5);
        int weapon=random(d);
        // weaponType 2 is never picked, because values from 2 up shift by one. Example: killCounts[2]
        // of 9 gives d 4 and values 0, 1, 3 or 4.
        if(weapon >= 2)
        {
            weapon++;
        }
        enemy.weaponType=weapon;
        // If tryMove rejects the spot no enemy is added; the next tick tries again.
        if(enemy.tryMove(spawnX, spawnY, enemy.width, enemy.boxHeight, false))
        {
            addToLayer(enemy, 5);
        }
    }
	
    /**
     * A failed-purchase pause wins over everything; after loading, modes 2 and 1 replace the game
     * view with GameMenu screens, and otherwise the game, the pause overlay and the menu are drawn
     * in that order.
     */
    public final void paint(Graphics g)
    {
        if(paused)
        {
            GameMenu.drawSmsFailed(g);
            return;
        }
        
        if(loaded && !titleActive)
        {
            if(mode == 2)
            {
                GameMenu.drawSendingNotice(g);
                System.out.println("game paint");
                return;
            }
            if(mode == 1)
            {
                GameMenu.drawSmsScreen(g);
                return;
            }
            paintGame(g);
            if (menuOpen)
            {
                paintPauseMenu(g);
            }
            paintMenu(g);
            return;
        } else
        {
            paintTitle(g);
            return;
        }
    }
	
    /**
     * Draws the start screen: five boxes on a 3 by 3 grid at indices 0, 2, 4, 6 and 8, which are
     * the corners and the centre, each with text 5 to 9 below it and its index plus one inside.
     * buttonSize is at most 20 px.
     */
    private void paintTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int buttonSize=Math.min(20, (screenHeight - 4 * fontHeight) / 3);
        int innerGap=Math.max((screenHeight - 3 * buttonSize - 4 * fontHeight) / 6, 0);
        for(int index=0;index < 9;index+=2)
        {
            int centerX=(1 + index % 3) * screenWidth / 4;
            int rowTop=innerGap + (index / 3) * (buttonSize + innerGap + fontHeight);
            g.setColor(2224896);
            if(index % 2 == 0)
            {
                String label=getText(5 + (index / 2));
                int textWidth=font.stringWidth(label);
                int textX=centerX - textWidth / 2;
                // Labels are kept inside the screen edges.
                if(textX < 0)
                {
                    textX=0;
                }
                if(textX + textWidth >= screenWidth)
                {
                    textX=screenWidth - textWidth - 1;
                }
                g.drawString(label, textX, rowTop + buttonSize + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRect(centerX - buttonSize / 2, rowTop, buttonSize, buttonSize);
                g.drawRect(centerX - buttonSize / 2 + 1, rowTop + 1, buttonSize - 2, buttonSize - 2);
            }
            g.drawString(Integer.toString(index + 1), centerX, rowTop + (buttonSize - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(2224896);
        g.fillRect(0, screenHeight - 2 * innerGap - fontHeight, screenWidth, 1);
        // Text 4 is shown at the bottom until setupGame has finished.
        if(!loaded)
        {
            g.drawString(getText(4), screenWidth / 2, screenHeight - innerGap, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * One game tick. It handles pause, loading and the title, then the purchase modes and menus,
     * and otherwise steps the simulation: timers, actor advance and tick, removal of finished
     * actors, enemy spawns, sorting, end checks, messages, camera and the end sequence.
     */
    public final void handleInput()
    {
        // While paused only a key press recorded by handleKey ends the pause; that tick does
        // nothing else.
        if(paused)
        {
            if(pauseRequested)
            {
                paused=false;
                pauseRequested=false;
            }
            return;
        }
        if(mode == 0)
        {
            waitRelease=false;
        }
        if(!keyPending)
        {
            pollInput();
        }
        keyPending=false;
        // setupGame runs here, on the tick thread, once ticks passes 3.
        if(!loaded)
        {
            // Setup waits until ticks passes 3, so the title is painted for a few frames
            // first.
            if(ticks > 3)
            {
                setupGame();
            }
            return;
        }
        if (titleActive)
        {
            if(Actor.keyPressed != Canvas.FIRE)
            {
                return;
            }
            // Leaving the title with FIRE uses one of livesLeft.
            livesLeft--;
            titleActive=false;
            Actor.keyPressed=0;
            setCommands(backCommand, continueCommand);
        }
        
        // mode 0 is play, 1 is purchase confirmation, 2 is waiting for the result. In mode 1 with
        // health of at least 80, -7 ends the game and FIRE sends the purchase.
        if(mode == 1 && player.health >= 80)
        {
            switch(Actor.keyPressed)
            {
            // -7 sets the player's health to 0 and starts the end sequence at once.
            case -7:
                player.health=0;
                mode=0;
                endCounter=0;
                savedCounter=endCounter;
                System.out.println("Press Back endCounter:" + endCounter);
                break;
            case Canvas.FIRE:
                // Moves to mode 2 and returns; the next tick waits for the result below.
                mode=2;
                System.out.println("will die");
                sendPurchase(selectedItem);
                return;
            default:
                return;
            }
        }
        
        // Mode 2 with health 80 or more blocks this tick, checking every 200 ms until the
        // processor reports. Success with item 8 sets health to 0; other items set health 10 and
        // energy 0 and resume play. Failure pauses, sets health to 0 and starts the end sequence.
        if(mode == 2 && player.health >= 80)
        {
            System.out.println("[DEBUG] WOW!");
            // wait until the purchase has either succeeded or failed
            do
            {
                if(MissionCheck.isSucceeded())
                {
                    menuIndex=-1;
                    fromShop=false;
                    if(selectedItem == 8)
                    {
                        mode=0;
                        player.health=0;
                        break;
                    }
                    System.out.println("success");
                    mode=0;
                    player.health=10;
                    player.energy=0;
                    setCommands(backCommand, continueCommand);
                    break;
                }
                if(MissionCheck.isFailed())
                {
                    paused=true;
                    System.out.println("1   " + selectedItem);
                    menuIndex=-1;
                    if(selectedItem == 7 || selectedItem == 8)
                    {
                        menuIndex=-1;
                    }
                    endCounter=0;
                    savedCounter=endCounter;
                    player.health=0;
                    mode=0;
                    System.out.println("not success");
                    break;
                }
                try
                {
                    Thread.sleep(200L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            } while(true);
        }
        // Menu keys are handled only in mode 0; the block always returns, so the simulation does
        // not move while a menu is open.
        if(menuIndex >= 0 
        		&& mode == 0)
        {
            // UP and DOWN move the cursor, both wrapping. FIRE selects and -7 backs out.
            switch(Actor.keyPressed)
            {
            default:
                break;

            case Canvas.UP:
                if(menuCursor > 0)
                {
                    menuCursor--;
                } else
                {
                    menuCursor=menuTree[menuIndex].length - 1;
                }
                break;

            case Canvas.DOWN:
                if(menuCursor < menuTree[menuIndex].length - 1)
                {
                    menuCursor++;
                } else
                {
                    menuCursor=0;
                }
                break;

            case Canvas.FIRE:
                // A negative action opens that submenu; a positive one runs its command and then
                // falls into the -7 handling below, as does action 0.
                if(menuTree[menuIndex][menuCursor][1] < 0)
                {
                    menuIndex=-menuTree[menuIndex][menuCursor][1];
                    menuCursor=0;
                    break;
                } else
                if(menuTree[menuIndex][menuCursor][1] > 0)
                {
                    // Shop commands 6 to 11 pick items 1 to 6, move to mode 1 and keep menuIndex
                    // at 0 with fromShop set, so the fall-through leaves the root open with the
                    // cursor on row 0 while the confirmation runs.
                    savedCounter=endCounter;
                    switch(menuTree[menuIndex][menuCursor][1])
                    {
                    case 1:
                        record[6]=0;
                        saveSettings();
                        break;

                    case 2:
                        record[6]=1;
                        saveSettings();
                        break;

                    case 3:
                        record[7]=0;
                        saveSettings();
                        break;

                    case 4:
                        record[7]=1;
                        saveSettings();
                        break;

                    case 5:
                        state=100;
                        break;

                    case 6:
                        fromShop=true;
                        menuIndex=0;
                        mode=1;
                        selectedItem=1;
                        endCounter=1;
                        break;
                    
                    case 7:
                        fromShop=true;
                        menuIndex=0;
                        mode=1;
                        selectedItem=2;
                        endCounter=1;
                        break;

                    case 8:
                        fromShop=true;
                        menuIndex=0;
                        mode=1;
                        selectedItem=3;
                        endCounter=1;
                        break;

                    case 9:
                        fromShop=true;
                        menuIndex=0;
                        mode=1;
                        selectedItem=4;
                        endCounter=1;
                        break;

                    case 10:
                        fromShop=true;
                        menuIndex=0;
                        mode=1;
                        selectedItem=5;
                        endCounter=1;
                        break;

                    case 11:
                        fromShop=true;
                        menuIndex=0;
                        mode=1;
                        selectedItem=6;
                        endCounter=1;
                        break;
                    }
                }
                // no break

            case -7:
            	System.out.println("[DEBUG] FXXK!");
                // At the root without a shop pick the menu closes, which is what row 0 (action 0)
                // does. Otherwise the menu returns to the root with the cursor on the row that
                // opened the submenu, since that row's index equals the submenu number.
                if(menuIndex == 0  && !fromShop)
                {
                	
                    menuIndex=-1;
                    setCommands(backCommand, continueCommand);
                } else
                {
                    menuCursor=menuIndex;
                    menuIndex=0;
                }
                break;
            }
            // The key is consumed and the tick ends here.
            Actor.keyPressed=0;
            return;
        }
        
        // Mode 1 with a menu open: -7 cancels back to play, FIRE sends the purchase and moves to
        // mode 2.
        if(menuIndex >= 0 && mode == 1)
        {
            System.out.println("Actor.keyPressed=" + Actor.keyPressed);
            switch(Actor.keyPressed)
            {
            case -7:
                System.out.println("push back");
                mode=0;
                fromShop=false;
                break;
            case Canvas.FIRE:
                mode=2;
                fromShop=false;
                System.out.println("push fire");
                sendPurchase(selectedItem);
                break;
            }
        } else
        if(mode == 2 && menuIndex >= 0)
        {
            // Polled once per tick. Success grants the item: health 10, energy 10, or 15, 10, 5 or
            // 1 more of inventory slots 3, 4, 5 or 1, each capped at 99.
            if(MissionCheck.isSucceeded())
            {
                setCommands(backCommand, selectCommand);
                mode=0;
                fromShop=false;
                switch(selectedItem)
                {
                case 1:
                    player.health=10;
                    hudHealthDirty=true;
                    break;

                case 2:
                    player.energy=10;
                    hudTimeDirty=true;
                    break;

                case 3:
                    player.inventory[3]+=15;
                    if(player.inventory[3] > 99)
                    {
                        player.inventory[3]=99;
                    }
                    break;

                case 4:
                    player.inventory[4]+=10;
                    if(player.inventory[4] > 99)
                    {
                        player.inventory[4]=99;
                    }
                    break;

                case 5:
                    player.inventory[5]+=5;
                    if(player.inventory[5] > 99)
                    {
                        player.inventory[5]=99;
                    }
                    break;

                case 6:
                    player.inventory[1]++;
                    if(player.inventory[1] > 99)
                    {
                        player.inventory[1]=99;
                    }
                    break;

                case 7:
                    System.out.println("buy life");
                    break;
                }
                System.out.println("buy success");
            } else
            {
                // Until a result arrives, fromShop is cleared each tick and the game stays in mode
                // 2. Failure pauses the game; for items 7 and 8 it also closes the menu and sets
                // the player's health to 0.
                if(MissionCheck.isFailed())
                {
                    paused=true;
                    System.out.println("2   " + selectedItem);
                    mode=0;
                    if(selectedItem == 7 || selectedItem == 8)
                    {
                        menuIndex=-1;
                        player.health=0;
                    }
                }
                fromShop=false;
                System.out.println("not success");
            }
        }
        // -7 during play opens the root menu.
        if (Actor.keyPressed == -7)
        {
            menuIndex=0;
            menuCursor=0;
            Actor.keyPressed=0;
            setCommands(backCommand, selectCommand);
            return;
        }

        // toggle sound on and off and show a message
        if(endCounter < 0 && Actor.keyPressed == Canvas.KEY_POUND)
        {
            // '#' flips record[6], only outside the end sequence. The chosen
            // message starts typing from its first character.
            if(record[6] == 0)
            {
                record[6]=1;
                stopAll();
                message=getText(19);
            } else
            {
                record[6]=0;
                message=getText(18);
            }
            saveSettings();
            messageChars=0;
            Actor.keyPressed=0;
        }
        // The pause overlay stops everything below.
        if(menuOpen)
        {
            return;
        }
        
        // Increase elapsed time and decrease bonus
        if(endCounter < 0)
        {
            elapsed++;
            
            // bonusDecay shrinks every 10 ticks
            if(elapsed % 10 == 0 && bonusDecay > 0)
            {
                // Example: difficulty 3 takes 6 off every 10 ticks.
                bonusDecay=Math.max(bonusDecay - 2 * difficulty, 0);
            }
        }
        
        // advance runs for every actor in layers 1 to 5 before tick runs for any actor in layers 2
        // to 5.
        for(int i = layers.length-1; i >= 1; i--)
        {
        	int j = 0;
        	while( layers[i] != null && 
                    layers[i].length > j && layers[i][j] != null )
        {	
        	layers[i][j].advance();
        	j++;
        }
		}
		      
        for(int i = layers.length-1; i >= 2; i--)
        {
        	int j = 0;	
            while( layers[i] != null && 
                    layers[i].length > j && layers[i][j] != null )
        	{
        		layers[i][j].tick();
        		j++;
        	}
	    }

        // Finished actors are removed and later ones shifted down by the count removed so far,
        // keeping each array packed.
        for (int i=layers.length-1; i >= 1; i--)
        {
            int objectRemovals=0;
            for (int j=0; layers[i] != null
                 && layers[i].length > j 
                 && layers[i][j] != null; j++)
            {
                if(layers[i][j].finished)
                {
                    objectRemovals++;
                    layers[i][j]=null;
                    continue;
                }
                if(objectRemovals > 0)
                {
                    // shift the remaining objects down over the gaps
                    layers[i][j - objectRemovals]=layers[i][j];
                    layers[i][j]=null;
                }
            }
        }

        // Arenas try to spawn an enemy every tick; spawnEnemy applies the cap.
        if(gameType == 1)
        {
            spawnEnemy();
        }
        
        // keep the upper layers sorted by y for drawing
        for(int x=layers.length - 1;x >= 4 ; x--)
        {
            if (layers[x] == null)
            {
                continue;
            }
            // Only layers 4 and 5 are re-sorted each tick: a swap steps back one place, otherwise
            // the scan moves on. Other layers keep the order addToLayer gave them.
            int j=1;
            while(j < layers[x].length && layers[x][j] != null)
            {
                if (layers[x][j].posY < layers[x][j - 1].posY)
                {
                    Actor temp=layers[x][j];
                    layers[x][j]=layers[x][j - 1];
                    layers[x][j - 1]=temp;
                    if (j > 1)
                        j--;
                } else
                {
                    j++;
                }                
            }
        }
        
        // if player is at top of screen, end the game
        if(gameType == 0 && player.posY - player.boxHeight 
                < 40 && player.health > 0 && endCounter < 0)
        {
            // Getting within 40 px of the top clears the mission, only while alive and not already
            // ending. missionCompleted lets the end block add the bonuses.
            endCounter=0;
            savedCounter=endCounter;
            System.out.println("B " + endCounter);
            missionCompleted=true;
        }
        
        // show the end message and add up the final score
        if(endCounter == 0)
        {
            String victoryMessage=null;
            if(player.health <= 0)
            {
                victoryMessage=getText(2);
            } else
            {
                victoryMessage=getText(3);
            }
            // The comparison makes this run once per end message: later ticks that still see
            // endCounter 0 find the same text and skip it. Text 2 is used when the player's health
            // is 0 or less, text 3 otherwise.
            if(message == null || victoryMessage.compareTo(message) != 0)
            {
                setCommands(null, null);
                message=victoryMessage;
                messageChars=0;
                if(missionCompleted && gameType == 0)
                {
                    score+=bonusDecay;
                    score+=clearBonus;
                    for(int x=0; x < killCounts.length; x++)
                    {
                        if(scoreWeights[x] < 0)
                        {
                            // Only negative weights are used here. Subtracting killCounts times a
                            // negative weight raises the score. Example: killCounts[1] of 3 at
                            // difficulty 2 adds 3 * 100 * 2 = 600.
                            score-=killCounts[x] * scoreWeights[x] * difficulty;
                        }
                    }
                    // The final score is saved for this mission only on a completed file level.
                    GameMenu.saveMissionScore(score, GameMenu.missionIndex);
                }
            }
        }
        
        // One more character per tick; outside the end sequence the message is removed after 50
        // ticks.
        if (messageChars >= 0)
        {
            messageChars++;
            if(messageChars >= 50 && endCounter < 0)
            {
                messageChars=-1;
                message=null;
            }
        }
        
        // Camera: x keeps the player between 20 and 40 px from the view's left edge; y snaps so
        // the player's top stays 20 px below the view top, and eases up by a sixth of the gap
        // while the player is above three quarters of the view. Example, when the snap does not
        // apply: viewHeight 160, playerY 100 and cameraY 0 give (100 - 120) / 6 = -3.
        if(player != null)
        {
            if(player.posX < cameraX + 20)
            {
                cameraX=player.posX - 20;
            }
            if(player.posX > cameraX + 40)
            {
                cameraX=player.posX - 40;
            }
            int playerY=player.posY;
            if(playerY - player.boxHeight < cameraY + 20)
            {
                cameraY=playerY - player.boxHeight - 20;
            }
            int j=viewHeight * 3 / 4;
            if(playerY < cameraY + j)
            {
                cameraY+=(playerY - j - cameraY) / 6;
            }
            if(cameraX + screenWidth > levelWidth)
            {
                cameraX=levelWidth - screenWidth;
            }
            if(cameraX < 0)
            {
                cameraX=0;
            }
            // Levels narrower than the screen by less than 30 px are centred with a negative
            // cameraX; paintGame fills the margins grey.
            if(levelWidth < screenWidth && levelWidth + 30 > screenWidth)
            {
                cameraX=(levelWidth - screenWidth) / 2;
            }
            if(cameraY + viewHeight > levelHeight)
            {
                cameraY=levelHeight - viewHeight;
            }
            if(cameraY < 0)
            {
                cameraY=0;
            }
            // Camera above the buffer: scroll it.
            if(cameraY < scrollTop)
            {
                redrawScroll();
            }
        }
        
        if(gainTimer > 0)
        {
            gainTimer--;
        }
        
        // After 50 ticks of the end sequence the game moves to state 12. In gameType 1 the bonus
        // applies only if killCounts[2] is above 0.
        if(endCounter > 50)
        {
            if(gameType == 1)
            {
                missionCompleted=killCounts[2] > 0;
            }
            state=12;
            return;
        }
        
        // endCounter counts only while savedCounter is not negative, and savedCounter follows it.
        if(endCounter >= 0)
        {
            if(savedCounter >= 0)
            {
                endCounter++;
                savedCounter=endCounter;
            }
            System.out.println("C " + endCounter);
            // random explosions around the player in mission 11
            if(GameMenu.missionIndex == 11 && player.health > 0)
            {
                // In mission 11 an effect goes to layer 2 at a random point between y 40 and the
                // view's bottom, if it is more than 50 px from the player's centre by x plus y
                // distance.
                int x=random(levelWidth);
                int k=40 + random(viewHeight + cameraY - 40);
                if(Math.abs(player.posX + player.width / 2 - x) + 
                		Math.abs(player.posY - player.boxHeight / 2 - k) > 50)
                {
                    Actor fx=new Actor();
                    fx.spawnEffect(x, k, 10, 7);
                    fx.effectAnchor=Graphics.HCENTER | Graphics.VCENTER;
                    addToLayer(fx, 2);
                }
            }
        }
    }

    /**
     * Adds points and shows the gain for 10 ticks.
     */
    public static final void addScore(int points)
    {
        score+=points;
        lastGain=points;
        gainTimer=10;
    }

    /**
     * Key presses are ignored while a purchase is pending, before loading and during a running end
     * sequence; while paused they also request the unpause. Otherwise they go to the player unless
     * the pause overlay is open, where only -7 closes it.
     */
    public final void handleKey(int key)
    {
        if (smsSent)
        {
            return;
        }
        if (paused)
        {
            pauseRequested=true;
        }
        if(!loaded)
        {
            return;
        }
        if(endCounter >= 0 && savedCounter >= 0)
        {
            return;
        }
        // Key '1' toggles the pause menu only when no game menu is open. menuOpenedAt
        // restarts the row reveal.
        if(key == Canvas.KEY_NUM1 && menuIndex < 0)
        {
            menuOpenedAt=ticks;
            menuOpen=!menuOpen;
            return;
        }
        if(!menuOpen)
        {
            player.setKey(key);
            return;
        }
        if(key == -7)
        {
            menuOpenedAt=ticks;
            menuOpen=!menuOpen;
        }
    }

    /**
     * Releasing any key clears the player's key once loaded.
     */
    public final void handleRelease()
    {
        if(!loaded)
        {
            return;
        } else
        {
            player.clearKey();
            return;
        }
    }
}
