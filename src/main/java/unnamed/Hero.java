/*
 * Models the hero unit. It keeps static inventory arrays: a 21-row bag plus reserve, trinket and
 * potion rows. It also keeps a stats array whose changes cascade through setOrAddStat, and it runs
 * a per-call state machine. initHero builds stats and slots from data tables and must run before
 * play. update() handles death, orb effects, regeneration and potion cooldowns. update(int)
 * advances animation frames, acts on the stage in bytes[9], and turns keys into attacks, potion
 * casts, trinket use, turning, walking and double-tap dashes. Stopwatches 0 to 3 time potion
 * cooldowns for both update() and paintHud, and save and load must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.Actor;
import app.game.GameCanvas;
import app.game.World;

/**
 * 英雄单位：属性、物品栏、按键操作与界面绘制。
 */
public final class Hero extends Unit {

    /**
     * Cached from world.canvas; supplies data tables, sprites, key state and messages.
     */
    private GameCanvas canvas;
    /**
     * Indices 0 to 3 give the potion row used by keys 1, 3, 7 and 9. Indices 4 to 6 give the
     * trinket row for keys 10, 0 and 11, and -1 there disables that key.
     */
    private static int[] slotMap = {0, 1, 2, 3, 0, 1, 2};//默认映射
    /**
     * Fixed row count of the bag arrays. slotCount is the usable prefix that bag searches and
     * compaction iterate, while save and load cover every row of slots.
     */
    private static int slotLimit = 21;//背包大小
    public static int slotCount = slotLimit;//实际可用的格子数

    /**
     * 英雄的物品栏：背包、预留槽、饰品槽、药水栏。
     */
    public static short[][] slots, reserveSlots, trinketSlots, potionSlots;
    static {
        // A bag row counts as empty by id 0 in allSlotsFilled and findOrAddSlot, but by count 0 in
        // compactSlots.
        slots = new short[slotLimit][3];                            // 背包格子：0是物品ID(0代表空)，1是数量，2是物品的等级
        // Reserve rows are {item id, ring}: the second entry is passed as the ring to
        // applyItemBonus and is swapped with a bag row's entry 2.
        reserveSlots = new short[3][2];                        // 3格预留槽
        // Trinket and potion rows are {item id, count}; acquireSlot raises the count of the row
        // whose id matches.
        trinketSlots = new short[3][2];                        // 3格饰品槽
        potionSlots = new short[4][2];                        // 4格药水栏
    }
    /**
     * Indexed like potionSlots. It is set when a potion cast starts and cleared by update() once
     * that slot's stopwatch passes its cooldown.
     */
    private boolean[] onCooldown = new boolean[4];//是否在冷却中
    /**
     * update() sets this to 2 when a cooldown ends. paintHud draws the ready frame and decrements
     * it once per paint until 0, and a new cast zeroes it.
     */
    private byte[] cooldownFlash = new byte[4];//冷却结束后闪烁的剩余帧数

    /**
     * Index 5 is added to stat 19 every 15 ticks, and index 6 is a percent bonus on stat 1 in
     * getStat. Indices 0, 1 and 5 are taken back out of stats before load.
     */
    public int[] stats2 = new int[7];//英雄的额外战斗属性
    /**
     * Set by the level-up branch of setOrAddStat and cleared by initHero.
     */
    public boolean needsRefresh = false;//升级后置为true
    /**
     * Receives the stopwatch-12 phase that save wrote, that is, elapsed modulo maxTimer.
     */
    public int savedTick = 0;//读档时读出的计时器值

    /**
     * Period of stopwatch 12: update() restarts it when elapsed reaches this value, and save
     * stores only the remainder.
     */
    private static long maxTimer = 10000;//计时器12的周期
    /**
     * selectedSlot holds the last tapped direction code (4 to 7) so that a second tap of the same
     * code dashes. idleCount counts input calls since the last tap and clears the selection once
     * it reaches 4.
     */
    private int selectedSlot = -1, idleCount = 0;//选中的方向，如果多次无操作，就取消选择。
    /**
     * Number of calls a direction key has been held; above 4 the held direction is stored in
     * selectedSlot.
     */
    private int comboCount = 0;
    /**
     * target is the unit whose health bar paintHud shows. paintHud decrements effectTimer each
     * time and drops the target when the timer passes 0.
     */
    Unit target = null; int effectTimer = 0;//目标及其信息的显示持续时间

    /**
     * kind 0 makes update(int) take the branches that queue an interaction when walking into
     * another unit and that recentre the camera during a dash, instead of handing control to
     * decideAction.
     */
    public Hero(World world) {
        super(world, 0, 0);
        kind = 0;
        canvas = world.canvas;
    }

    /**
     * Rebuilds the hero from data row type. It loads dataset 0 into canvas.pages to read per-type
     * attributes, then later loads dataset 4 into tileTable and empties pages, so every attribute
     * read must sit between those two loads. potionSlots is not reallocated; its ids and counts
     * are written over.
     */
    public final void initHero(int type) {
        slots = new short[slotLimit][3];
        slotCount = slotCount;
        reserveSlots = new short[3][2];
        trinketSlots = new short[3][2];

        stats2 = new int[7];
        //清空仓库
        world.store.reset();

        canvas.loadDataSet(0, canvas.pages);
        canvas.pages.elementAt(1);
        // Fresh 24-entry stats. Every later step adds into it through setOrAddStat so the clamps
        // and cascades apply.
        stats = new int[24];

        // Attributes 11 to 13 go into stats 11 to 13 first because the level branch (stat 7) adds
        // them to stats 0, 1 and 8 for each level gained. Setting the level before them would grow
        // nothing.
        for (int i=3+8; i<3+8+3; ++i)
            setOrAddStat(GameCanvas.readTileAttr(canvas.pages, type, i, 0, null, false), i, false);

        //药水和饰品
        Vector list = findUnitsByFaction(4);
        for(int i=0; i< list.size(); ++i)
            potionSlots[i][0] = ((Integer) list.elementAt(i)).shortValue();
        list = findUnitsByFaction(5);
        for(int i=0; i< list.size(); ++i)
            trinketSlots[i][0] = ((Integer)list.elementAt(i)).shortValue();
        list.removeAllElements();

        //药水的数量
        for (int i=14; i<=17; ++i) {
            // Attributes 14 to 17 are the starting counts of the four potion rows.
            potionSlots[i - 14][1]=(short)GameCanvas.readTileAttr(canvas.pages, type, i, 0, null, false);
        }
        //基础属性
        for (int i=0; i<=7; ++i) {
            // Attribute 2 is written to the cap (stat 8) before stat 2 because stat 2 is clamped
            // to stat 8 on every change. With attribute 2 = 100, stat 8 becomes 100 and stat 2
            // then stays 100 instead of clamping to 0. Attribute 7 sets the level last, which
            // applies growth and refills stats 2 and 19.
            if (i == 2)
                setOrAddStat(GameCanvas.readTileAttr(canvas.pages, type, i, 0, null, false), 8, false);
            setOrAddStat(GameCanvas.readTileAttr(canvas.pages, type, i, 0, null, false), i, false);
        }
        // Stat 9 holds the points needed to leave the current level; at level 3 that is
        // (3+2)*(3+2)*2 = 50.
        stats[9] = upgradeCost(stats[7]);

        //预留3个
        for (int i=8; i<11; ++i) {
            // Attributes 8 to 10 give the equipped reserve items. Their ring entry is still 0 from
            // the fresh array, so their bonuses are scaled by world.thresholds[0].
            reserveSlots[i - 8][0] = (short)GameCanvas.readTileAttr(canvas.pages, type, i, 0, null, false);
            applyItemBonus(reserveSlots[i - 8][0], reserveSlots[i - 8][1], false);
        }

        // tileTable must be loaded for update() and paintHud, which read each potion slot's
        // cooldown length from attribute 3.
        canvas.loadDataSet(4, canvas.tileTable);
        canvas.pages.removeAllElements();

        for (int i=0; i<stats2.length; ++i) stats2[i] = 0;
        needsRefresh = false;

        animStep=0;

        // attrs[7] holds the last damage taken (see attack). setState re-derives the animation
        // from the stored direction and stage. restartTimers zeroes stopwatches 0 to 17, so
        // cooldowns and the stopwatch-12 cycle start over.
        attrs[7] = attrs[8] = 0;
        setState(bytes[8],bytes[9]);
        restartTimers();
    }

