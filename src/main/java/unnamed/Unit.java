/*
 * Models one actor on a tile grid: its cell and pixel position, its animation row and frame, a
 * numbered state machine, its combat stats, and how it is saved. init or placeAt put the unit on a
 * cell, and loadStats fills its stats from a table row. After that, each update tick moves the
 * frame in attrs[9] within row attrs[5], then acts on the state in bytes[9]: it decides a new
 * action, applies hits through attackTarget, or calls reset when the death row ends. setState
 * changes the state, picks the row, recomputes the hit box and queues damage popups. Combat runs
 * attackTarget, then computeDamage, then attack on the victim, which lowers its health and, at
 * zero, grants rewards and may drop an item; shared World fields such as dirtyFlags, pendingTasks,
 * player and cameraState carry the effects outward.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.Actor;
import app.game.GameCanvas;
import app.game.Main;
import app.game.World;

public class Unit implements GameObject {

    private byte stateIndex;
    /**
     * When set, units with frames ignore setState, update and draw, and drawOverlay skips
     * regardless of frames; the flag is saved and loaded.
     */
    public boolean hidden;
    /**
     * Frame of the effect overlay drawn over a hit unit, -1 when none; draw advances it once per
     * call until it reaches effectCount.
     */
    byte effectIndex;
    byte effectCount;
    /**
     * A unit with this cleared is never chosen by isTargetable, and canAttack never succeeds for
     * it.
     */
    boolean collidable;
    /**
     * Short slots by index: 0 and 1 pixel x and y, 2 a countdown to event 8 while the unit has no
     * row, 3 and 4 tick counters for frame and icon, 5 the animation row (-1 for none), 6 the
     * sprite id, 7 the last damage taken, 8 a 0/1 critical flag, 9 the frame within the row.
     */
    public short[] attrs;
    /**
     * An index into bytes, not a health value: bytes[16] holds a health percentage, and update
     * fires script event 13 when health falls below it.
     */
    public static int HP_THRESHOLD = 16;
    /**
     * Byte slots by index: 0 and 1 current cell, 2 and 3 home cell, 4 a wait countdown, 5 level, 7
     * script id, 8 direction 0 to 3, 9 state, 12 popup timer, 13 a flag that makes canAttack fail
     * against this unit, 16 the health threshold, 17 icon frame, 18 the stats table row.
     */
    public byte[] bytes;
    /**
     * Seventeen ints from loadStats: 0 attack strength, 1 a value subtracted from the player's
     * damage, 2 current health, 3 critical chance, 4 miss chance, 5 reach in cells, 6 wait after
     * an attack, 7 step range, 8 drop chance, 9 drop type, 10 drop quality bonus, 11 base reward,
     * 12 a value added to player stat 6, 13 to 15 single digits, 16 maximum health.
     */
    public int[] stats;
    public World world;
    private boolean lastHit;
    /**
     * Sprite ids indexed [row][frame], taken from the canvas tables by init; most methods return
     * early or take a simpler path when this is null.
     */
    public short[][] frames;
    /**
     * The low four bits give the base frame delay and bits 4 to 9 give the kind.
     */
    public int animInfo;
    /**
     * Optional overlay animation drawn by drawOverlay and stepped through bytes[17].
     */
    public short[] icon;
    public int targetId;
    /**
     * The low four bits, scaled by speedScale, give the icon's frame delay.
     */
    public int timer;
    public byte speedScale;
    public byte rate;
    /**
     * Attack hit box as offsets from the pixel position; computeHitBox rebuilds it for the current
     * frame and mirrors it when facing is 1.
     */
    public short hitLeft;
    public short hitRight;
    public short hitTop;
    public short hitBottom;
    /**
     * Body box read from the first frame by loadFrameInfo; isTargetable tests incoming hits
     * against this box.
     */
    private short drawLeft;
    private short drawRight;
    private short drawTop;
    private short drawBottom;
    /**
     * Each entry is a short[4]: lifetime in ticks, age, icon id and the number shown. update ages
     * each entry and drops it when its age reaches its lifetime.
     */
    private Vector popups;
    /**
     * Index of the next waypoint in path that followPath walks toward.
     */
    public int pathIndex;
    /**
     * Number of calls spent on the current waypoint; followPath moves on after four calls or on
     * arrival, and lastDir keeps the direction used on the previous waypoint.
     */
    public int stepCount;
    public int lastDir;
    /**
     * Grid waypoints, each a byte[2] holding column and row.
     */
    public Vector path;
    private short[] upgradeCosts;
    public boolean locked;
    public boolean selected;
    boolean moved;
    int tick;
    int pending;
    int reserved;
    /**
     * A value of 1 mirrors drawing and the hit box; only updateFacing sets it, and canAttack puts
     * it back after simulating.
     */
    public int facing;
    /**
     * attack sets this to the hit kind (0, 5 or 6), and getAnimSet reads it to pick the effect
     * layer set.
     */
    int mode;
    public int width;
    public int height;
    /**
     * State numbers for special moves, one row per kind 27 to 31 at index kind - 27; for example
     * kind 28 uses states 19, 20 and 21.
     */
    private int[][] animTable;
    /**
     * Six bits taken from animInfo; it stays -1 until init loads a sprite, and many branches test
     * specific values of it.
     */
    public int kind;

    /**
     * n and n2 size attrs and bytes; zero or negative sizes fall back to 10 and 20, which cover
     * the highest indices used here, attrs[9] and bytes[18].
     */
    public Unit(World w, int n, int n2) {
        this.stateIndex = 0;
        this.hidden = false;
        this.effectIndex = -1;
        this.effectCount = 0;
        this.collidable = true;
        this.stats = null;
        this.targetId = -1;
        this.popups = new Vector();
        this.pathIndex = 0;
        this.stepCount = 0;
        this.lastDir = 0;
        this.path = new Vector();
        this.locked = false;
        this.selected = false;
        this.moved = false;
        this.tick = 0;
        this.pending = 0;
        this.reserved = 0;
        this.facing = 0;
        this.mode = 0;
        this.width = 24;
        this.height = 24;
        this.animTable = new int[][]{{13, 14}, {19, 20, 21}, {17, 18}, {15, 18}, {15, 16}};
        this.kind = -1;
        this.world = w;
        if (n <= 0) {
            n = 10;
        }
        if (n2 <= 0) {
            n2 = 20;
        }
        this.attrs = new short[n];
        this.bytes = new byte[n2];
        // Row -1 means there is nothing to draw, and isDead treats it as dead.
        this.attrs[5] = -1;
        this.rate = 1;
        this.speedScale = 1;
    }

    /**
     * Dead when no row is set or the state is 3, the death state.
     */
    public boolean isDead() {
        return this.attrs[5] < 0 || this.bytes[9] == 3;
    }

    public boolean hitTest(short[] array) {
        // Builds a box one tile wide and high, centred on the point world.pixelToGrid returns for
        // the unit's position, and tests it against array; for example 24x16 tiles and a point
        // (100, 50) give the box (88, 42, 112, 58).
        final int n = World.tileSize[0] / 2;
        final int n2 = World.tileSize[1] / 2;
        // Dead units that have a sprite never match.
        if (this.frames != null && this.isDead()) {
            return false;
        }
        final short[] pixelToGrid = this.world.pixelToGrid(this.attrs[0], this.attrs[1], null, false);
        return GameCanvas.rectsOverlap(array, new short[]{(short) (pixelToGrid[0] - n), (short) (pixelToGrid[1] - n2), (short) (pixelToGrid[0] + n), (short) (pixelToGrid[1] + n2)});
    }

    /**
     * Switches to state n, facing direction bytes8. A direction above 3 is replaced by a random
     * one and a negative direction keeps the current one. The state picks the animation row, frame
     * 0 is taken and the hit box is recomputed.
     */
    public void setState(int bytes8, final int n) {
        if (this.frames != null && this.hidden) {
            return;
        }
        if (bytes8 > 3) {
            bytes8 = World.randomInt(4);
        }
        if (bytes8 < 0) {
            bytes8 = this.bytes[8];
        }
        // Restarts the frame tick so the first frame gets its full delay.
        this.attrs[3] = 0;
        if (this.kind == 46) {
            bytes8 = 3;
        }
        this.updateFacing(bytes8);
        this.bytes[8] = (byte) bytes8;
        this.bytes[9] = (byte) n;
        // Units without a sprite record only the direction and state.
        if (this.frames == null) {
            this.attrs[5] = -1;
            return;
        }
        this.attrs[9] = 0;
        // kind 48 is forced to direction 0 and row 0 whatever the state.
        if (this.kind == 48) {
            this.bytes[8] = 0;
            this.attrs[5] = 0;
        } else if (this.kind == 46) {
            this.attrs[5] = 0;
            this.computeHitBox(this.attrs[5], this.attrs[9]);
        } else {
            // map the state to its animation row
            if (this.bytes[9] == 8) {
                this.attrs[5] = 0;
            } else if (this.bytes[9] == 3) {
                this.attrs[5] = 3;
            } else if (this.bytes[9] == 13 || this.bytes[9] == 15 || this.bytes[9] == 17) {
                this.attrs[5] = 5;
            } else if (this.bytes[9] == 14 || this.bytes[9] == 16 || this.bytes[9] == 18) {
                this.attrs[5] = 6;
            } else if (this.bytes[9] == 19) {
                this.attrs[5] = 4;
            } else if (this.bytes[9] == 20) {
                this.attrs[5] = 5;
            } else if (this.bytes[9] == 21) {
                this.attrs[5] = 6;
            } else {
                // Other states use their own number as the row; for example attack state 4 uses
                // row 4, the same row canAttack simulates.
                this.attrs[5] = this.bytes[9];
            }
            this.computeHitBox(this.attrs[5], this.attrs[9]);
        }
        // Hit (2) and death (3) queue a popup showing attrs[7], which attack sets before this
        // call. A critical hit (attrs[8] is 1) uses the second icon set and icon 28, and bytes[12]
        // becomes 20 instead of 10.
        if (this.bytes[9] == 2 || this.bytes[9] == 3) {
            this.popups.addElement(new short[]{(short) GameCanvas.getSpriteLength((this.attrs[8] == 0) ? this.world.canvas.iconSets[0] : this.world.canvas.iconSets[1]), 0, (short) ((this.attrs[8] == 0) ? 27 : 28), this.attrs[7]});
            this.bytes[12] = (byte) (10 * ((this.attrs[8] == 0) ? 1 : 2));
        }
        // Only a hit starts the effect overlay, which runs from frame 0 up to the length of the
        // layer set getAnimSet chooses; any other state except 9 cancels it.
        if (n == 2) {
            this.effectIndex = 0;
            this.effectCount = (byte) GameCanvas.getSpriteLength(this.world.canvas.layerSets[this.getAnimSet()]);
        } else if (this.bytes[9] != 9) {
            this.effectIndex = -1;
        }
    }

    /**
     * attack compares this level with player stat 7 to scale the kill reward.
     */
    public void setLevel(final int n) {
        this.bytes[5] = (byte) n;
    }

    /**
     * Places the unit at cell (n, n2), which becomes both its current and home cell, with sprite
     * n3, script id n4 and bytes[11] set to n5. A sprite id of -1 leaves frames and kind unset.
     * The row stays -1, so nothing is drawn until setState.
     */
    public final void init(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.stateIndex = 0;
        this.bytes[2] = (this.bytes[0] = (byte) n);
        this.bytes[3] = (this.bytes[1] = (byte) n2);
        this.lastHit = false;
        this.icon = null;
        // Writes the cell's pixel position into attrs[0] and attrs[1].
        this.world.gridToPixel(this.bytes[2], this.bytes[3], this.attrs);
        this.bytes[7] = (byte) n4;
        this.attrs[5] = -1;
        this.bytes[11] = (byte) n5;
        this.attrs[6] = (short) n3;
        if (n3 != -1) {
            this.animInfo = this.world.canvas.spriteDataDic[n3];
            this.frames = this.world.canvas.spriteLayers[n3];
            // For example, animInfo 0x1E3 gives kind 30 and base delay 3.
            this.kind = (this.animInfo >> 4 & 0x3F);
            this.bytes[10] = 2;
            // The body box and rate come from the first frame of the new sprite.
            this.loadFrameInfo();
        }
        // Clears any pending countdown to event 8.
        this.attrs[2] = 0;
    }

    /**
     * Moves to a cell and makes it the home cell too, so revive returns the unit here.
     */
    public final void placeAt(final int n, final int n2, final boolean b) {
        this.stateIndex = 0;
        this.bytes[2] = (this.bytes[0] = (byte) n);
        this.bytes[3] = (this.bytes[1] = (byte) n2);
        this.world.gridToPixel(this.bytes[2], this.bytes[3], this.attrs);
    }

    /**
     * Reads row n of the stats table in bannerSprites into a fresh 17-int array; a negative row
     * leaves stats unchanged.
     */
    public final void loadStats(final int n) {
        if (n < 0) {
            return;
        }
        this.bytes[18] = (byte) n;
        // The table's column count is taken from the length of its second element.
        final int length = ((int[]) Main.gameCanvas.bannerSprites.elementAt(1)).length;
        this.stats = new int[17];
        int n2 = n;
        // Columns 1 to length - 2 fill stats from index 0 upward, skipping any column
        // isTileWalkable reports true for, whose slot stays 0.
        for (int i = 1; i < length - 1; ++i) {
            if (!GameCanvas.isTileWalkable(Main.gameCanvas.bannerSprites, i)) {
                this.stats[i - 1] = GameCanvas.readTileAttr(Main.gameCanvas.bannerSprites, n2, i, 0, null, false);
            }
        }
        // The last column supplies the level here and, read as text below, the upgrade cost list.
        this.setLevel(GameCanvas.readTileAttr(Main.gameCanvas.bannerSprites, n2, length - 1, 0, null, false));
        final String[] array = {""};
        GameCanvas.readTileAttr(Main.gameCanvas.bannerSprites, n2, 1, 0, array, false);
        // A column-1 string of three or more characters supplies three single digits; for example
        // "352" sets stats 13 to 15 to 3, 5 and 2, and stats[14] then becomes 50 after the scaling
        // below.
        if (array[0].length() > 2) {
            for (int j = 0; j < 3; ++j) {
                this.stats[j + 13] = Integer.parseInt(array[0].substring(j, j + 1));
            }
        }
        this.stats[14] *= 10;
        // Maximum health is the starting health; decideAction and update use it for their
        // percentage checks.
        this.stats[16] = this.stats[2];
        // stats[12] and stats[8] are doubled after reading.
        this.stats[12] <<= 1;
        this.stats[8] <<= 1;
        final String[] array2 = {""};
        GameCanvas.readTileAttr(Main.gameCanvas.bannerSprites, n2, length - 1, 0, array2, false);
        if (array2[0].length() > 2) {
            // For example "5|10|6|20" gives {5, 10, 6, 30}: even entries stay as read, and each
            // odd entry adds onto the previous odd total.
            final String[] splitByChar = GameCanvas.splitByChar(array2[0], '|');
            this.upgradeCosts = new short[splitByChar.length];
            short n8 = 0;
            for (int k = 0; k < this.upgradeCosts.length; ++k) {
                // odd entries are stored as running totals
                if (k % 2 == 1) {
                    this.upgradeCosts[k] = (short) (n8 + Integer.parseInt(splitByChar[k]));
                    n8 = this.upgradeCosts[k];
                } else {
                    this.upgradeCosts[k] = (short) Integer.parseInt(splitByChar[k]);
                }
            }
        } else {
            // A string of two characters or fewer means there are no upgrade costs.
            this.upgradeCosts = null;
        }
    }

    /**
     * For n below 2 this returns the pixel y. Otherwise it returns a key built from the cell as
     * row * 100 + 100 - column; for example cell (3, 5) gives 597.
     */
    public final int getSpeed(final int n) {
        if (n < 2) {
            return this.attrs[1];
        }
        return this.bytes[1] * 100 + 100 - this.bytes[0];
    }

    /**
     * Tells whether the unit's drawn area overlaps the rectangle array, and sets the 4 bit of
     * world.dirtyFlags whenever the answer differs from the last call.
     */
    public final boolean isInRange(final short[] array) {
        boolean visible;
        // A unit that has a sprite but no row is never visible.
        if (visible = this.attrs[5] >= 0 || this.frames == null) {
            if (this.frames == null) {
                // Spriteless units compare their cell with the camera's cell range in cameraState
                // 2 to 5, allowing one cell of margin on each side.
                visible = this.bytes[0] >= this.world.cameraState[2] - 1 && this.bytes[0] < this.world.cameraState[4] + 1 && this.bytes[1] >= this.world.cameraState[3] - 1 && this.bytes[1] < this.world.cameraState[5] + 1;
            } else if (this.attrs[5] == 255) {
                final short[] rect = new short[4];
                final int n = this.attrs[0] + this.world.cameraState[6];
                final int n2 = this.attrs[1] + this.world.cameraState[7];
                this.world.canvas.computeBounds(n, n2, this.world.canvas.digitSprites, 16, rect, 0);
                visible = GameCanvas.rectsOverlap(array, rect);
            } else {
                final short[] rect = new short[4];
                final int n = this.attrs[0] + this.world.cameraState[6];
                final int n2 = this.attrs[1] + this.world.cameraState[7];
                final short[] frameList = this.frames[this.attrs[5]];
                // Clamps the frame so a row shorter than the stored frame index still reads a
                // valid entry.
                final int frame = Math.min(this.attrs[9], frameList.length - 1);
                this.world.canvas.computeUnionBox(n, n2, frameList[frame], rect, -1);
                visible = GameCanvas.rectsOverlap(array, rect);
            }
        }
        if (this.lastHit != visible) {
            this.world.dirtyFlags |= 0x4;
            this.lastHit = visible;
        }
        return visible;
    }

    /**
     * Draws the current frame, the hit effect, the damage popups and, for kind 62, a page of
     * captions. Nothing is drawn while there is no row or while the unit is hidden.
     */
    public void draw(final Graphics graphics, final short[] array) {
        if (this.attrs[5] < 0) {
            return;
        }
        if (this.frames != null && this.hidden) {
            return;
        }
        int n;
        int n2;
        // kind 63 is drawn only while world variable 0 is 6, at a fixed screen spot taken from its
        // cell values rather than relative to the camera.
        if (this.kind == 63) {
            if (this.world.accessVar(0, 0, false) != 6) {
                return;
            }
            n = 0 + this.bytes[0];
            n2 = 35 + this.bytes[1];
        } else {
            // Screen position is the pixel position plus the camera offset, minus the current
            // shake.
            n = this.attrs[0] + this.world.cameraState[6] - this.world.shakeX;
            n2 = this.attrs[1] + this.world.cameraState[7] - this.world.shakeY;
        }
        this.world.canvas.drawTilesWithFlags(graphics, this.frames[this.attrs[5]], n, n2, Math.min(this.attrs[9], this.frames[this.attrs[5]].length - 1), -1, array, false, this.facing != 0, this.kind == 0);
        final short[] array2 = new short[4];
        // Body box of the first frame, whose top sets the popup height; its horizontal edges are
        // replaced by drawLeft and drawRight when both are nonzero.
        this.world.canvas.computeUnionBox(0, 0, this.frames[0][0], array2, -1);
        if (this.drawLeft != 0 && this.drawRight != 0) {
            array2[0] = this.drawLeft;
            array2[2] = this.drawRight;
        }
        // The effect overlay plays only in the hit state, one frame per draw, centred on the body
        // box, and stops after effectCount frames.
        if (this.effectIndex != -1 && this.bytes[9] == 2) {
            this.world.canvas.drawVectorSprite(graphics, this.world.canvas.layerSets[this.getAnimSet()], n + (this.drawLeft + this.drawRight) / 2, n2 + (this.drawTop + this.drawBottom) / 2, this.effectIndex, -1);
            ++this.effectIndex;
            if (this.effectIndex == this.effectCount) {
                this.effectIndex = -1;
            }
        }
        graphics.setColor(255, 0, 0);
        // Popups are drawn only while world variable 0 is 6, with the newest drawn first.
        if (this.world.accessVar(0, 0, false) == 6 && this.popups.size() > 0) {
            for (int i = this.popups.size() - 1; i >= 0; --i) {
                this.world.canvas.drawUnitBadge(graphics, n, n2 + array2[1], (short[]) this.popups.elementAt(i));
            }
        }
        if (this.kind == 62) {
            // caption lines, three at a time, with a skip prompt
            final int n3 = this.frames[this.attrs[5]].length * this.getFrameDelay() / GameCanvas.labels.length;
            final int n4 = this.world.canvas.frameCount / (n3 * 3);
            // Clips drawing to a band at the bottom of the screen, four lines high.
            graphics.setClip(0, GameCanvas.screenHeight - (Main.gameCanvas.lineHeight << 2), GameCanvas.screenWidth, GameCanvas.screenHeight - Main.gameCanvas.lineHeight);
            for (int l = n4 * 3; l < 3 + n4 * 3 && l < GameCanvas.labels.length; ++l) {
                Main.gameCanvas.drawColoredText(graphics, GameCanvas.labels[l], GameCanvas.screenWidth - Main.gameCanvas.measureText(GameCanvas.labels[l], true) >> 1, GameCanvas.screenHeight - (Main.gameCanvas.lineHeight << 2) + (l - n4 * 3) * Main.gameCanvas.lineHeight, 0, -1);
            }
            Main.gameCanvas.drawColoredText(graphics, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight - 2, 40, -1);
            // Key 20 skips: the newest pending Actor drops its items, restarts its tick count and
            // moves on one instruction.
            if (this.world.canvas.isKeyPressed(20)) {
                final Actor actor = (Actor) this.world.pendingTasks.elementAt(this.world.pendingTasks.size() - 1);
                actor.items.removeAllElements();
                actor.ticks = 0;
                ++actor.pc;
            }
        }
    }

    /**
     * Draws the icon overlay at the unit's screen position, using frame bytes[17] clamped to the
     * icon length.
     */
    public void drawOverlay(final Graphics graphics, final short[] array) {
        if (this.hidden) {
            return;
        }
        if (this.icon != null) {
            this.world.canvas.drawTiles(graphics, this.icon, this.attrs[0] + this.world.cameraState[6], this.attrs[1] + this.world.cameraState[7], Math.min(this.bytes[17], this.icon.length - 1), -1, array, false);
        }
    }

    /**
     * Ends a unit after its death row. It clears timed visuals, runs script event 2 if the unit
     * has a script, then leaves it in state 3 with no row.
     */
    public void reset() {
        this.timer = 0;
        this.icon = null;
        this.popups.removeAllElements();
        this.bytes[9] = 3;
        if (this.attrs[5] >= 0 && this.bytes[7] != 0 && this.bytes[7] < this.world.commands.length) {
            // The row is cleared before the script runs, so the script already sees the unit as
            // gone.
            this.attrs[5] = -1;
            final Actor actor = new Actor(this.bytes[7], 2, this.world.getMapFlag(-1, this.bytes[7], 0, false), this);
            // If the script changes world.mapId, the rest of the cleanup is skipped.
            final int revision = this.world.mapId;
            this.world.runScript(actor);
            if (revision != this.world.mapId) {
                return;
            }
            // A script that stopped before its last command is queued to resume, and world
            // variable 14 is set.
            if (this.world.commands[this.bytes[7]] != null && actor.pc != this.world.commands[this.bytes[7]].length) {
                this.world.pendingTasks.addElement(actor);
                this.world.accessVar(0, 14, true);
            }
        }
        // Clearing the threshold keeps event 13 from firing again until a new threshold is set.
        this.bytes[Unit.HP_THRESHOLD] = 0;
        this.world.dirtyFlags = 7;
        this.bytes[9] = 3;
        this.bytes[12] = 0;
        this.attrs[5] = -1;
    }

    /**
     * Reads fields in the order save writes them. The bytes array is filled in place, so it must
     * have the same length as when it was saved; the other arrays are replaced.
     */
    public void load(final DataInputStream dataInputStream) throws IOException {
        this.attrs = (short[]) GameCanvas.readArray(dataInputStream, 0, 2);
        dataInputStream.read(this.bytes);
        this.stats = (int[]) GameCanvas.readArray(dataInputStream, 0, 1);
        this.icon = (short[]) GameCanvas.readArray(dataInputStream, 0, 2);
        this.timer = dataInputStream.readInt();
        this.upgradeCosts = (short[]) GameCanvas.readArray(dataInputStream, 0, 2);
        this.hidden = dataInputStream.readBoolean();
    }

    /**
     * Writes attrs, the raw bytes, stats, icon, timer, upgradeCosts and hidden, in the order load
     * reads them back.
     */
    public void save(final DataOutputStream dataOutputStream) throws IOException {
        GameCanvas.writeArray(dataOutputStream, this.attrs, 2);
        dataOutputStream.write(this.bytes);
        GameCanvas.writeArray(dataOutputStream, this.stats, 1);
        GameCanvas.writeArray(dataOutputStream, this.icon, 2);
        dataOutputStream.writeInt(this.timer);
        GameCanvas.writeArray(dataOutputStream, this.upgradeCosts, 2);
        dataOutputStream.writeBoolean(this.hidden);
    }

    /**
     * Fills array with directions 0 to length - 1 ordered toward the point (n, n2). Direction 1
     * moves to the front when the point lies mostly to the right, and direction 3 when it lies
     * mostly to the left. The front and the rest are then each shuffled by random mirrored swaps.
     * Vertical directions are never promoted.
     */
    public final void shuffleDirections(final byte[] array, final int n, final int n2) {
        for (byte b = 0; b < array.length; ++b) {
            array[b] = b;
        }
        byte b2 = 0;
        // Right counts when dx is positive and at least |dy|, so a diagonal with equal sides
        // favours the horizontal move.
        if (n - this.attrs[0] > 0 && n - this.attrs[0] >= Math.abs(n2 - this.attrs[1])) {
            final byte b3 = array[b2];
            array[b2] = array[1];
            array[1] = b3;
            ++b2;
        }
        if (n - this.attrs[0] < 0 && n - this.attrs[0] <= -Math.abs(n2 - this.attrs[1])) {
            final byte b4 = array[b2];
            array[b2] = array[3];
            array[3] = b4;
            ++b2;
        }
        for (int i = 0; i < b2 / 2; ++i) {
            if (World.randomInt(2) > 0) {
                final byte b5 = array[i];
                array[i] = array[b2 - 1 - i];
                array[b2 - 1 - i] = b5;
            }
        }
        // For example a point to the right gives [1, 0, 2, 3] before this loop, which may swap
        // slots 1 and 3 to give [1, 3, 2, 0].
        for (int j = 0; j < (array.length - b2) / 2; ++j) {
            if (World.randomInt(2) > 0) {
                final byte b6 = array[j + b2];
                array[j + b2] = array[array.length - 1 - j];
                array[array.length - 1 - j] = b6;
            }
        }
    }

    /**
     * Picks the layer set that holds the hit effect, from kind and the mode attack last set. Kinds
     * 20 to 29, 33 and 34 use 0, or 1 in modes 5 and 6. kind 0 uses 2 in mode 0 and 3 in modes 5
     * and 6. Kinds 30 to 32 use 4, and every other case uses 0.
     */
    final int getAnimSet() {
        int n = 0;
        switch (this.kind) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34: {
                switch (this.mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        n = 0;
                        break;
                    }
                    case 5:
                    case 6: {
                        n = 1;
                        break;
                    }
                }
                break;
            }
            case 0: {
                switch (this.mode) {
                    case 0: {
                        n = 2;
                        break;
                    }
                    case 5:
                    case 6: {
                        n = 3;
                        break;
                    }
                }
                break;
            }
            case 30:
            case 31:
            case 32: {
                n = 4;
                break;
            }
        }
        return n;
    }

    /**
     * True for kinds 27 to 31.
     */
    public final boolean isCasting() {
        boolean b = false;
        switch (this.kind) {
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Applies a blow of strength n with hit mode n2 and returns the damage taken, which is 0 on a
     * miss or for an immune kind. At zero health the unit enters state 3, rewards the player and
     * may drop an item; otherwise it enters hit state 2.
     */
    public int attack(final int n, final int n2) {
        final int roll = World.randomInt(100);
        // Kinds 46 and up take no damage, except 47 and 48.
        if (this.kind >= 46 && this.kind != 48 && this.kind != 47) {
            return 0;
        }
        // Except for kind 47, the blow makes this unit the player's target and sets the player's
        // effectTimer to 20.
        if (this.kind != 47) {
            this.world.player.effectTimer = 20;
            this.world.player.target = this;
        }
        // the blow misses
        if (100 - this.stats[4] < roll) {
            // A miss happens when the roll exceeds 100 - stats[4]; for example stats[4] of 15
            // misses on rolls above 85. The popup uses icon 29, with the third icon set's length
            // as its lifetime.
            this.popups.addElement(new short[]{(short) GameCanvas.getSpriteLength(this.world.canvas.iconSets[2]), 0, 29, this.attrs[7]});
            this.bytes[12] = 10;
            return 0;
        }
        // Damage is n scaled by randomDelay(90, 110) percent, then kept between 1 and current
        // health; for example n = 50 with a factor of 104 gives 52, cut to 30 if only 30 health is
        // left.
        int n3 = n * World.randomDelay(90, 110) / 100;
        if (n3 <= 0) {
            n3 = 1;
        }
        if (n3 > this.stats[2]) {
            n3 = this.stats[2];
        }
        if (n3 > 0) {
            this.mode = n2;
        } else {
            this.mode = 0;
        }
        // A critical flag set by computeDamage forces mode 6.
        if (this.attrs[8] == 1) {
            this.mode = 6;
        }
        // kind 48 records the hit but loses no health.
        if (this.kind != 48) {
            this.stats[2] -= n3;
        }
        // Stored before setState so the popup it queues shows this value.
        this.attrs[7] = (short) n3;
        if (this.stats[2] <= 0) {
            this.setState(this.bytes[8], 3);
            if (this.kind != 47) {
                // The reward shrinks by 10 percent for each player level above this unit's level.
                // For example base 40, player level 12 and unit level 10 give 40 * 80 / 100 = 32,
                // and the reward is never below 1.
                int reward = this.stats[11] * (100 - (this.world.player.getStat(7) - this.bytes[5]) * 10) / 100;
                if (reward <= 0) {
                    reward = 1;
                }
                // Player stat 6 gains stats[12] and stat 20 gains the reward; a message is shown
                // only when stats[12] is positive.
                this.world.player.addStat(this.stats[12], 6);
                this.world.player.addStat(reward, 20);
                if (this.stats[12] > 0) {
                    this.world.hud.addMessage(new StringBuffer(String.valueOf(GameCanvas.lineAt(GameCanvas.texts[19], 0))).append(this.stats[12]).toString());
                }
            }
            // Kills are counted in scores[2] while lastState is 1.
            if (this.world.lastState == 1) {
                ++this.world.scores[2];
            }
            // roll for an item drop
            if (this.bytes[9] == 3 && this.kind != 0) {
                Vector drops;
                // The chance is stats[8] plus player stat 5 percent, and a drop also needs at
                // least one item whose type attribute matches stats[9].
                if (World.randomInt(100) < this.stats[8] + this.world.player.getStat(5) && (drops = this.findTargetsByType(this.stats[9])).size() > 0) {
                    final int randomInt = World.randomInt(100);
                    int n8 = 0;
                    int itemId;
                    // For types up to 10 the first matching item is favoured: a quarter of the
                    // time it is taken directly, otherwise any match is drawn.
                    if (this.stats[9] <= 10) {
                        if (World.randomInt(4) < 1) {
                            itemId = (Integer) drops.elementAt(0);
                        } else {
                            itemId = (Integer) drops.elementAt(World.randomInt(drops.size()));
                        }
                    } else {
                        itemId = (Integer) drops.elementAt(World.randomInt(drops.size()));
                    }
                    if (itemId > 0) {
                        this.world.player.getItemValue(itemId, 0, null);
                        // Quality is the first index, checked from 3 down, whose World.defaults
                        // threshold is above the roll; it stays 0 if none is. Then stats[10] - 1
                        // is added and the sum is capped at 3.
                        if (randomInt < World.defaults[3]) {
                            n8 = 3;
                        } else if (randomInt < World.defaults[2]) {
                            n8 = 2;
                        } else if (randomInt < World.defaults[1]) {
                            n8 = 1;
                        } else if (randomInt < World.defaults[0]) {
                            n8 = 0;
                        }
                        int n10 = n8 + (this.stats[10] - 1);
                        if (n10 > 3) {
                            n10 = 3;
                        }
                        final String[] array = {""};
                        this.world.player.getItemValue(itemId, 0, array);
                        // The drop is a Trigger placed at the unit's current cell and added to
                        // world.drops.
                        final Trigger drop = new Trigger(this.world, 0, 0, itemId, n10);
                        drop.placeAt(this.bytes[0], this.bytes[1], true);
                        this.world.drops.addElement(drop);
                    }
                }
            }
        } else {
            // A unit that survives plays the hit state in its current direction.
            this.setState(this.bytes[8], 2);
        }
        return n3;
    }

    /**
     * Moves to pixel (n, n2) and updates the cell; a target whose cell falls outside the grid
     * bounds in cameraState 10 and 11 is ignored.
     */
    public final void moveTo(final short n, final short n2) {
        final short[] pixelToGrid = this.world.pixelToGrid(n, n2, null, true);
        if (pixelToGrid[0] < 0 || pixelToGrid[1] < 0 || pixelToGrid[0] >= this.world.cameraState[10] || pixelToGrid[1] >= this.world.cameraState[11]) {
            return;
        }
        this.attrs[0] = n;
        this.attrs[1] = n2;
        this.bytes[0] = (byte) pixelToGrid[0];
        this.bytes[1] = (byte) pixelToGrid[1];
        // The kind 0 unit drags the camera with it; the last argument is 0 inside a scene,
        // otherwise 1 or 2 depending on facing.
        if (this.kind == 0) {
            this.world.centerCamera(this.attrs[0], this.attrs[1], false, false, (this.world.inScene ? 0 : ((this.facing == 0) ? 1 : 2)));
        }
        this.world.dirtyFlags |= 6;
    }

    /**
     * Chooses the next state. update passes the unit's kind as mode, so kind 0 and kind 47 units
     * fall straight to idle at the end.
     */
    public final void decideAction(final int mode) {
        if (this.frames == null) {
            return;
        }
        // kind 46 attacks on every decision.
        if (mode != 0 && this.kind != 47) {
            if (this.kind == 46) {
                this.setState(this.bytes[8], 4);
                return;
            }
            // A unit in the hit state returns to idle first, with bytes[10] set to 2.
            if (this.bytes[9] == 2) {
                this.setState(this.bytes[8], 0);
                this.bytes[10] = 2;
                return;
            }
            // Kinds 27 to 31 choose among their special states in animTable by health percentage
            // and horizontal distance to the player, but only within one tile row of the player; a
            // break drops to the general movement logic below.
            switch (this.kind) {
                case 27:
                case 29:
                case 30:
                case 31: {
                    // the lower the health, the more often the special attacks are used
                    final int n4 = this.stats[2] * 100 / this.stats[16];
                    final int abs = Math.abs(this.attrs[0] - this.world.player.attrs[0]);
                    if (Math.abs(this.attrs[1] - this.world.player.attrs[1]) < World.tileSize[1]) {
                        // At 80 percent health or more it makes a plain attack within 60 pixels;
                        // otherwise it uses general movement.
                        if (n4 >= 80) {
                            if (abs <= 60) {
                                this.setState(this.findSlot(this.world.player), 4);
                                return;
                            }
                            break;
                        }
                        // At 50 to 79 percent, within 120 pixels there is a 30 percent chance of
                        // the first special. Failing that, within 60 pixels another 30 percent
                        // roll gives the first special, else a plain attack.
                        if (n4 >= 50) {
                            if (abs <= 120) {
                                if (World.randomInt(100) < 30) {
                                    this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                                    return;
                                }
                                if (abs <= 60) {
                                    if (World.randomInt(100) < 30) {
                                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                                        return;
                                    }
                                    this.setState(this.findSlot(this.world.player), 4);
                                    return;
                                }
                            }
                            break;
                        }
                        // At 20 to 49 percent and within 180 pixels: on an 80 percent roll and
                        // within 120 pixels it picks the second special 20 percent of the time and
                        // the first 30 percent. Beyond 60 pixels the remaining rolls fall to
                        // general movement; within 60 a fresh 20/30/50 split picks second special,
                        // first special or attack. Otherwise it returns with the state unchanged.
                        if (n4 >= 20) {
                            if (abs < 180) {
                                if (World.randomInt(100) >= 20 && abs < 120) {
                                    final int randomInt = World.randomInt(100);
                                    if (randomInt < 20) {
                                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][1]);
                                        return;
                                    }
                                    if (randomInt < 50) {
                                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                                        return;
                                    }
                                    if (abs >= 60) {
                                        break;
                                    }
                                    final int randomInt2 = World.randomInt(100);
                                    if (randomInt2 < 20) {
                                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][1]);
                                        return;
                                    }
                                    if (randomInt2 < 50) {
                                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                                        return;
                                    }
                                    this.setState(this.findSlot(this.world.player), 4);
                                }
                                return;
                            }
                            break;
                        }
                        // Below 20 percent and within 180 pixels there is a 30 percent chance of
                        // the second special. Within 120 pixels a roll under 50 gives the second
                        // special and 50 to 79 the first. A roll of 80 or more falls to general
                        // movement beyond 60 pixels, and otherwise gives the second special on a
                        // coin flip, else the first.
                        if (abs < 180) {
                            if (World.randomInt(100) < 30) {
                                this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][1]);
                                return;
                            }
                            if (abs < 120) {
                                final int randomInt2 = World.randomInt(100);
                                if (randomInt2 < 50) {
                                    this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][1]);
                                    return;
                                }
                                if (randomInt2 >= 80) {
                                    if (abs >= 60) {
                                        break;
                                    }
                                    if (World.randomInt(100) < 50) {
                                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][1]);
                                        return;
                                    }
                                }
                                this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                            }
                            return;
                        }
                    }
                    break;
                }
                // kind 28 idles when more than stats[5] tiles away horizontally. Below 20 percent
                // health it always uses state 21, which spawns minions in update. At 20 to 49
                // percent it uses 19 under 40 and 21 from 80; at 50 to 79, 19 under 70 and 21 from
                // 90; at 80 and up, 19 under 90. Every other roll gives state 20.
                case 28: {
                    if (Math.abs(this.attrs[0] - this.world.player.attrs[0]) > this.stats[5] * World.tileSize[0]) {
                        this.setState(this.bytes[8], 0);
                        this.bytes[10] = 4;
                        return;
                    }
                    final int n5 = this.stats[2] * 100 / this.stats[16];
                    final int randomInt3 = World.randomInt(100);
                    if (n5 < 20) {
                        if (randomInt3 < 60) {
                            this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][2]);
                            return;
                        }
                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][2]);
                        return;
                    }
                    if (n5 < 50) {
                        if (randomInt3 < 40) {
                            this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                            return;
                        }
                        if (randomInt3 >= 80) {
                            this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][2]);
                            return;
                        }
                    } else if (n5 < 80) {
                        if (randomInt3 < 70) {
                            this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                            return;
                        }
                        if (randomInt3 >= 90) {
                            this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][2]);
                            return;
                        }
                    } else if (randomInt3 < 90) {
                        this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][0]);
                        return;
                    }
                    this.setState(this.findSlot(this.world.player), this.animTable[this.kind - 27][1]);
                    return;
                }
            }
            // General movement: array holds the order in which directions are tried, and n2 is 1
            // to walk or 0 to attack or idle.
            final byte[] array = {0, 1, 2, 3};
            int n2 = 1;
            choose: {
                if (this.kind != 49) {
                    // Within stats[5] cells of the player on both axes, it attacks when the attack
                    // row would reach; otherwise it walks, trying directions toward the player
                    // first.
                    if (Math.abs(this.bytes[0] - this.world.player.bytes[0]) <= this.stats[5] && Math.abs(this.bytes[1] - this.world.player.bytes[1]) <= this.stats[5]) {
                        if (!this.canAttack(this.world.player, this.findSlot(this.world.player))) {
                            // order the directions toward the player
                            final short targetX = this.world.player.attrs[0];
                            final short targetY = this.world.player.attrs[1];
                            for (byte b = 0; b < array.length; ++b) {
                                array[b] = b;
                            }
                            int count = 0;
                            // Direction 0 is down, 1 right, 2 up and 3 left, as in followPath. The
                            // vertical preference fills the front before the horizontal one; for
                            // example the player up and to the left gives [2, 3, 0, 1], and the
                            // pair may be swapped to [3, 2, 0, 1].
                            if (targetY - this.attrs[1] > 0) {
                                final byte b = array[0];
                                array[0] = array[0];
                                array[0] = b;
                                ++count;
                            }
                            if (targetY - this.attrs[1] < 0) {
                                final byte b = array[count];
                                array[count] = array[2];
                                array[2] = b;
                                ++count;
                            }
                            if (targetX - this.attrs[0] > 0) {
                                final byte b = array[count];
                                array[count] = array[1];
                                array[1] = b;
                                ++count;
                            }
                            if (targetX - this.attrs[0] < 0) {
                                final byte b = array[count];
                                array[count] = array[3];
                                array[3] = b;
                                ++count;
                            }
                            for (int i = 0; i < count / 2; ++i) {
                                if (World.randomInt(2) > 0) {
                                    final byte b = array[i];
                                    array[i] = array[count - 1 - i];
                                    array[count - 1 - i] = b;
                                }
                            }
                            break choose;
                        }
                        n2 = 0;
                        break choose;
                    }
                }
                // When out of reach, or for kind 49, it wanders in a random first direction with a
                // 50 percent chance (20 percent for kind 49); otherwise it tries to attack.
                final int roll = World.randomInt(100);
                if (this.kind == 49 && roll < 20 || this.kind != 49 && roll < 50) {
                    final int pick = World.randomInt(array.length);
                    final byte b = array[pick];
                    array[pick] = array[0];
                    array[0] = b;
                } else {
                    n2 = 0;
                }
            }
            if (n2 != 0) {
                // Takes the first direction in order where stepUnit returns null, the player or a
                // unit without a row, and starts walking that way; if every direction is blocked,
                // the state stays as it was.
                for (int n6 = this.getRange(), j = 0; j < array.length; ++j) {
                    Unit unit;
                    if ((unit = this.world.stepUnit(this, n6, array[j])) == null || unit == this.world.player || unit.attrs[5] < 0) {
                        this.setState(array[j], 1);
                        return;
                    }
                }
                return;
            }
            // Kinds 48 and 49 never start an attack here; failing an attack, the unit idles with
            // bytes[10] set to 4.
            if (this.kind != 48 && this.kind != 49 && this.canAttack(this.world.player, this.findSlot(this.world.player))) {
                this.setState(this.findSlot(this.world.player), 4);
                return;
            }
            this.setState(this.bytes[8], 0);
            this.bytes[10] = 4;
            return;
        }
        this.setState(this.bytes[8], 0);
    }

    /**
     * Lists the item ids from 0 to (iconSprites.size() - 2) / 2 - 1 whose attribute 10, read
     * through player.getItemValue, equals n; for example 42 icon sprites cover ids 0 to 19. attack
     * uses the list to pick drop candidates.
     */
    private Vector findTargetsByType(final int n) {
        final Vector<Integer> vector = new Vector<Integer>();
        for (int size = (this.world.canvas.iconSprites.size() - 2) / 2, i = 0; i < size; ++i) {
            if (this.world.player.getItemValue(i, 10, null) == n) {
                vector.addElement(new Integer(i));
            }
        }
        return vector;
    }

    /**
     * Same scan as findTargetsByType, but matches attribute 1.
     */
    public final Vector findUnitsByFaction(final int n) {
        final Vector<Integer> vector = new Vector<Integer>();
        for (int size = (this.world.canvas.iconSprites.size() - 2) / 2, i = 0; i < size; ++i) {
            if (this.world.player.getItemValue(i, 1, null) == n) {
                vector.addElement(new Integer(i));
            }
        }
        return vector;
    }

    /**
     * Range passed to stepUnit and moveUnitBy: stats[7], or 6 before stats are loaded.
     */
    public int getRange() {
        if (this.stats == null) {
            return 6;
        }
        return this.stats[7];
    }

    /**
     * True only for a unit not in the death state with a script whose command list contains
     * command 4 for the current map flag; a unit of kind 0 or below that has a sprite never
     * qualifies.
     */
    public final boolean canUseSkill(final int n) {
        if (this.kind <= 0 && this.frames != null) {
            return false;
        }
        if (this.bytes[9] == 3) {
            return false;
        }
        if (this.bytes[7] > 0) {
            return World.hasCommand(this.world.commands[this.bytes[7]], 4, this.world.getMapFlag(-1, this.bytes[7], 0, false));
        }
        return false;
    }

    /**
     * Runs script event n for this unit and returns what runScript returns. Nothing happens for a
     * negative event, for a unit of kind 0 or below with a sprite, or for a unit without a script,
     * and in the death state only event 8 runs.
     */
    public final boolean useSkill(final int n) {
        boolean runScript = false;
        if (n < 0) {
            return runScript;
        }
        if (this.kind <= 0 && this.frames != null) {
            return false;
        }
        if (this.bytes[9] == 3 && n != 8) {
            return runScript;
        }
        if (this.bytes[7] <= 0) {
            return runScript;
        }
        final Actor actor = new Actor(this.bytes[7], n, this.world.getMapFlag(-1, this.bytes[7], 0, false), this, false);
        runScript = this.world.runScript(actor);
        // A script that stops early is queued on pendingTasks and world variable 14 is set, as in
        // reset.
        if (this.world.commands[this.bytes[7]] != null && actor.pc != this.world.commands[this.bytes[7]].length) {
            this.world.pendingTasks.addElement(actor);
            this.world.accessVar(0, 14, true);
        }
        return runScript;
    }

    public boolean update(final int n) {
        return this.update(n, true);
    }

    /**
     * Ticks per frame: the base delay from animInfo times the rate read from the current frame;
     * for example 3 and 2 give 6.
     */
    public final int getFrameDelay() {
        return (this.animInfo & 0xF) * this.rate;
    }

    /**
     * Runs one game tick. It checks the health threshold, steps the frame and icon, ages popups,
     * acts on the state in bytes[9], then counts down script timers. It returns true only when a
     * countdown fires event 8 and useSkill returns true.
     */
    public final boolean update(int n, boolean update) {
        if (this.frames == null) {
            return false;
        }
        if (this.frames != null && this.hidden) {
            return false;
        }
        final int kind = this.kind;
        // Without stats there is no behaviour until loadStats or load supplies them.
        if (this.stats == null && this.frames != null) {
            return false;
        }
        int update2 = 0;
        byte b = 0;
        if (this.attrs[5] >= 0 && this.frames != null) {
            // health fell below the scripted threshold: run event 13
            if (this.bytes[Unit.HP_THRESHOLD] > 0 && this.bytes[Unit.HP_THRESHOLD] > this.stats[2] * 100 / this.stats[16]) {
                // Health is raised to exactly the threshold; for example max 200, threshold 50 and
                // health 80 (40 percent) become 100. The event is queued and the rest of this tick
                // is skipped.
                this.stats[2] = this.bytes[Unit.HP_THRESHOLD] * this.stats[16] / 100;
                this.bytes[Unit.HP_THRESHOLD] = 0;
                final Actor actor = new Actor(this.bytes[7], 13, this.world.getMapFlag(-1, this.bytes[7], 0, false), this, true);
                this.world.pendingTasks.addElement(actor);
                this.world.accessVar(0, 14, true);
                return false;
            }
            final int n2 = this.getFrameDelay();
            // With a delay of 3, the counter that the last advance or setState set to 0 rises at
            // the end of each tick, so the frame moves every third tick; delays below 2 move every
            // tick.
            if (n2 < 2 || (this.attrs[3] != 0 && this.attrs[3] % n2 == 0)) {
                this.attrs[3] = 0;
                final int length = this.frames[this.attrs[5]].length;
                if (this.attrs[9] + 1 < length) {
                    ++this.attrs[9];
                } else {
                    this.attrs[9] = 0;
                    // b marks that the row has just finished a loop, and the state handlers below
                    // act on it.
                    b = 1;
                }
                this.computeHitBox(this.attrs[5], this.attrs[9]);
                this.world.dirtyFlags |= 5;
                update2 = 1;
            }
            // The icon keeps its own counter in attrs[4] and its delay from timer, wrapping
            // bytes[17].
            final int n3 = (this.timer & 0xF) * this.speedScale;
            if (this.icon != null && (n3 < 2 || this.attrs[4] % n3 == 0)) {
                this.attrs[4] = 0;
                final int length2 = this.icon.length;
                if (this.bytes[17] + 1 < length2) {
                    ++this.bytes[17];
                } else {
                    this.bytes[17] = 0;
                }
                this.world.dirtyFlags |= 5;
            }
            // Walks backwards so that removing an expired popup does not skip the next one.
            for (int i = this.popups.size() - 1; i >= 0; --i) {
                final short[] array = (short[]) this.popups.elementAt(i);
                ++array[1];
                if (array[1] == array[0]) {
                    this.popups.removeElementAt(i);
                }
            }
        }
        switch (this.bytes[9]) {
            // Idle waits out bytes[4] ticks, then decides.
            case 0: {
                if (this.bytes[4] > 0) {
                    --this.bytes[4];
                    break;
                }
                this.decideAction(kind);
                break;
            }
            // Once the death row has played through, reset ends the unit.
            case 3: {
                if (b != 0) {
                    this.reset();
                    break;
                }
                break;
            }
            case 1: {
                // A walking unit attacks as soon as its attack row would reach. Otherwise it steps
                // with moveUnitBy, and if another unit blocks the way, it faces the player's side
                // and attacks in place.
                if (this.frames != null) {
                    if (this.kind != 48 && this.kind != 49 && this.canAttack(this.world.player, this.findSlot(this.world.player))) {
                        this.setState(this.findSlot(this.world.player), 4);
                        break;
                    }
                    final int range = this.getRange();
                    final Unit unit = this.world.moveUnitBy(this, range, true);
                    if (this.kind != 49 && unit != null && unit != this) {
                        final byte[] array3 = new byte[4];
                        this.shuffleDirections(array3, this.world.player.attrs[0], this.world.player.attrs[1]);
                        this.setState(array3[0], 4);
                    }
                }
                // After each loop of the walk row the unit decides again, except for kind 0.
                if (b != 0 && kind != 0) {
                    this.decideAction(kind);
                    break;
                }
                break;
            }
            case 2: {
                if (b != 0) {
                    this.decideAction(kind);
                    break;
                }
                break;
            }
            // An attack tries to hit with stats[0] on each frame advance. When the row ends the
            // unit waits stats[6] ticks in state 8, while kind 46 keeps attacking.
            case 4: {
                if (update2 != 0) {
                    this.attackTarget(this == this.world.player, this.stats[0], -1);
                }
                if (b != 0 && this.kind != 46) {
                    this.setState(this.bytes[8], 8);
                    this.bytes[4] = (byte) this.stats[6];
                    break;
                }
                break;
            }
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                // Special states hit on every frame advance and decide again when the row ends.
                if (update2 != 0) {
                    this.attackTarget(this == this.world.player, this.stats[0], -1);
                }
                if (b != 0) {
                    this.decideAction(kind);
                    break;
                }
                break;
            }
            case 8: {
                if (this.bytes[4] > 0) {
                    --this.bytes[4];
                    break;
                }
                this.setState(this.bytes[8], 0);
                break;
            }
            case 21: {
                // State 21 ends by spawning three minions near the player's cell, each offset by
                // randomInt(4) - 2 on each axis, and then waits 20 ticks.
                if (b != 0) {
                    this.setState(this.bytes[8], 8);
                    this.bytes[4] = 20;
                    for (int k = 0; k < 3; ++k) {
                        this.spawnMinion(this.kind, 5, 7, this.bytes[8], false).placeAt(this.world.player.bytes[0] + World.randomInt(4) - 2, this.world.player.bytes[1] + World.randomInt(4) - 2, true);
                    }
                    break;
                }
                break;
            }
        }
        // Both counters rise every tick; the frame and icon steps test them against their delays.
        ++this.attrs[3];
        ++this.attrs[4];
        // Without a row, a positive attrs[2] counts down and fires event 8 when it reaches zero.
        if (this.attrs[5] < 0 && this.frames != null) {
            if (this.attrs[2] > 0) {
                --this.attrs[2];
                if (this.attrs[2] <= 0) {
                    return this.useSkill(8);
                }
            }
            return false;
        }
        // Otherwise the per-map counter for this unit's script, chosen by world variable 2, counts
        // down to event 8.
        if (this.bytes[7] != 0 && World.mapCounters[this.world.accessVar(2, 0, false)][this.bytes[7]] > 0) {
            --World.mapCounters[this.world.accessVar(2, 0, false)][this.bytes[7]];
            if (World.mapCounters[this.world.accessVar(2, 0, false)][this.bytes[7]] <= 0) {
                return this.useSkill(8);
            }
        }
        return false;
    }

    // direction that faces the given unit: right (1) or left (3)
    private int findSlot(final Unit unit) {
        if (unit == null) {
            return this.bytes[8];
        }
        int n2;
        if (unit.attrs[0] > this.attrs[0]) {
            n2 = 1;
        } else {
            // Equal x counts as left.
            n2 = 3;
        }
        return n2;
    }

    // plays the attack row facing n in place and checks each frame's hit box against the player
    private boolean canAttack(final Unit unit, final int n) {
        // Row, frame and direction are saved so the simulated attack can be undone.
        final short attribute = this.attrs[5];
        final short attribute2 = this.attrs[9];
        final byte bytes8 = this.bytes[8];
        this.bytes[8] = (byte) n;
        this.attrs[5] = 4;
        this.attrs[9] = 0;
        boolean b = false;
        // A target with bytes[13] set cannot be attacked, and the saved values are restored at
        // once.
        if (unit.bytes[13] > 0) {
            this.attrs[5] = attribute;
            this.attrs[9] = attribute2;
            this.bytes[8] = bytes8;
            return false;
        }
        final int facing = this.facing;
        this.updateFacing(this.bytes[8]);
        // Tries every frame of the attack row and stops at the first whose hit box reaches the
        // player.
        for (int i = 0; i < this.frames[this.attrs[5]].length; ++i) {
            this.computeHitBox(this.attrs[5], i);
            if (b = this.isTargetable(this.world.player)) {
                break;
            }
        }
        this.facing = facing;
        this.attrs[5] = attribute;
        this.attrs[9] = attribute2;
        this.bytes[8] = bytes8;
        // The loop left the hit box of a simulated frame, so it is rebuilt for the real one.
        this.computeHitBox(this.attrs[5], this.attrs[9]);
        if (this.collidable && b) {
            return true;
        }
        return false;
    }

    /**
     * Returns the damage of strength n dealt to unit. With b set, as when the player strikes, it
     * is (n - unit.stats[1]) / 2, multiplied for a skill n2 by column 1 of tileTable; otherwise it
     * is n minus player stat 1. Only plain hits (n2 of -1) can be critical, which sets
     * unit.attrs[8] to 1 for attack and setState to read. The result may be zero or negative;
     * attack raises it to 1.
     */
    private int computeDamage(final boolean b, int n, final Unit unit, final int n2) {
        int n3;
        if (b) {
            n3 = (n - unit.stats[1]) / 2;
            if (n2 != -1) {
                n3 *= GameCanvas.readTileAttr(this.world.canvas.tileTable, n2, 1, 0, null, false);
            }
            final int roll = World.randomInt(100);
            // The player's critical chance is player stat 3. The bonus is stats2[4] percent when
            // that is positive, else half again; for example a base of 20 with stats2[4] of 80
            // becomes 36. A critical also shakes and flashes the screen.
            if (n2 == -1 && roll < this.world.player.getStat(3)) {
                unit.attrs[8] = 1;
                if (this.world.player.stats2[4] > 0) {
                    n3 = n3 * (100 + this.world.player.stats2[4]) / 100;
                } else {
                    n3 = n3 * 3 / 2;
                }
                this.world.shakeTicks = 10;
                this.world.showingFlash = true;
            } else {
                unit.attrs[8] = 0;
            }
        } else {
            n3 = n - this.world.player.getStat(1);
            final int roll = World.randomInt(100);
            // An enemy critical uses chance stats[3] and adds half again, shaking the screen
            // without a flash.
            if (-1 == n2 && roll < this.stats[3]) {
                n3 = n3 * 3 / 2;
                this.world.shakeTicks = 10;
                unit.attrs[8] = 1;
            } else {
                unit.attrs[8] = 0;
            }
        }
        return n3;
    }

    /**
     * With b set, hits every other unit in sortedUnits that isTargetable allows and returns
     * whether any was hit; otherwise it hits only the player. An n of -1 means the player's stat
     * 0.
     */
    public final boolean attackTarget(final boolean b, final int n, final int n2) {
        boolean b2 = false;
        if (b) {
            for (int i = 0; i < this.world.sortedUnits.size(); ++i) {
                final Unit unit;
                if ((unit = (Unit) this.world.sortedUnits.elementAt(i)) != this.world.player && unit != this && this.isTargetable(unit)) {
                    int n3 = n;
                    if (n == -1) {
                        n3 = this.world.player.getStat(0);
                    }
                    final int damage = this.computeDamage(b, n3, unit, n2);
                    int dealt;
                    if (this == this.world.player) {
                        // The player's plain hits use mode 0 and its skills mode 5; other
                        // attackers always use 5.
                        dealt = unit.attack(damage, (n2 == -1) ? 0 : 5);
                    } else {
                        dealt = unit.attack(damage, 5);
                    }
                    // Each blow that lands resets world.ticks and raises world.actionType, whose
                    // peak is kept in scores[0] while lastState is 1.
                    if (dealt > 0) {
                        this.world.ticks = 0;
                        ++this.world.actionType;
                        if (this.world.lastState == 1 && this.world.scores[0] < this.world.actionType) {
                            this.world.scores[0] = (short) this.world.actionType;
                        }
                    }
                    b2 = true;
                }
            }
            return b2;
        }
        // An enemy lands on the player only when world.vulnerable is set or stopwatch 11 reads
        // over 10000.
        if ((this.world.vulnerable || Stopwatches.elapsed(11) > 10000L) && this.isTargetable(this.world.player)) {
            final int computeDamage = this.computeDamage(b, n, this.world.player, n2);
            this.world.player.attack(computeDamage, 0);
            b2 = true;
        }
        return b2;
    }

    /**
     * Tests this unit's hit box against the target's body box, both in screen coordinates. This
     * unit needs a non-empty hit box and must not be kind 49, and unless it is a Projectile or
     * kind 28 it must be within one tile row of the target. The target needs frames, a row other
     * than -1 or 255, a kind below 49, a state other than death, collidable set, and must not be a
     * Projectile.
     */
    private boolean isTargetable(final Unit unit) {
        final int n = this.attrs[0] + this.world.cameraState[6];
        final int n2 = this.attrs[1] + this.world.cameraState[7];
        return this.hitRight - this.hitLeft != 0 && this.hitBottom - this.hitTop != 0 && (this instanceof Projectile || this.kind == 28 || Math.abs(this.attrs[1] - unit.attrs[1]) < World.tileSize[1]) && this.kind != 49 && unit != this && unit.frames != null && unit.attrs[5] != -1 && unit.attrs[5] != 255 && unit.kind < 49 && unit.bytes[9] != 3 && unit.collidable && !(unit instanceof Projectile) && GameCanvas.rectsOverlap(new short[]{(short) (this.hitLeft + n), (short) (this.hitTop + n2), (short) (this.hitRight + n), (short) (this.hitBottom + n2)}, new short[]{(short) (unit.drawLeft + unit.attrs[0] + this.world.cameraState[6]), (short) (unit.drawTop + unit.attrs[1] + this.world.cameraState[7]), (short) (unit.drawRight + unit.attrs[0] + this.world.cameraState[6]), (short) (unit.drawBottom + unit.attrs[1] + this.world.cameraState[7])});
    }

    /**
     * Moves one step along path on each call and ends the walk at the last waypoint, removing this
     * unit from actor.items when an actor is given.
     */
    public final void followPath(final Actor actor, final boolean b) {
        if (this.pathIndex == this.path.size()) {
            this.setState(this.bytes[8], 0);
            if (actor != null) {
                actor.items.removeElement(this);
            }
            return;
        }
        final byte[] array = (byte[]) this.path.elementAt(this.pathIndex);
        final short[] array2 = {(short) (array[0] * World.tileSize[0]), (short) (array[1] * World.tileSize[1])};
        this.world.gridToPixel(array[0], array[1], array2);
        final short n = array2[0];
        final short n2 = array2[1];
        final byte[] array3 = new byte[4];
        // The offset to the waypoint is multiplied by 10 before converting to a cell, so even a
        // few pixels left still count as a whole-cell direction; for example 6 pixels right of x =
        // 100 tests x = 160.
        final int n3 = (n - this.attrs[0]) * 10 + this.attrs[0];
        final int n4 = (n2 - this.attrs[1]) * 10 + this.attrs[1];
        final short[] pixelToGrid = this.world.pixelToGrid(n3, n4, null, true);
        final int n5 = pixelToGrid[0] - this.bytes[0];
        final int n6 = pixelToGrid[1] - this.bytes[1];
        // directions ordered by preference toward the next waypoint
        if (Math.abs(n6) > Math.abs(n5)) {
            if (n6 > 0) {
                array3[0] = 0;
                array3[3] = 2;
            } else {
                array3[0] = 2;
                array3[3] = 0;
            }
            if (n5 > 0) {
                array3[1] = 1;
                array3[2] = 3;
            } else {
                array3[1] = 3;
                array3[2] = 1;
            }
        } else {
            if (n5 > 0) {
                array3[0] = 1;
                array3[3] = 3;
            } else {
                array3[0] = 3;
                array3[3] = 1;
            }
            if (n6 > 0) {
                array3[1] = 0;
                array3[2] = 2;
            } else {
                array3[1] = 2;
                array3[2] = 0;
            }
        }
        // The walk state is set only on the first call for a waypoint and only when the direction
        // differs from the previous waypoint's, so a straight path keeps animating without
        // restarting; scripted walks use state 1 and others state 12.
        if (this.stepCount == 0 && this.lastDir != array3[0]) {
            if (actor != null) {
                this.setState(array3[0], 1);
            } else {
                this.setState(array3[0], 12);
            }
        }
        ++this.stepCount;
        final int frameDelay = this.getFrameDelay();
        // Frames are stepped here directly, with the same delay test as update, wrapping within
        // the row.
        if (frameDelay < 2 || this.attrs[3] % frameDelay == 0) {
            ++this.attrs[9];
            this.attrs[9] %= this.frames[this.attrs[5]].length;
        }
        ++this.attrs[3];
        // Only the preferred direction moves, by 6 pixels per call, clamped so the unit never
        // passes the waypoint on that axis.
        switch (array3[0]) {
            case 0: {
                if (this.attrs[1] < array2[1]) {
                    this.attrs[1] += 6;
                    if (this.attrs[1] > array2[1]) {
                        this.attrs[1] = array2[1];
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (this.attrs[0] < array2[0]) {
                    this.attrs[0] += 6;
                    if (this.attrs[0] > array2[0]) {
                        this.attrs[0] = array2[0];
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.attrs[1] > array2[1]) {
                    this.attrs[1] -= 6;
                    if (this.attrs[1] < array2[1]) {
                        this.attrs[1] = array2[1];
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.attrs[0] > array2[0]) {
                    this.attrs[0] -= 6;
                    if (this.attrs[0] < array2[0]) {
                        this.attrs[0] = array2[0];
                        break;
                    }
                    break;
                }
                break;
            }
        }
        final short[] pixelToGrid2 = this.world.pixelToGrid(this.attrs[0], this.attrs[1], null, true);
        this.bytes[0] = (byte) pixelToGrid2[0];
        this.bytes[1] = (byte) pixelToGrid2[1];
        // The camera follows and the draw list is rebuilt on every step.
        this.world.centerCamera(this.attrs[0], this.attrs[1], false, true, (this.world.inScene ? 0 : ((this.facing == 0) ? 1 : 2)));
        this.world.updateCamera(true);
        this.world.dirtyFlags = 3;
        this.world.rebuildDrawList();
        // A waypoint is done on arrival or after four calls, whichever comes first; for example
        // with 24-pixel tiles, four calls of 6 pixels cover exactly one cell.
        if (this.stepCount < 4 && (this.attrs[0] != array2[0] || this.attrs[1] != array2[1])) {
            return;
        }
        this.lastDir = this.bytes[8];
        this.stepCount = 0;
        this.world.pixelToGrid(this.bytes[0] * World.tileSize[0], this.bytes[1] * World.tileSize[1], null, true);
        ++this.pathIndex;
        if (this.pathIndex == this.path.size()) {
            this.attrs[9] = 0;
            if (actor != null) {
                actor.items.removeElement(this);
            }
            this.setState(this.bytes[8], 0);
        }
    }

    /**
     * Direction 3 sets facing 0 and direction 1 sets facing 1; directions 0 and 2 keep the current
     * facing, and kind 28 always faces 0.
     */
    public final void updateFacing(final int n) {
        if (this.kind == 28) {
            this.facing = 0;
            return;
        }
        if (n == 3) {
            this.facing = 0;
            return;
        }
        if (n == 1) {
            this.facing = 1;
        }
    }

    /**
     * Reads the body box of the first frame. The frame's tile flag holds the rate in bits 26 to 29
     * and a box index in its low 13 bits. counterAt packs four edges, each a byte offset by 128;
     * for example 0x70789088 decodes to (-16, -8, 16, 8). A missing flag or a zero entry leaves
     * the box at 0.
     */
    public final void loadFrameInfo() {
        this.drawLeft = (this.drawRight = (this.drawBottom = (this.drawTop = 0)));
        final int tileFlag;
        if ((tileFlag = this.world.canvas.getTileFlag(this.frames[0][0])) == -1) {
            return;
        }
        this.rate = (byte) (tileFlag >> 26 & 0xF);
        short flags;
        // a low byte of 0xFF keeps the -1 marker
        if ((flags = (byte) (tileFlag & 0x1FFF)) != -1) {
            flags = (short) (tileFlag & 0x1FFF);
        }
        final int counter;
        if ((counter = this.world.canvas.counterAt(flags)) == 0) {
            return;
        }
        this.drawLeft = (byte) ((byte) (counter >>> 24) - 128);
        this.drawTop = (byte) ((byte) (counter >> 16) - 128);
        this.drawRight = (byte) ((byte) (counter >> 8) - 128);
        this.drawBottom = (byte) ((byte) counter - 128);
    }

    /**
     * Rebuilds the hit box for row n, frame n2 from the box index in bits 13 to 21 of the frame's
     * tile flag, decoded as in loadFrameInfo, and reloads the rate. It returns false and leaves
     * the box zeroed for no row, an out-of-range frame, a frame without a flag, or a box with no
     * width or height. A flag without a box entry returns true with a zero box.
     */
    public final boolean computeHitBox(final int n, final int n2) {
        this.hitLeft = (this.hitTop = (this.hitRight = (this.hitBottom = 0)));
        if (n != -1 && n2 < this.frames[n].length) {
            // The rate falls back to 1 when the frame has no flag.
            this.rate = 1;
            final int tileFlag;
            if ((tileFlag = this.world.canvas.getTileFlag(this.frames[n][n2])) == -1) {
                return false;
            }
            this.rate = (byte) (tileFlag >> 26 & 0xF);
            final int counter;
            if ((counter = this.world.canvas.counterAt((short) (tileFlag >> 13 & 0x1FF))) != 0) {
                this.hitLeft = (byte) ((byte) (counter >>> 24) - 128);
                this.hitTop = (byte) ((byte) (counter >> 16) - 128);
                this.hitRight = (byte) ((byte) (counter >> 8) - 128);
                this.hitBottom = (byte) ((byte) counter - 128);
                // edges at the byte limits are extended by the box size
                if (this.hitLeft == -128) {
                    // For example a left edge of -128 with a right edge of -100 becomes -156.
                    this.hitLeft -= this.hitRight - this.hitLeft;
                }
                if (this.hitTop == -128) {
                    this.hitTop -= this.hitBottom - this.hitTop;
                }
                if (this.hitRight == 127) {
                    this.hitRight += this.hitRight - this.hitLeft;
                }
                if (this.hitBottom == 127) {
                    this.hitBottom += this.hitBottom - this.hitTop;
                }
                // Mirrored units flip the box across the origin, so edges (-10, 4) become (-4,
                // 10).
                if (this.facing == 1) {
                    final short hitLeft = this.hitLeft;
                    this.hitLeft = (short) (-this.hitRight);
                    this.hitRight = (short) (-hitLeft);
                }
                if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom) {
                    this.hitLeft = (this.hitTop = (this.hitRight = (this.hitBottom = 0)));
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Restores full health, returns to the home cell and idles.
     */
    public final void revive() {
        this.stats[2] = this.stats[16];
        this.placeAt(this.bytes[2], this.bytes[3], true);
        this.setState(this.bytes[8], 0);
    }

    /**
     * Spawns a Projectile at this unit's cell. Its sprite is the first in spriteIds[1] whose kind
     * bits equal n, or n itself when none match. It gets skill id n2, state n3 and direction n4,
     * and is registered in world.projectiles and with world.addUnit.
     */
    public final Unit spawnMinion(int n, final int n2, final int n3, final int n4, final boolean b) {
        int n5 = 0;
        int n6;
        while (true) {
            n6 = n;
            if (n5 >= this.world.spriteIds[1].length) {
                break;
            }
            if ((this.world.canvas.spriteDataDic[this.world.spriteIds[1][n5]] >> 4 & 0x3F) == n) {
                n6 = this.world.spriteIds[1][n5];
                break;
            }
            ++n5;
        }
        final Projectile unit;
        (unit = new Projectile(this.world, 0, 0, b)).skillId = n2;
        unit.width = 24;
        unit.height = 24;
        // Minions get script id 0 and bytes[11] set to 2.
        unit.init(this.bytes[0], this.bytes[1], n6, 0, 2);
        unit.setState(n4, n3);
        this.world.projectiles.addElement(unit);
        // With b set, attrs[7] comes from the player's stat 0, otherwise from this unit's
        // stats[0].
        unit.attrs[7] = (short) (b ? this.world.player.getStat(0) : this.stats[0]);
        this.world.addUnit(unit);
        return unit;
    }
}
