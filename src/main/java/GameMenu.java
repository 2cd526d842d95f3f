/*
 * Runs the front-end screens of a MIDP game on one Canvas: the title and intro, the main menu with
 * its flashing line figures, a menu tree read from data, text pages, score tables, a mission map,
 * the briefing, name entry, the end-of-mission tally and the purchase prompt. update sets a screen
 * up, handleInput advances it and reads GameHelper.lastKey, and paint draws it. All three switch
 * on GameHelper.counter with the same numbers, so a screen number must be handled the same way in
 * each. Handlers pick the next screen by writing GameHelper.state. Persistent data sits at fixed
 * offsets in the byte array GameHelper.record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener only for the name-entry Form built by openNameEntry; commandAction
 * puts the canvas back when it is done.
 */
public final class GameMenu extends GameHelper implements CommandListener {

	/**
	 * Row picked on the score screen, counted from 1; updateScoreScreen keeps it between 1 and 3.
	 */
	public static int scoreRow = 1;

	/**
	 * Holds the three scores drawScoreScreen last painted, so input handling can use them without
	 * decoding the record again.
	 */
	public static int[] scoreBuffer = new int[3];

	/**
	 * Filled from scoreBuffer when FIRE is pressed on a score screen, just before the purchase
	 * screen opens with item 9.
	 */
	public static int pendingScore;

	/**
	 * Y position of the first line of the scrolling purchase text; it wraps back to 200 once the
	 * whole block has scrolled past.
	 */
	public static int textScrollY = 200;
	/**
	 * Counts calls to drawSmsScreen; the text moves up 2 pixels on every second call.
	 */
	public static int smsStep = 0;

	/**
	 * Line figures for the current frame, one per slot; each figure is an array of points {x, y,
	 * parentIndex}. It is null when none exist.
	 */
	private int[][][] starLines;
	/**
	 * Background flash brightness, 0 to 255. stepParticles resets it to 0 on every call, so a
	 * flash lasts one step.
	 */
	private int fadeLevel;
	/**
	 * Percent chance that each spawn attempt creates a figure; it rises by 5 with each success.
	 */
	private int spawnChance;
	private int lineColor;
	private int spawnCount;
	/**
	 * Number of flashes the intro needs before the logo shows; screens that set it to 0 never
	 * flash and count as finished at once.
	 */
	private int spawnTarget;

	/**
	 * Menu levels read from menu.bin in depth-first order; level 0 is the root. Each entry is
	 * {text index, link}, and the link is decoded by readMenuEntries and handleMenuInput.
	 */
	private int[][][] menuTree;
	/**
	 * Static, like menuCursor, so the menu reopens on the page and entry last used.
	 */
	private static int menuPage = 0;
	private static int menuCursor = 0;
	/**
	 * Tick at which the cursor last moved or a tally page began; the typing effect and the tally
	 * timers measure from it.
	 */
	private int cursorStart;
	private String[] wrappedLines;
	private String screenTitle;
	private int scrollOffset;
	private static String missionTitle;
	private static String missionSubtitle;
	private static String missionPrefix;
	public static String playerName;
	private TextField nameField;
	/**
	 * Side length that zoomSize grows to for the mission detail panel; initMissionSelect widens it
	 * to fit the texts but never narrows it below 80.
	 */
	private int menuWidth = 80;
	/**
	 * Grid cell size on the mission screen: 30 is the map view and menuWidth is the detail panel;
	 * values in between are zoom steps of 5.
	 */
	private int zoomSize;
	/**
	 * Map camera offset in map pixels, moved 5 at a time towards the chosen mission's cell times
	 * 30.
	 */
	private int panX;
	private int panY;
	public static int missionIndex;
	/**
	 * Highest mission index that can be selected, capped at 11 so it fits the twelve mission slots
	 * per profile.
	 */
	private int unlockedCount;
	private boolean zoomed = false;
	/**
	 * Tally page: 0 is the opening, 1 to killCounts.length are per-type pages, then time, clear
	 * bonus, pickups, and killCounts.length + 4 for the total.
	 */
	private int creditIndex;
	private int creditTotal;

	static {
		String[] carriers = { "\u4e2d\u56fd\u79fb\u52a8",
				"\u4e2d\u56fd\u8054\u901a" };
	}

	public final void update() {
		GameHelper.stopVibration();
		// Cases 0 and 1 leave the switch by break rather than return, so they are the only screens
		// that reach loadMenuImage.
		switch (GameHelper.counter) {
		case 0:
			GameHelper.setCommands(GameHelper.exitCommand, GameHelper.nextCommand);
			break;
		case 1:
			break;
		case 2:
			initMainMenu();
			return;
		case 4:
		case 5:
		case 6:
			initTextScreen();
			return;
		case 7:
		case 8:
			initHelpScreen();
			return;
		case 11:
			initMissionSelect();
			return;
		case 12:
			initGameOver();
			return;
		case 14:
			initBriefing();
			return;
		case 15:
		case 16:
			openNameEntry();
			return;
		case 24:
			// The purchase screen always opens in mode 1, the prompt drawn by drawSmsScreen.
			Game.mode = 1;
			return;
		case 100:
			loadMenuData();
			return;
		default:
			return;
		}
		loadMenuImage();
	}

	public final void handleInput() {
		switch (GameHelper.counter) {
		case 0:
		case 1:
			advanceIntro();
			return;
		case 2:
			updateMainMenu();
			return;
		case 4:
		case 5:
		case 6:
			updateTextScreen();
			return;
		case 7:
		case 8:
			updateScoreScreen();
			return;
		case 11:
			updateMissionSelect();
			return;
		case 12:
			updateGameOver();
			return;
		case 14:
			updateBriefing();
			return;
		case 24:
			// Mode 2 follows a send. These checks run on every call while mode 2 lasts. Mode
			// returns to 0 only when MissionCheck.isSucceeded() is true, and item 7 goes to screen
			// 12 when it is not.
			if (Game.mode == 2) {
				if (MissionCheck.isSucceeded()) {
					System.out.println("success");
					Game.mode = 0;
				} else {
					System.out.println("Game.menuIndex  " + Game.menuIndex);
					System.out.println("Game  " + GameHelper.state);
					if (Game.selectedItem == 7) {
						System.out.println("ddddddddddddd");
						Game.menuIndex = -1;
						GameHelper.state = 12;
					}
					System.out.println("not success");
				}
				// Item 9 comes from updateScoreScreen and item 8 from updateGameOver; each returns
				// to the screen it came from, and item 8 does so only when Game.gameType is 0.
				if (Game.selectedItem == 9) {
					GameHelper.state = 100;
				}
				if (Game.gameType == 0 && Game.selectedItem == 8) {
					GameHelper.state = 11;
				}
			}
			// In mode 1, FIRE moves to mode 2 and sends for the selected item. Key -7 drops to
			// mode 0 and routes items 9 and 8 as above.
			if (GameHelper.lastKey == Canvas.FIRE && Game.mode == 1) {
				Game.mode = 2;
				System.out.println("7-3");
				Game.sendPurchase(Game.selectedItem);
				return;
			}
			if (GameHelper.lastKey == -7 && Game.mode == 1) {
				Game.mode = 0;
				if (Game.selectedItem == 9) {
					GameHelper.state = 100;
				}
				if (Game.gameType == 0 && Game.selectedItem == 8) {
					GameHelper.state = 11;
				}
			}
			break;
		case 100:
			handleMenuInput();
			return;
		default:
			break;
		}
	}

	public final void paint(Graphics g) {
		switch (GameHelper.counter) {
		case 0:
		case 1:
			drawTitleScreen(g);
			return;
		case 2:
			drawMainMenu(g);
			return;
		case 4:
		case 5:
		case 6:
			drawTextScreen(g);
			return;
		case 7:
		case 8:
			drawScoreScreen(g);
			return;
		case 11:
			drawMissionSelect(g);
			return;
		case 12:
			drawGameOver(g);
			return;
		case 14:
			drawBriefing(g);
			return;
		case 24:
			// Mode 0 on this screen falls through and draws nothing.
			if (Game.mode == 1) {
				drawSmsScreen(g);
				return;
			}
			if (Game.mode == 2) {
				if (Game.smsSent)
					drawSendingNotice(g);
				else
					drawSmsFailed(g);
				System.out.println("paint");
				return;
			}
			break;
		case 100:
			drawMenuList(g);
			return;
		default:
			break;
		}
	}

