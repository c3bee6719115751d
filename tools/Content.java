import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder content the game reads.
 * Usage: java tools/Content.java <outputDir>   (CH.txt is the plain text file src/main/resources/CH.txt)
 * Art is flat-coloured rectangles, one colour per role.
 */
public class Content {

	// ---------- images (/resimg.png records) ----------
	static final List<byte[]> images = new ArrayList<>();

	/**
	 * A flat image of one colour; the records in resimg.png are these PNG bytes.
	 */
	static byte[] png(int rgb, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static int image(int rgb, int w, int h) throws IOException {
		images.add(png(rgb, w, h));
		// The returned index is the image id that pieces refer to.
		return images.size() - 1;
	}

	// ---------- pieces, frames, boxes (res.png) ----------
	static final int MARKER = 255;                  // costTable[0][0]: marker pieces are never drawn
	static final List<int[]> pieces = new ArrayList<>(); // {image, w, h}
	static final List<int[]> frames = new ArrayList<>();
	/**
	 * Entry 0 is a dummy, so box() returns 1 or more and a box field of 0 means no box.
	 */
	static final List<Integer> boxes = new ArrayList<>(Arrays.asList(0)); // box 0 = none

	/** A piece: the top-left w x h of an image, not transformed. */
	static int piece(int image, int w, int h) {
		pieces.add(new int[] { image, w, h });
		return pieces.size() - 1;
	}

	/** A frame element: piece k centred at (dx,dy) from the anchor. */
	static int at(int k, int dx, int dy) {
		// Bits 20 and up hold the piece, then 10 bits each for dx and dy offset by 512, so offsets
		// must lie in -512..511. Example: at(3, -2, 0) = 3<<20 | 510<<10 | 512.
		return k << 20 | (dx + 512) << 10 | (dy + 512);
	}

	/** The optional last word of a unit frame: delay rate 1, hit box, body box. */
	static int extra(int hitBox, int bodyBox) {
		// The sign bit marks this word as the extra one, which is why imagesOf skips negative
		// elements; the body box takes the low 13 bits.
		return 0x80000000 | 1 << 26 | hitBox << 13 | bodyBox;
	}

	static int frame(int... elements) {
		frames.add(elements);
		return frames.size() - 1;
	}

	/** A box relative to the unit position (authored facing left). */
	static int box(int l, int t, int r, int b) {
		// Each edge is shifted by 128 into one byte, so edges must lie in -128..127. Example:
		// box(-8,-8,8,8) stores the bytes 120,120,136,136.
		boxes.add((l + 128) << 24 | (t + 128) << 16 | (r + 128) << 8 | (b + 128));
		return boxes.size() - 1;
	}

	/** n markers on a grid: x = x0 + dx*(i%perRow), y = y0 + dy*(i/perRow). */
	static int markerGrid(int n, int perRow, int x0, int y0, int dx, int dy) {
		int[] e = new int[n];
		for (int i = 0; i < n; i++)
			e[i] = at(marker, x0 + dx * (i % perRow), y0 + dy * (i / perRow));
		return frame(e);
	}

	/** n copies of piece k at the anchor (lets one frame stand in for up to n pieces). */
	static int repeat(int k, int n) {
		int[] e = new int[n];
		Arrays.fill(e, at(k, 0, 0));
		return frame(e);
	}

	/** A 9-piece box: corners 0-3, top/bottom 4/5, sides 6/7, fill 8; each piece w x w from the top-left. */
	static int nineBox(int edge, int fill) {
		// Every element reuses the one edge piece, offset by half its width.
		int w = pieces.get(edge)[1] / 2;
		return frame(at(edge, w, w), at(edge, w, -w), at(edge, -w, w), at(edge, -w, -w),
				at(edge, w, w), at(edge, w, w), at(edge, w, w), at(edge, w, w), at(fill, w, w));
	}

	// ---------- sprites (animated units and decorations) ----------
	static final List<Integer> spriteInfo = new ArrayList<>();
	static final List<int[][]> spriteRows = new ArrayList<>();

	/** kind: 0 hero, <50 unit, 49 neutral, 27-31 boss, 2 ground decoration; icon: HUD target icon + 1. */
	static int sprite(int kind, int delay, int icon, int[]... rows) {
		// Delay takes bits 0-3 (below 16) and kind bits 4-15, with the icon from bit 16.
		spriteInfo.add(delay | kind << 4 | icon << 16);
		spriteRows.add(rows);
		return spriteInfo.size() - 1;
	}

	/** n animation rows: the listed rows play 'special', the others 'normal'. */
	static int[][] rows(int n, int[] normal, int[] special, int... specialRows) {
		int[][] r = new int[n][];
		// The normal rows all share one array; change a row by replacing it (as main does for the
		// hero's row 8), never by writing into it, or every normal row changes together.
		Arrays.fill(r, normal);
		for (int i : specialRows)
			r[i] = special;
		return r;
	}

	/** Two-frame body (idle bob) and attack (lunge) animations for a unit piece. */
	static int[] bodyFrames(int p, int body) {
		return new int[] { frame(at(p, 0, 0), extra(0, body)), frame(at(p, 0, -1), extra(0, body)) };
	}

	static int[] attackFrames(int p, int body, int hit) {
		return new int[] { frame(at(p, 0, 0), extra(hit, body)), frame(at(p, -2, 0), extra(hit, body)) };
	}

	/** Images used by the drawn pieces of some frames (pack image lists, map gd). */
	static short[] imagesOf(int... frameIds) {
		TreeSet<Integer> set = new TreeSet<>();
		for (int f : frameIds)
			for (int e : frames.get(f))
				if (e >= 0 && pieces.get(e >> 20)[0] < images.size())
					set.add(pieces.get(e >> 20)[0]);
		// TreeSet makes the ids unique and ascending.
		short[] s = new short[set.size()];
		int i = 0;
		for (int v : set)
			s[i++] = (short) v;
		return s;
	}

	static int[] framesOfSprites(List<Integer> sprites) {
		List<Integer> f = new ArrayList<>();
		for (int s : sprites)
			for (int[] row : spriteRows.get(s))
				for (int id : row)
					f.add(id);
		return f.stream().mapToInt(Integer::intValue).toArray();
	}

	// ---------- sprite packs (/resUI.bin) ----------
	static final byte[][] packs = new byte[35][];

	/**
	 * The pack holds a count and image ids as shorts, then a count and frame ids as shorts.
	 */
	static void pack(int idx, int... frameIds) throws IOException {
		Out o = new Out();
		o.shorts(imagesOf(frameIds));
		o.shorts(frameIds);
		packs[idx] = o.bytes();
	}

	// ---------- data sets (/resDataSets.bin) ----------
	static final byte[][] dataSets = new byte[13][];

	/** kinds: one letter per column, 't' text or 'n' number; cells: the rows one after another. */
	static void dataSet(int idx, String kinds, Object... cells) throws IOException {
		int cols = kinds.length(), texts = 0, numbers = 0;
		int[] layout = new int[cols];
		for (int c = 0; c < cols; c++)
			layout[c] = kinds.charAt(c) == 't' ? texts++ << 8 : 32 << 24 | numbers++ << 8 | 1;
		Out o = new Out();
		o.d.writeShort(cols);
		// cells.length must be a multiple of the column count; the row count is the quotient.
		o.d.writeShort(cells.length / cols);
		for (int c = 0; c < cols; c++)
			o.d.writeUTF("c" + c);
		for (int c = 0; c < cols; c++)
			o.d.writeInt(layout[c]);
		o.d.writeShort(texts);
		o.d.writeShort(numbers);
		// Each row writes its texts first and then its numbers, whatever the column order.
		for (int r = 0; r < cells.length; r += cols) {
			for (int c = 0; c < cols; c++)
				if (kinds.charAt(c) == 't')
					o.d.writeUTF((String) cells[r + c]);
			for (int c = 0; c < cols; c++)
				if (kinds.charAt(c) != 't')
					o.d.writeInt((Integer) cells[r + c]);
		}
		dataSets[idx] = o.bytes();
	}

	// ---------- script commands ----------
	static int cmd(int event, int level, int op) {
		// Event in bits 28-31 (0-15; 12 and above make the int negative), level in bits 24-27, and
		// the op in the low 24 bits with its number at bit 20.
		return event << 28 | level << 24 | op;
	}

	/** Show strings[idx] line by line; style 4 = dialogue ("name:text" lines). */
	static int op0Text(int idx, int style) {
		// idx has 6 bits and style 4.
		return 0 << 20 | idx << 14 | style << 10;
	}

	static int op1Map(int map, int x, int y, int dir) {
		// The map, x and y have 6 bits each and dir 2.
		return 1 << 20 | map << 14 | x << 8 | y << 2 | dir;
	}

	/** sub 0 = shop: p1 = ds-5 row, p2 = ds-5 column. */
	static int op4(int sub, int p1, int p2, int p3) {
		return 4 << 20 | sub << 17 | p1 << 12 | p2 << 6 | p3;
	}

	/** var 0: unit respawn timer (frames, event 8); 1/2: global countdowns; 3: pause n frames. */
	static int op2(int var, int value) {
		return 2 << 20 | var << 17 | value << 5;
	}

	/** Activates the cell's unit with ds-2 stats row. */
	static int op5Activate(int row, int dir) {
		return 5 << 20 | row << 4 | dir << 2;
	}

	/** stat 0 gold += n*v; 1-3 item v, n times; 4 exp += n*v; 6 stat 21+v += n (v <= 2); 7 level += n; 11 bytes[5] = n. */
	static int op6(int stat, int n, int v) {
		// n is stored plus 63 in 7 bits, so it ranges from -63 to 64; v has 9 bits.
		return 6 << 20 | stat << 16 | (n + 63) << 9 | v;
	}

	/** sub 0 = quest entry: p = ds-3 row, v != 0, f = 0. */
	static int op10(int sub, int p, int v, int f) {
		// p is stored plus 1, which lets -1 fit (op10(5, -1, ...) in main).
		return 10 << 20 | sub << 16 | (p + 1) << 10 | v << 2 | f;
	}

	/** op 3 or 8: flag 'flag' of map 'map' (-1 = this map) := v; 16 disables the script and removes its units. */
	static int opFlag(int op, int map, int flag, int v) {
		// map and flag are stored plus 1, so -1 (this map) is stored as 0.
		return op << 20 | (map + 1) << 12 | (flag + 1) << 5 | v;
	}

	/** kind: target unit kind (0 = hero); sub 0 clear / 1 set HP threshold %, 2 heal %, 3 MP %, 4 atk +%, 5 def +%. */
	static int op7(int kind, int sub, int percent) {
		// kind is stored plus 1, so the hero (0) is stored as 1.
		return 7 << 20 | (kind + 1) << 10 | sub << 7 | percent;
	}

	/** unit = script index (0 = hero); sub 0 goal (a,b), 1 walk, 4 dir a + row b, 5 wait, 6 sprite a-row b-times. */
	static int op9(int unit, int sub, int a, int b) {
		return 9 << 20 | unit << 15 | sub << 12 | a << 6 | b;
	}

	/** sub 0: yes/no (event 9/10); 2: choice (event 11); 3: event 9/10 by map's status bit 2. */
	static int op11(int sub, int text, int map) {
		return 11 << 20 | sub << 16 | text << 10 | map << 3;
	}

	/** sub 0: x = v; 1: spawn kind at (x, v); 3: its stats row v; 4: tag it with script v, facing dir; 5: revive. */
	static int op13(int kind, int sub, int v, int dir) {
		return 13 << 20 | kind << 14 | sub << 10 | v << 2 | dir;
	}

	/** sub 0: cell (v, row), field 'layer'; sub 1: that field := v. */
	static int op14(int sub, int v, int row, int layer) {
		// v and row have 8 bits each and layer 2.
		return 14 << 20 | sub << 18 | v << 10 | row << 2 | layer;
	}

	// ---------- maps (/resmap<N>.bin) ----------
	static final int FREE = 1, SOLID = 2;          // tile types (pairs below)

	static int cell(int type, int decor, int unit, int script) {
		// Type and decor get 4 bits each (so a map holds at most 15 decor sprites), unit gets 8
		// and script takes bits 16 and up; this matches the masks 15, 15, 255, 255 in bytes().
		return type | decor << 4 | unit << 8 | script << 16;
	}

	static class Level {
		final int[][] cells;
		final List<Integer> decor = new ArrayList<>(), units = new ArrayList<>();
		final List<String[]> strings = new ArrayList<>();
		final List<int[]> commands = new ArrayList<>();

		/** A walled room; units.get(0) is the hero sprite; scripts 0 and 1 start empty. */
		Level(int cols, int rows) {
			// Indexed [y][x].
			cells = new int[rows][cols];
			units.add(hero);
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < cols; x++)
					cells[y][x] = x == 0 || y == 0 || x == cols - 1 || y == rows - 1
							? cell(SOLID, index(decor, wall), 0, 0) : cell(FREE, index(decor, floor), 0, 0);
			// Scripts 0 and 1 are reserved for the map itself, so the first unit or trigger script
			// gets index 2; that is why storyMaps can fix J = 2 and C = 2.
			script(null);
			script(null);
		}

		static int index(List<Integer> list, int sprite) {
			if (!list.contains(sprite))
				list.add(sprite);
			// One-based, so 0 in a cell field means none; a sprite already listed keeps its first
			// index.
			return list.indexOf(sprite) + 1;
		}

		int script(String[] text, int... cmds) {
			strings.add(text);
			commands.add(cmds);
			return strings.size() - 1;
		}

		/** A unit (inert until its script runs op5) standing on floor. */
		void unit(int x, int y, int sprite, int script) {
			cells[y][x] = cell(FREE, index(decor, floor), index(units, sprite), script);
		}

		/** A walkable cell with a decoration whose script runs on touch (event 4). */
		void trigger(int x, int y, int sprite, int script) {
			cells[y][x] = cell(FREE, index(decor, sprite), 0, script);
		}

		byte[] bytes() throws IOException {
			List<Integer> all = new ArrayList<>(decor);
			all.addAll(units);
			Out o = new Out();
			o.d.writeUTF("");
			o.shorts(imagesOf(framesOfSprites(all)));
			// Script 0 goes ahead of the header; scripts 1 and up follow the sprite lists under a
			// count of size - 1.
			o.strings(strings.get(0));
			o.ints(commands.get(0));
			o.d.write(new byte[] { 0, 0, 4, 8, 16, 24, 24, 0, 24, 0, 24, 24 }); // ortho 24px, field shifts
			for (int m : new int[] { 15, 15, 255, 255, 15 })
				o.d.writeInt(m);                                 // field masks
			o.d.writeShort(2);
			for (int t : new int[] { 0, 0x7C00, 0, 0x7C0F })      // FREE, SOLID
				o.d.writeShort(t);
			for (List<Integer> list : List.of(decor, units)) {
				o.d.writeShort(list.size());
				// writeByte keeps only the low 8 bits, so sprite ids must stay below 256 (the
				// sprite count is written as one byte too).
				for (int s : list)
					o.d.writeByte(s);
			}
			o.d.writeShort(strings.size() - 1);
			for (int s = 1; s < strings.size(); s++) {
				o.strings(strings.get(s));
				o.ints(commands.get(s));
			}
			// Width, then height, as single bytes, followed by the cells row by row.
			o.d.writeByte(cells[0].length);
			o.d.writeByte(cells.length);
			for (int[] row : cells)
				for (int c : row)
					o.d.writeInt(c);
			return o.bytes();
		}
	}

