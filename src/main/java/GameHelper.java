/*
 * Shared static services for a MIDP game: screen metrics, a 466-byte settings record kept in a
 * record store, text tables, soft-key commands, a 20-slot image cache, MIDI players, a
 * growing-circle screen transition, drawing helpers, random numbers and vibration. init must run
 * before the rest: it stores the screen size, loads the record from storage, then builds the
 * commands from the command_labels text set and reads the player name from the record. All text
 * lookups share one textLines array, so getText answers from whichever set loadText filled last.
 * Record bytes 6 and 7 gate sound and vibration: a zero byte allows each.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameHelper {

	public static Font font	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	
	private static Random random = new Random();
	
	public static int screenWidth;
	public static int screenHeight;
	public static int viewHeight;
	
	public static GameCanvas listener;
	
	public static int counter;
	
	public static int state;
	
	public static byte[] record;
	
	public static int ticks;
	public static int scrollIndex;
	public static int lastKey;
	
	public static Command backCommand;
	public static Command exitCommand;
	public static Command selectCommand;
	public static Command okCommand;
	public static Command resumeCommand;
	public static Command menuCommand;
	public static Command emptyCommand = new Command("", Command.BACK, 2);
	public static Command[] softKeys;

	public static final void init(int width, int height, GameCanvas listener) {
		GameHelper.screenWidth = width;
		GameHelper.screenHeight = height;
		
		// Leaves a 17-pixel band below the play view.
		viewHeight = screenHeight - 17;
		
		GameHelper.listener = listener;
		
		// Stays all zero if nothing is stored, which leaves sound and vibration enabled and the
		// name field empty.
		record = new byte[466];
		// Must run before readString and the sound or vibration checks, which read record.
		loadRecord();
		
		// getText indices 0 to 5 below refer to this set, so the loadText call must come first.
		loadText("command_labels.txt");
		backCommand = new Command(getText(0), Command.BACK, 2);
		exitCommand = new Command(getText(1), Command.BACK, 2);
		selectCommand = new Command(getText(2), Command.SCREEN, 1);
		okCommand = new Command(getText(3), Command.SCREEN, 1);
		menuCommand = new Command(getText(4), Command.SCREEN, 1);
		resumeCommand = new Command(getText(5), Command.SCREEN, 1);
		
		// Bytes 8 to 18 hold the name as a 2-byte length followed by modified UTF-8, as written by
		// storeString.
		GameMenu.playerName = readString(8, 11).trim();
		// An empty or unreadable name, or one longer than 3 characters, is replaced by entry 4 of
		// the high_scores set. This reload leaves textLines holding that set after init.
		if (GameMenu.playerName.length() == 0 || GameMenu.playerName.length() > 3) {
			loadText("high_scores.txt");
			GameMenu.playerName = getText(4);
		}
	}
	
	/**
	 * Reads a writeUTF-encoded string from the record window of the given length. A length prefix
	 * that runs past the window, or bad encoding, makes readUTF throw, and "" is returned instead.
	 */
	public static final String readString(int offset, int length) {
		String result = "";
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record, offset, length));
		try {
			result = dis.readUTF();
			dis.close();
		} catch (Exception ex) {}
		
		return result;
	}
	
	/**
	 * Writes a 2-byte length plus the modified UTF-8 bytes at offset. The caller must keep offset
	 * + 2 + encoded length within the 466-byte record, or arraycopy throws out of this method.
	 * Nothing is persisted until saveSettings runs.
	 */
	public static final void storeString(String s, int offset) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(s);
			dos.close();
		} catch (Exception ex) {}
		
		byte[] encodedData = baos.toByteArray();
		
		System.arraycopy(encodedData, 0, record, offset, encodedData.length);
	}
	
	/**
	 * Stores the pair in reverse order: b lands in slot 0 and a in slot 1. The array is created
	 * once and reused.
	 */
	public static final void setCommands(Command a, Command b) {
		if (softKeys == null) {
			softKeys = new Command[2];
		}
		softKeys[0] = b;
		softKeys[1] = a;
	}
	
	// mobile java game - images cache
	private static Image[] imageCache;
	/**
	 * Id of the image held in the slot with the same index; meaningful only where imageCache is
	 * non-null.
	 */
	private static int[] imageKeys;
	/**
	 * Calls since the slot was last hit or filled, capped at 65000; larger means older.
	 */
	private static int[] imageAges;
	
	private static final int IMAGE_CACHE_SIZE = 20;
	private static final int IMAGE_MIN_FREE   = 20000;
	
	/**
	 * поиск (загрузка) картинок по ID
	 */
	public static final Image getImage(int id) {
		// On a hit, eldest ends up as that slot's index; otherwise it stays 0. Every call ages all
		// slots by one, including the hit, which goes from 0 to 1.
		int freeSlot = 0; // индекс свободной ячейки
		int eldest = 0; // найденная или самая старая картинка
		
		// инициализация
		if (imageCache == null) {
			imageCache = new Image[IMAGE_CACHE_SIZE];
			imageKeys = new int[IMAGE_CACHE_SIZE];
			imageAges = new int[IMAGE_CACHE_SIZE];
		}
		
		// старние картинки
		for (int i = 0; i < IMAGE_CACHE_SIZE; ++i) {
			// если мы нашли картинку с этим ID, сбрасываем её счётчик
			if (imageKeys[i] == id && imageCache[i] != null) {
				imageAges[i] = 0;
				eldest = i;
			}

			if (imageAges[i] < 65000) {
				imageAges[i]++;
			}
		}
		
		// A key match alone isn't enough: an evicted slot keeps its id but its image is null.
		if (imageKeys[eldest] == id && imageCache[eldest] != null) {
			return imageCache[eldest];
		}
		
		// загрузим данную картинку
		Image newImage = null;
		try {
			// Failure is swallowed so the eviction loop below can retry after freeing memory.
			newImage = Application.loadImage(id);
		}
		catch (Exception ex) {}
		
		// память не хватает, удаляем самые старые картинки и пробуем снова
		if ((Runtime.getRuntime().freeMemory() < IMAGE_MIN_FREE) || newImage == null) {
			System.gc();
			Thread.yield();

			boolean found = true;
			// Each pass evicts the oldest remaining image and collects garbage, retrying the load
			// if it still failed. It stops once free memory is at least 20000 bytes and an image
			// is loaded, or when the cache is empty. The image may therefore still be null.
			while (found && ((Runtime.getRuntime().freeMemory() < IMAGE_MIN_FREE) || newImage == null)) {
				found = false;
				for (int i = 0; i < IMAGE_CACHE_SIZE; ++i) {
					if (imageCache[i] != null) {
						if (!found || imageAges[eldest] < imageAges[i]) {
							eldest = i;
							found = true;
						}
					}
				}

				if (found) {
					imageCache[eldest] = null;
					System.gc();
					Thread.yield();

					if (newImage == null) {
						try {
							newImage = Application.loadImage(id);
						}
						catch (Exception ex) {}
					}
				}
			}
		}		
		// поиск пустой ячейки; when every slot holds an image, the oldest one gives up its slot
		for (int i = 0; i < IMAGE_CACHE_SIZE && imageCache[freeSlot] != null; ++i) {
			// The scan runs only while freeSlot points at a filled slot. If slot 0 is empty it is
			// used at once; otherwise the first empty slot found ends the scan, and until then
			// freeSlot moves to any older slot.
			if (imageCache[i] == null || imageAges[i] > imageAges[freeSlot]) {
				freeSlot = i;
			}
		}
		// помещаем в кэш
		imageCache[freeSlot] = newImage;
		// A null image is cached too. The next call for this id misses because of the null check
		// and tries loading again.
		imageKeys[freeSlot] = id;
		imageAges[freeSlot] = 0;
		
		return imageCache[freeSlot];
	}

	/**
	 * очистка кэша
	 */
	public static final void clearImageCache() {
		// Also drops images still held by callers' references only from the cache, not from those
		// callers.
		for (int i = 0; i < imageCache.length; ++i) {
			imageCache[i] = null;
		}
		System.gc();
	}

	public static final byte[] loadBytes(String filename) {
		try {
			return Application.loadResource(filename);
		}
		catch (Exception ex) {}
		
		return null;
	}

	private static String[] textLines;
	
	public static final void loadText(String filename) {
		// Strips the 4-character extension, so "mission3.txt" gives the category "mission3". An
		// unknown category leaves textLines unchanged.
		String category = filename.substring(0, filename.length() - ".txt".length());
		if (category.equals("about")) {
			textLines = new String[] {
				"关于", 
				"(C) Example Games 2004 版权所有. 终结者是StudioCanal Image S.A. f/k/a Canal+ D.A. 的一个商标.\n客服电话\n000-00000000\n客服EMAIL:\nsupport\n@mail.example"
			};
		}
		else if (category.equals("choose_mission")) {
			textLines = new String[] {
				"任务", 
				"完成",
				"未完成",
				"成绩"
			};
		}
		else if (category.equals("command_labels")) {
			textLines = new String[] {
				"返回", 
				"退出",
				"选择",
				"确定",
				"暂停",
				"继续"
			};
		}
		else if (category.equals("credits")) {
			textLines = new String[] {
				"制作人员",
				"程序员:\nAlex Stone\n\n美工:\nBen Carter\nChris Dale\nDan Evans\nEli Foster\n\n设计师:\nFay Green\n\n技术作者:\nGus Hill\n\n测试员:\nHal Irving\nIvy James\nJon Kent\n\n产品经理:\nKay Lowe\n\n制作人:\nAlex Stone"
			};
		}
		else if (category.equals("game_messages")) {
			textLines = new String[] {
				"时间",	// 0
				"成绩", // 1
				"游戏结束", // 2
				"任务完成", // 3
				"加载", // 4
				"总量",	// 5
				"火箭", // 6
				"发射", // 7
				"武器", // 8
				"爬行", // 9
				"继续",	// 10 
				"声音",	// 11 
				"振动", // 12
				"主菜单", // 13
				"开", // 14
				"关", // 15
				"退出", // 16
				"取消", // 17
				"声音开", // 18
				"声音关", // 19
				"武器库", // 20
				"增加血槽", // 21
				"装备盔甲", // 22
				"装备激光枪", // 23
				"装备来福枪", // 24
				"装备加农炮", // 25
				"装备火箭筒" // 26
			};
		}
		else if (category.equals("game_over")) {
			textLines = new String[] {
				"您的生命被终结了.", 
				"成绩",
				"任务成功",
				"摧毁单位",
				"幸存人员",
				"时间奖励",
				"秘密行动奖励",
				"总成绩",
				"芯片恢复",
				"我还会回来的"
			};
		}
		else if (category.equals("high_scores")) {
			textLines = new String[] {
				"棒极了!\n您的排名是 #",
				 " 成绩为 ",
				 ".\n",
				 "按 <M> 编辑:",
				 "玩家"
			};
		}
		else if (category.equals("instructions")) {
			textLines = new String[] {
				"说明", 
				"控制:\n左键或4 - 左移\n右键或6 - 右移\n上键或2 - 上移或前进\n下键或8 - 下移或后退\n确定键或5 - 开火\n1 - 状态清单\n3 - 启动火箭\n7 - 改变武器\n9 - 匍匐/站立\n# - 切换声音开关\n"
			};
		}
		else if (category.equals("menu")) {
			textLines = new String[] {
				"开始",		// 0
				"正常", 	// 1
				"困难", 	// 2
				"终结模式",	// 3
				"成绩",		// 4
				"说明", 	// 5
				"选项",		// 6
				"声音开", 	// 7
				"声音关",	// 8
				"振动开",	// 9
				"振动关",	// 10
				"关于",		// 11
				"制作人员", // 12
				"战役模式",	// 13
				"生存模式",	// 14
				"退出",		// 15
				"取消",		// 16
				"我的成绩",	// 17
				"更改名字",	// 18
				"难度"		// 19
			};
		}
		else if (category.equals("mission")) {
			textLines = new String[] {
				"康纳将军", 
				"里斯",
				"任务 "
			};
		}
		else if (category.indexOf("mission") != -1) {
			// Takes everything after the first 7 characters, so "mission3" yields "3" and text
			// case 3. A name with anything before "mission" fails to parse, is reported, and
			// textLines is left unchanged.
			String missionName = category.substring("mission".length());
			try {
				int missionIndex = Integer.parseInt(missionName);
				
				String missionTitle = "";
				
	         	// An index outside 0 to 11 matches no case and yields a single empty string.
	         	switch(missionIndex) {
	            case 0:
	              missionTitle = "基尔,我们的掩体正在遭受袭击.请协助干掉尽可能多的终结者,不过我需要你快点到掩体外面来.";
	              break;
	            case 1:
	              missionTitle = "里斯,里面的情况已经得到了控制,但我需要你到掩体外面巡逻,并消灭所有的机器.你可以使用被摧毁的机器人所丢弃的武器.祝你好运!";
	              break;
	            case 2:
	              missionTitle = "里斯,另一批终结者正向我们的堡垒方向过来.我已经派出部队去阻止他们,但是要靠你才能让他们停下来!";
	              break;
	            case 3:
	              missionTitle = "坏消息, 基尔. 又有一批终结者朝我们的堡垒方向来了,更糟的是,他们全装备了火箭!不过如果你能够迅速的行动,就可以在他们打到我们之前先干掉他们.";
	              break;
	            case 4:
	              missionTitle = "当你忙于处理最后一批终结者的攻击时,布拉沃破坏了天网制造的大型猎杀坦克.不过虽然它没法移动但还是可以射击.你去帮助布拉沃把它解决掉.记住,你可以爬行进行偷袭,但一旦你开始射击,他们就知道你的位置了.";
	              break;
	            case 5:
	              missionTitle = "里斯,天网一定对于失去了那辆坦克很生气!现在有一架猎杀飞行器正紧追着你!";
	              break;
	            case 6:
	              missionTitle = "基尔,最近的一连串攻击让我觉得天网将要发起更大的袭击.我需要你潜入主机的内部查明它将要干什么.";
	              break;
	            case 7:
	              missionTitle = "干得好!你们已经潜入了主机.现在寻找一些电脑芯片,也许上面可以找到一些天网的计划的蛛丝马迹.";
	              break;              
	            case 8:
	              missionTitle = "里斯,我们需要更多的信息.寻找并恢复更多的计算机芯片.";
	              break;    
	            case 9:
	              missionTitle = "基尔,恢复的信息说明天网已经造出了一台\\时间转移设备\\.是的,一台真正可以工作的时间机器!我想我知道它是用来做什么的.我需要你进一步深入调查!";
	              break;                
	            case 10:
	              missionTitle = "好的.好消息是你已经接近天网的时间机器了;坏消息是你必须穿过终结者的工厂才能到达那里.";
	              break;                  
	            case 11:
	              missionTitle = "基尔, 这就是天网的计划:它已经派遣了一个终结者通过时间机器回到过去,打算在我出生之前杀掉我的母亲,莎拉康纳.我命令你进入时间机器,将自己送回过去,保护我的母亲.我的未来掌握在你的手中了.";
	              break;  
			 }
			 textLines = new String[1];
			 textLines[0] = missionTitle;
			}
			catch (Exception ex) {
				System.out.println("[ERROR] GameHelper.loadText() cannot open file " + category);
			}
		}
	}
	
	/**
	 * Returns null for an index outside the set most recently loaded by loadText.
	 */
	public static final String getText(int index) {
		// Also covers a call before any loadText, when textLines is still null.
		if (index >= 0 && textLines != null && index < textLines.length) {
			return textLines[index];
		}
		
		return null;
	}
	
	// commands
	
	public static Command armoryCommand = new Command("武器库", Command.SCREEN, 1);
	public static Command reviveCommand = new Command("复活", Command.SCREEN, 1);
	public static Command uploadCommand = new Command("上传", Command.BACK, 2);
	public static Command quitCommand = new Command("退出", Command.BACK, 2);
	public static Command continueCommand = new Command("继续", Command.SCREEN, 1);
	public static Command continueAltCommand = new Command("继续", Command.BACK, 2);
	public static Command uploadAltCommand = new Command("上传", Command.SCREEN, 1);
	public static Command nextCommand = new Command("下一步", Command.SCREEN, 1);

	public void update() {}
	
	public void paint(Graphics g) {}
	
	public void handleInput() {}
	
	public void pollInput() {}
	
	public void handleKey(int keyCode) {}
	
	public void handleRelease() {}
	
	public static int transitionRadius;
	/**
	 * Starts a circle of radius 3. Any positive radius makes drawTransition paint it.
	 */
	public static final void startTransition() {
		transitionRadius = 3;
	}
	
	public static final void drawTransition(Graphics g) {		
		if (transitionRadius > 0) {
			g.setColor(0xffffff);
			// Fills a white disc of diameter 2 * radius centred on the screen.
			g.fillArc((screenWidth >> 1) - transitionRadius, (screenHeight >> 1) - transitionRadius, transitionRadius << 1, transitionRadius << 1, 0, 360);
		}
	}
	
	public static final boolean advanceTransition() {
		// Ends once the diameter covers the screen diagonal: (2r)² ≥ w² + h². On a 176×208 screen,
		// w² + h² = 74240. The radius goes 3, 23, …, 143 and 4·143² = 81796, so the eighth call
		// returns true. The radius is then set to -1, which stops drawing.
		if (((transitionRadius * transitionRadius) << 2) >= (screenHeight * screenHeight + screenWidth * screenWidth)) {
			transitionRadius = -1;
			return true;
		}
		else {
			transitionRadius += 20;
			return false;
		}
	}
	
	/**
	 * Draws a width×height region of image starting at (x_src, y_src) by clipping, not by cutting
	 * out a sub-image. The caller's clip is restored at the end.
	 */
	public static final void drawRegion(Graphics g, Image image, int x, int y, int anchor, int x_src, int y_src, int width, int height, int transform) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// RIGHT and BOTTOM shift by size minus one. With x = 100, width 10 and RIGHT, the region
		// covers columns 91 to 100.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width - 1;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height - 1;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		
		// Any non-zero transform mirrors horizontally. Screen column x + c shows source column
		// x_src + width - 1 - c, drawn one 1-pixel-wide clip at a time.
		if (transform != 0) {		
			for (int column = width - 1; column >= 0; --column) {
				g.setClip(x + column, y, 1, height);
				g.drawImage(image, x - x_src - width + 1 + (column << 1), y - y_src, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// clipRect intersects with the current clip, so the region never draws outside it.
			g.clipRect(x, y, width, height);		
			g.drawImage(image, x - x_src, y - y_src, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public static final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int outlineColor, int fillColor) {
		g.setColor(outlineColor);
		// Draws four copies offset by one pixel up, down, left and right, not diagonally, to form
		// the outline.
		for (int i = x - 1; i <= x + 1; ++i) {
			for (int j = y - 1; j <= y + 1; ++j) {
				if ((i == x && j != y) || (i != x && j == y)) {
					g.drawString(s, i, j, anchor);
				}
			}
		}
		// The fill is drawn last so it sits on top of the outline copies.
		g.setColor(fillColor);
		g.drawString(s, x, y, anchor);
	}
	
	public static final int random(int n) {
		// Any n of 0 or less returns 0 without using the generator.
		if (n <= 0) {
			return 0;
		}
		return Math.abs(random.nextInt()) % n;
	}
		
	public static final void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("a", true);
			// Only one record is kept. The last added ID is overwritten, and the store is created
			// on the first save. The store is closed even when the write fails.
			try {
				if (rs.getNumRecords() > 0) {
					rs.setRecord(rs.getNextRecordID() - 1, record, 0, record.length);
				} else {
					rs.addRecord(record, 0, record.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}
	
	private static void loadRecord() {
		try {
			// If the store does not exist yet, this throws and record stays all zero.
			RecordStore rs = RecordStore.openRecordStore("a", false);
			// Reads the most recently added record ID, the same one saveSettings overwrites.
			byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
			rs.closeRecordStore();
			
			// Copies only the overlapping length. A shorter stored record leaves the remaining
			// bytes at their current values, and a longer one is cut to 466.
			for (int i = Math.min(record.length, data.length) - 1; i >= 0; --i) {
				record[i] = data[i];
			}
		} catch (Exception ex) {
		}
	}
	
	
	// mobile java game - sound cache
	private static Player[] players = new Player[9];
	/**
	 * The player last started by startMusic or playSound; other players are not tracked.
	 */
	private static Player currentPlayer;

	/**
	 * Rebuilds one player from resource "<id>.mid" after closing the old one. It only acts when
	 * that slot already has a player, and failures are ignored.
	 */
	public static final void reloadPlayer(int playerID) {
		if (players != null && players[playerID] != null) {
			try {
				players[playerID].close();
				// A fresh player is realized but not prefetched, so a later playSound prefetches
				// it first.
				players[playerID] = Manager.createPlayer(new ByteArrayInputStream(Application.loadResource(playerID + ".mid")), "audio/midi");
				players[playerID].realize();
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Players are closed before the MIDlet is destroyed so their resources are freed first.
	 */
	public static final void shutdown() throws MIDletStateChangeException {
		releasePlayers();
		Application.instance.destroyApp(true);
	}

	public static final void releasePlayers() {
		if (players != null) {
			for (int i = 0; i < players.length; ++i) {
				if (players[i] != null) {
					if (players[i].getState() != Player.CLOSED) {
						players[i].close();
					}
				}
				players[i] = null;
			}
		}
		// After this, the null-checks in reloadPlayer, stopAll and stopPlayer make them do
		// nothing.
		players = null;
	}
	
	public static final void loadPlayers() {
		for (int i = 0; i < players.length; ++i) {
			try {
				// Slots 0 to 8 load "0.mid" to "8.mid". A missing or bad resource leaves that slot
				// as it was, and the other slots still load.
				players[i] = Manager.createPlayer(new ByteArrayInputStream(Application.loadResource(i + ".mid")), "audio/midi");
				players[i].realize();
			}
			catch (Exception ex) {}
		}
	}
	
	public static final void startMusic(int playerID) {
		try {
			// Sound is on only while record byte 6 is zero. A bad id or released players is caught
			// below.
			if (players[playerID] != null && record[6] == 0) {
				Player pc = players[playerID];
			
				if (currentPlayer != null && currentPlayer != pc) {
					// A state above REALIZED means PREFETCHED or STARTED, the states where stop is
					// meaningful.
					if (currentPlayer.getState() > Player.REALIZED) {
						currentPlayer.stop();
					}
				}
				
				currentPlayer = pc;
				pc.start();	
			}
		}
		catch (Exception ex) {}
	}

	public static long lastPlayTime;
	
	public static final void playSound(int playerID) {
		try {
			if (record[6] == 0 && players[playerID] != null) {
				try {
					Player pc = players[playerID];
				
					// A sound is dropped, not queued, while the current player is STARTED.
					if (currentPlayer != null && currentPlayer.getState() > Player.PREFETCHED) {
						return;
					}
						
					long now = System.currentTimeMillis();
					// Limits sounds to one per 200 ms. A call within that window is ignored, and
					// the timestamp is not updated.
					if (lastPlayTime + 200 > now) {
						return;
					}
					lastPlayTime = now;
					
					currentPlayer = pc;
					pc.prefetch();
					pc.start();	
				}
				catch (Exception ex) {
					// A player that fails to prefetch or start is replaced by a fresh one for the
					// next call, and the current sound is lost.
					reloadPlayer(playerID);
				}
			}
		}
		catch (Exception ex) {}
	}
	
	public static final void stopAll() {
		if (players != null) {
			for (int i = 0; i < players.length; ++i) {
				try {
					// Each player is stopped inside its own try, so one failure doesn't skip the
					// rest.
					if (players[i] != null && players[i].getState() > Player.REALIZED) {
						players[i].stop();
					}
				}
				catch (Exception ex) {}
			}
		}
	}
	
	public static final void stopPlayer(int playerID) {
		if (players != null) {
			try {
				if (players[playerID] != null && players[playerID].getState() > Player.REALIZED) {
					players[playerID].stop();
				}
			}
			catch (Exception ex) {}
		}
	}

	public static final void shakeScreen() {
		System.out.println("startVibration");
		try {
			// The flag is set even when vibration is turned off in the record.
			Game.vibrationEnabled = true;
			// Record byte 7 set to zero allows vibration; the buzz lasts 500 ms.
			if (record[7] == 0) {
				Display.getDisplay(Application.instance).vibrate(500);
			}
		}
		catch (Exception ex) {}
	}

	public static final void stopVibration() {
		try {
			// A duration of 0 stops any vibration in progress.
			Display.getDisplay(Application.instance).vibrate(0);
		}
		catch (Exception ex) {}
	}
}
