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
 * Writes the placeholder content the game reads (formats: /work/shared/resources.md).
 * Usage: java tools/Content.java <outputDir>   (CH.txt is the plain text file src/main/resources/CH.txt)
 * Art is flat-coloured rectangles, one colour per role.
 */
public class Content {

	// ---------- images (/resimg.png records) ----------
	static final List<byte[]> images = new ArrayList<>();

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
		return images.size() - 1;
	}

	// ---------- pieces, frames, boxes (res.png) ----------
	static final int MARKER = 255;                  // costTable[0][0]: marker pieces are never drawn
	static final List<int[]> pieces = new ArrayList<>(); // {image, w, h}
	static final List<int[]> frames = new ArrayList<>();
	static final List<Integer> boxes = new ArrayList<>(Arrays.asList(0)); // box 0 = none

	/** A piece: the top-left w x h of an image, not transformed. */
	static int piece(int image, int w, int h) {
		pieces.add(new int[] { image, w, h });
		return pieces.size() - 1;
	}

	/** A frame element: piece k centred at (dx,dy) from the anchor. */
	static int at(int k, int dx, int dy) {
		return k << 20 | (dx + 512) << 10 | (dy + 512);
	}

	/** The optional last word of a unit frame: delay rate 1, hit box, body box. */
	static int extra(int hitBox, int bodyBox) {
		return 0x80000000 | 1 << 26 | hitBox << 13 | bodyBox;
	}

	static int frame(int... elements) {
		frames.add(elements);
		return frames.size() - 1;
	}

	/** A box relative to the unit position (authored facing left). */
	static int box(int l, int t, int r, int b) {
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
		int w = pieces.get(edge)[1] / 2;
		return frame(at(edge, w, w), at(edge, w, -w), at(edge, -w, w), at(edge, -w, -w),
				at(edge, w, w), at(edge, w, w), at(edge, w, w), at(edge, w, w), at(fill, w, w));
	}

	// ---------- sprites (animated units and decorations) ----------
	static final List<Integer> spriteInfo = new ArrayList<>();
	static final List<int[][]> spriteRows = new ArrayList<>();

	/** kind: 0 hero, <50 unit, 49 neutral, 27-31 boss, 2 ground decoration; icon: HUD target icon + 1. */
	static int sprite(int kind, int delay, int icon, int[]... rows) {
		spriteInfo.add(delay | kind << 4 | icon << 16);
		spriteRows.add(rows);
		return spriteInfo.size() - 1;
	}

	/** n animation rows: the listed rows play 'special', the others 'normal'. */
	static int[][] rows(int n, int[] normal, int[] special, int... specialRows) {
		int[][] r = new int[n][];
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
		o.d.writeShort(cells.length / cols);
		for (int c = 0; c < cols; c++)
			o.d.writeUTF("c" + c);
		for (int c = 0; c < cols; c++)
			o.d.writeInt(layout[c]);
		o.d.writeShort(texts);
		o.d.writeShort(numbers);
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

	// ---------- script commands (resources.md 2.8) ----------
	static int cmd(int event, int level, int op) {
		return event << 28 | level << 24 | op;
	}

	/** Show strings[idx] line by line; style 4 = dialogue ("name:text" lines). */
	static int op0Text(int idx, int style) {
		return 0 << 20 | idx << 14 | style << 10;
	}

	static int op1Map(int map, int x, int y, int dir) {
		return 1 << 20 | map << 14 | x << 8 | y << 2 | dir;
	}

	/** sub 0 = shop: p1 = ds-5 row, p2 = ds-5 column. */
	static int op4(int sub, int p1, int p2, int p3) {
		return 4 << 20 | sub << 17 | p1 << 12 | p2 << 6 | p3;
	}

	/** Activates the cell's unit with ds-2 stats row. */
	static int op5Activate(int row, int dir) {
		return 5 << 20 | row << 4 | dir << 2;
	}

	/** stat 0 gold += n*v; 1-3 item v, n times; 4 exp += n*v. */
	static int op6(int stat, int n, int v) {
		return 6 << 20 | stat << 16 | (n + 63) << 9 | v;
	}

	/** sub 0 = quest entry: p = ds-3 row, v != 0, f = 0. */
	static int op10(int sub, int p, int v, int f) {
		return 10 << 20 | sub << 16 | (p + 1) << 10 | v << 2 | f;
	}

	// ---------- maps (/resmap<N>.bin) ----------
	static final int FREE = 1, SOLID = 2;          // tile types (pairs below)

	static int cell(int type, int decor, int unit, int script) {
		return type | decor << 4 | unit << 8 | script << 16;
	}

	static class Level {
		final int[][] cells;
		final List<Integer> decor = new ArrayList<>(), units = new ArrayList<>();
		final List<String[]> strings = new ArrayList<>();
		final List<int[]> commands = new ArrayList<>();

		/** A walled room; units.get(0) is the hero sprite; scripts 0 and 1 start empty. */
		Level(int cols, int rows) {
			cells = new int[rows][cols];
			units.add(hero);
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < cols; x++)
					cells[y][x] = x == 0 || y == 0 || x == cols - 1 || y == rows - 1
							? cell(SOLID, index(decor, wall), 0, 0) : cell(FREE, index(decor, floor), 0, 0);
			script(null);
			script(null);
		}

		static int index(List<Integer> list, int sprite) {
			if (!list.contains(sprite))
				list.add(sprite);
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
				for (int s : list)
					o.d.writeByte(s);
			}
			o.d.writeShort(strings.size() - 1);
			for (int s = 1; s < strings.size(); s++) {
				o.strings(strings.get(s));
				o.ints(commands.get(s));
			}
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
		o.d.writeInt(t.b.size());
		o.d.write(t.bytes());
		return o.bytes();
	}

	static Path dir;

	static void write(String name, byte[] data) throws IOException {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	// ---------- the content ----------
	static int marker, hero, floor, wall;

	public static void main(String[] args) throws IOException {
		dir = Path.of(args[0]);

		// images, one colour per role
		int ui = image(0x909090, 32, 32), uiFill = image(0x203060, 32, 32), uiFill2 = image(0x204840, 32, 32);
		int heroImg = image(0x3050F0, 16, 16), enemyImg = image(0xE03030, 16, 16);
		int npcImg = image(0xF0E040, 16, 16), bossImg = image(0xA030C0, 24, 24);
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
		int bossP = piece(bossImg, 24, 24), itemP = piece(itemImg, 16, 16);
		int floorP = piece(floorImg, 24, 24), wallP = piece(wallImg, 24, 24), doorP = piece(doorImg, 24, 24);
		int onP = piece(menuOn, 120, 20), offP = piece(menuOff, 120, 20), titleP = piece(titleImg, 180, 60);

		int body = box(-8, -8, 8, 8), hit = box(-26, -8, 2, 8);
		int bossBody = box(-12, -12, 12, 12), bossHit = box(-36, -12, 2, 12);

		// unit sprites: hero rows 4-7, 9, 10, 13, 14 attack; enemy row 4 attacks
		hero = sprite(0, 2, 0, rows(18, bodyFrames(heroP, body), attackFrames(heroP, body, hit), 4, 5, 6, 7, 9, 10, 13, 14));
		int enemy = sprite(1, 2, 1, rows(8, bodyFrames(enemyP, body), attackFrames(enemyP, body, hit), 4));
		int npc = sprite(49, 2, 0, rows(8, bodyFrames(npcP, body), null));
		int boss = sprite(27, 2, 1,
				rows(8, bodyFrames(bossP, bossBody), attackFrames(bossP, bossBody, bossHit), 4, 5, 6));
		floor = sprite(2, 0, 0, new int[] { frame(at(floorP, 0, 0)) });
		wall = sprite(2, 0, 0, new int[] { frame(at(wallP, 0, 0)) });
		int door = sprite(2, 0, 0, new int[] { frame(at(doorP, 0, 0)) });

		// sprite packs (names.md 5); generic packs: marker frames FM, 70-piece frames FV
		int fm = markerGrid(40, 8, -56, -60, 16, 24), fv = repeat(uiSmall, 70);
		int[] generic = new int[30];
		Arrays.fill(generic, fv);
		for (int f : new int[] { 0, 1, 2, 3, 4, 5, 6, 19, 23 })
			generic[f] = fm;
		for (int p = 0; p < 35; p++)
			pack(p, generic);
		int[] hudPack = generic.clone();
		hudPack[16] = repeat(itemP, 23);                    // item icons: piece = icon-1
		pack(2, hudPack);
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
		pack(7, on, on, on, on, on, on, on, off, off, off, off, off, off, off);
		// 26: costTable [0][0] marker, [1][0] digit set, [2][0]/[3][0] equipment placeholders
		pack(26, frame(at(marker, 0, 0)), frame(at(uiSmall, 0, 0)), frame(at(weaponSlot, 0, 0)),
				frame(at(armorSlot, 0, 0)));

		// data sets (names.md 5)
		dataSet(0, "nnnnnnnnnnnnnnnnnn", // hero: atk def hp crit c4 dropBonus gold level equip*3 growth*3 charges*4
				10, 2, 100, 5, 0, 0, 100, 1, 0, 0, 0, 2, 1, 10, 3, 3, 3, 3);
		dataSet(1, "tnnnnnnnnnnnnnnnnt", // items: name type icon atk def hp crit s4 s5 price group upgrade%/cost*3 text
				"无", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "",
				"木剑", 1, 1, 5, 0, 0, 0, 0, 0, 50, 1, 80, 20, 60, 40, 40, 80, "一把普通的木剑。",
				"皮甲", 2, 2, 0, 3, 0, 0, 0, 0, 40, 1, 80, 20, 60, 40, 40, 80, "结实的皮甲。",
				"戒指", 3, 3, 1, 1, 0, 0, 0, 0, 30, 2, 80, 20, 60, 40, 40, 80, "朴素的戒指。",
				"药草", 5, 4, 0, 0, 30, 0, 0, 0, 10, 2, 0, 0, 0, 0, 0, 0, "恢复三成生命。");
		dataSet(2, "tnnnnnnnnnnnnnnnnn", // units: name atk def hp crit evade aggro pause speed drop% group tier exp gold s13-15 level
				"史莱姆", 4, 1, 30, 0, 0, 3, 10, 2, 50, 1, 1, 10, 5, 0, 0, 0, 1,
				"村民", 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1,
				"魔王", 8, 3, 150, 5, 0, 4, 12, 2, 50, 1, 2, 50, 30, 0, 0, 0, 3);
		dataSet(3, "t", "村民请你消灭附近的史莱姆。", "前往地下室，击败魔王。");
		dataSet(4, "nnnn", 0, 150, 0, 2, 0, 200, 0, 3, 0, 300, 0, 5, 0, 300, 0, 5); // skills: -, damage x%, -, cooldown s
		dataSet(5, "ttt", "1\n2\n3\n4", "", "");                                  // shop 0: item ids
		dataSet(6, "nn", 0, 0, 0, 20, 0, 50, 0, 120, 0, 80, 0, 16, 0, 3, 0, 1);  // upgrade %, drop tiers
		Object[] colours = ("FFFFFF FF0000 00FF00 0000FF FFFF00 00FFFF FF00FF 000000 808080 C0C0C0 800000 008000 "
				+ "000080 808000 008080 800080 FF8000 80FF00 0080FF FF0080 8000FF 00FF80 FFC0C0 C0FFC0 C0C0FF "
				+ "FFFFC0 C0FFFF FFC0FF 404040 A0A0A0 602000 206000 002060 E0E0E0 F0D080").split(" ");
		dataSet(7, "t", colours);
		dataSet(8, "t", "0^1");                                                   // world map: area 0 = maps 0, 1
		for (int t = 9; t <= 12; t++)
			dataSet(t, "nnnnn", 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0);      // unlock tables

		// maps
		Level m0 = new Level(12, 16);
		m0.unit(8, 3, enemy, m0.script(null, cmd(1, 0, op5Activate(0, 3)), cmd(2, 0, op6(0, 1, 10))));
		m0.unit(5, 6, npc, m0.script(new String[] { "村民:你好，勇者。\n村民:看看我的商品吧。" },
				cmd(1, 0, op5Activate(1, 0)), cmd(4, 0, op0Text(0, 4)), cmd(4, 0, op4(0, 0, 0, 0)),
				cmd(4, 0, op10(0, 0, 1, 0))));
		m0.trigger(2, 13, door, m0.script(null, cmd(4, 0, op1Map(1, 1, 1, 1))));
		Level m1 = new Level(10, 14);
		m1.trigger(4, 4, door, m1.script(null, cmd(4, 0, op1Map(0, 3, 12, 1))));
		m1.unit(6, 11, boss, m1.script(null, cmd(1, 0, op5Activate(2, 3))));
		Level[] maps = { m0, m1 };

		// texts[] of res.png (resources.md 2.10); 0-4 are filled from CH.txt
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
		int[] global = { cmd(1, 0, op6(1, 1, 1)), cmd(1, 0, op1Map(0, 2, 2, 1)) }; // give 木剑, enter map 0

		// files
		ByteArrayOutputStream imgFile = new ByteArrayOutputStream(), uiFile = new ByteArrayOutputStream(),
				dsFile = new ByteArrayOutputStream();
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
		res.ints(new int[maps.length]);             // map count
		res.d.writeUTF("");
		res.strings(texts);
		res.ints(global);
		res.ints(boxes.stream().mapToInt(Integer::intValue).toArray());
		res.d.writeShort(0);
		res.d.writeShort(pieces.size());
		for (int[] p : pieces) {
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
