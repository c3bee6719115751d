/*
 * Runs a pause-style menu with six sub-screens and a separate item shop, all drawn on the shared
 * GameCanvas from coordinate tables that load() derives from sprite frame boxes. render() and
 * onKey() serve the menu: the static cursor picks a screen through GameCanvas.levelTable[2], mode
 * records which screen has the keys, and in the equipment screen subState and returnState step
 * through option prompts, a description viewer and yes/no confirmations. enter(), onSelectKey()
 * and renderList() serve the shop over the static itemIds grid. The fields selected, inGrid,
 * rowOffset, subIndex and menuItems are shared by both flows. load() has to run before any
 * drawing, because the coordinate arrays stay null until it fills them, and release() nulls most
 * of them again.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Hero;
import unnamed.Indexes;

// Menu screen: the top-level menu with its equipment, map, record,
// description and system sub-screens, plus the item shop list.
public final class ForgeScreen implements Indexes {

    /**
     * Shared canvas that owns every sprite pack, the key state and the drawing and text helpers;
     * all drawing and key queries in this class go through it.
     */
    private GameCanvas canvas = null;

    // Owning host; used for state transitions and data access.
    private World host = null;

    // Current sub-screen (0 = top-level menu).
    private int mode = 0;

    // Highlighted row of the top-level menu.
    public static int cursor = 0;

    // Highlighted option of the open option dialog (-1 = no dialog).
    int subIndex = -1;

    // Options of the open option dialog.
    private String[] menuItems;

    // Highlighted slot / row of the active sub-screen.
    int selected = -1;

    /**
     * Box table of frame 23 of weaponSprites, filled by load() and nulled by release(); it is
     * static, so all instances see the same array.
     */
    public static short[] frameData;

    /**
     * Status screen layout (digitSprites set 0) as flat x,y pairs, with pair i at [i << 1] and [(i
     * << 1) + 1]. Pair 0 anchors the figure, pairs startSlot..endSlot hold stat numbers, pairs
     * listSlotBase..listSlotBase+3 hold the item column, and the last pair places the focus
     * marker.
     */
    private short[] slotCoords;

    /**
     * System menu layout (set 5): pair 0 gives the top of the option rows, pair barRowSlot gives
     * the bottom, and the last pair places the focus marker.
     */
    private short[] barCoords;

    /**
     * Description screen layout (set 4); the text box spans pairs textLeftSlot and textRightSlot,
     * and the last pair places the focus marker.
     */
    private short[] boxCoords;

    /**
     * Records screen layout (set 2): pairs 0 and up place the score values of one entry, and pairs
     * 4 and up place the row markers of the entries.
     */
    private short[] listCoords;

    /**
     * Map screen layout (set 3): pair 0 and pair arrowEndSlot are opposite corners of the preview
     * frame, and the arrow pairs place the pan arrows; the midpoint of the two corners is the
     * origin of every map sprite.
     */
    private short[] arrowCoords;

    /**
     * Equipment screen layout (set 1), holding pairs for the name, gold, stat rows, scrollbar, 3x3
     * grid cells, reserve and trinket columns, sell price and the tooltip and confirmation boxes.
     */
    private short[] gridCoords;

    /**
     * Shop layout (set 6): name, gold, tooltip box, scrollbar ends, grid origin and price pairs,
     * addressed through the slot constants declared near the end of the field list.
     */
    private short[] priceCoords;

    /**
     * Box table of digitSprites set 19, filled in load(); nothing in this class reads it after
     * that.
     */
    public short[] titleCoords;

    // Marker positions on each map preview.
    private short[][] optionCoords;

    private static int originSlot = 0;

    /**
     * startSlot..endSlot is the range of stat cells on the status screen; cell i shows the stat
     * slotTypes[i - startSlot], so entries 0..5 of slotTypes are read.
     */
    private static int startSlot = 1;

    private static int endSlot = 6;

    // Base slot (+ index) of the item column.
    private static int listSlotBase = 7;

    /**
     * confirmSlot and closeSlot are opposite corners of the equipment tooltip box; the horizontal
     * gap between them minus 8 is the wrap width passed to openItem.
     */
    private static int confirmSlot = 38;

    private static int closeSlot = 39;

    // Stat ids shown in the number cells startSlot..endSlot.
    private static int[] slotTypes = new int[]{7, 0, 1, 4, 3, 5, 5};

    private static int headerSlot = 0;

    /**
     * Pair in barCoords whose y is the bottom of the system menu rows; the row spacing divides the
     * gap between it and pair 0.
     */
    private static int barRowSlot = 1;

    // true while the reserve/trinket column is active instead of the grid.
    private boolean inGrid;

    // Lines of the yes/no confirmation box.
    private String[] dialogLines;

    private static int titleSlot = 0;

    // Gold counter position.
    private static int iconSlot = 1;

    // Base slot of the reserve column.
    private static int gridSlotBase = 31;

    /**
     * First gridCoords pair of the trinket column; trinket i is drawn at pair trinketSlotBase + i,
     * and the cursor addresses it as selected = i + 3.
     */
    private static int trinketSlotBase = 34;

    // Sell price position.
    private static int sellPriceSlot = 37;

    /**
     * dialogLeftSlot and dialogRightSlot are corners of the yes/no box in gridCoords; the wrap
     * width of dialogLines is their x gap minus 4.
     */
    private static int dialogLeftSlot = 38;

    private static int dialogRightSlot = 39;

    /**
     * gridTopSlot and gridBottomSlot are the ends of the equipment scrollbar; the bar is drawn at
     * the mid x of the two pairs and spans their y gap.
     */
    private static int gridTopSlot = 20;

    private static int gridBottomSlot = 21;

    /**
     * First of nine gridCoords pairs for the visible 3x3 cells, with cell ci + r * 3 at pair
     * gridCellSlotBase + ci + r * 3 whatever the scroll offset.
     */
    private static int gridCellSlotBase = 22;

    /**
     * Each sidebar stat row i uses three consecutive pairs starting at statSlotBase + i * 3: the
     * value, the size of the change and the up/down arrow.
     */
    private static int statSlotBase = 2;

    // Wrapped description text.
    String[] description;

    /**
     * Scroll position of the description or tooltip list, kept in a one-element array so it can be
     * handed to drawListBox; -1 marks the description viewer as closed.
     */
    int[] scrollIndex;

    /**
     * textLeftSlot and textRightSlot are corners of the description text box in boxCoords; their x
     * gap minus 4 is the wrap width used by setDescription.
     */
    private static int textLeftSlot = 2;

    private static int textRightSlot = 3;

    private static int arrowStartSlot = 0;

    /**
     * Pair in arrowCoords of the preview frame corner opposite pair 0; (pair 0 + this pair) / 2 is
     * the map center used by load(), render(), onKey() and setMode().
     */
    private static int arrowEndSlot = 1;

    /**
     * Pair of the arrow drawn when the right frame edge has not reached the map's right bound.
     */
    private static int arrowLeftSlot = 3;

    /**
     * Pair of the arrow drawn when the left frame edge plus scrollX still lies right of the map's
     * left bound.
     */
    private static int arrowRightSlot = 5;

    // Pixels per key press when panning the map preview.
    private int scrollStep;

    // Horizontal pan offset of the map preview.
    private int scrollX;

    private int scrollY;

    private int pageIndex;

    // Tooltip text of the hovered item.
    static String[] tooltip;

    /**
     * Value 1 of the pending item's data. Values up to 3 choose the equip/upgrade/sell prompt
     * (texts[13]) and, minus one, the reserve slot that swapSlot exchanges with; larger values
     * choose the use prompt (texts[15]).
     */
    private int tier;

    /**
     * Id of the item the current prompt, confirmation or purchase acts on, taken from the cell
     * under the cursor; 0 stands for an empty cell and keeps prompts from opening.
     */
    private int pendingItem;

    // First visible grid row.
    private int rowOffset;

    // Stat changes if the hovered item were equipped (null = none).
    private int[] bonusDeltas;

    /**
     * Stats read before computeBonus swaps the candidate in, indexed like statIds.
     */
    private int[] baseStats;

    // Stat 2 as it was when the sub-screen was entered.
    private int savedHp;

    /**
     * Stat ids of the six sidebar rows on the equipment screen; baseStats and bonusDeltas use the
     * same index order.
     */
    private int[] statIds;

    /**
     * Tile whose attribute text lists the shop's item ids; set by enter().
     */
    private int ownerId;

    /**
     * Shop contents, 21 ids laid out as 3 rows of 7. It is null outside the shop, and 0 marks an
     * empty cell.
     */
    private static int[] itemIds = null;

    // 0 = grid, 1 = item prompt, 3 = trinket prompt, 4 = reserve prompt,
    // 5 = description viewer, 6 = upgrade confirm, 7 = sell confirm.
    private int subState;

    /**
     * subState to go back to when the description viewer or a confirmation closes, so the same
     * prompt reopens.
     */
    private int returnState;

    /**
     * boxLeftSlot and boxRightSlot are corners of the shop tooltip box in priceCoords; their x gap
     * minus 8 is the tooltip wrap width.
     */
    private static int boxLeftSlot = 2;

    private static int boxRightSlot = 3;

    /**
     * barTopSlot and barBottomSlot are the ends of the shop scrollbar in priceCoords.
     */
    private static int barTopSlot = 4;

    private static int barBottomSlot = 5;

    /**
     * Top-left shop cell; cell (r, c) sits at this pair plus c cell widths and r cell heights.
     */
    private static int gridOriginSlot = 6;

    /**
     * Where the price of the hovered shop item is drawn.
     */
    private static int priceSlot = 8;

    /**
     * Only stores the canvas and host and sets the defaults; every coordinate table stays null
     * until load() runs.
     */
    public ForgeScreen(GameCanvas canvas, World host) {
        int[] colors = {5395024, 6974058, 2171169, 1450054, 4995879, 10713856, 8610561, 16511232, 16777215, 3908095,
                65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
        inGrid = true;
        dialogLines = null;
        description = null;
        // -1 means no description is open; mode 5 resets it to this value on exit.
        scrollIndex = new int[]{-1};
        scrollStep = 10;
        scrollX = 0;
        scrollY = 0;
        pageIndex = 0;
        tier = 0;
        pendingItem = 0;
        rowOffset = 0;
        bonusDeltas = null;
        baseStats = new int[6];
        savedHp = 0;
        // Six stat ids for the sidebar rows; stat 8 sits in row 4, and getStat(8) is also the
        // maximum paired with stat 2 in drawStatBars.
        statIds = new int[]{0, 1, 4, 3, 8, 5};
        ownerId = 0;
        subState = 0;
        returnState = 0;
        this.canvas = canvas;
        this.host = host;
    }

    /**
     * Loads the sprite packs the menu and shop need and turns selected frame sets into coordinate
     * tables, then rebuilds cost tables 2 and 3 from the slot and armor packs.
     */
    public final void load() {
        try {
            // One pack per entry of canvas.layerSets, loaded from pack id i + 20.
            for (int i = 0; i < canvas.layerSets.length; i++) {
                canvas.layerSets[i] = new Vector();
                canvas.loadSpritePack(i + 20, canvas.layerSets[i], false);
            }
            canvas.loadSpritePack(9, canvas.markerSprites, false);
            canvas.loadSpritePack(3, canvas.hudSprites, false);
            canvas.loadSpritePack(2, canvas.digitSprites, false);
            canvas.loadSpritePack(32, canvas.weaponSprites, false);
            canvas.loadSpritePack(34, canvas.pickupSprites, false);
            // One-slot out array reused by every computeSpriteBoxes call; each call replaces
            // element 0, so the result is copied into its field before the next call.
            short[][] frameDataSet = new short[1][];
            canvas.computeSpriteBoxes(canvas.digitSprites, 0, frameDataSet);
            this.slotCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.digitSprites, 1, frameDataSet);
            this.gridCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.digitSprites, 2, frameDataSet);
            this.listCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.digitSprites, 3, frameDataSet);
            this.arrowCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.digitSprites, 4, frameDataSet);
            this.boxCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.digitSprites, 5, frameDataSet);
            this.barCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.digitSprites, 19, frameDataSet);
            canvas.computeSpriteBoxes(canvas.digitSprites, 19, frameDataSet);
            this.titleCoords = frameDataSet[0];
            canvas.computeSpriteBoxes(canvas.weaponSprites, 23, frameDataSet);
            ForgeScreen.frameData = frameDataSet[0];
            // One marker table for each of five maps, computed around the preview center so the
            // marker offsets line up with the map sprite that render() draws from that same
            // center.
            this.optionCoords = new short[5][];
            for (int i = 0; i < this.optionCoords.length; i++) {
                canvas.computeSpriteBoxes(canvas.markerSprites, i, frameDataSet, (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.arrowCoords[0]) / 2, (this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1] + this.arrowCoords[1]) / 2);
                this.optionCoords[i] = frameDataSet[0];
            }
            canvas.computeSpriteBoxes(canvas.digitSprites, 6, frameDataSet);
            this.priceCoords = frameDataSet[0];
            // Three icon packs, ids 27 to 29, one per entry of iconSets.
            for (int i = 0; i < 3; i++) {
                canvas.iconSets[i] = new Vector();
                canvas.loadSpritePack(i + 27, canvas.iconSets[i], false);
            }
            canvas.loadSpritePack(8, canvas.hitSprites, false);
            canvas.loadSpritePack(12, canvas.slotSprites, false);
            canvas.loadSpritePack(13, canvas.armorSprites, false);
            // Rebuild slot tables 2 and 3, keeping their first entry.
            int count = host.canvas.getSpriteFrameCount(canvas.slotSprites, 0);
            // The new table 2 keeps its old entry 0 and stores the type of frame i-1 of animation
            // 0 at index i; a 5-frame pack gives a length-6 table whose entries 1..5 are the types
            // of frames 0..4.
            int preserved = GameCanvas.costTable[2][0];
            GameCanvas.costTable[2] = new int[count + 1];
            GameCanvas.costTable[2][0] = preserved;
            for (int i = 1; i < count + 1; i++) {
                GameCanvas.costTable[2][i] = host.canvas.getSpriteFrameTypeAt(canvas.slotSprites, 0, i - 1);
            }
            count = host.canvas.getSpriteFrameCount(canvas.armorSprites, 0);
            int preserved2 = GameCanvas.costTable[3][0];
            GameCanvas.costTable[3] = new int[count + 1];
            GameCanvas.costTable[3][0] = preserved2;
            for (int i = 1; i < count + 1; i++) {
                GameCanvas.costTable[3][i] = host.canvas.getSpriteFrameTypeAt(canvas.armorSprites, 0, i - 1);
            }
        } catch (Exception ex) {
            // An exception ends the loading at that step, so later packs and tables stay unset; it
            // is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the sprite pools to the canvas and nulls frameData and the slot, bar, box, list,
     * price and grid tables; load() has to run again before the next render.
     */
    public final void release() {
        this.canvas.releaseVectorPool(this.canvas.armorSprites);
        this.canvas.releaseVectorPool(this.canvas.hudSprites);
        this.canvas.releaseVectorPool(this.canvas.dialogSprites);
        for (int i = 0; i < this.canvas.layerSets.length; i++) {
            this.canvas.releaseVectorPool(this.canvas.layerSets[i]);
        }
        this.canvas.releaseVectorPool(this.canvas.slotSprites);
        this.canvas.releaseVectorPool(this.canvas.hitSprites);
        this.canvas.releaseVectorPool(this.canvas.weaponSprites);
        this.canvas.releaseVectorPool(this.canvas.markerSprites);
        this.canvas.releaseVectorPool(this.canvas.pickupSprites);
        this.canvas.releaseVectorPool(this.canvas.digitSprites);
        this.canvas.releaseVectorPool(this.canvas.panelSets);
        ForgeScreen.frameData = null;
        this.slotCoords = null;
        this.barCoords = null;
        this.boxCoords = null;
        this.listCoords = null;
        this.priceCoords = null;
        this.gridCoords = null;
    }

    // Draws the sub-screen picked in the top-level menu, then the option
    // dialog if one is open.
    final void render(Graphics g) {
        // levelTable[2] maps the menu row to a screen id, and + 1 gives the cases 1..6 that
        // setMode() receives from onKey(). The choice depends on cursor and not on mode, so the
        // highlighted screen is drawn while the top-level menu still has the keys.
        switch (GameCanvas.levelTable[2][cursor] + 1) {
            case 1: {
                // Status: stats, item column and the animated figure.
                if (this.canvas.digitSprites != null) {
                    // Draws the status frame (set 0) centered on the screen before the values
                    // placed over it.
                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                    if (this.mode == 0) {
                        // While the top-level menu has the keys, this marker pulses: counters[3] /
                        // 4 % 2 alternates 0 and 1 every four ticks (0..3 gives 0, 4..7 gives 1)
                        // and moves the marker one pixel up and left.
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.slotCoords[this.slotCoords.length - 2] - World.counters[3] / 4 % 2, this.slotCoords[this.slotCoords.length - 1] - World.counters[3] / 4 % 2, 12, -1);
                    }
                    // Cells startSlot..endSlot show stats slotTypes[0..5] as four-digit counts.
                    for (int i = startSlot; i <= endSlot; i++) {
                        this.canvas.drawCount(g, this.slotCoords[i << 1], this.slotCoords[(i << 1) + 1], this.host.player.getStat(slotTypes[i - startSlot]), 4, 20);
                    }
                    drawStatBars(g, this.canvas.digitSprites, 10, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, true);
                    // Each of the four item rows shows the count Hero.potionSlots[i][1], and the
                    // highlighted row gets the cursor.
                    for (int i = 0; i < 4; i++) {
                        this.canvas.drawCount(g, this.slotCoords[listSlotBase + i << 1], this.slotCoords[(listSlotBase + i << 1) + 1], Hero.potionSlots[i][1], 1, 53);
                        if (i == this.selected) {
                            drawCursor(g, this.slotCoords[i + listSlotBase << 1], this.slotCoords[(i + listSlotBase << 1) + 1]);
                        }
                    }
                    // Picks the figure animation: no row gives set 0 at speed 4, rows 0 and 1 give
                    // sets 9 and 10 at speed 2, and rows 2 and 3 give sets 11 and 12 at speed 4.
                    int itemIndex;
                    int speed = 4;
                    if (this.selected == -1) {
                        itemIndex = 0;
                    } else {
                        itemIndex = 9 + this.selected;
                        if (itemIndex >= 11) {
                            speed = 4;
                        } else {
                            speed = 2;
                        }
                        // The selected animation has played once: fall back to set 0.
                        if (World.counters[3] / speed >= this.host.player.frames[itemIndex].length) {
                            speed = 4;
                            itemIndex = 0;
                        }
                    }
                    // The frame loops over length - 1 entries; for a 9-frame set at speed 2 and
                    // counter 10, this gives 10 / 2 % 8 = 5.
                    int frame = World.counters[3] / speed % (this.host.player.frames[itemIndex].length - 1);
                    if (World.counters[3] / speed > this.host.player.frames[itemIndex].length - 1) {
                        itemIndex = 0;
                        speed = 4;
                    }
                    this.host.canvas.drawTiles(g, this.host.player.frames[itemIndex], this.slotCoords[0], this.slotCoords[1], frame, -1, this.host.viewport, true);
                    // Rows 2 and 3 add an overlay from set 13 or 14 at the screen center, with its
                    // frame clamped to the last one.
                    if (itemIndex >= 11) {
                        this.host.canvas.drawTiles(g, this.host.player.frames[13 + this.selected - 2], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Math.min(World.counters[3] / speed % (this.host.player.frames[13 + this.selected - 2].length - 1), this.host.player.frames[13 + this.selected - 2].length - 1), -1, this.host.viewport, false);
                    }
                    // The HUD overlay cycles its frames every 2 ticks, and the frame count is
                    // taken from the length of element 1 of hudSprites; every screen ends with
                    // this same block.
                    if (this.canvas.hudSprites.size() > 0) {
                        int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                        this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
                    }
                }
                break;
            }
            case 2: {
                // Equipment: reserve column, trinket column, 3-wide item
                // grid and the stat sidebar.
                if (this.canvas.digitSprites != null) {
                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
                    if (this.mode == 0) {
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.gridCoords[this.gridCoords.length - 2] - World.counters[3] / 4 % 2, this.gridCoords[this.gridCoords.length - 1] - World.counters[3] / 4 % 2, 12, -1);
                    }
                    int cursorCell = -1;
                    int upgradeLevel = 0;
                    // The reserve column takes cursor indices 0..2 while inGrid is true; the
                    // highlighted entry's upgrade level, Hero.reserveSlots[i][1], later picks the
                    // color of the name.
                    for (int i = 0; i < Hero.reserveSlots.length; i++) {
                        if (this.inGrid && i == this.selected) {
                            cursorCell = i;
                            upgradeLevel = Hero.reserveSlots[cursorCell][1];
                        }
                        if (Hero.reserveSlots[i][0] != 0) {
                            // Empty reserve slots (id 0) draw nothing; the icon frame is data
                            // value 2 of the item minus one.
                            this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.gridCoords[gridSlotBase + i << 1], this.gridCoords[(gridSlotBase + i << 1) + 1], 16, this.host.player.getItemValue(Hero.reserveSlots[i][0], 2, null) - 1);
                        }
                    }
                    if (cursorCell != -1) {
                        drawCursor(g, this.gridCoords[gridSlotBase + cursorCell << 1], this.gridCoords[(gridSlotBase + cursorCell << 1) + 1]);
                        cursorCell = -1;
                    }
                    // Trinket i takes cursor index i + 3, and its upgradeLevel is 0, so trinket
                    // names use the base color.
                    for (int i = 0; i < Hero.trinketSlots.length; i++) {
                        if (this.inGrid && i + 3 == this.selected) {
                            cursorCell = i;
                            upgradeLevel = 0;
                        }
                        // Trinkets are always drawn as a count, including a count of 0.
                        this.canvas.drawCount(g, this.gridCoords[trinketSlotBase + i << 1], this.gridCoords[(trinketSlotBase + i << 1) + 1], Hero.trinketSlots[i][1], 1, 53);
                    }
                    if (cursorCell != -1) {
                        drawCursor(g, this.gridCoords[trinketSlotBase + cursorCell << 1], this.gridCoords[(trinketSlotBase + cursorCell << 1) + 1]);
                        cursorCell = -1;
                        upgradeLevel = 0;
                    }
                    // Gold counter.
                    this.canvas.drawCount(g, this.gridCoords[iconSlot << 1], this.gridCoords[(iconSlot << 1) + 1], this.host.player.getStat(6), 4, 20);
                    // Number of grid rows, rounded up; for example 10 slots give 10 / 3 + 1 = 4
                    // rows.
                    int total = Hero.slotCount / 3 + (Hero.slotCount % 3 == 0 ? 0 : 1);
                    for (int r = 0; r < 3; r++) {
                        for (int ci = 0; ci < 3; ci++) {
                            int base = ci + r * 3;
                            // cell index base stays fixed on screen while slotIndex moves with
                            // rowOffset; with rowOffset 1, cell (r 0, ci 2) shows slot 5.
                            int slotIndex = ci + 3 * (r + this.rowOffset);
                            // While inGrid is false the cursor lives in this grid, and selected is
                            // a slot index, not a cell index.
                            if (this.selected == slotIndex && !this.inGrid) {
                                cursorCell = ci + r * 3;
                                upgradeLevel = Hero.slots[slotIndex][2];
                            }
                            if (slotIndex < Hero.slotCount && Hero.slots[slotIndex][0] > 0) {
                                this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.gridCoords[gridCellSlotBase + base << 1], this.gridCoords[(gridCellSlotBase + base << 1) + 1], 16, this.host.player.getItemValue(Hero.slots[slotIndex][0], 2, null) - 1);
                            }
                        }
                    }
                    if (cursorCell != -1) {
                        drawCursor(g, this.gridCoords[gridCellSlotBase + cursorCell << 1], this.gridCoords[(gridCellSlotBase + cursorCell << 1) + 1]);
                    }
                    // Stat rows: value, then the signed change and an up/down arrow.
                    for (int i = 0; i < 6; i++) {
                        this.canvas.drawCount(g, this.gridCoords[statSlotBase + i * 3 << 1], this.gridCoords[(statSlotBase + i * 3 << 1) + 1], this.host.player.getStat(this.statIds[i]), 4, 20);
                        if (this.bonusDeltas != null && this.bonusDeltas[i] != 0) {
                            // A positive change uses color 0 and arrow frame 30, and a negative
                            // one uses color 10 and frame 31; the size of the change is drawn
                            // without its sign.
                            int color = this.bonusDeltas[i] > 0 ? 0 : 10;
                            this.canvas.drawCount(g, this.gridCoords[statSlotBase + i * 3 + 1 << 1], this.gridCoords[(statSlotBase + i * 3 + 1 << 1) + 1], Math.abs(this.bonusDeltas[i]), 8, color);
                            this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.gridCoords[statSlotBase + i * 3 + 2 << 1], this.gridCoords[(statSlotBase + i * 3 + 2 << 1) + 1], 17, 30 + (this.bonusDeltas[i] > 0 ? 0 : 1));
                        }
                    }
                    // The thumb follows row selected / 3 + 1 of total rows, with three visible, so
                    // selected 7 puts it on row 3.
                    drawScrollbar(g, (this.gridCoords[gridTopSlot << 1] + this.gridCoords[gridBottomSlot << 1]) / 2, this.gridCoords[(gridTopSlot << 1) + 1], total, 3, this.selected / 3 + 1, this.gridCoords[(gridBottomSlot << 1) + 1] - this.gridCoords[(gridTopSlot << 1) + 1]);
                    // Name of the hovered item.
                    String[] text = new String[]{""};
                    // The hovered name comes from the reserve slot (skipped when empty), the
                    // trinket slot, or the grid slot; a grid item also shows its sell price.
                    if (this.selected >= 0) {
                        if (this.inGrid) {
                            if (this.selected < 3) {
                                if (Hero.reserveSlots[this.selected][0] != 0) {
                                    this.host.player.getItemValue(Hero.reserveSlots[this.selected][0], 0, text);
                                }
                            } else {
                                this.host.player.getItemValue(Hero.trinketSlots[this.selected - 3][0], 0, text);
                            }
                        } else if (Hero.slots[this.selected][0] != 0) {
                            this.host.player.getItemValue(Hero.slots[this.selected][0], 0, text);
                            // Sell price is data value 9 divided by 10 with integer division, so
                            // 255 shows 25; the sell confirmation in onKey adds the same amount.
                            this.canvas.drawCount(g, this.gridCoords[sellPriceSlot << 1], this.gridCoords[(sellPriceSlot << 1) + 1], this.host.player.getItemValue(Hero.slots[this.selected][0], 9, null) / 10, 4, 20);
                        }
                    }
                    if (!text[0].equals("")) {
                        // The name color comes from the upgrade level through Indexes.typeIndices
                        // and the canvas color table.
                        Main.gameCanvas.drawStyledText(g, this.gridCoords[0], this.gridCoords[1], text[0], 17, 0, this.canvas.colorTable[Indexes.typeIndices[upgradeLevel]], this.canvas.colorTable[Indexes.typeIndices[upgradeLevel]]);
                    }
                    if (this.canvas.hudSprites.size() > 0) {
                        int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                        this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
                    }
                    // Outside the two confirmation states, the tooltip list fills the box between
                    // confirmSlot and closeSlot and the case ends here.
                    if (this.subState != 6 && this.subState != 7) {
                        if (tooltip != null) {
                            this.canvas.drawListBox(g, this.gridCoords[confirmSlot << 1], this.gridCoords[(confirmSlot << 1) + 1], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1], this.gridCoords[(closeSlot << 1) + 1] - this.gridCoords[(confirmSlot << 1) + 1], tooltip, this.scrollIndex, false, 1);
                        }
                        break;
                    }
                    // In states 6 and 7, the yes/no box with dialogLines replaces the tooltip,
                    // using the fixed pair of answer labels.
                    if (this.dialogLines != null) {
                        this.canvas.drawTwoColumnText(g, this.gridCoords[dialogLeftSlot << 1], this.gridCoords[(dialogLeftSlot << 1) + 1], this.gridCoords[dialogRightSlot << 1] - this.gridCoords[dialogLeftSlot << 1], this.gridCoords[(dialogRightSlot << 1) + 1] - this.gridCoords[(dialogLeftSlot << 1) + 1], this.dialogLines, new String[]{"\u662f", "\u5426"});
                    }
                }
                break;
            }
            case 3: {
                // Records: one row of scores per entry, shown for the highlighted one.
                this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
                if (this.mode == 0) {
                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.listCoords[this.listCoords.length - 2] - World.counters[3] / 4 % 2, this.listCoords[this.listCoords.length - 1] - World.counters[3] / 4 % 2, 12, -1);
                }
                // Only the highlighted record entry draws its scores, together with its row marker
                // at listCoords pair i + 4.
                for (int i = 0; i < this.host.bestScores.length; i++) {
                    if (i == this.selected) {
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.listCoords[i + 4 << 1] - World.counters[3] / 4 % 2, this.listCoords[(i + 4 << 1) + 1] - World.counters[3] / 4 % 2, 12, -1);
                        for (int s = 0; s < this.host.bestScores[i].length; s++) {
                            // A score of -1 is drawn as frame 63 of set 17 instead of a number.
                            if (this.host.bestScores[i][s] != -1) {
                                // The last value is drawn as a sprite frame, the others as numbers.
                                if (s == this.host.bestScores[i].length - 1) {
                                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.listCoords[s << 1], this.listCoords[(s << 1) + 1], 21, this.host.bestScores[i][s]);
                                } else {
                                    this.canvas.drawCount(g, this.listCoords[s << 1], this.listCoords[(s << 1) + 1], this.host.bestScores[i][s], 1, 20);
                                }
                            } else {
                                this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.listCoords[s << 1], this.listCoords[(s << 1) + 1], 17, 63);
                            }
                        }
                    }
                }
                if (this.canvas.hudSprites.size() > 0) {
                    int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                    this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
                }
                break;
            }
            case 4: {
                // Map: the preview panned by scrollX, the current position
                // marker and the scroll arrows.
                if (this.canvas.digitSprites != null) {
                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, -1);
                    if (this.mode == 0) {
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.arrowCoords[this.arrowCoords.length - 2] - World.counters[3] / 4 % 2, this.arrowCoords[this.arrowCoords.length - 1] - World.counters[3] / 4 % 2, 12, -1);
                    }
                    // The upper 16 bits of mapPosition select which map frame to draw; it is
                    // shifted by scrollX and clipped to the preview rectangle given by pairs 0 and
                    // arrowEndSlot.
                    this.canvas.drawVectorSprite(g, this.canvas.markerSprites, (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.arrowCoords[0]) / 2 + this.scrollX, (this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1] + this.arrowCoords[1]) / 2, this.host.mapPosition >> 16, -1, new short[]{this.arrowCoords[0], this.arrowCoords[1], this.arrowCoords[ForgeScreen.arrowEndSlot << 1], this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1]});
                    // The position marker is drawn for the first flag entry of this map that
                    // equals accessVar(2, 0, false), at that entry's precomputed offset, using the
                    // last frame of markerSprites.
                    for (int i = 0; i < GameCanvas.flagTable[this.host.mapPosition >> 16].length; i++) {
                        if (GameCanvas.flagTable[this.host.mapPosition >> 16][i] == this.host.accessVar(2, 0, false)) {
                            this.canvas.drawVectorSprite(g, this.canvas.markerSprites, this.optionCoords[this.host.mapPosition >> 16][i << 1] + this.scrollX, this.optionCoords[this.host.mapPosition >> 16][(i << 1) + 1], GameCanvas.getSpriteLength(this.canvas.markerSprites) - 1, -1, new short[]{this.arrowCoords[0], this.arrowCoords[1], this.arrowCoords[ForgeScreen.arrowEndSlot << 1], this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1]});
                            break;
                        }
                    }
                    // The pan arrows show only once the map screen has the keys; bounds are the
                    // extent of the map frame around the preview center.
                    if (this.mode != 0) {
                        short[] bounds = new short[4];
                        this.canvas.computeBounds((this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.arrowCoords[0]) / 2, (this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1] + this.arrowCoords[1]) / 2, this.canvas.markerSprites, this.host.mapPosition >> 16, bounds, -1);
                        // Arrows only when the map is wider than the frame.
                        if (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] - this.arrowCoords[0] < bounds[2] - bounds[0]) {
                            // The arrow is drawn while part of the map still lies past the frame
                            // edge on that side; it bobs by one pixel every 2 ticks.
                            if (this.arrowCoords[0] + this.scrollX > bounds[0]) {
                                this.canvas.drawVectorSprite(g, this.canvas.uiSprites, this.arrowCoords[ForgeScreen.arrowRightSlot << 1] + World.counters[3] / 2 % 2, this.arrowCoords[(ForgeScreen.arrowRightSlot << 1) + 1], 0, 3);
                            }
                            if (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.scrollX < bounds[2]) {
                                this.canvas.drawVectorSprite(g, this.canvas.uiSprites, this.arrowCoords[ForgeScreen.arrowLeftSlot << 1] - World.counters[3] / 2 % 2, this.arrowCoords[(ForgeScreen.arrowLeftSlot << 1) + 1], 0, 1);
                            }
                        }
                    }
                    if (this.canvas.hudSprites.size() > 0) {
                        int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                        this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
                    }
                }
                break;
            }
            case 5: {
                // Description text.
                if (this.canvas.digitSprites != null) {
                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, -1);
                    if (this.mode == 0) {
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.boxCoords[this.boxCoords.length - 2] - World.counters[3] / 4 % 2, this.boxCoords[this.boxCoords.length - 1] - World.counters[3] / 4 % 2, 12, -1);
                    }
                    if (this.description != null) {
                        this.canvas.drawListBox(g, this.boxCoords[textLeftSlot << 1], this.boxCoords[(textLeftSlot << 1) + 1], this.boxCoords[textRightSlot << 1] - this.boxCoords[textLeftSlot << 1], this.boxCoords[(textRightSlot << 1) + 1] - this.boxCoords[(textLeftSlot << 1) + 1], this.description, this.scrollIndex, false, 0, false);
                    }
                    if (this.canvas.hudSprites.size() > 0) {
                        int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                        this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
                    }
                }
                break;
            }
            case 6: {
                // System menu: one label sprite per option, evenly spaced.
                if (this.canvas.digitSprites != null) {
                    this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, -1);
                    int ch = this.host.canvas.getSpriteHeight(this.canvas.digitSprites, 22, 0);
                    // The option rows share the height between the two barCoords pairs equally;
                    // for example 120 px over 4 options gives a spacing of 30.
                    int spacing = (this.barCoords[(barRowSlot << 1) + 1] - this.barCoords[1]) / GameCanvas.levelTable[1].length;
                    // Rows start one label height below the top pair, and the highlighted row gets
                    // frame 23 behind its label.
                    int y0 = ch + this.barCoords[1];
                    for (int i = 0; i < GameCanvas.levelTable[1].length; i++) {
                        if (i == this.selected) {
                            this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth >> 1, y0 + i * spacing, 23, -1);
                        }
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth >> 1, y0 + i * spacing, 22, GameCanvas.levelTable[1][i]);
                    }
                    if (this.canvas.hudSprites.size() > 0) {
                        int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                        this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
                    }
                    if (this.mode == 0) {
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.barCoords[this.barCoords.length - 2] - World.counters[3] / 4 % 2, this.barCoords[this.barCoords.length - 1] - World.counters[3] / 4 % 2, 12, -1);
                    }
                }
                break;
            }
            default:
                break;
        }
        // During upgrade confirmation (subState 6), subIndex is still 0 from the prompt, so this
        // check keeps the option dialog hidden while the yes/no box shows.
        if (subState != 6 && subIndex != -1) {
            drawDialog(g, -1, -1, menuItems, 0);
        }
    }

    // Draws two stat bars (current/max pairs from statPairs) into the
    // frame cells starting at startSlot; with showNumbers set, the numbers
    // "current / max" are written over each bar.
    public final void drawStatBars(Graphics g, Vector frameSet, int index, int centerX, int centerY, int startSlot, boolean showNumbers) {
        // Pairs of stat ids read as (current, max): stat 2 over stat 8, then stat 20 over stat 9.
        int[] statPairs = new int[]{2, 8, 20, 9};
        // The number of bars is statPairs.length / 2 = 2, drawn from frame rows startSlot and
        // startSlot + 1.
        for (int i = startSlot; i < statPairs.length / 2 + startSlot; i++) {
            short w = host.canvas.getSpriteWidth(frameSet, index, i);
            host.canvas.getSpriteHeight(frameSet, index, i);
            short[] rect = new short[4];
            // rect receives the full frame bounds; for example a 40 px bar with current 30 and max
            // 60 gets right edge rect[0] + 20. A max of 0 would make the integer division throw
            // ArithmeticException.
            host.canvas.computeFrameBounds(centerX, centerY, frameSet, index, rect, i);
            // Bar length proportional to current / max.
            rect[2] = (short) (w * host.player.getStat(statPairs[i - startSlot << 1]) / host.player.getStat(statPairs[(i - startSlot << 1) + 1]) + rect[0]);
            canvas.drawVectorSprite(g, frameSet, centerX, centerY, index, i, rect);
            if (showNumbers) {
                // drawCount returns the width it used, which places the separator frame 3 px after
                // the current value and the max 6 px after it.
                int width = canvas.drawCount(g, rect[0] + 2, (rect[1] + rect[3]) / 2, host.player.getStat(statPairs[i - startSlot << 1]), 4, 53);
                canvas.drawVectorSprite(g, frameSet, rect[0] + 2 + width + 3, (rect[1] + rect[3]) / 2, 17, 64);
                canvas.drawCount(g, rect[0] + 2 + width + 6, (rect[1] + rect[3]) / 2, host.player.getStat(statPairs[(i - startSlot << 1) + 1]), 4, 53);
            }
        }
    }

    // Selection marker; it only pulses while no option dialog is open.
    private void drawCursor(Graphics g, int x, int y) {
        // The marker is a one-pixel jiggle that stops while a dialog is open, so only the dialog's
        // own marker pulses.
        canvas.drawVectorSprite(g, canvas.digitSprites, x + (subIndex != -1 ? 0 : World.counters[3] / 4 % 2), y + (subIndex != -1 ? 0 : World.counters[3] / 4 % 2), 12, -1);
    }

    // Vertical scrollbar of height viewH for `total` rows, three visible,
    // with the thumb placed for row `selected` (1-based).
    private void drawScrollbar(Graphics g, int x, int y, int total, int visible, int selected, int viewH) {
        // Fewer than three rows draw no scrollbar at all.
        if (total >= 3) {
            // The thumb takes 3/total of the track; for example viewH 90 with 5 rows gives 54, and
            // selected row 4 gives thumbY = (90 - 54) * 1 / 2 = 18.
            int thumbH = viewH * 3 / total;
            int thumbY = 0;
            if (total != 3) {
                thumbY = selected > 3 ? (viewH - thumbH) * (selected - 3) / (total - 3) : 0;
            }
            // The middle is tiled in 5 px pieces between 5 px caps, rounded up: a 54 px thumb
            // leaves 44 px, which takes 9 pieces.
            int barH = (thumbH - 5 - 5) / 5 + ((thumbH - 5 - 5) % 5 != 0 && thumbH - 5 - 5 >= 0 ? 1 : 0);
            for (int i = 0; i < barH; i++) {
                canvas.drawVectorSprite(g, canvas.digitSprites, x, y + thumbY + 5 + i * 5, 13, 1);
            }
            canvas.drawVectorSprite(g, canvas.digitSprites, x, y + thumbY, 13, 0);
            canvas.drawVectorSprite(g, canvas.digitSprites, x, y + thumbY + thumbH - 5, 13, 2);
        }
    }

    private void setDescription(String description) {
        if (description == null) {
            // Fallback used when no save slot is selected (SaveData.selected < 0).
            this.description = new String[]{GameCanvas.lineAt(GameCanvas.texts[19], 7)};
            return;
        }
        // Wrapped to the panel width (minus border padding).
        this.description = canvas.wrapColoredAlt(description, '|', boxCoords[textRightSlot << 1] - boxCoords[textLeftSlot << 1] - 4);
    }

    // Computes bonusDeltas by swapping the candidate item in, reading the
    // stats and swapping it back; clears them for items of other kinds.
    private void computeBonus(int candidate) {
        // Only items whose data value 1 lies in 1..3 can go into a reserve slot; any other id,
        // including 0, clears the deltas, so callers pass 0 to hide them.
        if (candidate > 0 && host.player.getItemValue(candidate, 1, null) > 0 && host.player.getItemValue(candidate, 1, null) <= 3) {
            for (int i = 0; i < this.statIds.length; i++) {
                this.baseStats[i] = host.player.getStat(this.statIds[i]);
            }
            // The reserve slot is value 1 minus one, and this.selected is the grid slot, so
            // callers must have the cursor in the grid.
            int reserveIndex = host.player.getItemValue(candidate, 1, null) - 1;
            // Equips the candidate for a trial: stats are read with it in place, and the deltas
            // are its gains over baseStats, for example 12 before and 15 after gives +3.
            host.player.swapSlot(reserveIndex, this.selected);
            this.bonusDeltas = new int[6];
            for (int i = 0; i < this.statIds.length; i++) {
                this.bonusDeltas[i] = host.player.getStat(this.statIds[i]) - this.baseStats[i];
            }
            // The same swapSlot call is repeated to put both items back; the shown deltas assume
            // this leaves the stats as they were.
            host.player.swapSlot(reserveIndex, this.selected);
            return;
        }
        this.bonusDeltas = null;
    }

    // Draws the option dialog as a centered box with the highlighted row in red.
    private void drawDialog(Graphics g, int hx, int hy, String[] items, int fingerIdx) {
        // A null list means no dialog and draws nothing.
        if (items == null) {
            return;
        }
        int[] widths = new int[items.length];
        int maxW = this.canvas.measureLines(items, widths, false);
        // The box is 16 px wider and taller than its text; for example a 60 px widest line and 3
        // rows of 14 px give a 76 x 58 box centered on the screen.
        int boxW = maxW + 16;
        int boxH = items.length * this.canvas.lineHeight + 16;
        int boxX = (GameCanvas.screenWidth - boxW) / 2;
        int boxY = (GameCanvas.screenHeight - boxH) / 2;
        this.canvas.drawBoxSprite(g, boxX, boxY, boxW, boxH, 15466420);
        int textX = boxX + 8;
        int rowH = this.canvas.lineHeight;
        // The text block is centered vertically; with the same numbers, (58 - 42) / 2 places the
        // first row 8 px below the box top.
        int textY = boxY + (boxH - items.length * rowH) / 2;
        g.setColor(-1);
        for (int i = 0; i < items.length; i++) {
            if (i == this.subIndex) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(-1);
            }
            // Each line is centered within the widest one; the highlighted line is red and all
            // others white.
            g.drawString(items[i], textX + (maxW - widths[i]) / 2, textY + i * rowH, 0);
            if (i == this.subIndex) {
                this.canvas.drawVectorSprite(g, this.canvas.digitSprites, boxX + maxW - World.counters[3] / 4 % 2, textY + i * rowH - World.counters[3] / 4 % 2, 12, -1);
            }
        }
    }

    // Key handling of the top-level menu and its sub-screens.
    final void onKey(int key) {
        // Each mode except 0 returns after handling its key, so the clearKeys at the end of the
        // method runs only for the top-level menu.
        switch (this.mode) {
            case 0:
                // Moves the menu cursor over as many rows as texts[2] has lines.
                cursor = this.canvas.advanceCursor(cursor, this.canvas.splitLines(GameCanvas.texts[2]).length, key, 19);
                // The description is built once, the first time the cursor reaches screen 5, from
                // the label of the selected save slot; after that it stays cached.
                if (this.description == null && GameCanvas.levelTable[2][cursor] + 1 == 5) {
                    String[] description = new String[]{""};
                    if (SaveData.selected >= 0) {
                        GameCanvas.readTileAttr(this.canvas.labelSprites, SaveData.selected, 0, 0, description, false);
                        setDescription(description[0]);
                    } else {
                        setDescription(null);
                    }
                }
                // Keys 20 or 17 leave the menu, and keys 19, 12, 5, 14 or 8 open the highlighted
                // screen; other keys only move the cursor.
                if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                    if (!this.canvas.isKeyPressed(19) && !this.canvas.isKeyPressed(12) && !this.canvas.isKeyPressed(5) && !this.canvas.isKeyPressed(14) && !this.canvas.isKeyPressed(8)) {
                        break;
                    }
                    // Opens the screen id the cursor points to, the same id render() is already
                    // drawing.
                    setMode(GameCanvas.levelTable[2][cursor] + 1);
                    break;
                }
                // Leaving restarts the player's timers and puts the cursor back on row 0 for the
                // next visit.
                this.host.accessVar(0, 6, true);
                this.host.player.restartTimers();
                cursor = 0;
                this.canvas.clearKeys();
                break;
            case 1: {
                // Keys 13 or 2 leave the status screen; otherwise the cursor moves over the four
                // item rows.
                if (!this.canvas.isKeyPressed(13) && !this.canvas.isKeyPressed(2)) {
                    int prev = this.selected;
                    this.selected = this.canvas.advanceCursor(this.selected, 4, key, 19);
                    // Restarting the counter makes the new row's animation begin at frame 0, and
                    // render() falls back to set 0 after one pass.
                    if (prev != this.selected) {
                        World.counters[3] = 0;
                    }
                    if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                        setMode(0);
                    }
                    this.canvas.clearKeys();
                    return;
                }
                setMode(0);
                return;
            }
            case 2:
                switch (this.subState) {
                    case 0: {
                        // Keys 13 or 2 leave only while the cursor is on a reserve cell (selected
                        // below 3); elsewhere they go to cursor movement.
                        if (!this.canvas.isKeyPressed(13) && !this.canvas.isKeyPressed(2) || this.selected >= 3) {
                            int prev = this.selected;
                            if (this.inGrid) {
                                // In the column, indices 2 and 5 are the right edge, where keys 16
                                // or 6 move the cursor into the grid at slot 0.
                                if ((this.selected + 1) % 3 == 0 && (this.canvas.isKeyPressed(16) || this.canvas.isKeyPressed(6))) {
                                    this.inGrid = !this.inGrid;
                                    this.selected = 0;
                                } else {
                                    this.selected = this.canvas.advanceCursor(this.selected, 6, key, 15, 3, 2);
                                }
                            } else if (this.selected % 3 == 0 && (this.canvas.isKeyPressed(15) || this.canvas.isKeyPressed(4))) {
                                this.inGrid = !this.inGrid;
                                this.selected = 0;
                            } else {
                                this.selected = this.canvas.advanceCursor(this.selected, Hero.slotCount, key, 15, 3, Hero.slotCount / 3 + (Hero.slotCount % 3 == 0 ? 0 : 1));
                            }
                            // pendingItem always follows the cursor. The column clears the deltas,
                            // and the grid recomputes them only when the cursor moved, so a key
                            // press does not repeat the trial swap.
                            if (this.inGrid) {
                                if (this.selected < 3) {
                                    this.pendingItem = Hero.reserveSlots[this.selected][0];
                                } else {
                                    this.pendingItem = Hero.trinketSlots[this.selected - 3][0];
                                }
                                computeBonus(0);
                            } else {
                                if (this.selected < Hero.slotCount) {
                                    this.pendingItem = Hero.slots[this.selected][0];
                                } else {
                                    this.pendingItem = 0;
                                }
                                // A cursor past slotCount leaves pendingItem 0, so no prompt can
                                // open on that cell.
                                if (prev != this.selected) {
                                    computeBonus(this.pendingItem);
                                }
                            }
                            // The confirm keys open a prompt by cell kind: a grid item opens
                            // texts[13] or texts[15] by tier, a filled reserve slot opens
                            // texts[10] (state 4), and a trinket always opens texts[15] (state 3).
                            if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                                if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                                    if (!this.inGrid) {
                                        if (this.pendingItem != 0) {
                                            this.subIndex = 0;
                                            this.tier = this.host.player.getItemValue(this.pendingItem, 1, null);
                                            if (this.tier <= 3) {
                                                this.menuItems = this.canvas.splitLines(GameCanvas.texts[13]);
                                                this.subState = 1;
                                            } else {
                                                this.menuItems = this.canvas.splitLines(GameCanvas.texts[15]);
                                                this.subState = 3;
                                            }
                                        }
                                    } else if (this.selected < 3) {
                                        if (this.pendingItem != 0) {
                                            this.subIndex = 0;
                                            this.menuItems = this.canvas.splitLines(GameCanvas.texts[10]);
                                            this.subState = 4;
                                        }
                                    } else {
                                        this.subIndex = 0;
                                        this.menuItems = this.canvas.splitLines(GameCanvas.texts[15]);
                                        this.subState = 3;
                                    }
                                }
                            } else {
                                // Leaving resets the scroll and the deltas and sets stat 2 back to
                                // savedHp, the value taken on entry or after the last trinket use.
                                this.rowOffset = 0;
                                computeBonus(0);
                                this.host.player.setOrAddStat(this.savedHp, 2, true);
                                setMode(0);
                            }
                            // Keeps the cursor row inside the three visible rows: row = selected /
                            // 3, and rows 3 and above scroll by row - 2, so selected 10 (row 3)
                            // gives rowOffset 1.
                            this.rowOffset = this.selected / 3 >= 3 ? this.selected / 3 - 3 + 1 : 0;
                            break;
                        }
                        this.rowOffset = 0;
                        computeBonus(0);
                        this.host.player.setOrAddStat(this.savedHp, 2, true);
                        setMode(0);
                        return;
                    }
                    case 1:
                        // pickOption returns the chosen row, or -1 when the prompt is dismissed;
                        // other values keep the prompt open.
                        switch (this.canvas.pickOption(this.menuItems, key)) {
                            case -1:
                            case 4:
                                this.subIndex = -1;
                                this.subState = 0;
                                break;
                            case 0:
                                // Option 0 equips by exchanging the grid slot with reserve slot
                                // tier - 1; the slot then holds the item that was equipped, so
                                // pendingItem and the deltas are read again.
                                this.host.player.swapSlot(this.tier - 1, this.selected);
                                this.pendingItem = Hero.slots[this.selected][0];
                                computeBonus(this.pendingItem);
                                this.subIndex = -1;
                                this.subState = 0;
                                break;
                            case 1:
                                // Upgrades stop at level 3, where message 19 of texts[16] shows
                                // and the prompt stays.
                                if (Hero.slots[this.selected][2] < 3) {
                                    // Builds the confirmation from item data 11 + 2 * level (rate)
                                    // and 12 + 2 * level (cost); level 1 reads values 13 and 14.
                                    // Case 6 later pays and rolls with the same fields.
                                    this.dialogLines = this.canvas.wrapColoredAlt(new StringBuffer("\u6210\u529f\u7387\uff1a").append(this.host.player.getItemValue(Hero.slots[this.selected][0], 11 + (Hero.slots[this.selected][2] << 1), null)).append(", \u91d1\u94b1\uff1a").append(this.host.player.getItemValue(Hero.slots[this.selected][0], 12 + (Hero.slots[this.selected][2] << 1), null)).append("?").toString(), '^', this.gridCoords[dialogRightSlot << 1] - this.gridCoords[dialogLeftSlot << 1] - 4);
                                    this.returnState = this.subState;
                                    this.subState = 6;
                                    break;
                                }
                                this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 19));
                                break;
                            case 2:
                                // Selling asks first; subIndex -1 hides the option dialog so that
                                // only the yes/no box remains.
                                this.dialogLines = this.canvas.wrapColoredAlt("\u662f\u5426\u51fa\u552e?", '^', this.gridCoords[dialogRightSlot << 1] - this.gridCoords[dialogLeftSlot << 1] - 4);
                                this.returnState = this.subState;
                                this.subState = 7;
                                this.subIndex = -1;
                                break;
                            case 3:
                                // Clearing menuItems hides the option list while the description
                                // viewer (state 5) is open; leaving state 5 rebuilds the list.
                                this.menuItems = null;
                                if (this.inGrid) {
                                    short id = Hero.reserveSlots[this.selected][0];
                                    this.canvas.openItem(id, Hero.reserveSlots[this.selected][1], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                } else {
                                    if (this.selected < Hero.slotCount) {
                                        this.pendingItem = Hero.slots[this.selected][0];
                                    }
                                    // The width given to openItem is the tooltip box width minus
                                    // 8, the same for every description opened from here.
                                    this.canvas.openItem(this.pendingItem, Hero.slots[this.selected][2], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                }
                                this.returnState = this.subState;
                                this.subState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (this.canvas.pickOption(this.menuItems, key)) {
                            case -1:
                            case 2:
                                this.subIndex = -1;
                                this.subState = 0;
                                break;
                            case 0:
                                // After removeSlot, pendingItem is read again from the same slot
                                // index, which keeps it in step with whatever the slot now holds.
                                Hero.removeSlot(this.selected);
                                this.pendingItem = Hero.slots[this.selected][0];
                                this.subIndex = -1;
                                this.subState = 0;
                                break;
                            case 1:
                                this.menuItems = null;
                                if (this.inGrid) {
                                    short id = Hero.reserveSlots[this.selected][0];
                                    this.canvas.openItem(id, Hero.reserveSlots[this.selected][1], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                } else {
                                    if (this.selected < Hero.slotCount) {
                                        this.pendingItem = Hero.slots[this.selected][0];
                                    }
                                    this.canvas.openItem(this.pendingItem, Hero.slots[this.selected][2], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                }
                                this.returnState = this.subState;
                                this.subState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (this.canvas.pickOption(this.menuItems, key)) {
                            case -1:
                            case 2:
                                this.subIndex = -1;
                                this.subState = 0;
                                break;
                            case 0:
                                // A trinket is used only from the column, and the prompt closes
                                // only when useTrinket reports success; otherwise it stays open.
                                if (this.inGrid && this.host.player.useTrinket(this.selected - 3)) {
                                    // Taking the new stat 2 here makes the restore on leaving keep
                                    // the trinket's effect.
                                    this.savedHp = this.host.player.getStat(2);
                                    this.subIndex = -1;
                                    this.subState = 0;
                                }
                                break;
                            case 1: {
                                this.menuItems = null;
                                short id = this.inGrid ? Hero.trinketSlots[this.selected - 3][0] : Hero.slots[this.selected][0];
                                this.canvas.openItem(id, 0, this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                this.returnState = this.subState;
                                this.subState = 5;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (this.canvas.pickOption(this.menuItems, key)) {
                            case -1:
                            case 3:
                                this.subIndex = -1;
                                this.subState = 0;
                                break;
                            case 0:
                                // Upgrading a reserve item uses the same level limit and data
                                // fields as grid items, with the level kept in reserveSlots[i][1].
                                if (Hero.reserveSlots[this.selected][1] < 3) {
                                    this.dialogLines = this.canvas.wrapColoredAlt(new StringBuffer("\u6210\u529f\u7387\uff1a").append(this.host.player.getItemValue(Hero.reserveSlots[this.selected][0], 11 + (Hero.reserveSlots[this.selected][1] << 1), null)).append(", \u91d1\u94b1\uff1a").append(this.host.player.getItemValue(Hero.reserveSlots[this.selected][0], 12 + (Hero.reserveSlots[this.selected][1] << 1), null)).append("?").toString(), '^', this.gridCoords[dialogRightSlot << 1] - this.gridCoords[dialogLeftSlot << 1] - 4);
                                    this.returnState = this.subState;
                                    this.subState = 6;
                                    break;
                                }
                                this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 19));
                                break;
                            case 1:
                                // Unequipping needs a free grid slot (message 8 otherwise), and
                                // reserve slot 0 refuses with message 24.
                                if (!Hero.allSlotsFilled()) {
                                    if (this.selected != 0) {
                                        this.host.player.unequipSlot(this.selected);
                                    } else {
                                        this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 24));
                                    }
                                    this.subIndex = -1;
                                    this.subState = 0;
                                    break;
                                }
                                this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 8));
                                break;
                            case 2:
                                this.menuItems = null;
                                if (this.inGrid) {
                                    this.pendingItem = Hero.reserveSlots[this.selected][0];
                                    this.canvas.openItem(this.pendingItem, Hero.reserveSlots[this.selected][1], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                } else {
                                    if (this.selected < Hero.slotCount) {
                                        this.pendingItem = Hero.slots[this.selected][0];
                                    }
                                    this.canvas.openItem(this.pendingItem, Hero.slots[this.selected][2], this.gridCoords[closeSlot << 1] - this.gridCoords[confirmSlot << 1] - 8);
                                }
                                this.returnState = this.subState;
                                this.subState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // Item description: scroll; back returns to the prompt.
                        if (this.canvas.anyKeyPressed()) {
                            // Scrolls the tooltip; the keys 20 or 17 close the viewer and reopen
                            // the prompt it came from.
                            this.scrollIndex[0] = this.canvas.advanceCursor(this.scrollIndex[0], tooltip.length, key, 12);
                            if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                                break;
                            }
                            this.canvas.clearKeys();
                            tooltip = null;
                            // Rebuilds the same option list that subState 0 would open for this
                            // cell, because opening the viewer nulled menuItems.
                            if (!this.inGrid) {
                                if (this.pendingItem != 0) {
                                    this.subIndex = 0;
                                    this.tier = this.host.player.getItemValue(this.pendingItem, 1, null);
                                    if (this.tier <= 3) {
                                        this.menuItems = this.canvas.splitLines(GameCanvas.texts[13]);
                                    } else {
                                        this.menuItems = this.canvas.splitLines(GameCanvas.texts[15]);
                                    }
                                }
                            } else if (this.selected < 3) {
                                if (this.pendingItem != 0) {
                                    this.subIndex = 0;
                                    this.menuItems = this.canvas.splitLines(GameCanvas.texts[10]);
                                }
                            } else {
                                this.subIndex = 0;
                                this.menuItems = this.canvas.splitLines(GameCanvas.texts[15]);
                            }
                            // Goes back to the prompt state saved when the viewer opened, with the
                            // scroll reset to the top.
                            this.subState = this.returnState;
                            this.scrollIndex[0] = 0;
                        }
                        break;
                    case 6:
                        // Upgrade confirmation: pay the cost, then roll against the success rate.
                        if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                            if (!this.canvas.isKeyPressed(19) && !this.canvas.isKeyPressed(12) && !this.canvas.isKeyPressed(5)) {
                                break;
                            }
                            // The cursor position chooses the item: grid slot when inGrid is
                            // false, reserve slot otherwise.
                            if (!this.inGrid) {
                                int cost = this.host.player.getItemValue(Hero.slots[this.selected][0], 12 + (Hero.slots[this.selected][2] << 1), null);
                                // The cost is taken before the roll, so a failed upgrade still
                                // costs the gold; with too little gold nothing changes except
                                // message 13.
                                if (this.host.player.stats[6] >= cost) {
                                    this.host.player.stats[6] -= cost;
                                    int roll = World.randomInt(100);
                                    System.out.println(new StringBuffer("!rand===").append(roll).append(" ").append(this.host.player.getItemValue(Hero.slots[this.selected][0], 11 + (Hero.slots[this.selected][2] << 1), null)).toString());
                                    // Succeeds when the roll is below the rate; if
                                    // World.randomInt(100) returns 0..99, a rate of 60 succeeds
                                    // for rolls 0..59.
                                    if (roll < this.host.player.getItemValue(Hero.slots[this.selected][0], 11 + (Hero.slots[this.selected][2] << 1), null)) {
                                        this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 17));
                                        // The grid item's level goes up in place, and the deltas
                                        // are read again so the sidebar shows the gain at the new
                                        // level.
                                        Hero.slots[this.selected][2]++;
                                        computeBonus(this.pendingItem);
                                    } else {
                                        this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 18));
                                        System.out.println("\u5f3a\u5316\u5931\u8d25 ");
                                    }
                                } else {
                                    this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 13));
                                    System.out.println("\u91d1\u94b1\u4e0d\u8db3 ");
                                }
                            } else {
                                int cost = this.host.player.getItemValue(Hero.reserveSlots[this.selected][0], 12 + (Hero.reserveSlots[this.selected][1] << 1), null);
                                if (this.host.player.stats[6] >= cost) {
                                    this.host.player.stats[6] -= cost;
                                    int roll = World.randomInt(100);
                                    System.out.println(new StringBuffer("rand===").append(roll).append(" ").append(this.host.player.getItemValue(Hero.reserveSlots[this.selected][0], 11 + (Hero.reserveSlots[this.selected][1] << 1), null)).toString());
                                    if (roll < this.host.player.getItemValue(Hero.reserveSlots[this.selected][0], 11 + (Hero.reserveSlots[this.selected][1] << 1), null)) {
                                        this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 17));
                                        // The equipped item's bonus at the old level is taken off,
                                        // the level is raised, and the bonus at the new level is
                                        // added; this order keeps the stats matching the level.
                                        this.host.player.applyItemBonus(Hero.reserveSlots[this.selected][0], Hero.reserveSlots[this.selected][1], true);
                                        Hero.reserveSlots[this.selected][1]++;
                                        this.host.player.applyItemBonus(Hero.reserveSlots[this.selected][0], Hero.reserveSlots[this.selected][1], false);
                                    } else {
                                        this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 18));
                                        System.out.println("\u5f3a\u5316\u5931\u8d25 ");
                                    }
                                } else {
                                    this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 13));
                                    System.out.println("\u91d1\u94b1\u4e0d\u8db3 ");
                                }
                            }
                            // After a confirmed roll the prompt state returns with subIndex still
                            // 0, so the same option list shows again.
                            this.dialogLines = null;
                            this.subState = this.returnState;
                            break;
                        }
                        // Keys 20 or 17 cancel without paying and rebuild the option list of the
                        // current cell.
                        this.canvas.clearKeys();
                        tooltip = null;
                        if (!this.inGrid) {
                            if (this.pendingItem != 0) {
                                this.subIndex = 0;
                                this.tier = this.host.player.getItemValue(this.pendingItem, 1, null);
                                if (this.tier <= 3) {
                                    this.menuItems = this.canvas.splitLines(GameCanvas.texts[13]);
                                } else {
                                    this.menuItems = this.canvas.splitLines(GameCanvas.texts[15]);
                                }
                            }
                        } else if (this.pendingItem != 0) {
                            // In the column this rebuilds texts[10] for any non-empty cell, the
                            // reserve list.
                            this.subIndex = 0;
                            this.menuItems = this.canvas.splitLines(GameCanvas.texts[10]);
                        }
                        this.dialogLines = null;
                        this.subState = this.returnState;
                        this.scrollIndex[0] = 0;
                        break;
                    case 7:
                        // Sell confirmation: refund a tenth of the value.
                        if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                            if (!this.canvas.isKeyPressed(19) && !this.canvas.isKeyPressed(12) && !this.canvas.isKeyPressed(5)) {
                                break;
                            }
                            // Adds a tenth of data value 9 to gold (integer division), the same
                            // sell price render() shows, then empties the slot.
                            this.host.player.stats[6] += this.host.player.getItemValue(this.pendingItem, 9, null) / 10;
                            Hero.removeSlot(this.selected);
                            // After the sale pendingItem is read again from the slot, and the
                            // deltas are cleared because the cursor rests on a changed cell.
                            this.pendingItem = Hero.slots[this.selected][0];
                            computeBonus(0);
                            this.subIndex = -1;
                            this.subState = 0;
                            break;
                        }
                        // Cancelling returns to the prompt with subIndex 0; menuItems still holds
                        // the list the prompt showed.
                        this.canvas.clearKeys();
                        tooltip = null;
                        this.dialogLines = null;
                        this.subState = this.returnState;
                        this.subIndex = 0;
                        break;
                    default:
                        break;
                }
                // Every prompt state ends by clearing the keys so the next press starts fresh.
                this.canvas.clearKeys();
                return;
            case 3:
                // Same pattern as the status screen: keys 13 or 2 leave only from row 0, and
                // otherwise the cursor moves over four record rows.
                if (!this.canvas.isKeyPressed(13) && !this.canvas.isKeyPressed(2) || this.selected >= 1) {
                    this.selected = this.canvas.advanceCursor(this.selected, 4, key, 12);
                    if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                        setMode(0);
                    }
                    this.canvas.clearKeys();
                    return;
                }
                setMode(0);
                return;
            case 4:
                // Pan the map preview left/right within its bounds.
                this.canvas.choice = 0;
                // Keys 20, 17, 13 or 2 leave the map; other keys pan it only when the map is wider
                // than the preview frame.
                if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17) && !this.canvas.isKeyPressed(13) && !this.canvas.isKeyPressed(2)) {
                    short[] bounds = new short[4];
                    this.canvas.computeBounds((this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.arrowCoords[0]) / 2, (this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1] + this.arrowCoords[1]) / 2, this.canvas.markerSprites, this.host.mapPosition >> 16, bounds, -1);
                    if (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] - this.arrowCoords[0] < bounds[2] - bounds[0]) {
                        if (this.canvas.isKeyPressed(15) || this.canvas.isKeyPressed(4)) {
                            // A left pan is clamped so the frame's left edge stops at the map's:
                            // with left edge 10, bound 0, scrollX -5 and step 10, 10 - 5 - 10 = -5
                            // is at or below 0, so scrollX becomes -10.
                            if (this.arrowCoords[0] + this.scrollX - this.scrollStep <= bounds[0]) {
                                this.scrollX = bounds[0] - this.arrowCoords[0];
                            } else {
                                this.scrollX -= this.scrollStep;
                            }
                            System.out.println("LEFT");
                            return;
                        }
                        if (this.canvas.isKeyPressed(16) || this.canvas.isKeyPressed(6)) {
                            // A right pan is clamped the same way at the map's right bound.
                            if (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.scrollX + this.scrollStep >= bounds[2]) {
                                this.scrollX = bounds[2] - this.arrowCoords[ForgeScreen.arrowEndSlot << 1];
                            } else {
                                this.scrollX += this.scrollStep;
                            }
                            System.out.println("RIGHT");
                        }
                    }
                    return;
                }
                setMode(0);
                return;
            case 5:
                // Keys 13 or 2 leave only with the text scrolled to the top; 20 or 17 always
                // leave. Leaving marks the viewer closed with -1.
                if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && this.scrollIndex[0] <= 0 || this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                    this.subState = 0;
                    this.scrollIndex[0] = -1;
                    setMode(0);
                    this.rowOffset = 0;
                } else {
                    // Scrolls over the cached description lines, which exist because mode 0 built
                    // them before this mode opened.
                    this.scrollIndex[0] = this.canvas.advanceCursor(this.scrollIndex[0], this.description.length, key, 12);
                }
                return;
            case 6:
                // canvas.choice is checked on every key in this mode; a value of 1 leaves the menu
                // and calls host.restart().
                if (this.canvas.choice == 1) {
                    this.host.accessVar(0, 6, true);
                    cursor = 0;
                    setMode(0);
                    this.selected = -1;
                    this.canvas.choice = 0;
                    this.host.restart();
                    return;
                }
                this.canvas.choice = 0;
                // Keys 13 or 2 leave only from the first option.
                if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && this.selected < 1) {
                    setMode(0);
                    return;
                }
                // The cursor range is the number of lines in texts[1], while the action comes from
                // levelTable[1] at the cursor.
                this.selected = this.canvas.advanceCursor(this.selected, this.canvas.splitLines(GameCanvas.texts[1]).length, key, 12);
                if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                    setMode(0);
                    return;
                }
                if (!this.canvas.isKeyPressed(19) && !this.canvas.isKeyPressed(12) && !this.canvas.isKeyPressed(5)) {
                    return;
                }
                // Action ids: 0 resumes the game, 1 does nothing, 2 saves and reports the result,
                // 3 opens options, 4 opens the wrapped texts[3] screen, 5 shows a hint.
                switch (GameCanvas.levelTable[1][this.selected]) {
                    case 0:
                        // Resuming repeats the exit of the top-level menu: cursor 0, timers
                        // restarted, accessVar(0, 6, true).
                        this.host.dirtyFlags = 127;
                        cursor = 0;
                        setMode(0);
                        this.selected = -1;
                        this.canvas.clearKeys();
                        this.host.player.restartTimers();
                        this.host.accessVar(0, 6, true);
                        return;
                    case 1:
                        return;
                    case 2:
                        if (this.host.saveGame()) {
                            this.canvas.showMessage(GameCanvas.lineAt(GameCanvas.texts[4], 4), null, 1, 8);
                        } else {
                            this.canvas.showMessage(GameCanvas.lineAt(GameCanvas.texts[4], 5), null, 1, 8);
                        }
                        this.host.dirtyFlags = 127;
                        this.canvas.clearKeys();
                        return;
                    case 3:
                        this.canvas.optionsOpen = true;
                        return;
                    case 4:
                        // The text screen wraps texts[3] to the screen width minus 10 and starts
                        // at its top.
                        this.canvas.optionLines = this.canvas.wrapToWidth(GameCanvas.texts[3], GameCanvas.screenWidth - 10);
                        this.scrollIndex[0] = 0;
                        this.canvas.textScreenOpen = true;
                        this.canvas.textNeedsRedraw = true;
                        return;
                    case 5:
                        this.host.dirtyFlags = 127;
                        this.canvas.clearKeys();
                        // The hint shows only while choice is 0, and choice is read again at the
                        // top of this case on later keys.
                        if (this.canvas.choice == 0) {
                            this.canvas.showHint(this.canvas.getText(4, 17), 5);
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
        // Reached only from mode 0, whose cases break instead of returning.
        this.canvas.clearKeys();
    }

    // Opens the item shop with the ids listed in the owner's tile data.
    final void enter(int mode, int owner) {
        // Fills the shop from the owner's tile: attribute `mode` (0 to 2) is read as the id list,
        // and other values leave the shop unchanged.
        this.ownerId = owner;
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                Vector vector = this.canvas.barSprites;
                // The array is reused and zeroed, so ids from a previous shop cannot remain in
                // cells the new list does not reach.
                if (ForgeScreen.itemIds != null) {
                    for (int i = 0; i < ForgeScreen.itemIds.length; i++) {
                        ForgeScreen.itemIds[i] = 0;
                    }
                } else {
                    ForgeScreen.itemIds = new int[21];
                }
                String[] strings = new String[]{""};
                // The ids come as text split into lines; more than 21 lines would overflow
                // itemIds, and a non-numeric line makes parseInt throw.
                GameCanvas.readTileAttr(vector, this.ownerId, mode, 0, strings, false);
                String[] tokens = this.canvas.splitLines(strings[0]);
                int length = tokens.length;
                // A single empty token means the tile lists no ids.
                if (length > 1 || (length == 1 && !tokens[0].equals(""))) {
                    // Ids fill the cells in order from cell 0, and the remaining cells stay 0
                    // (empty).
                    for (int i = 0; i < length; i++) {
                        ForgeScreen.itemIds[i] = Integer.parseInt(tokens[i]);
                    }
                }
                // Puts the shop in its start state: keys and counters cleared, no prompt, cursor
                // on cell 0.
                this.canvas.frameCount = 0;
                this.host.dirtyFlags = 127;
                this.canvas.clearKeys();
                World.counters[3] = 0;
                this.subState = 0;
                this.mode = 0;
                cursor = 0;
                this.host.accessVar(0, 8, true);
                this.selected = 0;
                // The tooltip of cell 0 is built at once, so renderList has text to show before
                // any key arrives.
                int itemId = ForgeScreen.itemIds[this.selected];
                this.canvas.setTooltip(itemId, 0, this.priceCoords[boxRightSlot << 1] - this.priceCoords[boxLeftSlot << 1] - 8, false);
                World.counters[3] = 0;
                break;
            }
            default:
                break;
        }
    }

    // Key handling of the item shop.
    final void onSelectKey(int key) {
        // A zero key skips the input handling, but the keys are still cleared and the animation
        // counter still ticks.
        if (key != 0) {
            outer: switch (this.subState) {
                case 0:
                    // Keys 20 or 17 leave the shop; 19, 12 or 5 open the buy prompt; any other key
                    // moves the cursor over the 7-wide grid.
                    if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                        if (!this.canvas.isKeyPressed(19) && !this.canvas.isKeyPressed(12) && !this.canvas.isKeyPressed(5)) {
                            int prev = this.selected;
                            // Moves the cursor over the 7-wide grid of itemIds.length cells in
                            // ceil(length / 7) rows; 21 ids give 3 rows.
                            this.selected = this.canvas.advanceCursor(this.selected, itemIds.length, key, 15, 7, itemIds.length / 7 + (itemIds.length % 7 == 0 ? 0 : 1));
                            if (prev != this.selected) {
                                int itemId = itemIds[this.selected];
                                this.canvas.setTooltip(itemId, 0, this.priceCoords[boxRightSlot << 1] - this.priceCoords[boxLeftSlot << 1] - 8, false);
                                World.counters[3] = 0;
                            }
                            break;
                        }
                        // Only a cell with a positive id opens the buy prompt from texts[7]; empty
                        // cells ignore the confirm keys.
                        if (itemIds[this.selected] > 0) {
                            this.subIndex = 0;
                            this.menuItems = this.canvas.splitLines(GameCanvas.texts[7]);
                            this.pendingItem = itemIds[this.selected];
                            this.subState = 1;
                        }
                        break;
                    }
                    // Leaving drops itemIds and the tooltip and restarts the player's timers; the
                    // shop needs enter() again before it can be drawn.
                    this.mode = 0;
                    this.selected = -1;
                    itemIds = null;
                    tooltip = null;
                    this.host.player.restartTimers();
                    this.host.accessVar(0, 6, true);
                    break;
                case 1:
                    // Buy prompt: option 0 pays the price and adds the item.
                    switch (this.canvas.pickOption(this.menuItems, key)) {
                        // -1 or option 1 closes the prompt without buying.
                        case -1:
                        case 1:
                            break;
                        case 0:
                            // The price is data value 9; without enough gold the purchase stops
                            // with message 13, and with a full inventory it stops with message 8.
                            if (this.host.player.stats[6] >= this.host.player.getItemValue(this.pendingItem, 9, null)) {
                                if (!Hero.allSlotsFilled()) {
                                    this.host.player.stats[6] -= this.host.player.getItemValue(this.pendingItem, 9, null);
                                    this.host.player.acquireSlot(this.pendingItem, 0);
                                    // A purchase takes the price, adds the item to a free slot and
                                    // passes the id to store.unlockMatching.
                                    this.host.store.unlockMatching(0, this.pendingItem);
                                } else {
                                    this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 8));
                                }
                            } else {
                                this.host.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16], 13));
                            }
                            this.pendingItem = 0;
                            break;
                        // Any other result keeps the prompt open; break outer skips the lines that
                        // close it.
                        default:
                            break outer;
                    }
                    this.subIndex = -1;
                    this.subState = 0;
                    break;
                default:
                    break;
            }
            // The same row-following rule as the equipment grid, with 7 cells per row; selected 20
            // is row 2, below 3, so the offset stays 0.
            this.rowOffset = this.selected / 7 >= 3 ? this.selected / 7 - 3 + 1 : 0;
        }
        this.canvas.clearKeys();
        World.counters[3]++;
    }

    // Draws the item shop: 7-wide grid of items, name, price and gold.
    final void renderList(Graphics g) {
        // Draws nothing until load() has filled digitSprites; it also reads itemIds, so enter()
        // must have run.
        if (this.canvas.digitSprites != null) {
            this.canvas.drawVectorSprite(g, this.canvas.digitSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, -1);
            this.canvas.drawCount(g, this.priceCoords[iconSlot << 1], this.priceCoords[(iconSlot << 1) + 1], this.host.player.getStat(6), 4, 20);
            String[] text = new String[]{""};
            // With the cursor on an empty cell the name stays empty and is not drawn.
            if (this.selected >= 0 && itemIds[this.selected] != 0) {
                this.host.player.getItemValue(itemIds[this.selected], 0, text);
            }
            if (!text[0].equals("")) {
                Main.gameCanvas.drawStyledText(g, this.priceCoords[0], this.priceCoords[1], text[0], 17, 0, this.canvas.colorTable[Indexes.typeIndices[0]], this.canvas.colorTable[Indexes.typeIndices[0]]);
            }
            // Rows of 7, rounded up; 21 ids give 3 rows, which makes the thumb fill the track.
            int total = itemIds.length / 7 + (itemIds.length % 7 == 0 ? 0 : 1);
            drawScrollbar(g, (this.priceCoords[barTopSlot << 1] + this.priceCoords[barBottomSlot << 1]) / 2, this.priceCoords[(barTopSlot << 1) + 1], total, 3, this.selected / 7 + 1, this.priceCoords[(barBottomSlot << 1) + 1] - this.priceCoords[(barTopSlot << 1) + 1]);
            // The price shows only for a filled cell inside the list.
            if (this.selected < itemIds.length && itemIds[this.selected] > 0) {
                this.canvas.drawCount(g, this.priceCoords[priceSlot << 1], this.priceCoords[(priceSlot << 1) + 1], this.host.player.getItemValue(itemIds[this.selected], 9, null), 4, 20);
            }
            // Cell size is the size of frame 22 of set 16 plus a 1 px gap.
            int cellW = this.host.canvas.getSpriteWidth(this.canvas.digitSprites, 16, 22) + 1;
            int cellH = this.host.canvas.getSpriteHeight(this.canvas.digitSprites, 16, 22) + 1;
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 7; c++) {
                    // The cell index moves with rowOffset like the equipment grid, so row r shows
                    // ids from row r + rowOffset.
                    int base = c + 7 * (r + this.rowOffset);
                    if (this.selected == base) {
                        drawCursor(g, this.priceCoords[gridOriginSlot << 1] + c * cellW, this.priceCoords[(gridOriginSlot << 1) + 1] + cellH * r);
                    }
                    if (base < itemIds.length && itemIds[base] > 0) {
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, this.priceCoords[gridOriginSlot << 1] + c * cellW, this.priceCoords[(gridOriginSlot << 1) + 1] + cellH * r, 16, this.host.player.getItemValue(itemIds[base], 2, null) - 1);
                    }
                }
            }
            if (this.canvas.hudSprites.size() > 0) {
                int frameCount = ((short[]) this.canvas.hudSprites.elementAt(1)).length;
                this.canvas.drawVectorSprite(g, this.canvas.hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, World.counters[3] / 2 % frameCount, -1);
            }
            // The tooltip box is drawn from the text that setTooltip prepared on entry or when the
            // cursor moved.
            if (tooltip != null) {
                this.canvas.drawScrollList(g, this.priceCoords[boxLeftSlot << 1], this.priceCoords[(boxLeftSlot << 1) + 1], this.priceCoords[boxRightSlot << 1] - this.priceCoords[boxLeftSlot << 1], this.priceCoords[(boxRightSlot << 1) + 1] - this.priceCoords[(boxLeftSlot << 1) + 1], tooltip, 0);
            }
            // The buy prompt draws on top of the grid while subIndex is set.
            if (this.subIndex != -1) {
                drawDialog(g, -1, -1, this.menuItems, 0);
            }
        }
    }

    /**
     * Switches the screen that gets the keys; each switch resets the column focus and the page,
     * and records stat 2 for the restore that happens when equipment is left.
     */
    private void setMode(int mode) {
        this.mode = mode;
        this.inGrid = true;
        this.pageIndex = 0;
        this.savedHp = this.host.player.getStat(2);
        // Mode 0 has no highlighted row (-1); every other mode starts on row 0.
        if (this.mode == 0) {
            this.selected = -1;
        } else {
            this.selected = 0;
            if (this.mode == 4) {
                // Center the map preview on the current position marker,
                // without scrolling past the map's edges.
                this.selected = this.host.player.tierWeights[0];
                // Centers the preview on the position marker, whose offset comes from the same
                // flag match that render() uses.
                for (int i = 0; i < GameCanvas.flagTable[this.host.mapPosition >> 16].length; i++) {
                    if (GameCanvas.flagTable[this.host.mapPosition >> 16][i] == this.host.accessVar(2, 0, false)) {
                        short[] bounds = new short[4];
                        this.canvas.computeBounds((this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.arrowCoords[0]) / 2, (this.arrowCoords[(ForgeScreen.arrowEndSlot << 1) + 1] + this.arrowCoords[1]) / 2, this.canvas.markerSprites, this.host.mapPosition >> 16, bounds, -1);
                        if (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] - this.arrowCoords[0] < bounds[2] - bounds[0]) {
                            // A marker left of the map center scrolls right by the distance to the
                            // center; for example bounds 0..300 with the marker at 80 gives
                            // scrollX 70.
                            if (this.optionCoords[this.host.mapPosition >> 16][i << 1] < (bounds[2] + bounds[0]) / 2) {
                                this.scrollX = (bounds[2] + bounds[0]) / 2 - this.optionCoords[this.host.mapPosition >> 16][i << 1];
                                // That shift is clamped using the preview's left edge: with
                                // arrowCoords[0] at 20, 20 + 70 is past bound 0, so scrollX
                                // becomes 20.
                                if (this.arrowCoords[0] + this.scrollX > bounds[0]) {
                                    this.scrollX = this.arrowCoords[0] - bounds[0];
                                }
                                break;
                            }
                            this.scrollX = (bounds[2] + bounds[0]) / 2 - this.optionCoords[this.host.mapPosition >> 16][i << 1];
                            // A marker right of the center gets the same shift, clamped using the
                            // preview's right edge and the map's right bound.
                            if (this.arrowCoords[ForgeScreen.arrowEndSlot << 1] + this.scrollX >= bounds[2]) {
                                this.scrollX = this.arrowCoords[ForgeScreen.arrowEndSlot << 1] - bounds[2];
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Restarts the animation counter so each screen's animations begin at frame 0.
        World.counters[3] = 0;
        // While a shop list exists, the first item's description opens with the width between the
        // x values of priceCoords pairs 5 and 4, minus 4.
        if (itemIds != null) {
            this.canvas.openItem(itemIds[0], 0, this.priceCoords[10] - this.priceCoords[8] - 4);
        }
    }
}