    /**
     * Restarts the hero from data row 0.
     */
    public final void restart() {
        initHero(0);
    }

    /**
     * Rebuilds world.sortedUnits after dropping all projectiles: the player goes first, then every
     * unit in world.units in its stored order.
     */
    public final void resetWorld() {
        world.projectiles.removeAllElements();
        world.sortedUnits.removeAllElements();
        world.addUnit(world.player);
        for (int i=0; i<world.units.size(); ++i)
            world.addUnit((Unit) world.units.elementAt(i));
    }


    public final void update() {

        if (getStat(2) <=0) {
            if (canvas.choice == 0) {
                try {Thread.sleep(100+100);} catch (InterruptedException ex) {ex.printStackTrace();}
                canvas.clearKeys();
                canvas.showMessage(GameCanvas.lineAt(GameCanvas.texts[4],15), null, 1, 16);
                return;
            } else {//重生
                canvas.clearKeys();
                world.restart();
                return;
            }
        }

        // Each orb is {screen y, frame, frame set}, and an orb is removed once its frame reaches
        // the length of frames[set]. Iterating backwards lets removeElementAt drop an orb without
        // skipping the next one.
        if (showOrbs) {
            for (int idx=orbs.size()-1; idx >= 0; --idx) {
                int[] orb = (int[])orbs.elementAt(idx);
                ++orb[1];
                if (orb[1] >= frames[orb[2]].length)
                    orbs.removeElementAt(idx);
            }
            // Every second frame adds three orbs, one per vertical band: y = screenHeight/4*idx +
            // screenHeight/6 + World.randomInt(screenHeight/4). With screenHeight 320 the bands
            // start at 53, 133 and 213 plus the random offset; the frame set is 15 +
            // World.randomInt(3).
            if (canvas.frameCount%2 == 0)
                for (int idx=0; idx < 3; ++idx)
                    orbs.addElement(new int[]{(int)(GameCanvas.screenHeight/4*idx+GameCanvas.screenHeight/6+World.randomInt(GameCanvas.screenHeight/4)), 0, 15+World.randomInt(3)});
        }

        // Regeneration adds stats2[5] to stat 19 whenever World.counters[0] is a multiple of 15.
        // setOrAddStat keeps stat 19 between 0 and stat 18.
        if (this.stats2[5] > 0) {
            if (World.counters[0] % 15 == 0) {
                setOrAddStat(this.stats2[5], 19, false);
            }
        }

        // A cooldown ends when the slot's stopwatch exceeds attribute 3 of that row in tileTable
        // times 1000; a value of 5 gives 5000 stopwatch units. The flash counter is then set to 2
        // for paintHud.
        for (int idx=0; idx < 4; ++idx) {
            if (this.onCooldown[idx]) {
                if (Stopwatches.elapsed(idx) > (GameCanvas.readTileAttr(world.canvas.tileTable,idx,3,0,null,false))*1000) {
                    this.onCooldown[idx] = false;
                    this.cooldownFlash[idx] = 2;
                }
            }
        }

        // Keeps stopwatch 12 cycling with period maxTimer.
        if (Stopwatches.elapsed(12) >= maxTimer) {
            Stopwatches.restart(12);
        }
    }

    public final void load(DataInputStream in) throws IOException {
        // The stats2 bonuses come out of stats before stats2 is replaced. Stat 22 doubles into
        // stat 0, so -stats2[5] there removes 2*stats2[5] from stat 0, while stats2[0] and
        // stats2[1] come straight off stats 0 and 1. Zeroing them afterwards keeps a repeated call
        // from subtracting twice.
        setOrAddStat(-stats2[5], 22, false);
        setOrAddStat(-stats2[0], 0, false);
        setOrAddStat(-stats2[1], 1, false);
        stats2[5] = stats2[0] = stats2[1] = 0;

        // Fields are read in exactly the order save writes them: Unit state, store, slotCount, bag
        // rows, reserve rows, potion rows, trinket rows, stats2, tierWeights, then the
        // stopwatch-12 phase. A change to either method must be mirrored in the other.
        super.load(in);

        world.store.load(in);
        slotCount = in.readInt();

        for (int idx=0; idx < slots.length; ++idx) slots[idx] = ((short[])GameCanvas.readArray(in,0,2));
        for (int idx=0; idx < reserveSlots.length; ++idx) reserveSlots[idx] = ((short[])GameCanvas.readArray(in,0,2));
        for (int idx=0; idx < potionSlots.length; ++idx) potionSlots[idx] = ((short[])GameCanvas.readArray(in,0,2));
        for (int idx=0; idx < trinketSlots.length; ++idx) trinketSlots[idx] = ((short[])GameCanvas.readArray(in,0,2));

        stats2 = ((int[])GameCanvas.readArray(in,0,1));

        tierWeights = ((int[])GameCanvas.readArray(in,0,1));

        savedTick = in.readInt();
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        world.store.save(out);
        out.writeInt(slotCount);
        for (int idx=0; idx < slots.length; ++idx)
            GameCanvas.writeArray(out,slots[idx],2);
        for (int idx=0; idx < reserveSlots.length; ++idx)
            GameCanvas.writeArray(out, reserveSlots[idx], 2);
        for (int idx=0; idx < potionSlots.length; ++idx)
            GameCanvas.writeArray(out,potionSlots[idx],2);
        for (int idx=0; idx < trinketSlots.length; ++idx)
            GameCanvas.writeArray(out,trinketSlots[idx],2);

        GameCanvas.writeArray(out, stats2, 1);

        GameCanvas.writeArray(out, tierWeights, 1);

        // Stores only the position within the maxTimer cycle; elapsed 23500 with period 10000
        // saves 3500, which load reads into savedTick.
        out.writeInt((int)(Stopwatches.elapsed(12) % maxTimer));
    }

