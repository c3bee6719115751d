/*
 * Runs one game session. It holds the tile map, the unit lists, the camera and the per-map script
 * state, advances them on each update call and draws them on each paint call. update walks a state
 * machine kept in a packed slot of counters (read and written through accessVar), with phase and
 * loopIndex tracking progress inside each loading state. In state 14 it executes the Actor tasks
 * stacked in pendingTasks through runScript, which decodes packed int commands and can suspend a
 * task by setting its ticks. Movement and collision read bit fields of tileLayers and tileTypes,
 * and saveGame and loadGame write and read one RecordStore record in a fixed field order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Hero;
import unnamed.Indexes;
import unnamed.MessageLog;
import unnamed.Projectile;
import unnamed.Stopwatches;
import unnamed.Trigger;
import unnamed.Turret;
import unnamed.Unit;

public final class World implements Indexes {

    /**
     * Built in the constructor around this world; update and handleKey pass keys to it while the
     * state slot is 7 or 8, and script opcode 4 sub 0 opens it through enter.
     */
    public ForgeScreen menu;
    /**
     * Script opcode 10 sub 0 writes entries through setEntry, and its flags array is written to
     * and read back from the save record next to SaveData.unlocked.
     */
    public SaveData store;
    public GameCanvas canvas;
    /**
     * Written to the save record and read back from it; no other code in this class reads the
     * value.
     */
    private boolean saveEnabled = true;
    /**
     * RecordStore name shared by saveGame, loadGame, hasSave and deleteSave. saveGame deletes the
     * store before adding its one record, so the store holds only the latest save.
     */
    private String saveName = "shaonv";
    /**
     * Draw list kept in the order addUnit produces; paint walks it front to back, and
     * rebuildDrawList empties and refills it when dirtyFlags has bit 2 set or a sub-map is active.
     */
    public Vector sortedUnits;
    /**
     * Emptied together with the draw list and drawn in paint after all unit overlays; nothing in
     * this class adds elements to it.
     */
    public Vector effects;
    public short[] mapImageIds;
    /**
     * Map header bytes: [0] selects how tile size and camera range are computed, [1] to [4] are
     * bit shifts of the fields packed in each tileLayers cell, [6] to [9] are projection steps per
     * column and per row, and [10] and [11] are the tile width and height in pixels.
     */
    public byte[] tileParams;
    /**
     * Collision cell size in pixels, width then height. It is static and enterMap recomputes it
     * from tileParams for each map, so all code reads the size of the map loaded last.
     */
    public static byte[] tileSize = {24, 24};
    /**
     * Field masks for tileLayers cells: [0] tile type, [1] decoration sprite, [2] unit sprite, [3]
     * unit index. Script opcode 14 picks a mask by layer and pairs it with the shift
     * tileParams[layer + 1].
     */
    public int[] bitMasks;
    /**
     * Collision flags per tile type, read at (typeField << 1) - 1, so type field 3 reads entry 5.
     * Bits 0-3 mark solid quarters, bits 4-7 and 8-11 describe a sloped surface, bit 12 its
     * direction, bit 13 marks a sloped tile and bits 14-15 equal to 1 mark a pass-through tile.
     */
    public static short[] tileTypes;
    /**
     * Row 0 maps 1-based decoration fields of tileLayers to sprite ids, row 1 maps 1-based unit
     * sprite fields; entry 0 of row 1 is the sprite enterMap gives the player.
     */
    public short[][] spriteIds;
    /**
     * Text blocks per script row; dialogue and choice commands index into the row of the script
     * that issues them.
     */
    public String[][] scripts;
    /**
     * One packed int array per script. In each int, bits 28-31 are matched against the task's
     * trigger code, bits 24-27 against its level (0 matches any level), bits 20-23 give the
     * opcode, and the low bits hold its operands.
     */
    public int[][] commands;
    /**
     * Map cells indexed [row][column]; each int packs the tile type, decoration, unit sprite and
     * unit index fields located by tileParams shifts and bitMasks.
     */
    public int[][] tileLayers;
    /**
     * Shared camera scratch: [0],[1] are outputs of tileToPixel, gridToPixel and pixelToGrid;
     * [2]-[5] the visible tile range; [6],[7] current scroll; [8],[9] map size in pixels;
     * [10],[11] grid columns and rows; [12],[13] focus point; [14],[15] target scroll.
     */
    public short[] cameraState;
    /**
     * Redraw bits: 2 makes rebuildDrawList refill the draw list, 4 lets paint show the HUD while
     * the state slot is 6 or more; paint clears all bits after each frame.
     */
    public byte dirtyFlags = 127;
    /**
     * Screen area of the map as x, y, right and bottom extents; paint translates by [0],[1], and
     * centerCamera uses [2],[3] against the map size.
     */
    public short[] viewport;
    /**
     * While set, update returns true at once without doing anything else. It is set when a map
     * fails to load or by script opcode 10 sub 5, and cleared by clearMapData or a successful
     * loadGame.
     */
    private boolean reloadPending = true;
    /**
     * Per map, one level byte per script row. New tables start with every entry at 1, and
     * getMapFlag reads or writes them, returning 16 when a table or index is missing.
     */
    private static byte[][] mapFlags;
    /**
     * Per-map short values indexed like mapFlags; script opcode 2 sub 0 writes the entry for the
     * issuing unit's index on the current map.
     */
    public static short[][] mapCounters;
    /**
     * Per-map byte tables allocated on a first visit and kept only so they round-trip through
     * saveGame and loadGame and are cleared with the other tables.
     */
    private byte[][] mapStates;
    /**
     * Per-map status bits: bit 0 is set on the first visit by enterMap, bit 1 by script opcode 4
     * sub 3 and tested by opcode 11 sub 3.
     */
    private byte[] mapStatus;
    /**
     * [0] counts updates and drives tile animation, [1] packs state-slot bytes 0-3, [2] packs the
     * timer shorts 4 and 5, [3] scrolls the banner message, [4] is set by script opcode 2 sub 3.
     */
    public static int[] counters = new int[5];
    /**
     * Position of the current map in GameCanvas.flagTable as (row << 16) + column, or -1 when not
     * listed; setMode derives the chapter from the row.
     */
    public int mapPosition = 0;
    public Hero player;
    /**
     * Map units, including invisible trigger blocks without frames; cleared on each map entry and,
     * apart from projectiles, written to the save record.
     */
    public Vector units;
    public Vector projectiles;
    /**
     * Item pickups; moveUnitBy removes them when the player collects them, and paint draws them
     * before interleaved tiles.
     */
    public Vector drops;
    /**
     * Shared by every call of randomInt and reseeded from the clock when a World is built.
     */
    private static Random random = new Random();
    /**
     * Set while a map change is under way; paint draws nothing while it is set, and update clears
     * it once the map's setup reaches state 4 or the minimap step.
     */
    private boolean loadingMap = false;
    /**
     * Direction offsets handed to PathFinder when script units are routed to a target cell.
     */
    private static byte[][] dirVectors = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}};
    /**
     * Per direction the step of tileToPixel: 0 is (0, 1), 1 is (1, 0), 2 is (0, -1), 3 is (-1, 0).
     */
    private static byte[][] dirTable = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * Chooses whether the letterbox animation of task code 9 grows the bars from zero (true) or
     * shrinks them to zero (false).
     */
    private boolean fastMode = false;
    /**
     * While set, script unit lookups and spawns use subUnits, rebuildDrawList draws only them, and
     * paint fills the screen with fillColor instead of the map.
     */
    private boolean inSubMap = false;
    private int fillColor = 0;
    private Vector subUnits = new Vector();
    /**
     * Cleared at the start of runScript and by every command with a nonzero opcode; when set, a
     * dialogue task pans to the player and jumps to its last line.
     */
    boolean waiting = false;
    /**
     * When set, a map entry puts the state slot to 0 instead of 1 or 2; a map change clears it
     * once the state slot is above 0.
     */
    public boolean scrolling;
    /**
     * Stack of script tasks; state 14 always works on the last element, so a task pushed by a
     * running script runs before the one that pushed it resumes.
     */
    public Vector pendingTasks = new Vector();
    static boolean initialized = false;
    /**
     * Filled from column 0 of the attribute data set in loadAssets.
     */
    private short[] valueTable = new short[1];
    /**
     * Overwritten in loadAssets from column 1 of the first rows of the attribute data set.
     */
    public int[] thresholds;
    /**
     * The array reference is final but its entries are not; loadAssets overwrites them with the
     * attribute rows that follow the thresholds rows.
     */
    public static final int[] defaults = {80, 16, 3, 1};
    public MessageLog hud;
    /**
     * ARGB value a freshly created 1x1 mutable image reports, used for the minimap border choice
     * and passed to tintImage.
     */
    private int transparentColor;
    /**
     * Banner text drawn near the top of the screen by paint; it scrolls when wider than the
     * screen, is saved as "" when null and turned back to null on load.
     */
    private String message;
    private static int currentTaskId = -2;
    short[] spawnData;
    /**
     * Bit set of key indexes a tutorial script waits for; bits 0-20 name single keys, bits 21-25
     * name key pairs, and getPendingKeyBit finds the one pressed.
     */
    public static int pendingActions = 0;
    private static boolean forcingKey = false;
    /**
     * When set and no keys are awaited, each update pushes a trigger-6 task for script row 0 and
     * switches to state 14.
     */
    boolean autoMode;
    /**
     * Static and saved; while set, update sends input to handleKey and waits until every
     * capability flag is true again.
     */
    public static boolean inputLocked = false;
    /**
     * -1 for none, otherwise which capability setMoveFlags and handleKey turn off: 0 horizontal
     * move, 1 vertical move, 2 act, 3 move.
     */
    public byte moveMode;
    /**
     * Capability flags; a locked tutorial step ends only when all four are true.
     */
    boolean canMoveH;
    boolean canMoveV;
    boolean canAct;
    boolean canMove;
    /**
     * Set by script opcode 4 sub 7; forces paint to draw the HUD, even in state 14.
     */
    private static boolean showHud = false;
    /**
     * Result byte last passed to setMode, kept in the save record.
     */
    public byte lastState;
    public short[] scores;
    /**
     * Per chapter four slots, -1 when unset: slots 0 and 2 keep the highest score, slot 1 the
     * lowest, slot 3 the grade 0-4 of the last completion.
     */
    public short[][] bestScores;
    /**
     * Per chapter the divisors that turn the three session scores into percentages in setMode.
     */
    private static short[][] scoreLimits = {
        {85, 50, 85},
        {154, 80, 154},
        {93, 75, 93},
        {316, 100, 316}
    };
    /**
     * Set by setMode to (mapPosition >> 16) - 1 when a chapter ends; values outside 0-3 record no
     * result.
     */
    public int chapter;
    public int mapId;
    /**
     * True while scripted tasks are running; runScript clears it when the last task ends and state
     * 14 clears it when the stack is empty.
     */
    public boolean inScene;
    public boolean vulnerable;
    /**
     * Selects the fresh-entry path of enterMap; loadGame clears it so saved units are restored
     * instead of spawned from tiles, and enterMap sets it back.
     */
    private boolean firstEntry;
    private int fadeFrame;
    public boolean showingFlash;
    private int taskIndex;
    /**
     * Step counter inside the loading states of update; loadSection advances it for task codes 0
     * and 1 and each state resets it when done.
     */
    int phase;
    /**
     * Next script row or unit index to process in the multi-step loading phases of update.
     */
    private int loopIndex;
    /**
     * State slot value recorded by accessVar whenever the state is rewritten while not 14; state
     * 14 returns to it when the task stack empties.
     */
    int savedState;
    /**
     * Map slot captured before the trigger-12 scripts of state 4 run, so phase 1 can tell whether
     * those scripts changed the map.
     */
    private int lastMapCheck;
    static boolean redrawNeeded = true;
    /**
     * Heights of the black bars paint draws; the top value draws a bar at both top and bottom, the
     * bottom value one more bar at the bottom.
     */
    private static int letterboxTop = 0;
    private static int letterboxBottom = 0;
    private int fadeSteps;
    /**
     * Full bar heights used by the letterbox task; script opcode 4 sub 2 sets them to twice its
     * operands, or to a fifth of the screen for 0.
     */
    private static int fadeStepTop = GameCanvas.screenHeight / 5;
    private static int fadeStepBottom = GameCanvas.screenHeight / 5;
    public boolean visible;
    static String speakerName = null;
    /**
     * Random screen offsets applied while shakeTicks is positive, kept so the view stays inside
     * the map.
     */
    public int shakeX;
    public int shakeY;
    public int shakeTicks;
    private int shakeRangeValue;
    /**
     * Counts updates in state 6 and sets the frame of the slot frame paint draws, one frame per
     * three updates.
     */
    public int ticks;
    public int actionType;
    /**
     * Full-screen animation row of task code 8; frameIndex / 2 picks the frame, so each frame is
     * shown for two updates.
     */
    private short[] spriteFrames;
    private int frameIndex;
    /**
     * Minimap built in update once a map is set up, one pixel per cell inside a one-pixel border.
     */
    private Image mapImage;

    public World(GameCanvas host, int mapCount) {
        thresholds = new int[]{0, 20, 50, 120};
        transparentColor = 0;
        message = null;
        autoMode = false;
        moveMode = -1;
        canMoveH = true;
        canMoveV = true;
        canAct = true;
        canMove = true;
        lastState = 0;
        scores = new short[3];
        bestScores = new short[4][4];
        chapter = -1;
        mapId = -1;
        new Vector();
        inScene = false;
        firstEntry = true;
        fadeFrame = 0;
        taskIndex = 0;
        phase = 0;
        loopIndex = 0;
        savedState = 0;
        lastMapCheck = 0;
        fadeSteps = 5;
        visible = true;
        shakeX = 0;
        shakeY = 0;
        shakeTicks = 0;
        shakeRangeValue = 8;
        ticks = 999;
        actionType = 0;
        spriteFrames = null;
        frameIndex = 0;
        mapImage = null;
        // probe the device's representation of a transparent pixel
        Image temp = Image.createImage(1, 1);
        int[] buffer = new int[1];
        temp.getRGB(buffer, 0, 1, 0, 0, 1, 1);
        transparentColor = buffer[0];
        // -1 marks a best-score slot with no result yet; setMode and the save record depend on it.
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                bestScores[i][j] = -1;
            }
        }
        // menu and store receive this world before canvas is assigned below, so their constructors
        // must not reach World.canvas.
        menu = new ForgeScreen(host, this);
        store = new SaveData(host, this);
        canvas = host;
        cameraState = new short[16];
        spriteIds = new short[2][];
        viewport = new short[4];
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = GameCanvas.screenWidth;
        viewport[3] = GameCanvas.screenHeight;
        // Per-map tables are sized by the map count given by the caller, and each map's inner
        // arrays are allocated lazily by enterMap or getMapFlag.
        mapFlags = new byte[mapCount][];
        mapCounters = new short[mapCount][];
        mapStates = new byte[mapCount][];
        mapStatus = new byte[mapCount];
        units = new Vector();
        projectiles = new Vector();
        sortedUnits = new Vector();
        effects = new Vector();
        drops = new Vector();
        // The hero is built after the unit lists exist and is given level 0 further down, after
        // the stopwatches and HUD log are set up.
        player = new Hero(this);
        random.setSeed(System.currentTimeMillis());
        Stopwatches.initialize(18);
        hud = new MessageLog();
        player.setLevel(0);
        // computeSpriteBoxes returns its result through the one-element array, whose element
        // becomes spawnData.
        short[][] table = new short[1][];
        canvas.computeSpriteBoxes(canvas.menuSprites, 0, table);
        spawnData = table[0];
    }

    /**
     * Loads the tables a session needs before the first map: menu data, then values copied out of
     * the attribute data set, whose vector is emptied afterwards, then the text and dialogue
     * sprite packs.
     */
    private void loadAssets() {
        menu.load();
        canvas.loadDataSet(6, canvas.tileAttrs);
        for (int i = 0; i < valueTable.length; i++) {
            valueTable[i] = (short) GameCanvas.readTileAttr(canvas.tileAttrs, i, 0, 0, null, false);
        }
        // Rows 0 to 3 of column 1 fill thresholds; the next rows, starting at thresholds.length,
        // fill defaults, so the two tables sit back to back.
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i] = (short) GameCanvas.readTileAttr(canvas.tileAttrs, i, 1, 0, null, false);
        }
        for (int i = 0; i < defaults.length; i++) {
            defaults[i] = (short) GameCanvas.readTileAttr(canvas.tileAttrs, i + thresholds.length, 1, 0, null, false);
        }
        canvas.tileAttrs.removeAllElements();
        // Text pack i is loaded from pack number i + 14 into a new vector, replacing any earlier
        // list.
        for (int i = 0; i < canvas.textLists.length; i++) {
            canvas.textLists[i] = new Vector();
            if (i == canvas.textLists.length - 1) {
                canvas.loadSpritePack(i + 14, canvas.textLists[i], false);
            } else {
                canvas.loadSpritePack(i + 14, canvas.textLists[i], false);
            }
        }
        canvas.loadSpritePack(30, canvas.dialogSprites, true);
    }

    /**
     * Records a result byte; 0 means a chapter ended, which stores best scores and a grade for
     * chapters 0-3 and clears the session scores.
     */
    private void setMode(byte result) {
        if (result == 0) {
            // mapPosition holds the flagTable row in its upper half, so row 1 becomes chapter 0; a
            // map not found in flagTable gives -1 >> 16 = -1 and mode -2.
            int mode = (mapPosition >> 16) - 1;
            chapter = mode;
            switch (mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // bestScores rows have four slots while scores has three, so the last slot
                    // takes the grade computed from all three scores.
                    for (int i = 0; i < bestScores[mode].length; i++) {
                        if (i == bestScores[mode].length - 1) {
                            // Averages three percentages; the second score counts inversely.
                            // Example chapter 0 with scores 85, 25, 68: 100, 100 - 50 = 50, 80,
                            // sum 230, average 76, grade 1.
                            int rank = (scores[0] * 10000 / scoreLimits[mode][0] / 100
                                    + (100 - scores[1] * 10000 / scoreLimits[mode][1] / 100)
                                    + scores[2] * 10000 / scoreLimits[mode][2] / 100) / 3;
                            int grade;
                            // Grade bands: below 60 is 0, below 80 is 1, below 90 is 2, below 95
                            // is 3, else 4.
                            if (rank < 60) {
                                grade = 0;
                            } else if (rank < 80) {
                                grade = 1;
                            } else if (rank < 90) {
                                grade = 2;
                            } else if (rank < 95) {
                                grade = 3;
                            } else {
                                grade = 4;
                            }
                            bestScores[mode][i] = (short) grade;
                        } else if (i == 1) {
                            if (bestScores[mode][i] == -1 || scores[i] < bestScores[mode][i]) {
                                bestScores[mode][i] = scores[i];
                            }
                        } else if (bestScores[mode][i] == -1 || scores[i] > bestScores[mode][i]) {
                            bestScores[mode][i] = scores[i];
                        }
                    }
                    // Signals the canvas to show the results and stops the hero's timers.
                    canvas.resultOpen = true;
                    player.pauseTimers();
                    break;
                default:
                    break;
            }
            // Session scores are zeroed after each result 0, including when the mode is outside
            // 0-3.
            for (int i = 0; i < scores.length; i++) {
                scores[i] = 0;
            }
        }
        lastState = result;
    }

    /**
     * Runs the task's script from its saved pc, executing only the commands whose trigger and
     * level match the task. A command that needs several updates stores a wait code in ticks and
     * stops the scan, and state 14 finishes it later and advances pc. Returns true when a
     * trigger-4 command ran or the map changed; false otherwise.
     */
    public final boolean runScript(Actor scriptActor) {
        // Level 16 is what getMapFlag returns for a missing entry and what opcode 3 writes to
        // retire a unit, so such tasks are dropped at the bottom.
        if (commands[scriptActor.x] != null && scriptActor.flag < 16) {
            boolean handled = false;
            inScene = true;
            waiting = false;
            int paramX = 0;
            int paramY = 0;
            int paramLayer = 0;
            int pc = scriptActor.pc;
            // pc is copied back to the task after each command, so a scan stopped with break scan
            // leaves the task on the command that caused the stop.
            scan: while (pc < commands[scriptActor.x].length) {
                int level;
                // Bits 28-31 must equal the task's trigger code and bits 24-27 must be 0 or equal
                // the task's level; other commands are passed over.
                if ((commands[scriptActor.x][pc] >> 28 & 0xf) == scriptActor.y
                        && ((level = commands[scriptActor.x][pc] >> 24 & 0xf) == 0 || level == scriptActor.flag)) {
                    player.pauseTimers();
                    // Trigger 4 comes from the player touching a unit; the hero is put back into
                    // its direction's idle state and keys are cleared so the touch does not
                    // repeat.
                    if (scriptActor.y == 4) {
                        player.setState(player.bytes[8], 0);
                        canvas.clearKeys();
                        handled = true;
                    }
                    int opcode;
                    if ((opcode = commands[scriptActor.x][pc] >> 20 & 0xf) != 0) {
                        waiting = false;
                    }
                    // While the state slot is below 4 (map still being set up), a trigger-14 task
                    // stops at its first matching command that is not opcode 10.
                    if (scriptActor.y == 14 && accessVar(0, 0, false) < 4 && opcode != 10) {
                        break scan;
                    }
                    switch (opcode) {
                        case 0: {
                            int index = commands[scriptActor.x][pc] >> 14 & 0x3f;
                            int style = commands[scriptActor.x][pc] >> 10 & 0xf;
                            if (6 == style) {
                                String[] lines = canvas.splitLines(scripts[scriptActor.x][index]);
                                StringBuffer joined = new StringBuffer();
                                for (int k = 0; k < lines.length; k++) {
                                    joined.append(lines[k]);
                                }
                                message = joined.toString();
                                counters[3] = 0;
                                break;
                            }
                            scriptActor.stats[3] = index;
                            scriptActor.stats[4] = style;
                            scriptActor.stats[5] = 0;
                            scriptActor.ticks = 1;
                            canvas.clearKeys();
                            if (opcode != 9) {
                                scriptActor.items.removeAllElements();
                            }
                            return false;
                        }
                        // Opcode 1 changes map: bits 14-19 target map, 8-13 start column, 2-7
                        // start row, 0-1 facing. Later commands are not run, and the task stack is
                        // emptied.
                        case 1: {
                            if (accessVar(0, 0, false) > 0) {
                                scrolling = false;
                            }
                            int targetMap = commands[scriptActor.x][pc] >> 14 & 0x3f;
                            int iStartX = commands[scriptActor.x][pc] >> 8 & 0x3f;
                            int iStartY = commands[scriptActor.x][pc] >> 2 & 0x3f;
                            int iStartDir = commands[scriptActor.x][pc] & 3;
                            mapId = targetMap;
                            System.out.println(new StringBuffer("iMapid ======  ").append(targetMap).toString());
                            loadingMap = true;
                            inScene = false;
                            GameCanvas.labels = null;
                            // On failure enterMap has shown an error and set reloadPending, so
                            // update stops at once on the next call.
                            if (!enterMap(targetMap, iStartX, iStartY, iStartDir)) {
                                return true; // the failure panel is up and reloadPending leads to the title
                            }
                            // The camera is placed at once, at three quarters of the width for
                            // facing 0 and a quarter otherwise, so more of the map ahead is
                            // visible.
                            centerCamera(iStartX, iStartY, true, true, player.facing == 0 ? 1 : 2);
                            updateCamera(true);
                            sortedUnits.removeAllElements();
                            effects.removeAllElements();
                            addUnit(player);
                            // dirtyFlags 3 makes the next update rebuild the draw list from the
                            // new map's units.
                            dirtyFlags = 3;
                            player.restartTimers();
                            GameCanvas.labels = canvas.wrapColoredAlt(GameCanvas.texts[23], '|', GameCanvas.screenWidth);
                            pendingTasks.removeAllElements();
                            return true;
                        }
                        // Opcode 2 sets values: bits 17-19 choose the target, bits 5-16 hold the
                        // value (0-4095).
                        case 2: {
                            int varId = commands[scriptActor.x][pc] >> 17 & 7;
                            int varValue = commands[scriptActor.x][pc] >> 5 & 0xfff;
                            switch (varId) {
                                case 0:
                                    // Target 0 writes the issuing unit's attrs[2] for trigger 2,
                                    // otherwise its entry in mapCounters for the current map;
                                    // units with index 0 are left alone.
                                    if (scriptActor.unit != null && scriptActor.unit.bytes[7] != 0) {
                                        if (scriptActor.y == 2) {
                                            scriptActor.unit.attrs[2] = (short) varValue;
                                        } else {
                                            mapCounters[accessVar(2, 0, false)][scriptActor.unit.bytes[7]] = (short) varValue;
                                        }
                                    }
                                    break;
                                // Targets 1 and 2 start the timers in state slots 4 and 5, which
                                // update counts down once per call and fires through
                                // loadSection(8, ...) at zero.
                                case 1:
                                    accessVar(4, varValue, true);
                                    break;
                                case 2:
                                    accessVar(5, varValue, true);
                                    break;
                                // Target 3 stores the value, moves past this command and ends the
                                // scan, so the rest of the script runs on a later pass.
                                case 3:
                                    counters[4] = varValue;
                                    scriptActor.pc++;
                                    break scan;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Opcodes 3 and 8 write a level byte: bits 12-19 minus 1 name the map (-1
                        // means current), bits 5-11 minus 1 the script row, bits 0-4 the value
                        // (0-31).
                        case 3:
                        case 8: {
                            int currentMap = accessVar(2, 0, false);
                            int targetMap = (commands[scriptActor.x][pc] >> 12 & 0xff) - 1;
                            int flagIndex = (commands[scriptActor.x][pc] >> 5 & 0x7f) - 1;
                            int value = commands[scriptActor.x][pc] & 0x1f;
                            // Row -1 is resolved from the issuing unit's index, or 1 for trigger
                            // 12, or 0 for trigger 6; if still -1, getMapFlag ignores the write.
                            if (flagIndex == -1) {
                                if (scriptActor.unit != null) {
                                    flagIndex = scriptActor.unit.bytes[7];
                                } else if (scriptActor.y == 12) {
                                    flagIndex = 1;
                                } else if (scriptActor.y == 6) {
                                    flagIndex = 0;
                                }
                            }
                            if (targetMap == -1) {
                                targetMap = currentMap;
                            }
                            getMapFlag(targetMap, flagIndex, value, true);
                            // Value 16 retires a script: units with that index on the current map
                            // are reset and hidden, and later tasks at level 16 are dropped by the
                            // check at the top.
                            if (value == 16 && mapFlags[targetMap] != null && targetMap == currentMap) {
                                if (inSubMap) {
                                    for (int k = 0; k < subUnits.size(); k++) {
                                        Unit unit;
                                        if ((unit = (Unit) subUnits.elementAt(k)).bytes[7] == flagIndex) {
                                            unit.reset();
                                            unit.hidden = true;
                                        }
                                    }
                                    break;
                                }
                                for (int k = 0; k < units.size(); k++) {
                                    Unit unit;
                                    if ((unit = (Unit) units.elementAt(k)).bytes[7] == flagIndex) {
                                        unit.reset();
                                        unit.hidden = true;
                                    }
                                }
                            }
                            break;
                        }
                        // Opcode 4 holds assorted actions: bits 17-19 select one, bits 12-16, 6-11
                        // and 0-5 are its three operands.
                        case 4: {
                            int subId = commands[scriptActor.x][pc] >> 17 & 7;
                            int p1 = commands[scriptActor.x][pc] >> 12 & 0x1f;
                            int p2 = commands[scriptActor.x][pc] >> 6 & 0x3f;
                            int p3 = commands[scriptActor.x][pc] & 0x3f;
                            switch (subId) {
                                case 0:
                                    menu.enter(p2, p1);
                                    break;
                                // Camera pan: operands give speed and target cell, with cell (0,
                                // 0) meaning the player's pixel position; the task waits in code 4
                                // until scrollTowards reaches it.
                                case 1:
                                    if (p2 != -1 && p3 != -1) {
                                        scriptActor.ticks = 4;
                                        short[] tilePos = new short[2];
                                        if (p2 == 0 && p3 == 0) {
                                            tilePos[0] = player.attrs[0];
                                            tilePos[1] = player.attrs[1];
                                        } else {
                                            gridToPixel(p2, p3, tilePos);
                                        }
                                        scriptActor.stats[0] = p1;
                                        scriptActor.stats[1] = tilePos[0];
                                        scriptActor.stats[2] = tilePos[1];
                                        break scan;
                                    }
                                    break;
                                // Letterbox: the first operand picks growing (1) or shrinking (0)
                                // bars, the other two give half the bar heights, 0 meaning a fifth
                                // of the screen; code 9 then runs six updates.
                                case 2: {
                                    switch (p1) {
                                        case 0:
                                            fastMode = false;
                                            break;
                                        case 1:
                                            fastMode = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    fadeSteps = 5;
                                    int p2Temp = p2 << 1;
                                    int p3Temp;
                                    if ((p3Temp = p3 << 1) == 0) {
                                        fadeStepBottom = GameCanvas.screenHeight / 5;
                                    } else {
                                        fadeStepBottom = p3Temp;
                                    }
                                    if (p2Temp == 0) {
                                        fadeStepTop = GameCanvas.screenHeight / 5;
                                    } else {
                                        fadeStepTop = p2Temp;
                                    }
                                    scriptActor.ticks = 9;
                                    break scan;
                                }
                                case 3:
                                    mapStatus[accessVar(2, 0, false)] |= 2;
                                    break;
                                // Starts the trigger-1 script of unit index p1 as a new task on
                                // top of the stack; found is a unit with frames and that index, or
                                // null. This task moves past the command and yields so the new
                                // task runs first.
                                case 4: {
                                    Unit found = null;
                                    int k = 0;
                                    for (; k < units.size()
                                            && ((found = (Unit) units.elementAt(k)).bytes[7] != p1 || found.frames == null); found = null, k++) {}
                                    Actor newScene = new Actor(p1, 1, getMapFlag(-1, p1, 0, false), found);
                                    pendingTasks.addElement(newScene);
                                    scriptActor.pc++;
                                    return false;
                                }
                                // Music: 0 stops playback; otherwise track p3 is started only if
                                // it differs from the current one.
                                case 5:
                                    if (p1 == 0) {
                                        GameCanvas.musicTrack = -1;
                                        GameCanvas.stopMusic();
                                        break;
                                    }
                                    if (GameCanvas.musicTrack != p3) {
                                        GameCanvas.musicTrack = (byte) p3;
                                        canvas.resumeMusic();
                                    }
                                    break;
                                // Sub-map switch: 0 drops the sub-map units and leaves, 1 enters
                                // and fills the screen with colorTable[p2]; a bad index is printed
                                // and leaves fillColor as it was.
                                case 6:
                                    switch (p1) {
                                        case 0:
                                            subUnits.removeAllElements();
                                            inSubMap = false;
                                            break;
                                        case 1:
                                            inSubMap = true;
                                            try {
                                                fillColor = canvas.colorTable[p2];
                                                break;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    showHud = p1 == 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Opcode 5 puts the issuing unit into state bits 2-3, loads stat set bits
                        // 4-11 for kinds up to 50, and inserts it in the draw list.
                        case 5: {
                            int scidx = commands[scriptActor.x][pc] >> 4 & 0xff;
                            int idxMove = commands[scriptActor.x][pc] >> 2 & 3;
                            if (scriptActor.unit != null && scriptActor.unit.frames != null) {
                                scriptActor.unit.setState(idxMove, 0);
                                if (scriptActor.unit.kind <= 50) {
                                    scriptActor.unit.loadStats(scidx);
                                }
                                addUnit(scriptActor.unit);
                            }
                            break;
                        }
                        // Opcode 6 changes hero stats: bits 16-19 pick the change, bits 9-15 minus
                        // 63 give a signed amount (-63 to 64), bits 0-8 a second operand (0-511).
                        // Example: raw 65 and 100 with selector 0 add 2 * 100 = 200 to stat 6.
                        case 6: {
                            int statId = commands[scriptActor.x][pc] >> 16 & 0xf;
                            int arg1 = (commands[scriptActor.x][pc] >> 9 & 0x7f) - 63;
                            int arg2 = commands[scriptActor.x][pc] & 0x1ff;
                            switch (statId) {
                                case 0:
                                    player.addStat(arg1 * arg2, 6);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    // Selectors 1-3 acquire item arg2 arg1 times; a zero or
                                    // negative amount acquires nothing.
                                    for (int k = 0; k < arg1; k++) {
                                        player.acquireSlot(arg2, 0);
                                    }
                                    break;
                                case 4:
                                    player.addStat(arg1 * arg2, 20);
                                    break;
                                case 6:
                                    player.addStat(arg1, arg2 + 21);
                                    break;
                                case 7:
                                    player.addStat(arg1, 7);
                                    break;
                                case 9:
                                    player.applyItemBonus(Hero.reserveSlots[arg1][0], Hero.reserveSlots[arg1][1], true);
                                    player.applyItemBonus(arg2, 0, true);
                                    break;
                                case 11:
                                    player.setLevel(arg1);
                                    break;
                                case 13:
                                    player.addStat(arg1 * arg2, 27);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Opcode 7 scales unit values: bits 10-16 minus 1 choose the target kind
                        // (-1 none, 0 the hero), bits 7-9 the action, bits 0-6 a percentage
                        // (0-127).
                        case 7: {
                            int targetKind = (commands[scriptActor.x][pc] >> 10 & 0x7f) - 1;
                            int subId = commands[scriptActor.x][pc] >> 7 & 7;
                            int percent = commands[scriptActor.x][pc] & 0x7f;
                            if (targetKind != -1) {
                                Unit target = null;
                                if (targetKind == 0) {
                                    target = player;
                                } else if (scriptActor.unit != null) {
                                    if (scriptActor.unit.kind != targetKind) {
                                        int k = 0;
                                        for (; k < units.size() && (target = (Unit) units.elementAt(k)).kind != targetKind; target = null, k++) {}
                                    } else {
                                        target = scriptActor.unit;
                                    }
                                }
                                if (target != null) {
                                    if (subId == 0) {
                                        target.bytes[Unit.HP_THRESHOLD] = 0;
                                        break;
                                    }
                                    if (subId == 1) {
                                        target.bytes[Unit.HP_THRESHOLD] = (byte) percent;
                                        break;
                                    }
                                    // Action 2 sets current health to a percentage of the maximum:
                                    // the hero through stats 8 and 2, other units through
                                    // stats[16] and stats[2].
                                    if (subId == 2) {
                                        if (target == player) {
                                            player.setOrAddStat(percent * player.getStat(8) / 100, 2, true);
                                            break;
                                        }
                                        target.stats[2] = percent * target.stats[16] / 100;
                                        break;
                                    }
                                    if (subId == 3) {
                                        if (target == player) {
                                            player.setOrAddStat(percent * player.getStat(18) / 100, 19, true);
                                        }
                                        break;
                                    }
                                    // Actions 4 and 5 raise a non-hero unit's stats[0] or stats[1]
                                    // by the percentage; example 50 percent of 40 gives 60.
                                    if (subId == 4) {
                                        if (target != player) {
                                            target.stats[0] += percent * target.stats[0] / 100;
                                        }
                                        break;
                                    }
                                    if (subId == 5 && target != player) {
                                        target.stats[1] += percent * target.stats[1] / 100;
                                    }
                                }
                            }
                            break;
                        }
                        // Opcode 9 moves units: bits 15-19 give the unit index (0 is the hero),
                        // bits 12-14 the action, bits 6-11 and 0-5 two operands. A missing unit
                        // skips every action except 6.
                        case 9: {
                            int unitId = commands[scriptActor.x][pc] >> 15 & 0x1f;
                            int subId = commands[scriptActor.x][pc] >> 12 & 7;
                            int argA = commands[scriptActor.x][pc] >> 6 & 0x3f;
                            int argB = commands[scriptActor.x][pc] & 0x3f;
                            Unit target = null;
                            if (unitId != 0) {
                                if (inSubMap) {
                                    int k = 0;
                                    for (; k < subUnits.size() && (target = (Unit) subUnits.elementAt(k)).bytes[7] != unitId; target = null, k++) {}
                                } else {
                                    int k = 0;
                                    for (; k < units.size() && (target = (Unit) units.elementAt(k)).bytes[7] != unitId; target = null, k++) {}
                                }
                            } else {
                                target = player;
                            }
                            if (subId != 6 && target == null) {
                                break;
                            }
                            switch (subId) {
                                // Action 0 records a destination cell and adds the unit to the
                                // task's batch; the batch survives only while the next commands
                                // are also opcode 9.
                                case 0:
                                    target.bytes[14] = (byte) argA;
                                    target.bytes[15] = (byte) argB;
                                    scriptActor.items.addElement(target);
                                    break;
                                // Action 1 plans a path for every batched unit, treating the cells
                                // of the other drawn units that have frames as blocked, then waits
                                // in code 6 until the batch empties.
                                case 1: {
                                    Vector pathMap = new Vector();
                                    for (int k = 0; k < scriptActor.items.size(); k++) {
                                        Unit mover = (Unit) scriptActor.items.elementAt(k);
                                        pathMap.removeAllElements();
                                        for (int m = 0; m < sortedUnits.size(); m++) {
                                            Unit other;
                                            if ((other = (Unit) sortedUnits.elementAt(m)) != mover && other.frames != null) {
                                                byte[] cell = new byte[2];
                                                cell[0] = other.bytes[0];
                                                cell[1] = other.bytes[1];
                                                pathMap.addElement(cell);
                                            }
                                        }
                                        // The mover is snapped to its cell before planning so the
                                        // path starts from an exact grid position.
                                        mover.placeAt(mover.bytes[0], mover.bytes[1], true);
                                        mover.path = new PathFinder(mover, pathMap, mover.bytes[0], mover.bytes[1], mover.bytes[14],
                                                mover.bytes[15], dirVectors, tileLayers).path;
                                        mover.pathIndex = 0;
                                        mover.stepCount = 0;
                                        mover.lastDir = -1;
                                    }
                                    scriptActor.ticks = 6;
                                    break scan;
                                }
                                // Action 4 sets direction and animation row for a batched unit;
                                // action 5 then waits in code 7 until each batched animation has
                                // played to its end.
                                case 4:
                                    target.bytes[8] = (byte) argA;
                                    target.updateFacing(argA);
                                    target.attrs[5] = (short) argB;
                                    scriptActor.items.addElement(target);
                                    break;
                                case 5:
                                    scriptActor.ticks = 7;
                                    break scan;
                                // Action 6 plays animation row argA of sprite slot unitId full
                                // screen argB times, through task code 8; it needs no unit, so the
                                // missing-unit check passes it.
                                case 6:
                                    scriptActor.stats[0] = unitId;
                                    scriptActor.stats[1] = argA;
                                    scriptActor.stats[2] = argB;
                                    scriptActor.stats[3] = 0;
                                    scriptActor.ticks = 8;
                                    break scan;
                                case 7:
                                    player.reset();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Opcode 10 handles flow and tutorial steps: bits 16-19 action, bits 10-15
                        // minus 1 a parameter, bits 2-9 a value, bits 0-1 a flag.
                        case 10: {
                            int subId = commands[scriptActor.x][pc] >> 16 & 0xf;
                            int param = (commands[scriptActor.x][pc] >> 10 & 0x3f) - 1;
                            int value = commands[scriptActor.x][pc] >> 2 & 0xff;
                            int flag = commands[scriptActor.x][pc] & 3;
                            if (subId == 0) {
                                currentTaskId = param;
                                System.out.println(new StringBuffer("TaskID ======  ").append(currentTaskId).toString());
                            }
                            switch (subId) {
                                case 0:
                                    store.setEntry(param, value, flag);
                                    break;
                                case 5:
                                    reloadPending = true;
                                    break;
                                case 6:
                                    setMode((byte) param);
                                    break;
                                case 10:
                                    if (param != -1) {
                                        setMoveFlags(param, flag, value);
                                    }
                                    break;
                                // Action 11 sets the awaited key and waits in code 10 for it;
                                // action 12 sets it and then presses and releases that key itself
                                // before waiting in code 11.
                                case 11:
                                    if (param != -1) {
                                        setMoveFlags(param, flag, value);
                                    }
                                    scriptActor.ticks = 10;
                                    break scan;
                                case 12: {
                                    if (param != -1) {
                                        setMoveFlags(param, flag, value);
                                    }
                                    pendingActions = 0;
                                    forcingKey = true;
                                    canvas.keyPressed(GameCanvas.gameKeyToKeyCode(param));
                                    canvas.keyReleased(GameCanvas.gameKeyToKeyCode(param));
                                    // Rewrites the state slot with its own value, going through
                                    // accessVar's write path.
                                    accessVar(0, accessVar(0, 0, false), true);
                                    scriptActor.ticks = 11;
                                    break scan;
                                }
                                case 13:
                                    autoMode = param == 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Opcode 11 branches: bits 16-19 pick the form, bits 10-15 a text block,
                        // bits 3-9 a map index.
                        case 11: {
                            int subId = commands[scriptActor.x][pc] >> 16 & 0xf;
                            int textIndex = commands[scriptActor.x][pc] >> 10 & 0x3f;
                            int mapIndex = commands[scriptActor.x][pc] >> 3 & 0x7f;
                            // Form 0 shows a yes/no hint and form 2 a choice list; both wait
                            // (codes 2 and 3) and then push a follow-up task for the same row.
                            if (subId == 0) {
                                canvas.choice = 0;
                                scriptActor.stats[0] = textIndex;
                                scriptActor.ticks = 2;
                                return false;
                            }
                            if (subId == 2) {
                                canvas.choice = 0;
                                scriptActor.stats[0] = textIndex;
                                scriptActor.ticks = 3;
                                return false;
                            }
                            // Form 3 branches on bit 1 of the map's status: a trigger-9 task when
                            // set, trigger-10 otherwise; pc moves first so this task continues
                            // after the branch.
                            if (subId == 3) {
                                scriptActor.pc++;
                                if ((mapStatus[mapIndex] >> 1 & 1) == 1) {
                                    pendingTasks.addElement(new Actor(scriptActor.x, 9, scriptActor.flag, scriptActor.unit));
                                    return false;
                                }
                                pendingTasks.addElement(new Actor(scriptActor.x, 10, scriptActor.flag, scriptActor.unit));
                                return false;
                            }
                            break;
                        }
                        // Opcode 13 manages script-placed units: bits 14-19 a sprite type, bits
                        // 10-13 the action, bits 2-9 a value, bits 0-1 a direction.
                        case 13: {
                            int spriteType = commands[scriptActor.x][pc] >> 14 & 0x3f;
                            int subId = commands[scriptActor.x][pc] >> 10 & 0xf;
                            int value = commands[scriptActor.x][pc] >> 2 & 0xff;
                            int dir = commands[scriptActor.x][pc] & 3;
                            switch (subId) {
                                // Action 0 only stores a column for action 1; paramX is local, so
                                // both commands must run in the same call.
                                case 0:
                                    paramX = value;
                                    break;
                                // Action 1 spawns a unit of the first sprite in spriteIds row 1
                                // whose type field matches; types from 50 up become turrets. The
                                // unit is placed at (paramX, value) with mode 2, which actions 3
                                // and 4 look for.
                                case 1: {
                                    short spId = 0;
                                    for (int k = 0; k < spriteIds[1].length; k++) {
                                        if ((canvas.spriteDataDic[spriteIds[1][k]] >> 4 & 0x3f) == spriteType) {
                                            spId = spriteIds[1][k];
                                            break;
                                        }
                                    }
                                    int sId = canvas.spriteDataDic[spId];
                                    Unit wNew;
                                    if ((sId >> 4 & 0x3f) < 50) {
                                        wNew = new Unit(this, 0, 0);
                                    } else {
                                        wNew = new Turret(this, 0, 0);
                                    }
                                    accessVar(2, 0, false);
                                    wNew.init(paramX, value, spId, 0, 2);
                                    if (inSubMap) {
                                        subUnits.addElement(wNew);
                                    } else {
                                        units.addElement(wNew);
                                    }
                                    addUnit(wNew);
                                    break;
                                }
                                // Actions 3 and 4 pick the newest unit placed with mode 2 whose
                                // animInfo equals the matched sprite's data, searching from the
                                // end of the list.
                                case 3: {
                                    Unit pWork = null;
                                    short sId2 = 0;
                                    for (int k = 0; k < spriteIds[1].length; k++) {
                                        if ((canvas.spriteDataDic[spriteIds[1][k]] >> 4 & 0x3f) == spriteType) {
                                            sId2 = spriteIds[1][k];
                                            break;
                                        }
                                    }
                                    if (inSubMap) {
                                        int k = subUnits.size() - 1;
                                        for (; k >= 0 && ((pWork = (Unit) subUnits.elementAt(k)).bytes[11] != 2
                                                || pWork.animInfo != canvas.spriteDataDic[sId2]); pWork = null, k--) {}
                                    } else {
                                        int k = units.size() - 1;
                                        for (; k >= 0 && ((pWork = (Unit) units.elementAt(k)).bytes[11] != 2
                                                || pWork.animInfo != canvas.spriteDataDic[sId2]); pWork = null, k--) {}
                                    }
                                    if (pWork != null) {
                                        pWork.loadStats(value);
                                    }
                                    break;
                                }
                                case 4: {
                                    Unit unit = null;
                                    short spId = 0;
                                    for (int k = 0; k < spriteIds[1].length; k++) {
                                        if ((canvas.spriteDataDic[spriteIds[1][k]] >> 4 & 0x3f) == spriteType) {
                                            spId = spriteIds[1][k];
                                            break;
                                        }
                                    }
                                    if (inSubMap) {
                                        int k = subUnits.size() - 1;
                                        for (; k >= 0 && ((unit = (Unit) subUnits.elementAt(k)).bytes[11] != 2
                                                || unit.animInfo != canvas.spriteDataDic[spId]); unit = null, k--) {}
                                    } else {
                                        int k = units.size() - 1;
                                        for (; k >= 0 && ((unit = (Unit) units.elementAt(k)).bytes[11] != 2
                                                || unit.animInfo != canvas.spriteDataDic[spId]); unit = null, k--) {}
                                    }
                                    if (unit != null) {
                                        unit.bytes[7] = (byte) value;
                                        unit.setState(dir, 0);
                                        addUnit(unit);
                                    }
                                    break;
                                }
                                case 5:
                                    scriptActor.unit.revive();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Opcode 14 edits one tile: action 0 stores a column (bits 10-17), row
                        // (bits 2-9) and layer (bits 0-1) in locals, and a later action in the
                        // same call writes value into that field.
                        case 14: {
                            int subId = commands[scriptActor.x][pc] >> 18 & 3;
                            int value = commands[scriptActor.x][pc] >> 10 & 0xff;
                            int row = commands[scriptActor.x][pc] >> 2 & 0xff;
                            int layer = commands[scriptActor.x][pc] & 3;
                            if (subId == 0) {
                                paramX = value;
                                paramY = row;
                                paramLayer = layer;
                                break;
                            }
                            if (paramLayer != 3) {
                                // overwrite one bit field of the stored tile
                                int mask;
                                // Example with mask 0xff at shift 8 and value 5: bits 8-15 of the
                                // cell are cleared, then 5 << 8 is ORed in; layer 3, a zero mask
                                // or a cell off the map leaves the map unchanged.
                                if (paramLayer >= 0 && paramLayer <= 4 && (mask = bitMasks[paramLayer]) != 0) {
                                    byte shift = tileParams[paramLayer + 1];
                                    if (paramX >= 0 && paramY >= 0 && paramY < tileLayers.length && paramX < tileLayers[paramY].length) {
                                        int bits = value & mask;
                                        tileLayers[paramY][paramX] &= ~(mask << shift);
                                        tileLayers[paramY][paramX] |= bits << shift;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every opcode other than 9 empties the batch of units, so opcode 9 batches
                    // last only across consecutive opcode 9 commands.
                    if (opcode != 9) {
                        scriptActor.items.removeAllElements();
                    }
                }
                pc++;
                scriptActor.pc = pc;
            }
            // A finished script leaves the stack and restarts the hero's timers; scene mode ends
            // only when no other task is waiting.
            if (scriptActor.pc == commands[scriptActor.x].length) {
                pendingTasks.removeElement(scriptActor);
                player.restartTimers();
                scriptActor.items.removeAllElements();
                if (pendingTasks.size() == 0) {
                    inScene = false;
                }
            }
            return handled;
        }
        pendingTasks.removeElement(scriptActor);
        return false;
    }

    /**
     * Adds keyBit to the keys a tutorial step waits for and records which capability to withhold.
     * Flag 0 with a value of 0-3 turns off exactly one of the four capability flags; other values
     * leave them as they are, and a nonzero flag clears the mode.
     */
    private void setMoveFlags(int keyBit, int flagId, int value) {
        pendingActions |= 1 << keyBit;
        if (flagId == 0) {
            moveMode = (byte) value;
            if (value == 0) {
                canMoveH = false;
                canMoveV = true;
                canAct = true;
                canMove = true;
            } else if (value == 1) {
                canMoveH = true;
                canMoveV = false;
                canAct = true;
                canMove = true;
            } else if (value == 2) {
                canMoveH = true;
                canMoveV = true;
                canMove = true;
                canAct = false;
            } else if (value == 3) {
                canMoveH = true;
                canMoveV = true;
                canAct = true;
                canMove = false;
            }
        } else {
            moveMode = -1;
        }
    }

    /**
     * Tells whether cmds holds a trigger-1 or trigger-4 command usable at level y; other trigger
     * types always give false. Example: 0x41000000 has trigger 4 and level 1, so it matches
     * targetType 4 with y 0... only level 1 or level 0 commands match, so here y must be 1.
     */
    public static boolean hasCommand(int[] cmds, int targetType, int y) {
        if (cmds == null || y >= 16) {
            return false;
        }
        boolean b = false;
        for (int i = 0; i < cmds.length; i++) {
            int command = (cmds[i] >> 28) & 15;
            if (command == targetType) {
                int command2 = (cmds[i] >> 24) & 15;
                if ((command2 == 0 || command2 == y) && (targetType == 4 || targetType == 1)) {
                    b = true;
                    return b;
                }
            }
        }
        return b;
    }

    /**
     * Loads a map and places the hero; returns false after showing an error when the canvas cannot
     * load it. A normal entry spawns units from the tile layers and picks the next state; entry
     * from loadGame (firstEntry false) skips spawning and sets state 3.
     */
    private boolean enterMap(int targetMap, int startX, int startY, int facing) {
        if (!canvas.loadMap(targetMap, this)) {
            String[] args = {new StringBuffer().append(targetMap).toString()};
            canvas.showMessage(GameCanvas.formatText(GameCanvas.texts[9], args), null, 1, 8);
            reloadPending = true;
            return false;
        }
        // Map modes 2-4 scale the tile width by fixed ratios to a 24-pixel cell; example 44 in
        // mode 2 gives 44 * 24 / 44 = 24. Mode 5 uses the width for both sides, other modes take
        // width and height as given.
        switch (tileParams[0]) {
            case 2:
                tileSize[0] = tileSize[1] = (byte) (tileParams[10] * 24 / 44);
                break;
            case 3:
                tileSize[0] = tileSize[1] = (byte) (tileParams[10] * 24 / 42);
                break;
            case 4:
                tileSize[0] = tileSize[1] = (byte) (tileParams[10] * 24 / 33);
                break;
            case 5:
                tileSize[0] = tileSize[1] = tileParams[10];
                break;
            default:
                tileSize[0] = tileParams[10];
                tileSize[1] = tileParams[11];
                break;
        }
        accessVar(2, targetMap, true);
        // counters[2] holds both timer slots, so every map entry cancels pending timers.
        counters[2] = 0;
        if (spriteIds[1].length > 0) {
            short spId = spriteIds[1][0];
            // A negative start column keeps the hero's loaded position and only rebinds its
            // sprite, as loadGame needs.
            if (startX >= 0) {
                player.init(startX, startY, spId, 0, 2);
            } else {
                player.frames = canvas.spriteLayers[spId];
                player.animInfo = canvas.spriteDataDic[spId];
                player.loadFrameInfo();
            }
            player.setState(facing, 0);
        }
        units.removeAllElements();
        projectiles.removeAllElements();
        drops.removeAllElements();
        hud.clearMessages();
        if (firstEntry) {
            // A first visit marks bit 0 and creates the map's level table at 1 per script row, and
            // goes to state 2, which runs the rows' entry scripts; a revisit goes to state 1.
            if (mapStatus[targetMap] == 0) {
                mapStatus[targetMap] |= 1;
                if (mapFlags[targetMap] == null) {
                    mapFlags[targetMap] = new byte[commands.length];
                    mapStates[targetMap] = new byte[commands.length];
                    if (mapCounters[targetMap] == null) {
                        mapCounters[targetMap] = new short[commands.length];
                    }
                    for (int i = 0; i < mapFlags[targetMap].length; i++) {
                        mapFlags[targetMap][i] = 1;
                    }
                }
                if (scrolling) {
                    accessVar(0, 0, true);
                } else {
                    accessVar(0, 2, true);
                    phase = 0;
                }
            } else if (scrolling) {
                accessVar(0, 0, true);
            } else {
                accessVar(0, 1, true);
                phase = 0;
            }
            for (int y = 0; y < tileLayers.length; y++) {
                for (int x = 0; x < tileLayers[y].length; x++) {
                    // Each cell may hold a 1-based unit sprite field and a unit index field; the
                    // index is passed to init and later matched against commands and flags.
                    int spriteId1 = tileLayers[y][x] >> tileParams[3] & bitMasks[2];
                    int spriteId2 = tileLayers[y][x] >> tileParams[4] & bitMasks[3];
                    if (spriteId1 > 0 || spriteId2 > 0) {
                        if (spriteId1 > 0) {
                            short spId2 = spriteIds[1][spriteId1 - 1];
                            Unit alloc;
                            if ((canvas.spriteDataDic[spId2] >> 4 & 0x3f) < 50) {
                                alloc = new Unit(this, 0, 0);
                            } else {
                                alloc = new Turret(this, 0, 0);
                            }
                            alloc.init(x, y, spId2, spriteId2, 2);
                            units.addElement(alloc);
                            addUnit(alloc);
                        }
                        // An index without a sprite makes an invisible mode-3 block that is not
                        // drawn; moveUnitBy starts its trigger-4 script when the hero touches it.
                        if (spriteId2 > 0) {
                            Unit block = new Unit(this, 0, 0);
                            block.init(x, y, -1, spriteId2, 3);
                            units.addElement(block);
                        }
                    }
                }
            }
        } else {
            // State 3 leads straight to building the minimap, skipping the entry scripts that a
            // saved game has already run.
            accessVar(0, 3, true);
        }
        units.size();
        firstEntry = true;
        mapPosition = -1;
        // Looks up the current map in flagTable; the last matching row wins because the break
        // leaves only the inner loop.
        for (int y = 0; y < GameCanvas.flagTable.length; y++) {
            for (int x = 0; x < GameCanvas.flagTable[y].length; x++) {
                if (GameCanvas.flagTable[y][x] == accessVar(2, 0, false)) {
                    mapPosition = (y << 16) + x;
                    break;
                }
            }
        }
        message = null;
        return true;
    }

    /**
     * Moves a unit pixel by pixel in direction mode (0 down, 1 right, 2 up, 3 left) with slope
     * handling, for up to pixels steps. Returns the unit itself when blocked or resting on a slope
     * surface, null when it moved freely.
     */
    public final Unit stepUnit(Unit unit, int pixels, int mode) {
        Unit hit = null;
        boolean free = true;
        switch (mode) {
            case 0: {
                int leftCol = (unit.attrs[0] - unit.width / 2) / tileSize[0];
                int rightCol = (unit.attrs[0] + unit.width / 2 - 1) / tileSize[0];
                int step = 1;
                // Falling: each step checks the cells under the foot line; a column passes when
                // the current cell is pass-through or the cell below is free, so a unit falls
                // through a pass-through tile while its feet are still inside it.
                steps: while (step <= pixels) {
                    int nextRow = (unit.attrs[1] + tileSize[1] / 2 - 1 + 1) / tileSize[1];
                    int col = leftCol;
                    while (true) {
                        if (col <= rightCol) {
                            if (isBlockedAt(col, (unit.attrs[1] + tileSize[1] / 2 - 1) / tileSize[1])) {
                                col++;
                                continue;
                            }
                            if (isTileFree(col, nextRow, null)) {
                                col++;
                                continue;
                            }
                            free = false;
                        }
                        if (free) {
                            // On a sloped tile the unit snaps to the surface in one move and ends
                            // the call. Example with 24-pixel tiles, step width 2, part 1,
                            // descending: offsets x 10, y 5, rise 12, dy = 24 - 5 - (5 + 0) - 1 =
                            // 13.
                            if (isWallAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                int offX = unit.attrs[0] % tileSize[0];
                                int offY = (unit.attrs[1] + tileSize[1] / 2 - 1) % tileSize[1];
                                int type = getTileType(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1);
                                int stepWidth = type >> 8 & 0xf;
                                int part = type >> 4 & 0xf;
                                int rise = tileSize[0] / stepWidth % tileSize[0];
                                int dy;
                                if (isOpenAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                    dy = tileSize[1] - offX / stepWidth - (offY + rise * (part - 1)) - 1;
                                } else {
                                    dy = offX / stepWidth - (offY - rise * (part - 1));
                                }
                                // A distance below 1 means the foot is on or below the surface,
                                // which counts as landing.
                                if (dy < 1) {
                                    hit = unit;
                                    break;
                                }
                                unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] + dy));
                                break;
                            }
                            unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] + 1));
                            step++;
                            continue steps;
                        }
                        if (isWallAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            int offX = unit.attrs[0] % tileSize[0];
                            int offY = (unit.attrs[1] + tileSize[1] / 2 - 1) % tileSize[1];
                            int type = getTileType(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1);
                            int stepWidth = type >> 8 & 0xf;
                            int part = type >> 4 & 0xf;
                            int rise = tileSize[0] / stepWidth % tileSize[0];
                            int dy;
                            if (isOpenAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                dy = tileSize[1] - offX / stepWidth - (offY + rise * (part - 1)) - 1;
                            } else {
                                dy = offX / stepWidth - (offY - rise * (part - 1));
                            }
                            if (dy < 1) {
                                hit = unit;
                                break;
                            }
                            unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] + dy));
                            break;
                        }
                        // With the column blocked, a slope one pixel lower is still tested so the
                        // unit settles onto it instead of stopping above it.
                        if (isWallAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2)) {
                            int offX = unit.attrs[0] % tileSize[0];
                            int offY = (unit.attrs[1] + tileSize[1] / 2) % tileSize[1];
                            int type = getTileType(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2);
                            int stepWidth = type >> 8 & 0xf;
                            int part = type >> 4 & 0xf;
                            int rise = tileSize[0] / stepWidth % tileSize[0];
                            int dy;
                            if (isOpenAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2)) {
                                dy = tileSize[1] - offX / stepWidth - (offY + rise * (part - 1)) - 1;
                            } else {
                                dy = offX / stepWidth - (offY - rise * (part - 1));
                            }
                            if (dy < 1) {
                                hit = unit;
                                break;
                            }
                            unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] + dy));
                        }
                        break;
                    }
                    break;
                }
                if (!free) {
                    hit = unit;
                }
                // The lock is released only when neither foot corner stands over a pass-through
                // tile.
                if (!isBlockedAt((unit.attrs[0] - unit.width / 2) / tileSize[0], (unit.attrs[1] + tileSize[1] / 2) / tileSize[1])
                        && !isBlockedAt((unit.attrs[0] + unit.width / 2 - 1) / tileSize[0], (unit.attrs[1] + tileSize[1] / 2) / tileSize[1])) {
                    unit.locked = false;
                }
                break;
            }
            case 1: {
                // Sideways moves test every row the unit's height spans, from its top down to the
                // foot line.
                int topRow = (unit.attrs[1] - unit.height + tileSize[1] / 2) / tileSize[1];
                int bottomRow = (unit.attrs[1] + tileSize[1] / 2 - 1) / tileSize[1];
                for (int step = 1; step <= pixels; step++) {
                    int nextCol = (unit.attrs[0] + unit.width / 2 - 1 + 1) / tileSize[0];
                    for (int row = topRow; row <= bottomRow; row++) {
                        if (!isTileFree(nextCol, row, null)) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        // On a slope the unit climbs or drops one pixel each time x lands on a
                        // multiple of the step width; with step width 2 a 24-pixel tile changes
                        // height by 12.
                        if (isWallAt(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            int offX = (unit.attrs[0] + 1) % tileSize[0];
                            int type = getTileType(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2 - 1);
                            int stepWidth = type >> 8 & 0xf;
                            int part = type >> 4 & 0xf;
                            int dy;
                            if (isOpenAt(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                if (offX != 0 || part != 1) {
                                    dy = offX % stepWidth == 0 ? -1 : 0;
                                } else {
                                    dy = 0;
                                }
                            } else {
                                dy = offX % stepWidth == 0 ? 1 : 0;
                            }
                            unit.moveTo((short) (unit.attrs[0] + 1), (short) (unit.attrs[1] + dy));
                        } else if (isWallAt(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2)) {
                            int offX = (unit.attrs[0] + 1) % tileSize[0];
                            int type = getTileType(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2);
                            int stepWidth = type >> 8 & 0xf;
                            int part = type >> 4 & 0xf;
                            int dy;
                            if (isOpenAt(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2)) {
                                if (offX != 0 || part != 1) {
                                    dy = offX % stepWidth == 0 ? -1 : 0;
                                } else {
                                    dy = 0;
                                }
                            } else {
                                dy = offX % stepWidth == 0 ? 1 : 0;
                            }
                            unit.moveTo((short) (unit.attrs[0] + 1), (short) (unit.attrs[1] + dy));
                        } else {
                            unit.moveTo((short) (unit.attrs[0] + 1), unit.attrs[1]);
                        }
                    } else {
                        // A blocked column that is not a slope ends the move; when the unit stands
                        // on a slope it is first carried to the tile edge. Example x 20, pixels 6,
                        // tile 24: (20 + 6) % 24 = 2, so dx = 4 reaches x 24.
                        if (!isWallAt(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            int dx;
                            int dy;
                            if (isWallAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                int offX = (unit.attrs[0] + 1) % tileSize[0];
                                dx = pixels - (unit.attrs[0] + pixels) % tileSize[0];
                                int stepWidth = getTileType(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1) >> 8 & 0xf;
                                if (isOpenAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                    dy = offX % stepWidth == 0 ? -1 : 0;
                                } else {
                                    dy = offX % stepWidth == 0 ? 1 : 0;
                                }
                            } else {
                                dx = 0;
                                dy = 0;
                            }
                            unit.moveTo((short) (unit.attrs[0] + dx), (short) (unit.attrs[1] + dy));
                            hit = unit;
                            break;
                        }
                        // A slope in the next column is climbed even though the column test
                        // failed, so slopes are not treated as walls.
                        int offX = (unit.attrs[0] + 1) % tileSize[0];
                        int type = getTileType(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2 - 1);
                        int stepWidth = type >> 8 & 0xf;
                        int part = type >> 4 & 0xf;
                        int dy;
                        if (isOpenAt(unit.attrs[0] + 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            if (offX != 0 || part != 1) {
                                dy = offX % stepWidth == 0 ? -1 : 0;
                            } else {
                                dy = 0;
                            }
                        } else {
                            dy = (offX != 0 || part != 1) && offX % stepWidth == 0 ? 1 : 0;
                        }
                        unit.moveTo((short) (unit.attrs[0] + 1), (short) (unit.attrs[1] + dy));
                    }
                }
                if (!free) {
                    hit = unit;
                }
                break;
            }
            case 2: {
                int leftCol = (unit.attrs[0] - unit.width / 2) / tileSize[0];
                int rightCol = (unit.attrs[0] + unit.width / 2 - 1) / tileSize[0];
                for (int step = 1; step <= pixels; step++) {
                    int nextRow = (unit.attrs[1] - tileSize[1] / 2 - 1) / tileSize[1];
                    for (int col = leftCol; col <= rightCol; col++) {
                        // Moving up, pass-through tiles never stop the unit; only other blocked
                        // cells do.
                        if (!isTileFree(col, nextRow, null) && !isBlockedAt(col, nextRow)) {
                            free = false;
                            break;
                        }
                    }
                    if (!free) {
                        break;
                    }
                    unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] - 1));
                }
                if (!free) {
                    hit = unit;
                }
                break;
            }
            case 3: {
                int topRow = (unit.attrs[1] - unit.height + tileSize[1] / 2) / tileSize[1];
                int bottomRow = (unit.attrs[1] + tileSize[1] / 2 - 1) / tileSize[1];
                for (int step = 1; step <= pixels; step++) {
                    // Adding one tile before dividing keeps the column right for the pixel left of
                    // the edge: edge 0 gives (0 + 23) / 24 - 1 = -1 (off the map), edge 1 gives
                    // column 0; Java division would round -1 / 24 to 0.
                    int nextCol = (unit.attrs[0] - unit.width / 2 + tileSize[0] - 1) / tileSize[0] - 1;
                    for (int row = topRow; row <= bottomRow; row++) {
                        if (!isTileFree(nextCol, row, null)) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        if (isWallAt(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            int offX = (unit.attrs[0] - 1) % tileSize[0];
                            int type = getTileType(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2 - 1);
                            int stepWidth = type >> 8 & 0xf;
                            int part = type >> 4 & 0xf;
                            int dy;
                            if (isOpenAt(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                dy = (offX + 1) % stepWidth == 0 ? 1 : 0;
                            } else {
                                dy = offX == tileSize[1] - 1 && part == stepWidth || (offX + 1) % stepWidth != 0 ? 0 : -1;
                            }
                            unit.moveTo((short) (unit.attrs[0] - 1), (short) (unit.attrs[1] + dy));
                        } else if (isWallAt(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2)) {
                            int offX = (unit.attrs[0] - 1) % tileSize[0];
                            int stepWidth = getTileType(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2) >> 8 & 0xf;
                            int dy;
                            if (isOpenAt(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2)) {
                                dy = (offX + 1) % stepWidth == 0 ? 1 : 0;
                            } else {
                                dy = -1;
                            }
                            unit.moveTo((short) (unit.attrs[0] - 1), (short) (unit.attrs[1] + dy));
                        } else if (isWallAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            int offX = unit.attrs[0] % tileSize[0];
                            int type = getTileType(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1);
                            int stepWidth = type >> 8 & 0xf;
                            int part = type >> 4 & 0xf;
                            int dy;
                            if (isOpenAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                dy = offX == 0 && part != 1 && offX % stepWidth == 0 ? -1 : 0;
                            } else {
                                dy = -1;
                            }
                            unit.moveTo((short) (unit.attrs[0] - 1), (short) (unit.attrs[1] + dy));
                        } else {
                            unit.moveTo((short) (unit.attrs[0] - 1), unit.attrs[1]);
                        }
                    } else {
                        if (!isWallAt(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            int dx;
                            int dy;
                            if (isWallAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                int offX = (unit.attrs[0] - 1) % tileSize[0];
                                dx = pixels - (unit.attrs[0] + pixels) % tileSize[0];
                                int stepWidth = getTileType(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1) >> 8 & 0xf;
                                if (isOpenAt(unit.attrs[0], unit.attrs[1] + tileSize[1] / 2 - 1)) {
                                    dy = offX % stepWidth == 0 ? -1 : 0;
                                } else {
                                    dy = (offX + 1) % stepWidth == 0 ? -1 : 0;
                                }
                            } else {
                                dx = 0;
                                dy = 0;
                            }
                            unit.moveTo((short) (unit.attrs[0] + dx), (short) (unit.attrs[1] + dy));
                            hit = unit;
                            break;
                        }
                        int offX = (unit.attrs[0] - 1) % tileSize[0];
                        int type = getTileType(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2 - 1);
                        int stepWidth = type >> 8 & 0xf;
                        int part = type >> 4 & 0xf;
                        int dy;
                        if (isOpenAt(unit.attrs[0] - 1, unit.attrs[1] + tileSize[1] / 2 - 1)) {
                            dy = (offX + 1) % stepWidth == 0 ? 1 : 0;
                        } else {
                            dy = offX == tileSize[1] - 1 && part == 2 || (offX + 1) % stepWidth != 0 ? 0 : -1;
                        }
                        unit.moveTo((short) (unit.attrs[0] - 1), (short) (unit.attrs[1] + dy));
                    }
                }
                if (!free) {
                    hit = unit;
                }
                break;
            }
            default:
                break;
        }
        return hit;
    }

    /**
     * Grid-style collision using the quarter-tile test of isTileFree. With carry the unit moves
     * one pixel per step until blocked; without carry it only probes the positions 1 to pixels
     * ahead. Returns the unit when blocked, else null.
     */
    private Unit advanceUnit(Unit unit, int pixels, int mode, boolean carry) {
        Unit hit = null;
        boolean ok = true;
        switch (mode) {
            case 0: {
                int leftCol = (unit.attrs[0] - unit.width / 2) / tileSize[0];
                int rightCol = (unit.attrs[0] + unit.width / 2 - 1) / tileSize[0];
                for (int step = 1; step <= pixels; step++) {
                    int row;
                    if (carry) {
                        row = (unit.attrs[1] + 1 + unit.height / 2 - 1) / tileSize[1];
                    } else {
                        row = (unit.attrs[1] + step + unit.height / 2 - 1) / tileSize[1];
                    }
                    for (int col = leftCol; col <= rightCol; col++) {
                        if (!isTileFree(col, row, unit)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        hit = unit;
                        break;
                    }
                    if (carry) {
                        unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] + 1));
                    }
                }
                break;
            }
            case 1: {
                int topRow = (unit.attrs[1] - unit.height / 2) / tileSize[1];
                int bottomRow = (unit.attrs[1] + unit.height / 2 - 1) / tileSize[1];
                for (int step = 1; step <= pixels; step++) {
                    int col;
                    if (carry) {
                        col = (unit.attrs[0] + 1 + unit.width / 2 - 1) / tileSize[0];
                    } else {
                        col = (unit.attrs[0] + step + unit.width / 2 - 1) / tileSize[0];
                    }
                    for (int row = topRow; row <= bottomRow; row++) {
                        if (!isTileFree(col, row, unit)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        hit = unit;
                        break;
                    }
                    if (carry) {
                        unit.moveTo((short) (unit.attrs[0] + 1), unit.attrs[1]);
                    }
                }
                break;
            }
            case 2: {
                int leftCol = (unit.attrs[0] - unit.width / 2) / tileSize[0];
                int rightCol = (unit.attrs[0] + unit.width / 2 - 1) / tileSize[0];
                for (int step = 1; step <= pixels; step++) {
                    int row;
                    if (carry) {
                        row = (unit.attrs[1] - 1 - unit.height / 2) / tileSize[1];
                    } else {
                        row = (unit.attrs[1] - step - unit.height / 2) / tileSize[1];
                    }
                    for (int col = leftCol; col <= rightCol; col++) {
                        if (!isTileFree(col, row, unit)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        hit = unit;
                        break;
                    }
                    if (carry) {
                        unit.moveTo(unit.attrs[0], (short) (unit.attrs[1] - 1));
                    }
                }
                break;
            }
            case 3: {
                int topRow = (unit.attrs[1] - unit.height / 2) / tileSize[1];
                int bottomRow = (unit.attrs[1] + unit.height / 2 - 1) / tileSize[1];
                for (int step = 1; step <= pixels; step++) {
                    int col;
                    if (carry) {
                        // Same one-tile offset as in stepUnit keeps negative pixels in negative
                        // columns.
                        col = (unit.attrs[0] - 1 - unit.width / 2 + tileSize[0]) / tileSize[0] - 1;
                    } else {
                        col = (unit.attrs[0] - step - unit.width / 2 + tileSize[0]) / tileSize[0] - 1;
                    }
                    for (int row = topRow; row <= bottomRow; row++) {
                        if (!isTileFree(col, row, unit)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        hit = unit;
                        break;
                    }
                    if (carry) {
                        unit.moveTo((short) (unit.attrs[0] - 1), unit.attrs[1]);
                    }
                }
                break;
            }
            default:
                break;
        }
        return hit;
    }

    /**
     * Moves a unit and handles contact; it returns the unit or item touched or the blocking unit,
     * or null when the move was free. The hero also collects drops, starts touch scripts and
     * slides around corners.
     */
    public final Unit moveUnitBy(Unit unit, int pixels, boolean carry) {
        int halfW = tileSize[0] >> 1;
        int halfH = tileSize[1] >> 1;
        // Both helpers return cameraState, so ahead and grid are the same array; pixelToGrid with
        // quickTestOnly false keeps pixel scale, and r copies the point out before other calls
        // overwrite it.
        short[] ahead = tileToPixel(unit.attrs[0], unit.attrs[1], pixels, unit.bytes[8]);
        short[] grid = pixelToGrid(ahead[0], ahead[1], null, false);
        short[] r = {(short) (grid[0] - halfW), (short) (grid[1] - halfH), (short) (grid[0] + halfW), (short) (grid[1] + halfH)};
        Unit t;
        search: {
            if (unit == player) {
                // the player picks up dropped items and triggers talking units
                for (int k = drops.size() - 1; k >= 0; k--) {
                    Unit t2;
                    // Only drops with attrs[5] of 255 whose box meets r are collected.
                    if ((t2 = (Unit) drops.elementAt(k)) != unit && t2.frames != null && t2.attrs[5] == 255 && t2.hitTest(r)) {
                        // The item id is stored as a signed byte; adding 256 reads it unsigned,
                        // example -56 becomes 200.
                        int key = t2.bytes[5];
                        if (t2.bytes[5] < 0) {
                            key = t2.bytes[5] + 256;
                        }
                        // When acquireSlot returns -1 the drop stays on the map, its trigger is
                        // switched off and a notice line is shown.
                        if (player.acquireSlot(key, ((Trigger) t2).itemLevel) != -1) {
                            String[] tmp = {""};
                            player.getItemValue(key, 0, tmp);
                            hud.addMessage(new StringBuffer(String.valueOf(GameCanvas.lineAt(GameCanvas.texts[19], 8))).append(tmp[0]).toString());
                            t2.reset();
                            drops.removeElementAt(k);
                        } else {
                            ((Trigger) t2).active = false;
                            hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 8));
                        }
                    }
                }
                for (int k = 0; k < units.size(); k++) {
                    Unit t2;
                    // Touching a frameless unit that allows skill 4 stacks its trigger-4 script
                    // and enters state 14; the unit is returned as the contact.
                    if ((t2 = (Unit) units.elementAt(k)) != unit && t2.hitTest(r) && t2.frames == null && t2.canUseSkill(4)) {
                        pendingTasks.addElement(new Actor(t2.bytes[7], 4, getMapFlag(-1, t2.bytes[7], 0, false), t2));
                        accessVar(0, 14, true);
                        t = t2;
                        break search;
                    }
                }
                t = null;
            } else if (player.hitTest(r)) {
                t = player;
            } else {
                t = null;
            }
        }
        if (t != null) {
            return t;
        }
        // Non-hero units stop at the first blocked pixel; the hero tries to slide around an
        // obstacle instead.
        Unit pB = advanceUnit(unit, pixels, unit.bytes[8], true);
        if (unit != player) {
            return pB;
        }
        if (pB == null) {
            return pB;
        }
        byte dir = unit.bytes[8];
        // Sideways direction for the slide: for directions 0 and 2 it depends on facing, for 1 and
        // 3 it is the next direction clockwise.
        int[] cDir = {(dir + 1) % 4};
        switch (dir) {
            case 0:
                if (unit.facing != 0) {
                    cDir[0] = 3;
                    break;
                }
                cDir[0] = 1;
                break;
            case 2:
                if (unit.facing == 0) {
                    cDir[0] = 3;
                    break;
                }
                cDir[0] = 1;
                break;
            default:
                break;
        }
        // First a probe within one tile finds a workable side without moving, then the apply pass
        // performs the slide by the requested pixels.
        if (tryTurn(unit, tileSize[0] - 1, dir, false, cDir)) {
            tryTurn(unit, pixels, dir, true, cDir);
        }
        switch (dir) {
            case 0:
            case 2:
                r[1]++;
                r[3]++;
                break;
            case 1:
            case 3:
                r[0]--;
                r[2]--;
                break;
            default:
                break;
        }
        unit.bytes[8] = dir;
        return pB;
    }

    /**
     * Looks for a sideways offset from which the unit can move one step in startDir. In probe mode
     * the position is restored before returning and sideDir[0] is left on the side that worked,
     * turned by two if the first side failed. In apply mode the unit moves one pixel aside and
     * forward per pass.
     */
    private boolean tryTurn(Unit unit, int scanPixels, int startDir, boolean apply, int[] sideDir) {
        short sx = unit.attrs[0];
        short sy = unit.attrs[1];
        int count = 1;
        while (true) {
            if (count > scanPixels || advanceUnit(unit, apply ? 1 : count, sideDir[0], true) != null) {
                // In apply mode a blocked side ends the slide with true, keeping any progress
                // made.
                if (apply) {
                    return true;
                }
                unit.moveTo(sx, sy);
                sideDir[0] = (sideDir[0] + 2) % 4;
                int count2 = 1;
                while (true) {
                    if (count2 > scanPixels || advanceUnit(unit, apply ? 1 : count2, sideDir[0], true) != null) {
                        if (!apply) {
                            unit.moveTo(sx, sy);
                        }
                        return false;
                    }
                    if (advanceUnit(unit, apply ? 1 : count2, startDir, apply) == null) {
                        if (!apply) {
                            unit.moveTo(sx, sy);
                        }
                        return true;
                    }
                    count2++;
                }
            }
            if (advanceUnit(unit, apply ? 1 : count, startDir, apply) == null) {
                if (!apply) {
                    unit.moveTo(sx, sy);
                }
                return true;
            }
            count++;
        }
    }

    public final boolean canStandAt(int gridX, int gridY) {
        return isTileFree(gridX, gridY, null);
    }

    /**
     * Collision test for a grid cell. Off-map or pass-through cells are blocked; untyped cells or
     * types with no solid quarters are free. Without a unit any other type is blocked; with one,
     * the unit's box shifted one pixel in its direction is tested against each solid quarter.
     */
    private boolean isTileFree(int gridX, int gridY, Unit attacker) {
        boolean result = false;
        if (gridX >= 0 && gridY >= 0 && gridX < cameraState[10] && gridY < cameraState[11]) {
            if (isBlockedAt(gridX, gridY)) {
                return false;
            }
            int typeIdx;
            // Example: type field 3 gives index 6 and the flags entry 5; field 0 gives index 0, an
            // untyped cell.
            if ((typeIdx = (tileLayers[gridY][gridX] >> tileParams[1] & bitMasks[0]) << 1) < 2) {
                return true;
            }
            if ((tileTypes[typeIdx - 1] & 0xf) == 0) {
                return true;
            }
            if (attacker != null) {
                // Flags 15 mean all four quarters are solid, so no overlap test is needed.
                if ((tileTypes[typeIdx - 1] & 0xf) == 15) {
                    return false;
                }
                byte halfW = (byte) (tileSize[0] >> 1);
                byte halfH = (byte) (tileSize[1] >> 1);
                byte[][] cornerlist = {new byte[2], {halfW, 0}, {halfW, halfH}, {0, halfH}};
                short[] r = {(short) (attacker.attrs[0] - halfW), (short) (attacker.attrs[1] - halfH),
                        (short) (attacker.attrs[0] + halfW - 1), (short) (attacker.attrs[1] + halfH - 1)};
                switch (attacker.bytes[8]) {
                    case 0:
                        r[1]++;
                        r[3]++;
                        break;
                    case 1:
                        r[0]++;
                        r[2]++;
                        break;
                    case 2:
                        r[1]--;
                        r[3]--;
                        break;
                    case 3:
                        r[0]--;
                        r[2]--;
                        break;
                    default:
                        break;
                }
                // each of the four low bits marks a solid quarter of the tile
                for (int i = 0; i < 4; i++) {
                    if ((tileTypes[typeIdx - 1] >> i & 1) != 0) {
                        short[] r2 = new short[4];
                        r2[0] = (short) (gridX * tileSize[0] + cornerlist[i][0] + 2);
                        r2[1] = (short) (gridY * tileSize[1] + cornerlist[i][1] + 2);
                        r2[2] = (short) (r2[0] + halfW - 4);
                        r2[3] = (short) (r2[1] + halfH - 4);
                        if (GameCanvas.rectsOverlap(r, r2)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return result;
        }
        return false;
    }

    /**
     * Tests bit 13 of the tile under a pixel, the flag stepUnit treats as a sloped surface;
     * off-map and untyped pixels give false.
     */
    private boolean isWallAt(int pxX, int pxY) {
        if (pxX < 0 || pxY < 0 || pxX >= this.cameraState[10] * tileSize[0] || pxY >= this.cameraState[11] * tileSize[1]) {
            return false;
        }
        int typeIdx = ((tileLayers[pxY / tileSize[1]][pxX / tileSize[0]] >> tileParams[1]) & bitMasks[0]) << 1;
        if (typeIdx < 2) {
            return false;
        }
        if (((tileTypes[typeIdx - 1] >> 13) & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Grid cells whose flags have bits 14-15 equal to 1 are pass-through tiles; off-map cells give
     * false here even though isTileFree blocks them.
     */
    private boolean isBlockedAt(int gridX, int gridY) {
        if (gridX < 0 || gridY < 0 || gridX >= this.cameraState[10] || gridY >= this.cameraState[11]) {
            return false;
        }
        int typeIdx = ((tileLayers[gridY][gridX] >> tileParams[1]) & bitMasks[0]) << 1;
        if (typeIdx < 2) {
            return false;
        }
        if (((tileTypes[typeIdx - 1] >> 14) & 3) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the whole flags entry for the pixel's tile, or 0 off the map or for untyped cells.
     */
    private int getTileType(int pxX, int pxY) {
        if (pxX < 0 || pxY < 0 || pxX >= this.cameraState[10] * tileSize[0] || pxY >= this.cameraState[11] * tileSize[1]) {
            return 0;
        }
        int typeIdx = ((tileLayers[pxY / tileSize[1]][pxX / tileSize[0]] >> tileParams[1]) & bitMasks[0]) << 1;
        return typeIdx < 2 ? 0 : tileTypes[typeIdx - 1];
    }

    /**
     * Selects which formula stepUnit uses for the slope's surface height: true when bit 12 is
     * clear.
     */
    private boolean isOpenAt(int pxX, int pxY) {
        if (pxX < 0 || pxY < 0 || pxX >= this.cameraState[10] * tileSize[0] || pxY >= this.cameraState[11] * tileSize[1]) {
            return false;
        }
        int typeIdx = ((tileLayers[pxY / tileSize[1]][pxX / tileSize[0]] >> tileParams[1]) & bitMasks[0]) << 1;
        if (typeIdx < 2) {
            return false;
        }
        if (((tileTypes[typeIdx - 1] >> 12) & 1) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Offsets a pixel position by dist steps in direction dir through the map's projection and
     * writes the result to cameraState[0] and [1]. Example with steps 24, 0, 24, 0 and a 24-pixel
     * tile: direction 1, dist 8 gives an 8-pixel shift in x.
     */
    public final short[] tileToPixel(int px, int py, int dist, int dir) {
        int dx = dist * dirTable[dir][0];
        int dy = dist * dirTable[dir][1];
        int bx = dx * tileParams[6] / tileParams[11] + dy * tileParams[9] / tileParams[11];
        int by = dy * tileParams[8] / tileParams[11] + -dx * tileParams[7] / tileParams[11];
        cameraState[0] = (short) (px + bx);
        cameraState[1] = (short) (py + by);
        return cameraState;
    }

    /**
     * Pixel centre of a grid cell. x grows by [6] per column and [9] per row; y grows by [8] per
     * row and by [7] for each column left of the last. Example flat map with 24-pixel steps: cell
     * (2, 3) becomes (60, 84); mode 5 adds another half tile in x.
     */
    public final short[] gridToPixel(int gridX, int gridY, short[] out) {
        if (out == null) {
            out = cameraState;
        }
        out[0] = (short) ((tileParams[6] * gridX) + (tileParams[9] * gridY));
        out[1] = (short) ((tileParams[8] * gridY) + (tileParams[7] * ((cameraState[10] - gridX) - 1)));
        if (this.tileParams[0] == 5) {
            out[0] += tileParams[10] >> 1;
        }
        out[0] += tileParams[10] >> 1;
        out[1] += tileParams[11] >> 1;
        return out;
    }

    /**
     * Inverse of gridToPixel, written to cameraState. With quickTestOnly it returns grid cells and
     * -1 for negative results; otherwise the values are scaled by tileSize and stay in pixels.
     * Example flat 24-pixel map: (60, 84) gives row 3 and column 2 (the column lookup uses the
     * half-tile shift in mode 5).
     */
    public final short[] pixelToGrid(int pxX, int pxY, short[] buf, boolean quickTestOnly) {
        short[] result = this.cameraState;
        int k0 = (tileParams[7] * pxX) + (tileParams[6] * pxY) - (this.cameraState[10] * tileParams[7] * tileParams[6]);
        if (!quickTestOnly) {
            k0 *= tileSize[1];
        }
        if (k0 < 0 && quickTestOnly) {
            result[1] = -1;
        } else {
            result[1] = (short) (k0 / ((tileParams[7] * tileParams[9]) + (tileParams[6] * tileParams[8])));
        }
        if (this.tileParams[0] == 5) {
            pxX -= tileParams[10] >> 1;
        }
        int k1 = (tileParams[8] * pxX) - (tileParams[9] * pxY) + (tileParams[9] * tileParams[7] * this.cameraState[10]);
        if (!quickTestOnly) {
            k1 *= tileSize[0];
        }
        if (k1 < 0 && quickTestOnly) {
            result[0] = -1;
        } else {
            result[0] = (short) (k1 / ((tileParams[6] * tileParams[8]) + (tileParams[9] * tileParams[7])));
        }
        return result;
    }

    /**
     * Computes the target scroll that puts a point at the centre (bias 0), three quarters (1) or a
     * quarter (2) of the viewport, clamped to the map edges. Returns false and updates only the
     * focus when the scroll did not change and force is off.
     */
    public final boolean centerCamera(int targetX, int targetY, boolean fromGrid, boolean force, int bias) {
        if (fromGrid) {
            gridToPixel(targetX, targetY, this.cameraState);
            targetX = this.cameraState[0];
            targetY = this.cameraState[1];
        }
        short oldX = this.cameraState[14];
        short oldY = this.cameraState[15];
        if (this.viewport[2] < GameCanvas.screenWidth) {
            this.cameraState[14] = 0;
        } else {
            switch (bias) {
                case 0:
                    // Example: viewport 0-240, target x 500, bias 0 gives 120 - 500 = -380; with a
                    // 1000-pixel map, target x 900 would give -780, clamped to 240 - 1000 = -760.
                    this.cameraState[14] = (short) ((this.viewport[2] + this.viewport[0] >> 1) - targetX);
                    break;
                case 1:
                    this.cameraState[14] = (short) ((this.viewport[2] + this.viewport[0]) * 3 / 4 - targetX);
                    break;
                case 2:
                    this.cameraState[14] = (short) ((this.viewport[2] + this.viewport[0] >> 2) - targetX);
                    break;
                default:
                    break;
            }
            if (this.cameraState[14] > this.viewport[0]) {
                this.cameraState[14] = this.viewport[0];
            }
            if (this.viewport[2] - this.cameraState[14] > this.cameraState[8]) {
                this.cameraState[14] = (short) (this.viewport[2] - this.cameraState[8]);
            }
        }
        if (this.viewport[3] < GameCanvas.screenHeight) {
            this.cameraState[15] = 0;
        } else {
            this.cameraState[15] = (short) ((this.viewport[3] + this.viewport[1] >> 1) - targetY);
            if (this.cameraState[15] > this.viewport[1]) {
                this.cameraState[15] = this.viewport[1];
            }
            if (this.viewport[3] - this.cameraState[15] > this.cameraState[9]) {
                this.cameraState[15] = (short) (this.viewport[3] - this.cameraState[9]);
            }
        }
        if (!force && oldX == this.cameraState[14] && oldY == this.cameraState[15]) {
            this.cameraState[12] = (short) targetX;
            this.cameraState[13] = (short) targetY;
            return false;
        }
        // For modes 0 and 1 only the tiles under the viewport are kept visible, by rounding down
        // the first and up the last; example scroll -380 gives columns 15 to 26. Other modes keep
        // the whole grid.
        if (this.tileParams[0] < 2) {
            this.cameraState[2] = (short) ((this.viewport[0] - this.cameraState[14]) / this.tileParams[10]);
            this.cameraState[4] = (short) ((this.viewport[2] - this.cameraState[14] + this.tileParams[10] - 1) / this.tileParams[10]);
            this.cameraState[3] = (short) ((this.viewport[1] - this.cameraState[15]) / this.tileParams[11]);
            this.cameraState[5] = (short) ((this.viewport[3] - this.cameraState[15] + this.tileParams[11] - 1) / this.tileParams[11]);
            if (this.cameraState[2] < 0) {
                this.cameraState[2] = 0;
            }
            if (this.cameraState[3] < 0) {
                this.cameraState[3] = 0;
            }
            if (this.cameraState[5] > this.cameraState[11]) {
                this.cameraState[5] = this.cameraState[11];
            }
            if (this.cameraState[4] > this.cameraState[10]) {
                this.cameraState[4] = this.cameraState[10];
            }
        } else {
            this.cameraState[3] = 0;
            this.cameraState[2] = 0;
            this.cameraState[4] = this.cameraState[10];
            this.cameraState[5] = this.cameraState[11];
        }
        this.cameraState[12] = (short) targetX;
        this.cameraState[13] = (short) targetY;
        this.dirtyFlags |= 5;
        return true;
    }

    /**
     * Moves the current scroll toward the target: instant copies it, otherwise each axis moves by
     * twice the hero's range when more than two tiles away, else by the range or the remaining
     * gap. Example range 4, 24-pixel tiles: gap 60 moves 8, gap 10 moves 4, gap 3 moves 3.
     */
    public final void updateCamera(boolean instant) {
        if (instant) {
            this.cameraState[6] = this.cameraState[14];
            this.cameraState[7] = this.cameraState[15];
            return;
        }
        int scrollDist = this.player.getRange();
        int doubleScroll = this.player.getRange() << 1;
        short targetX;
        if ((targetX = this.cameraState[14]) > this.cameraState[6]) {
            if (targetX - this.cameraState[6] > tileSize[0] << 1) {
                this.cameraState[6] += doubleScroll;
            } else if (scrollDist > targetX - this.cameraState[6]) {
                this.cameraState[6] += targetX - this.cameraState[6];
            } else {
                this.cameraState[6] += scrollDist;
            }
        } else if (targetX < this.cameraState[6]) {
            // Unary minus binds first, so the bound is (-24) << 1 = -48 for a 24-pixel tile.
            if (targetX - this.cameraState[6] < -tileSize[0] << 1) {
                this.cameraState[6] -= doubleScroll;
            } else if (scrollDist > this.cameraState[6] - targetX) {
                this.cameraState[6] -= this.cameraState[6] - targetX;
            } else {
                this.cameraState[6] -= scrollDist;
            }
        }
        short targetY;
        if ((targetY = this.cameraState[15]) > this.cameraState[7]) {
            if (targetY - this.cameraState[7] > tileSize[1] << 1) {
                this.cameraState[7] += doubleScroll;
            } else if (scrollDist > targetY - this.cameraState[7]) {
                this.cameraState[7] += targetY - this.cameraState[7];
            } else {
                this.cameraState[7] += scrollDist;
            }
        } else if (targetY < this.cameraState[7]) {
            if (targetY - this.cameraState[7] < -tileSize[1] << 1) {
                this.cameraState[7] -= doubleScroll;
            } else if (scrollDist > this.cameraState[7] - targetY) {
                this.cameraState[7] -= this.cameraState[7] - targetY;
            } else {
                this.cameraState[7] -= scrollDist;
            }
        }
        this.dirtyFlags = 7;
    }

    /**
     * Inserts a unit into the draw list; units other than projectiles and kinds 62 and 63 are
     * skipped when outside the viewport. Returns false only for a skipped unit.
     */
    public final boolean addUnit(Unit unit) {
        if (unit.kind != 62 && unit.kind != 63 && !unit.isInRange(this.viewport) && !(unit instanceof Projectile)) {
            return false;
        }
        if (this.sortedUnits.size() == 0) {
            this.sortedUnits.addElement(unit);
        } else if (!(unit instanceof Projectile) && unit.kind != 63) {
            // binary insertion keeps the draw list ordered by depth
            int speed = unit.getSpeed(this.tileParams[0]);
            int low = 0;
            int high = this.sortedUnits.size() - 1;
            int pos = (high + 0) / 2;
            // A key at or below the first goes in front, a key at or above the last goes after it;
            // equal keys go right after the match found.
            if (speed <= ((Unit) this.sortedUnits.elementAt(0)).getSpeed(this.tileParams[0])) {
                this.sortedUnits.insertElementAt(unit, 0);
            } else {
                if (speed < ((Unit) this.sortedUnits.elementAt(high)).getSpeed(this.tileParams[0])) {
                    while (high - low > 1) {
                        int speed2 = ((Unit) this.sortedUnits.elementAt(pos)).getSpeed(this.tileParams[0]);
                        if (speed == speed2) {
                            low = pos;
                            break;
                        }
                        if (speed > speed2) {
                            low = pos;
                        } else {
                            high = pos;
                        }
                        pos = (low + high) / 2;
                    }
                    this.sortedUnits.insertElementAt(unit, low + 1);
                    return true;
                }
                this.sortedUnits.insertElementAt(unit, high + 1);
            }
        } else {
            this.sortedUnits.addElement(unit);
        }
        return true;
    }

    /**
     * Starts a script of the section slot. With loadCommand it stacks a task for script row 0 and
     * enters state 14; without it the scripts are replaced by the one global script, which runs at
     * once. Task codes 0 and 1 advance phase.
     */
    private void loadSection(int taskId, boolean loadCommand) {
        int sec = accessVar(1, 0, false);
        if (loadCommand) {
            if (this.commands != null) {
                Actor taskNew = new Actor(0, taskId, getMapFlag(-1, 0, 0, false), null);
                this.pendingTasks.addElement(taskNew);
                accessVar(0, 14, true);
            }
        } else {
            this.scripts = new String[1][];
            this.commands = new int[1][];
            this.scripts[0] = GameCanvas.texts;
            this.commands[0] = this.canvas.indexes;
            runScript(new Actor(0, taskId, sec, null));
        }
        if (taskId == 0 || taskId == 1) {
            this.phase++;
        }
    }

    /**
     * Returns to the title: the world is cleared, popup and menu sprite packs are reloaded, the
     * text lists are released, and the progress readout moves through 2, 20, 50 and 70 before it
     * is hidden.
     */
    public final void restart() {
        this.player.reset();
        this.canvas.showMessageState(2);
        this.canvas.clearWorld(this);
        this.canvas.showMessageState(20);
        this.canvas.loadSpritePack(7, this.canvas.popupSprites, false);
        this.canvas.showMessageState(50);
        this.menu.release();
        for (int i = 0; i < this.canvas.textLists.length; i++) {
            this.canvas.releaseVectorPool(this.canvas.textLists[i]);
        }
        this.canvas.loadSpritePack(0, this.canvas.menuSprites, true);
        this.canvas.showMessageState(70);
        this.canvas.choice = 0;
        this.canvas.setMode((byte) 100);
        SaveData.selected = -1;
        this.canvas.showMessageState(-1);
    }

    /**
     * Handles input while a tutorial step has locked input, for the state the lock began in, and
     * returns true. States 4 and 6 recompute the capability flags after the hero updates; 7 and 8
     * pass keys to the menu.
     */
    private boolean handleKey(int key, int keyCode) {
        switch (keyCode) {
            case 4:
            case 6:
                // Key 19 without key 20 opens the menu: the state becomes 7, the hero's timers
                // stop and the slots are compacted.
                if (!this.canvas.isKeyPressed(20) && this.canvas.isKeyPressed(19)) {
                    this.dirtyFlags = 0;
                    this.canvas.menuCursor = 0;
                    this.player.pauseTimers();
                    Hero.compactSlots();
                    accessVar(0, 7, true);
                    this.menu.selected = -1;
                    this.menu.description = null;
                    this.canvas.clearKeys();
                }
                if (!this.player.update(-1)) { // the hero's own update: keys, orb end (selected)
                    this.dirtyFlags |= 5;
                    if (this.moveMode == 0) {
                        // Each flag reports whether its condition is met: horizontal needs
                        // player.selected, vertical needs bytes[9] at 0, act is withheld outright,
                        // move waits for visible after projectiles update.
                        this.canMoveH = this.player.selected;
                    } else {
                        this.canMoveH = true;
                    }
                    if (this.moveMode == 1) {
                        this.canMoveV = this.player.bytes[9] == 0;
                    } else {
                        this.canMoveV = true;
                    }
                    if (this.moveMode == 2) {
                        this.canAct = false;
                    } else {
                        this.canAct = true;
                    }
                    if (this.moveMode == 3) {
                        for (int i = 0; i < this.projectiles.size() && !((Unit) this.projectiles.elementAt(i)).update(-1); i++) {}
                        this.canMove = this.visible;
                        break;
                    }
                    this.canMove = true;
                    break;
                }
                return true;
            case 7:
                counters[3]++;
                this.menu.onKey(-1);
                break;
            case 8:
                this.menu.onSelectKey(-1);
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Advances the session by one update. Returns true only while reloadPending is set; every
     * other path returns false. The state slot selects boot, map setup, play, menus or script
     * execution; timers and the draw list are updated at the end.
     */
    final boolean update(int key) {
        if (this.reloadPending) {
            redrawNeeded = true;
            return true;
        }
        // While the hero's refresh effect plays in paint, the world does not advance.
        if (this.player.needsRefresh) {
            return false;
        }
        counters[0]++;
        int state = accessVar(0, 0, false);
        if (this.player.needsRefresh && this.inScene) {
            this.dirtyFlags = 3;
            return false;
        }
        // The camera follows except during scripts (14) and the menu (7).
        if (state != 14 && state != 7) {
            updateCamera(false);
        }
        if (state != 14 && !inputLocked) {
            if (pendingActions != 0) {
                int keyBit;
                // A wanted key is taken unless the state is 7, 8 or 9 and every capability is
                // already on; the matching bit is cleared and input locks until the capabilities
                // are back on.
                if ((state != 7 && state != 8 && state != 9 || !this.canMoveV || !this.canMoveH || !this.canAct || !this.canMove)
                        && (keyBit = getPendingKeyBit()) != -1) {
                    pendingActions &= ~(1 << keyBit);
                    if (this.moveMode != -1) {
                        this.player.update(-1);
                    }
                    inputLocked = true;
                }
            } else if (this.autoMode) {
                // The recursive call sees state 14, so it skips this block and does not recurse
                // again.
                this.pendingTasks.addElement(new Actor(0, 6, getMapFlag(-1, 0, 0, false), null, false));
                accessVar(0, 14, true);
                update(-1);
                return false;
            }
        }
        done: {
            if (inputLocked) {
                handleKey(-1, state);
                if (this.canMoveV && this.canMoveH && this.canAct && this.canMove) {
                    if (pendingActions == 0) {
                        this.message = null;
                        this.moveMode = -1;
                    }
                    inputLocked = false;
                }
                forcingKey = false;
            } else {
                buildMap: {
                    switch (state) {
                        // Boot: phase 0 runs the global script, phase 1 loads assets, resets the
                        // hero and moves to state 1, which builds the map below.
                        case 0:
                            switch (this.phase) {
                                case 0:
                                    loadSection(0, false);
                                    return false;
                                case 1: {
                                    loadAssets();
                                    this.canvas.updateImageRefs(null, 3, null, false);
                                    this.player.restart();
                                    accessVar(0, 1, true);
                                    this.phase = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break done;
                        case 1:
                            break;
                        // First visit: phase 0 stacks script row 0's trigger-0 task, phase 1 runs
                        // trigger 0 for rows from 2 on, phase 2 moves to state 1.
                        case 2:
                            switch (this.phase) {
                                case 0:
                                    loadSection(0, true);
                                    this.loopIndex = 2;
                                    return false;
                                case 1:
                                    for (int script = this.loopIndex; script < this.commands.length; script++) {
                                        this.loopIndex++;
                                        Actor pTask = new Actor(script, 0, getMapFlag(-1, script, 0, false), null);
                                        this.pendingTasks.addElement(pTask);
                                        runScript(pTask);
                                        if (this.commands[pTask.x] != null && pTask.pc != this.commands[pTask.x].length) {
                                            this.pendingTasks.addElement(pTask);
                                            accessVar(0, 14, true);
                                        }
                                    }
                                    if (this.commands.length == this.loopIndex) {
                                        this.phase++;
                                        this.loopIndex = 0;
                                    }
                                    return false;
                                case 2: {
                                    accessVar(0, 1, true);
                                    this.phase = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            break buildMap;
                        // Map entry done: trigger-12 scripts run for rows 1 and 0 (row 0 first,
                        // since the stack runs the last pushed). If they did not change the map,
                        // play begins in state 6.
                        case 4:
                            this.loadingMap = false;
                            switch (this.phase) {
                                case 0:
                                    this.lastMapCheck = accessVar(2, 0, false);
                                    this.pendingTasks.removeAllElements();
                                    if (this.commands.length > 1) {
                                        this.pendingTasks.addElement(new Actor(1, 12, getMapFlag(-1, 1, 0, false), null));
                                        this.pendingTasks.addElement(new Actor(0, 12, getMapFlag(-1, 0, 0, false), null));
                                        accessVar(0, 14, true);
                                    }
                                    this.phase++;
                                    return false;
                                case 1:
                                    if (this.lastMapCheck == accessVar(2, 0, false)) {
                                        accessVar(0, 6, true);
                                    }
                                    this.canvas.choice = 0;
                                    this.phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            Stopwatches.addTime(11, -50000L);
                            this.canvas.setLoadProgress(-1, false);
                            break done;
                        case 5:
                            return false;
                        // Play: the hero's own update first; when it returns true the rest of the
                        // world waits. A unit or projectile update returning true ends the frame
                        // early.
                        case 6:
                            this.ticks++;
                            if (!this.canvas.isKeyPressed(20) && this.canvas.isKeyPressed(19)) {
                                this.dirtyFlags = 0;
                                this.canvas.menuCursor = 0;
                                this.player.pauseTimers();
                                Hero.compactSlots();
                                accessVar(0, 7, true);
                                this.menu.selected = -1;
                                this.menu.description = null;
                                this.canvas.clearKeys();
                                return false;
                            }
                            if (!this.player.update(-1)) {
                                this.dirtyFlags |= 5;
                                this.player.update();
                                this.hud.scroll();
                                for (int i = 0; i < this.units.size(); i++) {
                                    if (((Unit) this.units.elementAt(i)).update(-1)) {
                                        break done;
                                    }
                                }
                                for (int i = 0; i < this.projectiles.size(); i++) {
                                    if (((Unit) this.projectiles.elementAt(i)).update(-1)) {
                                        break done;
                                    }
                                }
                                // Orbs are shown while any projectile with skill id below 4 is
                                // alive; reaching the end of the list hides them.
                                int i8;
                                for (i8 = 0; i8 < this.projectiles.size(); i8++) {
                                    if (((Projectile) this.projectiles.elementAt(i8)).skillId < 4 && !((Unit) this.projectiles.elementAt(i8)).isDead()) {
                                        this.player.showOrbs = true;
                                        break;
                                    }
                                }
                                if (i8 == this.projectiles.size()) {
                                    this.player.showOrbs = false;
                                }
                                for (int i = 0; i < this.drops.size() && !((Unit) this.drops.elementAt(i)).update(-1); i++) {}
                                break done;
                            }
                            return false;
                        case 7:
                            counters[3]++;
                            this.menu.onKey(-1);
                            break done;
                        case 8:
                            this.menu.onSelectKey(-1);
                            return false;
                        // Script runner: works on the top task. An empty stack ends the scene and
                        // restores the state saved by accessVar, and a nonzero ticks value selects
                        // the wait being finished.
                        case 14: {
                            Actor pTask = null;
                            if (this.pendingTasks.size() > 0) {
                                (pTask = (Actor) this.pendingTasks.elementAt(this.pendingTasks.size() - 1)).activate();
                            }
                            if (pTask == null) {
                                this.inScene = false;
                                redrawNeeded = true;
                                accessVar(0, this.savedState, true);
                                GameCanvas.renderEnabled = true;
                                break done;
                            }
                            if (pTask.ticks != 0) {
                                this.canvas.setLoadProgress(-1, false);
                            }
                            switch (pTask.ticks) {
                                case 0: {
                                    runScript(pTask);
                                    break done;
                                }
                                // Dialogue, one line per pass; the task's counter for the current
                                // line picks the line within the text block. Style 4 lines may
                                // begin with "@n@" and "^id^" and carry a "speaker:" prefix, which
                                // are stripped before display.
                                case 1: {
                                    if (pTask.stats[4] == 1) {
                                        this.waiting = false;
                                    }
                                    redrawNeeded = false;
                                    String[] t;
                                    int length = (t = this.canvas.splitLines(this.scripts[pTask.x][pTask.stats[3]])).length;
                                    short[] secLimit = null;
                                    char ch = t[pTask.stats[5]].charAt(0);
                                    boolean hasFlag = false;
                                    int makerId = -1;
                                    if (pTask.stats[4] == 4) {
                                        // dialogue lines may start with "@flag@" and/or "^unitId^" before "speaker:"
                                        if (ch == '@') {
                                            hasFlag = true;
                                            t[pTask.stats[5]] = t[pTask.stats[5]].substring(1);
                                            int mIdx = t[pTask.stats[5]].indexOf("@");
                                            int val = Integer.parseInt(t[pTask.stats[5]].substring(0, mIdx));
                                            this.canvas.rightAligned = val == 0;
                                            t[pTask.stats[5]] = t[pTask.stats[5]].substring(mIdx + 1);
                                        }
                                        if (!hasFlag && ch == '^') {
                                            t[pTask.stats[5]] = t[pTask.stats[5]].substring(1);
                                            int i3 = t[pTask.stats[5]].indexOf("^");
                                            makerId = Integer.parseInt(t[pTask.stats[5]].substring(0, i3));
                                            t[pTask.stats[5]] = t[pTask.stats[5]].substring(i3 + 1);
                                        } else if (hasFlag && t[pTask.stats[5]].charAt(0) == '^') {
                                            t[pTask.stats[5]] = t[pTask.stats[5]].substring(1);
                                            int i3 = t[pTask.stats[5]].indexOf("^");
                                            makerId = Integer.parseInt(t[pTask.stats[5]].substring(0, i3));
                                            t[pTask.stats[5]] = t[pTask.stats[5]].substring(i3 + 1);
                                        }
                                        int colonIdx = t[pTask.stats[5]].indexOf(":");
                                        speakerName = t[pTask.stats[5]].substring(0, colonIdx);
                                        t[pTask.stats[5]] = t[pTask.stats[5]].substring(colonIdx + 1);
                                        String name = speakerName;
                                        int nameId = -1;
                                        // Four fixed speaker names select a portrait table from
                                        // textLists; any other speaker gets none, and only the
                                        // first name is drawn right-aligned.
                                        if (name.equals("\u73c0\u5c14")) {
                                            nameId = 0;
                                        } else if (name.equals("\u7f57\u4e9a")) {
                                            nameId = 1;
                                        } else if (name.equals("\u8a79\u59c6\u65af")) {
                                            nameId = 2;
                                        } else if (name.equals("\u8d39\u820d\u5c14")) {
                                            nameId = 3;
                                        }
                                        this.canvas.rightAligned = nameId == 0;
                                        if (nameId != -1) {
                                            try {
                                                secLimit = (short[]) this.canvas.textLists[nameId].elementAt(1);
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        speakerName = null;
                                    }
                                    // stats[0] doubles as a pan flag: a marked line first pans to
                                    // the speaker (index 0 is the hero) at 16 pixels per update,
                                    // and scrollTowards clears it before returning here.
                                    if (pTask.stats[0] != 0 && makerId != -1) {
                                        short nx = -1;
                                        short ny = -1;
                                        if (makerId != 0) {
                                            for (int ui = 0; ui < this.units.size(); ui++) {
                                                Unit speaker;
                                                if ((speaker = (Unit) this.units.elementAt(ui)).bytes[7] == makerId) {
                                                    nx = speaker.attrs[0];
                                                    ny = speaker.attrs[1];
                                                    break;
                                                }
                                            }
                                        } else {
                                            nx = this.player.attrs[0];
                                            ny = this.player.attrs[1];
                                        }
                                        pTask.stats[0] = 16;
                                        pTask.stats[1] = nx;
                                        pTask.stats[2] = ny;
                                        this.canvas.textLines = null;
                                        pTask.ticks = 5;
                                        redrawNeeded = true;
                                        break done;
                                    }
                                    if (this.waiting) {
                                        if (pTask.stats[5] != length - 1) {
                                            short nx2 = this.player.attrs[0];
                                            short ny2 = this.player.attrs[1];
                                            pTask.stats[0] = 16;
                                            pTask.stats[1] = nx2;
                                            pTask.stats[2] = ny2;
                                            pTask.ticks = 5;
                                            this.canvas.textLines = null;
                                            redrawNeeded = true;
                                            pTask.stats[5] = length - 1;
                                            break done;
                                        }
                                    } else if (!pTask.active) {
                                        pTask.active = true;
                                        if (pTask.stats[5] + 1 >= length) {
                                            redrawNeeded = true;
                                        }
                                        this.canvas.panelFrame = null;
                                        this.canvas.showMessage(t[pTask.stats[5]], secLimit, pTask.stats[4]);
                                        break done;
                                    }
                                    pTask.stats[5]++;
                                    pTask.stats[0] = 16;
                                    pTask.active = false;
                                    if (pTask.stats[5] >= length) {
                                        pTask.ticks = 0;
                                        pTask.pc++;
                                    }
                                    break done;
                                }
                                // Yes/no: while choice is 0 the hint stays up; choice 1 stacks a
                                // trigger-9 task, any other choice trigger 10.
                                case 2:
                                    if (this.canvas.choice == 0) {
                                        this.canvas.showHint(this.scripts[pTask.x][pTask.stats[0]], 5);
                                        break done;
                                    }
                                    if (this.canvas.choice == 1) {
                                        this.pendingTasks.addElement(new Actor(pTask.x, 9, getMapFlag(-1, pTask.x, 0, false), pTask.unit));
                                    } else {
                                        this.pendingTasks.addElement(new Actor(pTask.x, 10, getMapFlag(-1, pTask.x, 0, false), pTask.unit));
                                    }
                                    pTask.ticks = 0;
                                    pTask.pc++;
                                    break done;
                                case 3:
                                    if (this.canvas.choice == 0) {
                                        this.canvas.selectedLine = 0;
                                        this.canvas.showChoice(this.scripts[pTask.x][pTask.stats[0]], 1);
                                        break done;
                                    }
                                    if (this.canvas.choice == 1) {
                                        this.pendingTasks.addElement(new Actor(pTask.x, 11, getMapFlag(-1, pTask.x, 0, false) + 1 + this.canvas.selectedLine, pTask.unit));
                                    }
                                    pTask.ticks = 0;
                                    pTask.pc++;
                                    break done;
                                case 4:
                                    scrollTowards(pTask, true);
                                    break done;
                                case 5:
                                    scrollTowards(pTask, false);
                                    break done;
                                // Path following; the command completes once the batch list is
                                // empty.
                                case 6:
                                    for (int iR = pTask.items.size() - 1; iR >= 0; iR--) {
                                        ((Unit) pTask.items.elementAt(iR)).followPath(pTask, true);
                                    }
                                    if (pTask.items.size() == 0) {
                                        pTask.items.removeAllElements();
                                        pTask.ticks = 0;
                                        pTask.pc++;
                                    }
                                    break done;
                                case 7: {
                                    // Frames advance every delay updates (every update when delay
                                    // is below 2); example delay 3 advances on counts 0, 3 and 6.
                                    for (int i = 0; i < pTask.items.size(); i++) {
                                        Unit arv;
                                        int delay;
                                        if ((delay = (arv = (Unit) pTask.items.elementAt(i)).getFrameDelay()) < 2
                                                || arv.attrs[3] % delay == 0) {
                                            arv.attrs[9]++;
                                        }
                                        arv.attrs[3]++;
                                    }
                                    for (int i = pTask.items.size() - 1; i >= 0; i--) {
                                        Unit unit;
                                        // Finished units leave the batch; kind 62 and row 3 keep
                                        // their last frame, others return to the idle state of
                                        // their direction.
                                        if ((unit = (Unit) pTask.items.elementAt(i)).attrs[9] >= unit.frames[unit.attrs[5]].length) {
                                            if (unit.kind == 62) {
                                                unit.attrs[9] = (short) unit.frames[unit.attrs[5]].length;
                                            } else if (unit.attrs[5] == 3) {
                                                unit.attrs[9] = (short) unit.frames[unit.attrs[5]].length;
                                            } else {
                                                unit.setState(unit.bytes[8], 0);
                                            }
                                            pTask.items.removeElement(unit);
                                        }
                                    }
                                    if (pTask.items.size() == 0) {
                                        pTask.items.removeAllElements();
                                        pTask.ticks = 0;
                                        pTask.pc++;
                                    }
                                    break done;
                                }
                                // Plays the chosen row to its end stats[2] times; example 4 frames
                                // repeated twice take 16 updates.
                                case 8: {
                                    short mcId = this.spriteIds[1][pTask.stats[0]];
                                    short[][] vArr = this.canvas.spriteLayers[mcId];
                                    if (this.frameIndex / 2 < vArr[pTask.stats[1]].length) {
                                        this.spriteFrames = vArr[pTask.stats[1]];
                                        this.frameIndex++;
                                    }
                                    if (this.frameIndex / 2 >= vArr[pTask.stats[1]].length) {
                                        pTask.stats[3]++;
                                        this.frameIndex = 0;
                                        this.spriteFrames = null;
                                    }
                                    if (pTask.stats[3] == pTask.stats[2]) {
                                        pTask.ticks = 0;
                                        pTask.pc++;
                                    }
                                    break done;
                                }
                                // Six passes with fadeSteps 5 down to 0; example full height 64
                                // shrinking gives 64, 51, 38, 25, 12, 0.
                                case 9:
                                    if (this.fastMode) {
                                        letterboxTop = (5 - this.fadeSteps) * fadeStepTop / 5;
                                        letterboxBottom = (5 - this.fadeSteps) * fadeStepBottom / 5;
                                    } else {
                                        letterboxTop = this.fadeSteps * fadeStepTop / 5;
                                        letterboxBottom = this.fadeSteps * fadeStepBottom / 5;
                                    }
                                    if (this.fadeSteps-- == 0) {
                                        pTask.ticks = 0;
                                        pTask.pc++;
                                    }
                                    break done;
                                // Waits for an awaited key; when pressed its bit is cleared and
                                // the switch falls through to handleKey as code 11.
                                case 10: {
                                    boolean used = false;
                                    int keyBit;
                                    if (pendingActions != 0 && (keyBit = getPendingKeyBit()) != -1) {
                                        used = true;
                                        pendingActions &= ~(1 << keyBit);
                                        forcingKey = true;
                                        pTask.ticks = 11;
                                    }
                                    if (used) {
                                        break;
                                    }
                                    break done;
                                }
                                case 11:
                                    break;
                                default:
                                    break done;
                            }
                            // Input goes to the state the scene interrupted; once every capability
                            // is on, the step ends, or waits again in code 10 while keys remain.
                            handleKey(-1, this.savedState);
                            if (this.canMoveV && this.canMoveH && this.canAct && this.canMove) {
                                if (pendingActions == 0) {
                                    this.message = null;
                                    accessVar(0, 14, true);
                                    this.moveMode = -1;
                                    pTask.ticks = 0;
                                    pTask.pc++;
                                    this.canvas.clearKeys();
                                } else {
                                    pTask.ticks = 10;
                                }
                            }
                            forcingKey = false;
                            break done;
                        }
                        default:
                            break done;
                    }
                    // Shared map setup for states 1 and 2: phase 0 stacks trigger 1 for row 0,
                    // phase 1 lets units use skill 1, phase 2 runs trigger 1 for rows with no unit
                    // of that index.
                    switch (this.phase) {
                        case 0:
                            loadSection(1, true);
                            this.taskIndex = 0;
                            return false;
                        case 1: {
                            int index = this.taskIndex;
                            while (index < this.units.size()) {
                                // A unit whose skill succeeds ends the phase; a unit that stacked
                                // tasks yields the update so they run, and the next unit follows
                                // on a later pass.
                                if (((Unit) this.units.elementAt(index)).useSkill(1)) {
                                    this.taskIndex = this.units.size();
                                    break;
                                }
                                if (this.pendingTasks.size() > 0) {
                                    this.taskIndex++;
                                    break;
                                }
                                index++;
                                this.taskIndex++;
                            }
                            if (this.taskIndex == this.units.size()) {
                                this.phase++;
                                this.loopIndex = 1;
                            }
                            return false;
                        }
                        case 2: {
                            int script = this.loopIndex;
                            while (script < this.commands.length) {
                                int check = 0;
                                for (int unitR = 0; unitR < this.units.size() && script != ((Unit) this.units.elementAt(unitR)).bytes[7]; unitR++) {
                                    check++;
                                }
                                if (check == this.units.size()) {
                                    Actor task = new Actor(script, 1, getMapFlag(-1, script, 0, false), null);
                                    this.pendingTasks.addElement(task);
                                    runScript(task);
                                    if (this.commands[task.x] != null && task.pc != this.commands[task.x].length) {
                                        this.pendingTasks.addElement(task);
                                        accessVar(0, 14, true);
                                    }
                                }
                                script++;
                                this.loopIndex++;
                            }
                            if (this.loopIndex == this.commands.length) {
                                accessVar(0, 3, true);
                                this.phase = 0;
                                this.loopIndex = 0;
                                break;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                    this.dirtyFlags |= 7;
                }
                this.loadingMap = false;
                // build the minimap image from the collision and decoration layers
                try {
                    int sizeX = this.tileLayers[0].length;
                    int sizeY = this.tileLayers.length;
                    int width = sizeX;
                    int height = sizeY;
                    this.mapImage = Image.createImage(width + 2, height + 2);
                    Graphics graphics = this.mapImage.getGraphics();
                    // The border colour avoids -1 when the probe returned -1, so the outline does
                    // not match the value tintImage is given as transparent.
                    if (this.transparentColor == -1) {
                        graphics.setColor(-2);
                    } else {
                        graphics.setColor(-1);
                    }
                    graphics.drawRect(0, 0, width + 1, height + 1);
                    graphics.setColor(0, 0, 255);
                    for (int y = 0; y < sizeY; y++) {
                        for (int x = sizeX - 1; x >= 0; x--) {
                            int typeIdx;
                            if ((typeIdx = (this.tileLayers[y][x] >> this.tileParams[1] & this.bitMasks[0]) << 1) > 0 && typeIdx <= tileTypes.length) {
                                graphics.fillRect(width * (x * tileSize[0]) / this.cameraState[8] + 1, height * (y * tileSize[1]) / this.cameraState[9] + 1, 1, 1);
                            }
                        }
                    }
                    graphics.setColor(255, 0, 255);
                    for (int y = 0; y < sizeY; y++) {
                        for (int x = sizeX - 1; x >= 0; x--) {
                            int tId;
                            if ((tId = this.tileLayers[y][x] >> this.tileParams[2] & this.bitMasks[1]) > 0) {
                                this.canvas.frameTypeOf(this.canvas.spriteLayers[this.spriteIds[0][tId - 1]][0], 0,
                                        this.canvas.getFrameVariants(this.canvas.spriteLayers[this.spriteIds[0][tId - 1]][0], 0) - 1);
                                graphics.fillRect(width * (x * tileSize[0]) / this.cameraState[8] + 1, height * (y * tileSize[1]) / this.cameraState[9] + 1, 1, 1);
                            }
                        }
                    }
                    this.mapImage = GameCanvas.tintImage(this.mapImage, 120, this.transparentColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.canvas.frameCount = 0;
                accessVar(0, 4, true);
                if (this.canvas.loadProgress != -1) {
                    this.canvas.showMessageState(100);
                }
            }
        }
        // Timer slots count down once per update; example value 3 fires on the third call. Slot 4
        // runs the global script with task code 8 at once, slot 5 stacks it as a task.
        for (int timerVar = 4; timerVar <= 5; timerVar++) {
            int remaining;
            if ((remaining = accessVar(timerVar, 0, false)) > 0) {
                remaining--;
                accessVar(timerVar, remaining, true);
                if (remaining <= 0) {
                    loadSection(8, timerVar == 5);
                }
            }
        }
        rebuildDrawList();
        return false;
    }

    /**
     * Finds an awaited key that is down. Bits 0-20 name key indexes and return at once; bits 21-25
     * each accept either of two keys (12 or 5, 13 or 2, 14 or 8, 15 or 4, 16 or 6), the highest
     * pressed one winning. Returns -1 when none is pressed.
     */
    private int getPendingKeyBit() {
        int offset = -1;
        for (int i = 0; i < 26; i++) {
            int cached = (pendingActions >> i) & 1;
            if (cached == 1) {
                if (i < 21) {
                    if (canvas.isKeyPressed(i)) {
                        return i;
                    }
                } else {
                    switch (i) {
                        case 21:
                            if (!canvas.isKeyPressed(12) && !canvas.isKeyPressed(5)) {
                                break;
                            }
                            offset = i;
                            break;
                        case 22:
                            if (!canvas.isKeyPressed(13) && !canvas.isKeyPressed(2)) {
                                break;
                            }
                            offset = i;
                            break;
                        case 23:
                            if (!canvas.isKeyPressed(14) && !canvas.isKeyPressed(8)) {
                                break;
                            }
                            offset = i;
                            break;
                        case 24:
                            if (!canvas.isKeyPressed(15) && !canvas.isKeyPressed(4)) {
                                break;
                            }
                            offset = i;
                            break;
                        case 25:
                            if (!canvas.isKeyPressed(16) && !canvas.isKeyPressed(6)) {
                                break;
                            }
                            offset = i;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Starts a new game: per-map tables become null, all counters including the state and timer
     * slots become 0, and the hero's world data is reset; reloadPending is cleared so update runs
     * again.
     */
    final boolean clearMapData() {
        for (int i1 = 0; i1 < mapFlags.length; i1++) {
            mapFlags[i1] = null;
        }
        for (int i12 = 0; i12 < mapStates.length; i12++) {
            mapStates[i12] = null;
        }
        for (int i13 = 0; i13 < mapCounters.length; i13++) {
            mapCounters[i13] = null;
        }
        for (int i14 = 0; i14 < counters.length; i14++) {
            counters[i14] = 0;
        }
        for (int i15 = 0; i15 < mapStatus.length; i15++) {
            mapStatus[i15] = 0;
        }
        this.player.resetWorld();
        this.reloadPending = false;
        return true;
    }

    /**
     * Writes the session as one RecordStore record. Returns false with no map loaded or when
     * storing fails; the field order here must match loadGame exactly.
     */
    final boolean saveGame() {
        if (this.tileLayers == null) {
            return false;
        }
        boolean b = false;
        ByteArrayOutputStream outData = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outData);
        try {
            try {
                // write stores only the low byte, so -1 is written as 255 and read back as -1 by
                // readByte.
                for (int i1 = 0; i1 < this.bestScores.length; i1++) {
                    for (int i2 = 0; i2 < this.bestScores[i1].length; i2++) {
                        out.write(this.bestScores[i1][i2]);
                    }
                }
                out.writeBoolean(this.saveEnabled);
                GameCanvas.writeArray(out, counters, 1);
                GameCanvas.writeArray(out, mapStatus, 3);
                // Per-map tables are written with a length byte, 0 standing for null.
                for (int i = 0; i < mapFlags.length; i++) {
                    if (mapFlags[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(mapFlags[i].length);
                        out.write(mapFlags[i]);
                    }
                }
                for (int i = 0; i < mapCounters.length; i++) {
                    if (mapCounters[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(mapCounters[i].length);
                        GameCanvas.writeArray(out, mapCounters[i], 2);
                    }
                }
                for (int i = 0; i < mapStates.length; i++) {
                    if (mapStates[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(mapStates[i].length);
                        out.write(mapStates[i]);
                    }
                }
                this.player.save(out);
                // Projectiles are left out; the count is written first so loadGame knows how many
                // units follow.
                int count = 0;
                for (int i = 0; i < this.units.size(); i++) {
                    if (!(((Unit) this.units.elementAt(i)) instanceof Projectile)) {
                        count++;
                    }
                }
                out.writeInt(count);
                for (int i = 0; i < this.units.size(); i++) {
                    Unit g;
                    if (!((g = (Unit) this.units.elementAt(i)) instanceof Projectile)) {
                        out.writeByte(g.kind);
                        g.save(out);
                    }
                }
                out.writeInt(pendingActions);
                out.writeBoolean(inputLocked);
                out.writeByte(this.moveMode);
                out.writeBoolean(this.autoMode);
                GameCanvas.writeArray(out, this.store.flags, 3);
                for (int i = 0; i < SaveData.unlocked.length; i++) {
                    if (SaveData.unlocked[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(SaveData.unlocked[i].length);
                        out.write(SaveData.unlocked[i]);
                    }
                }
                if (this.message != null) {
                    out.writeUTF(this.message);
                } else {
                    out.writeUTF("");
                }
                out.writeByte(this.lastState);
                for (int i = 0; i < this.scores.length; i++) {
                    out.writeShort(this.scores[i]);
                }
                // The old store is removed so the reopened store holds only the new record; an
                // error here is swallowed and the record is still written.
                RecordStore.deleteRecordStore(this.saveName);
            } catch (Exception e) {
            }
            out.close();
            byte[] rawData = outData.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(this.saveName, true);
            try {
                recordStore.addRecord(rawData, 0, rawData.length);
            } finally {
                recordStore.closeRecordStore();
            }
            b = true;
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Restores a session from the first non-empty record in the store. It returns true only when
     * the saved map is entered again; the remaining fields are read either way.
     */
    final boolean loadGame() {
        this.canvas.clearWorld(this);
        boolean b = false;
        loadAssets();
        if (this.player.stats == null) {
            // A fresh launch has no hero stats yet, so the hero and save tables are set up as a
            // new game would set them.
            this.player.restart(); // a fresh launch: the hero and save tables as a new game sets them up
        }
        this.canvas.busy = false;
        try {
            this.loadingMap = true;
            RecordStore recordStore = RecordStore.openRecordStore(this.saveName, true);
            int i = 1;
            while (i < recordStore.getNextRecordID()) {
                byte[] rawData;
                if (recordStore.getRecordSize(i) <= 0 || (rawData = recordStore.getRecord(i)) == null) {
                    i++;
                    continue;
                }
                ByteArrayInputStream inData = new ByteArrayInputStream(rawData, 0, rawData.length);
                DataInputStream in = new DataInputStream(inData);
                try {
                    for (int i1 = 0; i1 < this.bestScores.length; i1++) {
                        for (int i2 = 0; i2 < this.bestScores[i1].length; i2++) {
                            byte score = in.readByte();
                            this.bestScores[i1][i2] = score;
                        }
                    }
                    this.saveEnabled = in.readBoolean();
                    counters = (int[]) GameCanvas.readArray(in, 0, 1);
                    mapStatus = (byte[]) GameCanvas.readArray(in, 0, 3);
                    for (int k = 0; k < mapFlags.length; k++) {
                        byte len;
                        if ((len = in.readByte()) == 0) {
                            mapFlags[k] = null;
                        } else {
                            mapFlags[k] = new byte[len];
                            in.read(mapFlags[k]);
                        }
                    }
                    for (int k = 0; k < mapCounters.length; k++) {
                        byte len;
                        if ((len = in.readByte()) == 0) {
                            mapCounters[k] = null;
                        } else {
                            // The length byte only marks null; readArray reads the array with its
                            // own length.
                            mapCounters[k] = (short[]) GameCanvas.readArray(in, 0, 2);
                        }
                    }
                    for (int k = 0; k < mapStates.length; k++) {
                        byte len;
                        if ((len = in.readByte()) == 0) {
                            mapStates[k] = null;
                        } else {
                            mapStates[k] = new byte[len];
                            in.read(mapStates[k]);
                        }
                    }
                    this.player.load(in);
                    // With firstEntry off, enterMap keeps the loaded hero position and skips
                    // spawning units from tiles, since the saved units follow.
                    this.firstEntry = false;
                    if (enterMap(accessVar(2, 0, false), -1, -1, this.player.bytes[8])) {
                        int num = in.readInt();
                        for (int k = 0; k < num; k++) {
                            byte id = in.readByte();
                            Unit g;
                            // Kinds below 50 are plain units, others turrets, matching the kind
                            // byte written by saveGame.
                            if (id < 50) {
                                g = new Unit(this, 0, 0);
                            } else {
                                g = new Turret(this, 0, 0);
                            }
                            g.load(in);
                            // init resets attrs[2], so its loaded value is kept aside and written
                            // back.
                            short r = 0;
                            if (g.attrs != null) {
                                r = g.attrs[2];
                            }
                            if (g.bytes[9] != 3 && g.attrs[5] >= 0) {
                                g.init(g.bytes[0], g.bytes[1], g.attrs[6], g.bytes[7], g.bytes[11]);
                                g.setState(g.bytes[8], g.bytes[9]);
                            } else {
                                g.init(g.bytes[0], g.bytes[1], g.attrs[6], g.bytes[7], g.bytes[11]);
                            }
                            if (g.attrs != null) {
                                g.attrs[2] = r;
                            }
                            this.units.addElement(g);
                            addUnit(g);
                        }
                        centerCamera(this.player.attrs[0], this.player.attrs[1], false, true, this.player.facing == 0 ? 1 : 2);
                        updateCamera(true);
                        // State 3 rebuilds the minimap and then starts the map's entry step.
                        accessVar(0, 3, true);
                        b = true;
                        this.reloadPending = false;
                    }
                    pendingActions = in.readInt();
                    inputLocked = in.readBoolean();
                    this.moveMode = in.readByte();
                    this.autoMode = in.readBoolean();
                    this.store.flags = (byte[]) GameCanvas.readArray(in, 0, 3);
                    for (int k = 0; k < SaveData.unlocked.length; k++) {
                        byte len;
                        if ((len = in.readByte()) == 0) {
                            SaveData.unlocked[k] = null;
                        } else {
                            SaveData.unlocked[k] = new byte[len];
                            in.read(SaveData.unlocked[k]);
                        }
                    }
                    this.message = in.readUTF();
                    if (this.message.equals("")) {
                        this.message = null;
                    }
                    this.lastState = in.readByte();
                    for (int k = 0; k < this.scores.length; k++) {
                        this.scores[k] = in.readShort();
                    }
                } catch (Exception e) {
                    b = false;
                }
                in.close();
                break;
            }
            recordStore.closeRecordStore();
            return b;
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * True when the store already exists; it is opened without creating it and closed again.
     */
    public final boolean hasSave() {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(this.saveName, false);
        } catch (Exception e) {
            return false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Removes record 1 when it is the only record, then deletes the whole store; errors are
     * ignored.
     */
    public final void deleteSave() {
        if (hasSave()) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore(this.saveName, false);
                if (recordStore.getNumRecords() == 1) {
                    recordStore.deleteRecord(1);
                }
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(this.saveName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a value from 0 to iRange - 1, or 0 when iRange is not positive. Masking with
     * MAX_VALUE covers Math.abs(Integer.MIN_VALUE), which stays negative: that case becomes 0.
     */
    public static int randomInt(int iRange) {
        int i2 = 0;
        int rand = Math.abs(random.nextInt());
        if (iRange > 0) {
            i2 = (rand & Integer.MAX_VALUE) % iRange;
        }
        return i2;
    }

    /**
     * Returns a value from 90 to 110 inclusive through randomInt(21).
     */
    public static int randomDelay(int minSeconds, int maxSeconds) {
        return randomInt(21) + 90;
    }

    /**
     * Draws the world for one frame. Tiles go in depth order with units interleaved, then
     * overlays, effects, foreground tiles, the HUD, the banner, flashes and letterbox bars;
     * dirtyFlags is cleared at the end.
     */
    final void paint(Graphics g) {
        if (this.loadingMap) {
            return;
        }
        if (inSubMap) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(this.fillColor);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int i = 0; i < this.sortedUnits.size(); i++) {
                ((Unit) this.sortedUnits.elementAt(i)).draw(g, this.viewport);
            }
            return;
        }
        if (this.hud.displayTicks == 0) {
            this.dirtyFlags |= 3;
        }
        if (this.shakeTicks > 0) {
            this.shakeTicks--;
            // Shake offsets change every other frame, each from -range/2 to range/2 - 1 (example
            // range 8: -4 to 3), and are flipped or zeroed so the view stays on the map.
            if (this.canvas.frameCount % 2 == 0) {
                this.shakeX = randomInt(this.shakeRangeValue) - this.shakeRangeValue / 2;
                this.shakeY = randomInt(this.shakeRangeValue) - this.shakeRangeValue / 2;
                if (-this.cameraState[7] + GameCanvas.screenHeight + this.shakeY >= this.cameraState[9]) {
                    this.shakeY = -this.shakeY;
                    if (-this.cameraState[7] + this.shakeY < 0) {
                        this.shakeY = 0;
                    }
                }
                if (-this.cameraState[6] + GameCanvas.screenWidth + this.shakeX >= this.cameraState[8]) {
                    this.shakeX = -this.shakeX;
                    if (-this.cameraState[6] + this.shakeX < 0) {
                        this.shakeX = 0;
                    }
                }
                if (-this.cameraState[6] + this.shakeX < 0) {
                    this.shakeX = -this.shakeX;
                    if (-this.cameraState[6] + GameCanvas.screenWidth + this.shakeX >= this.cameraState[8]) {
                        this.shakeX = 0;
                    }
                }
                if (-this.cameraState[7] + this.shakeY < 0) {
                    this.shakeY = -this.shakeY;
                    if (-this.cameraState[7] + GameCanvas.screenHeight + this.shakeY >= this.cameraState[9]) {
                        this.shakeY = 0;
                    }
                }
            } else {
                this.shakeX = 0;
                this.shakeY = 0;
            }
        } else {
            this.shakeX = 0;
            this.shakeY = 0;
        }
        g.translate(this.viewport[0], this.viewport[1]);
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.tileLayers != null) {
            int sizeX = this.tileLayers[0].length;
            int sizeY = this.tileLayers.length;
            // Drawing starts at the last column of row 0 and walks each row right to left, moving
            // by [6] and [7] per column and [9] and [8] per row.
            gridToPixel(sizeX - 1, 0, this.cameraState);
            int px = this.cameraState[0] + this.cameraState[6] - this.shakeX;
            int py = this.cameraState[1] + this.cameraState[7] - this.shakeY;
            int iN;
            if (!this.player.showOrbs) {
                // background layer: only the first matching tile is drawn
                int layerN = 0;
                background: while (layerN < this.tileLayers.length) {
                    int lastX = px;
                    int lastY = py;
                    int j = this.tileLayers[0].length - 1;
                    while (true) {
                        if (j < 0) {
                            px += this.tileParams[9];
                            py += this.tileParams[8];
                            layerN++;
                            continue background;
                        }
                        int tId;
                        if ((tId = this.tileLayers[layerN][j] >> this.tileParams[2] & this.bitMasks[1]) > 0) {
                            short spId = this.spriteIds[0][tId - 1];
                            // Decoration type 1 is a backdrop: only the first one found is drawn,
                            // with the horizontal scroll removed so it stays fixed sideways.
                            if ((this.canvas.spriteDataDic[spId] >> 4 & 0x3f) == 1) {
                                this.canvas.drawTiles(g, this.canvas.spriteLayers[this.spriteIds[0][tId - 1]][0], lastX - (this.cameraState[6] - this.shakeX),
                                        lastY, counters[0] >> 2, -1, this.viewport, false);
                                break;
                            }
                        }
                        lastX -= this.tileParams[6];
                        lastY += this.tileParams[7];
                        j--;
                    }
                    break;
                }
                // parallax layer, drawn twice to wrap horizontally
                int px2 = this.cameraState[0] + this.cameraState[6] - this.shakeX;
                int py2 = this.cameraState[1] + this.cameraState[7] - this.shakeY;
                int layerN2 = 0;
                parallax: while (layerN2 < this.tileLayers.length) {
                    int lastX2 = px2;
                    int lastY2 = py2;
                    int j2 = this.tileLayers[0].length - 1;
                    while (true) {
                        if (j2 < 0) {
                            px2 += this.tileParams[9];
                            py2 += this.tileParams[8];
                            layerN2++;
                            continue parallax;
                        }
                        int tId2;
                        if ((tId2 = this.tileLayers[layerN2][j2] >> this.tileParams[2] & this.bitMasks[1]) > 0) {
                            short spId2 = this.spriteIds[0][tId2 - 1];
                            // Type 5 scrolls at a fifth of the camera speed and is drawn twice, a
                            // screen width apart, so it wraps without a gap.
                            if ((this.canvas.spriteDataDic[spId2] >> 4 & 0x3f) == 5) {
                                this.canvas.drawTiles(g, this.canvas.spriteLayers[this.spriteIds[0][tId2 - 1]][0],
                                        lastX2 - (this.cameraState[6] - this.shakeX) + -this.cameraState[6] / 5 % GameCanvas.screenWidth, lastY2,
                                        counters[0] >> 2, -1, this.viewport, false);
                                this.canvas.drawTiles(g, this.canvas.spriteLayers[this.spriteIds[0][tId2 - 1]][0],
                                        lastX2 - (this.cameraState[6] - this.shakeX) + -this.cameraState[6] / 5 % GameCanvas.screenWidth - GameCanvas.screenWidth + 1,
                                        lastY2, counters[0] >> 2, -1, this.viewport, false);
                                break;
                            }
                        }
                        lastX2 -= this.tileParams[6];
                        lastY2 += this.tileParams[7];
                        j2--;
                    }
                    break;
                }
                int r2 = this.cameraState[0] + this.cameraState[6] - this.shakeX;
                int i22 = this.cameraState[1] + this.cameraState[7] - this.shakeY;
                for (int layerN3 = 0; layerN3 < sizeY; layerN3++) {
                    int lastX3 = r2;
                    int lastY3 = i22;
                    for (int j3 = sizeX - 1; j3 >= 0; j3--) {
                        int tId3;
                        if ((tId3 = this.tileLayers[layerN3][j3] >> this.tileParams[2] & this.bitMasks[1]) > 0) {
                            short spId3 = this.spriteIds[0][tId3 - 1];
                            // Type 2 tiles form the ground layer, drawn before drops and units;
                            // counters[0] >> 2 moves their animation one frame per four updates.
                            if ((this.canvas.spriteDataDic[spId3] >> 4 & 0x3f) == 2) {
                                this.canvas.drawTiles(g, this.canvas.spriteLayers[this.spriteIds[0][tId3 - 1]][0], lastX3, lastY3, counters[0] >> 2, -1,
                                        this.viewport, false);
                            }
                        }
                        lastX3 -= this.tileParams[6];
                        lastY3 += this.tileParams[7];
                    }
                    r2 += this.tileParams[9];
                    i22 += this.tileParams[8];
                }
                for (int i6 = 0; i6 < this.drops.size(); i6++) {
                    ((Unit) this.drops.elementAt(i6)).draw(g, this.viewport);
                }
                iN = 0;
                int px4 = this.cameraState[0] + this.cameraState[6] - this.shakeX;
                int py4 = this.cameraState[1] + this.cameraState[7] - this.shakeY;
                for (int layerN4 = 0; layerN4 < sizeY; layerN4++) {
                    int lastX4 = px4;
                    int lastY4 = py4;
                    for (int j4 = sizeX - 1; j4 >= 0; j4--) {
                        int tId4;
                        if ((tId4 = this.tileLayers[layerN4][j4] >> this.tileParams[2] & this.bitMasks[1]) > 0) {
                            short spId4 = this.spriteIds[0][tId4 - 1];
                            // Type 3 tiles are drawn in depth order with units between them.
                            if ((this.canvas.spriteDataDic[spId4] >> 4 & 0x3f) == 3) {
                                this.canvas.drawTiles(g, this.canvas.spriteLayers[this.spriteIds[0][tId4 - 1]][0], lastX4, lastY4, counters[0] >> 2, -1,
                                        this.viewport, false);
                            }
                        }
                        // units standing in front of this tile are drawn now
                        Unit unit;
                        // Units on an earlier row, or on this row at or right of this column, are
                        // drawn now; iN only moves forward, so this relies on the order addUnit
                        // keeps, and it stops at the first projectile.
                        for (; iN < this.sortedUnits.size() && (!((unit = (Unit) this.sortedUnits.elementAt(iN)) instanceof Projectile)
                                && unit.bytes[1] <= layerN4 && (unit.bytes[1] != layerN4 || unit.bytes[0] >= j4)); iN++) {
                            unit.draw(g, this.viewport);
                        }
                        lastX4 -= this.tileParams[6];
                        lastY4 += this.tileParams[7];
                    }
                    px4 += this.tileParams[9];
                    py4 += this.tileParams[8];
                }
            } else {
                // In orb mode the map is not drawn; the orbs are drawn instead, except during
                // scripts.
                if (accessVar(0, 0, false) != 14) {
                    this.player.paintOrbs(g, this.viewport);
                }
                iN = 0;
            }
            Unit next;
            for (; iN < this.sortedUnits.size() && (!((next = (Unit) this.sortedUnits.elementAt(iN)) instanceof Projectile) && next.kind != 63); iN++) {
                next.draw(g, this.viewport);
            }
            for (int n = 0; n < this.sortedUnits.size(); n++) {
                ((Unit) this.sortedUnits.elementAt(n)).drawOverlay(g, this.viewport);
            }
            for (int i = 0; i < this.effects.size(); i++) {
                ((Unit) this.effects.elementAt(i)).draw(g, this.viewport);
            }
            // Projectiles and other units left after the interleaving are drawn above the overlays
            // and effects; kind 63 is drawn after the foreground tiles.
            for (int i = iN; i < this.sortedUnits.size(); i++) {
                Unit unit;
                if ((unit = (Unit) this.sortedUnits.elementAt(i)).kind != 63) {
                    unit.draw(g, this.viewport);
                }
            }
            if (!this.player.showOrbs) {
                int r22 = this.cameraState[0] + this.cameraState[6] - this.shakeX;
                int i23 = this.cameraState[1] + this.cameraState[7] - this.shakeY;
                for (int layerN5 = 0; layerN5 < sizeY; layerN5++) {
                    int lastX5 = r22;
                    int lastY5 = i23;
                    for (int j5 = sizeX - 1; j5 >= 0; j5--) {
                        int tId5;
                        if ((tId5 = this.tileLayers[layerN5][j5] >> this.tileParams[2] & this.bitMasks[1]) > 0) {
                            short spId5 = this.spriteIds[0][tId5 - 1];
                            // Type 4 tiles are drawn over the units.
                            if ((this.canvas.spriteDataDic[spId5] >> 4 & 0x3f) == 4) {
                                this.canvas.drawTiles(g, this.canvas.spriteLayers[this.spriteIds[0][tId5 - 1]][0], lastX5, lastY5, counters[0] >> 2, -1,
                                        this.viewport, false);
                            }
                        }
                        lastX5 -= this.tileParams[6];
                        lastY5 += this.tileParams[7];
                    }
                    r22 += this.tileParams[9];
                    i23 += this.tileParams[8];
                }
            }
            for (int i = iN; i < this.sortedUnits.size(); i++) {
                Unit unit;
                if ((unit = (Unit) this.sortedUnits.elementAt(i)).kind == 63) {
                    unit.draw(g, this.viewport);
                }
            }
        }
        if (this.player.needsRefresh) {
            int screenX = this.player.attrs[0] + this.cameraState[6] - this.shakeX;
            int screenY = this.player.attrs[1] + this.cameraState[7] - this.shakeY;
            // The hero's refresh effect shows each frame for two paints; when it ends the flag is
            // cleared and update resumes advancing the world.
            if (this.player.animStep / 2 < GameCanvas.getSpriteLength(this.canvas.panelSets)) {
                this.canvas.drawVectorSprite(g, this.canvas.panelSets, screenX, screenY, this.player.animStep / 2, -1);
                this.player.animStep++;
            } else {
                this.player.animStep = 0;
                this.player.needsRefresh = false;
            }
        }
        g.translate(-this.viewport[0], -this.viewport[1]);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The HUD appears when bit 4 is set in state 6 or later, when the hero's attrs[5] is -1,
        // or when forced, but not in the menu states 7 and 8 and, unless forced, not during
        // scripts.
        if (((this.dirtyFlags & 4) != 0 && accessVar(0, 0, false) >= 6 || this.player.attrs[5] == -1 || showHud)
                && accessVar(0, 0, false) != 7 && accessVar(0, 0, false) != 8
                && (accessVar(0, 0, false) != 14 || showHud)) {
            this.player.paintHud(g);
            MessageLog log = this.hud;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Five log lines rise from the bottom; a line past a third of the screen height stops
            // being drawn and its slot is cleared.
            for (int y = 0; y < 5; y++) {
                int clr = 5685475;
                if (log.slots[y][1] < GameCanvas.screenHeight / 3) {
                    Main.gameCanvas.drawStyledText(g, log.slots[y][0], GameCanvas.screenHeight - log.slots[y][1], log.lines[y], 0, 3, clr, 0);
                } else {
                    log.slots[y][4] = 0;
                }
            }
        }
        if (this.spriteFrames != null) {
            this.canvas.drawTiles(g, this.spriteFrames, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.frameIndex / 2, -1, this.viewport, false);
        }
        if (this.showingFlash) {
            if (this.fadeFrame <= 1) {
                this.canvas.drawVectorSprite(g, this.canvas.hitSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.fadeFrame, -1);
                this.fadeFrame++;
            } else {
                this.fadeFrame = 0;
                this.showingFlash = false;
            }
        }
        if (this.message != null) {
            Main.gameCanvas.drawRepeatedBox(g, 0, 30, GameCanvas.screenWidth, Main.gameCanvas.lineHeight + 4, Main.gameCanvas.uiSprites, 1);
            // Text that fits is centred; wider text scrolls left by one pixel per paint outside
            // the menu and restarts after its width plus half the screen. Example width 300 on a
            // 240 screen restarts after 420.
            if (GameCanvas.screenWidth - Main.gameCanvas.measureText(this.message, true) >= 0) {
                Main.gameCanvas.drawColoredText(g, this.message, GameCanvas.screenWidth - Main.gameCanvas.measureText(this.message, true) >> 1, 32, 0, -1);
            } else {
                if (accessVar(0, 0, false) != 7) {
                    counters[3]++;
                }
                if (counters[3] > Main.gameCanvas.measureText(this.message, true) + GameCanvas.screenWidth / 2) {
                    counters[3] = 0;
                }
                Main.gameCanvas.drawColoredText(g, this.message, GameCanvas.screenWidth / 2 - counters[3], 32, 0, -1);
            }
        }
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (letterboxTop > 0) {
            g.fillRect(0, 0, GameCanvas.screenWidth, letterboxTop);
            g.fillRect(0, GameCanvas.screenHeight - letterboxTop, GameCanvas.screenWidth, letterboxTop);
        }
        if (letterboxBottom > 0) {
            g.fillRect(0, GameCanvas.screenHeight - letterboxBottom, GameCanvas.screenWidth, letterboxBottom);
        }
        if (accessVar(0, 0, false) == 6) {
            this.canvas.drawSlotFrame(g, GameCanvas.screenWidth, 0, this.actionType, this.ticks / 3);
        }
        this.dirtyFlags = 0;
    }

    /**
     * Reads or writes a script level byte for a map, mapIndex below 0 meaning the current one. A
     * missing table is created when the canvas reports scripts for the map, sized count + 1 with
     * all entries 1. Writes return 0; out-of-range reads return 16, which runScript rejects.
     */
    public final byte getMapFlag(int mapIndex, int index, int value, boolean write) {
        if (mapIndex < 0) {
            mapIndex = accessVar(2, 0, false);
        }
        byte[] flag;
        if ((flag = mapFlags[mapIndex]) == null) {
            int size;
            if ((size = this.canvas.getMapCount(mapIndex, this)) > 0) {
                mapFlags[mapIndex] = new byte[size + 1];
                if (mapCounters[mapIndex] == null) {
                    mapCounters[mapIndex] = new short[size + 1];
                }
                for (int i = 0; i < mapFlags[mapIndex].length; i++) {
                    mapFlags[mapIndex][i] = 1;
                }
                flag = mapFlags[mapIndex];
            } else {
                flag = null;
            }
        }
        if (flag != null && index >= 0 && index < flag.length) {
            if (write) {
                flag[index] = (byte) value;
                return 0;
            }
            return flag[index];
        }
        return 16;
    }

    /**
     * Packed state slots: 0 to 3 are bytes of counters[1] (slot 2 at bits 16-23), 4 and above are
     * shorts of counters[2]. Java masks the shift to five bits, so slot 4 (shift 64) uses bits
     * 0-15 and slot 5 (shift 80) bits 16-31. Writing slot 0 saves the previous state unless it was
     * 14.
     */
    public final int accessVar(int accessor, int value, boolean write) {
        int value2 = 0;
        if (write) {
            if (accessor == 0 && accessVar(accessor, 0, false) != 14) {
                savedState = accessVar(accessor, 0, false);
            }
            // slots 0-3 are bytes packed in counters[1], higher slots are shorts in counters[2]
            if (accessor < 4) {
                int shift = accessor << 3;
                counters[1] &= ~(255 << shift);
                counters[1] |= value << shift;
            } else {
                int shift2 = accessor << 4;
                counters[2] &= ~(65535 << shift2);
                counters[2] |= value << shift2;
            }
        } else if (accessor < 4) {
            value2 = counters[1] >> (accessor << 3) & 0xff;
        } else {
            value2 = counters[2] >> (accessor << 4) & 0xffff;
        }
        return value2;
    }

    /**
     * Moves the focus toward (stats[1], stats[2]) by up to stats[0] pixels per axis, without
     * overshooting, and centres the camera on it. Example speed 16 from 100 to 140: 116, 132, 140.
     * On arrival it ends the command, or returns to the dialogue with the pan flag cleared.
     */
    private void scrollTowards(Actor pTask, boolean endTask) {
        if (this.cameraState[12] > pTask.stats[1]) {
            this.cameraState[12] -= pTask.stats[0];
            if (this.cameraState[12] < pTask.stats[1]) {
                this.cameraState[12] = (short) pTask.stats[1];
            }
        }
        if (this.cameraState[12] < pTask.stats[1]) {
            this.cameraState[12] += pTask.stats[0];
            if (this.cameraState[12] > pTask.stats[1]) {
                this.cameraState[12] = (short) pTask.stats[1];
            }
        }
        if (this.cameraState[13] > pTask.stats[2]) {
            this.cameraState[13] -= pTask.stats[0];
            if (this.cameraState[13] < pTask.stats[2]) {
                this.cameraState[13] = (short) pTask.stats[2];
            }
        }
        if (this.cameraState[13] < pTask.stats[2]) {
            this.cameraState[13] += pTask.stats[0];
            if (this.cameraState[13] > pTask.stats[2]) {
                this.cameraState[13] = (short) pTask.stats[2];
            }
        }
        centerCamera(this.cameraState[12], this.cameraState[13], false, true, 0);
        updateCamera(true);
        this.dirtyFlags = 3;
        rebuildDrawList();
        if (pTask.stats[1] == this.cameraState[12] && pTask.stats[2] == this.cameraState[13]) {
            if (endTask) {
                pTask.ticks = 0;
                pTask.pc++;
                return;
            }
            pTask.stats[0] = 0;
            pTask.ticks = 1;
        }
    }

    /**
     * Refills the draw list: in a sub-map only its units; otherwise, when bit 2 of dirtyFlags is
     * set, the hero, the units except kind 63, the projectiles, and finally the last kind-63 unit
     * found, which is appended after the rest.
     */
    public final void rebuildDrawList() {
        if (inSubMap) {
            this.sortedUnits.removeAllElements();
            this.effects.removeAllElements();
            for (int i1 = 0; i1 < this.subUnits.size(); i1++) {
                addUnit((Unit) this.subUnits.elementAt(i1));
            }
        } else if (this.dirtyFlags != 0 && (this.dirtyFlags & 2) != 0) {
            this.sortedUnits.removeAllElements();
            this.effects.removeAllElements();
            addUnit(this.player);
            int i12 = -1;
            for (int i2 = 0; i2 < this.units.size(); i2++) {
                Unit g = (Unit) this.units.elementAt(i2);
                if (g.kind != 63) {
                    addUnit(g);
                } else {
                    i12 = i2;
                }
            }
            for (int i22 = 0; i22 < this.projectiles.size(); i22++) {
                addUnit((Unit) this.projectiles.elementAt(i22));
            }
            if (i12 >= 0 && i12 < this.units.size()) {
                addUnit((Unit) this.units.elementAt(i12));
            }
        }
    }
}