	// ---------- writing ----------
	static class Out {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);

		void ints(int... a) throws IOException {
			// null writes a count of 0, the same as an empty array.
			d.writeShort(a == null ? 0 : a.length);
			if (a != null)
				for (int v : a)
					d.writeInt(v);
		}

		void shorts(short[] a) throws IOException {
			d.writeShort(a.length);
			for (short v : a)
				d.writeShort(v);
		}

		void shorts(int[] a) throws IOException {
			d.writeShort(a.length);
			for (int v : a)
				d.writeShort(v);
		}

		void strings(String[] a) throws IOException {
			d.writeShort(a == null ? 0 : a.length);
			if (a != null)
				for (String s : a)
					d.writeUTF(s);
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	/** Concatenates records and returns each one's start offset. */
	static int[] concat(byte[][] records, ByteArrayOutputStream out, boolean sizePrefix) throws IOException {
		int[] offsets = new int[records.length];
		DataOutputStream d = new DataOutputStream(out);
		for (int i = 0; i < records.length; i++) {
			// An offset is the record's start in out, counting any bytes out already held and,
			// when prefixed, pointing at the size short.
			offsets[i] = out.size();
			if (sizePrefix)
				d.writeShort(records[i].length);
			d.write(records[i]);
		}
		return offsets;
	}

	/** Text of numbered lines: lines(0, "a", 3, "b") = "a\n\n\nb". */
	static String lines(Object... numbered) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < numbered.length; i += 2) {
			// The numbers must ascend; a number not above the current line count adds no blank
			// lines. Example: lines(3, "攻击") yields three empty lines and then 攻击.
			while (l.size() < (Integer) numbered[i])
				l.add("");
			l.add((String) numbered[i + 1]);
		}
		return String.join("\n", l);
	}

	/** A Standard MIDI file: one track, a few quarter notes, end of track. */
	static byte[] midi(int... notes) throws IOException {
		Out t = new Out();
		for (int n : notes)
			t.d.write(new byte[] { 0, (byte) 0x90, (byte) n, 100, 96, (byte) 0x80, (byte) n, 0 });
		t.d.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		Out o = new Out();
		o.d.writeBytes("MThd");
		o.d.writeInt(6);
		o.d.write(new byte[] { 0, 0, 0, 1, 0, 96 });
		o.d.writeBytes("MTrk");
		// The track is built in its own buffer because MTrk needs its length up front.
		o.d.writeInt(t.b.size());
		o.d.write(t.bytes());
		return o.bytes();
	}

	static Path dir;

	static void write(String name, byte[] data) throws IOException {
		Path p = dir.resolve(name);
		// Creates subfolders such as logo/.
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	// ---------- the content ----------
	static int marker, hero, floor, wall;

	/**
	 * The UI sprite packs: plain layouts for 240x320, flat colours per role.
	 * Marker lists use a 0x0 marker piece, so each entry is the marker's own point. Pack 2 frames 0-6 and 10 and
	 * packs 3, 8, 32 are drawn at the screen centre, pack 2 frame 19's drawn pieces at (0,0).
	 * numAnchor: a piece whose image is costTable[1][0], which marks normal (not critical) damage numbers.
	 */
	static void uiPacks(int numAnchor) throws IOException {
		interface Img { int of(int rgb, int w, int h) throws IOException; }
		interface Put { void to(List<Integer> e, int k, int... xy); }
		Img flat = (rgb, w, h) -> piece(image(rgb, w, h), w, h);
		Put put = (e, k, xy) -> {                                  // piece k at screen points, frame drawn at the centre
			for (int i = 0; i < xy.length; i += 2)
				e.add(at(k, xy[i] - 120, xy[i + 1] - 160));
		};
		java.util.function.Function<List<Integer>, Integer> fr = e -> frame(e.stream().mapToInt(i -> i).toArray());
		// pt is a 0x0 marker piece; none (just that marker) fills the unused frame slots.
		int pt = piece(MARKER, 0, 0), none = frame(at(pt, 0, 0));

		// value colours (resistor code): digit d; item/target icon k -> k%10; grade and system label k -> k+2
		int[] val = { 0x000000, 0x8B4513, 0xFF0000, 0xFF8000, 0xFFFF00, 0x00C000, 0x0060FF, 0xA040FF, 0x909090, 0xFFFFFF };
		int[] valImg = new int[10], dS = new int[10], dM = new int[10], dL = new int[10];
		for (int d = 0; d < 10; d++) {
			valImg[d] = image(val[d], 100, 24);
			dS[d] = piece(image(val[d], 4, 7), 5, 7);            // 1 px wider than the image: a gap between digits
			dM[d] = piece(image(val[d], 5, 9), 6, 9);
			dL[d] = piece(valImg[d], 8, 12);
		}
		int panel = image(0x2A3550, 240, 320), boxImg = image(0x56688C, 240, 320), white = image(0xFFFFFF, 240, 320);
		int dark = image(0x202838, 240, 32), shade = image(0x303030, 240, 24);
		int hpImg = image(0xC03060, 240, 8), expImg = image(0x40A0C0, 240, 8);
		int cell = piece(boxImg, 24, 24), lbl = flat.of(0x9AB0D0, 20, 10), coin = flat.of(0xE0C040, 10, 10);

		// pack 2 frames 0-6: menu tab backgrounds (tab strip on top, the shown tab lit) and their marker lists
		int bgP = piece(panel, 240, 320), tabOn = flat.of(0xE0A030, 24, 24);
		List<List<Integer>> bg = new ArrayList<>();
		for (int k = 0; k < 7; k++) {
			bg.add(new ArrayList<>(List.of(at(bgP, 0, 0))));
			// k < 6 leaves frame 6 (shop) without a tab strip.
			for (int t = 0; k < 6 && t < 6; t++)
				put.to(bg.get(k), t == k ? tabOn : cell, 30 + 36 * t, 18);
		}
		List<Integer> e = bg.get(0);                               // 0 status: figure, stats 1-6, charges 7-10, tab
		put.to(e, piece(boxImg, 80, 76), 56, 76);
		put.to(e, piece(boxImg, 204, 12), 120, 130, 120, 146);
		put.to(e, pt, 56, 84);
		for (int i = 0; i < 6; i++) {
			put.to(e, lbl, 118, 42 + 14 * i);
			put.to(e, pt, 132, 42 + 14 * i);
		}
		for (int i = 0; i < 4; i++) {
			put.to(e, piece(boxImg, 28, 28), 45 + 50 * i, 200);
			put.to(e, pt, 45 + 50 * i, 200);
		}
		put.to(e, pt, 30, 18);
		e = bg.get(1);                                             // 1 equipment (41 markers)
		put.to(e, piece(boxImg, 224, 78), 120, 257);
		put.to(e, piece(boxImg, 2, 80), 218, 100);
		put.to(e, coin, 18, 206, 134, 206);
		put.to(e, pt, 120, 34, 28, 206);                           // 0 name, 1 gold
		for (int i = 0; i < 6; i++) {                              // 2-19 stat rows: value, change, arrow
			int x = 8 + 116 * (i / 3), y = 156 + 16 * (i % 3);
			put.to(e, lbl, x + 10, y);
			put.to(e, pt, x + 24, y, x + 92, y, x + 100, y);
		}
		put.to(e, pt, 218, 60, 218, 140);                          // 20/21 scrollbar
		for (int i = 0; i < 15; i++) {                             // 22-30 bag 3x3, 31-33 worn, 34-36 trinkets
			// Example: i = 4 lies in the bag at (164, 100); i = 10 is the second worn slot at (56,
			// 72).
			int x = i < 9 ? 136 + 28 * (i % 3) : 28 + 28 * (i % 3), y = i < 9 ? 72 + 28 * (i / 3) : i < 12 ? 72 : 100;
			put.to(e, cell, x, y);
			put.to(e, pt, x, y);
		}
		put.to(e, pt, 144, 206, 8, 218, 232, 296, 66, 18);         // 37 sell price, 38/39 text box, tab
		e = bg.get(2);                                             // 2 records: 0-2 numbers, 3 grade, 4-7 chapters, tab
		put.to(e, piece(boxImg, 120, 176), 172, 128);
		for (int j = 0; j < 3; j++) {
			put.to(e, lbl, 136, 60 + 40 * j);
			put.to(e, pt, 190, 60 + 40 * j);
		}
		put.to(e, piece(dark, 28, 28), 190, 180);
		put.to(e, pt, 190, 180);
		for (int i = 0; i < 4; i++) {
			put.to(e, piece(boxImg, 60, 28), 50, 60 + 40 * i);
			put.to(e, pt, 50, 60 + 40 * i);
		}
		put.to(e, pt, 102, 18);
		put.to(bg.get(3), piece(boxImg, 216, 240), 120, 160);      // 3 map: window 0/1, pan arrows 3 (left) 5 (right)
		put.to(bg.get(3), pt, 12, 40, 228, 280, 120, 40, 8, 160, 120, 280, 232, 160, 138, 18);
		put.to(bg.get(4), piece(boxImg, 216, 250), 120, 165);      // 4 quest: text box 2/3, tab
		put.to(bg.get(4), pt, 12, 40, 228, 40, 12, 40, 228, 290, 174, 18);
		put.to(bg.get(5), piece(boxImg, 160, 240), 120, 160);      // 5 system: label rows between 0 and 1, tab
		put.to(bg.get(5), pt, 120, 50, 120, 270, 210, 18);
		e = bg.get(6);                                             // 6 shop: 7x3 grid, text box, scrollbar, prices
		put.to(e, piece(boxImg, 216, 140), 120, 226);
		put.to(e, piece(boxImg, 2, 74), 212, 85);
		put.to(e, coin, 30, 140, 140, 140);
		for (int i = 0; i < 21; i++)
			put.to(e, cell, 36 + 25 * (i % 7), 60 + 25 * (i / 7));
		put.to(e, pt, 120, 14, 150, 140, 12, 156, 228, 296, 212, 48, 212, 122, 36, 60, 120, 300, 40, 140);

		// pack 2 frame 19 (HUD, drawn at 0,0): panel, 4 skill + 3 trinket slots with a marker at each centre (paintHud
		// takes the centre off the marker list again), then the HP and EXP bars; 8: base line; 24-28 target, boss
		List<Integer> hud = new ArrayList<>(List.of(at(piece(dark, 88, 22), 44, 11)));
		int skillSlot = flat.of(0x405070, 24, 24), trinketSlot = flat.of(0x705040, 24, 24);
		for (int i = 0; i < 7; i++) {
			int x = i < 4 ? 22 + 28 * i : 50 + 28 * i;
			hud.add(at(i < 4 ? skillSlot : trinketSlot, x, 304));
			hud.add(at(pt, x, 304));
		}
		hud.add(at(piece(hpImg, 80, 8), 44, 8));
		hud.add(at(piece(expImg, 80, 4), 44, 17));
		int[] glyphs = new int[65], icons = new int[23], tIcons = new int[10], bIcons = new int[10], cd = new int[8];
		for (int i = 0; i < 65; i++) {                             // 17: digit sets at 0, 10, 20, 33 (M), 43 (L), 53 (S)
			// Slots 30-32 are skipped, so 33, 43 and 53 each start again at digit 0; 32 stays a
			// bare marker.
			int d = (i < 30 ? i : i - 3) % 10;
			glyphs[i] = at(i < 30 || i >= 33 && i < 43 ? dM[d] : i >= 43 && i < 53 ? dL[d] : i >= 53 && i < 63 ? dS[d] : pt, 0, 0);
		}
		glyphs[30] = at(flat.of(0x80FF80, 7, 7), 0, 0);            // up, down, '-', '/'
		glyphs[31] = at(flat.of(0xFF8080, 7, 7), 0, 0);
		glyphs[63] = at(flat.of(0xC0C0C0, 6, 2), 0, 0);
		glyphs[64] = at(piece(white, 2, 9), 0, 0);
		for (int k = 0; k < 22; k++)                               // 16: item icons, piece 22 = shop cell size
			icons[k] = at(piece(valImg[(k + 1) % 10], 20, 20), 0, 0);
		icons[22] = at(piece(MARKER, 24, 24), 0, 0);
		for (int k = 0; k < 10; k++) {
			tIcons[k] = at(piece(valImg[(k + 1) % 10], 16, 16), -90, 11);
			bIcons[k] = at(piece(valImg[(k + 1) % 10], 14, 14), 13, -42);
		}
		for (int i = 0; i < 8; i++)                                // 11: cooldown masks 0-3, ready flash 4-7
			cd[i] = at(piece(i < 4 ? shade : white, 24, 24), 0, 0);
		int[] grades = new int[5], labels = new int[6];
		for (int k = 0; k < 6; k++)
			labels[k] = at(piece(valImg[k + 2], 100, 16), 0, 0);
		for (int k = 0; k < 5; k++)
			grades[k] = at(piece(valImg[k + 2], 20, 20), 0, 0);
		int thumb = flat.of(0xC8D0E0, 6, 5);
		int[] f = new int[29];
		Arrays.fill(f, none);
		for (int k = 0; k < 7; k++)
			f[k] = fr.apply(bg.get(k));
		f[8] = frame(at(piece(dark, 240, 2), 120, -1));
		f[10] = frame(at(piece(hpImg, 200, 8), 0, -30), at(piece(expImg, 200, 8), 0, -14));
		f[11] = frame(cd);
		f[12] = frame(at(flat.of(0xFF40C0, 8, 8), 12, 8));        // cursor: a pointer at the lower right (dialog rows too)
		f[13] = frame(at(thumb, 0, 2), at(thumb, 0, 2), at(thumb, 0, 2));
		f[16] = frame(icons);
		f[17] = frame(glyphs);
		f[19] = fr.apply(hud);
		f[21] = frame(grades);
		f[22] = frame(labels);
		f[23] = frame(at(flat.of(0x806020, 120, 22), 0, 0));
		f[24] = frame(at(piece(dark, 100, 22), -50, 11), at(piece(shade, 76, 8), -42, 11), at(piece(hpImg, 76, 8), -42, 11));
		f[25] = frame(tIcons);
		f[26] = frame(at(piece(dark, 236, 18), 120, -42), at(piece(shade, 208, 8), 130, -42));
		f[27] = frame(at(piece(hpImg, 208, 8), 130, -42));
		f[28] = frame(bIcons);
		pack(2, f);

		// 3: overlay over menu tabs and result card (a blinking dot); 8: crit flash (white screen border)
		pack(3, frame(at(flat.of(0x40E0E0, 4, 4), 0, 150)), none);
		int[] flash = new int[2];
		// Frame 0 has 6 px borders and frame 1 3 px; t/2 - 160 centres a strip t/2 inside the top
		// edge of the 320-high screen.
		for (int i = 0, t = 6; i < 2; i++, t -= 3)
			flash[i] = frame(at(piece(white, 240, t), 0, t / 2 - 160), at(piece(white, 240, t), 0, 160 - t / 2),
					at(piece(white, t, 320), t / 2 - 120, 0), at(piece(white, t, 320), 120 - t / 2, 0));
		pack(8, flash);
		// 9: world map, frames 0-4 = areas (piece 0 = region map; marker i = i-th map id of the ds-8 row), 5 = you
		List<Integer> area = new ArrayList<>(List.of(at(flat.of(0x3A6040, 320, 180), 0, 0)));
		int node = flat.of(0xD0D0A0, 10, 10);
		for (int i = 0; i < 8; i++) {
			area.add(at(node, 34 * i - 96, i % 2 == 0 ? -40 : 40));
			area.add(at(pt, 34 * i - 96, i % 2 == 0 ? -40 : 40));
		}
		int a = fr.apply(area);
		pack(9, a, a, a, a, a, frame(at(flat.of(0xFF2020, 8, 8), 0, 0)));
		// 12/13: weapon/armour look variants (frame 0 piece images)
		for (int p = 12; p <= 13; p++) {
			int[] v = new int[4];
			for (int i = 0; i < 4; i++)
				v[i] = at(piece(valImg[p == 12 ? 2 + i : 6 + i], 16, 16), 0, 0);
			pack(p, frame(v));
		}
		// 14-17: portraits above the dialogue box, one colour per speaker; frame 1 opens the mouth
		int mouth = flat.of(0x402020, 12, 4), face[] = { 0xF0C0A0, 0xA0D0F0, 0xC0F0A0, 0xF0A0D0 };
		for (int p = 0; p < 4; p++) {
			int head = flat.of(face[p], 48, 56);
			pack(14 + p, frame(at(head, 24, -28)), frame(at(head, 24, -28), at(mouth, 24, -14)));
		}
		// 20-24: hit effects, a growing square per set
		int[] hitCol = { 0xFFFFFF, 0xE0E0FF, 0xFFA040, 0xFFC080, 0xC060FF };
		for (int s = 0; s < 5; s++) {
			int img = image(hitCol[s], 16, 16);
			pack(20 + s, frame(at(piece(img, 4, 4), 0, 0)), frame(at(piece(img, 10, 10), 0, 0)), frame(at(piece(img, 16, 16), 0, 0)));
		}
		// 27-29: damage popups rising over the unit (normal, critical, miss); piece 0 = number anchor
		int[] up = new int[12], crit = new int[14], miss = new int[10];
		int critAnchor = piece(white, 0, 0), missP = flat.of(0xC0C0C0, 16, 6);
		for (int i = 0; i < 14; i++) {
			crit[i] = frame(at(critAnchor, 0, -8 - 2 * i));
			if (i < 12)
				up[i] = frame(at(numAnchor, 0, -6 - 2 * i));
			if (i < 10)
				miss[i] = frame(at(missP, 0, -2 * i));
		}
		pack(27, up);
		pack(28, crit);
		pack(29, miss);
		// 30: key prompts over the hero, frame = key index; directions beside the hero, digits in their colour
		int key = piece(boxImg, 14, 14);
		int[] keys = new int[21];
		for (int k = 0; k < 21; k++) {
			// Key 15 sits on the left, 16 on the right, 14 below and 13 lower than the rest; only
			// keys 0-9 get a coloured digit.
			int x = k == 15 ? -24 : k == 16 ? 24 : 0, y = k == 14 ? 24 : k == 15 || k == 16 ? 0 : k == 13 ? -30 : -48;
			keys[k] = k < 10 ? frame(at(key, x, y), at(piece(valImg[k], 8, 8), x, y)) : frame(at(key, x, y));
		}
		pack(30, keys);
		// 32: result card, frames 0-22 grow it, frame 23: marker 0 = numbers (rows 32 px apart), 1 = grade
		int cardImg = image(0x30406A, 200, 150);
		int[] card = new int[24];
		for (int i = 0; i < 23; i++)
			card[i] = frame(at(piece(cardImg, 200 * (i + 1) / 24, 150 * (i + 1) / 24), 0, 0));
		card[23] = frame(at(piece(cardImg, 200, 150), 0, 0), at(lbl, -70, -50), at(lbl, -70, -18), at(lbl, -70, 14),
				at(piece(dark, 28, 28), 70, -18), at(pt, 10, -50), at(pt, 70, -18));
		pack(32, card);
		// 34: combo counter at the top right, 20 frames x 3 ticks; piece 0 = number box, 1 = label
		int[] combo = new int[20];
		// All 20 entries share one frame id.
		Arrays.fill(combo, frame(at(piece(MARKER, 60, 14), -46, 50), at(flat.of(0xFF8040, 40, 6), -26, 62)));
		pack(34, combo);
	}

	/**
	 * The story, behind the door at (9,13) of map 0: map 2 林间村 (the village) and map 3 古井
	 * (the old well). Together they use every script opcode and every event the engine raises.
	 */
	static Level[] storyMaps(int npc, int enemy, int door) throws IOException {
		int body = box(-8, -8, 8, 8);
		int bell = sprite(49, 2, 0, rows(8, bodyFrames(piece(image(0xB08030, 16, 16), 16, 16), body), null));
		int chest = sprite(49, 2, 0, rows(8, bodyFrames(piece(image(0xC09020, 16, 12), 16, 12), body), null));
		int stone = sprite(2, 0, 0, new int[] { frame(at(piece(image(0x60E0C0, 24, 24), 24, 24), 0, 0)) });
		int well = sprite(2, 0, 0, new int[] { frame(at(piece(image(0x304060, 24, 24), 24, 24), 0, 0)) });
		int[] unseen = new int[40];                                  // the caption (kind 62) draws only its lines
		Arrays.fill(unseen, frame(at(marker, 0, 0)));
		int caption = sprite(62, 2, 0, unseen, unseen);
		int glow = image(0xFFF0C0, 240, 320), flash[] = new int[4]; // 9/6: a light filling the screen
		for (int i = 0; i < 4; i++)
			flash[i] = frame(at(piece(glow, 60 * (i + 1), 80 * (i + 1)), 0, 0));
		int light = sprite(49, 0, 0, flash);
		write("2.mid", midi(67, 69, 71));

		// map 2, the village: 詹姆斯 (5,2), 费舍尔 (2,6), 罗亚 (8,4), scarecrow (8,7), bell (4,10), stone (8,12),
		// chest (1,14) walled in at (1,13) and (2,14), fence to the well (3,1), door back (1,1); arrival (2,2)
		Level v = new Level(12, 16);
		// These match the order of the script() calls below (after the reserved 0 and 1): adding
		// or moving a unit first shifts them.
		final int J = 2, F = 3, R = 4, S = 5;                       // scripts the others refer to
		v.strings.set(0, new String[] { "林间村", "钟声停了。" });
		v.commands.set(0, new int[] { cmd(0, 0, op0Text(0, 6)), cmd(1, 0, op4(5, 1, 0, 2)),
				cmd(8, 0, opFlag(3, -1, 0, 2)), cmd(6, 2, op0Text(1, 6)), cmd(6, 2, op10(13, 0, 0, 0)),
				cmd(6, 2, opFlag(3, -1, 0, 1)) }); // countdown 2 sets flag 2, which the auto-mode poll waits for
		v.unit(5, 2, npc, v.script(new String[] {
				"詹姆斯:欢迎来到林间村，旅行者。\n@0@珀尔:我叫珀尔，从西边的草原来。\n^4^罗亚:又来了一个冒险者？\n詹姆斯:村子最近不太平……",
				"你愿意帮助村子吗？", "詹姆斯:那就算了，改变主意再来找我。", "詹姆斯:太好了！先去见见费舍尔和罗亚吧。",
				"金币|经验|力量", "詹姆斯:选一样谢礼吧。", "詹姆斯:古井就在村子北边。", "詹姆斯送来了药草。" },
				cmd(1, 0, op5Activate(1, 0)), cmd(4, 1, op0Text(0, 4)), cmd(4, 1, op11(0, 1, 0)),
				cmd(10, 1, op0Text(2, 4)), cmd(9, 1, op0Text(3, 4)), cmd(9, 1, op10(0, 2, 1, 0)),
				cmd(9, 1, op4(3, 0, 0, 0)), cmd(9, 1, opFlag(8, -1, F, 2)), cmd(9, 1, op4(4, F, 0, 0)),
				cmd(9, 1, op2(0, 40)), cmd(9, 1, opFlag(3, -1, J, 2)),
				cmd(4, 2, op0Text(5, 4)), cmd(4, 2, op11(2, 4, 0)), cmd(11, 3, op6(0, 1, 50)), cmd(11, 4, op6(4, 1, 12)),
				cmd(11, 5, op6(6, 1, 1)), cmd(11, 0, opFlag(3, -1, J, 6)), cmd(4, 6, op0Text(6, 4)),
				cmd(8, 0, op0Text(7, 6)), cmd(8, 0, op6(3, 1, 4))));
		v.unit(2, 6, npc, v.script(new String[] { "费舍尔:我是猎人费舍尔。先练练手：按5键攻击！",
				"费舍尔:很好！看好了，我替你放一次光球。", "费舍尔:最后，按9键试试。", "费舍尔:去找罗亚试试身手吧。" },
				cmd(1, 2, op5Activate(1, 3)), cmd(1, 3, op5Activate(1, 3)), cmd(4, 2, op0Text(0, 4)),
				cmd(4, 2, op10(11, 21, 1, 0)),                    // prompt FIRE/5 and wait (mode 1: until idle again)
				cmd(4, 2, op0Text(1, 4)), cmd(4, 2, op10(12, 7, 0, 0)), // press 7 for her (mode 0: until the orb ends)
				cmd(4, 2, op7(0, 3, 100)), cmd(4, 2, op0Text(2, 4)),
				cmd(4, 2, op10(10, 9, 3, 0)),                     // prompt 9 in play (mode 3: no charge check)
				cmd(4, 2, opFlag(3, -1, F, 3)), cmd(4, 3, op0Text(3, 4))));
		v.unit(8, 4, npc, v.script(new String[] { "罗亚:我是剑术教练罗亚。想试试身手吗？", "接受罗亚的试炼？",
				"罗亚:随时欢迎。", "罗亚:打倒那个稻草人！", "罗亚:去古井看看吧。" },
				cmd(1, 0, op5Activate(1, 3)), cmd(4, 1, op0Text(0, 4)), cmd(4, 1, op11(0, 1, 0)),
				cmd(10, 1, op0Text(2, 4)), cmd(9, 1, op0Text(3, 4)), cmd(9, 1, op10(6, 1, 0, 0)),
				cmd(9, 1, opFlag(8, -1, S, 2)), cmd(9, 1, op4(4, S, 0, 0)), cmd(9, 1, opFlag(3, -1, R, 2)),
				cmd(4, 2, op0Text(3, 4)), cmd(4, 3, op0Text(4, 4))));
		// op14 puts this decor index back into field 1 of the opened cell.
		int fl = Level.index(v.decor, floor);
		v.unit(8, 7, enemy, v.script(new String[] { "罗亚:小心，它发怒了！", "罗亚:干得漂亮！\n珀尔:承让了。" },
				cmd(1, 2, op5Activate(3, 3)), cmd(1, 2, op7(1, 1, 50)), cmd(13, 0, op7(1, 4, 50)),
				cmd(13, 0, op7(1, 5, 100)), cmd(13, 0, op7(1, 0, 0)), cmd(13, 0, op13(0, 5, 0, 0)),
				cmd(13, 0, op0Text(0, 4)), cmd(2, 2, op0Text(1, 4)), cmd(2, 2, op10(6, 0, 0, 0)),
				cmd(2, 2, op6(7, 1, 0)), cmd(2, 2, op6(11, 3, 0)), cmd(2, 2, op14(0, 1, 13, 0)),
				cmd(2, 2, op14(1, FREE, 0, 0)), cmd(2, 2, op14(0, 1, 13, 1)), cmd(2, 2, op14(1, fl, 0, 0)),
				cmd(2, 2, op10(0, 2, 0, 0)), cmd(2, 2, op10(0, 3, 1, 0)), cmd(2, 2, opFlag(3, -1, R, 3)),
				cmd(2, 2, opFlag(3, -1, S, 16))));
		v.unit(4, 10, bell, v.script(new String[] { "珀尔:一口旧钟，敲一下试试。", "当——当——" },
				cmd(1, 0, op5Activate(1, 0)), cmd(4, 0, op0Text(0, 4)), cmd(4, 0, op2(0, 20)),
				cmd(8, 0, op0Text(1, 6)), cmd(8, 0, op2(2, 20)), cmd(8, 0, op10(13, 1, 0, 0))));
		v.trigger(8, 12, stone, v.script(new String[] { "珀尔:石头发出了光……" }, cmd(4, 0, op0Text(0, 4)),
				cmd(4, 0, op2(1, 30))));                                  // global event 8 takes her to the gate
		v.trigger(3, 1, door, v.script(new String[] { "珀尔:栅栏锁着，先去问问詹姆斯吧。" }, cmd(4, 0, op11(3, 0, 2)),
				cmd(9, 0, op1Map(3, 2, 2, 0)), cmd(10, 0, op0Text(0, 4))));
		v.trigger(1, 1, door, v.script(null, cmd(4, 0, op1Map(0, 9, 12, 2))));
		// Taken before the chest's script is added, so K is that script's index.
		int K = v.strings.size();
		v.unit(1, 14, chest, v.script(new String[] { "珀尔:箱子里有一枚戒指和一瓶药水。" }, cmd(1, 0, op5Activate(1, 0)),
				cmd(4, 0, op0Text(0, 4)), cmd(4, 0, op6(3, 1, 3)), cmd(4, 0, op6(0, 2, 15)), cmd(4, 0, op7(0, 2, 100)),
				cmd(4, 0, opFlag(8, -1, K, 16))));
		// Walls the chest in; the trial's op14 later opens (1,13).
		v.cells[13][1] = v.cells[14][2] = cell(SOLID, Level.index(v.decor, wall), 0, 0);

		// map 3, the old well: the caption (10,1), 罗亚 (6,3), a wall (5..7,5), the well (6,8), door back (1,1);
		// the first time the map is ready (script 1, event 12) a cutscene plays
		Level w = new Level(12, 16);
		// C and R3 follow the order of the w.script calls below; V is an empty script kept only as
		// a tag.
		final int C = 2, R3 = 3, V = 4;
		w.unit(10, 1, caption, w.script(null));
		w.unit(6, 3, npc, w.script(null, cmd(1, 0, op5Activate(1, 0))));
		w.script(null);                                                   // V tags the vision in the well
		w.trigger(6, 8, well, w.script(new String[] { "珀尔:井底沉着一封旧信，写着村子的往事。" }, cmd(4, 0, op0Text(0, 4)),
				cmd(4, 0, op10(0, 3, 0, 0)), cmd(4, 0, op6(4, 1, 20))));
		w.trigger(1, 1, door, w.script(null, cmd(4, 0, op1Map(2, 3, 2, 0))));
		w.cells[5][5] = w.cells[5][6] = w.cells[5][7] = cell(SOLID, Level.index(w.decor, wall), 0, 0);
		// Level.index is one-based, so subtract 1 for the position in w.units.
		int lit = Level.index(w.units, light) - 1;
		Level.index(w.units, enemy);                                      // spawned in the vision (op 13)
		w.strings.set(1, new String[] { "罗亚:就是这口古井，听说夜里井底会发光。\n珀尔:过去看看。",
				"珀尔:井底真的在发光！\n^3^罗亚:有东西浮上来了！", "罗亚:是井中的幻影！", "珀尔:幻影消失了……再去井边看看吧。" });
		int[] scene = { op4(5, 0, 0, 0), op9(C, 4, 0, 1), op9(0, 5, 0, 0), op4(7, 1, 0, 0), op4(2, 1, 0, 0),
				op4(1, 8, 6, 8), op0Text(0, 4), op9(R3, 0, 6, 7), op9(0, 0, 5, 7), op9(0, 1, 0, 0), op9(R3, 4, 0, 4),
				op9(0, 5, 0, 0), op9(lit, 6, 0, 2), op2(3, 10), op0Text(1, 4), op4(6, 1, 12, 0), op13(0, 0, 6, 0),
				op13(1, 1, 6, 0), op13(1, 3, 4, 0), op13(1, 4, V, 0), op9(V, 4, 0, 4), op9(0, 5, 0, 0),
				op0Text(2, 4), op4(6, 0, 0, 0), op4(2, 0, 0, 0), op4(7, 0, 0, 0), opFlag(8, -1, C, 16),
				opFlag(3, -1, 1, 2), op0Text(3, 4) };
		for (int i = 0; i < scene.length; i++)
			scene[i] = cmd(12, 1, scene[i]);                            // runs once: the last step sets flag 2
		w.commands.set(1, scene);
		return new Level[] { v, w };
	}

	public static void main(String[] args) throws IOException {
		dir = Path.of(args[0]);

		// images, one colour per role
		int ui = image(0x909090, 32, 32), uiFill = image(0x203060, 32, 32), uiFill2 = image(0x204840, 32, 32);
		int heroImg = image(0x3050F0, 16, 16), enemyImg = image(0xE03030, 16, 16);
		int npcImg = image(0xF0E040, 16, 16), bossImg = image(0xA030C0, 24, 24), arrowImg = image(0xFFFFFF, 6, 6);
		int floorImg = image(0x40A040, 24, 24), wallImg = image(0x805030, 24, 24);
		int doorImg = image(0xE040E0, 24, 24), itemImg = image(0x40E0E0, 16, 16);
		int menuOn = image(0xF0A020, 120, 20), menuOff = image(0x505050, 120, 20);
		int titleImg = image(0xC08040, 180, 60);

		// pieces 0-3 feed costTable (pack 26): marker, digit set, equipment placeholders never drawn
		marker = piece(MARKER, 8, 8);
		int uiSmall = piece(ui, 8, 8);
		int weaponSlot = piece(254, 8, 8), armorSlot = piece(253, 8, 8);
		int icon = piece(ui, 12, 12), softBg = piece(uiFill, 28, 20), fill = piece(uiFill, 8, 8), fill2 = piece(uiFill2, 8, 8);
		int heroP = piece(heroImg, 16, 16), enemyP = piece(enemyImg, 16, 16), npcP = piece(npcImg, 16, 16);
		int bossP = piece(bossImg, 24, 24), itemP = piece(itemImg, 16, 16), arrowP = piece(arrowImg, 6, 6);
		int[] dirX = { 0, 6, 6, 6, 0, -6, -6, -6 }, dirY = { -6, -6, 0, 6, 6, 6, 0, -6 };
		int floorP = piece(floorImg, 24, 24), wallP = piece(wallImg, 24, 24), doorP = piece(doorImg, 24, 24);
		int onP = piece(menuOn, 120, 20), offP = piece(menuOff, 120, 20), titleP = piece(titleImg, 180, 60);

		int body = box(-8, -8, 8, 8), hit = box(-26, -8, 2, 8);
		int bossBody = box(-12, -12, 12, 12), bossHit = box(-36, -12, 2, 12);

		// unit sprites: hero rows 4-7, 9, 10, 13, 14 attack; enemy row 4 attacks
		hero = sprite(0, 2, 0, rows(18, bodyFrames(heroP, body), attackFrames(heroP, body, hit), 4, 5, 6, 7, 9, 10, 13, 14));
		int[] step = bodyFrames(heroP, body);
		// Replaces the shared normal array instead of writing into it.
		spriteRows.get(hero)[8] = new int[] { step[0], step[1], step[0], step[1] }; // the dash (row 8) lasts 4 frames
		int enemy = sprite(1, 2, 1, rows(8, bodyFrames(enemyP, body), attackFrames(enemyP, body, hit), 4));
		int npc = sprite(49, 2, 0, rows(8, bodyFrames(npcP, body), null));
		// boss kind 28: attack rows 4-6 (states 19-21), row 7 = its summoned projectiles
		int boss = sprite(28, 2, 2,
				rows(8, bodyFrames(bossP, bossBody), attackFrames(bossP, bossBody, bossHit), 4, 5, 6, 7));
		// kind 63: direction indicator drawn at a fixed screen spot, row = one of 8 directions toward the hero
		int[][] pointing = new int[8][];
		for (int d = 0; d < 8; d++)
			pointing[d] = new int[] { frame(at(arrowP, 0, 0), at(arrowP, dirX[d], dirY[d])) };
		int indicator = sprite(63, 2, 0, pointing);
		floor = sprite(2, 0, 0, new int[] { frame(at(floorP, 0, 0)) });
		wall = sprite(2, 0, 0, new int[] { frame(at(wallP, 0, 0)) });
		int door = sprite(2, 0, 0, new int[] { frame(at(doorP, 0, 0)) });

		// sprite packs; generic packs: marker frames FM, 70-piece frames FV
		int fm = markerGrid(40, 8, -56, -60, 16, 24), fv = repeat(uiSmall, 70);
		int[] generic = new int[30];
		Arrays.fill(generic, fv);
		// Every pack starts out generic; the specific packs written after this replace their
		// entries.
		for (int f : new int[] { 0, 1, 2, 3, 4, 5, 6, 19, 23 })
			generic[f] = fm;
		for (int p = 0; p < 35; p++)
			pack(p, generic);
		// 0: title; frame 0 markers give the main-menu y-range
		pack(0, frame(at(titleP, 0, -100), at(marker, 0, -20), at(marker, 0, 130)));
		// 1: frame 0 = arrows down/right/up/left, softkey icons 4-6, softkey backgrounds 7/8; 1-2 = boxes
		pack(1, frame(at(uiSmall, 0, 0), at(uiSmall, 0, 0), at(uiSmall, 0, 0), at(uiSmall, 0, 0),
				at(icon, 6, 6), at(icon, 6, 6), at(icon, 6, 6), at(softBg, 14, -10), at(softBg, -14, -10)),
				nineBox(uiSmall, fill), nineBox(uiSmall, fill2));
		// 6: loading animation, drawn at the bottom-right corner
		int[] loading = new int[4];
		for (int f = 0; f < 4; f++) {
			int[] dots = new int[f + 1];
			for (int i = 0; i <= f; i++)
				dots[i] = at(uiSmall, -100 + 12 * i, -20);
			loading[f] = frame(dots);
		}
		pack(6, loading);
		// 7: main-menu items, frame id selected and id+7 not, drawn at x = 0
		int on = frame(at(onP, 120, 0)), off = frame(at(offP, 120, 0));
		// Ids 0-6 are the selected frames and 7-13 the unselected ones.
		pack(7, on, on, on, on, on, on, on, off, off, off, off, off, off, off);
		// 26: costTable [0][0] marker, [1][0] digit set, [2][0]/[3][0] equipment placeholders
		pack(26, frame(at(marker, 0, 0)), frame(at(uiSmall, 0, 0)), frame(at(weaponSlot, 0, 0)),
				frame(at(armorSlot, 0, 0)));
		// uiSmall is the piece of costTable[1][0] (pack 26 frame 1), which uiPacks needs as the
		// normal damage-number anchor.
		uiPacks(uiSmall);                                   // packs 2, 3, 8, 9, 12-17, 20-24, 27-30, 32, 34

		// data sets
		dataSet(0, "nnnnnnnnnnnnnnnnnn", // hero: atk def hp crit c4 dropBonus gold level equip*3 growth*3 charges*4
				10, 2, 100, 5, 0, 0, 100, 1, 0, 0, 0, 2, 1, 10, 10, 10, 10, 10);
		dataSet(1, "tnnnnnnnnnnnnnnnnt", // items: name type icon atk def hp crit s4 s5 price group upgrade%/cost*3 text
				"无", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "",
				"木剑", 1, 1, 5, 0, 0, 0, 0, 0, 50, 1, 100, 20, 0, 40, 50, 80, "一把普通的木剑。",
				"皮甲", 2, 2, 0, 3, 0, 0, 0, 0, 40, 1, 80, 20, 60, 40, 40, 80, "结实的皮甲。",
				"戒指", 3, 3, 1, 1, 0, 0, 0, 0, 30, 2, 80, 20, 60, 40, 40, 80, "朴素的戒指。",
				"药草", 5, 4, 0, 0, 30, 0, 0, 0, 10, 2, 0, 0, 0, 0, 0, 0, "恢复三成生命。");
		dataSet(2, "tnnnnnnnnnnnnnnnnn", // units: name atk def hp crit evade aggro pause speed drop% group tier exp gold s13-15 level
				"史莱姆", 4, 1, 30, 0, 0, 3, 10, 2, 50, 1, 1, 20, 5, 0, 0, 0, 1,
				"村民", 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1,
				"魔王", 8, 3, 150, 5, 0, 5, 12, 2, 50, 1, 2, 50, 30, 0, 0, 0, 3,
				"稻草人", 3, 2, 100, 0, 0, 3, 12, 2, 0, 1, 1, 30, 10, 0, 0, 0, 1,
				"幻影", 1, 0, 20, 0, 0, 0, 10, 1, 0, 1, 1, 0, 0, 0, 0, 0, 1);
		dataSet(3, "t", "村民请你消灭附近的史莱姆。", "前往地下室，击败魔王。", "接受罗亚的试炼。", "调查村子北边的古井。");
		dataSet(4, "nnnn", 0, 150, 0, 2, 0, 200, 0, 3, 0, 300, 0, 5, 0, 300, 0, 5); // skills: -, damage x%, -, cooldown s
		dataSet(5, "ttt", "1\n2\n3\n4", "", "");                                  // shop 0: item ids
		dataSet(6, "nn", 0, 0, 0, 20, 0, 50, 0, 120, 0, 80, 0, 16, 0, 3, 0, 1);  // upgrade %, drop tiers
		Object[] colours = ("FFFFFF FF0000 00FF00 0000FF FFFF00 00FFFF FF00FF 000000 808080 C0C0C0 800000 008000 "
				+ "000080 808000 008080 800080 FF8000 80FF00 0080FF FF0080 8000FF 00FF80 FFC0C0 C0FFC0 C0C0FF "
				+ "FFFFC0 C0FFFF FFC0FF 404040 A0A0A0 602000 206000 002060 E0E0E0 F0D080 80C0FF").split(" ");
		dataSet(7, "t", colours);
		dataSet(8, "t", "0^1", "2^3");                                            // world map: area 0 = maps 0, 1; 1 = 2, 3
		for (int t = 9; t <= 12; t++)
			dataSet(t, "nnnnn", 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0);      // unlock tables

		// maps
		Level m0 = new Level(12, 16);
		// the slime: death gives 10 gold and starts its respawn timer (event 8 shows it again)
		m0.unit(8, 3, enemy, m0.script(null, cmd(1, 0, op5Activate(0, 3)), cmd(2, 0, op6(0, 1, 10)),
				cmd(2, 0, op2(0, 60)), cmd(8, 0, op5Activate(0, 3))));
		m0.unit(10, 1, indicator, m0.script(null, cmd(1, 0, op5Activate(0, 0))));
		m0.unit(9, 9, npc, m0.script(new String[] { "村民:你好，勇者。\n村民:看看我的商品吧。" },
				cmd(1, 0, op5Activate(1, 0)), cmd(4, 0, op0Text(0, 4)), cmd(4, 0, op4(0, 0, 0, 0)),
				cmd(4, 0, op10(0, 0, 1, 0))));
		m0.trigger(2, 13, door, m0.script(null, cmd(4, 0, op1Map(1, 1, 1, 1))));
		m0.trigger(9, 13, door, m0.script(null, cmd(4, 0, op1Map(2, 2, 2, 1))));   // the village (storyMaps)
		Level m1 = new Level(10, 14);
		m1.trigger(4, 4, door, m1.script(null, cmd(4, 0, op1Map(0, 3, 12, 1))));
		m1.unit(6, 11, boss, m1.script(null, cmd(1, 0, op5Activate(2, 3))));
		m1.trigger(8, 1, door, m1.script(null, cmd(4, 0, op10(5, -1, 0, 0))));   // the end: back to the title
		m1.trigger(1, 5, door, m1.script(null, cmd(4, 0, op1Map(7, 1, 1, 1))));   // a map that is not there
		// The position in this array is the N of resmap<N>.bin and the map id used by op1Map and
		// op11.
		Level[] story = storyMaps(npc, enemy, door), maps = { m0, m1, story[0], story[1] };

		// texts[] of res.png; 0-4 are filled from CH.txt
		String[] texts = new String[24];
		Arrays.fill(texts, "");
		texts[5] = "确定\n返回\n继续\n取消\n是\n否";
		texts[7] = "购买\n取消";
		texts[9] = lines(0, "地图%0载入失败", 3, "攻击", 4, "防御", 5, "恢复生命", 6, "暴击", 7, "闪避", 8, "幸运");
		texts[10] = "强化\n卸下\n详情\n取消";
		texts[11] = lines(3, "攻击", 4, "防御", 5, "生命", 6, "暴击", 7, "闪避", 8, "幸运");
		texts[13] = "装备\n强化\n出售\n详情\n取消";
		texts[15] = "使用\n详情\n取消";
		texts[16] = lines(0, "冒险开始了！", 1, "技能次数不足", 2, "技能冷却中", 3, "没有药品", 8, "背包已满",
				9, "生命值过低！", 13, "金钱不足", 17, "强化成功", 18, "强化失败", 19, "已达最高等级", 24, "无法卸下");
		texts[18] = "小提示：\n按5键攻击\n按1、3、7、9键使用技能\n按*、0、#键使用药品\n按左软键打开菜单\n记得及时存档";
		texts[19] = lines(0, "获得金钱", 1, "游戏暂停", 2, "按0键继续", 4, "音乐：开", 5, "音乐：关", 7, "暂无任务",
				8, "获得", 9, "自动用药：开", 10, "自动用药：关");
		texts[23] = "很久以前|这片大地上|住着一位勇者";
		int[] global = { cmd(1, 0, op6(1, 1, 1)), cmd(1, 0, op6(1, 1, 2)), cmd(1, 0, op6(1, 3, 4)), // 木剑, 皮甲, 3 药草
				cmd(1, 0, op1Map(0, 2, 2, 1)),                                                    // then map 0
				cmd(8, 0, op1Map(2, 2, 2, 1)) };                   // countdown 1 (op 2 var 1) over: the village gate

		// files
		ByteArrayOutputStream imgFile = new ByteArrayOutputStream(), uiFile = new ByteArrayOutputStream(),
				dsFile = new ByteArrayOutputStream();
		// Only images get a size prefix, and it is a short, so each PNG must stay under 65536
		// bytes.
		int[] imgOffsets = concat(images.toArray(new byte[0][]), imgFile, true);
		int[] packOffsets = concat(packs, uiFile, false);
		int[] dsOffsets = concat(dataSets, dsFile, false);
		write("resimg.png", imgFile.toByteArray());
		write("resUI.bin", uiFile.toByteArray());
		write("resDataSets.bin", dsFile.toByteArray());
		for (int m = 0; m < maps.length; m++)
			write("resmap" + m + ".bin", maps[m].bytes());

		Out res = new Out();
		res.d.writeInt(6 << 24);                    // 6 directories, no screen-size block
		res.ints();
		res.ints(dsOffsets);
		res.ints();
		res.ints(imgOffsets);
		res.ints(packOffsets);
		// The values are all 0; only the length is read as the map count.
		res.ints(new int[maps.length]);             // map count
		res.d.writeUTF("");
		res.strings(texts);
		res.ints(global);
		res.ints(boxes.stream().mapToInt(Integer::intValue).toArray());
		res.d.writeShort(0);
		res.d.writeShort(pieces.size());
		for (int[] p : pieces) {
			// The image id fills the top 8 bits (255 for markers); width and height share the
			// second word at 12 bits each.
			res.d.writeInt(p[0] << 24 | 2048 << 12 | 2048);
			res.d.writeInt(p[1] << 12 | p[2]);
		}
		res.d.writeShort(frames.size());
		for (int[] f : frames)
			res.ints(f);
		res.d.writeByte(spriteInfo.size());
		for (int s = 0; s < spriteInfo.size(); s++) {
			res.d.writeInt(spriteInfo.get(s));
			res.d.writeByte(spriteRows.get(s).length);
			for (int[] row : spriteRows.get(s))
				res.shorts(row);
		}
		write("res.png", res.bytes());

		// splash logos, music
		write("logo/gameLogo.png", png(0xC08040, 180, 60));
		write("logo/gamestar.png", png(0xF0E040, 120, 20));
		write("logo/bg.png", png(0x203060, 176, 208));
		for (int i = 0; i < 6; i++)
			write("logo/logo" + i + ".png", png(0x40A040 + 0x200000 * i, 40, 40));
		write("logo/logo51.png", png(0xE03030, 40, 40));
		write("logo/logo52.png", png(0x3050F0, 40, 40));
		write("logo/last.png", png(0x805030, 240, 160));
		write("logo/sound1.mid", midi(60, 64, 67));
		write("10.mid", midi(72, 67));
		write("0.mid", midi(60, 62));
		write("1.mid", midi(64, 65));
	}
}
