/*
 * Generates every resource file the game loads and writes each one into the output folder given as
 * the second argument. main() calls one builder per resource, and each builder returns a byte
 * array laid out through DataOutputStream, so every multi-byte number is big-endian. Most results
 * go through pack(), which prefixes an LZMA stream with its length, while the trig table, the
 * promo file and the PNGs are written raw. The static out folder must be set before any write. The
 * sheet lists tie the builders together: images(), anims() and maps() all derive their content
 * from LEVEL_SHEETS or MENU_SHEETS and from boxes().
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Builds the game's resources into one folder: java Packer.java {this folder} {output folder}.
 * The art is a placeholder of flat single-colour boxes, the sounds are silent MIDI files and the
 * text comes from strings.txt. The formats are those that GameCanvas, Animation and Actor read.
 */
public class Packer {
    /**
     * Number of level records written by maps() and actors(), numbered 0 to 6.
     */
    static final int LEVELS = 7;
    /**
     * Map size in tiles: 40 by 15 gives 600 tiles per layer.
     */
    static final int MAP_WIDTH = 40;
    static final int MAP_HEIGHT = 15;
    // The level sheets GameCanvas and the actors draw, and the menu sheets.
    static final int[] LEVEL_SHEETS = {0, 5, 8, 16, 18, 22, 24, 26, 27};
    /**
     * Only sheet 30 has its own case in boxes(); 31 and 32 get the default boxes.
     */
    static final int[] MENU_SHEETS = {30, 31, 32};
    /**
     * Output folder; main() sets it first because write() resolves every name against it.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[0] is the folder that holds strings.txt, and args[1] is where the files go.
        out = new File(args[1]);
        out.mkdirs();
        write("tri.bin", trig());
        pack("string", strings(new File(args[0], "strings.txt")));
        pack("font", fonts());
        // Menu and level sheets go into separate image and animation files, and each pair is built
        // from the same list, so the image and anim records cover the same sheets.
        pack("menuimage", images(MENU_SHEETS));
        pack("menuanim", anims(MENU_SHEETS));
        pack("image", images(LEVEL_SHEETS));
        pack("anim", anims(LEVEL_SHEETS));
        pack("sound", sounds());
        pack("maps", maps());
        pack("actors", actors());
        write("IGP.bin", promo());
        write("net.png", png(8, 10, 0x405060));
        write("end_04.png", png(120, 100, 0x806020));
        // The tileset: an empty tile and a floor tile.
        BufferedImage tiles = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // Tiles are 20 px squares side by side: tile 0 at x 0 is the empty tile and tile 1 at x 20
        // is the floor, matching the 0 and 1 that maps() writes into the base layer.
        fill(tiles, 0, 20, 20, 0x102040);
        fill(tiles, 20, 20, 20, 0x806040);
        write("tiles.png", png(tiles));
    }

    static void write(String name, byte[] data) throws Exception {
        // Any existing file of the same name is replaced, since Files.write truncates by default.
        Files.write(new File(out, name).toPath(), data);
    }

    // A 4-byte big-endian length, then an LZMA file with the size in its header and no end marker.
    static void pack(String name, byte[] data) throws Exception {
        ByteArrayOutputStream lzma = new ByteArrayOutputStream();
        LZMAOutputStream stream = new LZMAOutputStream(lzma, new LZMA2Options(), data.length);
        stream.write(data);
        // Closing flushes the last compressed bytes, so lzma.size() is only final after close().
        stream.close();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The length counts only the LZMA bytes, not the 4-byte prefix: a 300-byte stream gives a
        // 304-byte file.
        new DataOutputStream(file).writeInt(lzma.size());
        lzma.writeTo(file);
        write(name, file.toByteArray());
    }

    // 91 sines, then 90 tangents, of whole degrees in 16.16 fixed point.
    static byte[] trig() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The loop includes 90, so sin 90 gives 65536 and sin 30 gives 32768.
        for (int i = 0; i <= 90; i++) {
            data.writeInt((int) Math.round(Math.sin(Math.toRadians(i)) * 65536));
        }
        // The loop stops at 89 because tan 90 is unbounded; tan 45 gives 65536, and tan 89, about
        // 57.3 × 65536, still fits in an int.
        for (int i = 0; i < 90; i++) {
            data.writeInt((int) Math.round(Math.tan(Math.toRadians(i)) * 65536));
        }
        return bytes.toByteArray();
    }

    // One record per set: the set byte, then the set's strings joined by '~' as a UTF string.
    static byte[] strings(File file) throws Exception {
        TreeMap<Integer, TreeMap<Integer, String>> sets = new TreeMap<>();
        TreeMap<Integer, String> set = null;
        // A line starting with '[' opens a set numbered by the digits up to ']'. key=value lines
        // go into the current set, and '#' lines and lines with no '=' after the first character
        // are skipped. A key line before any header has no set to go into and stops the run with a
        // NullPointerException.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("[")) {
                set = new TreeMap<>();
                sets.put(Integer.parseInt(line.substring(1, line.indexOf(']'))), set);
            } else if (!line.startsWith("#") && line.indexOf('=') > 0) {
                // Keys are taken modulo 1024, so 1025 goes to slot 1, and if key 1 also appears,
                // the later line replaces the earlier one.
                set.put(Integer.parseInt(line.substring(0, line.indexOf('='))) % 1024, line.substring(line.indexOf('=') + 1));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // TreeMap iterates in ascending key order, so the records come out sorted by set number.
        for (int id : sets.keySet()) {
            StringBuilder joined = new StringBuilder();
            // Gaps up to the highest key are filled with empty strings so that position i of the
            // joined text is always string i: keys 0 and 2 with values a and c give "a~~c".
            for (int i = 0; i <= sets.get(id).lastKey(); i++) {
                joined.append(i > 0 ? "~" : "").append(sets.get(id).getOrDefault(i, ""));
            }
            // writeByte keeps only the low 8 bits, so set numbers above 255 wrap; writeUTF throws
            // if a set's encoded text exceeds 65535 bytes.
            data.writeByte(id);
            data.writeUTF(joined.toString());
        }
        return bytes.toByteArray();
    }

    /**
     * Four fonts of 127 glyphs, each a box of one size, in 6 palettes of one colour: the flags
     * ask for 32-bit palettes, one byte per pixel and a size per glyph.
     */
    static byte[] fonts() throws Exception {
        int[][] sizes = {{6, 10}, {10, 20}, {4, 7}, {7, 12}};
        int[] colours = {0xffffff, 0xa0a0a0, 0xffd040, 0x80c0ff, 0x60e060, 0xff8040};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int[] size : sizes) {
            data.writeInt(8192);
            // Pixel block size, one byte per pixel for 127 glyphs: 127 × 6 × 10 = 7620 bytes for
            // the first font.
            data.writeInt(127 * size[0] * size[1]);
            data.writeByte(colours.length);
            data.writeByte(1);
            for (int colour : colours) {
                // The top byte is forced to 0xff so each palette entry is fully opaque.
                data.writeInt(0xff000000 | colour);
            }
            data.write(new byte[127 * size[0] * size[1]]);
            // The glyph count, then each glyph's width and height, which are the same for all
            // glyphs of a font.
            data.writeShort(127);
            for (int i = 0; i < 127; i++) {
                data.writeByte(size[0]);
                data.writeByte(size[1]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The boxes of a sheet, as {group, width, height, dx, dy} from the point it is drawn at; each
     * makes one cell of its group. A negative width is a black box. A group with no box gets one
     * empty cell, so every group can be drawn.
     */
    static int[][] boxes(int sheet) {
        switch (sheet) {
            case 0:
                return new int[][]{{0, 16, 30, -8, -30}, {11, 16, 30, -8, -30}, {12, 16, 30, -8, -30}, {13, 16, 30, -8, -30}};
            case 5:
                return new int[][]{{0, 20, 20, -10, -20}};
            case 8:
                return new int[][]{{0, 8, 40, -4, -40}};
            case 16:
                return new int[][]{{0, 16, 30, -8, -30}};
            case 18: {
                // The HUD: health (group 2) grows by 10 px a cell over 11 cells, group 14 clears
                // it and a hit (13) blanks it; 8 and 9 are the frenzy light; 30 is the top bar.
                List<int[]> list = new ArrayList<>();
                for (int i = 0; i < 11; i++) {
                    // Cell i is 2 + 10i px wide, from 2 px for the first to 102 px for the
                    // eleventh, all placed at dx -112.
                    list.add(new int[]{2, 2 + 10 * i, 8, -112, 8});
                }
                int[][] rest = {{14, -102, 8, -112, 8}, {13, -102, 8, -112, 8}, {8, -12, 12, 100, 4}, {9, 12, 12, 100, 4},
                        {9, -12, 12, 100, 4}, {30, 240, 18, -120, 0}, {16, 26, 32, 0, 0}, {17, 26, 32, 0, 0}, {19, 26, 32, 0, 0},
                        {25, 60, 60, -30, -30}, {26, 80, 40, -40, -20}, {26, 70, 40, -35, -20}, {26, 60, 40, -30, -20},
                        {31, 60, 20, -30, -10}, {32, 40, 8, -20, 0}};
                for (int[] box : rest) {
                    list.add(box);
                }
                return list.toArray(new int[0][]);
            }
            case 22:
            case 24:
                return new int[][]{{11, 12, 12, -6, -6}};
            case 26:
            case 27:
                return new int[][]{{5, 12, 12, -6, -6}};
            case 30:
                return new int[][]{{0, 120, 50, -60, -25}, {1, 120, 50, -60, -25}, {2, 60, 6, -30, -3}, {3, 8, 8, -4, -4},
                        {4, 40, 4, -20, 0}};
            // Sheets without a case, such as 31 and 32, get three 60 px boxes in groups 0 to 2.
            default:
                return new int[][]{{0, 60, 60, -30, -30}, {1, 60, 60, -30, -30}, {2, 60, 60, -30, -30}};
        }
    }

    static int groupCount(int[][] boxes) {
        // Groups run from 0 to the highest group number used, so sheet 0 with groups 0, 11, 12 and
        // 13 gives 14 groups, with 1 to 10 left empty.
        int count = 0;
        for (int[] box : boxes) {
            count = Math.max(count, box[0] + 1);
        }
        return count;
    }

    // One flat colour per sheet, and black beside it.
    static int colour(int sheet) {
        // By operator precedence this is (0x204060 + sheet × 0x0a1406) masked to 24 bits, then
        // ORed with 0x303030 so no channel drops below 0x30; sheet 0 gives 0x307070.
        return 0x204060 + sheet * 0x0a1406 & 0xffffff | 0x303030;
    }

    /**
     * Each sheet's image: a PNG record (type 0) holding the sheet colour in its first 240 columns
     * and black in the next 120, so that every region starts within a byte.
     */
    static byte[] images(int[] sheets) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(33);
        for (int sheet : sheets) {
            // Columns 240 to 359 are never filled, and a new TYPE_INT_RGB image starts at zero, so
            // they stay black.
            BufferedImage image = new BufferedImage(360, 60, BufferedImage.TYPE_INT_RGB);
            fill(image, 0, 240, 60, colour(sheet));
            byte[] png = png(image);
            // Each record is the sheet byte, image type 0, the PNG length and the PNG bytes.
            data.writeByte(sheet);
            data.writeByte(0);
            data.writeInt(png.length);
            data.write(png);
        }
        // A sheet byte of 255 marks the end of the list.
        data.writeByte(255);
        return bytes.toByteArray();
    }

    /**
     * Each sheet's regions, cells and groups. A box is one region and one cell of one part; the
     * black ones take their region from x 240 on, beyond the sheet colour.
     */
    static byte[] anims(int[] sheets) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(0);
        for (int sheet : sheets) {
            int[][] boxes = boxes(sheet);
            int groups = groupCount(boxes);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream anim = new DataOutputStream(record);
            anim.writeShort(sheet);
            // The region count is one byte, so a sheet can hold at most 255 boxes.
            anim.writeByte(boxes.length);
            for (int[] box : boxes) {
                // Each region is four bytes x, y, width, height, all at y 0: the HUD box {14,
                // -102, ...} becomes region 240, 0, 102, 8. Widths above 127, such as 240, are
                // stored as their low 8 bits.
                anim.write(new byte[]{(byte) (box[1] < 0 ? 240 : 0), 0, (byte) Math.abs(box[1]), (byte) box[2]});
            }
            // The cells: the boxes, then an empty one for the groups without a box.
            anim.writeShort(boxes.length + 1);
            for (int i = 0; i < boxes.length; i++) {
                // One part per real cell.
                anim.writeByte(1);
            }
            // The extra empty cell, numbered boxes.length, has no parts.
            anim.writeByte(0);
            // Each cell's part (region, flags, dx, dy), then its two anchor bytes.
            for (int i = 0; i < boxes.length; i++) {
                // Cell i uses region i; dx and dy are cast to bytes, so offsets must stay within
                // -128 to 127.
                anim.write(new byte[]{(byte) i, 0, (byte) boxes[i][3], (byte) boxes[i][4], 0, 0});
            }
            // The empty cell has no part, only its two anchor bytes.
            anim.write(new byte[2]);
            // No aux data; the groups' cell counts, then each group's cells and a flag byte.
            anim.writeByte(0);
            anim.writeByte(groups);
            List<List<Integer>> cells = new ArrayList<>();
            // Each group lists the boxes that name it, in box order: in sheet 18, group 2 gets
            // cells 0 to 10, and group 1, which has no box, gets the empty cell.
            for (int g = 0; g < groups; g++) {
                cells.add(new ArrayList<>());
                for (int i = 0; i < boxes.length; i++) {
                    if (boxes[i][0] == g) {
                        cells.get(g).add(i);
                    }
                }
                if (cells.get(g).isEmpty()) {
                    cells.get(g).add(boxes.length);
                }
                // All the counts come before any group's cell list.
                anim.writeByte(cells.get(g).size());
            }
            for (List<Integer> group : cells) {
                for (int cell : group) {
                    anim.writeShort(cell);
                }
                anim.writeByte(0);
            }
            // No extra data.
            anim.writeByte(0);
            data.writeByte(sheet);
            // Each record is framed by the sheet byte and its size in bytes, which writeShort
            // limits to 65535.
            data.writeShort(record.size());
            record.writeTo(data);
        }
        data.writeByte(255);
        return bytes.toByteArray();
    }

    // 23 silent MIDI files of one bar each: a header, then a track of a tempo and its end.
    static byte[] sounds() throws Exception {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xff, 0x51, 3, 7,
                (byte) 0xa1, 0x20, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
        // Sets byte 21 of the array to the number of bytes after the first 22, 34 − 22 = 12 here,
        // so the length stays right if the events are edited, as long as it stays under 256.
        midi[21] = (byte) (midi.length - 22);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A count byte, then each file preceded by its 16-bit length.
        data.writeByte(23);
        for (int i = 0; i < 23; i++) {
            data.writeShort(midi.length);
            data.write(midi);
        }
        return bytes.toByteArray();
    }

    static boolean floor(int level, int column, int row) {
        // && binds tighter than ||. A tile is floor on rows 13 and 14 and on three 4-tile ledges:
        // row 10 at columns 4 + level to 7 + level, row 8 at 15 to 18, and row 10 at 24 to 27.
        // Level 3, for example, puts the first ledge at columns 7 to 10.
        return row >= 13 || row == 10 && column >= 4 + level && column <= 7 + level || row == 8 && column >= 15 && column <= 18
                || row == 10 && column >= 24 && column <= 27;
    }

    /**
     * One record per level: the level byte, the record size, the sheet masks, the map size, the
     * two tile layers (base first), the tile transforms and flags (2 is floor), then each layer's
     * tileset and its cell to tile table.
     */
    static byte[] maps() throws Exception {
        long mask = 0;
        for (int sheet : LEVEL_SHEETS) {
            // Bit n is set for each level sheet n; every sheet number is below 64, so all fit in
            // one long.
            mask |= 1L << sheet;
        }
        int tiles = MAP_WIDTH * MAP_HEIGHT;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int level = 0; level < LEVELS; level++) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream map = new DataOutputStream(record);
            // Both sheet masks are written with the same value.
            map.writeLong(mask);
            map.writeLong(mask);
            map.writeShort(MAP_WIDTH);
            map.writeShort(MAP_HEIGHT);
            map.writeInt(0);
            byte[] base = new byte[tiles];
            byte[] flags = new byte[tiles];
            for (int i = 0; i < tiles; i++) {
                // Tiles are in row-major order, i = row × 40 + column, so i 525 is row 13, column
                // 5, which is floor.
                boolean solid = floor(level, i % MAP_WIDTH, i / MAP_WIDTH);
                base[i] = (byte) (solid ? 1 : 0);
                flags[i] = (byte) (solid ? 2 : 0);
            }
            map.write(base);
            byte[] top = new byte[tiles];
            java.util.Arrays.fill(top, (byte) 255);
            map.write(top);
            // Transforms take half a byte per tile, rounded up: 600 tiles need 300 bytes, all
            // zero.
            map.write(new byte[(tiles >> 1) + tiles % 2]);
            map.write(flags);
            // The top layer is written first. Layer 1 names the tileset "tiles" with a 4-byte
            // table of the shorts 0 and 1, and layer 0 names the same tileset with an empty table.
            for (int layer = 1; layer >= 0; layer--) {
                map.writeByte(1);
                map.writeByte(0);
                map.writeUTF("tiles");
                map.writeShort(layer == 1 ? 4 : 0);
                if (layer == 1) {
                    map.writeShort(0);
                    map.writeShort(1);
                }
            }
            data.writeByte(level);
            // Each record is framed by the level byte and its 16-bit size in bytes.
            data.writeShort(record.size());
            record.writeTo(data);
        }
        return bytes.toByteArray();
    }

    static void actor(DataOutputStream data, int type, int sheet, int x, int flags, int... params) throws Exception {
        // Type, sheet, 16-bit x, the fixed foot y 259 and 32-bit flags, then a parameter count
        // byte and that many 16-bit parameters.
        data.writeByte(type);
        data.writeByte(sheet);
        data.writeShort(x);
        data.writeShort(259);
        data.writeInt(flags);
        data.writeByte(params.length);
        for (int param : params) {
            data.writeShort(param);
        }
    }

    /**
     * One record per level: the level byte, the record size, the actors (see Actor.load), no level
     * data, one script and the level's string set. All actors stand on the floor, foot y 259.
     */
    static byte[] actors() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int level = 0; level < LEVELS; level++) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream list = new DataOutputStream(record);
            // The actor count matches the seven actor() calls below, and each call's position is
            // the actor's number, so the player is actor 0 and the leader is actor 3, as the
            // script expects.
            list.writeByte(7);
            // The player with 100 health; a trigger with dialog 1024; a trigger with script 0; the
            // script's leader, whose flag 0x20 asks for the letterbox; a checkpoint with message
            // 1025; a hazard taking 25 health; the exit with message 1026.
            actor(list, 1, 0, 40, 0, 100);
            actor(list, 4, 255, 120, 0, 0, 1024);
            actor(list, 4, 255, 220, 0, 1, 0);
            actor(list, 2, 16, 420, 0x20);
            actor(list, 24, 8, 360, 0, 0, 1025);
            actor(list, 3, 5, 520, 0, 25);
            actor(list, 24, 8, 720, 0, 4, 1026);
            list.writeShort(0);
            // Script 0: the leader (actor 3) walks left to 300 and back right to 440 at 4 px a
            // tick; the player (actor 0) walks to 260 at 2 px a tick, showing animation 11.
            short[][] script = {{3, 0, 420, 259, 0, 4, 300, 259, 0, 4, 440, 259, 0}, {0, 0, 0, 0, 0, 2, 260, 259, 11}};
            list.writeByte(1);
            // One script with its entry count; each entry is prefixed by its size in bytes, two
            // per short, so the leader's 13 values give 26.
            list.writeByte(script.length);
            for (short[] entry : script) {
                list.writeShort(entry.length * 2);
                for (short value : entry) {
                    list.writeShort(value);
                }
            }
            // The string set number is 2 + level, so level 0 names set 2 and level 6 names set 8.
            list.writeByte(2 + level);
            data.writeByte(level);
            data.writeShort(record.size());
            record.writeTo(data);
        }
        return bytes.toByteArray();
    }

    // Two skipped bytes, the end offsets of four PNGs, then the PNGs: three pages and the arrows.
    static byte[] promo() throws Exception {
        byte[][] images = {png(120, 60, 0x6040a0), png(120, 60, 0x40a060), png(120, 60, 0xa06040), png(16, 16, 0xe0e0e0)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(0);
        // The offsets are running totals measured from the first PNG: sizes 300 and 310 give 300,
        // then 610.
        int end = 0;
        for (byte[] image : images) {
            end += image.length;
            data.writeInt(end);
        }
        for (byte[] image : images) {
            data.write(image);
        }
        return bytes.toByteArray();
    }

    static void fill(BufferedImage image, int x, int width, int height, int colour) {
        // Fills columns x to x + width − 1 from row 0 down; setRGB throws for any pixel outside
        // the image, so callers keep the box inside it.
        for (int i = x; i < x + width; i++) {
            for (int j = 0; j < height; j++) {
                image.setRGB(i, j, colour);
            }
        }
    }

    static byte[] png(int width, int height, int colour) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, width, height, colour);
        return png(image);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Uses ImageIO's built-in PNG writer; the array holds the whole encoded file.
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