    public final void setLevel(int newLevel) {
        // Writes the level byte directly; unlike stat 7 it applies no growth or refill.
        bytes[5] = ((byte)newLevel);
    }

    public final int getStat(int index) {
        int result;
        switch (index) {
            case 1:
                // Index 1 is scaled by the percent bonus in stats2[6] with integer division:
                // stats[1] = 40 and stats2[6] = 25 give 40*125/100 = 50. Every other index returns
                // the stored value.
                result = this.stats[index] * (100 + this.stats2[6]) / 100;
                break;
            case 3:
            case 4:
            case 26:
                result = this.stats[index];
                break;
            default:
                result = this.stats[index];
                break;
        }
        return result;
    }

    public final void addStat(int value, int index) {
        // Relative change, equivalent to setOrAddStat with isAbsolute false.
        setOrAddStat(value, index, false);
    }

    /**
     * Sets or adds stats[index], then enforces the rules tied to that index. Health (2) stays
     * between 0 and its cap (8), and stat 19 stays between 0 and stat 18. Points in stat 20 buy
     * levels, stats 21 to 24 fan out into other stats, and stat 7 applies level growth. These
     * follow-on changes go through recursive calls so their own rules also run.
     */
    public final void setOrAddStat(int value, int index, boolean isAbsolute) {
        if (isAbsolute)
            stats[index] = value;
        else
            stats[index] += value;

        switch (index) {
            case 2:
            case 8:
                // Changing the cap (8) re-clamps health as well, so removing a cap bonus can lower
                // current health.
                if (this.stats[2] > this.stats[8]) {
                    this.stats[2] = this.stats[8];
                } else if (this.stats[2] < 0) {
                    this.stats[2] = 0;
                }
                break;
            case 18:
            case 19:
                if (this.stats[19] > this.stats[18]) {
                    this.stats[19] = this.stats[18];
                } else if (this.stats[19] < 0) {
                    this.stats[19] = 0;
                }
                break;
            case 20:
                // Spends stat 20 on levels while the level is below 99 and enough points remain.
                // At level 1 with 30 points the cost is 18, leaving 12, which is short of the
                // level-2 cost of 32, so one level is gained through the stat 7 branch.
                while (this.stats[7] < 99) {
                    if (this.stats[20] <= 0) {
                        break;
                    }
                    if (this.stats[20] < upgradeCost(this.stats[7])) {
                        break;
                    }

                    this.stats[20] -= upgradeCost(this.stats[7]);
                    setOrAddStat(1, 7, false);
                }
                break;
            case 21:
                // Each point here adds 8 (value << 3) to both the cap and current health.
                setOrAddStat(value << 3, 8, false);
                setOrAddStat(value << 3, 2, false);
                break;
            case 22:
                // Each point adds 2 to stat 0.
                setOrAddStat(value << 1, 0, false);
                break;
            case 23:
                // Each point adds 10 to stat 3 and 1 to stat 1.
                setOrAddStat(value * 10, 3, false);
                setOrAddStat(value, 1, false);
                break;
            case 24:
                // Each point adds 5 to stats 18 and 19 and 1 to stat 32.
                setOrAddStat(value * 5, 18, false);
                setOrAddStat(value * 5, 19, false);
                setOrAddStat(value, 32, false);
                break;
            case 7:
                //升级：每升一级增加基础属性
                int levelsGained = stats[index] - value > 0 ? value : value - 1;
                // Levels stop at 99 and the excess is not counted: from 97, adding 5 stores 99 and
                // applies 2 level-ups.
                if (stats[7] > 99) {
                    levelsGained -= stats[7] - 99;
                    stats[7] = 99;
                }
                world.store.unlock(0, 0, false);
                stats[9] = upgradeCost(stats[7]);
                // Each gained level adds the growth values in stats 11, 12 and 13 to stats 0, 1
                // and 8.
                for (int i = 0; i < levelsGained; ++i) {
                    setOrAddStat(stats[11], 0, false);
                    setOrAddStat(stats[12], 1, false);
                    setOrAddStat(stats[13], 8, false);
                }

                // A level change refills health and stat 19 to their caps, after the cap growth
                // above.
                stats[2] = stats[8];
                stats[19] = stats[18];

                needsRefresh = true;
                break;
        }
    }

    private static int upgradeCost(int level) {
        // Points needed to leave a level are 2*(level+2)^2, so level 0 needs 8, level 1 needs 18
        // and level 10 needs 288.
        return (level + 2) * (level + 2) * 2;
    }

    public final void restartTimers() {
        // Stopwatches 0 to 17 cover the four potion cooldowns (0 to 3) and the stopwatch-12 cycle;
        // restart, resume and pause all act on that same range.
        for (int i=0; i<18; ++i)
            Stopwatches.restart(i);
    }

    public final void resumeTimers() {
        for (int i=0; i<18; ++i)
            Stopwatches.resume(i);
    }

    public final void pauseTimers() {
        for (int i=0; i<18; ++i)
            Stopwatches.pause(i);
    }

    public static boolean allSlotsFilled() {
        // Only the first slotCount rows are checked; with slotCount 0 the result is true.
        for (int i=0; i<slotCount; ++i)
            if (slots[i][0] == 0) return false;
        return true;
    }

    public static void removeSlot(int slot) {
        // Uses up one item from a bag row; -1, the failure value of the slot finders, is ignored.
        // When the count drops to 0 or below, the id and ring are cleared so every check sees the
        // row as empty.
        if (slot == -1) return;
        --slots[slot][1];
        if (slots[slot][1] <= 0) slots[slot][2] = slots[slot][0] = 0;
    }

    public final int acquireSlot(int id, int ring) {

        // Routes an item by its type (attribute 1). Type 4 and 5 items only raise the count of the
        // potion or trinket row with the same id and return that row's index, or -1 if no row
        // matches, so they never enter the bag. Other types go to the bag through findOrAddSlot,
        // and the returned index refers to whichever array was used.
        switch (getItemType(id)) {
            default:
                return findOrAddSlot(id, ring);
            case 4:
                for(int i = 0, k = potionSlots.length; i < k; ++i) {
                    if (id == potionSlots[i][0]) {
                        ++potionSlots[i][1];
                        return i;
                    }
                }
                break;
            case 5:
                for(int i = 0, k = trinketSlots.length; i < k; ++i) {
                    if (id == trinketSlots[i][0]) {
                        ++trinketSlots[i][1];
                        // Gaining a trinket re-arms the one-time low-health warning in
                        // autoUseTrinket.
                        lowHealthWarned = false;//低血警告
                        return i;
                    }
                }
                break;
        }
        return -1;
    }