	public static final void drawSmsFailed(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.setColor(255, 255, 255);
		// The shift binds looser than the subtraction, so the whole gap is halved: a 176-pixel
		// screen and 96-pixel text give x = 40, which centres the text.
		g.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25",
				GameHelper.screenWidth - GameHelper.font.stringWidth("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25") >>> 1,
				(GameHelper.screenHeight >>> 1) - 20, 0);
		g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3002\u3002\u3002",
				GameHelper.screenWidth - GameHelper.font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3002\u3002\u3002") >>> 1,
				(GameHelper.screenHeight >>> 1) + 20, 0);
	}

	public static final void drawSmsScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.setColor(255, 255, 255);
		// Game.waitRelease makes each command pair be set once per visit instead of on every
		// paint. Items below 7, item 7 and the rest each get their own pair.
		if (Game.selectedItem < 7) {
			if (!Game.waitRelease) {
				Game.waitRelease = true;
				GameHelper.setCommands(GameHelper.quitCommand, GameHelper.continueCommand);
			}
		} else if (Game.selectedItem == 7) {
			if (!Game.waitRelease) {
				Game.waitRelease = true;
				GameHelper.setCommands(GameHelper.uploadCommand, GameHelper.reviveCommand);
			}
		} else if (!Game.waitRelease) {
			Game.waitRelease = true;
			GameHelper.setCommands(GameHelper.continueAltCommand, GameHelper.uploadAltCommand);
		}
		String text = "";
		// Items with no case here leave the text empty; wrapText then returns no lines and nothing
		// is drawn.
		switch (Game.selectedItem) {
		case 1:
			text = "\u4f60\u60f3\u8981\u8fc7\u5173\uff0c\u53ef\u751f\u547d\u503c\u53c8\u4e0d\u8db3\u600e\u4e48\u529e\uff1f\u60a8\u53ef\u4ee5\u4f7f\u7528\u8840\u69fd\u3002\u5b83\u80fd\u8ba9\u4f60\u62e5\u6709\u66f4\u591a\u7684\u751f\u547d\u503c\u3002\u5efa\u8bae\u5728\u751f\u547d\u503c\u8f83\u4f4e\u7684\u60c5\u51b5\u4e0b\u4f7f\u7528\u30021.5\u5143\u3002";
			break;

		case 2:
			text = "\u60f3\u6709\u66f4\u5f3a\u7684\u9632\u5fa1\u80fd\u529b\u5417\uff1f\u76d4\u7532\u53ef\u4ee5\u6700\u5927\u9650\u5ea6\u7684\u51cf\u5c11\u654c\u4eba\u706b\u529b\u7684\u5a01\u529b\u3002\u63a8\u8350\u60a8\u4f7f\u7528\u76d4\u7532\uff011.5\u5143\u3002";
			break;

		case 3:
			text = "\u84dd\u8272\u7684\u6fc0\u5149\u5177\u6709\u5f88\u5f3a\u7684\u7a7f\u900f\u529b\uff0c\u666e\u901a\u7684\u654c\u4eba\u4e24\u67aa\u5c31\u53ef\u4ee5\u6d88\u706d\uff0c\u5c5e\u4e8e\u5e38\u89c4\u7684\u4f5c\u6218\u6b66\u5668\u3002\u88c5\u5907\u4e00\u652f\u6fc0\u5149\u67aa\u53ef\u83b7\u5f9715\u53d1\u5b50\u5f39\u30021.5\u5143\u3002";
			break;

		case 4:
			text = "\u4e0e\u6fc0\u5149\u67aa\u65d7\u9f13\u76f8\u5f53\uff0c\u5177\u6709\u76f8\u5f53\u5f3a\u7684\u6740\u4f24\u529b\uff0c\u7ea2\u8272\u7684\u5149\u8292\u5e26\u6709\u707c\u70ed\u7684\u80fd\u91cf\uff0c\u80fd\u591f\u5f88\u5feb\u5730\u6d88\u706d\u654c\u4eba\u3002\u88c5\u5907\u4e00\u652f\u6765\u798f\u67aa\u53ef\u83b7\u5f9710\u53d1\u5b50\u5f39\u30021.5\u5143\u3002";
			break;

		case 5:
			text = "\u6570\u91cf\u6700\u5c11\uff0c\u4f46\u4e5f\u662f\u5a01\u529b\u6700\u5927\u7684\u6b66\u5668\uff0c\u5bf9\u4ed8\u666e\u901a\u7684\u673a\u5668\u4eba\u4e00\u67aa\u8db3\u77e3\u3002\u8bf7\u73cd\u60dc\u4f7f\u7528\u3002\u88c5\u5907\u4e00\u4e2a\u52a0\u519c\u70ae\u53ef\u83b7\u5f975\u53d1\u5b50\u5f39\u30021.5\u5143\u3002";
			break;

		case 6:
			text = "\u8fc7\u5173\u5fc5\u5907\u88c5\u5907\uff0c\u5177\u6709\u76f8\u5f53\u5f3a\u7684\u7fa4\u4f24\u6548\u679c\uff01\u53ef\u4ee5\u9694\u7740\u969c\u788d\u7269\u53d1\u5c04\uff0c\u4f46\u5982\u679c\u4f7f\u7528\u4e0d\u5f53\u53ef\u80fd\u9020\u6210\u5f88\u5927\u7684\u8bef\u4f24\uff0c\u8bf7\u8c28\u614e\u4f7f\u7528\u3002\u88c5\u5907\u4e00\u652f\u706b\u7bad\u7b52\u53ef\u83b7\u5f971\u53d1\u5b50\u5f39\u30021.5\u5143\u3002";
			break;

		case 7:
			text = "\u771f\u53ef\u60dc\uff0c\u89d2\u8272\u4e0d\u5e78\u9635\u4ea1\uff0c\u4f46\u6ca1\u5173\u7cfb\uff0c\u4f60\u53ef\u4ee5\u9009\u62e9\u590d\u6d3b\u751f\u547d\u7ee7\u7eed\u6e38\u620f\u6216\u53d1\u9001\u60a8\u7684\u6210\u7ee9\uff0c\u53c2\u52a0\u6392\u540d\uff0c\u5373\u53ef\u8d62\u5f97\u6bcf\u6708\u53ca\u5b63\u5ea6\u5e74\u5ea6\u73a9\u5bb6\u4ff1\u4e50\u90e8\u5927\u5956\u3002\u89d2\u8272\u590d\u6d3b1.5\u5143\uff0c\u4e0a\u4f20\u79ef\u52061.5\u5143\u3002";
			break;

		case 8:
		case 9:
			text = "\u53d1\u9001\u60a8\u7684\u6210\u7ee9\uff0c\u53c2\u52a0\u6392\u540d\uff0c\u5373\u53ef\u8d62\u5f97\u6bcf\u6708\u53ca\u5b63\u5ea6\u5e74\u5ea6\u73a9\u5bb6\u4ff1\u4e50\u90e8\u5927\u5956\u3002\u79ef\u5206\u4e0a\u4f201.5\u5143\u3002";
			break;

		default:
			break;
		}

		g.setColor(0x21F300);
		// Lines are measured with the large bold system font and a 20-pixel margin on each side,
		// to match the x of 20 used when drawing.
		String textLines[] = wrapText(text, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), GameHelper.screenWidth - 40);
		smsStep++;
		if (smsStep % 2 == 0) {
			textScrollY -= 2;
		}
		// Resets when the block is one screen height above its start. With 5 lines and a 208-pixel
		// screen the limit is 200 - 100 - 208 = -108.
		if (textScrollY <= 200 - textLines.length * 20 - GameHelper.screenHeight) {
			textScrollY = 200;
		}
		for (int l = 0; l < textLines.length; l++) {
			g.drawString(textLines[l], 20, textScrollY + l * 20, 0);
		}
	}

	/**
	 * Greedy wrap that measures each char with f.charWidth. A line ends at a newline, which is
	 * used up, or at the first non-space char that pushes the width past maxWidth. It then breaks
	 * at the start of the last word begun on the line, or at that char when the line had no space.
	 * Spaces never cause a break. Null text gives null and empty text an empty array.
	 */
	public static final String[] wrapText(String text, Font f, int maxWidth) {
		String[] lines = null;
		if (text != null) {
			Vector brokenTextVec = new Vector();
			int next;
			for (int start = 0; start < text.length(); start = next) {
				boolean afterSpace = false;
				int textWidth = 0;
				int breakPos = 0;
				next = 0;
				int i = start;
				while (i < text.length()) {
					char c = text.charAt(i);
					// After trailing spaces breakPos still points at the first of them, so "ab \n"
					// yields "ab" and the next line starts after the newline.
					if (c == '\n') {
						if (!afterSpace) {
							breakPos = i;
						}
						next = i + 1;
						break;
					}
					if (c == ' ') {
						breakPos = i;
						next = i;
						afterSpace = true;
					} else {
						// The first char of a new word becomes the break point, so a cut line
						// keeps the spaces before that word and the next line starts with the
						// word.
						if (afterSpace) {
							breakPos = i;
							next = i;
						}
						afterSpace = false;
					}
					textWidth += f.charWidth(c);
					if (textWidth <= maxWidth || c == ' ') {
						i++;
						continue;
					}
					// No space seen on this line, so the cut is mid-word. With 12-pixel chars and
					// maxWidth 136, 11 chars (132) fit and the 12th starts the next line.
					if (breakPos == 0) {
						breakPos = i;
					}
					if (next == 0) {
						next = i;
					}
					break;
				}
				// The scan reached the end of the text, so the remainder forms the last line.
				if (i == text.length()) {
					breakPos = i;
					next = i;
				}
				brokenTextVec.addElement(text.substring(start, breakPos));
			}
			lines = new String[brokenTextVec.size()];
			for (int k = 0; k < brokenTextVec.size(); k++) {
				lines[k] = (String) brokenTextVec.elementAt(k);
			}
			return lines;
		}
		return lines;
	}

	/**
	 * Restores the intro defaults: no figures, a 15 percent starting chance and 10 flashes.
	 * Callers that want a quiet background override lineColor and spawnTarget afterwards.
	 */
	private void resetScreen() {
		fadeLevel = 0;
		starLines = null;
		spawnChance = 15;
		spawnCount = 0;
		spawnTarget = 10;
		lineColor = 0x8CA9B4;
		if (GameHelper.counter == 0) {
			GameHelper.setCommands(GameHelper.exitCommand, GameHelper.okCommand);
		}
	}

	private void stepParticles() {
		// Figures are rebuilt from scratch on every step, so each frame shows only the ones
		// created now.
		starLines = null;
		int created = 0;
		// Stops at the first failed roll, so created counts consecutive successes. From 15 the
		// chance climbs by 5 per success and stops growing at 100.
		for (; created < 8; created++) {
			if (GameHelper.random(100) < spawnChance) {
				if (spawnChance < 98)
					spawnChance += 5;
				spawnStar();
			} else
				break;
		}
		fadeLevel = 0;
		// A flash needs at least 7 figures this step plus a roll that gets likelier as flashes add
		// up. With a target of 10, counts 1 to 5 give level 80, 6 gives 100, 8 gives 172 and 10
		// gives 244.
		if (spawnCount < spawnTarget) {
			if (created > 6
					&& GameHelper.random(100) < 20 + 90 * spawnCount / spawnTarget) {
				spawnCount += 1;
				if (spawnCount < spawnTarget * 2 / 3) {
					fadeLevel = 80;
				} else {
					fadeLevel = Math.min(255, 100 + 360
							* (spawnCount - spawnTarget * 2 / 3) / spawnTarget);
				}
			}
		}
		// This check comes before the intro-end test, so FIRE or a finished intro in the same step
		// overrides the -7 choice.
		if (GameHelper.counter == 0 && GameHelper.lastKey == -7)
			GameHelper.state = 10;
		// The intro ends on FIRE, or once the last flash is done and a frame without a flash
		// leaves fadeLevel at 0.
		if (GameHelper.counter == 0
				&& ((spawnCount == spawnTarget && fadeLevel == 0) || GameHelper.lastKey == Canvas.FIRE))
			GameHelper.state = 0;
	}

	private void drawStarfield(Graphics g) {
		// Dark flashes are grey; from 30 up they turn blue by taking 30 off red and green.
		if (fadeLevel < 30)
			g.setColor(fadeLevel, fadeLevel, fadeLevel);
		else
			g.setColor(fadeLevel - 30, fadeLevel - 30, fadeLevel);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);

		g.setColor(Math.max((lineColor & 0xff0000) / 65536, fadeLevel - 30),
				Math.max((lineColor & 0xff00) / 256, fadeLevel - 30),
				Math.max((lineColor & 0xff), fadeLevel));
		// The figures are always drawn in lineColor.
		g.setColor(lineColor);
		if (starLines == null)
			return;
		// Each point draws a line to its parent point. Points 0 and 1 keep the default parent 0,
		// so the first segment runs from the root to point 1 and the root draws a zero-length
		// line.
		for (int i = starLines.length - 1; i >= 0; i -= 1) {
			if (starLines[i] != null) {
				for (int k = starLines[i].length - 1; k >= 0; k -= 1) {
					g.drawLine(starLines[i][k][0], starLines[i][k][1],
							starLines[i][starLines[i][k][2]][0],
							starLines[i][starLines[i][k][2]][1]);
				}
			}
		}
	}

	/**
	 * Builds a 15-point branching figure near the screen centre and stores it in the first free
	 * slot of starLines.
	 */
	private void spawnStar() {
		int[] direction = new int[2];

		// Redraws the step until |dx| + |dy| is at least 8, so every figure has a clear direction.
		while (Math.abs(direction[0]) + Math.abs(direction[1]) < 8) {
			direction[0] = GameHelper.random(16) - 8;
			direction[1] = GameHelper.random(16) - 8;
		}

		int[][] star = new int[15][];

		int[] start = new int[3];
		start[0] = GameHelper.screenWidth / 2 + GameHelper.random(6) - 3;
		start[1] = GameHelper.screenHeight / 2 + GameHelper.random(6) - 3;

		int[] end = new int[3];

		end[0] = start[0] + direction[0];
		end[1] = start[1] + direction[1];

		star[0] = start;
		star[1] = end;

		int leaf = 1;

		// each point keeps the index of the point it grows from in slot 2
		for (int i = 2; i < star.length; leaf++) {
			int children = 1;
			if (i < star.length - 1 && GameHelper.random(100) < 20)
				children = 2;
			if (leaf + 1 < i && GameHelper.random(100) < 10)
				children = 0;
			for (; children > 0 && i < star.length; children--, i++) {
				star[i] = new int[3];
				star[i][2] = leaf;
				// A child is placed one base step (point 1 minus point 0) beyond its parent with
				// up to 9 pixels of jitter, so the figure spreads outward along one direction.
				star[i][0] = star[leaf][0] + star[1][0] - star[0][0]
						+ GameHelper.random(18) - 9;
				star[i][1] = star[leaf][1] + star[1][1] - star[0][1]
						+ GameHelper.random(18) - 9;
			}
		}

		int slot = 0;
		// Finds the first null slot; since stepParticles clears the list first, the array grows by
		// one per figure within a step.
		for (; starLines != null && slot < starLines.length
				&& starLines[slot] != null; slot++)
			;
		if (starLines == null) {
			starLines = new int[1][][];
		} else if (slot < starLines.length) {
			// the current array is big enough
		} else {
			int[][][] previous = starLines;
			starLines = new int[previous.length + 1][][];
			for (int i = previous.length - 1; i >= 0; --i) {
				starLines[i] = previous[i];
			}
		}

		starLines[slot] = star;
	}

	private void loadMenuImage() {
		// Screen 0 uses image 5 and every other caller image 15; calling it here gets the picture
		// before drawTitleScreen needs it.
		GameHelper.getImage(GameHelper.counter != 0 ? 15 : 5);
	}

	private void drawTitleScreen(Graphics g) {
		Image slot = null;
		if (GameHelper.counter == 0)
			slot = GameHelper.getImage(5);
		else
			slot = GameHelper.getImage(15);
		g.setColor(0xffffff);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.drawImage(slot, GameHelper.screenWidth / 2, GameHelper.screenHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private void advanceIntro() {
		// After 30 ticks or on FIRE, screen 0 moves to screen 1 when image 15 exists and to the
		// main menu otherwise; screen 1 always moves on to the menu. Key -7 overrides with screen
		// 10.
		if (GameHelper.ticks > 30 || GameHelper.lastKey == Canvas.FIRE) {
			if (GameHelper.counter != 1 && GameHelper.getImage(15) != null) {
				GameHelper.state = 1;
			} else {
				GameHelper.state = 2;
			}
		}
		if (GameHelper.lastKey == -7)
			GameHelper.state = 10;
	}

	private void initMainMenu() {
		resetScreen();
		GameHelper.getImage(7);
		GameHelper.getImage(9);
		GameHelper.getImage(8);
		GameHelper.getImage(6);
		GameHelper.loadPlayers();
		GameHelper.startMusic(0);
	}

	private void drawMainMenu(Graphics g) {
		drawStarfield(g);

		Image slot = GameHelper.getImage(7);
		Image bottomBanner = GameHelper.getImage(9);
		Image topBanner = GameHelper.getImage(8);

		int y;
		// Splits the leftover height into 5 gaps. With a 208-pixel screen, a 100-pixel logo and
		// banners of 20 and 30, pad is 11 and the logo top is 208 - 100 - 20 - 22 = 66.
		int pad = (GameHelper.screenHeight - slot.getHeight() - bottomBanner.getHeight() - topBanner
				.getHeight()) / 5;
		// The pictures do not fit, so pad is forced to 1 and the logo is centred in the space
		// between the banners.
		if (pad < 1) {
			pad = 1;
			int mid = (GameHelper.screenHeight - bottomBanner.getHeight() + topBanner.getHeight()) / 2;
			y = mid - slot.getHeight() / 2;
		} else {
			y = GameHelper.screenHeight - slot.getHeight() - bottomBanner.getHeight() - 2 * pad;
		}
		// Logo, eyes and banners appear only once every flash is done and the current step made no
		// flash.
		if (spawnCount >= spawnTarget && fadeLevel == 0) {
			// the logo is drawn as two mirrored halves
			GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2, y,
					Graphics.TOP | Graphics.RIGHT, 0, 0, slot.getWidth(),
					slot.getHeight(), 0);

			GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2, y,
					Graphics.TOP | Graphics.LEFT, 0, 0, slot.getWidth(),
					slot.getHeight(), 1);

			slot = GameHelper.getImage(6);
			int eyeFrame = 0;
			// Eye frame 0 draws nothing. Ticks 0 to 11 open the eyes over frames 0 to 5; after
			// that the frame swings between 2 and 5, for example tick 12 gives 5 and tick 18 gives
			// 3.
			if (GameHelper.ticks >= 0 && GameHelper.ticks < 12)
				eyeFrame = GameHelper.ticks / 2;
			else {
				eyeFrame = Math.abs(Math.abs(GameHelper.ticks) / 2 % 7 - 3) + 2;
			}
			if (eyeFrame > 0) {
				// Frame f is column f - 1 of the five equal columns in image 6.
				GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2 - 16, y + 42,
						Graphics.TOP | Graphics.LEFT, slot.getWidth()
								* (eyeFrame - 1) / 5, 0, slot.getWidth() / 5, slot.getHeight(),
						0);

				GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2 + 16, y + 42,
						Graphics.TOP | Graphics.RIGHT, slot.getWidth()
								* (eyeFrame - 1) / 5, 0, slot.getWidth() / 5, slot.getHeight(),
						1);
			}

			g.setColor(0);
			// Black bands behind both banners hide any figures drawn under them.
			g.fillRect(0, 0, GameHelper.screenWidth, pad + topBanner.getHeight() + pad);
			g.drawImage(topBanner, GameHelper.screenWidth / 2, pad, Graphics.HCENTER | Graphics.TOP);

			// Sweeps a marker across the top banner at 9 pixels per tick, once every 90 ticks from
			// tick 24; before tick 24 the remainder is negative and nothing is drawn.
			int slider = (GameHelper.ticks - 24) % 90 * 9;
			if (slider >= 0 && slider < topBanner.getWidth()) {
				int sliderX = (GameHelper.screenWidth - topBanner.getWidth()) / 2 + slider;
				int sliderBarY = pad + topBanner.getHeight() - 1;
				g.setColor(0x888888);
				g.fillRect((GameHelper.screenWidth - topBanner.getWidth()) / 2, sliderBarY - 1,
						topBanner.getWidth() - 2, 2);
				g.setColor(0xffffff);
				g.fillRect(sliderX - 4, sliderBarY, 9, 1);
				g.fillRect(sliderX, sliderBarY - 4, 1, 9);
				g.fillRect(sliderX - 1, sliderBarY - 1, 3, 3);
			}

			g.setColor(0);
			g.fillRect(0, GameHelper.screenHeight - (2 * pad + bottomBanner.getHeight()), GameHelper.screenWidth,
					2 * pad + bottomBanner.getHeight());

			g.drawImage(bottomBanner, GameHelper.screenWidth / 2, GameHelper.screenHeight - pad, Graphics.HCENTER
					| Graphics.BOTTOM);
		}
	}

	private void updateMainMenu() {
		// Records whether the intro was already finished before this step.
		boolean canScroll = spawnCount >= spawnTarget;
		stepParticles();
		// Resets ticks on the step that finishes the intro, so the eye and slider animations start
		// from zero as the logo appears.
		if (spawnCount >= spawnTarget && !canScroll) {
			GameHelper.ticks = 0;
		}
		if (GameHelper.lastKey == -7) {
			GameHelper.state = 10;
		}
		if (GameHelper.lastKey == Canvas.FIRE) {
			GameHelper.state = 100;
		}
	}

	/**
	 * Sets up screen 100: purple figures with no flashes, strings from menu.txt and the tree from
	 * menu.bin.
	 */
	private void loadMenuData() {
		resetScreen();
		lineColor = 0x7744AA;
		spawnTarget = 0;
		GameHelper.loadText("menu.txt");
		try {
			DataInputStream input = new DataInputStream(
					new ByteArrayInputStream(GameHelper.loadBytes("menu.bin")));
			menuTree = null;
			// The first byte is the root's entry count stored negated, the same way submenu links
			// store counts, so it is negated back here.
			int breadth = input.readByte();
			readMenuEntries(input, -breadth);
		} catch (Exception ex) {
		}
		cursorStart = 0;
		GameHelper.getImage(7);
		GameHelper.getImage(6);
		GameHelper.setCommands(GameHelper.backCommand, GameHelper.selectCommand);
	}

	// each entry holds a text index and either an action, a submenu (-n) or an option list (-20 - n)
	private void readMenuEntries(DataInputStream input, int len) throws Exception {
		// The level is appended to menuTree before its entries are read, so a child link set just
		// before recursing (-menuTree.length) matches the index the child level gets.
		int[][] level = new int[len][];
		if (menuTree != null) {
			int[][][] previous = menuTree;
			menuTree = new int[previous.length + 1][][];
			for (int i = previous.length - 1; i >= 0; --i) {
				menuTree[i] = previous[i];
			}
		} else {
			menuTree = new int[1][][];
		}
		menuTree[menuTree.length - 1] = level;
		for (int i = 0; i < len; i++) {
			level[i] = new int[2];
			level[i][0] = input.readByte();
			byte link = input.readByte();
			// A byte from -20 to -1 opens a submenu of that many entries. A byte below -20 opens
			// an option list of -link - 20 entries, stored as -20 - index. For example -23 reads
			// three options into level L and stores -20 - L.
			if (link < 0) {
				if (link < -20) {
					level[i][1] = -20 - menuTree.length;
					readMenuEntries(input, -link - 20);
				} else {
					level[i][1] = -menuTree.length;
					readMenuEntries(input, -link);
				}
			} else
				level[i][1] = link;
		}
	}

	private void drawMenuList(Graphics g) {
		drawStarfield(g);
		Image slot = GameHelper.getImage(7);
		// The logo is drawn right-aligned at the screen's right edge along the bottom, with only
		// one eye.
		int y = GameHelper.screenHeight - slot.getHeight();
		GameHelper.drawRegion(g, slot, GameHelper.screenWidth, y,
				Graphics.TOP | Graphics.RIGHT, 0, 0, slot.getWidth(),
				slot.getHeight(), 0);
		slot = GameHelper.getImage(6);
		int eyeFrame = 0;
		if (GameHelper.ticks >= 0 && GameHelper.ticks < 12)
			eyeFrame = GameHelper.ticks / 2;
		else
			eyeFrame = Math.abs(Math.abs(GameHelper.ticks) / 2 % 7 - 3) + 2;
		if (eyeFrame > 0) {
			GameHelper.drawRegion(g, slot, GameHelper.screenWidth - 16, y + 42, Graphics.TOP
					| Graphics.LEFT, (slot.getWidth() * (eyeFrame - 1) / 5), 0,
					slot.getWidth() / 5, slot.getHeight(), 0);
		}
		int numItems = menuTree[menuPage].length;
		int padding = 0;
		// Option lists with a label take two font lines, so each adds one to the line count used
		// for spacing.
		for (int i = menuTree[menuPage].length - 1; i >= 0; i -= 1) {
			if (menuTree[menuPage][i][1] < -20 && menuTree[menuPage][i][0] >= 0) {
				padding++;
			}
		}
		// Spreads the spare height over numItems + 1 gaps. With a 208-pixel screen, 16-pixel font,
		// 5 entries and one labelled option, each gap is (208 - 96) / 6 = 18.
		int heightPadding = (GameHelper.screenHeight - (numItems + padding)
				* GameHelper.fontHeight)
				/ (numItems + 1);
		int y2 = heightPadding;
		for (int i = 0; i < menuTree[menuPage].length; i += 1) {
			if (menuTree[menuPage][i][1] < -20) {
				if (i != menuCursor)
					g.setColor(0x94AEB5);
				else {
					g.setColor(0x21F300);
				}

				if (menuTree[menuPage][i][0] >= 0) {
					g.drawString(GameHelper.getText(menuTree[menuPage][i][0]),
							GameHelper.screenWidth / 2, y2,
							Graphics.HCENTER | Graphics.TOP);
					y2 += GameHelper.fontHeight;
				}

				int hl = GameHelper.fontHeight;

				// An option list's current choice is stored in GameHelper.record at the list's own
				// level index, and the choice's text comes from that level's entry.
				int submenu = -menuTree[menuPage][i][1] - 20;
				int selected = GameHelper.record[submenu];
				String label = GameHelper.getText(menuTree[submenu][selected][0]);
				if (i == menuCursor) {
					int x1 = GameHelper.screenWidth / 2 - GameHelper.font.stringWidth(label)
							/ 2 - 2;
					// Each pass draws a vertical line that is shorter and further out, so the two
					// loops draw arrowheads pointing left and right beside the selected option.
					for (int j = (hl - 1) / 2; j >= 0; j -= 1)
						g.fillRect(x1 - j, y2 + j, 1, hl - 2 * j);
					x1 = GameHelper.screenWidth / 2 + GameHelper.font.stringWidth(label) / 2
							+ 2;
					for (int j = (hl - 1) / 2; j >= 0; j -= 1)
						g.fillRect(x1 + j, y2 + j, 1, hl - 2 * j);
				}

				g.drawString(label, GameHelper.screenWidth / 2, y2,
						Graphics.HCENTER | Graphics.TOP);
				y2 += heightPadding + GameHelper.fontHeight;
			} else {
				if (i != menuCursor) {
					g.setColor(0x94AEB5);
					g.drawString(GameHelper.getText(menuTree[menuPage][i][0]),
							2, y2, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0x21F300);
					String item = GameHelper.getText(menuTree[menuPage][i][0]);
					// the selected entry is typed out letter by letter
					if (cursorStart <= GameHelper.ticks
							&& cursorStart + item.length() > GameHelper.ticks) {
						String substring = item.substring(0,
								GameHelper.ticks - cursorStart);
						g.drawString(substring, 2, y2, Graphics.LEFT
								| Graphics.TOP);
						g.fillRect(
								2 + GameHelper.font.stringWidth(substring) + 1,
								y2 + GameHelper.font.getBaselinePosition() - 1,
								GameHelper.font.charWidth('o'), 1);
					} else {
						g.drawString(item, 2, y2, Graphics.LEFT
								| Graphics.TOP);
						if (GameHelper.ticks % 2 == 0)
							g.fillRect(
									2 + GameHelper.font.stringWidth(item) + 1,
									y2, GameHelper.font.charWidth('o'),
									GameHelper.font.getBaselinePosition());
					}
				}
				y2 += heightPadding + GameHelper.fontHeight;
			}
		}
	}

	private void handleMenuInput() {
		stepParticles();
		spawnChance = 10;
		if (GameHelper.lastKey == Canvas.UP) {
			// The cursor wraps at both ends; adding the length first keeps the value from going
			// negative. With 4 entries, UP from 0 gives 3.
			menuCursor = (menuCursor + menuTree[menuPage].length - 1) % menuTree[menuPage].length;
			cursorStart = GameHelper.ticks;
		}
		if (GameHelper.lastKey == Canvas.DOWN) {
			menuCursor = (menuCursor + menuTree[menuPage].length + 1) % menuTree[menuPage].length;
			cursorStart = GameHelper.ticks;
		}
		if (GameHelper.lastKey == Canvas.FIRE
				&& menuTree[menuPage][menuCursor][1] >= -20) {
			if (menuTree[menuPage][menuCursor][1] < 0) {
				menuPage = -menuTree[menuPage][menuCursor][1];
				menuCursor = 0;
				cursorStart = GameHelper.ticks;
			} else {
				int key = menuTree[menuPage][menuCursor][1];
				// Action 0 does nothing, 101 returns to the root page, and any other value becomes
				// the next screen number.
				if (key != 0) {
					switch (key) {
					case 101:
						menuPage = 0;
						menuCursor = 0;
						cursorStart = GameHelper.ticks;
						break;
					default:
						GameHelper.state = key;
						break;
					}
				}
			}
		}
		if ((GameHelper.lastKey == Canvas.RIGHT || GameHelper.lastKey == Canvas.LEFT)
				&& menuTree[menuPage][menuCursor][1] < -20) {
			int dir = -1;
			if (GameHelper.lastKey == Canvas.RIGHT)
				dir = 1;
			int menu = -menuTree[menuPage][menuCursor][1] - 20;
			// Cycles the stored choice with wrap-around and saves the settings at once.
			GameHelper.record[menu] = (byte) ((GameHelper.record[menu]
					+ menuTree[menu].length + dir) % menuTree[menu].length);
			GameHelper.saveSettings();
			// In option list 6, choice 0 starts music track 0 and any other choice stops all
			// sound.
			if (menu == 6) {
				if (GameHelper.record[menu] == 0)
					GameHelper.startMusic(0);
				else
					GameHelper.stopAll();
			}
			// Changing option list 2 changes record[2], the profile, so the start mission follows
			// that profile's unlocked count.
			if (menu == 2) {
				missionIndex = Math.min(11,
						GameHelper.record[103 + GameHelper.record[2]]);
			}
		}
		if (GameHelper.lastKey == -7) {
			if (menuPage > 0) {
				int i = 0;
				int l = 0;
				// Searches every level, row by row, for the entry linking to the current page, so
				// Back returns the cursor to the entry that opened it.
				while (menuTree[i][l][1] != -menuPage) {
					l++;
					if (l >= menuTree[i].length) {
						i++;
						l = 0;
					}
				}
				menuPage = i;
				menuCursor = l;
				cursorStart = GameHelper.ticks;
			} else if (GameHelper.counter == 100) {
				// On the root page, Back opens the level linked from the root's last entry: a link
				// of -3 opens page 3.
				menuPage = -menuTree[0][menuTree[0].length - 1][1];
				menuCursor = 0;
				cursorStart = GameHelper.ticks;
			}
		}
		// Clears the key so a press is handled once.
		GameHelper.lastKey = 0;
	}

	private void initTextScreen() {
		resetScreen();
		lineColor = 0x7744AA;
		spawnTarget = 0;
		switch (GameHelper.counter) {
		case 4:
			GameHelper.loadText("about.txt");
			break;
		case 5:
			GameHelper.loadText("credits.txt");
			break;
		case 6:
			GameHelper.loadText("instructions.txt");
			break;
		default:
			break;
		}

		// Text 0 of the loaded file is the title and text 1 the body.
		screenTitle = GameHelper.getText(0);
		wrapLines(GameHelper.getText(1));
		scrollOffset = 0;

		GameHelper.setCommands(null, GameHelper.okCommand);
	}

	private void drawTextScreen(Graphics g) {
		drawStarfield(g);
		// Fits as many rows as the height allows after two 5-pixel arrows. A 208-pixel screen with
		// a 16-pixel font gives 11 rows, a title and 10 body lines, with gaps of (208 - 176 - 10)
		// / 14 = 1.
		int numTextLines = (GameHelper.screenHeight - 10) / (GameHelper.fontHeight + 1);
		int gap = (GameHelper.screenHeight - numTextLines * GameHelper.fontHeight - 10)
				/ (numTextLines + 3);
		int y = gap;
		g.setColor(0x21F300);
		if (scrollOffset > 0)
			for (int x = 0; x < 5; x++)
				g.fillRect(GameHelper.screenWidth / 2 - x - 1, y + x, 2 * x + 1, 1);
		y += 5 + gap;
		g.drawString(screenTitle, GameHelper.screenWidth / 2, y, Graphics.HCENTER
				| Graphics.TOP);
		y += GameHelper.fontHeight + gap;
		for (int l = 0; l < numTextLines - 1
				&& scrollOffset + l < wrappedLines.length; l++) {
			g.setColor(0x94AEB5);
			g.drawString(wrappedLines[scrollOffset + l], GameHelper.screenWidth / 2, y,
					Graphics.HCENTER | Graphics.TOP);
			y += GameHelper.fontHeight + gap;
		}
		g.setColor(0x21F300);
		// The down arrow shows while lines remain below, using the same test that updateTextScreen
		// uses to allow scrolling.
		if (scrollOffset + numTextLines - 1 < wrappedLines.length)
			for (int x = 0; x < 5; x++)
				g.fillRect(GameHelper.screenWidth / 2 - x - 1, y + 5 - x - 1, 2 * x + 1,
						1);
	}

	private void updateTextScreen() {
		stepParticles();
		spawnChance = 10;
		if (GameHelper.lastKey == Canvas.UP && scrollOffset > 0)
			scrollOffset--;
		if (GameHelper.lastKey == Canvas.DOWN
				&& scrollOffset + (GameHelper.screenHeight - 10) / (GameHelper.fontHeight + 1)
						- 1 < wrappedLines.length)
			scrollOffset++;
		if (GameHelper.lastKey == Canvas.FIRE)
			GameHelper.state = 100;
		if (GameHelper.lastKey == -7)
			GameHelper.state = 100;
		GameHelper.lastKey = 0;
	}

	/**
	 * Word-wraps into wrappedLines using GameHelper.font and the screen width less 2. Leading
	 * spaces are dropped, CRs are skipped and a newline ends a line. Each line is appended by
	 * growing the array by one.
	 */
	private void wrapLines(String text) {
		int k = 0;
		String lines[] = null;
		Font fnt = GameHelper.font;
		int maxWidth = GameHelper.screenWidth - 2;
		int n = text.length();
		while (k < n) {
			int lastSb = -1;
			int lastSbStart = 0;
			String line = "";
			boolean canCut = true;
			// Reads until the line is already too wide, so the loop overshoots by one char, which
			// the cut below removes.
			for (; k < n && fnt.stringWidth(line) <= maxWidth;) {
				char c = text.charAt(k++);
				if (c == '\r')
					continue;
				if (c == ' ') {
					if (!canCut) {
						line = line + c;
						lastSb = line.length();
						lastSbStart = k;
					}
					continue;
				}
				if (c == '\n')
					break;
				canCut = false;
				line = line + c;
			}

			// Cuts at the last space when there was one and resumes after it, or drops the
			// overflowing char. With 10-pixel chars and maxWidth 100, "hello world" gives "hello",
			// then "world".
			if (fnt.stringWidth(line) > maxWidth) {
				if (lastSb > 0) {
					line = line.substring(0, lastSb - 1);
					k = lastSbStart;
				} else {
					line = line.substring(0, line.length() - 1);
					k--;
				}
				// Skips spaces and CRs plus one newline after a cut, so a wrap next to a line end
				// gives no blank line.
				for (; k < n
						&& (text.charAt(k) == '\r' || text.charAt(k) == ' '); k++)
					;
				if (k < n && text.charAt(k) == '\n')
					k++;
			}
			line = line.trim();
			if (lines != null) {
				String[] previous = lines;
				lines = new String[lines.length + 1];
				for (int i = 0; i < previous.length; ++i) {
					lines[i] = previous[i];
				}
			} else {
				lines = new String[1];
			}
			lines[lines.length - 1] = line;
		}
		wrappedLines = lines;
	}

	private void initBriefing() {
		// The three mission.txt strings are kept in static fields on first use, so later visits
		// only load the file for the chosen mission.
		if (missionTitle == null) {
			GameHelper.loadText("mission.txt");
			missionTitle = GameHelper.getText(0);
			missionSubtitle = GameHelper.getText(1);
			missionPrefix = GameHelper.getText(2);
		}
		String briefText = missionPrefix;
		// Mission numbers are shown from 1 with two digits: index 4 gives "05" and index 10 gives
		// "11".
		if (missionIndex < 9)
			briefText = briefText + '0';
		briefText = briefText + (missionIndex + 1) + "\n";
		GameHelper.loadText("mission" + missionIndex + ".txt");
		// Wrapped with wrapScoreLines so lines beside the corner pictures stay clear of them.
		wrapScoreLines(briefText + GameHelper.getText(0));
		scrollOffset = 0;
		GameHelper.setCommands(GameHelper.backCommand, GameHelper.okCommand);
	}

	private void drawBriefing(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		// Shows lines - 2 text rows under the title; image 4 holds two pictures side by side,
		// drawn in the top-left and bottom-right corners.
		int lines = GameHelper.screenHeight / (GameHelper.fontHeight + 1);
		Image slot = GameHelper.getImage(4);
		int indent = slot.getHeight() + 2;
		int width = slot.getWidth() / 2 + 4;
		int pad = (GameHelper.screenHeight - lines * GameHelper.fontHeight) / (lines + 1);
		int y = pad;
		g.setColor(0x21F300);
		g.drawString(missionTitle, (GameHelper.screenWidth + width) / 2, y, Graphics.HCENTER
				| Graphics.TOP);
		y += GameHelper.fontHeight + pad;
		g.fillRect(0, y - pad / 2, GameHelper.screenWidth, 1);
		g.drawRect(1, 1, slot.getWidth() / 2 + 1, slot.getHeight() + 1);
		GameHelper.drawRegion(g, slot, 2, 2, Graphics.LEFT | Graphics.TOP, 0, 0,
				slot.getWidth() / 2, slot.getHeight(), 0);
		drawNoise(g, 2, 2, slot.getWidth() / 2, slot.getHeight());
		// Rows before indentLines lie beside the top-left picture and start just right of it.
		for (int i = 0, indentLines = (indent - pad) / (GameHelper.fontHeight + pad); i < lines - 2
				&& scrollOffset + i < wrappedLines.length; i++) {
			g.setColor(0x94AEB5);
			g.drawString(wrappedLines[scrollOffset + i], i < indentLines ? width
					: 1, y, Graphics.LEFT | Graphics.TOP);
			y += GameHelper.fontHeight + pad;
		}
		g.setColor(0x21F300);
		g.fillRect(0, GameHelper.screenHeight - pad - GameHelper.fontHeight - pad / 2, GameHelper.screenWidth, 1);
		int bar = GameHelper.screenHeight - pad - GameHelper.fontHeight + (GameHelper.fontHeight - 8 + 1) / 2;
		// Arrows at the bottom left show that more pages lie below or above.
		if (scrollOffset + lines - 2 < wrappedLines.length)
			for (int i = 0; i < 4; i++)
				g.fillRect(4 - i - 1, bar + 8 - i, 2 * i + 1, 1);
		if (scrollOffset > 0)
			for (int i = 0; i < 4; i++)
				g.fillRect(4 - i - 1, bar + i, 2 * i + 1, 1);
		int by = bar - (GameHelper.fontHeight - 8 + 1) / 2;
		g.drawString(missionSubtitle, (GameHelper.screenWidth - width + 4) / 2 + 2, by,
				Graphics.HCENTER | Graphics.TOP);
		g.drawRect(GameHelper.screenWidth - 3 - slot.getWidth() / 2, GameHelper.screenHeight - slot.getHeight() - 3,
				slot.getWidth() / 2 + 1, slot.getHeight() + 1);
		GameHelper.drawRegion(g, slot, GameHelper.screenWidth - 3, GameHelper.screenHeight - 3,
				Graphics.BOTTOM | Graphics.RIGHT, slot.getWidth() / 2, 0, slot.getWidth() / 2, slot.getHeight(),
				0);
		drawNoise(g, GameHelper.screenWidth - 2 - slot.getWidth() / 2, GameHelper.screenHeight - slot.getHeight() - 2,
				slot.getWidth() / 2, slot.getHeight());
	}

	/**
	 * Draws a random number of 6-by-1 grey dashes inside the given rectangle, fresh on every
	 * paint.
	 */
	private void drawNoise(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xaaaaaa);
		for (int i = GameHelper.random(30); i >= 0; --i) {
			g.fillRect(x + GameHelper.random(w - 5), y + GameHelper.random(h), 6, 1);
		}
	}

	private void updateBriefing() {
		// Scrolls a whole page at a time, the same lines - 2 rows that drawBriefing shows and
		// wrapScoreLines aligns to. FIRE goes to screen 21 and Back returns to the mission map.
		int step = GameHelper.screenHeight / (GameHelper.fontHeight + 1) - 2;
		if (GameHelper.lastKey == Canvas.UP && scrollOffset > 0)
			scrollOffset -= step;
		if (GameHelper.lastKey == Canvas.DOWN
				&& scrollOffset + step < wrappedLines.length)
			scrollOffset += step;
		if (GameHelper.lastKey == Canvas.FIRE)
			GameHelper.state = 21;
		if (GameHelper.lastKey == -7)
			GameHelper.state = 11;
		GameHelper.lastKey = 0;
	}

	// lines beside the two corner pictures are kept narrower
	private void wrapScoreLines(String text) {
		int k = 0;
		String lines[] = null;
		Font fnt = GameHelper.font;
		int maxWidth;
		int n = text.length();
		int titleHeight = GameHelper.getImage(4).getHeight() + 2;
		int titleWidth = GameHelper.getImage(4).getWidth() / 2 + 5;
		int pageRows = GameHelper.screenHeight / (GameHelper.fontHeight + 1);
		int pagePad = (GameHelper.screenHeight - pageRows * GameHelper.fontHeight) / (pageRows + 1);
		pageRows -= 2;
		// With a 208-pixel screen, 16-pixel font and 60-pixel picture: 12 rows, pad 1, 10 rows per
		// page, titleBottom 3 and titleLines 7, so rows 3 to 6 are full width. drawBriefing
		// computes its indent row count the same way.
		int titleBottom = (titleHeight - pagePad) / (GameHelper.fontHeight + pagePad);
		int titleLines = (GameHelper.screenHeight - titleHeight)
				/ (GameHelper.fontHeight + pagePad) - 1;
		while (k < n) {
			// Line i falls on page row i % pageRows. Rows from titleBottom up to titleLines lie
			// between the corner pictures and get full width; the rest lose titleWidth. pageRows
			// matches the rows drawBriefing shows and the step updateBriefing scrolls by, so the
			// narrow rows line up on every page. The first line is always narrow.
			if (lines != null && (lines.length % pageRows) >= titleBottom
					&& (lines.length % pageRows) < titleLines) {
				maxWidth = GameHelper.screenWidth - 2;
			} else {
				maxWidth = GameHelper.screenWidth - titleWidth;
			}
			int lastSb = -1;
			int lastSbStart = 0;
			String line = "";
			boolean canCut = true;
			for (; k < n && fnt.stringWidth(line) <= maxWidth;) {
				char c = text.charAt(k++);
				if (c == '\r')
					continue;
				if (c == ' ') {
					if (!canCut) {
						line = line + c;
						lastSb = line.length();
						lastSbStart = k;
					}
					continue;
				}
				if (c == '\n')
					break;
				canCut = false;
				line = line + c;
			}

			if (fnt.stringWidth(line) > maxWidth) {
				if (lastSb > 0) {
					line = line.substring(0, lastSb - 1);
					k = lastSbStart;
				} else {
					line = line.substring(0, line.length() - 1);
					k--;
				}
				for (; k < n
						&& (text.charAt(k) == '\r' || text.charAt(k) == ' '); k++)
					;
				if (k < n && text.charAt(k) == '\n')
					k++;
			}
			line = line.trim();
			if (lines != null) {
				String[] previous = lines;
				lines = new String[lines.length + 1];
				for (int i = 0; i < previous.length; ++i) {
					lines[i] = previous[i];
				}
			} else {
				lines = new String[1];
			}
			lines[lines.length - 1] = line;
		}
		wrappedLines = lines;
	}

	/**
	 * Sets up a score table screen: screen 7 takes title 13 and screen 8 title 14 from menu.txt.
	 */
	private void initHelpScreen() {
		resetScreen();
		lineColor = 0x7744AA;
		spawnTarget = 0;
		GameHelper.loadText("menu.txt");
		switch (GameHelper.counter) {
		case 7:
			screenTitle = GameHelper.getText(13);
			break;
		case 8:
			screenTitle = GameHelper.getText(14);
			break;
		default:
			break;
		}

		GameHelper.setCommands(null, GameHelper.okCommand);
	}

	private void drawScoreScreen(Graphics g) {
		// Cleared on every paint, so in mode 1 drawSmsScreen sets its commands again each time.
		Game.waitRelease = false;
		System.out.println("smsstate =   " + Game.mode);
		if (Game.mode == 2) {
			drawSendingNotice(g);
			System.out.println("drawscorescreen");
		}
		if (Game.mode == 1) {
			drawSmsScreen(g);
			return;
		}
		drawStarfield(g);
		int table = 0;
		// Screen 7 shows table 0 and screen 8 table 1, one table per Game.gameType, as
		// commandAction chooses.
		if (GameHelper.counter == 8) {
			table = 1;
		}
		// three 24-bit scores per table, lowest byte first
		int offset = 19 + table * 3 * 3;
		int[] scores = new int[3];
		for (int i = 0; i < 3; i++) {
			for (int b = 0; b < 3; b++) {
				scores[i] += (GameHelper.record[offset + i * 3 + b] & 0xff) << 8 * b;
			}
		}
		String[] names = new String[3];
		int nameOffset = 37 + table * 11 * 3;
		for (int i = 0; i < 3; i++) {
			// Each name takes 11 record bytes.
			names[i] = GameHelper.readString(nameOffset + i * 11, 11);
		}
		// Title and three rows share the height with 5 equal gaps.
		int pad = (GameHelper.screenHeight - 4 * GameHelper.fontHeight) / 5;
		int y = pad;
		g.setColor(0x21F300);
		g.drawString(screenTitle, GameHelper.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += GameHelper.fontHeight + pad;
		g.setColor(0x94AEB5);
		for (int i = 0; i < 3; i++) {
			g.drawString(Integer.toString(scores[i]), GameHelper.screenWidth - 1, y, Graphics.RIGHT | Graphics.TOP);
			// The shown scores are kept for updateScoreScreen, which sends the one scoreRow
			// picks.
			scoreBuffer[i] = scores[i];
			g.drawString(names[i], 1, y, Graphics.LEFT | Graphics.TOP);
			y += GameHelper.fontHeight + pad;
		}
	}

	private void updateScoreScreen() {
		stepParticles();
		if (GameHelper.lastKey == Canvas.FIRE) {
			// scoreRow runs from 1 to 3 and indexes scoreBuffer from zero.
			pendingScore = scoreBuffer[scoreRow - 1];
			GameHelper.state = 24;
			Game.selectedItem = 9;
		}
		if (GameHelper.lastKey == Canvas.DOWN && scoreRow < 3) {
			scoreRow++;
		}
		if (GameHelper.lastKey == Canvas.UP && scoreRow > 1) {
			scoreRow--;
		}
		spawnChance = 10;
		if (GameHelper.lastKey == -7) {
			GameHelper.state = 100;
		}
	}

	/**
	 * Puts a score into a table and saves it. The rank is the first stored score strictly lower,
	 * so ties keep the older entry ahead. Lower entries shift down and the third drops out: 500,
	 * 300, 100 plus a new 300 gives 500, 300, 300. A score that beats no entry changes nothing.
	 */
	private static void insertHighScore(int score, int table) {
		int offset = 19 + table * 3 * 3;
		int[] scores = new int[3];
		for (int i = 0; i < 3; i++) {
			for (int b = 0; b < 3; b++) {
				scores[i] += (GameHelper.record[offset + i * 3 + b] & 0xff) << 8 * b;
			}
		}
		int rank;
		for (rank = 0; rank < scores.length && scores[rank] >= score; rank++)
			;
		if (rank < scores.length) {
			String[] names = new String[3];
			int nameOffset = 37 + table * 11 * 3;
			for (int i = 0; i < 3; i++) {
				names[i] = GameHelper.readString(nameOffset + i * 11, 11);
			}
			for (int i = scores.length - 1; i > rank; i--) {
				scores[i] = scores[i - 1];
				names[i] = names[i - 1];
			}
			scores[rank] = score;
			names[rank] = playerName;
			int writeOffset = 19 + table * 3 * 3;
			for (int i = 0; i < 3; i++) {
				for (int b = 0; b < 3; b++) {
					GameHelper.record[writeOffset + i * 3 + b] = (byte) (scores[i] >> 8 * b & 0xff);
				}
			}
			for (int i = 0; i < 3; i++) {
				GameHelper.storeString(names[i], 37 + table * 11 * 3 + i * 11);
			}
			GameHelper.saveSettings();
			return;
		}
	}

	/**
	 * Finds where a score would rank, 0 to 3 with 3 meaning no place. A placing score requests
	 * name entry (screen 15), overriding any state set before the call.
	 */
	private static int checkHighScore(int score, int table) {
		int offset = 19 + table * 3 * 3;
		int[] scores = new int[3];
		for (int i = 0; i < 3; i++) {
			for (int b = 0; b < 3; b++) {
				scores[i] += (GameHelper.record[offset + i * 3 + b] & 0xff) << 8 * b;
			}
		}
		int rank;
		for (rank = 0; rank < scores.length && scores[rank] >= score; rank++)
			;
		if (rank < scores.length) {
			GameHelper.state = 15;
		}
		return rank;
	}

	private void openNameEntry() {
		GameHelper.loadText("high_scores.txt");
		String message = "";
		// Screen 15 shows the rank from 1 and the score between the three texts of
		// high_scores.txt; screen 16 only asks for a name.
		if (GameHelper.counter == 15) {
			message = message + GameHelper.getText(0)
					+ (checkHighScore(Game.score, Game.gameType) + 1)
					+ GameHelper.getText(1) + Game.score + GameHelper.getText(2);
		}
		Form form = new Form("\u73a9\u5bb6\u540d\u5b57");
		form.append(message);
		// The field takes up to 3 chars and starts with the current player name.
		nameField = new TextField("", playerName, 3, TextField.ANY);
		form.append(nameField);
		form.addCommand(GameHelper.okCommand);
		form.setCommandListener(this);
		Display.getDisplay(Application.instance).setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		String name;
		// A blank or all-newline name is ignored and the form stays open.
		if ((name = nameField.getString().replace('\n', ' ').trim()).length() <= 0) {
			return;
		}
		// Picks the score table screen for the current game type; for screen 16 this is replaced
		// by the menu below.
		if (Game.gameType == 0) {
			GameHelper.state = 7;
		} else {
			GameHelper.state = 8;
		}
		if (name.compareTo(playerName) != 0) {
			playerName = name;
			GameHelper.storeString(playerName, 8);
			// Screen 15 does not save here because insertHighScore saves the whole record after
			// writing the table.
			if (GameHelper.counter == 16) {
				GameHelper.saveSettings();
			}
		}
		if (GameHelper.counter == 15) {
			insertHighScore(Game.score, Game.gameType);
		} else {
			GameHelper.state = 100;
		}
		// Puts the canvas back and sets lastKey to -1, which no screen here treats as a key, so
		// the OK press is not handled again.
		GameHelper.listener.showNotify();
		GameHelper.lastKey = -1;
		Display.getDisplay(Application.instance).setCurrent(GameHelper.listener);
	}

	private void initMissionSelect() {
		Game.mode = 0;
		// record[103 + profile] counts the missions done in that profile, so the next unplayed
		// mission can be chosen, up to index 11.
		unlockedCount = Math.min(11, GameHelper.record[103 + GameHelper.record[2]]);
		GameHelper.loadText("choose_mission.txt");
		zoomSize = 30;
		GameHelper.setCommands(GameHelper.backCommand, GameHelper.selectCommand);
		zoomed = false;
		// Text 3 is shown with a score after it, so a six-digit placeholder sizes the panel for
		// it.
		String widest = " 999999";
		for (int i = 0; i < 4; i++) {
			menuWidth = Math.max(menuWidth,
					GameHelper.font.stringWidth(GameHelper.getText(i) + (i == 3 ? widest : "")) + 4);
		}
	}

	private void drawMissionSelect(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.setColor(0x21F300);
		int gridX;
		if (zoomSize <= 30) {
			// In map view the grid scrolls with the camera; during a zoom it is centred on the
			// screen instead.
			if ((gridX = -(panX - zoomSize / 2 - GameHelper.screenWidth / 2) % zoomSize) < 0) {
				gridX += zoomSize;
			}
		} else {
			gridX = (GameHelper.screenWidth - zoomSize) / 2 % zoomSize;
		}
		for (; gridX < GameHelper.screenWidth; gridX += zoomSize) {
			g.fillRect(gridX, 0, 1, GameHelper.screenHeight);
		}
		int gridY;
		if (zoomSize <= 30) {
			if ((gridY = -(panY - GameHelper.screenHeight / 2 - zoomSize / 2) % zoomSize) < 0) {
				gridY += zoomSize;
			}
		} else {
			gridY = (GameHelper.screenHeight - zoomSize) / 2 % zoomSize;
		}
		for (; gridY < GameHelper.screenHeight; gridY += zoomSize) {
			g.fillRect(0, gridY, GameHelper.screenWidth, 1);
		}
		if (zoomSize == 30) {
			for (int i = 0; i <= unlockedCount; i++) {
				// The mission at index record[103 + profile] is the one not yet done and shows
				// red.
				if (i >= GameHelper.record[103 + GameHelper.record[2]]) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0x21F300);
				}
				// missions are laid out on a winding path of grid cells
				int col;
				int row;
				if (i == 0) {
					col = 0;
					row = 0;
				} else if (i < 4) {
					col = 2 - i % 2;
					row = (2 - i) * 2;
				} else {
					col = 1 + i / 4 * 2;
					if (i % 4 == 1 || i % 4 == 2) {
						col++;
					}
					row = 3 - i % 4 * 2;
					if (i / 4 % 2 == 1) {
						row = -row;
					}
				}
				int dx = col * 30;
				int dy = row * 30;
				g.fillRect(GameHelper.screenWidth / 2 + dx - panX - 15 + 1,
						GameHelper.screenHeight / 2 + dy - panY - 15 + 1, 29, 29);
				g.setColor(0);
				g.drawString("" + (i + 1), GameHelper.screenWidth / 2 + dx - panX,
						GameHelper.screenHeight / 2 + dy - panY - GameHelper.fontHeight / 2,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (zoomSize == menuWidth) {
			int rows;
			// A mission not yet done shows its title and a blinking red text 2; a done one shows
			// text 1 and its best score.
			if (missionIndex >= GameHelper.record[103 + GameHelper.record[2]]) {
				rows = 2;
			} else {
				rows = 3;
			}
			int gap = (menuWidth - rows * GameHelper.fontHeight) / (rows + 1);
			int y = GameHelper.screenHeight / 2 - menuWidth / 2 + gap;
			g.drawString(GameHelper.getText(0) + ' ' + (missionIndex + 1), GameHelper.screenWidth / 2,
					y, Graphics.HCENTER | Graphics.TOP);
			y += gap + GameHelper.fontHeight;
			if (missionIndex >= GameHelper.record[103 + GameHelper.record[2]]) {
				if (GameHelper.ticks / 4 % 2 == 0) {
					g.setColor(0xFF0000);
					g.drawString(GameHelper.getText(2), GameHelper.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				g.drawString(GameHelper.getText(1), GameHelper.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
				y += gap + GameHelper.fontHeight;
				g.drawString(GameHelper.getText(3) + " " + Integer.toString(getMissionScore(missionIndex)),
						GameHelper.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			}
		} else if (zoomSize == 30) {
			// centre x, centre y, ring count, ring radius x, ring radius y, start angle, arc angle
			int[][] arcs = { { -24, 88, 3, 10, 20, 0, 360 },
					{ 200, -160, 4, 80, 40, 0, 360 },
					{ 180, 240, 5, 30, 40, 0, 360 } };
			g.setColor(0x21F300);
			for (int i = arcs.length - 1; i >= 0; i--) {
				int[] arc = arcs[i];
				int cx = GameHelper.screenWidth / 2 + (arc[0] - panX) * zoomSize / 30;
				int cy = GameHelper.screenHeight / 2 + (arc[1] - panY) * zoomSize / 30;
				for (int ring = arc[2]; ring > 0; ring--) {
					// Rings grow with the zoom and are culled when fully off-screen; they are
					// drawn only in map view, where the scale is 1.
					int rx = arc[3] * ring * zoomSize / 30;
					int ry = arc[4] * ring * zoomSize / 30;
					if (cx + rx > 0 && cx - rx < GameHelper.screenWidth && cy - ry < GameHelper.screenHeight
							&& cy + ry > 0) {
						g.drawArc(cx - rx, cy - ry, 2 * rx, 2 * ry, arc[5], arc[6]);
					}
				}
			}
		}
		// Arrows flank the cell or panel only at the two rest sizes, not during zoom steps.
		if (zoomSize == menuWidth || zoomSize == 30) {
			int arrowY = (GameHelper.screenHeight - 11) / 2;
			g.setColor(0x21F300);
			int leftX = GameHelper.screenWidth / 2 - zoomSize / 2 - 3;
			for (int i = 5; i >= 0; i--) {
				g.fillRect(leftX - i, arrowY + i, 1, 11 - 2 * i);
			}
			int rightX = GameHelper.screenWidth / 2 + zoomSize / 2 + 3;
			for (int i = 5; i >= 0; i--) {
				g.fillRect(rightX + i, arrowY + i, 1, 11 - 2 * i);
			}
			return;
		}
	}

	private void updateMissionSelect() {
		// Panel keys are handled first and then cleared, so the map block below does not act on
		// the same press. LEFT or RIGHT picks a neighbour and clears zoomed, so the panel shrinks
		// back to the map and the camera pans to the new cell.
		if (GameHelper.lastKey != 0 && zoomSize == menuWidth) {
			if (GameHelper.lastKey == Canvas.LEFT) {
				// Adding unlockedCount steps back one with wrap-around: with 3 unlocked, LEFT from
				// 0 gives 3.
				missionIndex = (missionIndex + unlockedCount) % (unlockedCount + 1);
				zoomed = false;
			}
			if (GameHelper.lastKey == Canvas.RIGHT) {
				missionIndex = (missionIndex + 1) % (unlockedCount + 1);
				zoomed = false;
			}
			if (GameHelper.lastKey == Canvas.FIRE) {
				GameHelper.state = 14;
			}
			if (GameHelper.lastKey == -7) {
				zoomed = false;
			}
			GameHelper.lastKey = 0;
		}
		int mission = missionIndex;
		int col;
		int row;
		if (mission == 0) {
			col = 0;
			row = 0;
		} else if (mission < 4) {
			col = 2 - mission % 2;
			row = (2 - mission) * 2;
		} else {
			col = 1 + mission / 4 * 2;
			if (mission % 4 == 1 || mission % 4 == 2) {
				col++;
			}
			row = 3 - mission % 4 * 2;
			if (mission / 4 % 2 == 1) {
				row = -row;
			}
		}
		int targetX = col * 30;
		int targetY = row * 30;
		// Zooming in starts only once the camera has reached the cell; panning happens only at map
		// scale. Mission 5 sits at cell (4,-1), so the target is (120,-30).
		if (panX == targetX && panY == targetY || zoomSize > 30) {
			if (zoomSize < menuWidth && zoomed) {
				zoomSize = Math.min(zoomSize + 5, menuWidth);
			}
		} else {
			// Moves 5 pixels per call until within 5 of the target, then snaps to it, so the pan
			// always ends exactly on the cell.
			if (panX < targetX - 5) {
				panX += 5;
			} else if (panX > targetX + 5) {
				panX -= 5;
			} else {
				panX = targetX;
			}
			if (panY < targetY - 5) {
				panY += 5;
			} else if (panY > targetY + 5) {
				panY -= 5;
			} else {
				panY = targetY;
			}
		}
		if (zoomSize > 30 && !zoomed) {
			zoomSize = Math.max(zoomSize - 5, 30);
		}
		if (GameHelper.lastKey != 0 && zoomSize == 30) {
			if (GameHelper.lastKey == Canvas.LEFT) {
				missionIndex = (missionIndex + unlockedCount) % (unlockedCount + 1);
			}
			if (GameHelper.lastKey == Canvas.RIGHT) {
				missionIndex = (missionIndex + 1) % (unlockedCount + 1);
			}
			// FIRE snaps the camera to the cell and starts the zoom into the panel.
			if (GameHelper.lastKey == Canvas.FIRE) {
				panX = targetX;
				panY = targetY;
				zoomed = true;
			}
			if (GameHelper.lastKey == -7) {
				GameHelper.state = 100;
			}
			GameHelper.lastKey = 0;
		}
	}

	public static final void drawSendingNotice(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		g.setColor(255, 255, 255);
		g.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d",
				GameHelper.screenWidth - GameHelper.font.stringWidth("\u77ed\u4fe1\u53d1\u9001\u4e2d") >>> 1,
				(GameHelper.screenHeight >>> 1) - 20, 0);
		g.drawString("\u8bf7\u7b49\u5f85...",
				GameHelper.screenWidth - GameHelper.font.stringWidth("\u8bf7\u7b49\u5f85...") >>> 1,
				(GameHelper.screenHeight >>> 1) + 20, 0);
	}

	// best score per mission: 24 bits, twelve missions per profile
	public static final void saveMissionScore(int score, int mission) {
		// For profile 1 and mission 2 the offset is 106 + 14 * 3 = 148. With profiles 0 to 2, the
		// unlocked counts at 103 to 105, the scores from 106 and the loadouts from 214 do not
		// overlap.
		int offset = 106 + (GameHelper.record[2] * 12 + mission) * 3;
		for (int i = 0; i < 3; i++) {
			// Writes the score even when it is lower than the stored one.
			GameHelper.record[offset + i] = (byte) (score >> 8 * i & 0xff);
		}
		// Finishing a mission unlocks the next one, and never lowers the count.
		if (GameHelper.record[103 + GameHelper.record[2]] <= mission) {
			GameHelper.record[103 + GameHelper.record[2]] = (byte) (mission + 1);
		}
		// This test uses missionIndex, not the mission argument.
		if (missionIndex < 11) {
			insertHighScore(score, Game.gameType);
		}
		saveLoadout(mission);
		GameHelper.saveSettings();
	}

	public static final int getMissionScore(int mission) {
		// A negative mission gives 0, so initGameOver can ask for the mission before the first.
		if (mission < 0) {
			return 0;
		}
		int offset = 106 + (GameHelper.record[2] * 12 + mission) * 3;
		int score = 0;
		for (int i = 0; i < 3; i++) {
			score += (GameHelper.record[offset + i] & 0xff) << 8 * i;
		}
		return score;
	}

	public static final void saveLoadout(int mission) {
		// Seven bytes per mission. Bytes 0 to 5 copy the inventory, then bytes 0, 2 and 6 are
		// overwritten with weapon, energy and health. The stored inventory slots 0 and 2 therefore
		// hold those values, and all values are kept as signed bytes from -128 to 127.
		int offset = 214 + (GameHelper.record[2] * 12 + mission) * 7;
		for (int i = 0; i < 6; i++) {
			GameHelper.record[offset + i] = (byte) Game.player.inventory[i];
		}
		GameHelper.record[offset] = (byte) Game.player.weaponType;
		GameHelper.record[offset + 2] = (byte) Game.player.energy;
		GameHelper.record[offset + 6] = (byte) Game.player.health;
	}

	public static final void loadLoadout(int mission) {
		if (mission >= 0) {
			// Reverses saveLoadout, so inventory slots 0 and 2 come back holding the weapon and
			// energy bytes. A negative mission loads nothing.
			int offset = 214 + (GameHelper.record[2] * 12 + mission) * 7;
			for (int i = 0; i < 6; i++) {
				Game.player.inventory[i] = GameHelper.record[offset + i];
			}
			Game.player.weaponType = GameHelper.record[offset];
			Game.player.energy = GameHelper.record[offset + 2];
			Game.player.health = GameHelper.record[offset + 6];
			return;
		}
	}

	private void initGameOver() {
		// Only a finished mission restarts the figures; after a failure the previous background
		// state is kept.
		if (Game.missionCompleted) {
			resetScreen();
			lineColor = 0x7744AA;
			spawnTarget = 0;
		}
		GameHelper.loadText("game_over.txt");
		GameHelper.getImage(7);
		GameHelper.getImage(6);
		GameHelper.setCommands(null, GameHelper.okCommand);
		creditIndex = 0;
		if (Game.gameType == 1) {
			creditTotal = 0;
			return;
		}
		// In game type 0 the tally starts from the stored score of the mission before
		// missionIndex, or 0 on the first; game type 1 starts from 0.
		creditTotal = getMissionScore(missionIndex - 1);
	}

	private void drawGameOver(Graphics g) {
		if (Game.missionCompleted && creditIndex <= Game.killCounts.length + 4) {
			drawBonusTally(g);
			return;
		}
		drawStarfield(g);
		Image slot = GameHelper.getImage(7);
		int y = GameHelper.screenHeight - slot.getHeight();
		GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2, y, Graphics.TOP | Graphics.RIGHT, 0, 0,
				slot.getWidth(), slot.getHeight(), 0);
		GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2, y, Graphics.TOP | Graphics.LEFT, 0, 0,
				slot.getWidth(), slot.getHeight(), 1);
		Image eyes = GameHelper.getImage(6);
		// The eyes open over frames 1 to 5 at one frame per two ticks.
		int frame = Math.min(1 + GameHelper.ticks / 2, 5);
		GameHelper.drawRegion(g, eyes, GameHelper.screenWidth / 2 - 16, y + 42, Graphics.TOP | Graphics.LEFT,
				eyes.getWidth() * (frame - 1) / 5, 0, eyes.getWidth() / 5, eyes.getHeight(), 0);
		GameHelper.drawRegion(g, eyes, GameHelper.screenWidth / 2 + 16, y + 42, Graphics.TOP | Graphics.RIGHT,
				eyes.getWidth() * (frame - 1) / 5, 0, eyes.getWidth() / 5, eyes.getHeight(), 1);
		int fade;
		if (GameHelper.ticks >= 0) {
			// The text fades in red from tick 10 and is full from about tick 26: tick 14 gives 64.
			// The outline uses half that brightness.
			fade = Math.max(0, Math.min((GameHelper.ticks - 10) * 16, 255));
		} else {
			fade = 255;
		}
		String text;
		if (!Game.missionCompleted) {
			text = GameHelper.getText(0);
		} else {
			text = GameHelper.getText(9);
		}
		if (GameHelper.font.stringWidth(text) < GameHelper.screenWidth) {
			int gap = Math.max((GameHelper.screenHeight - slot.getHeight() - (GameHelper.fontHeight + 2)) / 3, 0);
			int textY = gap - 1;
			GameHelper.drawOutlinedText(g, text, GameHelper.screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP,
					fade / 2 << 16, fade << 16);
			return;
		}
		// too wide for one line: split at the last space that still fits
		int gap = Math.max((GameHelper.screenHeight - slot.getHeight() - (GameHelper.fontHeight + 2) * 2) / 3, 0);
		int textY = gap - 1;
		int split = 0;
		// Keeps the last space before which the text still fits, then draws two lines split there.
		for (int index = text.indexOf(' ', 1); index >= 0
				&& GameHelper.font.stringWidth(text.substring(0, index)) < GameHelper.screenWidth; index = text
				.indexOf(' ', split + 1)) {
			split = index;
		}
		GameHelper.drawOutlinedText(g, text.substring(0, split).trim(), GameHelper.screenWidth / 2, textY,
				Graphics.HCENTER | Graphics.TOP, fade / 2 << 16, fade << 16);
		textY += gap + GameHelper.fontHeight;
		GameHelper.drawOutlinedText(g, text.substring(split).trim(), GameHelper.screenWidth / 2, textY,
				Graphics.HCENTER | Graphics.TOP, fade / 2 << 16, fade << 16);
	}

	// moves to the next tally page, skipping empty ones; enemies are listed before friends
	private void advanceBonusItem() {
		// True when the page being left shows a type with a negative weight, meaning the friendly
		// pass has begun.
		boolean friendlies = false;
		if (creditIndex <= Game.killCounts.length && creditIndex > 0 && Game.scoreWeights[creditIndex - 1] < 0) {
			friendlies = true;
		}
		boolean skip = true;
		while (skip) {
			creditIndex++;
			skip = false;
			// Skips types with no kills or of the wrong sign for this pass. With weights {5,-3,8}
			// and kills {2,1,0}, the enemy pass shows type 0, and the friendly pass that follows
			// shows type 1.
			if (creditIndex <= Game.killCounts.length
					&& (Game.killCounts[creditIndex - 1] == 0
							|| friendlies && Game.scoreWeights[creditIndex - 1] > 0
							|| !friendlies && Game.scoreWeights[creditIndex - 1] < 0)) {
				skip = true;
				continue;
			}
			// After the enemy pass the index restarts at 0 and the loop's next step begins the
			// friendly pass at 1.
			if (!friendlies && creditIndex == Game.killCounts.length + 1) {
				skip = true;
				friendlies = true;
				creditIndex = 0;
			}
			// Summary pages with nothing to add are skipped; the total page at length + 4 is never
			// skipped.
			if (creditIndex == Game.killCounts.length + 1 && Game.bonusDecay <= 0
					|| creditIndex == Game.killCounts.length + 2 && Game.clearBonus <= 0
					|| creditIndex == Game.killCounts.length + 3 && Game.bonusScore <= 0) {
				skip = true;
			}
		}
		// Restarts the page timer that drawBonusTally measures elapsed from.
		cursorStart = GameHelper.ticks;
	}

	private void drawBonusTally(Graphics g) {
		int elapsed = GameHelper.ticks - cursorStart;
		g.setColor(0);
		g.fillRect(0, 0, GameHelper.screenWidth, GameHelper.screenHeight);
		String title = GameHelper.getText(2);
		int shade = 0x8800;
		int light = 0xFF00;
		int titleY = 2;
		if (GameHelper.font.stringWidth(title) < GameHelper.screenWidth) {
			GameHelper.drawOutlinedText(g, title, GameHelper.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP,
					shade, light);
		} else {
			int split = 0;
			for (int index = title.indexOf(' ', 1); index >= 0
					&& GameHelper.font.stringWidth(title.substring(0, index)) < GameHelper.screenWidth; index = title
					.indexOf(' ', split + 1)) {
				split = index;
			}
			GameHelper.drawOutlinedText(g, title.substring(0, split).trim(), GameHelper.screenWidth / 2, 2,
					Graphics.HCENTER | Graphics.TOP, shade, light);
			titleY = 2 + (GameHelper.fontHeight + 2);
			GameHelper.drawOutlinedText(g, title.substring(split).trim(), GameHelper.screenWidth / 2, titleY,
					Graphics.HCENTER | Graphics.TOP, shade, light);
		}
		int top = titleY + (GameHelper.fontHeight + 2);
		if (creditIndex == 0) {
			Image slot = GameHelper.getImage(7);
			int y = GameHelper.screenHeight - slot.getHeight();
			int spread = 0;
			// After 15 ticks the two logo halves slide apart at 5 pixels per tick; once they pass
			// half the screen width the first tally page starts.
			if (elapsed > 15) {
				spread = (elapsed - 15) * 5;
			}
			if (spread > GameHelper.screenWidth / 2) {
				advanceBonusItem();
			}
			GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2 - spread, y, Graphics.TOP | Graphics.RIGHT,
					0, 0, slot.getWidth(), slot.getHeight(), 0);
			GameHelper.drawRegion(g, slot, GameHelper.screenWidth / 2 + spread, y, Graphics.TOP | Graphics.LEFT,
					0, 0, slot.getWidth(), slot.getHeight(), 1);
			if (elapsed < 15) {
				Image eyes = GameHelper.getImage(6);
				int frame;
				// The eyes close from frame 5, stepping down from elapsed 4. Nothing is drawn
				// from elapsed 8, where the frame would be 0.
				if ((frame = Math.min(8 - elapsed, 5)) > 0) {
					GameHelper.drawRegion(g, eyes, GameHelper.screenWidth / 2 - 16, y + 42,
							Graphics.TOP | Graphics.LEFT, eyes.getWidth() * (frame - 1) / 5, 0,
							eyes.getWidth() / 5, eyes.getHeight(), 0);
					GameHelper.drawRegion(g, eyes, GameHelper.screenWidth / 2 + 16, y + 42,
							Graphics.TOP | Graphics.RIGHT, eyes.getWidth() * (frame - 1) / 5, 0,
							eyes.getWidth() / 5, eyes.getHeight(), 1);
					return;
				}
			}
		} else {
			if (creditIndex == Game.killCounts.length + 4) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				int height = g.getFont().getHeight();
				GameHelper.drawOutlinedText(g, GameHelper.getText(7), GameHelper.screenWidth / 2,
						GameHelper.screenHeight / 3 - height / 2, Graphics.HCENTER | Graphics.TOP, 0x8800, 0xFF00);
				GameHelper.drawOutlinedText(g, Integer.toString(creditTotal), GameHelper.screenWidth / 2,
						GameHelper.screenHeight * 2 / 3 - height / 2, Graphics.HCENTER | Graphics.TOP, 0x8800,
						0xFF00);
				return;
			}
			int points = 0;
			int drop = 0;
			g.setColor(0x94AEB5);
			if (creditIndex <= Game.killCounts.length) {
				int type = creditIndex - 1;
				if (Game.scoreWeights[type] > 0) {
					g.drawString(GameHelper.getText(3), GameHelper.screenWidth / 2, top + 2,
							Graphics.HCENTER | Graphics.TOP);
					if (elapsed < 21) {
						if (elapsed <= 16) {
							// first animation this enemy type has
							int[] anims = { 15, 3, 0 };
							int a;
							for (a = 0; a < anims.length
									&& (anims[a] >= Actor.charMoves[type].length
											|| Actor.charMoves[type][anims[a]] == null); a++)
								;
							if (a < anims.length) {
								Actor.drawCharFrame(g, type, Actor.charMoves[type][anims[a]][0],
										GameHelper.screenWidth / 6, GameHelper.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
							}
						}
						// Ticks 16 to 20 play effect frames 12, 13, 12, 14 (type 2: 15, 16, 16,
						// 15, 17). From tick 21 the points start falling, at 40 pixels.
						if (elapsed > 15) {
							int effect = 0;
							if (type == 2) {
								switch (elapsed - 15 - 1) {
								case 0:
								case 3:
									effect = 15;
									break;
								case 1:
								case 2:
									effect = 16;
									break;
								case 4:
									effect = 17;
									break;
								default:
									break;
								}
							} else {
								switch (elapsed - 15 - 1) {
								case 0:
								case 2:
									effect = 12;
									break;
								case 1:
									effect = 13;
									break;
								case 3:
									effect = 14;
									break;
								default:
									break;
								}
							}
							if (effect > 0) {
								Actor.drawEffect(g, effect, GameHelper.screenWidth / 6,
										GameHelper.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
							}
						}
					} else {
						drop = 10 * (elapsed - 15 - 2);
					}
				} else {
					String label = GameHelper.getText(4);
					if (GameHelper.font.stringWidth(label) < GameHelper.screenWidth) {
						g.drawString(label, GameHelper.screenWidth / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
					} else {
						int split = 0;
						for (int index = label.indexOf(' ', 1); index >= 0
								&& GameHelper.font.stringWidth(label.substring(0, index)) < GameHelper.screenWidth; index = label
								.indexOf(' ', split + 1)) {
							split = index;
						}
						g.drawString(label.substring(0, split).trim(), GameHelper.screenWidth / 2, top + 2,
								Graphics.HCENTER | Graphics.TOP);
						g.drawString(label.substring(split).trim(), GameHelper.screenWidth / 2,
								top + 3 + GameHelper.fontHeight, Graphics.HCENTER | Graphics.TOP);
					}
					if (elapsed < 15) {
						int[] anims = { 12, 0 };
						int a;
						for (a = 0; a < anims.length
								&& (anims[a] >= Actor.charMoves[type].length
										|| Actor.charMoves[type][anims[a]] == null); a++)
							;
						if (a < anims.length) {
							Actor.drawCharFrame(g, type, Actor.charMoves[type][anims[a]][0],
									GameHelper.screenWidth / 6, GameHelper.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
						}
					} else {
						// walk the figure off the left edge, then let the number drop
						int x = GameHelper.screenWidth / 6
								- Actor.charFrames[type][10 * Actor.charMoves[type][0][0] + 3] / 2;
						int step = 0;
						int remaining = elapsed - 15;
						while (remaining > 0
								&& x + Actor.charFrames[type][10 * Actor.charMoves[type][0][step * 3] + 3] >= 0) {
							remaining--;
							step = (step + 1) % (Actor.charMoves[type][0].length / 3);
							x += Actor.charMoves[type][0][step * 3 + 1];
						}
						if (remaining > 0) {
							drop = 10 * remaining;
						} else {
							Actor.drawCharFrame(g, type, Actor.charMoves[type][0][step * 3], x,
									GameHelper.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
						}
					}
				}
				if (drop == 0) {
					g.drawString("x" + Integer.toString(Game.killCounts[type]), GameHelper.screenWidth / 2,
							(GameHelper.screenHeight - GameHelper.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
				}
				// Friendly weights are negative, so the absolute value is used: 4 kills, weight -3
				// and difficulty 2 give 24 points.
				points = Game.killCounts[type] * Math.abs(Game.scoreWeights[type]) * Game.difficulty;
			} else if (creditIndex == Game.killCounts.length + 1) {
				g.drawString(GameHelper.getText(5), GameHelper.screenWidth / 2, top + 2,
						Graphics.HCENTER | Graphics.TOP);
				if (elapsed < 15) {
					// elapsed is in tenths of a second, so 1234 gives 123 s, shown as 2:03.
					int seconds = Game.elapsed / 10;
					String secs = Integer.toString(seconds % 60);
					if (seconds % 60 < 10) {
						secs = '0' + secs;
					}
					g.drawString(Integer.toString(seconds / 60) + ':' + secs, GameHelper.screenWidth / 3,
							(GameHelper.screenHeight - GameHelper.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
				} else {
					drop = 10 * (elapsed - 15);
				}
				points = Game.bonusDecay;
			} else if (creditIndex == Game.killCounts.length + 2) {
				g.drawString(GameHelper.getText(6), GameHelper.screenWidth / 2, top + 2,
						Graphics.HCENTER | Graphics.TOP);
				if (elapsed < 15) {
					Actor.drawCharFrame(g, 0, Actor.charMoves[0][24][0], GameHelper.screenWidth / 6,
							GameHelper.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					int x = GameHelper.screenWidth / 6 - Actor.charFrames[0][10 * Actor.charMoves[0][24][0] + 3] / 2;
					int step = 0;
					int remaining = elapsed - 15;
					while (remaining > 0
							&& x + Actor.charFrames[0][10 * Actor.charMoves[0][24][step * 3] + 3] >= 0) {
						remaining--;
						step = (step + 1) % (Actor.charMoves[0][24].length / 3);
						x += Actor.charMoves[0][24][step * 3 + 1];
					}
					if (remaining > 0) {
						drop = 10 * remaining;
					} else {
						Actor.drawCharFrame(g, 0, Actor.charMoves[0][24][step * 3], x,
								GameHelper.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				points = Game.clearBonus;
			} else if (creditIndex == Game.killCounts.length + 3) {
				g.drawString(GameHelper.getText(8), GameHelper.screenWidth / 2, top + 2,
						Graphics.HCENTER | Graphics.TOP);
				if (elapsed < 15) {
					int region = 36 + GameHelper.ticks / 2 % 2;
					GameHelper.drawRegion(g, GameHelper.getImage(Actor.objectInfo[region][0]),
							GameHelper.screenWidth / 6, GameHelper.screenHeight / 2,
							Graphics.HCENTER | Graphics.VCENTER, Actor.objectInfo[region][1],
							Actor.objectInfo[region][2], Actor.objectInfo[region][3],
							Actor.objectInfo[region][4], 0);
					// The pickup count is recovered as bonusScore / (100 * difficulty).
					g.drawString("x" + Game.bonusScore / (100 * Game.difficulty), GameHelper.screenWidth / 2,
							(GameHelper.screenHeight - GameHelper.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
				} else {
					drop = 10 * (elapsed - 15);
				}
				points = Game.bonusScore;
			}
			// The number falls from mid-screen and is hidden once it reaches the bottom strip.
			if (drop < (GameHelper.screenHeight - GameHelper.fontHeight) / 2) {
				g.drawString(Integer.toString(points), GameHelper.screenWidth * 5 / 6,
						(GameHelper.screenHeight - GameHelper.fontHeight) / 2 + drop, Graphics.HCENTER | Graphics.TOP);
			}
			g.setColor(0);
			g.fillRect(0, GameHelper.screenHeight - GameHelper.fontHeight + 1, GameHelper.screenWidth,
					GameHelper.fontHeight - 1);
			g.setColor(0x21F300);
			g.fillRect(0, top, GameHelper.screenWidth, 1);
			g.fillRect(0, GameHelper.screenHeight - GameHelper.fontHeight, GameHelper.screenWidth, 1);
			// When the number lands its points join the total, which is drawn white for that one
			// frame, and the next page begins.
			if (drop >= (GameHelper.screenHeight - GameHelper.fontHeight) / 2) {
				advanceBonusItem();
				g.setColor(0xFFFFFF);
				creditTotal += points;
			}
			g.drawString(GameHelper.getText(7), GameHelper.screenWidth / 3, GameHelper.screenHeight,
					Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(Integer.toString(creditTotal), GameHelper.screenWidth * 5 / 6, GameHelper.screenHeight,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	private void updateGameOver() {
		// Clears Game.paused on every step of this screen.
		Game.paused = false;
		stepParticles();
		spawnChance = 10;
		if (GameHelper.lastKey == Canvas.FIRE) {
			// FIRE during the tally skips to the total page, and the total is replaced by
			// Game.score.
			if (Game.missionCompleted && creditIndex < Game.killCounts.length + 4) {
				creditIndex = Game.killCounts.length + 4;
				creditTotal = Game.score;
			} else if (Game.missionCompleted && creditIndex <= Game.killCounts.length + 4 && missionIndex == 11) {
				GameHelper.ticks = 0;
				creditIndex++;
			} else if (Game.gameType == 0 && Game.player.weaponType != -2) {
				// checkHighScore runs after the next screen is set, so a score that places opens
				// name entry instead; a finished mission then moves the index on, up to 11.
				GameHelper.state = 24;
				Game.selectedItem = 8;
				if (Game.missionCompleted && missionIndex == 11) {
					checkHighScore(Game.score, Game.gameType);
				}
				if (Game.missionCompleted) {
					missionIndex = Math.min(missionIndex + 1, 11);
				}
			} else {
				GameHelper.state = 100;
				if (Game.missionCompleted) {
					checkHighScore(Game.score, Game.gameType);
				}
			}
		}
		GameHelper.lastKey = 0;
	}
}
