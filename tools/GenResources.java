/*
 * GenResources: writes blank placeholder resources for the game (flat-colour images,
 * minimal data files and sounds) in the formats that XConnection decodes.
 * The content follows /work/shared/resources.md, section 3.
 *
 * Run from the repository root with JDK 17:
 *     java tools/GenResources.java src/main/resources
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GenResources {

    static Path root;

    public static void main(String[] args) throws IOException {
        // args[0] is the output folder; every name below resolves under it.
        root = Path.of(args[0]);

        // plain PNG files
        write("G/G_menu_240.png", png(240, 60, 0x303030));
        write("gameName_240.png", png(200, 60, 0xE0A020));
        write("menu_back_1_240.png", png(240, 40, 0x206020));
        write("puGongYing_0.png", png(4, 4, 0xFFFFFF));
        write("puGongYing_1.png", png(4, 4, 0xFFFFC0));
        write("liuXing.png", png(4, 4, 0xFFFF00));
        write("xingYue_0.png", png(4, 4, 0xC0C0FF));
        write("xingYue_1.png", png(4, 4, 0xFFC0C0));

        // packed images
        write("G/G_logo_img", packedImage(16, 16, 0xFF8000));
        write("G/G_exit_img_240", packedImage(200, 100, 0x404040));
        write("gameFontImg", packedImage(8, 8, 0xFFFFFF));
        write("menuFontImg", packedImage(16, 16, 0xFFE000));
        write("menu_BackImg", packedImage(16, 16, 0x80C0FF));
        write("menu_back_0", packedImage(1, 1, 0x07A2FF));
        write("lightImg", packedImage(16, 16, 0xFFFF80));
        write("guiDaoImg", packedImage(128, 128, 0x8B5A2B));
        int[] backColours = {0x6080C0, 0x60A060, 0xA06080, 0x404080};
        for (int n = 0; n < 4; n++) {
            write("mapImg_" + n, packedImage(25, 25, backColours[n]));
        }
        for (int n = 0; n < 18; n++) {
            // n up to 17 adds at most 0xAA to the red byte (0x20 + 0xAA = 0xCA), so nothing
            // carries out of it.
            write("gameImg" + n, packedImage(16, 16, 0x202020 + n * 0x0A0000));
        }

        // data files
        write("gameData", gameData());
        write("menuData", menuData());
        write("lightData", container(modules(16, 16), boxes(4), frames(4, 16, 16), sequences(1, 1)));
        write("G/G_logo_data", container(modules(16, 16), boxes(31), frames(31, 16, 16), sequences(10, 1)));
        for (int level = 1; level <= 21; level++) {
            // Every level gets the same track as its base layer and an empty 40x22 top layer of
            // tile 0.
            write("mapData_" + level, container(matrix(trackMap()), matrix(new int[22][40])));
        }
        int[][] back = new int[13][10]; // 250x325 px of 25-px cell 1
        for (int[] row : back) {
            Arrays.fill(row, 1);
        }
        for (int n = 0; n < 4; n++) {
            write("mapBack_" + n, container(matrix(back)));
        }

        // sounds: a one-note MIDI file and an AMR file of NO_DATA frames
        byte[] midi = hex("4D546864000000060000000100604D54726B0000000C00903C4060803C4000FF2F00");
        // The same bytes serve as both music files.
        write("0.mid", midi);
        write("1.mid", midi);
        write("G/G_sound.amr", hex("2321414D520A7C7C7C7C7C7C7C7C7C7C"));
    }

    // 18 sprite groups (modules, frame boxes, frames, sequences), then levelData as chunk 72
    static byte[] gameData() {
        List<byte[]> chunks = new ArrayList<>();
        // 18 groups of 4 chunks take indexes 0 to 71, so levelData lands at 72.
        for (int g = 0; g < 18; g++) {
            chunks.add(modules(16, 16));
            chunks.add(boxes(122));
            chunks.add(frames(122, 16, 16));
            chunks.add(sequences(25, 33));
        }
        chunks.add(matrix(levelData()));
        return container(chunks.toArray(new byte[0][]));
    }

    // level objects: one row per level, 7 bytes per object (shape, b1..b4, tx, ty)
    static int[][] levelData() {
        // Rows differ in length, so matrix writes its jagged form; level 1 holds four objects (28
        // values), an empty row none.
        return new int[][] {
            {16, 3, 0, 0, 0, 6, 12, 16, 13, 1, 0, 0, 9, 12, 16, 5, 0, 0, 0, 24, 12, 2, 0, 0, 0, 0, 26, 8},
            {0, 1, 1, 0, 0, 12, 8},
            {1, 0, 0, 0, 0, 20, 8},
            {2, 1, 0, 0, 0, 14, 8},
            {},
            {3, 0, 0, 0, 0, 15, 2},
            {4, 0, 0, 0, 0, 25, 18},
            {5, 0, 0, 0, 0, 30, 9},
            {6, 1, 2, 1, 0, 30, 8},
            {7, 0, 0, 0, 0, 30, 8},
            {8, 1, 2, 0, 0, 5, 12},
            {9, 0, 0, 0, 0, 30, 8},
            {10, 0, 0, 0, 0, 30, 8},
            {11, 40, 5, 0, 6, 30, 10},
            {12, 0, 0, 0, 0, 30, 8},
            {15, 0, 0, 0, 0, 30, 8},
            {17, 0, 0, 0, 0, 30, 8},
            {0, 0, 0, 0, 0, 30, 8},
            {1, 0, 0, 0, 0, 20, 8, 4, 0, 0, 0, 0, 25, 18},
            {5, 0, 0, 0, 0, 30, 9, 9, 0, 0, 0, 0, 15, 8},
            {},
        };
    }

    // menu sprites, level settings (levelCells), extra tile ids, 64 track tiles, menu background sprites
    static byte[] menuData() {
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(modules(16, 16));          // 0, 1: menuFontImg
        chunks.add(frames(11, 16, 16));
        chunks.add(modules(8, 8));            // 2, 3, 4: gameFontImg
        chunks.add(frames(122, 8, 8));
        chunks.add(sequences(26, 1));
        int[][] levels = new int[21][];       // 5: back-stop cell, finish cell, start cell, variant
        for (int n = 0; n < 21; n++) {
            // Back-stop cell (2, 12), finish cell (37, 12), start cell (0, 12): all on the row-12
            // rail of trackMap.
            levels[n] = new int[] {2, 12, 37, 12, 0, 12, 0};
        }
        chunks.add(matrix(levels));
        // A 1x0 matrix, since matrix reads rows[0] and cannot take zero rows.
        chunks.add(matrix(new int[1][0]));    // 6: no extra tile ids
        for (int id = 0; id < 64; id++) {     // 7..70: track tile point lists
            chunks.add(matrix(tile(id)));
        }
        chunks.add(modules(16, 16));          // 71, 72, 73: menu_BackImg
        chunks.add(frames(1, 16, 16));
        chunks.add(sequences(2, 1));
        return container(chunks.toArray(new byte[0][]));
    }

    // points (x, y, slope) of track tile id inside its 16-px cell; the flat rail is at y = 8
    static int[][] tile(int id) {
        if (id < 1 || id > 5) {
            // One empty row, for the same reason as the empty extra-tile list.
            return new int[1][0];
        }
        int[][] points = new int[16][];
        for (int i = 0; i < 16; i++) {
            switch (id) {
                case 1: points[i] = new int[] {i, 8, 0}; break;                   // flat
                // Tile 2 ends at y 15 and tile 3 starts at y 0 one row lower; tile 4 ends at 0 and
                // tile 5 starts at 15 one row up: one pixel apart each time.
                case 2: points[i] = new int[] {i, 8 + i / 2, 1}; break;           // down, upper half
                case 3: points[i] = new int[] {i, i / 2, 1}; break;               // down, lower half
                // (i + 1) / 2 makes tile 4 start at y 8, level with the flat rail before it.
                case 4: points[i] = new int[] {i, 8 - (i + 1) / 2, -1}; break;    // up, lower half
                default: points[i] = new int[] {i, 15 - i / 2, -1}; break;        // up, upper half
            }
        }
        return points;
    }

    // 40x22 cells: flat, down a row over cells 10-11, flat, up a row over cells 20-21, flat
    static int[][] trackMap() {
        int[][] map = new int[22][40];
        for (int x = 0; x < 40; x++) {
            if (x < 10 || x >= 22) {
                map[12][x] = 1;
            } else if (x >= 12 && x < 20) {
                map[13][x] = 1;
            }
        }
        map[12][10] = 2;
        map[13][11] = 3;
        map[13][20] = 4;
        map[12][21] = 5;
        return map;
    }

    // sprite data: one module covering the whole sheet, frames drawing it centred
    static byte[] modules(int w, int h) {
        return matrix(new int[][] {{0, 0, w, h}});
    }

    static byte[] frames(int count, int w, int h) {
        int[][] rows = new int[count][];
        for (int n = 0; n < count; n++) {
            // A negative offset of half the size centres the frame: -8 for 16 px.
            rows[n] = new int[] {0, 0, -w / 2, -h / 2};
        }
        return matrix(rows);
    }

    static byte[] boxes(int count) {
        // Each box takes 8 values; only the first 4 are set, the rest stay 0.
        int[] row = new int[count * 8];
        for (int n = 0; n < count; n++) {
            System.arraycopy(new int[] {-8, -8, 8, 8}, 0, row, n * 8, 4);
        }
        return matrix(new int[][] {row});
    }

    static byte[] sequences(int count, int length) {
        return matrix(new int[count][length]); // every entry is frame 0
    }

    // short matrix: u32 BE header (rows, jagged bit, cols or total), then one byte per value
    static byte[] matrix(int[][] rows) {
        boolean jagged = false;
        int total = 0;
        for (int[] row : rows) {
            jagged |= row.length != rows[0].length;
            total += row.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // E.g. 21 rows of 7 give 0x00150007. Bit 0x8000 marks jagged, so columns or total stay
        // below 0x8000 and rows below 0x10000; an empty rows array throws at rows[0].
        int header = rows.length << 16 | (jagged ? 0x8000 | total : rows[0].length);
        writeInt(out, header);
        if (jagged) {
            for (int[] row : rows) {
                // Row lengths go through value, so a length above 127 is escaped.
                value(out, row.length);
            }
        }
        for (int[] row : rows) {
            for (int v : row) {
                value(out, v);
            }
        }
        return out.toByteArray();
    }

    // a value in -127..127 is one byte; anything else is escaped as one literal 16-bit value
    static void value(ByteArrayOutputStream out, int v) {
        // -128 is not a single byte, since 0x80 starts the escape.
        if (v >= -127 && v <= 127) {
            out.write(v);
        } else {
            out.write(0x80);
            out.write(0x10);
            out.write(0x01);
            // Only the low 16 bits of v are kept, high byte first: 200 becomes 80 10 01 00 C8.
            out.write(v >> 8);
            out.write(v);
        }
    }

    // packed file: u24 LE count of offsets (chunks + 1), u24 LE offsets from the data start, data
    static byte[] container(byte[]... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunks of 10 and 5 bytes give count 3 and offsets 0, 10, 15.
        u24(out, chunks.length + 1);
        int offset = 0;
        u24(out, offset);
        for (byte[] chunk : chunks) {
            offset += chunk.length;
            u24(out, offset);
        }
        for (byte[] chunk : chunks) {
            out.writeBytes(chunk);
        }
        return out.toByteArray();
    }

    // packed image: one image of 2 PNG chunks, each as u16 BE length, type index, data, CRC
    static byte[] packedImage(int w, int h, int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(2);
        packChunk(out, 1, "IHDR", ihdr(w, h));
        packChunk(out, 4, "IDAT", idat(w, h, rgb));
        return container(out.toByteArray());
    }

    static void packChunk(ByteArrayOutputStream out, int typeIndex, String type, byte[] data) {
        // The length takes two bytes, so chunk data must stay under 65536 bytes.
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(typeIndex);
        out.writeBytes(data);
        // The CRC covers the real type name, as in PNG, not the type index.
        writeInt(out, crc(type, data));
    }

    // plain PNG: colour type 2, 8-bit, IHDR + IDAT + IEND
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        pngChunk(out, "IHDR", ihdr(w, h));
        pngChunk(out, "IDAT", idat(w, h, rgb));
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeInt(out, data.length);
        out.writeBytes(type.getBytes());
        out.writeBytes(data);
        writeInt(out, crc(type, data));
    }

    static byte[] ihdr(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, w);
        writeInt(out, h);
        // Depth 8, colour type 2 (RGB), compression 0, filter 0, interlace 0.
        out.writeBytes(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
        return out.toByteArray();
    }

    // every row: filter byte 0, then w pixels of one colour
    static byte[] idat(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        // Each row is 1 + 3 * w bytes; w = 4 gives 13.
        for (int p = 0; p < raw.length; p += 1 + 3 * w) {
            for (int x = 0; x < w; x++) {
                raw[p + 1 + 3 * x] = (byte) (rgb >> 16);
                raw[p + 2 + 3 * x] = (byte) (rgb >> 8);
                raw[p + 3 + 3 * x] = (byte) rgb;
            }
        }
        // Default Deflater output has the zlib wrapper that PNG IDAT data needs.
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Loops because the output can exceed one 4096-byte buffer.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        return out.toByteArray();
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        // getValue is the unsigned 32-bit CRC; the cast keeps its bits.
        return (int) crc.getValue();
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        // write keeps only the low 8 bits, so no masks are needed.
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    static void u24(ByteArrayOutputStream out, int v) {
        // Little-endian, low byte first, unlike writeInt.
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
    }

    static byte[] hex(String s) {
        // Two hex digits per byte; an odd trailing digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int n = 0; n < b.length; n++) {
            b[n] = (byte) Integer.parseInt(s.substring(2 * n, 2 * n + 2), 16);
        }
        return b;
    }

    static void write(String name, byte[] data) throws IOException {
        Path file = root.resolve(name);
        // Creates subfolders such as G for names that include one.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