    private int findOrAddSlot(int id, int ring) {
        // First tries to stack onto a bag row with the same id, of type 5 and holding fewer than
        // 99. Otherwise it takes the first row with id 0 and stores count 1 and the ring. It
        // returns the row index, or -1 when neither exists within slotCount.
        int foundSlot = -1;
        for (int i=0; i<slotCount; ++i) {
            if ((slots[i][0] == id) && (getItemType(slots[i][0]) == 5) && (slots[i][1] < 99)) {
                foundSlot = i;
                break;
            }
        }

        if (foundSlot == -1) {
            for (int i=0; i<slotCount; ++i) {
                if (slots[i][0] == 0) {
                    slots[i][0] = (short)id;
                    slots[i][1] = 1;//1个
                    slots[i][2] = (short) ring;
                    return i;
                }
            }
        }
        else {
            ++slots[foundSlot][1];
            return foundSlot;
        }
        return foundSlot;
    }

    public static void compactSlots() {
        // Moves every non-empty bag row (count not 0) toward the front, keeping their order, and
        // swaps whole rows so id and ring travel with the count. With counts [0,3,0,5], src 0
        // swaps with row 1 to give [3,0,0,5]. src 1 then searches from row 2 and swaps with row 3
        // to give [3,5,0,0], and the next search runs past the end, which stops the loop. dest
        // only moves forward.
        int src = 0, dest = -1;
        while (src < slotCount && dest < slotCount) {
            if (slots[src][1] == 0) {//是空位
                dest=Math.max(dest,src)+1;//从src与dest中较后者的下一格开始找
                while (dest<slotCount && slots[dest][1] == 0) dest++;//找到有物品的
                if (dest<slotCount) {//如果找到了，就交换
                    short[] tmp = slots[dest];
                    slots[dest] = slots[src];
                    slots[src]  = tmp;
                }
            }
            ++src;
        }
    }

    private int getItemType(int itemId) {
        // The item type is attribute 1 of the item's row in iconSprites.
        return GameCanvas.readTileAttr(world.canvas.iconSprites, itemId, 1, 0, null, false);
    }

    public final int getItemValue(int id, int idx, String[] out) {
        // Reads attribute idx of an item; when out is non-null, describeItem takes the text result
        // from out[0].
        return GameCanvas.readTileAttr(world.canvas.iconSprites, id, idx, 0, out, false);
    }

    public final String describeItem(int id, int ring, boolean showName) {
        // Builds item text: the optional name (attribute 0), then attribute 17 after a colon, then
        // a newline. Category 4 items stop there. For other items each positive attribute 3 to 8
        // gets its own line: categories 1 to 3 are labelled from texts[11] with ":", and category
        // 5 from texts[9] with "+" and a trailing "%". Type 0 yields an empty string, and trim
        // drops a trailing newline.
        StringBuffer sb = new StringBuffer();
        int itemType = getItemType(id);
        if (itemType != 0) {
            String[] parts = {""};

            if (showName) {
                getItemValue(id, 0, parts);
                sb.append(parts[0]);
                parts[0] = "";
            }

            getItemValue(id, 17, parts);
            if (!parts[0].equals("")) {
                if (sb.length() != 0) sb.append(":");
                sb.append(parts[0]);
            }

            if (sb.length() != 0) sb.append("\n");

            int category = getItemValue(id, 1, null);
            if (category == 4) {
                return sb.toString().trim();
            }

            int lines = 0;
            for (int i=3; i<=8; ++i) {
                // A base value of 20 with thresholds[ring] 50 shows as 20*150/100 = 30. Values
                // that scale to 0 or less are left out.
                int stat = getItemValue(id, i, null) * (100 + world.thresholds[ring]) / 100;
                if (stat > 0) {

                    if (lines > 0) sb.append("\n");
                    ++lines;

                    switch (category) {
                        case 1:
                        case 2:
                        case 3:
                            sb.append(GameCanvas.lineAt(GameCanvas.texts[11],i)); sb.append(":");
                            break;
                        case 5:
                            sb.append(GameCanvas.lineAt(GameCanvas.texts[9],i)); sb.append("+");
                    }
                    sb.append(stat);
                    if (category == 5) sb.append("%");
                }
            }
        }
        return sb.toString().trim();
    }

