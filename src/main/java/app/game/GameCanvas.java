/*
 * Runs the game on an LCDUI Canvas. A thread started by the constructor polls the keys, advances
 * the current mode and repaints, while paint draws whichever overlay or mode screen is active. The
 * constructor reads directory offsets, texts and the sprite piece and frame tables from the main
 * pack. Sprite packs and data sets are then read at those offsets into Vectors, either [image ids,
 * frame ids] or [labels, column layouts, row texts, row values...]. Images are shared through
 * reference counts and are only decoded or dropped when updateImageRefs runs with bit 2. Key
 * events write live key states under keyLock, and each frame copies them to a snapshot that
 * isKeyPressed and advanceCursor read, so input is polled from the loop thread.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Indexes;
import unnamed.Hero;
import unnamed.SplashScreen;
import unnamed.Unit;
import unnamed.Stopwatches;

public final class GameCanvas extends Canvas implements Indexes, Runnable {
	/**
	 * Logo and splash sequence; run creates it once the canvas size is known, mode 0 updates it,
	 * and modes 0 and 66 paint it.
	 */
	private static SplashScreen engine = null;
	public static boolean soundEnabled = true;
	/**
	 * Main pack read once by the constructor: directory offsets, texts, index and counter tables,
	 * piece and frame tables, and an optional screen size.
	 */
	private String resPackPath = "/res.png";
	/**
	 * Image pack; images are stored back to back in id order and located through resOffsets[3].
	 */
	private String imagePackPath = "/resimg.png";
	/**
	 * Sprite pack; the entry for idx sits at resOffsets[4][idx] and holds an image id array
	 * followed by a frame id array.
	 */
	private String uiPackPath = "/resUI.bin";
	/**
	 * Data set pack; the entry for idx sits at resOffsets[1][idx] and is read by loadDataSet.
	 */
	private String dataSetPath = "/resDataSets.bin";
	/**
	 * Decoded images by id; an entry is null until updateImageRefs loads it and becomes null again
	 * when its count drops to zero or below.
	 */
	private Image[] images;
	/**
	 * When false, paint skips the loading screen even while loadProgress is above zero.
	 */
	private boolean showLoading = true;
	private byte[] imageRefCounts; // how many loaded groups use each image
	/**
	 * Directory tables of the main pack: row 1 holds data set offsets, row 3 image offsets, row 4
	 * sprite pack offsets and row 5 one entry per map, of which only the length is used.
	 */
	private int[][] resOffsets;
	/**
	 * Two ints per piece. The first has the image id in the top byte and source x and y plus 2048
	 * in 12 bits each; the second has a transform code in the top byte and width and height in 12
	 * bits each.
	 */
	int[] tileData;
	/**
	 * Read from the main pack; counterAt reads it with a bounds check.
	 */
	private int[] counters;
	private Vector[] bg;
	/**
	 * Frames as int arrays, one entry per piece: piece id in bits 20-30, x offset plus 512 in bits
	 * 10-19, y offset plus 512 in bits 0-9. A negative entry is neither drawn nor measured.
	 */
	private int[][] spriteFrames;
	public short[][][] spriteLayers;
	public int[] spriteDataDic;
	/**
	 * Text blocks, each a '\n'-separated list read with lineAt. loadTexts replaces blocks 0 to 2
	 * from /CH.txt and appends to blocks 3 and 4.
	 */
	public static String[] texts;
	public int[] indexes;
	/**
	 * These are start values only: run and paint overwrite both with the canvas size, and the
	 * constructor may set them from the main pack.
	 */
	public static short screenWidth = 128;
	public static short screenHeight = 128;
	/**
	 * Animation tick, advanced by the loop in modes 100 and 101 and by paint on some screens; it
	 * drives arrow bobbing, portraits and the loading animation.
	 */
	public int frameCount = 0;
	/**
	 * First visible line of a scrolling message panel, and the selected line on the main menu.
	 */
	int menuCursor;
	/**
	 * Number of scroll positions of the message panel; 0 when all its lines fit.
	 */
	private int scrollLines;
	/**
	 * Loading progress: paint shows the loading screen while it is above zero, and -1 ends
	 * loading. As a byte it stays within -128..127.
	 */
	public byte loadProgress;
	private Font font = Font.getFont(0, 0, 8);
	/**
	 * Font height plus two pixels; the line pitch for all text laid out here.
	 */
	public byte lineHeight = ((byte) (this.font.getHeight() + 2));
	/**
	 * Current mode: 0 start screens, 1 music question on the soft keys, 3 menu loading, 66 exit
	 * screen, 100 main menu, 101 in game, 105 notice screen; run and paint both switch on it.
	 */
	private byte gameMode;
	/**
	 * Main menu backdrop, sprite pack 0. Like the other sprite Vectors it holds [image id array,
	 * frame id array] once loaded and is empty before.
	 */
	public Vector menuSprites = new Vector();
	/**
	 * Sprite pack 1: box pieces, scroll arrows and soft key icons.
	 */
	public Vector uiSprites = new Vector();
	/**
	 * Frame 17 holds the digit pieces read by drawNumber and drawCount.
	 */
	public Vector digitSprites = new Vector();
	public Vector hudSprites = new Vector();
	/**
	 * Sprite pack 6, the loading animation shown by paint.
	 */
	private Vector splashItems = new Vector();
	public Vector tileAttrs = new Vector();
	public Vector pages = new Vector();
	public Vector tileTable = new Vector();
	public Vector markerSprites = new Vector();
	private Vector itemSprites = new Vector();
	public Vector popupSprites = new Vector();
	/**
	 * Animation played on the result screen; its frame count decides when that screen may close.
	 */
	public Vector weaponSprites;
	public Vector armorSprites;
	public Vector panelSets;
	public Vector slotSprites;
	public Vector[] layerSets;
	public Vector[] iconSets;
	public Vector dialogSprites;
	public Vector pickupSprites;
	public Vector doorSprites;
	/**
	 * Rows of '^'-separated integers read from data set 8.
	 */
	public static int[][] flagTable;
	public Vector flagVec;
	/**
	 * Image ids from sprite pack 26, one row per frame. [0][0] marks pieces that are reported as
	 * points rather than drawn, [1][0] selects the badge digit set, and rows 2 and 3 hold an image
	 * id to replace followed by its replacements.
	 */
	public static int[][] costTable;
	public Vector hitSprites;
	/**
	 * Game model, created in mode 3 and used by the menu and game modes.
	 */
	public World gameState;
	/**
	 * Ends the main loop after the current frame.
	 */
	private boolean exitRequested;
	/**
	 * Set while the canvas is hidden; the loop then only sleeps.
	 */
	private boolean paused;
	/**
	 * Counts from 10 down to 0 and restarts in mode 105; the prompt is drawn while it is 0 to 4.
	 */
	private int blinkTimer;
	/**
	 * Main menu action waiting to run, taken from levelTable[0]; -1 when none is waiting.
	 */
	private int pendingAction;
	/**
	 * Main menu lines, split from texts[0] by setMode(100); null once a game starts.
	 */
	private static String[] menuLines = null;
	/**
	 * Numbers from the "N:" prefixes of the first three /CH.txt blocks, one column per block. Row
	 * 0 maps main menu lines to action ids and popup frames.
	 */
	static int[][] levelTable = new int[3][];
	/**
	 * Pause screen flag, toggled by key 0 and set when the canvas is hidden.
	 */
	private boolean menuOpen;
	/**
	 * Full-screen text reader; textNeedsRedraw asks paint to draw it once.
	 */
	public boolean textScreenOpen;
	public boolean textNeedsRedraw;
	public boolean optionsOpen;
	/**
	 * Result screen: an intro animation, then the best scores of the current chapter.
	 */
	public boolean resultOpen;
	public static String[] labels = null;
	public Vector hudMain;
	public Vector bannerSprites;
	public Vector labelSprites;
	public Vector[] tileGroups;
	public Vector statusVec;
	public Vector iconSprites;
	public Vector barSprites;
	public Vector charVec;
	/**
	 * Data set 7, held only while the colour table is built.
	 */
	private Vector colorData;
	/**
	 * Lines shown on the loading screen; built when loading starts and dropped when it ends.
	 */
	private String[] loadingTips;
	protected Vector[] textLists;
	// marker that switches text colouring on and off
	private char escapeChar;
	/**
	 * escapeChar as a String, for indexOf checks.
	 */
	private String escapeStr;
	/**
	 * Scratch list of the wrap methods; each call creates and drops it, so they must not run at
	 * the same time.
	 */
	private Vector wrapBuffer;
	/**
	 * Colours chosen by "$0"-"$9" (entries 0 to 9) and "$a"-"$z" (entries 10 to 35) in
	 * drawColoredText.
	 */
	int[] colorTable;
	/**
	 * Lines of the open message panel; paint draws the panel while this is not null.
	 */
	String[] textLines;
	private String[] lastLines;
	/**
	 * Panel size and position, set by showMessage.
	 */
	private short panelWidth;
	private short panelHeight;
	private short panelY;
	private short panelX;
	private byte panelFlags; // panel buttons
	/**
	 * Highlighted line of a choice panel.
	 */
	byte selectedLine;
	/**
	 * Panel layout chosen by showMessage: 1 and 3 centred, 2 full screen, 4 with a speaker tab, 7
	 * without a box.
	 */
	private byte panelType;
	/**
	 * Set by showMessage; while it is false drawLabel stops after the box.
	 */
	private boolean panelVisible;
	/**
	 * Frame ids of the portrait drawn on the panel, or null.
	 */
	public short[] panelFrame;
	/**
	 * When true the portrait goes on the left and the speaker tab on the right; when false the
	 * other way round.
	 */
	boolean rightAligned;
	/**
	 * Result of the last panel: 0 while none, 1 from the confirm button, 2 or 4 from cancel or
	 * close.
	 */
	public int choice;
	/**
	 * Set by showChoice; makes the panel lines selectable and is cleared when the panel closes.
	 */
	private String[] choiceLines;
	/**
	 * When false the loop neither repaints nor waits out the 50 ms frame.
	 */
	public static boolean renderEnabled = true;
	/**
	 * Wrapped lines of the text reader.
	 */
	public String[] optionLines;
	/**
	 * Set while a new game or a save is loading, so updateImageRefs does not reset the progress
	 * display.
	 */
	boolean busy;
	/**
	 * Row of the audio options screen: 0 for sound, 1 for music level.
	 */
	private int optionRow;
	private Graphics paintGraphics;
	private int textMargin;
	/**
	 * Result screen animation step; paint shows frame introTicks / 2, so each frame lasts two
	 * paints.
	 */
	private int introTicks;
	/**
	 * Sprite pieces drawn in the lower corners by drawArrows; -1 hides that side.
	 */
	private int leftIcon;
	private int rightIcon;
	/**
	 * The only background music player; null when stopped.
	 */
	private static Player bgmPlayer;
	/**
	 * Music volume from 0 to 5, each step 20 percent; 0 means music off.
	 */
	private static int musicLevel = 3;
	/**
	 * Whether music should play; resumeMusic reads it when a mode starts.
	 */
	private static boolean musicPlaying = false;
	/**
	 * Number of the /N.mid file played in game.
	 */
	public static byte musicTrack = 0;
	/**
	 * Player for the logo jingle, closed when the logo ends.
	 */
	private Player midiPlayer;
	/**
	 * Guards keyStates between the key event thread and the loop thread.
	 */
	private Object keyLock;
	private byte[] keyStates; // key states written by the key events
	private byte[] prevKeyStates; // key states seen by the current frame

	/**
	 * Reads the main pack, texts, colours and tables, then starts the loop thread. Any exception
	 * while loading is caught here, so the thread is not started if reading fails; full-screen
	 * mode is set either way.
	 */
	public GameCanvas() {
		new Vector();
		this.weaponSprites = new Vector();
		this.armorSprites = new Vector();
		this.panelSets = new Vector();
		this.slotSprites = new Vector();
		new Vector();
		this.layerSets = new Vector[5];
		this.iconSets = new Vector[3];
		new Vector();
		new Vector();
		new Vector();
		this.dialogSprites = new Vector();
		this.pickupSprites = new Vector();
		this.doorSprites = new Vector();
		this.flagVec = new Vector();
		new Vector();
		this.hitSprites = new Vector();
		this.exitRequested = false;
		this.paused = false;
		this.blinkTimer = 10;
		this.pendingAction = -1;
		this.menuOpen = false;
		this.textScreenOpen = false;
		this.textNeedsRedraw = false;
		this.optionsOpen = false;
		this.resultOpen = false;
		this.hudMain = new Vector();
		this.bannerSprites = new Vector();
		this.labelSprites = new Vector();
		this.tileGroups = new Vector[4];
		this.statusVec = new Vector();
		this.iconSprites = new Vector();
		this.barSprites = new Vector();
		this.charVec = new Vector();
		this.colorData = new Vector();
		this.textLists = new Vector[4];
		this.escapeChar = '$';
		this.escapeStr = "$";
		this.wrapBuffer = null;
		// Default colours; later in this constructor they are replaced by the rows of data set 7.
		this.colorTable = new int[] { -1, 16711680, 3537664, 7191807, 15584768, 14834400, 15859696, 16773264,
				58326, 16125696, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760, 1048560,
				1044720, 3840, 15728640, 16711920, 65535 };
		this.textLines = null;
		this.lastLines = null;
		this.panelVisible = false;
		this.panelFrame = null;
		this.rightAligned = true;
		this.choice = 0;
		this.choiceLines = null;
		this.busy = false;
		this.optionRow = 0;
		this.textMargin = 20;
		Runtime.getRuntime();
		this.introTicks = 0;
		this.leftIcon = 5;
		this.rightIcon = 6;

		try {
			// 21 game keys, indexes 0 to 20 as produced by handleKey.
			this.keyStates = new byte[21];
			this.prevKeyStates = new byte[21];
			this.keyLock = new Object();

			InputStream res = getClass().getResourceAsStream(resPackPath);
			DataInputStream file = new DataInputStream(res);

			// high 8 bits = directory count, bit 23 = screen size present
			int pkgHdr = file.readInt();
			boolean hasScreenSize = ((pkgHdr >> 23) & 1) != 0;
			// One int array per directory, each with its own short length prefix.
			this.resOffsets = new int[pkgHdr >> 24][];
			for (int i = 0; i < resOffsets.length; i++) {
				this.resOffsets[i] = ((int[]) readArray(file, 0, 1));
			}
			// One image slot and one reference count per entry of the image directory, all counts
			// starting at zero.
			this.images = new Image[resOffsets[3].length];
			this.imageRefCounts = new byte[this.images.length];
			this.bg = new Vector[resOffsets[4].length];
			for (int i = 0; i < bg.length; i++) {
				this.bg[i] = new Vector();
			}
			for (int i = 0; i < imageRefCounts.length; i++) {
				this.imageRefCounts[i] = 0;
			}
			// Reads and drops a string field.
			file.readUTF();
			// readArray returns null for a zero length, and loadTexts writes into this array, so
			// the pack must hold at least five texts.
			texts = (String[]) readArray(file, 0, 0);
			this.loadTexts();
			this.indexes = (int[]) readArray(file, 0, 1);
			this.counters = (int[]) readArray(file, 0, 1);
			// Reads and drops a short array so the stream reaches the piece table.
			readArray(file, 0, 2);
			// The short is the piece count; with two ints per piece the table is twice as long,
			// and passing that length means no prefix is read for it.
			this.tileData = new int[file.readShort() << 1];
			this.tileData = (int[]) readArray(file, this.tileData.length, 1);

			short frameSetCount = file.readShort();
			this.spriteFrames = new int[frameSetCount][];
			for (int i = 0; i < frameSetCount; i++) {
				this.spriteFrames[i] = ((int[]) readArray(file, 0, 1));
			}

			// Read as a signed byte and moved to 0..255, so at most 255 sprites.
			int spriteCount = file.readByte();
			if (spriteCount < 0) {
				spriteCount += 256;
			}

			this.spriteDataDic = new int[spriteCount];
			this.spriteLayers = new short[spriteCount][][];
			for (int i = 0; i < spriteCount; i++) {
				this.spriteDataDic[i] = file.readInt();
				short layerCount = file.readByte();
				if (layerCount < 0) {
					layerCount += 256;
				}
				this.spriteLayers[i] = new short[layerCount][];
				for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {
					this.spriteLayers[i][layerIdx] = ((short[]) readArray(file, 0, 2));
				}
			}
			// The block is present only when header bit 23 is set; run and paint later replace the
			// values read here.
			if (hasScreenSize) {
				file.readByte();
				screenWidth = file.readShort();
				screenHeight = file.readShort();
				byte extraCount = file.readByte();
				if (extraCount > 0) {
					// Reads and drops extraCount pairs of bytes.
					readArray(file, extraCount << 1, 3);
				}
			}
			file.close();
			// From here on data sets are located through resOffsets[1], which is now filled.
			this.loadDataSet(2, this.bannerSprites);
			this.bannerSprites.size();
			this.loadDataSet(3, this.labelSprites);
			for (int i = 0; i < this.tileGroups.length; i++) {
				this.tileGroups[i] = new Vector();
				// Data sets 9 to 12 fill the four tile groups.
				this.loadDataSet(i + 9, this.tileGroups[i]);
			}
			this.loadDataSet(1, this.iconSprites);
			this.loadDataSet(5, this.barSprites);
			this.loadDataSet(7, this.colorData);
			// loadDataSet stores two header elements and then a text array and a value array per
			// row, so (size - 2) / 2 is the row count.
			int colorCount = (this.colorData.size() - 2) / 2;
			this.colorTable = new int[colorCount];
			String[] temp = { "" };
			for (int i = 0; i < colorCount; i++) {
				readTileAttr(this.colorData, i, 0, 0, temp, false);
				// Column 0 of each row is parsed as hexadecimal RGB; "FF0000" gives 16711680.
				this.colorTable[i] = Integer.parseInt(temp[0], 16);
			}
			this.colorData.removeAllElements();
			this.colorData = null;
			// Only reference counts are raised here; those images are decoded on the next
			// updateImageRefs call with bit 2.
			this.loadSpritePack(26, this.flagVec, false);
			int costCount = getSpriteLength(this.flagVec);
			GameCanvas.costTable = new int[costCount][];
			for (int i = 0; i < costCount; i++) {
				// One entry per piece of frame i, holding that piece's image id.
				GameCanvas.costTable[i] = new int[getSpriteFrameCount(this.flagVec, i)];
				for (int j = 0; j < GameCanvas.costTable[i].length; j++)
					GameCanvas.costTable[i][j] = this.getSpriteFrameTypeAt(this.flagVec, i, j);
			}
			Vector vec = new Vector();
			this.loadDataSet(8, vec);
			int flagCount = (vec.size() - 2) / 2;
			GameCanvas.flagTable = new int[flagCount][];
			temp[0] = "";
			for (int i = 0; i < flagCount; i++) {
				readTileAttr(vec, i, 0, 0, temp, false);
				// temp is reused as the output slot on the next row, which works because the split
				// always returns at least one element. "3^10^-2" becomes {3, 10, -2}.
				temp = GameCanvas.splitByChar(temp[0], '^');
				GameCanvas.flagTable[i] = new int[temp.length];

				for (int j = 0; j < temp.length; j++) {
					GameCanvas.flagTable[i][j] = Integer.parseInt(temp[j]);
				}
			}
			vec.removeAllElements();
			// The loop thread starts only after every table above is loaded.
			new Thread(this).start();
		} catch (Exception e) {
		}
		this.setFullScreenMode(true);
	}

	/** Reads the five text blocks of /CH.txt, one per line, '|' standing for a line break. */
	private void loadTexts() {
		try {
			InputStream res = this.getClass().getResourceAsStream("/CH.txt");
			InputStreamReader jsrReader = new InputStreamReader(res, "UTF-8");

			// Blocks in file order go to texts 0, 1, 2, 4 and 3.
			int[] order = { 0, 1, 2, 4, 3 };
			int j = 0;
			while (j < order.length) {
				String content = "";
				char chat = ' ';
				while (true) {
					if (chat == '\n') {
						switch (j) {
						case 0:
						case 1:
						case 2:
							// The first three blocks replace their texts and fill levelTable
							// columns 0 to 2.
							texts[order[j]] = parseTextBlock(content, levelTable, j);
							break;
						case 3:
						case 4:
							// The last two blocks are appended to the text read from the main
							// pack.
							texts[order[j]] = texts[order[j]] + content;
							break;
						default:
							break;
						}
						j++;
						break;
					}
					if ((chat = (char) jsrReader.read()) == (char) -1) {
						chat = '\n'; // the end of the file ends the last block
					} else if (chat != '\r' && chat != '\n') {
						if (chat == '|') {
							content += '\n';
							chat = '|';
							continue;
						}
						content += chat;
					}
				}
			}
			res.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits a block into lines, strips an "N:" prefix from each line and stores N in IM[col]. A
	 * line without a prefix, or with ':' first, stores its own index instead. "5:Play\nHelp" gives
	 * IM[col] = {5, 1} and returns "Play\nHelp" after trim.
	 */
	private String parseTextBlock(String raw, int[][] IM, int col) {
		String[] lines = GameCanvas.splitByChar(raw, '\n');
		IM[col] = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			int divPoint = lines[i].indexOf(":");
			if (divPoint > 0) {
				// A prefix that is not a number makes parseInt throw NumberFormatException, which
				// passes out of loadTexts because it only catches IOException.
				IM[col][i] = Integer.parseInt(lines[i].substring(0, divPoint));
				lines[i] = lines[i].substring(divPoint + 1);
			} else {
				IM[col][i] = i;
			}
		}
		String result = "";
		for (int i = 0; i < lines.length; i++) {
			result += lines[i];
			result += '\n';
		}
		return result.trim();
	}

	/**
	 * Empties the world's lists and gives back the map's image references without freeing any
	 * image yet (flag 0). It then resets the control flags and drops the map tables so loadMap can
	 * fill them again.
	 */
	public final void clearWorld(World logic) {
		logic.sortedUnits.removeAllElements();
		logic.effects.removeAllElements();
		logic.units.removeAllElements();
		logic.projectiles.removeAllElements();
		logic.drops.removeAllElements();
		this.updateImageRefs(logic.mapImageIds, 0, null, false);
		this.gameState.ticks = 999;
		this.gameState.actionType = 0;
		World.pendingActions = 0;
		this.gameState.autoMode = false;
		World.inputLocked = false;
		this.gameState.moveMode = -1;
		this.gameState.canMoveH = true;
		this.gameState.canMoveV = true;
		this.gameState.canAct = true;
		this.gameState.canMove = true;
		logic.mapImageIds = null;
		logic.tileParams = null;
		logic.bitMasks = null;
		World.tileTypes = null;
		logic.scripts = null;
		logic.commands = null;
		logic.tileLayers = null;
	}

	/**
	 * Reads the header of /resmap<idx>.bin, stepping over the same fields loadMap reads, and
	 * returns the last short plus one. Returns -1 for an index outside resOffsets[5] and 0 when
	 * reading fails. As a side effect it leaves the header bytes in logic.tileParams.
	 */
	public final int getMapCount(int idx, World logic) {
		if (this.resOffsets[5] != null && idx >= 0 && idx < this.resOffsets[5].length) {
			int mapNum = 0;
			String path = "/resmap".concat(Integer.toString(idx)).concat(".bin");
			InputStream res = this.getClass().getResourceAsStream(path);
			DataInputStream file = new DataInputStream(res);
			try {
				file.readUTF();
				// Reads and drops image ids, texts and commands to reach the fixed-size fields.
				readArray(file, 0, 2);
				readArray(file, 0, 0);
				readArray(file, 0, 1);
				logic.tileParams = new byte[12];
				file.readFully(logic.tileParams);
				readArray(file, 5, 1);
				short cgCount;
				if ((cgCount = file.readShort()) > 0) {
					readArray(file, cgCount << 1, 2);
				}
				for (int i = 0; i < 2; i++) {
					// Skips the two sprite id lists, each a short count followed by that many
					// bytes.
					file.readFully(new byte[file.readShort()]);
				}
				mapNum = file.readShort() + 1;
				file.close();
				return mapNum;
			} catch (Exception e) {
			}
			return mapNum;
		}
		return -1;
	}

	/**
	 * Clears the world, reads /resmap<idx>.bin into it and loads the map's images. Returns true
	 * for any index inside resOffsets[5], even if reading stops early; fields after the failing
	 * one keep the nulls set by clearWorld.
	 */
	public final boolean loadMap(int idx, World logic) {
		this.clearWorld(logic);
		if (this.resOffsets[5] != null && idx >= 0 && idx < this.resOffsets[5].length) {
			String path = "/resmap".concat(Integer.toString(idx)).concat(".bin");
			InputStream res = this.getClass().getResourceAsStream(path);
			DataInputStream file = new DataInputStream(res);
			try {
				try {
					file.readUTF();
					// Image ids this map needs; their counts are raised once the file has been
					// read.
					logic.mapImageIds = (short[]) readArray(file, 0, 2);
					String[] mapTexts = (String[]) readArray(file, 0, 0);
					int[] mapCommands = (int[]) readArray(file, 0, 1);
					logic.tileParams = new byte[12];
					file.readFully(logic.tileParams);
					logic.bitMasks = (int[]) readArray(file, 5, 1);
					short cgCount;
					if ((cgCount = file.readShort()) > 0) {
						// cgCount pairs of shorts.
						World.tileTypes = (short[]) readArray(file, cgCount << 1, 2);
						// repack every second entry into the runtime tile type layout
						for (int i = 1; i < World.tileTypes.length; i += 2) {
							// In each odd entry bits 0-3 keep their place, while bits 4-9 and bits
							// 10-15 hold values stored plus 31.
							short height = (short) (World.tileTypes[i] & 0xF);
							// Example: bits 0-3 = 5, bits 10-15 = 34 and bits 4-9 = 33 give price
							// 3 and the entry 5 | 1<<13 | 3<<8 | 2<<4 = 8997.
							int price = (World.tileTypes[i] >> 10 & 0x3F) - 31;
							if (price != 0) {
								if (price == -31) {
									// A stored field of 0 (price -31) sets only bit 14.
									height |= (price + 32) << 14;
								} else if (price < 0) {
									// Negative values set bits 12 and 13 and store their absolute
									// value in bits 8 and up; positive values set only bit 13.
									height = (short) (height | (1 << 12) | (1 << 13)
											| (Math.abs((World.tileTypes[i] >> 10 & 0x3F) - 31) << 8)
											| (((World.tileTypes[i] >> 4 & 0x3F) - 31) << 4));
								} else {
									height = (short) (height | (1 << 13)
											| (Math.abs((World.tileTypes[i] >> 10 & 0x3F) - 31) << 8)
											| (((World.tileTypes[i] >> 4 & 0x3F) - 31) << 4));
								}
							}
							World.tileTypes[i] = height;
						}
					}
					for (int i = 0; i < 2; i++) {
						short itemNum = file.readShort();
						logic.spriteIds[i] = new short[itemNum];
						for (int j = 0; j < itemNum; j++) {
							// Sprite ids are single bytes read as 0..255.
							short itemId = file.readByte();
							if (itemId < 0) {
								itemId += 256;
							}
							logic.spriteIds[i][j] = itemId;
						}
					}
					this.gameState.player.bytes[Unit.HP_THRESHOLD] = 0;
					short scriptCount = file.readShort();
					// Slot 0 holds the map's own texts and commands; the scriptCount scripts
					// follow from slot 1.
					logic.scripts = new String[scriptCount + 1][];
					logic.commands = new int[scriptCount + 1][];
					logic.scripts[0] = mapTexts;
					logic.commands[0] = mapCommands;
					for (int i = 0; i < scriptCount; i++) {
						logic.scripts[i + 1] = (String[]) readArray(file, 0, 0);
						logic.commands[i + 1] = (int[]) readArray(file, 0, 1);
					}
					// Both counts are signed bytes.
					byte length = file.readByte();
					byte width = file.readByte();
					// One row per width step, each an int array of length entries.
					logic.tileLayers = new int[width][];
					for (int i = 0; i < width; i++) {
						logic.tileLayers[i] = (int[]) readArray(file, length, 1);
					}
					// Map size in pixels: each axis adds one step per column and one per row from
					// tileParams 6 to 9. With 10 columns, 8 rows and steps 16, 0, 12, 0 the map is
					// 160 by 96.
					logic.cameraState[8] = (short) (length * logic.tileParams[6] + width * logic.tileParams[9]);
					logic.cameraState[9] = (short) (width * logic.tileParams[8] + length * logic.tileParams[7]);
					logic.cameraState[10] = length;
					logic.cameraState[11] = width;
					// A map smaller than the screen is centred: a 100 pixel wide map on a 128
					// pixel screen starts at x 14 and is 100 wide.
					if (logic.cameraState[8] < screenWidth) {
						logic.viewport[0] = (short) (screenWidth - logic.cameraState[8] >> 1);
						logic.viewport[2] = logic.cameraState[8];
					} else {
						logic.viewport[0] = 0;
						logic.viewport[2] = screenWidth;
					}
					if (logic.cameraState[9] < screenHeight) {
						logic.viewport[1] = (short) (screenHeight - logic.cameraState[9] >> 1);
						logic.viewport[3] = logic.cameraState[9];
					} else {
						logic.viewport[1] = 0;
						logic.viewport[3] = screenHeight;
					}
					// Camera centre within the viewport.
					logic.cameraState[12] = ((short) (logic.viewport[2] >> 1));
					logic.cameraState[13] = ((short) (logic.viewport[3] >> 1));
				} catch (Exception e) {
				}
				file.close();
				// Flag 3 adds this map's references and reconciles at once. clearWorld already
				// took back the previous map's references without freeing, so images both maps use
				// stay loaded and are not decoded again.
				this.updateImageRefs(this.gameState.mapImageIds, 3, null, true);
			} catch (Exception e2) {
			}
			return true;
		}
		return false;
	}

	/** dataType: 0 String, 1 int, 2 short, 3 byte, 4 boolean; a length of 0 or less is read from the stream. */
	public static Object readArray(DataInputStream reader, int length, int dataType) {
		try {
			// A positive length reads exactly that many items with no prefix; otherwise a short
			// prefix gives the count.
			if (length <= 0) {
				length = reader.readShort();
			}
			// An empty array reads back as null, so callers must check for null.
			if (length <= 0) {
				return null;
			}
			switch (dataType) {
				case 0:
					String[] strArray = new String[length];
					for (int i = 0; i < length; i++) {
						strArray[i] = reader.readUTF();
					}
					return strArray;
				case 1:
					int[] intArray = new int[length];
					for (int i = 0; i < length; i++) {
						intArray[i] = reader.readInt();
					}
					return intArray;
				case 2:
					short[] shortArray = new short[length];
					for (int i = 0; i < length; i++) {
						shortArray[i] = reader.readShort();
					}
					return shortArray;
				case 3:
					byte[] byteArray = new byte[length];
					reader.readFully(byteArray);
					return byteArray;
				case 4:
					boolean[] boolArray = new boolean[length];
					for (int i = 0; i < length; i++) {
						boolArray[i] = reader.readBoolean();
					}
					return boolArray;
				default:
					return null;
			}
		} catch (Throwable localError) {
			// IO errors such as EOFException pass out unchecked.
			throw sneakyThrow(localError);
		}
	}

	/**
	 * Writes the prefixed form that readArray reads with length 0: a short count, then the items.
	 * null writes a count of 0, which reads back as null. Lengths above 32767 do not fit the short
	 * prefix.
	 */
	public static void writeArray(DataOutputStream writer, Object array, int dataType) {
		try {
			if (array == null) {
				writer.writeShort(0);
				return;
			}
			switch (dataType) {
				case 0:
					String[] strArray = (String[]) array;
					writer.writeShort(strArray.length);
					for (int i = 0; i < strArray.length; i++) {
						writer.writeUTF(strArray[i]);
					}
					return;
				case 1:
					int[] intArray = (int[]) array;
					writer.writeShort(intArray.length);
					for (int i = 0; i < intArray.length; i++) {
						writer.writeInt(intArray[i]);
					}
					return;
				case 2:
					short[] shortArray = (short[]) array;
					writer.writeShort(shortArray.length);
					for (int i = 0; i < shortArray.length; i++) {
						writer.writeShort(shortArray[i]);
					}
					return;
				case 3:
					byte[] byteArray = (byte[]) array;
					writer.writeShort(byteArray.length);
					writer.write(byteArray);
					return;
				case 4:
					boolean[] boolArray = (boolean[]) array;
					writer.writeShort(boolArray.length);
					for (int i = 0; i < boolArray.length; i++) {
						writer.writeBoolean(boolArray[i]);
					}
					break;
				default:
					break;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads the int array in element 1, the column layout of a data set Vector. Returns true when
	 * the low byte of entry tileId is 0; ids past the end give false.
	 */
	public static boolean isTileWalkable(Vector data, int tileId) {
		int[] walkableData = (int[]) data.elementAt(1);
		if (tileId >= walkableData.length) {
			return false;
		}
		int tileInfo = walkableData[tileId];
		int walkValue = tileInfo & 0xFF;
		return walkValue == 0;
	}

	/**
	 * Reads one column of a data set row. The layout in element 1 packs per column a type in the
	 * low byte (0 means text), the index into the row's array in bits 8-15, a shift in bits 16-23
	 * and a bit count in the top byte. Row r's texts are element 2 + 2r and its values element 3 +
	 * 2r.
	 */
	public static int readTileAttr(Vector data, int row, int column, int y, String[] textOut, boolean flag) {
		if (row < 0) {
			// A row passed as a signed byte is moved to 0..255.
			row += 256;
		}
		int index = (row << 1) + 2;
		// A row or column out of range gives 0 and leaves textOut untouched.
		if (index + 1 >= data.size()) {
			return 0;
		}
		int[] layout = (int[]) data.elementAt(1);
		if (column >= layout.length) {
			return 0;
		}
		int packedInfo = layout[column];
		int width = packedInfo >> 8 & 0xFF;
		int offset = packedInfo >> 16 & 0xFF;
		int bits = packedInfo >>> 24;

		if ((packedInfo & 0xFF) == 0) { // text column
			if (textOut != null) {
				textOut[0] = ((String[]) data.elementAt(index))[width];
			}
			return 0;
		}
		int[] indices = (int[]) data.elementAt(index + 1);
		// The value is shifted right by the offset. 8 and 16 bit fields are then cut to a signed
		// byte or short; other widths are not masked.
		int result = indices[width] >> offset;
		if (bits == 8) {
			// (byte) 255 is -1, so the mask keeps every bit and the result is sign-extended: 0xC8
			// here gives -56.
			result = ((byte) result) & ((byte) ((1 << bits) - 1));
		} else if (bits == 16) {
			result = ((short) result) & ((short) ((1 << bits) - 1));
		}
		return result;
	}

	/** Updates the reference counts of the given images; flag 1 adds, flag 2 then loads or frees images. */
	public final void updateImageRefs(short[] tileIds, int flags, short[] clipRect, boolean showProgress) {
		// Ids outside the image table are ignored; counts are bytes and wrap past 127.
		if (tileIds != null) {
			for (int i = 0; i < tileIds.length; i++) {
				short tileId = tileIds[i];
				if (tileId >= 0 && tileId < this.images.length) {
					// Bit 1 adds a reference; without it the call removes one.
					if ((flags & 1) != 0) {
						this.imageRefCounts[tileId]++;
					} else {
						this.imageRefCounts[tileId]--;
					}
				}
			}
		}

		if ((flags & 2) != 0) {
			int loadCount = 0;

			// Images whose count is zero or less are freed first, before anything new is decoded.
			for (int i = 0; i < this.imageRefCounts.length; i++) {
				if (this.imageRefCounts[i] <= 0) {
					this.images[i] = null;
				} else if (this.images[i] == null) {
					loadCount++;
				}
			}

			if (loadCount > 0) {
				int progressStart = this.loadProgress + 5;
				// The progress display is used only from mode 3 on, only when asked for, and not
				// while busy is set.
				if (this.gameMode >= 3 && showProgress && !this.busy) {
					this.frameCount = 0;
					this.setLoadProgress(progressStart, true);
				}
				int loadedCount = 0;
				InputStream res = null;
				try {
					res = this.getClass().getResourceAsStream(this.imagePackPath);
					DataInputStream dis;
					(dis = new DataInputStream(res)).skipBytes(resOffsets[3][0]);
					int progressCounter = 0;
					for (int i = 0; i < this.imageRefCounts.length; i++) {
						progressCounter++;
						if (this.imageRefCounts[i] > 0 && this.images[i] == null) {
							// Each stored image is an unsigned 16 bit size followed by that many
							// bytes, so an image holds at most 65535 bytes.
							int imgSize = dis.readShort();
							if (imgSize < 0) {
								imgSize += 65536;
							}
							byte[] imgData = new byte[imgSize];
							dis.readFully(imgData);
							this.images[i] = Image.createImage(imgData, 0, imgSize);
							progressCounter = 0;
							loadedCount++;
						} else if (i + 1 < this.imageRefCounts.length) {
							// A decoded image's bytes have been read in full, so no skip follows
							// it; each directory gap must equal 2 plus the stored size for the
							// stream to stay aligned.
							dis.skipBytes(this.resOffsets[3][(i + 1)] - this.resOffsets[3][i]);
						}
						// progressCounter restarts at 0 after each decode, so progress updates
						// after every decoded image and after every tenth skipped one.
						if (this.gameMode >= 3 && showProgress && progressCounter % 10 == 0) {
							// Progress runs from the start value to 90 in step with decoded
							// images: start 25, 4 to decode and 2 done give 25 + 65 * 2 / 4 = 57.
							int progress = progressStart + (90 - progressStart) * loadedCount / loadCount;
							this.setLoadProgress(progress, true);
						}
					}
					if (this.loadProgress >= 0 && !this.busy) {
						this.setLoadProgress(90, true);
					}
					dis.close();
					return;
				} catch (Exception e) {
					// After a read error the images decoded so far stay loaded; the rest stay null
					// until a later call.
					try {
						res.close();
					} catch (Exception e2) {
					}
					return;
				}
			}
			return;
		}
	}

	/** Returns a copy with every pixel except transparentColor made half transparent. */
	public static Image tintImage(Image sourceImage, int reserved, int transparentColor) {
		// The copy is built from an ARGB buffer of the source's size.
		int imgH = sourceImage.getWidth();
		int imgV = sourceImage.getHeight();
		int[] pixelBuff = new int[imgH * imgV];
		sourceImage.getRGB(pixelBuff, 0, imgH, 0, 0, imgH, imgV);
		for (int i = 0; i < pixelBuff.length; i++) {
			// getRGB returns ARGB, so transparentColor must include its alpha byte, for example
			// 0xFFFF00FF for opaque magenta.
			if (pixelBuff[i] != transparentColor) {
				pixelBuff[i] &= 0xFFFFFF;
				// Alpha 120 of 255, about 47 percent: 0xFF336699 becomes 0x78336699.
				pixelBuff[i] |= 120 << 24;
			} else {
				pixelBuff[i] = 0;
			}
		}
		return Image.createRGBImage(pixelBuff, imgH, imgV, true);
	}

	/** Releases the images used by the group and empties it. */
	public final void releaseVectorPool(Vector group) {
		if (group.size() > 0) {
			// Element 0 holds the image ids from loadSpritePack. Flag 0 only lowers the counts;
			// the images are freed by the next call with bit 2.
			this.updateImageRefs((short[]) group.elementAt(0), 0, null, false);
		}
		group.removeAllElements();
	}

	/**
	 * Fills bg with [image ids, frame ids] read at resOffsets[4][idx] and adds one reference per
	 * image id. With fullLoad the images are decoded at once; otherwise they are only counted
	 * until a later updateImageRefs with bit 2. Returns true even when reading fails, leaving bg
	 * with what was read.
	 */
	public final boolean loadSpritePack(int idx, Vector bg, boolean fullLoad) {
		// Gives back the references of whatever bg held before, so reloading a pack does not count
		// its images twice.
		releaseVectorPool(bg);
		String path = this.uiPackPath;
		InputStream res = this.getClass().getResourceAsStream(path);
		DataInputStream file = new DataInputStream(res);
		short[] dataTile = null;
		try {
			try {
				file.skip(this.resOffsets[4][idx]);
				dataTile = (short[]) readArray(file, 0, 2);
				short[] frames = (short[]) readArray(file, 0, 2);
				bg.addElement(dataTile);
				bg.addElement(frames);
			} catch (Exception e) {
			}
			file.close();
			// dataTile stays null when reading fails, and then only the reconcile step of flag 3
			// runs.
			updateImageRefs(dataTile, fullLoad ? 3 : 1, null, false);
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Reads data set idx into bg as [labels, column layouts, row 0 texts, row 0 values, row 1
	 * texts, ...]. readTileAttr and the (size - 2) / 2 row count rely on this order. Unlike
	 * loadSpritePack it takes no image references.
	 */
	public final boolean loadDataSet(int idx, Vector bg) {
		bg.removeAllElements();
		String path = this.dataSetPath;
		InputStream res = this.getClass().getResourceAsStream(path);
		DataInputStream file = new DataInputStream(res);
		try {
			try {
				file.skip(this.resOffsets[1][idx]);
				short len = file.readShort();
				// Number of rows; each row has rowTextCount strings and rowValueCount ints, read
				// after the labels and layouts.
				short swLen = file.readShort();
				String[] labels = (String[]) readArray(file, len, 0);
				int[] refs = (int[]) readArray(file, len, 1);
				bg.addElement(labels);
				bg.addElement(refs);
				short rowTextCount = file.readShort();
				short rowValueCount = file.readShort();
				for (int i = 0; i < swLen; i++) {
					String[] rowTexts = new String[rowTextCount];
					for (int j = 0; j < rowTextCount; j++) {
						rowTexts[j] = file.readUTF();
					}
					bg.addElement(rowTexts);
					int[] rowValues = new int[rowValueCount];
					for (int j = 0; j < rowValueCount; j++) {
						rowValues[j] = file.readInt();
					}
					bg.addElement(rowValues);
				}
			} catch (Exception e) {
			}
			file.close();
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Draws frame index of a sprite without mirroring.
	 */
	public final void drawTiles(Graphics graph, short[] tiles, int x, int y, int index, int part,
			short[] clip, boolean swapEquipment) {
		drawTilesWithFlags(graph, tiles, x, y, index, part, clip, false, false, swapEquipment);
	}

	/** Draws one frame of a sprite; part selects a single piece (negative draws all of them). */
	public final void drawTilesWithFlags(Graphics graph, short[] tiles, int x, int y, int index, int part,
			short[] clip, boolean reservedFlag, boolean mirrored, boolean swapEquipment) {
		// The frame index wraps: index 7 of a 5-frame sprite draws frame 2.
		int[] tileInfo = this.spriteFrames[tiles[index % tiles.length]];
		for (int i = 0; i < tileInfo.length; i++) {
			if (part < 0 || i == part) {
				// Example: piece 5 with x field 500 and y field 520 is drawn 12 pixels left of and
				// 8 pixels below the anchor.
				int blockId = tileInfo[i] >> 20 & 0x7FF;
				int moveX = (tileInfo[i] >> 10 & 0x3FF) - 512;
				int moveY = (tileInfo[i] & 0x3FF) - 512;
				// Mirroring flips the offset here and the transform code below.
				if (mirrored) {
					moveX = -moveX;
				}
				// An entry with the sign bit set is not drawn.
				if (tileInfo[i] >> 20 >= 0) {
					int pieceY = y + moveY;
					int pieceX = x + moveX;
					int spriteIdx = blockId << 1;
					int imgId;
					// Pieces whose image is costTable[0][0] are markers and are not drawn;
					// computeSpriteBoxes reports their positions instead.
					if ((imgId = this.tileData[spriteIdx] >>> 24) >= 0 && imgId != GameCanvas.costTable[0][0]) {
						// equipment pieces take the image of the item currently worn
						if (swapEquipment && this.gameState != null && this.gameState.player != null) {
							if (Hero.reserveSlots != null) {
								if (this.tileData[spriteIdx] >>> 24 == GameCanvas.costTable[2][0]) {
									Hero player = this.gameState.player;
									// The worn item's value picks the replacement image: a value
									// of 12 gives variant 3, so costTable[2][3].
									int variant = player.getItemValue(Hero.reserveSlots[0][0], 2, null) - 10 + 1;
									imgId = GameCanvas.costTable[2][variant];
								} else if (this.tileData[spriteIdx] >>> 24 == GameCanvas.costTable[3][0]) {
									Hero player = this.gameState.player;
									int variant = player.getItemValue(Hero.reserveSlots[0][0], 2, null) - 10 + 1;
									imgId = GameCanvas.costTable[3][variant];
								}
							}
						}
						Image imgSrc = this.images[imgId];
						// The source position is stored plus 2048, so negative values are allowed
						// and are clipped below.
						int srcX = (this.tileData[spriteIdx] >> 12 & 0xFFF) - 2048;
						int srcY = (this.tileData[spriteIdx] & 0xFFF) - 2048;
						int transform = this.tileData[spriteIdx + 1] >>> 24;
						int srcW = this.tileData[spriteIdx + 1] >> 12 & 0xFFF;
						int srcH = this.tileData[spriteIdx + 1] & 0xFFF;
						if (imgSrc != null) {
							if (mirrored) {
								// Each transform code is swapped with its mirrored counterpart: 0
								// with 4, 1 with 6, 2 with 5, 3 with 7.
								switch (transform) {
									case 0:
										transform = 4;
										break;
									case 1:
										transform = 6;
										break;
									case 2:
										transform = 5;
										break;
									case 3:
										transform = 7;
										break;
									case 4:
										transform = 0;
										break;
									case 5:
										transform = 2;
										break;
									case 6:
										transform = 1;
										break;
									case 7:
										transform = 3;
										break;
									default:
										break;
								}
							}
							// The piece is centred on its anchor point.
							int destX = pieceX - (srcW >> 1);
							int destY = pieceY - (srcH >> 1);
							// A mirrored piece that is not square and has an odd width moves one
							// pixel left.
							if (mirrored && srcW != srcH) {
								destX -= srcW % 2 == 0 ? 0 : 1;
							}
							// The clip box starts as the piece's full destination area, before
							// source clipping.
							int clipLeft = destX;
							int clipTop = destY;
							int clipRight = srcW + clipLeft;
							int clipBottom = srcH + clipTop;
							// A negative source start is cut off and the destination shifted by
							// the same amount: srcX -3 with srcW 10 becomes srcX 0, srcW 7 and
							// destX + 3.
							if (srcX < 0) {
								srcW += srcX;
								destX -= srcX;
								srcX = 0;
							}
							if (srcY < 0) {
								srcH += srcY;
								destY -= srcY;
								srcY = 0;
							}
							// A region running past the image edge is shortened; one starting
							// beyond the edge gets a negative size and is not drawn.
							if ((srcX + srcW <= imgSrc.getWidth() || (srcW = imgSrc.getWidth() - srcX) >= 0)
									&& (srcY + srcH <= imgSrc.getHeight() || (srcH = imgSrc.getHeight() - srcY) >= 0)) {
								if (transform != 3 && transform != 1 && transform != 6 && transform != 7
										|| srcW == srcH) {
									// The box is narrowed to clip, given as left, top, right,
									// bottom.
									if (clip != null) {
										if (clipLeft < clip[0]) {
											clipLeft = clip[0];
										}
										if (clipTop < clip[1]) {
											clipTop = clip[1];
										}
										if (clipRight > clip[2]) {
											clipRight = clip[2];
										}
										if (clipBottom > clip[3]) {
											clipBottom = clip[3];
										}
									}
								} else if (clip != null) {
									if (clipLeft < clip[0]) {
										clipLeft = clip[0];
									}
									if (clipTop < clip[1]) {
										clipTop = clip[1];
									}
									if (clipRight > clip[2]) {
										clipRight = clip[2];
									}
									if (clipBottom > clip[3]) {
										clipBottom = clip[3];
									}
								}
								// Nothing is drawn when the box is empty or lies wholly left of or
								// above the screen.
								if (clipRight > clipLeft && clipBottom > clipTop && (clipRight > 0 && clipBottom > 0)) {
									if (transform != 3 && transform != 7 || srcW == srcH) {
										if (transform != 1 && transform != 6 || srcW == srcH) {
											graph.setClip(clipLeft, clipTop, clipRight - clipLeft,
													clipBottom - clipTop);
										} else {
											// Quarter turns of non-square regions swap the clip's
											// size and centre it, since the drawn region is srcH
											// wide and srcW high.
											graph.setClip(clipLeft + (srcW - srcH >> 1),
													clipTop + (srcH - srcW >> 1), srcH, srcW);
										}
									} else {
										graph.setClip(clipLeft + (srcW - srcH >> 1),
												clipTop + (srcH - srcW >> 1), srcH, srcW);
									}
									// rotated regions that are not square are drawn centred
									switch (transform) {
										case 0:
											// Code 0 draws the whole image shifted so the region
											// lands at dest; the clip lets only the region show.
											graph.drawImage(imgSrc, destX - srcX, destY - srcY, 20);
											break;
										case 1:
											// drawRegion takes Sprite transform constants: stored
											// codes 1 to 7 become 6 (ROT270), 3 (ROT180), 5
											// (ROT90), 2 (MIRROR), 1 (MIRROR_ROT180), 7
											// (MIRROR_ROT90) and 4 (MIRROR_ROT270). Anchor 20 is
											// TOP | LEFT.
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 6,
													destX + (srcW - srcH) / 2, destY + (srcH - srcW) / 2, 20);
											break;
										case 2:
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 3, destX, destY, 20);
											break;
										case 3:
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 5,
													destX + (srcW - srcH) / 2, destY + (srcH - srcW) / 2, 20);
											break;
										case 4:
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 2, destX, destY, 20);
											break;
										case 5:
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 1, destX, destY, 20);
											break;
										case 6:
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 7,
													destX + (srcW - srcH >> 1), destY + (srcH - srcW >> 1), 20);
											break;
										case 7:
											graph.drawRegion(imgSrc, srcX, srcY, srcW, srcH, 4,
													destX + (srcW - srcH >> 1), destY + (srcH - srcW >> 1), 20);
											break;
										default:
											break;
									}
									// The clip is reset to the full screen after each piece, so
									// any clip the caller set does not survive this call.
									graph.setClip(0, 0, screenWidth, screenHeight);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws with no clip rectangle.
	 */
	public final void drawVectorSprite(Graphics graph, Vector group, int x, int y, int index, int part) {
		drawVectorSprite(graph, group, x, y, index, part, null);
	}

	public final void drawVectorSprite(Graphics graph, Vector group, int x, int y, int index, int part,
			short[] area) {
		// A pack that is not loaded (fewer than two elements) draws nothing.
		if (group.size() < 2) {
			return;
		}
		drawTiles(graph, (short[]) group.elementAt(1), x, y, index, part, area, false);
	}

	public final void computeSpriteBoxes(Vector images, int groupIdx, short[][] boxes) {
		// Uses the screen centre as the anchor.
		computeSpriteBoxes(images, groupIdx, boxes, screenWidth >> 1, screenHeight >> 1);
	}

	/** Collects the top left corners of every piece whose type is costTable[0][0]. */
	public final void computeSpriteBoxes(Vector images, int groupIdx, short[][] boxes, int x, int y) {
		short[] rect = new short[4];
		short[] tileIds = (short[]) images.elementAt(1);
		// Pieces are counted first so the result can be sized at two shorts per marker piece.
		int tileInfoLen = this.spriteFrames[tileIds[groupIdx] & 0x7FFFFFFF].length;
		int matchCount = 0;
		for (int i = 0; i < tileInfoLen; i++) {
			if (getSpriteFrameTypeAt(images, groupIdx, i) == GameCanvas.costTable[0][0]) {
				matchCount++;
			}
		}
		// The result goes in boxes[0] as x0, y0, x1, y1 and so on. groupIdx is not wrapped here,
		// so it must be a valid frame index.
		boxes[0] = new short[matchCount << 1];
		int boxIdx = 0;
		for (int i = 0; i < tileInfoLen; i++) {
			if (getSpriteFrameTypeAt(images, groupIdx, i) == GameCanvas.costTable[0][0]) {
				// With a single piece index the bounds are that piece's box; only its top left
				// corner is kept.
				computeFrameBounds(x, y, images, groupIdx, rect, i);
				boxes[0][(boxIdx << 1)] = rect[0];
				boxes[0][(boxIdx << 1) + 1] = rect[1];
				boxIdx++;
			}
		}
	}

	/**
	 * Number of pieces in frame i of the group, or -1 when the group is not loaded.
	 */
	public final int getSpriteFrameCount(Vector group, int i) {
		if (group.size() < 2) {
			return -1;
		}
		return getFrameVariants((short[]) group.elementAt(1), i);
	}

	public final int getFrameVariants(short[] tiles, int index) {
		// Number of pieces in frame tiles[index].
		return this.spriteFrames[tiles[index]].length;
	}

	/**
	 * Number of frames in the group, 0 when it is not loaded.
	 */
	public static int getSpriteLength(Vector group) {
		if (group.size() < 2) {
			return 0;
		}
		return ((short[]) group.elementAt(1)).length;
	}

	/**
	 * Image id of one piece of a frame; -1 for an unloaded group or piece -1.
	 */
	public final int getSpriteFrameTypeAt(Vector group, int frame, int piece) {
		if (group.size() >= 2 && piece != -1) {
			return frameTypeOf((short[]) group.elementAt(1), frame, piece);
		}
		return -1;
	}

	public final int frameTypeOf(short[] idx, int idx1, int idx2) {
		int[] tileInfo = this.spriteFrames[idx[idx1]];
		// Takes the piece id from bits 20-30 of the frame entry, then the top byte of that piece's
		// first int.
		return this.tileData[(tileInfo[idx2] >> 20 & 0x7FF) << 1] >>> 24;
	}

	/**
	 * Box of the first piece of the frame (position 0), with the frame index wrapped by the frame
	 * count; tileId is not read.
	 */
	public final void computeBounds(int x, int y, Vector images, int groupIdx, short[] bound, int tileId) {
		if (images.size() < 2) {
			return;
		}
		short[] tiles = (short[]) images.elementAt(1);
		computeUnionBox(x, y, tiles[groupIdx % tiles.length], bound, 0);
	}

	/** Bounds of one piece centred on the anchor. */
	private void computeFrameBox(int anchorX, int anchorY, int tileId, short[] bound) {
		int tileOffsetIdx = tileId << 1;
		int sizePacked = this.tileData[(tileOffsetIdx + 1)] >> 12 & 0xFFF;
		int sizeLow = this.tileData[(tileOffsetIdx + 1)] & 0xFFF;
		int placement;
		// Quarter-turn codes swap width and height, so a 10 by 4 piece stored with code 1 covers 4
		// by 10.
		if ((placement = this.tileData[(tileOffsetIdx + 1)] >>> 24) == 1 || placement == 3 || placement == 6 || placement == 7) {
			int temp = sizePacked;
			sizePacked = sizeLow;
			sizeLow = temp;
		}
		// Example: anchor (50, 40) and a 10 by 4 piece give the box 45, 38 to 55, 42.
		bound[0] = ((short) (anchorX - (sizePacked >> 1)));
		bound[1] = ((short) (anchorY - (sizeLow >> 1)));
		bound[2] = ((short) (bound[0] + sizePacked));
		bound[3] = ((short) (bound[1] + sizeLow));
	}

	/** Union of the piece bounds of a frame; pos -1 takes every piece. */
	public final void computeUnionBox(int x, int y, int idx, short[] bounds, int pos) {
		short[] ubounds = new short[4];
		boolean initialized = false;
		int[] g1;
		// The sign bit of idx is cleared before the lookup; a frame with no entries leaves bounds
		// untouched.
		if ((g1 = this.spriteFrames[(idx & 0x7FFFFFFF)]).length <= 0) {
			return;
		}
		for (int i = 0; i < g1.length; i++) {
			if ((pos < 0 || i == pos) && g1[i] >= 0) {
				int pieceId = g1[i] >> 20 & 0x7FF;
				int offsetX = (g1[i] >> 10 & 0x3FF) - 512;
				int offsetY = (g1[i] & 0x3FF) - 512;
				// The first matching piece sets bounds and later pieces only widen it, so bounds
				// is overwritten only if at least one piece matches.
				if (!initialized) {
					computeFrameBox(x + offsetX, y + offsetY, pieceId, bounds);
					initialized = true;
				} else {
					computeFrameBox(x + offsetX, y + offsetY, pieceId, ubounds);
					if (bounds[0] > ubounds[0]) {
						bounds[0] = ubounds[0];
					}
					if (bounds[1] > ubounds[1]) {
						bounds[1] = ubounds[1];
					}
					if (bounds[2] < ubounds[2]) {
						bounds[2] = ubounds[2];
					}
					if (bounds[3] < ubounds[3]) {
						bounds[3] = ubounds[3];
					}
				}
			}
		}
	}

	/**
	 * Boxes are left, top, right, bottom, with right and bottom exclusive: {0,0,10,10} and
	 * {10,0,20,10} touch but do not overlap.
	 */
	public static boolean rectsOverlap(short[] boxFirst, short[] secondBox) {
		if (boxFirst[2] <= secondBox[0] || boxFirst[0] >= secondBox[2] || boxFirst[3] <= secondBox[1]
				|| boxFirst[1] >= secondBox[3]) {
			return false;
		}
		return true;
	}

	/** Replaces %0 to %9 with the matching parameter. */
	public static String formatText(String template, String[] params) {
		String resultText = "";
		int i = 0;
		while (i < template.length()) {
			char ch;
			if ((ch = template.charAt(i)) != '%') {
				resultText = resultText + ch;
			} else {
				// A '%' must be followed by a character; at the end of the template charAt throws
				// StringIndexOutOfBoundsException.
				i++;
				char nextChar = template.charAt(i);
				if (nextChar >= '0' && nextChar <= '9') {
					int paramIndex = nextChar - '0';
					// A missing or null parameter drops the placeholder: "%2 left" with two
					// parameters gives " left".
					if (paramIndex < params.length && params[paramIndex] != null) {
						resultText = resultText + params[paramIndex];
					}
				} else {
					// Any other character after '%' is kept, so "%%" gives "%".
					resultText = resultText + nextChar;
				}
			}
			i++;
		}
		return resultText;
	}

	/**
	 * Requests a repaint and blocks until paint has run, so progress shows while the loop thread
	 * is busy loading.
	 */
	private void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * An interrupted sleep simply ends early.
	 */
	private static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * @param textIndex text block
	 * @param itemIndex line, negative for the whole block
	 */
	public final String getText(int textIndex, int itemIndex) {
		// A block index out of range gives null.
		if (textIndex < 0 || textIndex >= texts.length) {
			return null;
		}
		if (itemIndex < 0) {
			return texts[textIndex];
		}
		return lineAt(texts[textIndex], itemIndex);
	}

	/**
	 * Returns line lineSeq of a '\n'-separated text; zero or below gives the first line and a line
	 * past the end gives "". lineAt("a\nb\nc", 1) is "b".
	 */
	public static String lineAt(String ftext, int lineSeq) {
		String rest;
		while (ftext.length() > 0) {
			int index = ftext.indexOf('\n');
			String subChar;
			if (index < 0) {
				subChar = ftext;
				rest = "";
			} else {
				subChar = ftext.substring(0, index);
				rest = ftext.substring(index + 1);
			}
			if (lineSeq <= 0) {
				return subChar;
			}
			ftext = rest;
			lineSeq--;
		}
		return "";
	}

	/**
	 * Writes each line's width into buffer, which must be at least as long as lines, and returns
	 * the widest. lines must hold at least one entry, and colour codes are measured as text.
	 */
	public final int measureLines(String[] lines, int[] buffer, boolean hasMarkup) {
		if (lines == null) {
			return 0;
		}
		int result = measureText(lines[0], false);
		buffer[0] = result;
		for (int i = 1; i < lines.length; i++) {
			int next = measureText(lines[i], false);
			buffer[i] = next;
			if (result < next) {
				result = next;
			}
		}
		return result;
	}

	public final int measureText(String text, boolean isTitle) {
		// With isTitle set the colour codes are removed first so they add no width.
		return this.font.stringWidth(isTitle ? this.stripColorCodes(text) : text);
	}

	public final String[] splitLines(String flatText) {
		return GameCanvas.splitByChar(flatText, '\n');
	}

	/**
	 * Returns every piece between separators, empty ones included, and always at least one: "a^^b"
	 * gives {"a", "", "b"} and "" gives {""}.
	 */
	public static String[] splitByChar(String raw, char pass) {
		Vector tempBuffer = new Vector();
		int pos;
		while ((pos = raw.indexOf(pass)) >= 0) {
			tempBuffer.addElement(raw.substring(0, pos));
			raw = raw.substring(pos + 1);
		}
		tempBuffer.addElement(raw);
		String[] result = new String[tempBuffer.size()];
		for (int i = 0; i < tempBuffer.size(); i++) {
			result[i] = ((String) tempBuffer.elementAt(i));
		}
		tempBuffer.removeAllElements();
		return result;
	}

	/**
	 * Breaks text at '\n' and wherever the next character would pass textWidth, one character at a
	 * time, ignoring words and colour codes. A trailing newline adds no empty line. Example: width
	 * 20 with 6 pixel characters turns "abcd" into "abc" and "d".
	 */
	public final String[] wrapToWidth(String source, int textWidth) {
		Vector tempLines = new Vector();
		int totalLen = source.length();
		String currentLine = "";

		for (int charIndex = 0; charIndex < totalLen; charIndex++) {
			char c = source.charAt(charIndex);
			if (c == '\n') {
				tempLines.addElement(currentLine);
				currentLine = "";
			} else {
				String testLine = currentLine + c;
				if (this.font.stringWidth(testLine) > textWidth) {
					// A character wider than textWidth at the start of a line adds an empty line
					// first and then stands on its own.
					tempLines.addElement(currentLine);
					currentLine = String.valueOf(c);
				} else {
					currentLine = testLine;
				}
			}
		}
		if (currentLine.length() > 0) {
			tempLines.addElement(currentLine);
		}
		String[] result = new String[tempLines.size()];
		for (int i = 0; i < tempLines.size(); i++) {
			result[i] = ((String) tempLines.elementAt(i));
		}
		tempLines.removeAllElements();
		return result;
	}

	/** Wraps coloured text; a colour still open at a wrap is carried on only once it has been set. */
	public final String[] wrapColored(String coloredText, char lineBreak, int maxWidth) {
		int charCount = 0;
		int lineStartIndex = 0;
		boolean inColorSequence = false;
		int currentWidth = 0;
		int textLength = coloredText.length();
		String textContent = "";
		String colorSequence = "";
		if (this.wrapBuffer == null) {
			this.wrapBuffer = new Vector();
		}
		this.wrapBuffer.removeAllElements();
		while (charCount < textLength) {
			char currentChar;
			// '$' opens and closes a colour; an opening "$c" is kept in colorSequence and its
			// colour letter skipped, so neither adds width.
			if ((currentChar = coloredText.charAt(charCount)) == escapeChar) {
				inColorSequence = !inColorSequence;
				charCount++;
				if (inColorSequence) {
					colorSequence = coloredText.substring(charCount - 1, charCount - 1 + 2);
					charCount++;
				} else {
					colorSequence = "";
				}
				continue;
			}
			// Only visible characters add width.
			currentWidth += this.font.charWidth(currentChar);
			// The break character is left out of the line; an open colour is closed with "$" and
			// the colour state ends at the break.
			if (currentChar == lineBreak || currentChar == '\n') {
				this.wrapBuffer.addElement(textContent + coloredText.substring(lineStartIndex, charCount)
						+ (inColorSequence ? "$" : ""));
				inColorSequence = false;
				currentWidth = 0;
				lineStartIndex = ++charCount;
				continue;
			}
			// Example: maxWidth 20 and 6 pixel characters: 'd' in "abcd" brings the width to 24,
			// so "abc" is emitted and the next line starts at 'd' with width 6.
			if (currentWidth > maxWidth) {
				this.wrapBuffer.addElement(textContent + coloredText.substring(lineStartIndex, charCount)
						+ (inColorSequence ? "$" : ""));
				if (inColorSequence) {
					// The open colour's "$c" goes in front of the next line so that line keeps its
					// colour.
					textContent = colorSequence;
				}
				currentWidth = this.font.charWidth(currentChar);
				lineStartIndex = charCount++;
				continue;
			}
			charCount++;
		}
		// The last line is added even when empty, so the result holds at least one line.
		this.wrapBuffer.addElement(textContent + coloredText.substring(lineStartIndex, charCount)
				+ (inColorSequence ? "$" : ""));
		String[] result = new String[this.wrapBuffer.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((String) this.wrapBuffer.elementAt(i));
		}
		this.wrapBuffer.removeAllElements();
		this.wrapBuffer = null;
		return result;
	}

	/** Like wrapColored, but a wrapped line only carries the colour that is still open. */
	public final String[] wrapColoredAlt(String coloredText, char lineBreak, int maxWidth) {
		int charCount = 0;
		int lineStartIndex = 0;
		boolean inColorSequence = false;
		int currentWidth = 0;
		int textLength = coloredText.length();
		String textContent = "";
		String colorSequence = "";
		if (this.wrapBuffer == null) {
			this.wrapBuffer = new Vector();
		}
		this.wrapBuffer.removeAllElements();
		while (charCount < textLength) {
			char currentChar;
			if ((currentChar = coloredText.charAt(charCount)) == escapeChar) {
				inColorSequence = !inColorSequence;
				charCount++;
				if (inColorSequence) {
					colorSequence = coloredText.substring(charCount - 1, charCount - 1 + 2);
					charCount++;
				} else {
					colorSequence = "";
				}
				continue;
			}
			currentWidth += this.font.charWidth(currentChar);
			if (currentChar == lineBreak || currentChar == '\n') {
				this.wrapBuffer.addElement(textContent + coloredText.substring(lineStartIndex, charCount)
						+ (inColorSequence ? "$" : ""));
				inColorSequence = false;
				currentWidth = 0;
				lineStartIndex = ++charCount;
				continue;
			}
			if (currentWidth > maxWidth) {
				this.wrapBuffer.addElement(textContent + coloredText.substring(lineStartIndex, charCount)
						+ (inColorSequence ? "$" : ""));

				if (inColorSequence) {
					textContent = colorSequence;
				} else {
					// The prefix is cleared here, so a colour that has already ended is not
					// carried onto later wrapped lines.
					textContent = "";
				}
				currentWidth = this.font.charWidth(currentChar);
				lineStartIndex = charCount++;
				continue;
			}
			charCount++;
		}
		this.wrapBuffer.addElement(textContent + coloredText.substring(lineStartIndex, charCount)
				+ (inColorSequence ? "$" : ""));
		String[] result = new String[this.wrapBuffer.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((String) this.wrapBuffer.elementAt(i));
		}
		this.wrapBuffer.removeAllElements();
		this.wrapBuffer = null;
		return result;
	}

	/**
	 * Drops every '$' and the colour letter after an opening one: "$1red$ sky" gives "red sky".
	 * null gives "".
	 */
	public final String stripColorCodes(String origin) {
		if (origin == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		if (origin.indexOf(this.escapeStr) != -1) {
			boolean inEscape = false;
			for (int charCount = 0; charCount < origin.length(); charCount++) {
				char ch;
				if ((ch = origin.charAt(charCount)) == escapeChar) {
					inEscape = !inEscape;

					if (inEscape) {
						charCount++;
					}
				} else {
					buf.append(ch);
				}
			}
		} else {
			buf.append(origin);
		}
		return buf.toString();
	}

	/** Draws text in which "$c" switches to colour c (0-9, a-z) and the next "$" switches back. */
	public final void drawColoredText(Graphics graph, String coloredText, int x, int y, int textAlign, int defaultColor) {
		int currentWidth = 0;
		boolean inColorSequence = false;
		if (coloredText == null) {
			return;
		}
		if (coloredText.indexOf(this.escapeStr) != -1) {
			// Characters are drawn one by one at x plus the width drawn so far.
			for (int charCount = 0; charCount < coloredText.length(); charCount++) {
				char currentChar;
				if ((currentChar = coloredText.charAt(charCount)) == escapeChar) {
					inColorSequence = !inColorSequence;
					if (inColorSequence) {
						// A '$' as the last character ends drawing.
						if ((++charCount) >= coloredText.length()) {
							return;
						}
						char colorChar;
						if ((colorChar = coloredText.charAt(charCount)) >= '0' && colorChar <= '9') {
							// Digits pick entries 0 to 9 and letters entries 10 to 35; a letter
							// beyond the table's length throws ArrayIndexOutOfBoundsException.
							graph.setColor(this.colorTable[colorChar - '0']);
						} else if (colorChar >= 'a' && colorChar <= 'z') {
							graph.setColor(this.colorTable[colorChar - 'a' + 10]);
						}
					}
				} else {
					// Outside a colour the default colour is set again before each character.
					if (!inColorSequence) {
						graph.setColor(defaultColor);
					}
					graph.drawChar(currentChar, x + currentWidth, y, textAlign);
					currentWidth += graph.getFont().charWidth(currentChar);
				}
			}
			return;
		}
		// Text with no '$' is drawn in a single call.
		graph.setColor(defaultColor);
		graph.drawString(coloredText, x, y, textAlign);
	}

	/** Draws the message panel with its optional portrait and scroll arrows. */
	private void drawLabel(Graphics graph, int x, int y, int width, int height, String[] lines, int startIdx,
			short[] portrait, boolean centered) {
		// Type 4 adds a tab showing World.speakerName over the top corner opposite the portrait.
		if (this.panelType == 4) {
			this.drawBoxSprite(graph, x, y, width, height, 15466420);
			int labelW = 10 + this.measureText(World.speakerName, false);
			int labelH = this.lineHeight + 2;
			graph.setColor(255, 0, 0);
			if (this.rightAligned) {
				this.drawRepeatedBox(graph, x + width - labelW, y - labelH, labelW, labelH, this.uiSprites, 2);
				graph.drawString(World.speakerName, x + width - labelW / 2, y - labelH + 2, 17);
			} else {
				this.drawRepeatedBox(graph, x, y - labelH, labelW, labelH, this.uiSprites, 2);
				graph.drawString(World.speakerName, x + labelW / 2, y - labelH + 2, 17);
			}
		} else if (this.panelType != 7) {
			this.drawBoxSprite(graph, x, y, width, height, 15466420);
		}
		if (!this.panelVisible) {
			return;
		}
		if (portrait != null) {
			short[] ubounds = new short[4];
			this.computeUnionBox(0, 0, portrait[0], ubounds, -1);
			if (this.rightAligned) {
				// The portrait stands on the panel's top edge and switches between frames 0 and 1
				// every 6 ticks.
				this.drawTiles(graph, portrait, x - ubounds[0], y - ubounds[3], this.frameCount / 6 % 2, -1, null,
						false);
			} else {
				this.drawTiles(graph, portrait, x + width - ubounds[0] - ubounds[2], y - ubounds[3],
						this.frameCount / 6 % 2, -1, null, false);
			}
		}
		graph.setClip(x, y, width, height);
		int ty = y + 4;
		// When buttons are shown, one line is kept free for them.
		int maxLines = height / this.lineHeight;
		if (this.textLines != null && (this.panelFlags & 7) != 0) { // leave room for the buttons
			maxLines--;
		}
		// Centred panels centre short text vertically, and centre each line horizontally on the
		// screen.
		if (centered && lines.length <= maxLines) {
			ty += (maxLines - lines.length) * this.lineHeight / 2;
		}
		int lineIdx;
		for (int i = 0; i < maxLines && (lineIdx = i + startIdx) < lines.length; i++) {
			this.drawColoredText(graph, lines[lineIdx],
					centered ? screenWidth - this.measureText(lines[lineIdx], true) >> 1 : x + 4 + 1, ty, 0,
					this.choiceLines != null && this.selectedLine == lineIdx ? 16711680 : -1);
			ty += this.lineHeight;
		}
		graph.setClip(0, 0, screenWidth, screenHeight);
		// Piece 2 marks lines above and shows when the selection is below the first line; piece 0
		// marks lines still below.
		if (this.choiceLines != null && this.selectedLine > 0) {
			this.drawVectorSprite(graph, this.uiSprites, screenWidth / 2, y + 4, 0, 2);
		}
		if (this.menuCursor + 1 < this.scrollLines) {
			this.drawVectorSprite(graph, this.uiSprites, screenWidth / 2, y + height - 4, 0, 0);
		}
	}

	/**
	 * Draws a text line anchored like Graphics anchors (low nibble horizontal, high nibble vertical).
	 * Style bit 8 adds a flame effect, style 1 a shadow, 2 a shadow in the text colour, 3 an outline.
	 */
	public final void drawStyledText(Graphics graph, int frameX, int frameY, String content, int textAlign, int style,
			int textColor, int outlineColor) {
		if (content == null) {
			return;
		}
		// Example: with lineHeight 14, anchor 17 (0x11) moves y 100 up to 93 and centres on x; the
		// text is then drawn 2 pixels lower at TOP | LEFT.
		switch (textAlign & 0xF0) {
			case 0x10:
				frameY -= (this.lineHeight >> 1);
				break;
			case 0x20:
				frameY -= this.lineHeight;
				break;
			default:
				break;
		}
		int ty = frameY + 2;
		Font font = this.font;
		graph.setFont(font);
		switch (textAlign & 0xF) {
			case 0x01:
				frameX -= font.stringWidth(content) >> 1;
				break;
			case 0x02:
				frameX -= font.stringWidth(content);
				break;
			default:
				break;
		}
		// Flame effect: layers of randomly shifted red copies, with the green part rising from
		// layer to layer, drawn under the text.
		if ((style & 0x8) == 0x8) {
			for (int i = 0; i < 4; i++) {
				graph.setColor(255, World.randomInt(8) * 15, 0);
				graph.drawString(content, frameX - 2 + World.randomInt(5), ty - World.randomInt(8) - 4, 20);
			}
			for (int i = 0; i < 4; i++) {
				graph.setColor(255, (World.randomInt(8) + 4) * 15, 0);
				graph.drawString(content, frameX - 2 + World.randomInt(5), ty - World.randomInt(6) - 2, 20);
			}
			for (int i = 0; i < 5 + World.randomInt(5); i++) {
				graph.setColor(255, (World.randomInt(8) + 8) * 15, 0);
				graph.drawString(content, frameX - 2 + World.randomInt(5), ty + 2 - World.randomInt(6), 20);
			}
		}
		switch (style & 0x7) {
			case 1:
				graph.setColor(outlineColor);
				graph.drawString(content, frameX + 1, ty + 1, 20);
				break;
			// Style 2 draws the offset copy in textColor and the text in outlineColor on top, then
			// returns without the final pass.
			case 2:
				graph.setColor(textColor);
				graph.drawString(content, frameX + 1, ty + 1, 20);
				graph.setColor(outlineColor);
				graph.drawString(content, frameX, ty, 20);
				return;
			case 3:
				// Style 3 draws eight copies one pixel around the text before the final pass.
				graph.setColor(outlineColor);
				graph.drawString(content, frameX - 1, ty - 1, 20);
				graph.drawString(content, frameX + 1, ty - 1, 20);
				graph.drawString(content, frameX + 1, ty + 1, 20);
				graph.drawString(content, frameX - 1, ty + 1, 20);
				graph.drawString(content, frameX, ty - 1, 20);
				graph.drawString(content, frameX, ty + 1, 20);
				graph.drawString(content, frameX - 1, ty, 20);
				graph.drawString(content, frameX + 1, ty, 20);
				break;
			default:
				break;
		}
		graph.setColor(textColor);
		graph.drawString(content, frameX, ty, 20);
	}

	/**
	 * Box of piece posIdx of a frame, or of all pieces for -1, with the frame index wrapped by the
	 * frame count.
	 */
	public final void computeFrameBounds(int x, int y, Vector images, int groupIdx, short[] bound, int posIdx) {
		if (images.size() < 2) {
			return;
		}
		short[] tiles = (short[]) images.elementAt(1);
		computeUnionBox(x, y, tiles[groupIdx % tiles.length], bound, posIdx);
	}

	/**
	 * Width of the union of a frame's piece boxes (posIdx -1 for all pieces), measured from the
	 * frame origin; 0 when the group is not loaded.
	 */
	public final short getSpriteWidth(Vector images, int groupIdx, int posIdx) {
		if (images.size() < 2) {
			return 0;
		}
		short[] tiles = (short[]) images.elementAt(1);
		int i = groupIdx % tiles.length;
		short[] rect = new short[4];
		computeFrameUnion(tiles[i], rect, posIdx);
		return ((short) (rect[2] - rect[0]));
	}

	/**
	 * Height measured the same way.
	 */
	public final short getSpriteHeight(Vector group, int idx, int r) {
		if (group.size() < 2) {
			return 0;
		}
		short[] tileIds = (short[]) group.elementAt(1);
		int id = idx % tileIds.length;
		short[] rect = new short[4];
		computeFrameUnion(tileIds[id], rect, r);
		return ((short) (rect[3] - rect[1]));
	}

	/** Union of the piece boxes of a frame, measured from the frame origin. */
	private void computeFrameUnion(int idx, short[] rect, int posIdx) {
		short[] ubounds = new short[4];
		boolean initialized = false;
		int[] g1;
		if ((g1 = this.spriteFrames[(idx & 0x7FFFFFFF)]).length <= 0) {
			return;
		}
		for (int i = 0; i < g1.length; i++) {
			if ((posIdx < 0 || i == posIdx) && g1[i] >= 0) {
				int pieceId = g1[i] >> 20 & 0x7FF;
				int offsetX = (g1[i] >> 10 & 0x3FF) - 512;
				int offsetY = (g1[i] & 0x3FF) - 512;
				if (!initialized) {
					// The first piece's box starts at its offset; later pieces only widen it.
					computeFrameBoxB(offsetX, offsetY, pieceId, rect);
					rect[0] = ((short) offsetX);
					rect[1] = ((short) offsetY);
					initialized = true;
				} else {
					computeFrameBoxB(offsetX, offsetY, pieceId, ubounds);
					if (rect[0] > ubounds[0]) {
						rect[0] = ubounds[0];
					}
					if (rect[1] > ubounds[1]) {
						rect[1] = ubounds[1];
					}
					if (rect[2] < ubounds[2]) {
						rect[2] = ubounds[2];
					}
					if (rect[3] < ubounds[3]) {
						rect[3] = ubounds[3];
					}
				}
			}
		}
	}

	/** Bounds of one piece whose top left corner is (x, y). */
	private void computeFrameBoxB(int x, int y, int id, short[] bounds) {
		int tileOffsetIdx = id << 1;
		int sizePacked = this.tileData[(tileOffsetIdx + 1)] >> 12 & 0xFFF;
		int sizeLow = this.tileData[(tileOffsetIdx + 1)] & 0xFFF;
		int placement;
		// Quarter turns swap width and height, as in computeFrameBox.
		if ((placement = this.tileData[(tileOffsetIdx + 1)] >>> 24) == 1 || placement == 3 || placement == 6 || placement == 7) {
			int temp = sizePacked;
			sizePacked = sizeLow;
			sizeLow = temp;
		}
		bounds[0] = (short) x;
		bounds[1] = (short) y;
		bounds[2] = ((short) (sizePacked + x));
		bounds[3] = ((short) (sizeLow + y));
	}

	/**
	 * Draws a box of any size from a nine-part sprite: parts 0-3 are the corners, 4 and 5 the top and
	 * bottom edges, 6 and 7 the left and right edges, 8 the fill.
	 */
	public final void drawRepeatedBox(Graphics graph, int frameX, int frameY, int width, int height,
			Vector uiSpriteList, int spanType) {
		if (width == 0 || height == 0) {
			return;
		}
		// Corner piece 0 gives the tile size; piece 4 gives the height of the horizontal edges.
		short tileH = this.getSpriteHeight(uiSpriteList, spanType, 0);
		short tileW = this.getSpriteWidth(uiSpriteList, spanType, 0);
		short midHeight = this.getSpriteHeight(uiSpriteList, spanType, 4);
		// Example: width 50 and 8 pixel tiles leave 34 pixels between the corners, so 4 full edge
		// tiles and a 2 pixel remainder.
		int stretchX = (width - (tileW << 1)) / tileW;
		int remainderX = (width - (tileW << 1)) % tileW != 0 && width - (tileW << 1) >= 0
				? (width - (tileW << 1)) % tileW
				: 0;
		int remainderY = (height - (tileH << 1)) % tileH != 0 && height - (tileH << 1) >= 0
				? (height - (tileH << 1)) % tileH
				: 0;
		int stretchY = (height - (tileH << 1)) / tileH;
		// A box no taller than two tiles gets only top and bottom edges, each clipped to half the
		// height; starting at i = -1 also covers the corner columns.
		if (height <= tileH << 1) {
			for (int i = -1; i < stretchX + 1; i++) {
				this.drawVectorSprite(graph, uiSpriteList, frameX + tileW + i * tileW, frameY, spanType, 4,
						new short[] { (short) (frameX + tileW + i * tileW), (short) frameY,
								(short) (frameX + tileW + i * tileW + tileW), (short) (frameY + height / 2) });
				this.drawVectorSprite(graph, uiSpriteList, frameX + tileW + i * tileW, frameY + height - midHeight,
						spanType, 5, new short[] { (short) (frameX + tileW + i * tileW), (short) (frameY + height / 2),
								(short) (frameX + tileW + i * tileW + tileW), (short) (frameY + height) });
			}
			if (remainderX > 0) {
				this.drawVectorSprite(graph, uiSpriteList, frameX + width - remainderX, frameY, spanType, 4,
						new short[] { (short) (frameX + width - remainderX), (short) frameY, (short) (frameX + width),
								(short) (frameY + height / 2) });
				this.drawVectorSprite(graph, uiSpriteList, frameX + width - remainderX, frameY + height - midHeight,
						spanType, 5,
						new short[] { (short) (frameX + width - remainderX), (short) (frameY + height / 2),
								(short) (frameX + width), (short) (frameY + height) });
			}
			return;
		}
		// top and bottom edges
		for (int i = 0; i < stretchX; i++) {
			this.drawVectorSprite(graph, uiSpriteList, frameX + tileW + i * tileW, frameY, spanType, 4);
			this.drawVectorSprite(graph, uiSpriteList, frameX + tileW + i * tileW, frameY + height - midHeight,
					spanType, 5);
		}
		// The last, partial edge tile is clipped to the remainder width.
		this.drawVectorSprite(graph, uiSpriteList, frameX + tileW + stretchX * tileW, frameY, spanType, 4,
				new short[] { (short) (frameX + tileW + stretchX * tileW), (short) frameY,
						(short) (frameX + tileW + stretchX * tileW + remainderX), (short) (frameY + midHeight) });
		this.drawVectorSprite(graph, uiSpriteList, frameX + tileW + stretchX * tileW, frameY + height - midHeight,
				spanType, 5,
				new short[] { (short) (frameX + tileW + stretchX * tileW), (short) (frameY + height - midHeight),
						(short) (frameX + tileW + stretchX * tileW + remainderX), (short) (frameY + height) });

		// corners
		this.drawVectorSprite(graph, uiSpriteList, frameX, frameY, spanType, 0);
		// Corners are anchored at the box's four corner points; the pieces' own offsets place them
		// inside the box.
		this.drawVectorSprite(graph, uiSpriteList, frameX + width, frameY, spanType, 2);
		this.drawVectorSprite(graph, uiSpriteList, frameX, frameY + height, spanType, 1);
		this.drawVectorSprite(graph, uiSpriteList, frameX + width, frameY + height, spanType, 3);
		// From here stretchX counts columns including both corner columns.
		stretchX += 2;

		// left and right edges
		for (int i = 0; i < stretchY; i++) {
			this.drawVectorSprite(graph, uiSpriteList, frameX, frameY + tileH + i * tileH, spanType, 6);
			this.drawVectorSprite(graph, uiSpriteList, frameX + width - tileW, frameY + tileH + i * tileH, spanType,
					7);
		}
		// Partial side tiles are clipped to the height remainder.
		this.drawVectorSprite(graph, uiSpriteList, frameX, frameY + tileH + stretchY * tileH, spanType, 6,
				new short[] { (short) frameX, (short) (frameY + tileH + stretchY * tileH), (short) (frameX + tileW),
						(short) (frameY + tileH + stretchY * tileH + remainderY) });
		this.drawVectorSprite(graph, uiSpriteList, frameX + width - tileW, frameY + tileH + stretchY * tileH,
				spanType, 7,
				new short[] { (short) (frameX + width - tileW), (short) (frameY + tileH + stretchY * tileH),
						(short) (frameX + width), (short) (frameY + tileH + stretchY * tileH + remainderY) });
		// fill
		for (int i = 1; i < stretchX - 1; i++) {
			for (int j = 0; j < stretchY; j++) {
				this.drawVectorSprite(graph, uiSpriteList, frameX + i * tileW, frameY + tileH + tileH * j, spanType,
						8);
			}
		}
		// The column after the last full one is clipped to remainderX, and the remaining loops
		// fill the partial bottom row.
		for (int i = 0; i < stretchY; i++) {
			this.drawVectorSprite(graph, uiSpriteList, frameX + (stretchX - 1) * tileW, frameY + tileH + tileH * i,
					spanType, 8, new short[] { (short) (frameX + (stretchX - 1) * tileW),
							(short) (frameY + tileH + tileH * i), (short) (frameX + (stretchX - 1) * tileW + remainderX),
							(short) (frameY + tileH + tileH * i + midHeight) });
		}
		for (int i = 1; i < stretchX - 1; i++) {
			this.drawVectorSprite(graph, uiSpriteList, frameX + i * tileW, frameY + tileH + tileH * stretchY,
					spanType, 8,
					new short[] { (short) (frameX + i * tileW), (short) (frameY + tileH + tileH * stretchY),
							(short) (frameX + i * tileW + tileW),
							(short) (frameY + tileH + tileH * stretchY + remainderY) });
		}
		this.drawVectorSprite(graph, uiSpriteList, frameX + (stretchX - 1) * tileW, frameY + tileH + tileH * stretchY,
				spanType, 8,
				new short[] { (short) (frameX + (stretchX - 1) * tileW),
						(short) (frameY + tileH + tileH * stretchY), (short) (frameX + (stretchX - 1) * tileW + remainderX),
						(short) (frameY + tileH + tileH * stretchY + remainderY) });
	}

	/** Draws a standard UI box; the colour argument is not used. */
	public final void drawBoxSprite(Graphics graph, int x, int y, int width, int height, int color) {
		// Frame 1 of the UI sprites is the standard box.
		this.drawRepeatedBox(graph, x, y, width, height, this.uiSprites, 1);
	}

	/** Draws the number stored in libraryInfo[3] over a unit icon. */
	public final int drawUnitBadge(Graphics graph, int baseX, int baseY, short[] libraryInfo) {
		if (libraryInfo[3] < 0) {
			return 0;
		}
		// libraryInfo[2] picks one of the three icon sets, so it must be 27, 28 or 29;
		// libraryInfo[1] is the frame.
		Vector sprite = this.gameState.canvas.iconSets[libraryInfo[2] - 27];
		short frameIdx = libraryInfo[1];
		int frameEntry;
		if ((frameEntry = this.getSpriteFrameTypeAt(sprite, frameIdx, 0)) == -1) {
			return 0;
		}
		short[] tiles = (short[]) sprite.elementAt(1);
		int i = frameIdx % tiles.length;
		int[] tileInfo = this.spriteFrames[tiles[i]];
		// Digits are placed at the offset of the frame's first piece.
		int tx = (tileInfo[0] >> 10 & 0x3FF) - 512;
		int ty = (tileInfo[0] & 0x3FF) - 512;

		// Set 29 draws its icon 10 pixels higher instead of a number and returns 0.
		if (libraryInfo[2] == 29) {
			this.gameState.canvas.drawVectorSprite(graph, this.gameState.canvas.iconSets[libraryInfo[2] - 27], baseX,
					baseY - 10, libraryInfo[1], -1);
			return 0;
		}
		int digitBase = 33;
		// The first piece's image chooses the digits: pieces from 33 when it equals
		// costTable[1][0], otherwise from 43.
		if (frameEntry != GameCanvas.costTable[1][0]) {
			digitBase = 43;
		}
		return this.drawNumber(graph, new short[] { (short) (baseX + tx), (short) (baseY + ty), (short) (baseX + tx),
				(short) (baseY + ty) }, libraryInfo[3], 1, digitBase);
	}

	/** Draws a number with digit sprites inside the frame; anchor 1 centres, 4 aligns left, 8 aligns right. */
	private int drawNumber(Graphics graph, short[] coorFrame, int number, int anchor, int digitBase) {
		int startX = 0;
		int startY = 0;
		if (number < 0) {
			return 0;
		}
		String text = new StringBuffer().append(number).toString();
		// Digit pieces come from frame 17 of digitSprites; one pixel of spacing is added to the
		// width of the base piece.
		int digitWidth = this.getSpriteWidth(this.digitSprites, 17, digitBase) + 1;
		int digitCount = text.length();
		switch (anchor) {
			case 1:
				// Example: 205 in a frame from x 10 to 40 with 6 pixel digits gives startX = 10 +
				// (30 - 18) / 2 = 16.
				startX = coorFrame[0] + (coorFrame[2] - coorFrame[0] - digitCount * digitWidth >> 1);
				startY = (coorFrame[1] + coorFrame[3]) / 2;
				break;
			case 4:
				startX = coorFrame[0];
				startY = (coorFrame[1] + coorFrame[3]) / 2;
				break;
			case 8:
				startX = coorFrame[0] + (coorFrame[2] - coorFrame[0] - digitCount * digitWidth);
				startY = (coorFrame[1] + coorFrame[3]) / 2;
				break;
			default:
				break;
		}
		for (int i = 0; i < digitCount; i++) {
			// Each digit draws piece digit + digitBase; the return value is the width drawn.
			this.drawVectorSprite(graph, this.digitSprites, startX + i * digitWidth, startY, 17,
					Integer.parseInt(text.substring(i, i + 1)) + digitBase);
		}
		return digitCount * digitWidth;
	}

	/** Draws a number with digit sprites; align 1 centres on X, 8 ends at X. */
	public final int drawCount(Graphics graph, int X, int Y, int number, int Align, int digitBase) {
		if (number < 0) {
			return 0;
		}
		String text = new StringBuffer().append(number).toString();
		short digitSize = this.getSpriteWidth(this.digitSprites, 17, digitBase);
		int digitCount = text.length();
		// Digits are drawn from their centres, so half a digit is added. Example: X 60, three 8
		// pixel digits and align 8 give 64 - 24 = 40, with centres at 40, 48 and 56 ending at 60.
		int startX = X + digitSize / 2;
		switch (Align) {
			case 1:
				startX -= digitCount * digitSize / 2;
				break;
			case 8:
				startX -= digitCount * digitSize;
				break;
			default:
				break;
		}
		for (int i = 0; i < digitCount; i++) {
			this.drawVectorSprite(graph, this.digitSprites, startX + i * digitSize, Y, 17,
					Integer.parseInt(text.substring(i, i + 1)) + digitBase);
		}
		return digitCount * digitSize;
	}

	/**
	 * Draws the value right-aligned in the box of piece 0 of a pickup frame (shifted 10 right, at
	 * y 0), then piece 1 at x. A slot index beyond the frames resets gameState.actionType and
	 * draws nothing.
	 */
	public final void drawSlotFrame(Graphics graph, int x, int y, int value, int slotIndex) {
		Vector vector = this.gameState.canvas.pickupSprites;
		short[] tiles = (short[]) vector.elementAt(1);
		if (slotIndex >= tiles.length) {
			this.gameState.actionType = 0;
			return;
		}
		if (this.getSpriteFrameTypeAt(vector, slotIndex, 0) == -1) {
			return;
		}
		short[] bounds = new short[4];
		this.computeBounds(x + 10, 0, vector, slotIndex, bounds, 0);
		this.drawNumber(graph, bounds, value, 8, 43);
		this.drawVectorSprite(graph, vector, x, 0, slotIndex, 1);
	}

	/**
	 * One item per line, with maxItems as the line count used for vertical wrap; itemsPerRow
	 * carries the mode bits.
	 */
	final int advanceCursor(int cursor, int maxItems, int gameKey, int itemsPerRow) {
		return this.advanceCursor(cursor, maxItems, gameKey, itemsPerRow, 1, maxItems);
	}

	/**
	 * Moves a cursor with the direction keys. Mode bits: 1 left, 2 right, 4 up, 8 down,
	 * 16 wrap horizontally, 32 wrap vertically.
	 */
	final int advanceCursor(int cursor, int maxItems, int gameKey, int itemsPerRow, int itemsPerLine,
			int offset) {
		// Down by one line on key 14, digit 8 or a gameKey of 14 from the caller; with vertical
		// wrap, a move past the end returns to the same column of the first line.
		if ((this.isKeyPressed(14) || this.isKeyPressed(8) || gameKey == 14) && (itemsPerRow & 8) != 0) { // DOWN
			if (cursor + itemsPerLine < maxItems) {
				cursor += itemsPerLine;
			} else if ((itemsPerRow & 32) != 0) {
				cursor = cursor % itemsPerLine;
			}
		}
		// Every enabled direction is checked in the same call, so keys pressed together combine.
		if ((this.isKeyPressed(16) || this.isKeyPressed(6) || gameKey == 16) && (itemsPerRow & 2) != 0) { // RIGHT
			if (cursor + 1 < maxItems) {
				cursor++;
			} else if ((itemsPerRow & 16) != 0) {
				cursor = 0;
			}
		}
		if ((this.isKeyPressed(13) || this.isKeyPressed(2) || gameKey == 13) && (itemsPerRow & 4) != 0) { // UP
			if (cursor - itemsPerLine >= 0) {
				cursor -= itemsPerLine;
			} else if ((itemsPerRow & 32) != 0
					&& (cursor = itemsPerLine * offset - (itemsPerLine - cursor % itemsPerLine)) >= maxItems) {
				cursor -= itemsPerLine;
			}
		}
		if ((this.isKeyPressed(15) || this.isKeyPressed(4) || gameKey == 15) && (itemsPerRow & 1) != 0) { // LEFT
			// Left wraps to the last item with bit 16; otherwise it stops at 0.
			if (cursor - 1 >= 0) {
				cursor--;
			} else if ((itemsPerRow & 16) != 0) {
				cursor = maxItems - 1;
			}
		}
		return cursor;
	}

	/**
	 * Tooltip including the item's name.
	 */
	final void openItem(int itemId, int ring, int maxWidth) {
		this.setTooltip(itemId, ring, maxWidth, true);
	}

	/**
	 * Item id 0 clears the tooltip; any other id is described by the player and wrapped at '|' and
	 * maxWidth into ForgeScreen.tooltip.
	 */
	final void setTooltip(int itemId, int ring, int maxWidth, boolean showName) {
		if (itemId == 0) {
			ForgeScreen.tooltip = null;
			return;
		}
		ForgeScreen.tooltip = this.wrapColoredAlt(this.gameState.player.describeItem(itemId, ring, showName), '|', maxWidth);
	}

	/**
	 * Flags 8 mean no buttons, and no choice is reported once the panel closes.
	 */
	public final void showMessage(String text, short[] portrait, int type) {
		showMessage(text, portrait, type, 8);
	}

	/**
	 * Panel type 5 with flags 11 (buttons 1 and 2); the type argument is not read.
	 */
	public final void showHint(String text, int type) {
		showMessage(text, null, 5, 11);
	}

	/**
	 * Centred panel whose lines become selectable through choiceLines.
	 */
	public final void showChoice(String text, int type) {
		showMessage(text, null, 1, 11);
		this.choiceLines = this.textLines;
	}

	/** Opens the message panel; panelType chooses its size and place. */
	public final void showMessage(String raw, short[] portrait, int panelType, int textAlignment) {
		int minHeight;
		int maxHeight;
		int maxWidth;
		this.panelType = ((byte) panelType);
		// Width and height limits per type: 0 and unknown types three lines, 1 half the screen
		// width and three to six lines, 2 the whole screen, 3 two to six lines, 4 three lines for
		// the tab layout.
		switch (panelType) {
			case 0:
				maxWidth = screenWidth - 8;
				minHeight = maxHeight = 3 * this.lineHeight + 6;
				break;
			case 1:
				maxWidth = screenWidth >> 1;
				maxHeight = 6 * this.lineHeight + 6;
				minHeight = 3 * this.lineHeight + 6;
				break;
			case 2:
				maxWidth = screenWidth;
				minHeight = maxHeight = screenHeight;
				break;
			case 3:
				maxWidth = screenWidth - 8;
				maxHeight = 6 * this.lineHeight + 6;
				minHeight = 2 * this.lineHeight + 6;
				break;
			case 4:
				maxWidth = screenWidth - 8;
				minHeight = maxHeight = 3 * this.lineHeight + 4;
				break;
			default:
				maxWidth = screenWidth - 8;
				minHeight = maxHeight = 3 * this.lineHeight + 6;
				break;
		}
		this.panelWidth = ((short) maxWidth);
		this.panelFrame = portrait;
		int textAreaWidth = this.panelWidth - 8;
		// textAlignment is kept as panel flags: bits 1, 2 and 4 select buttons, and a value of 8
		// alone marks a plain message.
		this.panelFlags = ((byte) textAlignment);
		if (this.panelType == 2) {
			// Full-screen text wraps at three quarters of the screen width.
			this.textLines = this.wrapColoredAlt(raw, '|', maxWidth - screenWidth / 4);
		} else {
			this.textLines = this.wrapColoredAlt(raw, '|', textAreaWidth);
		}
		this.panelHeight = ((short) (this.textLines.length * this.lineHeight + 6));
		// Buttons need one more line plus 8 pixels.
		if ((this.panelFlags & 7) != 0) {
			this.panelHeight += this.lineHeight + 8;
		}
		if (this.panelHeight > maxHeight) {
			// Text that is too tall scrolls: with 14 pixel lines, 9 lines in type 3 need 132
			// pixels against 90, so scrollLines = 42 / 14 + 1 = 4 and menuCursor runs 0 to 3 over
			// 6 visible lines.
			this.scrollLines = (this.panelHeight - maxHeight) / this.lineHeight;
			this.panelHeight = ((short) maxHeight);
			this.scrollLines++;
		} else {
			this.panelHeight = ((short) Math.min(Math.max(this.textLines.length * this.lineHeight + 6, minHeight),
					maxHeight));
			this.scrollLines = 0;
		}
		this.choice = 0;
		this.menuCursor = 0;
		this.selectedLine = 0;
		int panelY;
		short panelX;
		switch (panelType) {
			case 1:
			case 3:
				panelY = (screenHeight - this.panelHeight) / 2;
				panelX = (short) ((screenWidth - this.panelWidth) / 2);
				break;
			default:
				// Other types sit 4 pixels above the bottom of the screen.
				panelY = screenHeight - this.panelHeight - 4;
				panelX = (short) ((screenWidth - this.panelWidth) / 2);
				break;
		}
		this.panelY = ((short) panelY);
		this.panelX = panelX;
		this.panelVisible = true;
		// In modes 100 and 101, World.initialized sends all input to updatePanel until a choice
		// closes the panel.
		World.initialized = true;
	}

	/** Handles input while the message panel is open. */
	private void updatePanel(int type) {
		if (this.choiceLines != null) {
			// Up and down move the selection; when the list scrolls, menuCursor becomes
			// selectedLine minus (length - scrollLines) once the selection reaches that line.
			this.selectedLine = ((byte) this.advanceCursor(this.selectedLine, this.choiceLines.length, -1, 12));
			if (this.scrollLines > 0) {
				int firstHidden = this.choiceLines.length - this.scrollLines;
				if (this.selectedLine >= firstHidden) {
					this.menuCursor = this.selectedLine - firstHidden;
				}
			}
		} else if (this.scrollLines > 0) {
			this.menuCursor = this.advanceCursor(this.menuCursor, this.scrollLines, -1, 12, 1, this.scrollLines);
		}
		// Confirm is key 19, 12 or digit 5; cancel is key 20 or 17.
		if (!this.isKeyPressed(19) && !this.isKeyPressed(12) && !this.isKeyPressed(5)) {
			if (this.isKeyPressed(20) || this.isKeyPressed(17)) {
				// Cancel on a panel without buttons closes it with choice 4 and sets the world
				// waiting and redrawing; with buttons, bit 2 reports 2 and bit 4 reports 4.
				if ((this.panelFlags & 7) == 0) {
					this.choice = 4;
					this.gameState.waiting = true;
					World.redrawNeeded = true;
				}
				if ((this.panelFlags & 2) == 2) {
					this.choice = 2;
				} else if ((this.panelFlags & 4) == 4) {
					this.choice = 4;
				}
			}
		} else {
			// On the main menu only key 19 confirms, and the same holds when levelTable[2] at
			// ForgeScreen.cursor is 5.
			if (this.isKeyPressed(12) || this.isKeyPressed(5)) {
				if (this.gameMode == 100) {
					return;
				}
				if (levelTable[2][ForgeScreen.cursor] + 1 == 6) {
					return;
				}
			}
			if (this.choiceLines == null && this.panelType < 5) {
				int oldCursor = this.menuCursor;
				// Confirm on plain text pages down by forcing a down move; only when the last page
				// already shows does it close the panel.
				this.menuCursor = this.advanceCursor(this.menuCursor, this.scrollLines, 14, 8);
				if (oldCursor == this.menuCursor && (this.panelFlags & 7) == 0) {
					this.choice = 4;
				}
			} else {
				if ((this.panelFlags & 7) == 0) {
					this.choice = 4;
				}
				if ((this.panelFlags & 1) == 1) {
					this.choice = 1;
				}
				if ((this.panelFlags & 4) == 4) {
					// Bit 4 is checked last, so it wins over bit 1.
					this.choice = 4;
				}
			}
		}
		this.clearKeys();
		// A non-zero choice closes the panel.
		if (this.choice != 0) {
			World.initialized = false;
			this.clearKeys();
			// Plain messages (flags 8) report no choice to the caller.
			if (this.panelFlags == 8) {
				this.choice = 0;
			}
			if (this.choiceLines != null) {
				this.choiceLines = null;
				this.textLines = null;
			}
			if (World.redrawNeeded) {
				this.panelFrame = null;
				this.textLines = null;
				this.lastLines = null;
			}
			// In game, closing a panel restarts the world when the player's stat 2 is zero or
			// below.
			if (this.gameState != null && this.gameState.player != null && this.gameMode == 101) {
				Hero player = this.gameState.player;
				if (player.getStat(2) <= 0) {
					this.gameState.restart();
				}
			}
		}
	}

	// MAIN LOOP
	public final void run() {
		// Screen size and the splash engine are set up on the loop thread; sprite pack 6 is the
		// loading animation.
		GameCanvas.screenWidth = ((short) this.getWidth());
		GameCanvas.screenHeight = ((short) this.getHeight());
		engine = new SplashScreen(GameCanvas.screenWidth, GameCanvas.screenHeight, this);
		this.loadSpritePack(6, this.splashItems, false);
		try {
			long lastTime = System.currentTimeMillis();
			while (!this.exitRequested) {
				// Each frame copies the live key states into the snapshot, then ages them. A state
				// of 3 or 7 has been released and is cleared; any other non-zero state gets bit 4,
				// so a press counts as new for one frame only. A tap pressed and released within
				// one frame (3) is still seen once.
				synchronized (this.keyLock) {
					System.arraycopy(this.keyStates, 0, this.prevKeyStates, 0, 21);
					for (int i = 0; i < 21; i++) {
						if (this.keyStates[i] != 7 && this.keyStates[i] != 3) {
							if (this.keyStates[i] != 0) {
								this.keyStates[i] |= 4;
							}
						} else { // released keys are cleared
							this.keyStates[i] = 0;
						}
					}
				}

				if (this.paused) {
					// While hidden only this 50 ms sleep runs: no input, no repaint.
					GameCanvas.sleepMillis(50L);
				} else {
					if (!this.menuOpen) {
						if (this.optionsOpen) { // audio options
							// Audio options: up and down pick the row, left and right toggle sound
							// or set the music level 0 to 5, and 20 or 17 leave.
							this.optionRow = this.advanceCursor(this.optionRow, 2, -1, 12);
							if (this.optionRow == 0) {
								// Mode 3 moves left and right without wrap, so the value stays 0
								// or 1.
								GameCanvas.soundEnabled = this.advanceCursor(GameCanvas.soundEnabled ? 1 : 0, 2, -1,
										3) == 1;
							}
							if (this.optionRow == 1) {
								int oldLevel = GameCanvas.musicLevel;
								GameCanvas.musicLevel = this.advanceCursor(GameCanvas.musicLevel, 6, -1, 3);
								if (oldLevel != GameCanvas.musicLevel) {
									this.applyVolume();
								}
							}
							if (this.isKeyPressed(20) || this.isKeyPressed(17)) {
								this.optionRow = 0;
								this.gameState.dirtyFlags = 63;
								this.optionsOpen = false;
							}
							this.clearKeys();
						} else if (this.textScreenOpen) {
							int oldTab = this.gameState.menu.scrollIndex[0];
							// Up and down scroll the text reader; a change asks paint to redraw
							// it.
							this.gameState.menu.scrollIndex[0] = this.advanceCursor(this.gameState.menu.scrollIndex[0],
									this.optionLines.length, -1, 12);
							if (oldTab != this.gameState.menu.scrollIndex[0]) {
								this.textNeedsRedraw = true;
							}
							if (this.isKeyPressed(20) || this.isKeyPressed(17)) {
								this.clearKeys();
								this.textScreenOpen = false;
								this.textNeedsRedraw = false;
								this.optionLines = null;
								this.gameState.dirtyFlags = 63;
							}
						} else if (this.resultOpen) {
							// counters[3] drives the HUD animation of the result screen.
							World.counters[3]++;
							if (this.isKeyPressed(19) || this.isKeyPressed(20) || this.isKeyPressed(17)) {
								this.clearKeys();
								// Keys close the result screen only after its intro frames have
								// played; the player's timers resume on any of them.
								if (this.introTicks / 2 >= getSpriteLength(this.weaponSprites)) {
									this.resultOpen = false;
									this.introTicks = 0;
								}
								this.gameState.player.resumeTimers();
							}
						} else {
							switch (this.gameMode) {
								case 0: // start screens
									// At logo stage 2, key 19 turns music on and plays the logo
									// jingle, and key 20 turns music off.
									if (SplashScreen.stage == 2) {
										if (this.isKeyPressed(19)) {
											SplashScreen.logoPlaying = true;
											GameCanvas.musicPlaying = true;
											SplashScreen.stage = 1;
											try {
												this.midiPlayer = Manager.createPlayer(
														Main.instance.getClass().getResourceAsStream("/logo/sound1.mid"),
														"audio/midi");
												this.midiPlayer.realize();
											} catch (Exception e) {
												System.out.println("初始化音乐失败");
											}
											try {
												System.out.println("有1");
												if (this.midiPlayer != null) {
													this.midiPlayer.start();
												}
											} catch (Exception e) {
											}
										} else if (this.isKeyPressed(20)) {
											SplashScreen.logoPlaying = true;
											SplashScreen.stage = 1;
											GameCanvas.musicPlaying = false;
										}
									}
									engine.update();
									// Once the logo has ended, its images and player are released,
									// the UI pack is decoded at once and the notice screen (105)
									// follows.
									if (!SplashScreen.logoPlaying) {
										engine.releaseImages();
										if (this.midiPlayer != null) {
											this.midiPlayer.close();
											this.midiPlayer = null;
										}
										this.setLoadProgress(5, true);
										this.setLoadProgress(20, true);
										this.setLoadProgress(30, true);
										this.setLoadProgress(40, true);
										this.setLoadProgress(50, true);
										this.loadSpritePack(1, this.uiSprites, true);
										this.clearKeys();
										this.setLoadProgress(-1, true);
										this.setMode((byte) 105);
										this.setLoadProgress(-1, true);
										// Music on sets the level to 100, which applyVolume brings
										// down to 5; music off sets it to 0.
										if (GameCanvas.musicPlaying) {
											GameCanvas.musicPlaying = true;
											if (GameCanvas.musicPlaying == true) {
												GameCanvas.musicLevel = 100;
												this.applyVolume();
											}
										} else {
											GameCanvas.musicLevel = 0;
										}
									}
									this.clearKeys();
									break;
								case 1:
									// Waits for 19 (music on) or 20 (music off), then goes to menu
									// loading.
									if (!this.isKeyPressed(19) && !this.isKeyPressed(20)) {
										break;
									}
									if (this.isKeyPressed(19)) {
										GameCanvas.musicPlaying = true;
										if (GameCanvas.musicPlaying == true) {
											this.resumeMusic();
										}
									} else if (this.isKeyPressed(20)) {
										GameCanvas.musicPlaying = false;
										GameCanvas.musicLevel = 0;
									}
									this.setMode((byte) 3);
									break;
								case 3: // load the menu resources
									this.setLoadProgress(5, true);
									this.setLoadProgress(20, true);
									// Packs are only counted here; the single updateImageRefs call
									// with flag 3 then decodes every counted image not yet loaded,
									// in one pass through the image pack.
									this.loadSpritePack(7, this.popupSprites, false);
									this.setLoadProgress(25, true);
									this.setLoadProgress(40, true);
									this.setLoadProgress(45, true);
									this.loadSpritePack(6, this.itemSprites, false);
									this.setLoadProgress(50, true);
									this.loadSpritePack(1, this.uiSprites, false);
									this.loadSpritePack(0, this.menuSprites, false);
									this.setLoadProgress(55, true);
									this.updateImageRefs(null, 3, null, true);
									// The World is created with the number of maps.
									this.gameState = new World(this,
											this.resOffsets[5] == null ? 0 : this.resOffsets[5].length);
									this.setMode((byte) 100);
									this.setLoadProgress(-1, true);
									break;
								case 66:
									if (this.isKeyPressed(19)) {
										try {
											Main.instance.platformRequest(lineAt(texts[4], 14));
										} catch (Exception e) {
										} finally {
											this.exitRequested = true;
											Main.exit();
										}
										break;
									}
									if (this.isKeyPressed(20)) {
										this.exitRequested = true;
									}
									break;
								case 100: // main menu
									// While a panel is open it takes all input.
									if (World.initialized) {
										this.updatePanel(-1);
										break;
									}
									this.textLines = null;
									switch (this.pendingAction) {
										case -1: {
											this.gameState.dirtyFlags = 127;
											this.frameCount++;
											int oldCursor = this.menuCursor;
											// Mode 44 moves up and down with vertical wrap over
											// the menu lines.
											this.menuCursor = this.advanceCursor(this.menuCursor, menuLines.length, -1,
													44, 1, menuLines.length);
											if (oldCursor != this.menuCursor) {
												World.counters[3] = 0;
												if (!this.isKeyPressed(15)) {
													this.isKeyPressed(4);
												}
											}
											if (!this.isKeyPressed(19) && !this.isKeyPressed(12)
													&& !this.isKeyPressed(5)) {
												break;
											}
											// The menu line maps to its action id through
											// levelTable[0].
											this.pendingAction = levelTable[0][this.menuCursor];
											break;
										}
										case 0: // new game
											// With a save present a new game asks first; the
											// action stays pending while the panel is open and is
											// handled again once choice is set.
											if (this.choice == 0 && this.gameState.hasSave()) {
												this.showHint(lineAt(texts[4], 7), 5);
												break;
											}
											// Anything but confirm (1) cancels; confirm, or having
											// no save, drops the menu packs and the save and
											// starts the game.
											if (this.gameState.hasSave() && this.choice != 1) {
												this.choice = 0;
											} else {
												this.busy = true;
												this.setLoadProgress(2, true);
												this.gameState.clearMapData();
												this.setLoadProgress(4, true);
												this.releaseVectorPool(this.menuSprites);
												this.setLoadProgress(6, true);
												this.releaseVectorPool(this.popupSprites);
												this.setLoadProgress(8, true);
												this.setLoadProgress(10, true);
												this.busy = false;
												this.gameState.phase = 0;
												this.gameState.deleteSave();
												menuLines = null;
												this.gameState.scrolling = true;
												this.gameState.accessVar(0, 0, true);
												this.gameState.scrolling = true;
												this.setMode((byte) 101);
											}
											this.pendingAction = -1;
											break;
										case 1: // continue
											// Continue loads the save and moves Stopwatches slot
											// 12 back by the saved tick before entering the game.
											if (this.gameState.hasSave()) {
												this.gameState.phase = 0;
												this.busy = true;
												this.setLoadProgress(2, true);
												this.releaseVectorPool(this.menuSprites);
												this.setLoadProgress(4, true);
												this.releaseVectorPool(this.popupSprites);
												this.setLoadProgress(8, true);
												this.setLoadProgress(12, true);
												this.gameState.player.savedTick = 0;
												if (this.gameState.loadGame()) {
													menuLines = null;
													this.gameState.player.restartTimers();
													Stopwatches.addTime(12, -this.gameState.player.savedTick);
													this.setMode((byte) 101);
												} else {
													this.gameState.restart(); // an unreadable save: back to the menu
												}
											} else {
												this.showMessage(lineAt(texts[4], 2), null, 1, 8);
											}
											this.choice = 0;
											this.pendingAction = -1;
											break;
										case 2: // options
											this.pendingAction = -1;
											this.optionsOpen = true;
											break;
										case 3: // text screen
											this.pendingAction = -1;
											this.optionLines = this.wrapToWidth(texts[3], screenWidth - 10);
											this.gameState.menu.scrollIndex[0] = 0;
											this.textScreenOpen = true;
											this.textNeedsRedraw = true;
											break;
										case 4:
											// Runs UrlOpener on its own thread so the loop does
											// not wait for it.
											new Thread(new UrlOpener(this)).start();
											this.pendingAction = -1;
											break;
										case 6: // quit
											// Quit asks first, like new game; confirm frees all
											// images, stops the music and shows the exit screen
											// (66).
											if (this.choice == 0) {
												this.showHint(lineAt(texts[4], 12), 5);
												break;
											}
											if (this.choice == 1) {
												for (int i = 0; i < this.images.length; i++) {
													if (this.images[i] != null) {
														this.images[i] = null;
													}
												}
												System.gc();
												this.setMode((byte) 66);
												SplashScreen.loadLastLogo(3);
												this.choice = 0;
												this.panelFrame = null;
												this.textLines = null;
												this.lastLines = null;
												GameCanvas.stopMusic();
												break;
											}
											// Any other choice returns to the main menu.
											this.choice = 0;
											this.pendingAction = -1;
											this.setMode((byte) 100);
											break;
										default:
											break;
									}
									World.counters[3]++;
									this.clearKeys();
									break;
								case 101: // in game
									this.frameCount++;
									if (World.initialized) {
										this.updatePanel(-1);
										break;
									}
									if (this.gameState.accessVar(0, 0, false) != 14) {
										this.textLines = null;
									}
									// counters[4] holds frames to wait before the world updates
									// again.
									if (World.counters[4] > 0) {
										World.counters[4]--;
										break;
									}
									// The world updates each frame; when update(-1) returns true
									// the world restarts.
									if (this.gameMode != 100 && !this.gameState.update(-1)) {
										break;
									}
									this.gameState.restart();
									break;
								case 105: // notice screen
									// Counts 10 down to 0 and back, which makes the prompt blink;
									// key 0 goes on to menu loading.
									if (this.blinkTimer > 0) {
										this.blinkTimer--;
									} else {
										this.blinkTimer = 10;
									}
									if (this.isKeyPressed(0)) {
										this.setMode((byte) 3);
									}
									break;
								default:
									break;
							}
						}
					} else if (this.isKeyPressed(0)) { // pause screen
						if (this.textScreenOpen) {
							this.textNeedsRedraw = true;
						}
						// Key 0 toggles the pause screen; music stops while paused and resumes
						// afterwards.
						this.menuOpen = !this.menuOpen;
						if (this.gameState != null) {
							this.gameState.dirtyFlags = 63;
							if (this.gameState.player != null) {
								this.gameState.player.resumeTimers();
							}
						}
						if (this.menuOpen) {
							GameCanvas.stopMusic();
						} else {
							this.resumeMusic();
						}
					}
					if (GameCanvas.renderEnabled) {
						this.repaintNow();
					}
				}
				long curTime;
				// Frames last at least 50 ms: a frame that took 20 ms sleeps another 30.
				if (GameCanvas.renderEnabled && (curTime = System.currentTimeMillis()) - lastTime < 50L) {
					GameCanvas.sleepMillis(50L - (curTime - lastTime));
				}
				lastTime = System.currentTimeMillis();
			}
			Main.exit();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Runs one step of a list choice over mask, with flag passed as gameKey. Returns the index on
	 * confirm, -1 on cancel (subIndex set to -1) and -2 otherwise; with flag 0 or a null mask it
	 * returns -2 without reading input.
	 */
	public final int pickOption(String[] mask, int flag) {
		int result = -2;
		if (mask == null) {
			return -2;
		}
		if (flag != 0) {
			this.gameState.menu.subIndex = this.advanceCursor(this.gameState.menu.subIndex, mask.length, flag, 44);
			if (!this.isKeyPressed(19) && !this.isKeyPressed(12) && !this.isKeyPressed(5)) {
				if (this.isKeyPressed(20) || this.isKeyPressed(17)) {
					result = -1;
					this.gameState.menu.subIndex = -1;
					this.gameState.dirtyFlags = 127;
				}
			} else {
				this.gameState.dirtyFlags = 127;
				result = this.gameState.menu.subIndex;
			}
			this.clearKeys();
		}
		return result;
	}

	/**
	 * Draws the first open overlay (pause, text reader, result, audio options, loading) and
	 * returns. Otherwise it draws the mode screen, then the message panel and the soft key icons
	 * on top.
	 */
	public final void paint(Graphics drawSurface) {
		this.paintGraphics = drawSurface;
		this.paintGraphics.setFont(this.font);
		// The size is read from the canvas on every paint.
		GameCanvas.screenWidth = ((short) this.getWidth());
		GameCanvas.screenHeight = ((short) this.getHeight());
		if (this.menuOpen) {
			this.paintGraphics.setColor(0);
			this.paintGraphics.setClip(0, 0, screenWidth, screenHeight);
			this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
			this.paintGraphics.setColor(16777215);
			this.paintGraphics.drawString(lineAt(texts[19], 2), screenWidth >> 1,
					screenHeight - (this.paintGraphics.getFont().getHeight() << 2), 17);
			this.paintGraphics.drawString(lineAt(texts[19], 1), screenWidth >> 1,
					screenHeight - (this.paintGraphics.getFont().getHeight() << 1), 17);
			return;
		}
		if (this.textScreenOpen) {
			// The text reader is drawn only when textNeedsRedraw is set; other paints draw nothing
			// while it is open.
			if (this.textNeedsRedraw) {
				this.paintGraphics.setColor(0);
				this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
				this.drawListBox(this.paintGraphics, 0, 0, screenWidth, screenHeight, this.optionLines,
						this.gameState.menu.scrollIndex, false, 0, true);
				this.leftIcon = -1;
				this.rightIcon = 4;
				this.drawArrows(this.paintGraphics);
				this.textNeedsRedraw = false;
			}
			return;
		}
		if (this.resultOpen) {
			drawSurface.setColor(0);
			drawSurface.setClip(0, 0, screenWidth, screenHeight);
			// After the intro, frame 23 and the chapter's scores are drawn; before that, frame
			// introTicks / 2 plays.
			if (this.introTicks / 2 >= getSpriteLength(this.weaponSprites)) {
				this.drawVectorSprite(drawSurface, this.weaponSprites, screenWidth / 2, screenHeight / 2, 23, -1);
				for (int i = 0; i < this.gameState.bestScores[this.gameState.chapter].length - 1; i++) {
					this.drawVectorSprite(drawSurface, this.digitSprites, ForgeScreen.frameData[2],
							ForgeScreen.frameData[3], 21, this.gameState.bestScores[this.gameState.chapter][3]);
					this.drawCount(drawSurface, ForgeScreen.frameData[0], ForgeScreen.frameData[1] + (i << 5),
							this.gameState.bestScores[this.gameState.chapter][i], 1, 53);
				}
			} else {
				this.drawVectorSprite(drawSurface, this.weaponSprites, screenWidth / 2, screenHeight / 2,
						this.introTicks / 2, -1);
				this.introTicks++;
			}
			if (this.hudSprites.size() > 0) {
				int length = ((short[]) this.hudSprites.elementAt(1)).length;
				// The HUD animation advances one frame every two ticks of counters[3].
				this.drawVectorSprite(drawSurface, this.hudSprites, screenWidth / 2, screenHeight / 2,
						World.counters[3] / 2 % length, -1);
			}
			return;
		}
		if (this.optionsOpen) {
			this.drawRepeatedBox(this.paintGraphics, 0, 0, screenWidth, screenHeight, this.uiSprites, 2);
			this.drawStyledText(this.paintGraphics, screenWidth >> 1, (screenHeight >> 1) - 20,
					lineAt(texts[19], GameCanvas.soundEnabled ? 9 : 10), 17, 0, -1, -1);
			// Arrows bob one pixel every four frames; the one at the left quarter shows while
			// sound is on, the one at the right quarter while it is off.
			if (this.optionRow == 0) {
				if (GameCanvas.soundEnabled) {
					this.drawVectorSprite(this.paintGraphics, this.uiSprites,
							(screenWidth >> 2) + this.frameCount / 4 % 2, (screenHeight >> 1) - 20, 0, 3);
				} else {
					this.drawVectorSprite(this.paintGraphics, this.uiSprites,
							screenWidth - (screenWidth >> 2) - this.frameCount / 4 % 2, (screenHeight >> 1) - 20, 0, 1);
				}
			}
			this.frameCount++;
			this.drawStyledText(this.paintGraphics, screenWidth >> 1, (screenHeight >> 1) + 20,
					lineAt(texts[19], GameCanvas.musicPlaying ? 4 : 5), 17, 0, -1, -1);
			// Level shown as a percentage: level 3 reads "60%".
			this.drawStyledText(this.paintGraphics, screenWidth >> 1, (screenHeight >> 1) + 50,
					String.valueOf(GameCanvas.musicLevel * 20) + "%", 17, 0, -1, -1);
			if (this.optionRow == 1) {
				// No arrow points past the ends at 0 and 5.
				if (GameCanvas.musicLevel != 0) {
					this.drawVectorSprite(this.paintGraphics, this.uiSprites,
							(screenWidth >> 2) + this.frameCount / 4 % 2, (screenHeight >> 1) + 50, 0, 3);
				}
				if (GameCanvas.musicLevel != 5) {
					this.drawVectorSprite(this.paintGraphics, this.uiSprites,
							screenWidth - (screenWidth >> 2) - this.frameCount / 4 % 2, (screenHeight >> 1) + 50, 0, 1);
				}
			}
			this.leftIcon = -1;
			this.rightIcon = 4;
			this.drawArrows(this.paintGraphics);
			return;
		}
		if (this.loadProgress > 0 && this.showLoading) { // loading screen
			this.leftIcon = -1;
			this.rightIcon = -1;
			this.paintGraphics.setColor(0);
			this.paintGraphics.setClip(0, 0, screenWidth, screenHeight);
			this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
			int length = ((short[]) this.splashItems.elementAt(1)).length;
			// The animation is anchored at the bottom right corner and cycles with frameCount.
			this.drawVectorSprite(this.paintGraphics, this.splashItems, screenWidth, screenHeight,
					this.frameCount % length, -1);
			if (this.loadingTips != null) {
				// Tips are drawn in the complement of the current colour.
				this.paintGraphics.setColor(~this.paintGraphics.getColor());
				for (int i = 0; i < this.loadingTips.length; i++) {
					int textLength = this.measureText(this.loadingTips[i], false);
					int lbX = (screenWidth - textLength) / 2;
					this.drawColoredText(this.paintGraphics, this.loadingTips[i], lbX, 20 + i * this.lineHeight, 0,
							this.paintGraphics.getColor());
				}
			}
			this.frameCount++;
			return;
		}
		switch (this.gameMode) {
			case 0:
				this.paintGraphics.setColor(0);
				this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
				if (SplashScreen.logoPlaying && engine != null) {
					engine.paint(this.paintGraphics);
				}
				break;
			case 1: {
				this.leftIcon = -1;
				this.rightIcon = -1;
				this.paintGraphics.setColor(0);
				this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
				// '^' breaks lines as well as '\n'; the block ends at the middle of the screen but
				// starts no higher than half a line.
				String[] lines = this.wrapColored(lineAt(texts[4], 6), '^', screenWidth - this.textMargin);
				int startY;
				if ((startY = (screenHeight >> 1) - lines.length * this.lineHeight) < this.lineHeight / 2) {
					startY = this.lineHeight / 2;
				}
				for (int i = 0; i < lines.length; i++) {
					this.drawStyledText(this.paintGraphics, screenWidth >> 1, startY + i * this.lineHeight, lines[i],
							17, 0, 16777215, 16777215);
				}
				// Anchors 32 and 34 put the two soft key labels at the bottom left and bottom
				// right.
				this.drawStyledText(this.paintGraphics, 0, screenHeight, lineAt(texts[5], 4), 32, 0, 16777215,
						16777215);
				this.drawStyledText(this.paintGraphics, screenWidth, screenHeight, lineAt(texts[5], 5), 34, 0,
						16777215, 16777215);
				break;
			}
			case 66:
				this.leftIcon = -1;
				this.paintGraphics.setColor(0);
				this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
				engine.paint(this.paintGraphics);
				break;
			case 100: { // main menu
				this.leftIcon = 5;
				this.rightIcon = -1;
				drawSurface.setColor(2103357);
				drawSurface.fillRect(0, 0, screenWidth, screenHeight);
				drawSurface.setColor(16777215);
				drawSurface.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
				if (this.menuSprites.size() > 0) {
					int length = ((short[]) this.menuSprites.elementAt(1)).length;
					this.frameCount++;
					this.drawVectorSprite(this.paintGraphics, this.menuSprites, screenWidth / 2, screenHeight / 2,
							this.frameCount / 2 % length, -1);
				}
				short itemHeight = this.getSpriteHeight(this.popupSprites, 0, -1);
				// Menu items are spread evenly between spawnData[1] and spawnData[3]; menuLines
				// must be set, as setMode(100) does.
				int itemSpacing = (this.gameState.spawnData[3] - this.gameState.spawnData[1]) / menuLines.length;
				int baseY = itemHeight + this.gameState.spawnData[1];
				for (int i = 0; i < menuLines.length; i++) {
					if (i == this.menuCursor) {
						this.drawVectorSprite(this.paintGraphics, this.popupSprites, 0, baseY + itemSpacing * i,
								levelTable[0][i], -1);
					} else { // unselected items use the frame 7 further on
						this.drawVectorSprite(this.paintGraphics, this.popupSprites, 0, baseY + itemSpacing * i,
								levelTable[0][i] + 7, -1);
					}
				}
				break;
			}
			case 101: // in game
				// World variable 0 decides the overlay: 6 hides the soft key icons, 8 draws the
				// list menu, and 7 (or 14 with savedState 7) draws the other menu, each under the
				// HUD.
				if (this.gameState.accessVar(0, 0, false) == 6) {
					this.leftIcon = -1;
					this.rightIcon = -1;
				}
				this.gameState.paint(this.paintGraphics);
				if (this.gameState.accessVar(0, 0, false) == 8) {
					this.gameState.dirtyFlags = 127;
					this.gameState.menu.renderList(this.paintGraphics);
					this.leftIcon = -1;
					this.rightIcon = -1;
					this.gameState.hud.draw(this.paintGraphics);
					break;
				}
				if (this.gameState.accessVar(0, 0, false) != 7
						&& (this.gameState.accessVar(0, 0, false) != 14 || this.gameState.savedState != 7)) {
					this.gameState.hud.draw(this.paintGraphics);
					break;
				}
				this.gameState.menu.render(this.paintGraphics);
				this.gameState.hud.draw(this.paintGraphics);
				break;
			case 105: { // notice screen
				this.leftIcon = -1;
				this.rightIcon = -1;
				drawSurface.setColor(0);
				drawSurface.fillRect(0, 0, screenWidth, screenHeight);
				String text = "温馨提示";
				String text2 = "按0键继续";
				// Four copies shifted by a pixel give thick text, with the last, white copy on
				// top.
				String[] noticeLines = this.wrapColored(
						"*部分性能较低的手机运行时可能不会特别流畅\n*游戏中请及时存档", '^', screenWidth - 20);
				int ti;
				if ((ti = (screenHeight >> 1) - noticeLines.length * this.lineHeight) < this.lineHeight / 2) {
					ti = this.lineHeight / 2;
				}
				drawStyledText(drawSurface, screenWidth >> 1, 10, text, 17, 0, 13799497, 13799497);
				for (int i = 0; i < noticeLines.length; i++) {
					this.drawStyledText(drawSurface, screenWidth >> 1, ti + 2 + (i + 1) * this.lineHeight + 1,
							noticeLines[i], 17, 0, 1055732, 1055732);
					this.drawStyledText(drawSurface, screenWidth >> 1, ti + 2 + (i + 1) * this.lineHeight - 1,
							noticeLines[i], 17, 0, 1055732, 1055732);
					this.drawStyledText(drawSurface, (screenWidth >> 1) + 1, ti + 2 + (i + 1) * this.lineHeight,
							noticeLines[i], 17, 0, 1055732, 1055732);
					this.drawStyledText(drawSurface, (screenWidth >> 1) - 1, ti + 2 + (i + 1) * this.lineHeight,
							noticeLines[i], 17, 0, 16777215, 16777215);
				}
				// The prompt shows for 5 of every 11 ticks.
				if (this.blinkTimer >= 0 && this.blinkTimer <= 4) {
					drawStyledText(drawSurface, screenWidth >> 1, screenHeight - 10 + 1, text2, 17, 0, 16777215,
							16777215);
				}
				break;
			}
			default:
				break;
		}
		if (this.textLines != null) {
			short startX = this.panelX;
			short topY = this.panelY;
			int y = topY + this.panelHeight;
			if (this.panelType == 2) { // full screen text
				this.paintGraphics.setColor(0);
				this.paintGraphics.setClip(0, 0, screenWidth, screenHeight);
				this.paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
				// Full-screen text uses two thirds of the height, starting a sixth down and an
				// eighth in.
				int maxLines = (screenHeight - screenHeight / 3) / this.lineHeight;
				int startX1 = screenWidth / 8;
				int startY = screenHeight / 6;
				if (this.textLines != null && (this.panelFlags & 7) != 0) {
					maxLines--;
				}
				if (this.textLines.length < maxLines) {
					startY += (maxLines - this.textLines.length) * this.lineHeight / 2;
				}
				int dataIndex;
				for (int i = 0; i < maxLines && (dataIndex = i + this.menuCursor) < this.textLines.length; i++) {
					this.drawColoredText(this.paintGraphics, this.textLines[dataIndex], startX1 + 1, startY + 3, 0,
							-1);
					startY += this.lineHeight;
				}
			} else {
				this.drawLabel(this.paintGraphics, startX, topY, this.panelWidth, this.panelHeight, this.textLines,
						this.menuCursor, this.panelFrame, this.panelType == 1);
			}
			if ((this.panelType == 0 || this.panelType == 4 || this.panelType == 2) && this.gameState != null
					&& this.gameState.scrolling) {
				if (this.panelType != 2) {
					Main.gameCanvas.drawRepeatedBox(this.paintGraphics, 0, 30, screenWidth, Main.gameCanvas.lineHeight + 4,
							Main.gameCanvas.uiSprites, 1);
				}
				this.drawColoredText(this.paintGraphics, lineAt(texts[16], 0),
						screenWidth - this.measureText(lineAt(texts[16], 0), true) >> 1, 32, 0, -1);
			}
			if (this.panelVisible) {
				this.paintGraphics.setClip(startX, topY, this.panelWidth, this.panelHeight);
				int buttonY = y - 2;
				this.paintGraphics.setClip(0, 0, screenWidth, screenHeight);
				String[] infoRaw = splitByChar(texts[5], '\n');
				if ((this.panelFlags & 4) == 4) {
					this.drawDialogLine(startX + this.panelWidth - 2, buttonY, this.paintGraphics, infoRaw[3], true);
				}
				if ((this.panelFlags & 2) == 2) {
					this.drawDialogLine(startX + this.panelWidth - 2, buttonY, this.paintGraphics, infoRaw[1], true);
				}
				if ((this.panelFlags & 1) == 1) {
					this.drawDialogLine(startX + 2, buttonY, this.paintGraphics, infoRaw[0], false);
				}
				// The soft key icons are hidden while a panel is shown.
				this.leftIcon = -1;
				this.rightIcon = -1;
			}
		}
		this.drawArrows(this.paintGraphics);
	}

	/** Draws lines that slowly scroll up and down when they do not fit. */
	public final void drawScrollList(Graphics graph, int x, int y, int width, int height, String[] lines,
			int reserved) {
		int totalH = lines.length * this.lineHeight;
		int visH = height;
		int scrollOffset = 0;
		if (totalH > visH) {
			int range = totalH - visH;
			// The offset runs from 0 to range and back: range 20 at tick 75 gives 25, reflected to
			// 15.
			if ((scrollOffset = World.counters[3] / 3 % (range << 1)) > range) {
				scrollOffset -= scrollOffset - range << 1;
			}
		}
		// The clip stays on the list area after drawing.
		graph.setClip(x, y, width, height);
		for (int i = 0; i < lines.length; i++) {
			this.drawColoredText(graph, lines[i], x + 2, y + i * this.lineHeight - scrollOffset, 0, -1);
		}
	}

	/**
	 * Box of leftCol lines plus a footer line, centred in height; rightCol entries 0 and 1 go to
	 * the left and right of the footer, all in white.
	 */
	public final void drawTwoColumnText(Graphics graphics, int x, int y, int width, int height, String[] leftCol,
			String[] rightCol) {
		int m = leftCol.length + 1;
		int startY = y + (height - m * this.lineHeight) / 2;
		int startX = x + 4;
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		this.drawRepeatedBox(graphics, x, startY - 2, width, m * this.lineHeight + 2, this.uiSprites, 1);
		graphics.setColor(-1);
		for (int i = 0; i < leftCol.length; i++) {
			int color = graphics.getColor();
			this.drawColoredText(graphics, leftCol[i], startX, startY + i * this.lineHeight, 0, color);
		}
		for (int i = 0; i < rightCol.length && i < 2; i++) {
			if (rightCol[i] != null) {
				int color = graphics.getColor();
				if (i == 0) {
					this.drawColoredText(graphics, rightCol[i], startX + 10, startY + leftCol.length * this.lineHeight,
							20, color);
				} else {
					// Anchor 24 is TOP | RIGHT.
					this.drawColoredText(graphics, rightCol[i], x + width - 12,
							startY + leftCol.length * this.lineHeight, 24, color);
				}
			}
		}
	}

	/**
	 * Draws a scrollable list. scroll[0] holds the first visible line (or the selected line when
	 * highlight is set); align 1 centres, 2 aligns right.
	 */
	public final void drawListBox(Graphics graph, int x, int y, int width, int height, String[] group,
			int[] scroll, boolean highlight, int align, boolean withBox) {
		short blockH = this.getSpriteHeight(this.uiSprites, 0, 0);
		int visibleLines;
		int startY;
		// A list taller than the area loses room for an arrow of the UI piece's height at the top
		// and bottom.
		if (group.length * this.lineHeight > height) {
			visibleLines = (height - (blockH << 1)) / this.lineHeight;
			startY = y + (height - visibleLines * this.lineHeight) / 2;
		} else {
			visibleLines = height / this.lineHeight;
			startY = y + (height - group.length * this.lineHeight) / 2;
		}
		if (withBox) {
			this.drawRepeatedBox(graph, x, y, width, height, this.uiSprites, 1);
		}
		int firstLine = 0;
		int selectedOption = scroll[0];
		if (group.length > visibleLines) {
			// scroll[0] is clamped in place to 0..length - visibleLines, so the caller sees the
			// corrected value.
			if (scroll[0] >= group.length - visibleLines) {
				firstLine = group.length - visibleLines;
				scroll[0] = firstLine;
			} else if (scroll[0] <= 0) {
				scroll[0] = 0;
				firstLine = 0;
			} else {
				firstLine = scroll[0];
			}

			// Arrows bob one pixel every 4 ticks of counters[3]; with highlight they follow the
			// selection, otherwise the scroll position.
			if (highlight) {
				if (selectedOption < group.length - 1) {
					this.drawVectorSprite(graph, this.uiSprites, width / 2 + x,
							height - blockH + y - (World.counters[3] % 8 / 4 == 0 ? 0 : 1), 0, 0);
				}
				if (selectedOption > 0) {
					this.drawVectorSprite(graph, this.uiSprites, width / 2 + x,
							y - blockH - (World.counters[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
				}
			} else {
				if (firstLine < group.length - visibleLines) {
					this.drawVectorSprite(graph, this.uiSprites, width / 2 + x,
							height + y - blockH - (World.counters[3] % 8 / 4 == 0 ? 0 : 1), 0, 0);
				}
				if (firstLine > 0) {
					this.drawVectorSprite(graph, this.uiSprites, width / 2 + x,
							y + blockH - (World.counters[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
				}
			}
		}
		graph.setClip(0, 0, screenWidth, screenHeight);
		for (int i = firstLine; i < visibleLines + firstLine && i < group.length; i++) {
			int textX;
			switch (align & 0x0f) {
				case 1:
					textX = (width - this.measureText(group[i], true)) / 2 + x;
					break;
				case 2:
					textX = x + width - 2 - this.measureText(group[i], true);
					break;
				default:
					textX = x + 4;
					break;
			}
			// The selected line is red and the others white.
			if (highlight) {
				if (i == selectedOption) {
					graph.setColor(255, 0, 0);
				} else {
					graph.setColor(-1);
				}
			} else {
				graph.setColor(-1);
			}
			int color = graph.getColor();
			this.drawColoredText(graph, group[i], textX, startY + (i - firstLine) * this.lineHeight, 0, color);
		}
	}

	/**
	 * Centred list with a box and no highlight; the last two arguments are not read.
	 */
	public final void drawListBox(Graphics graph, int x, int y, int width, int height, String[] groups,
			int[] scroll, boolean reservedFlag, int reserved) {
		this.drawListBox(graph, x, y, width, height, groups, scroll, false, 1, true);
	}

	/**
	 * Draws a button label with 4 pixels of padding, one line above y; right-aligned labels end at
	 * x.
	 */
	private void drawDialogLine(int x, int y, Graphics graph, String text, boolean rightAligned) {
		int textWidth = this.font.stringWidth(text) + 8;
		int textHeight = this.lineHeight + 4;
		if (rightAligned) {
			x -= textWidth;
		}
		this.drawStyledText(graph, x + 4, y - textHeight + 3, text, 0, 0, -1, -1);
	}

	/** Draws the soft key icons in the lower corners. */
	private void drawArrows(Graphics g) {
		if (this.leftIcon != -1) {
			// Pieces 7 and 8 are the backgrounds behind the left and right icons in the lower
			// corners.
			this.drawVectorSprite(g, this.uiSprites, 2, screenHeight, 0, 7);
			this.drawVectorSprite(g, this.uiSprites, 2,
					screenHeight - this.getSpriteHeight(this.uiSprites, 0, this.leftIcon) - 2, 0, this.leftIcon);
		}
		if (this.rightIcon != -1) {
			this.drawVectorSprite(g, this.uiSprites, screenWidth - 2, screenHeight, 0, 8);
			this.drawVectorSprite(g, this.uiSprites,
					screenWidth - this.getSpriteWidth(this.uiSprites, 0, this.rightIcon) - 2,
					screenHeight - this.getSpriteHeight(this.uiSprites, 0, this.rightIcon) - 2, 0, this.rightIcon);
		}
	}

	// INPUT HANDLING
	public final void clearKeys() {
		// Clears both the live and the snapshot states, so a key held now counts only after it is
		// released and pressed again.
		for (int i = 0; i < 21; i++) {
			this.keyStates[i] = 0;
			this.prevKeyStates[i] = 0;
		}
	}

	/**
	 * True if any key is held or newly pressed in this frame's snapshot.
	 */
	public final boolean anyKeyPressed() {
		for (int i = 0; i < 21; i++) {
			if (this.isKeyDown(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bit 1 or bit 4 in the snapshot, except state 7, which is a key released after being seen.
	 */
	public final boolean isKeyDown(int key) {
		return this.prevKeyStates[key] != 7
				&& ((this.prevKeyStates[key] & 4) != 0 || (this.prevKeyStates[key] & 1) != 0);
	}

	/**
	 * Called when the canvas leaves the screen: pauses the loop, stops the music, opens the pause
	 * screen except on the exit screen, and pauses the player's timers.
	 */
	public final void hideNotify() {
		this.paused = true;
		GameCanvas.stopMusic();
		if (this.gameMode != 66) {
			this.menuOpen = true;
		}
		if (this.gameState != null && this.gameState.player != null) {
			this.gameState.player.pauseTimers();
		}
	}

	/**
	 * Resumes the loop and asks for a full redraw; the pause screen stays until key 0. Keys are
	 * cleared so presses made while hidden do not act.
	 */
	public final void showNotify() {
		this.paused = false;
		if (this.gameState != null) {
			this.gameState.dirtyFlags = 127;
		}
		this.clearKeys();
	}

	/** Returns the last entry of a frame when it is tagged as extra data (top bits 10), else -1. */
	public final int getTileFlag(int tileIndex) {
		int data;
		// >> 30 keeps the sign, so top bits 10 give -2.
		if ((data = this.spriteFrames[tileIndex][this.spriteFrames[tileIndex].length - 1]) >> 30 == -2) {
			return data;
		}
		return -1;
	}

	/**
	 * An index out of range gives 0.
	 */
	public final int counterAt(int stateIdx) {
		if (stateIdx >= 0 && stateIdx < this.counters.length) {
			return this.counters[stateIdx];
		}
		return 0;
	}

	public final void setMode(byte s) {
		this.gameMode = s;
		if (s == 100) {
			menuLines = GameCanvas.splitByChar(GameCanvas.texts[0], '\n');
			if (this.gameState.hasSave()) {
				this.menuCursor = 1;
			} else {
				this.menuCursor = 0;
			}
			this.resumeMusic();
		}
		this.clearKeys();
	}

	/**
	 * Sets the progress and repaints at once.
	 */
	public final void showMessageState(int progress) {
		this.setLoadProgress(progress, true);
	}

	/** Sets the loading progress; -1 ends the loading screen. */
	public final void setLoadProgress(int progress, boolean repaint) {
		if (this.loadProgress == -1 && progress != -1) {
			StringBuffer buffer = new StringBuffer(String.valueOf(lineAt(texts[18], 0))).append("\n");
			String tips = texts[18];
			String allTips = this.getText(18, -1);
			this.loadingTips = this.wrapToWidth(
					buffer.append(lineAt(tips, World.randomInt(splitByChar(allTips, '\n').length - 1) + 1))
							.toString(),
					screenWidth - this.textMargin);
		}
		// Stored as a byte.
		this.loadProgress = ((byte) progress);
		if (progress == -1) {
			this.loadingTips = null;
		}
		if (repaint) {
			// Repaints and waits, so the screen updates while the loop thread is loading.
			this.repaintNow();
		}
	}

	// AUDIO
	public final void resumeMusic() {
		// Restarts music for the current mode: /10.mid on the main menu (musicTrack set to 3),
		// /<musicTrack>.mid in game, and nothing in other modes or when music is off.
		GameCanvas.stopMusic();
		if (GameCanvas.musicPlaying) {
			switch (this.gameMode) {
				case 100:
					GameCanvas.musicTrack = 3;
					this.startMusic("/10.mid");
					GameCanvas.playMusic();
					this.setVolumeLevel();
					return;
				case 101:
					this.startMusic("/" + GameCanvas.musicTrack + ".mid");
					GameCanvas.playMusic();
					this.setVolumeLevel();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A level of 0 or below turns music off. Otherwise music is turned on, the level is clamped to
	 * 5, the mode's track starts if no player exists, and the volume is set.
	 */
	private void applyVolume() {
		if (GameCanvas.musicLevel <= 0) {
			GameCanvas.musicLevel = 0;
			GameCanvas.musicPlaying = false;
			GameCanvas.stopMusic();
			return;
		}
		GameCanvas.musicPlaying = true;
		if (GameCanvas.musicLevel >= 5) {
			GameCanvas.musicLevel = 5;
		}
		if (GameCanvas.bgmPlayer == null) {
			this.resumeMusic();
		}
		if (GameCanvas.bgmPlayer == null) {
			return;
		}
		this.setVolumeLevel();
	}

	/**
	 * Levels 1 to 5 set the VolumeControl to 20 through 100 and level 0 stops the music; nothing
	 * happens without a player or a volume control.
	 */
	private void setVolumeLevel() {
		VolumeControl vc;
		if (GameCanvas.bgmPlayer != null && (vc = (VolumeControl) GameCanvas.bgmPlayer.getControl("VolumeControl")) != null) {
			switch (GameCanvas.musicLevel) {
				case 0:
					GameCanvas.stopMusic();
					return;
				case 1:
					vc.setLevel(20);
					return;
				case 2:
					vc.setLevel(40);
					return;
				case 3:
					vc.setLevel(60);
					return;
				case 4:
					vc.setLevel(80);
					return;
				case 5:
					vc.setLevel(100);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Creates and realizes a MIDI player that loops without end (loop count -1); playMusic starts
	 * it.
	 */
	private void startMusic(String songName) {
		GameCanvas.stopMusic();
		try {
			if (GameCanvas.bgmPlayer != null) {
				return;
			}
			GameCanvas.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(songName),
					"audio/midi");
			GameCanvas.bgmPlayer.realize();
			GameCanvas.bgmPlayer.setLoopCount(-1);
		} catch (Exception e) {
			GameCanvas.stopMusic(); // no half-made player is left to play or take the volume
		}
	}

	/**
	 * musicPlaying is set even when start throws.
	 */
	private static void playMusic() {
		if (GameCanvas.bgmPlayer != null) {
			try {
				GameCanvas.bgmPlayer.start();
			} catch (Exception e) {
			}
			GameCanvas.musicPlaying = true;
		}
	}

	/**
	 * A closed player cannot be reused, so the next track needs a new one from startMusic.
	 */
	public static void stopMusic() {
		if (GameCanvas.bgmPlayer != null) {
			GameCanvas.bgmPlayer.close();
			GameCanvas.bgmPlayer = null;
		}
	}

	/**
	 * True when the key went down this frame. With bit 0x8000000 set the live key states are read
	 * and the press is marked as consumed.
	 */
	public final boolean isKeyPressed(int keyIndex) {
		boolean pri = (keyIndex & 0x8000000) != 0;
		// Clears bit 27 (0x8000000) to get the key index.
		keyIndex &= 0xF7FFFFFF;
		byte[] states = pri ? this.keyStates : this.prevKeyStates;
		// The live path first checks the snapshot.
		if (pri && this.isKeyPressed(keyIndex)) {
			return true;
		}
		// Pressed (bit 1) and not yet seen by an earlier frame (bit 4).
		boolean state = (states[keyIndex] & 1) != 0 && (states[keyIndex] & 4) == 0;

		if (pri && state) {
			// Adding bit 2 makes the next frame's copy report the key once and then clear it, as
			// if released.
			this.keyStates[keyIndex] |= 2;
		}
		return state;
	}

	/**
	 * Key events arrive on the platform's event thread; handleKey writes under keyLock.
	 */
	public final void keyPressed(int rawKey) {
		System.currentTimeMillis();
		handleKey(rawKey, 1);
	}

	public final void keyReleased(int keyCode) {
		handleKey(keyCode, 2);
	}

	/** Maps a key code to a game key and records a press (1) or release (2). */
	private void handleKey(int keyCode, int what) {
		int gameKey;
		if (keyCode >= 48 && keyCode <= 57) { // digits
			gameKey = keyCode - 48;
		} else {
			// Codes -1 to -4 become 13 to 16, -5 becomes 12, -6 and -7 become 19 and 20, -8 and
			// -11 become 17 and 18, '*' becomes 10 and '#' 11; other codes are ignored.
			switch (keyCode) {
				case -11:
					gameKey = 18;
					break;
				case -8:
					gameKey = 17;
					break;
				case -7:
					gameKey = 20;
					break;
				case -6:
					gameKey = 19;
					break;
				case -5:
					gameKey = 12;
					break;
				case -4:
					gameKey = 16;
					break;
				case -3:
					gameKey = 15;
					break;
				case -2:
					gameKey = 14;
					break;
				case -1:
					gameKey = 13;
					break;
				case 35:
					gameKey = 11;
					break;
				case 42:
					gameKey = 10;
					break;
				default:
					gameKey = -1;
					break;
			}
		}
		synchronized (this.keyLock) {
			if (gameKey != -1) {
				// A press overwrites the state with 1, so every new press counts as new; a release
				// adds bit 2 only to a key already recorded.
				if (what == 1) {
					this.keyStates[gameKey] = ((byte) what);
				} else if (this.keyStates[gameKey] != 0) {
					this.keyStates[gameKey] |= what;
				}
			}
		}
	}

	/** Maps a game key back to its key code. */
	public static int gameKeyToKeyCode(int gameKey) {
		// Game keys 21 to 25 map to the codes of digits 5, 2, 8, 4 and 6; unknown keys give 0.
		switch (gameKey) {
			case 0:
				return 48; // 0
			case 1:
				return 49; // 1
			case 2:
				return 50; // 2
			case 3:
				return 51; // 3
			case 4:
				return 52; // 4
			case 5:
				return 53; // 5
			case 6:
				return 54; // 6
			case 7:
				return 55; // 7
			case 8:
				return 56; // 8
			case 9:
				return 57; // 9
			case 10:
				return 42; // *
			case 11:
				return 35; // #
			case 12:
				return -5; // FIRE
			case 13:
				return -1; // UP
			case 14:
				return -2; // DOWN
			case 15:
				return -3; // LEFT
			case 16:
				return -4; // RIGHT
			case 17:
				return -8;
			case 18:
				return -11;
			case 19:
				return -6; // left soft key
			case 20:
				return -7; // right soft key
			case 21:
				return 53;
			case 22:
				return 50;
			case 23:
				return 56;
			case 24:
				return 52;
			case 25:
				return 54;
			default:
				return 0;
		}
	}

	/**
	 * Ends the loop after the current frame, after which run calls Main.exit.
	 */
	static void requestExit(GameCanvas canvas, boolean value) {
		canvas.exitRequested = true;
	}

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and never checked, so thrown passes out unchanged; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
