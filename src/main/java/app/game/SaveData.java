/*
 * Keeps the per-entry bytes and a selected/last-index pair that are written to and read from save
 * streams, plus static unlock tables. reset must run first, because it allocates the arrays that
 * every other method indexes. The selected index and the unlock tables are static, so every
 * instance shares them.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Indexes;

public final class SaveData implements Indexes {
    static int selected = -1;

    private static int lastIndex = -1;
    private byte[][] entries;
    public static byte[][] unlocked;
    public byte[] flags;
    private World engine;
    private GameCanvas game;

    public SaveData(GameCanvas game, World engine) {
        this.game = game;
        this.engine = engine;
    }

    public final void reset() {
        selected = -1;
        lastIndex = -1;
        // Entry and unlock counts are (size - 2) / 2, so a group of 12 elements gives 5 slots.
        final int entryCount = (game.labelSprites.size() - 2) / 2;
        entries = new byte[entryCount][3];

        unlocked = new byte[3][];
        int i = 0;
        while (i < 3) {
            (unlocked[i]) = (new byte[((game.tileGroups[i]).size() - 2) / 2]);
            i++;
        }
        flags = new byte[3];
    }

    public final void load(DataInputStream in) throws IOException {
        // selected is packed in the high half, lastIndex in the low half
        final int value = in.readInt();
        selected = value >> 16;
        // The arithmetic shift and the short cast both sign-extend, so -1 round-trips. Writing
        // selected 3 with lastIndex -1 stores 0x0003FFFF, which reads back as 3 and -1.
        lastIndex = (short) value;

        for (int i = 0; i < entries.length; i++) {
            entries[i] = (byte[]) GameCanvas.readArray(in, 0, 3);
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        // Masking keeps a negative lastIndex from overwriting the high half.
        out.writeInt((selected << 16) | (lastIndex & 0xFFFF));
        for (int i = 0; i < entries.length; i++) {
            GameCanvas.writeArray(out, entries[i], 3);
        }
    }

    /**
     * Kind 0 unlocks slots in order while stats[7] reaches (i + 1) * 10. At 25, slots 0 and 1 are
     * unlocked and it stops at slot 2, which needs 30. Kind 1 shifts the index down by 2 and
     * ignores indexes below 2 or past the end.
     */
    public final void unlock(int kind, int index, boolean isWeirdMagic) {
        if (kind == 0) {
            int i = 0;
            while (i < unlocked[0].length) {
                if (engine.player.stats[7] >= (i + 1) * 10) {
                    if ((unlocked[0][i]) == 0) {
                        (unlocked[0][i]) = 1;
                    }
                    ++i;
                } else {
                    return;
                }
            }
            return;
        } else if (kind == 1) {
            if (index > 1 && index - 2 < unlocked[1].length && (unlocked[1][index - 2]) == 0) {
                (unlocked[1][index - 2]) = 1;
            }
            return;
        } else if (kind == 2) {
            if ((unlocked[2][index]) == 0) {
                (unlocked[2][index]) = 1;
                return;
            }
        }
    }

    /**
     * Only the first item in tile group 2 whose attribute 4 is 0 and whose attribute 1 equals
     * typeB is unlocked.
     */
    public final void unlockMatching(int typeA, int typeB) {
        final int itemCount = (game.tileGroups[2].size() - 2) / 2;
        for (int i = 0; i < itemCount; i++) {
            if (0 == GameCanvas.readTileAttr(game.tileGroups[2], i, 4, 0, null, false) && typeB == GameCanvas.readTileAttr(game.tileGroups[2], i, 1, 0, null, false)) {
                unlock(2, i, false);
                return;
            }
        }
    }

    /**
     * Only type 0 has any effect. A zero value clears the selection but still records the entry as
     * lastIndex.
     */
    public final void setEntry(int entryId, int value, int type) {
        if (type == 0) {
            if (value == 0) {
                selected = -1;
                lastIndex = entryId;
            } else {
                lastIndex = entryId;
                selected = entryId;
            }
            entries[entryId][0] = (byte) value;
        }
    }
}