    public final boolean useTrinket(int slot) {
        if (trinketSlots[slot][1] <= 0) {
            this.world.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16],3));
            return false;
        }
        --(trinketSlots[slot][1]);
        this.setOrAddStat(getItemValue(trinketSlots[slot][0], 5, null) * this.getStat(8) / 100, 2, false);
        return true;
    }

    //加/减物品的状态
    public final void applyItemBonus(int id, int ring, boolean isRemoval) {
        // Ids 0 or below are ignored. Item attributes 3 to 8 map to stats 0, 1, 8, 3, 4 and 5, so
        // attribute 5 raises the cap rather than current health. Each amount is scaled by
        // world.thresholds[ring] percent. Removal subtracts an amount computed the same way, which
        // equals what was added only while thresholds[ring] is unchanged.
        if (id <= 0) return;

        if (isRemoval) {
            for (int idx=0; idx <= 5; idx++) {
                if (idx != 2)
                    setOrAddStat(-getItemValue(id, idx + 3, null) * (100 + world.thresholds[ring]) / 100, idx, false);
                else
                    setOrAddStat(-getItemValue(id, idx + 3, null) * (100 + world.thresholds[ring]) / 100, 8, false);
            }
        } else {
            for (int idx=0; idx <= 5; idx++) {
                if (idx != 2)
                    setOrAddStat(getItemValue(id, idx + 3, null) * (100 + world.thresholds[ring]) / 100, idx, false);
                else
                    setOrAddStat(getItemValue(id, idx + 3, null) * (100 + world.thresholds[ring]) / 100, 8, false);
            }
        }
    }

    public final void unequipSlot(int slot) {
        // Removes the reserve item's bonuses, returns it to the bag with count 1 at the row
        // findOrAddSlot chooses, then clears the reserve row.
        applyItemBonus(reserveSlots[slot][0], reserveSlots[slot][1],true);

        int pos = findOrAddSlot(reserveSlots[slot][0], reserveSlots[slot][1]);
        if (pos != -1) slots[pos][1] = 1;
        reserveSlots[slot][0] = 0;
        reserveSlots[slot][1] = 0;
    }

    public final void swapSlot(int rank, int toSlot) {
        // Exchanges reserve row rank with bag row toSlot, doing nothing when toSlot is outside
        // 0..slotCount-1. The reserve item's bonuses are removed and the bag item's applied with
        // its own ring, then ids and rings are swapped. The bag row's count becomes 1, or 0 when
        // the reserve row was empty, so the bag row then reads as empty.
        if ((toSlot < 0) || (toSlot >= slotCount)) return;

        applyItemBonus(reserveSlots[rank][0], reserveSlots[rank][1], true);
        applyItemBonus(slots[toSlot][0], slots[toSlot][2],false);

        if (reserveSlots[rank][0] == 0) slots[toSlot][1] = 0;
        else slots[toSlot][1] = 1;

        short swapped = slots[toSlot][0];
        slots[toSlot][0] = reserveSlots[rank][0];
        reserveSlots[rank][0] = swapped;

        swapped = slots[toSlot][2];
        slots[toSlot][2] = reserveSlots[rank][1];
        reserveSlots[rank][1] = swapped;
    }

    public final void paintHud(Graphics g) {
        // Nothing is drawn until the hero has animation frames.
        if (null == frames) return;

        // Sprite group 19 holds the HUD frame: all but its last two frames are drawn, and
        // drawStatBars receives sz - 2 as the frame count.
        int sz = canvas.getSpriteFrameCount(canvas.digitSprites, 5 + 11 + 3);

        for (int i=0; i<sz - 2; ++i)
            canvas.drawVectorSprite(g, canvas.digitSprites, 0, 0, 5 + 11 + 3, i);

        world.menu.drawStatBars(g, canvas.digitSprites, 5 + 11 + 3, 0, 0, sz - 2, false);

        canvas.drawVectorSprite(g, canvas.digitSprites, 0, GameCanvas.screenHeight, 5+3, -1);

        short stWidth = canvas.getSpriteWidth(canvas.digitSprites, 5 + 6, 0);
        short stHeight = canvas.getSpriteHeight(canvas.digitSprites, 5 + 6, 0);

        for (int idx=0; idx < 4; ++idx) {//药水数量及冷却遮罩
            // world.menu.titleCoords holds one x,y pair per icon at 2*idx and 2*idx+1. Counts are
            // offset to the icon centre and shifted by half the screen size.
            canvas.drawCount(g, world.menu.titleCoords[idx << 1] + stWidth / 2 - GameCanvas.screenWidth / 2, world.menu.titleCoords[(idx << 1) + 1] + stHeight / 2 - 5 - GameCanvas.screenHeight / 2, potionSlots[idx][1], 5+3, 53);

            short[] clip = new short[4];

            if (this.onCooldown[idx]) {//冷却遮罩
                world.canvas.computeFrameBounds(world.menu.titleCoords[idx << 1] - GameCanvas.screenWidth / 2, world.menu.titleCoords[(idx << 1) + 1] - GameCanvas.screenHeight / 2, canvas.digitSprites, 5 + 6, clip, 0);
                // The mask's clip top moves down in proportion to elapsed time over the cooldown
                // length: a 30-pixel icon halfway through a 5-second cooldown (2500 of 5000) moves
                // it by 15.
                clip[1] += stHeight * Stopwatches.elapsed(idx)/(GameCanvas.readTileAttr(world.canvas.tileTable,idx,3,0,null,false)*1000);
                canvas.drawVectorSprite(g, canvas.digitSprites, world.menu.titleCoords[idx << 1] - GameCanvas.screenWidth / 2, world.menu.titleCoords[(idx << 1) + 1] - GameCanvas.screenHeight / 2, 5+6, idx, clip);
            } else if (this.cooldownFlash[idx] > 0) {
                --this.cooldownFlash[idx];
                // Frame idx + 4 is the ready flash, drawn while cooldownFlash counts down.
                canvas.drawVectorSprite(g, canvas.digitSprites, world.menu.titleCoords[idx << 1] - GameCanvas.screenWidth / 2, world.menu.titleCoords[(idx << 1) + 1] - GameCanvas.screenHeight / 2, 5+6, idx + 4);
            }
        }

        // Pairs 4 to 6 of titleCoords place the three trinket counts.
        for (int idx=4; idx < 4 + trinketSlots.length; ++idx)//饰品数量
            canvas.drawCount(g, world.menu.titleCoords[idx << 1] + stWidth / 2 - GameCanvas.screenWidth / 2, world.menu.titleCoords[(idx << 1) + 1] + stHeight / 2 - 5 - GameCanvas.screenHeight / 2, trinketSlots[idx - 4][1], 5+3, 53);

        if (this.target != null) {

            // A target that is not casting gets its bar at the top right; a casting one gets it at
            // the bottom left.
            if (!this.target.isCasting()) {

                sz = canvas.getSpriteFrameCount(canvas.digitSprites, 5 + 13 + 6);
                for (int idx=0; idx < sz - 1; ++idx) {
                    canvas.drawVectorSprite(g, canvas.digitSprites, GameCanvas.screenWidth, 0, 5 + 13 + 6, idx);
                }

                stWidth = world.canvas.getSpriteWidth(canvas.digitSprites, 5 + 13 + 6, sz - 1);
                stHeight = world.canvas.getSpriteHeight(canvas.digitSprites, 5 + 13 + 6, sz - 1);

                short[] clip = new short[4];
                world.canvas.computeFrameBounds(GameCanvas.screenWidth, 0, canvas.digitSprites, 5 + 13 + 6, clip, sz - 1);

                // The bar's right clip edge is its width times the target's stat 2 over stat 16: a
                // 60-pixel bar at 30 of 120 shows 15 pixels.
                clip[2] = (short)(stWidth * this.target.stats[2] / this.target.stats[16] + clip[0]);
                canvas.drawVectorSprite(g, canvas.digitSprites, GameCanvas.screenWidth, 0, 5 + 13 + 6, sz - 1, clip);

                // The icon frame is bits 16 to 23 of the target's animInfo minus 1.
                canvas.drawVectorSprite(g, canvas.digitSprites, GameCanvas.screenWidth, 0, 5 + 13 + 7, ((this.target.animInfo >> 16 & 0xFF) - 1));
            }
            else {
                canvas.drawVectorSprite(g, canvas.digitSprites, 0, GameCanvas.screenHeight, 5 + 13 + 8, -1);

                stWidth = world.canvas.getSpriteWidth(canvas.digitSprites, 5 + 13 + 9, -1);
                stHeight = world.canvas.getSpriteHeight(canvas.digitSprites, 5 + 13 + 9, -1);

                short[] clip = new short[4];
                world.canvas.computeFrameBounds(0, GameCanvas.screenHeight, canvas.digitSprites, 5 + 13 + 9, clip, -1);

                clip[2] = (short)(stWidth * this.target.stats[2] / this.target.stats[16] + clip[0]);
                canvas.drawVectorSprite(g, canvas.digitSprites, 0, GameCanvas.screenHeight, 5 + 13 + 9, -1, clip);

                canvas.drawVectorSprite(g, canvas.digitSprites, 0, GameCanvas.screenHeight, 5 + 13 + 10, (this.target.animInfo >> 16 & 0xFF) - 1);
            }

            // Post-decrement: the target is dropped on the paint where effectTimer was 0, leaving
            // the timer at -1.
            if (this.effectTimer-- == 0) target=null;
        }
    }

    public final void setState(int dir, int stage) {
        // Restarts the frame timer (attrs[3]) and frame index (attrs[9]), picks the animation in
        // attrs[5] and recomputes the hit box for frame 0. A direction above 3 is replaced by a
        // random one. Without frames attrs[5] becomes -1, which isDead reports as dead.
        if (dir > 3) dir = World.randomInt(4);//随机

        attrs[3] = 0;
        updateFacing(dir);

        bytes[8] = ((byte)dir);
        bytes[9] = ((byte)stage);

        if (null == frames) {
            attrs[5] = -1;
            return;
        }


        // Attacks cycle through four animations: stage 4 with attackStreak 5 uses animation 4 + 5
        // % 4 = 5.
        if (bytes[9] == 4) attrs[5] = (short)((bytes[9] + attackStreak % 4));
        else attrs[5] = (short)bytes[9];

        // Stage 2 starts the hit effect at index 0, taking its length from the layer set of
        // getAnimSet; every other stage sets it to -1.
        if (stage == 2) {//受到攻击时显示效果
            effectIndex = 0;
            int animSet = getAnimSet();//动画集ID
            effectCount = ((byte)GameCanvas.getSpriteLength(world.canvas.layerSets[animSet]));
        } else effectIndex = -1;

        attrs[9] = 0;
        computeHitBox(attrs[5], attrs[9]);
    }

    /**
     * Written by save and restored by load.
     */
    public int[]   tierWeights = {0,1,2,3,4};
    /**
     * Set by update(int) on the call where the animation returns to frame 0; most stage
     * transitions wait for it.
     */
    public boolean frameWrapped = false;//动画播放完一轮

    /**
     * attackStreak picks the attack animation in setState. streakTimer counts calls outside the
     * attack stage and resets both after three frame delays.
     */
    private int attackStreak = 0, streakTimer=0;//连续攻击数，距离上次攻击的时间
    /**
     * Turned on by casting stages 11 and 12; update() then ages and spawns orbs.
     */
    public boolean showOrbs=false;
    public int animStep=0;
    /**
     * Rows of {screen y, frame, frame set}, drawn by paintOrbs at screen-centre x.
     */
    private Vector orbs=new Vector();//光球列表


    public final boolean update(int dir) {
        // Advances animation and icon frames, acts on the stage in bytes[9], and reads keys while
        // idle or walking (stage 0 or 1). It returns true only on early exits after walking or
        // dashing into another unit; otherwise it returns false. attrs[3] is incremented at the
        // end, and that count drives the frame timing.
        int currentKind = kind;

        boolean retval = false;
        frameWrapped = false;

        if ((this.attrs[5] >= 0) && (null != frames)) {

            int frameDelay = getFrameDelay();
            // Frames advance on every call when the delay is under 2, otherwise when attrs[3] is a
            // multiple of it. Because attrs[3] is reset to 0 here and incremented once per call, a
            // delay of 3 advances on every third call.
            if ((frameDelay<2) || this.attrs[3] % frameDelay == 0) {
                this.attrs[3] = 0;//重置计时器，准备播放下一帧
                int frameCount = frames[this.attrs[5]].length;//帧数

                if (this.attrs[9] + 1 < frameCount) ++this.attrs[9];
                else {
                    this.attrs[9] = 0;
                    frameWrapped = true;
                }

                computeHitBox(this.attrs[5], this.attrs[9]);
                // Flags 1 and 4 of dirtyFlags are raised on each frame change; movement below
                // raises 2 and 4 (value 6).
                this.world.dirtyFlags |= 5;

                retval = true;
            }

            // While an icon animation plays, each of its frames calls attackTarget with stat 0
            // against targetId. Its delay is the low four bits of timer times speedScale, and the
            // icon is dropped after its last frame.
            int iconDelay = (timer & 0xF) * speedScale;
            if ((null != this.icon) && ((iconDelay<2) || (this.attrs[4] % iconDelay == 0))) {
                attackTarget(true, getStat(0), targetId);
                this.attrs[4] = 0;

                int iconFrameCount = this.icon.length;
                if (bytes[17] + 1 < iconFrameCount) this.bytes[17] = ((byte)(bytes[17] + 1));
                else {
                    this.icon = null;
                    this.bytes[17] = 0;
                }
                world.dirtyFlags |= 5;
            }

            // Outside the attack stage streakTimer grows each call. After frameDelay*3 calls (6
            // with a delay of 2) the streak restarts, so the next attack uses animation 4 again.
            if (bytes[9] != 4) {
                ++this.streakTimer;
                if (this.streakTimer >= frameDelay * 3) {
                    streakTimer = attackStreak = 0;
                }
            }

        }

        // Stage 14 waits out bytes[4] and then idles; 3 resets after the death animation; 0 counts
        // bytes[4] down; 1 walks; 8 dashes; 11 and 12 cast. Stage 2 and every unlisted stage wait
        // for the animation to finish and then call decideAction.
        switch (bytes[9]) {
            case 14:
                if (bytes[4] > 0)
                    --bytes[4];
                else {
                    setState(bytes[8], 0);
                }
                break;
            case 3:
                if (frameWrapped) reset();
                break;
            default:
                // In unlisted stages each frame advance with a non-empty hit box strikes: stage 4
                // passes target -1, and stages 9 and 10 pass 0 and 1.
                if (retval && hitRight - hitLeft != 0 && hitBottom - hitTop != 0)
                    attackTarget(true, getStat(0), bytes[9] == 4 ? -1 : bytes[9] - 9);
                // 继续执行case 2
            case 2:
                if (frameWrapped)
                    decideAction(currentKind);
                break;
            case 0:
                // On wrap, an idle hero with time left in bytes[4] moves to stage 14; otherwise
                // non-player kinds get their next action.
                if (bytes[4] > 0) --bytes[4];

                if (frameWrapped) {
                    if (bytes[4] > 0)
                        setState(bytes[8], 14);
                    else if (currentKind > 0)
                        decideAction(currentKind);
                }
                break;
            case 1:
                if (null != frames) {
                    // Walks by getRange, which is 6 in this stage. For the player, walking into an
                    // animated unit that can use skill 4 queues an Actor for it and calls
                    // world.accessVar(0, 14, true). A non-player instead attacks in the first
                    // direction from shuffleDirections toward the player.
                    int range = getRange();

                    Unit other = world.moveUnitBy(this, range, true);

                    if ((null != other) && (other != this)) {
                        if (currentKind == 0) {

                            if (null == other.frames) return true;//没动画不启动

                            if (other.canUseSkill(4)) {
                                Actor action = new Actor(other.bytes[7], 4, world.getMapFlag(-1, other.bytes[7], 0, false), other);
                                world.pendingTasks.addElement(action);
                                world.accessVar(0, 14, true);
                                return true;
                            }
                        }
                        else{
                            byte[] directions = new byte[4];
                            shuffleDirections(directions, world.player.attrs[0], world.player.attrs[1]);

                            setState(directions[0], 4);
                        }

                    }

                }

                if ((frameWrapped) && (currentKind != 0))
                    decideAction(currentKind);
                break;
            case 8:
                if (null != this.frames) {
                    int moveRange = 10;

                    // Dash step is a fixed 10 in the facing direction. The position only changes
                    // when moveUnitBy reports no blocking animated unit; the grid cell in bytes 0
                    // and 1 then follows, and for the player so does the camera.
                    short[] nextPos = world.tileToPixel(this.attrs[0], this.attrs[1], moveRange, bytes[8]);
                    short newX = nextPos[0];
                    short newY = nextPos[1];

                    Unit other = world.moveUnitBy(this, moveRange, true);


                    if ((null != other) && (other != this)) {
                        if (null == other.frames) return true;

                        if (other.canUseSkill(4)) {
                            Actor action = new Actor(other.bytes[7], 4, world.getMapFlag(-1, other.bytes[7], 0, false), other);
                            world.pendingTasks.addElement(action);
                            world.accessVar(0, 14, true);
                            return true;
                        }

                        if (null == other.frames)
                            other = null;
                    }

                    if (other == null) {
                        attrs[0] = newX;
                        attrs[1] = newY;

                        short[] grid = world.pixelToGrid(this.attrs[0], this.attrs[1], null,  true);

                        bytes[0] = ((byte)grid[0]);
                        bytes[1] = ((byte)grid[1]);

                        if (currentKind == 0) world.centerCamera((int)this.attrs[0], (int)this.attrs[1], false, false, this.world.inScene ? 0 : this.facing == 0 ? 1 : 2);
                        world.dirtyFlags |= 6;
                    }

                }

                if (frameWrapped)
                    setState(bytes[8], 0);
                break;
            case 11:
            case 12:
                // During the cast the hero is deselected and orbs show. On wrap it is reselected,
                // targetId becomes 0 for stage 11 or 1 for stage 12, and spawnMinion gets targetId
                // + 2 and targetId + 13 before decideAction.
                selected=false;

                showOrbs = true;

                if (frameWrapped) {
                    selected=true;
                    targetId=bytes[9]-11;

                    spawnMinion(0,targetId+2,targetId+13,bytes[8],true);

                    decideAction(currentKind);
                }
                break;
        }

        // Keys are read only in stages 0 and 1, so attacks, casts and dashes cannot start
        // mid-animation.
        if (bytes[9] < 2) {
            //玩家按键处理：识别输入的命令并更新状态。
            if (!world.canvas.anyKeyPressed()) {
                // With no key down, a walking hero returns to idle on its next frame advance.
                if (retval && (bytes[9] != 0)) setState(bytes[8], 0);
            } else if (bytes[9] != 14) {
                int what = -1;

                // Keys 5 and 12 attack; holding them also grows attackStreak and resets
                // streakTimer, which cycles the attack animations.
                if (world.canvas.isKeyPressed(5) || world.canvas.isKeyPressed(12)) {//点杀
                    setState(bytes[8], 4);
                    if (!world.canvas.anyKeyPressed()) world.canvas.clearKeys();
                }

                if (world.canvas.isKeyDown(5) || world.canvas.isKeyDown(12)) {//长按直接普攻
                    streakTimer = 0;
                    setState(bytes[8], 4);
                    attackStreak ++;
                }
                else if (world.canvas.isKeyPressed(1) || world.canvas.isKeyPressed(3) || world.canvas.isKeyPressed(7) || world.canvas.isKeyPressed(9)) {//施法
                    int spellIndex = -1;

                    // Keys 1, 3, 7 and 9 cast from potion rows slotMap[0] to slotMap[3]; keys 7
                    // and 9 also regenerate the three orbs.
                    if (world.canvas.isKeyPressed(1)) spellIndex = slotMap[0];
                    else if (world.canvas.isKeyPressed(3)) spellIndex = slotMap[1];
                    else if (world.canvas.isKeyPressed(7))
                    {
                        spellIndex = slotMap[2];

                        orbs.removeAllElements();//重新生成光球
                        for (int idx=0; idx < 3; ++idx)
                            orbs.addElement(new int[]{GameCanvas.screenHeight/4*idx+GameCanvas.screenHeight/6+World.randomInt(GameCanvas.screenHeight/4), 0, 15+World.randomInt(3)});
                        selected=false;
                    }
                    else if (world.canvas.isKeyPressed(9)) {
                        spellIndex = slotMap[3];

                        orbs.removeAllElements();
                        for (int idx=0; idx < 3; ++idx)
                            orbs.addElement(new int[]{GameCanvas.screenHeight/4*idx+GameCanvas.screenHeight/6+World.randomInt(GameCanvas.screenHeight/4), 0, 15 + World.randomInt(3)});
                        selected=false;
                    }

                    if (spellIndex != -1) {
                        // moveMode 3 skips the cooldown and count checks. A cast spends one
                        // potion, restarts that slot's stopwatch, starts its cooldown and enters
                        // stage 9 + slot, so slots 2 and 3 enter the orb stages 11 and 12.
                        if (world.moveMode != 3 && onCooldown[spellIndex]) {
                            world.hud.addMessage(GameCanvas.lineAt(GameCanvas.texts[16],2));
                        } else if ((world.moveMode != 3) && potionSlots[spellIndex][1] <= 0) {
                            world.hud.addMessage(GameCanvas.lineAt(GameCanvas.texts[16],1));
                        } else {
                            potionSlots[spellIndex][1]--;
                            Stopwatches.restart(spellIndex);
                            cooldownFlash[spellIndex] = 0;
                            onCooldown[spellIndex] = true;
                            setState(bytes[8], 9+spellIndex);
                        }
                    }

                }
                else if (world.canvas.isKeyPressed(10)) {//饰品
                    // Keys 10, 0 and 11 use trinket rows slotMap[4] to slotMap[6].
                    if (slotMap[4] != -1) useTrinket(slotMap[4]);
                } else if (world.canvas.isKeyPressed(0)) {
                    if (slotMap[5] != -1) useTrinket(slotMap[5]);
                } else if (world.canvas.isKeyPressed(11)) {
                    if (slotMap[6] != -1) useTrinket(slotMap[6]);
                }
                else if (world.canvas.isKeyPressed(4) || world.canvas.isKeyPressed(15)) {
                    // A tap yields direction + 4 (7, 4, 6 and 5 for directions 3, 0, 2 and 1); a
                    // hold, further down, yields the bare direction.
                    what = 7;
                    idleCount = 0;
                    comboCount=0;
                } else if (world.canvas.isKeyPressed(8) || world.canvas.isKeyPressed(14)) {
                    what = 4;
                    idleCount = 0;
                    comboCount=0;
                } else if (world.canvas.isKeyPressed(2) || world.canvas.isKeyPressed(13)) {
                    what = 6;
                    idleCount = 0;
                    comboCount=0;
                } else if (world.canvas.isKeyPressed(6) || world.canvas.isKeyPressed(16)) {
                    what = 5;
                    idleCount = 0;
                    comboCount=0;
                }
                else {//按住方向键
                    if (world.canvas.isKeyDown(4) || world.canvas.isKeyDown(15)) {
                        what = 3;
                        ++comboCount;
                    } else if (world.canvas.isKeyDown(8) || world.canvas.isKeyDown(14)) {
                        what = 0;
                        ++comboCount;
                    } else if (world.canvas.isKeyDown(2) || world.canvas.isKeyDown(13)) {
                        what = 2;
                        ++comboCount;
                    } else if (world.canvas.isKeyDown(6) || world.canvas.isKeyDown(16)) {
                        what = 1;
                        ++comboCount;
                    }
                }

                if (what >= 0) {
                    // Two taps of the same direction dash: the first stores the code, and the
                    // second clears it and enters stage 8 facing what - 4. Since the tap resets
                    // idleCount, the second tap must come within the next four calls.
                    if (what >= 4) {//同一方向按两次则冲刺
                        if (selectedSlot == what) {
                            selectedSlot = -1;
                            setState(what - 4, 8);
                        }
                        else selectedSlot = what;

                        // Forces frame 1 and a redraw after each tap.
                        attrs[9] = 1;
                        world.dirtyFlags |= 5;
                    }
                    else {
                        // A held key first turns the hero, keeping its stage and recentring the
                        // camera; holding it while already facing that way starts walking.
                        if (bytes[8] != what){//改变方向
                            setState(what, bytes[9]);
                            world.centerCamera((int)this.attrs[0], (int)this.attrs[1], false, false, this.world.inScene ? 0 : this.facing == 0 ? 1 : 2);
                        }
                        else if (bytes[9] != 1) {//开始移动
                            setState(what,1);
                            attrs[9]=1;
                            world.dirtyFlags |= 5;
                        }

                        // After more than four held calls the bare direction (0 to 3) is stored.
                        // It never equals a tap code, so the next tap only records itself.
                        if (comboCount>4) selectedSlot = what;
                    }
                }
                else selectedSlot = what;
            }

            // idleCount rises on every input call and taps reset it, so a selection lasts at most
            // four further calls.
            if (idleCount++ >= 4) selectedSlot = -1;//多次无操作则取消选择
        }

        this.attrs[3] += 1;
        return false;
    }

    public final void draw(Graphics g, short[] canvasState) {
        // After the base drawing, when World.pendingActions has bits set and moveMode is not -1,
        // one dialog marker is drawn per set bit. The hero's screen position is its world position
        // plus cameraState[6] and [7], minus the shake.
        super.draw(g, canvasState);

        if (this.attrs[5] < 0 || (null != frames && hidden)) return;

        int drawX = (this.attrs[0] + this.world.cameraState[6] - world.shakeX);
        int drawY = (this.attrs[1] + this.world.cameraState[7] - world.shakeY);


        if ((World.pendingActions != 0) && (world.moveMode != -1)) {
            for (int idx=0; idx < 26; ++idx) {
                int bit = World.pendingActions >> idx & 1;
                if (bit == 1) {
                    // Bits 0 to 20 use the dialog sprite with the same index; bits 21 to 25 reuse
                    // sprites 5, 2, 8, 4 and 6.
                    if (idx < 21)
                        world.canvas.drawVectorSprite(g, world.canvas.dialogSprites, drawX, drawY, idx, -1);
                    else
                        switch (idx) {
                            case 21:
                                world.canvas.drawVectorSprite(g, world.canvas.dialogSprites, drawX, drawY, 5, -1);
                                break;
                            case 22:
                                world.canvas.drawVectorSprite(g, world.canvas.dialogSprites, drawX, drawY, 2, -1);
                                break;
                            case 23:
                                world.canvas.drawVectorSprite(g, world.canvas.dialogSprites, drawX, drawY, 8, -1);
                                break;
                            case 24:
                                world.canvas.drawVectorSprite(g, world.canvas.dialogSprites, drawX, drawY, 4, -1);
                                break;
                            case 25:
                                world.canvas.drawVectorSprite(g, world.canvas.dialogSprites, drawX, drawY, 6, -1);
                        }
                }
            }
            return;
        }
    }

    public final void paintOrbs(Graphics g, short[] canvasState) {
        if (hidden) return;
        int x = GameCanvas.screenWidth >> 1;
        for (int i=0;i<orbs.size(); ++i) {
            int[] orb=(int[])orbs.elementAt(i);
            // Each orb's frame is clamped to the last frame of its set.
            world.canvas.drawTiles(g, frames[orb[2]], x, orb[0], Math.min(orb[1], frames[orb[2]].length - 1), -1, canvasState, false);
        }
    }

    public final void drawOverlay(Graphics g, short[] canvasState) {
        if (hidden) return;
    }

    public final boolean isDead() {
        // A hero with no animation (attrs[5] below 0) or in stage 3 counts as dead.
        if (attrs[5] < 0)
            return true;
        if (bytes[9] == 3)
            return true;
        return false;
    }

    public final int attack(int damage, int attackType) {

        // At least 1 damage always applies. If damage exceeds current health, a trinket may be
        // used first when sound is enabled (below 30 percent health); otherwise damage is cut to
        // current health. Health is reduced directly rather than through setOrAddStat. The stage
        // becomes 3 at 0 or below, else 2, and attrs[7] keeps the amount, which is also returned.
        if (damage <= 0) damage = 1;

        if (damage > stats[2]) {
            if (GameCanvas.soundEnabled)
                autoUseTrinket(false);
            else
                damage = stats[2];
        }


        // Counts a hit in world.scores[1] when world.lastState is 1.
        if (world.lastState == 1) ++world.scores[1];

        if (attrs[8] == 1)
            this.mode = 6;
        else mode = 0;

        stats[2] -= damage;

        // A second check after the hit may use a trinket or show the warning.
        if (GameCanvas.soundEnabled) autoUseTrinket(true);

        this.attrs[7] = ((short)damage);

        if (stats[2] <= 0)
            setState(bytes[8], 3);
        else
            setState(bytes[8], 2);
        return damage;
    }
    /**
     * Limits the no-trinket warning to once; acquireSlot clears it when a trinket is gained.
     */
    private boolean lowHealthWarned = false;

    //血量低于30%时自动使用饰品
    private void autoUseTrinket(boolean forceWarning) {
        // Acts only below 30 percent of the cap: 70 of 250 is 28 percent, so the first trinket row
        // with charges is used. Without one, the warning shows once, and only for calls with
        // forceWarning.
        if ((this.stats[2] * 100 / this.stats[8]) >= 30) return;

        boolean used = false;
        for (int i = 0; i < trinketSlots.length; ++i) {
            if (trinketSlots[i][1] > 0) {
                useTrinket(i);
                used = true;
                break;
            }
        }

        if ((!lowHealthWarned) && (forceWarning) && (!used)) {
            lowHealthWarned = true;
            this.world.hud.showText(GameCanvas.lineAt(GameCanvas.texts[16],9));
        }
    }

    //攻击范围
    public final int getRange() {
        // Range is 6 for normal movement and 20 in stage 8.
        int range = 0;
        if (bytes[9] != 8) range = 6;
        else range = 20;
        return range;
    }
}
