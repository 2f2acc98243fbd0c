/*
 * Runs a MIDlet that shows a GameCanvas, and bundles static helpers for saved data, text layout,
 * drawing and packed resource files. Integer arrays are saved as big-endian bytes through
 * toByteArray and saveRecord, and read back through loadRecord and parseIntArray. Resource files
 * are read through readResourceChunk, which backs decodeShortArray, loadString and loadImages. It
 * keeps one open stream, the file's chunk offset table and the last chunk in static fields.
 * Reading one file in rising index order lets the stream skip forward; going back or switching
 * files reopens the stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class XConnection extends MIDlet {

    static boolean isNokia;

    static boolean flagF;

    static boolean flagI;

    static boolean flagO;

    GameCanvas canvas;

    /**
     * Per-resource palette swap tables, indexed by the same index given to loadImages. They must
     * be filled before loadImages is called with a paletteVariant above zero; if they are not, the
     * call fails and returns null.
     */
    static byte paletteData[][];

    /**
     * Entry 0 is written first and entry 5 last, each copied whole. Entries 1 to 4 supply the four
     * type bytes for the chunk type codes stored in a resource.
     */
    static byte pngChunkTypes[][] = {
        {
            -119, 80, 78, 71, 13, 10, 26, 10
        }, {
            73, 72, 68, 82
        }, {
            80, 76, 84, 69
        }, {
            116, 82, 78, 83
        }, {
            73, 68, 65, 84
        }, {
            0, 0, 0, 0, 73, 69, 
            78, 68, -82, 66, 96, -126
        }
    };

    /**
     * The open stream of cachedResourceName, positioned just after chunk cachedResourceIndex. It
     * stays open between calls so that later chunks can be reached by skipping.
     */
    static DataInputStream resourceStream = null;

    static String cachedResourceName = "";

    /**
     * Index of the chunk held in cachedData, or -1 before any read.
     */
    static int cachedResourceIndex = -1;

    /**
     * Chunk start offsets counted from the end of the offset table, including the offset where the
     * last chunk ends. A chunk's length is therefore the next entry minus its own.
     */
    static int chunkOffsets[] = null;

    static byte cachedData[];

    static byte scratch[] = new byte[4];

    /**
     * Running total of bytes skipped or read from resource streams.
     */
    public static int bytesRead;

    static final int screenWidth = 240;

    static final int screenHeight = 320;

    static final boolean titleHidden = false;

    static final boolean isTrial = false;

    static final boolean plainExitPrompt = true;

    static final boolean moreGamesOnExit = true;

    static final boolean quickResume = false;

    static final byte upKey = -1;

    static final byte downKey = -2;

    static final byte leftKey = -3;

    static final byte rightKey = -4;

    static final byte fireKey = -5;

    static final byte leftSoftKey = -6;

    static final byte rightSoftKey = -7;

    static final byte starKey = 42;

    static final byte poundKey = 35;

    static final byte backKey = -11;

    public XConnection() {
        try {
            // getProperty may return null; the NullPointerException from startsWith is caught and
            // the flag is left false.
            isNokia = System.getProperty("microedition.platform").startsWith("Nokia");
        } catch(Exception e) {
            isNokia = false;
        }
        // The canvas receives this MIDlet so it can reach the instance helpers such as
        // parseStringTable and quit.
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * destroyApp does nothing here, so this only signals the platform that the MIDlet has ended.
     */
    public final void quit() {
        try {
            destroyApp(false);
            super.notifyDestroyed();
        } catch(MIDletStateChangeException _ex) { }
    }

    /**
     * Each store holds a single record with id 1. The method returns null when the store is empty
     * or any step fails, and never throws.
     */
    static final byte[] loadRecord(String name) {
        byte data[] = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if(rs.getNumRecords() == 0) {
                data = null;
            } else {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch(Exception _ex) { }
        return data;
    }

    /**
     * The first save adds the record, which in a new store gets id 1; later saves overwrite id 1.
     * Failures are swallowed after trying to close the store.
     */
    static final void saveRecord(byte data[], String name) {
        int id = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if(rs.getNumRecords() == 0) {
                id = rs.addRecord(data, 0, data.length);
            } else {
                id = 1;
                rs.setRecord(id, data, 0, data.length);
            }
            rs.closeRecordStore();
            rs = null;
        } catch(Exception _ex) {
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            } catch(Exception _ex2) { }
        }
    }

    /**
     * Always returns an array of the requested length. It is all zeros when data is null, and the
     * tail stays zero when data holds fewer than length ints, because the end-of-stream
     * IOException is caught.
     */
    static final int[] parseIntArray(byte data[], int length) {
        int ints[] = new int[length];
        if(data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                if(data != null) {
                    for(int i = 0; i < ints.length; i++) {
                        ints[i] = in.readInt();
                    }

                }
                in.close();
            } catch(IOException _ex) { }
        }
        return ints;
    }

    /**
     * Writes 4 big-endian bytes per int, the layout parseIntArray reads back. For example, {1}
     * becomes 00 00 00 01.
     */
    static final byte[] toByteArray(int ints[]) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        byte data[] = null;
        try {
            for(int i = 0; i < ints.length; i++) {
                out.writeInt(ints[i]);
            }

        } catch(IOException _ex) { }
        data = bout.toByteArray();
        try {
            out.close();
            bout.close();
        } catch(IOException _ex) { }
        return data;
    }

    public String[][][] parseStringTable(String source, int width) {
        int step = 0;
        String result[][][] = null;
        try {
            String remaining = source;
            try {
                if(source.charAt(0) == '@') {
                    remaining = source.substring(1);
                }
            } catch(Exception e) {
                System.out.println(source);
                e.printStackTrace();
            }
            // step records how far parsing got; only the catch block prints it.
            step = 101;
            // The row count is the number of '@' separators left after the optional leading '@' is
            // dropped.
            int rows = countOccurrences(remaining, '@') + 1;
            step = 102;
            result = new String[rows][][];
            int cols = 0;
            int i = 0;

            step = 1;
            int at;
            do {
                at = remaining.indexOf('@');
                String rowStr = "";
                if(at != -1) {
                    step = 2;
                    int offset = 0;
                    if(remaining.startsWith("@")) {
                        offset = 1;
                    }
                    rowStr = remaining.substring(offset, at);
                } else {
                    step = 3;
                    int offset = 0;
                    if(remaining.startsWith("@")) {
                        offset = 1;
                    }
                    rowStr = remaining.substring(offset);
                }
                // A leading '$' would otherwise be counted as an extra empty cell.
                if(rowStr.startsWith("$")) {
                    rowStr = rowStr.substring(1);
                }
                cols = countOccurrences(rowStr, '$') + 1;
                int j = 0;

                result[i] = new String[cols][];
                step = 4;
                int dollar;
                do {
                    dollar = rowStr.indexOf('$');
                    String colStr = "";
                    if(dollar != -1) {
                        step = 5;
                        int offset = 0;
                        if(rowStr.startsWith("$")) {
                            offset = 1;
                        }
                        colStr = rowStr.substring(offset, dollar);
                    } else {
                        step = 6;
                        int offset = 0;
                        if(rowStr.startsWith("$")) {
                            offset = 1;
                        }
                        colStr = rowStr.substring(offset);
                    }
                    // Each cell becomes an array of lines measured with the canvas font.
                    result[i][j] = wrapText(colStr, width, 0, canvas.font);
                    if(dollar != -1) {
                        rowStr = rowStr.substring(dollar + 1);
                    }
                    j++;
                } while(dollar != -1);
                if(at != -1) {
                    step = 7;
                    remaining = remaining.substring(at + 1);
                }
                i++;
            } while(at != -1);
        } catch(Exception e) {
            System.out.println((new StringBuffer("initString:")).append(step).toString());
        }
        return result;
    }

    /**
     * '/' forces a line break, and a leading or trailing '/' is dropped so it does not produce an
     * empty line. startIndex only shifts where the first line's substring begins and is reset to
     * zero after that line.
     */
    public static final String[] wrapText(String text, int width, int startIndex, Font font) {
        if(text.startsWith("/")) {
            text = text.substring(1);
        }
        if(text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        int end = text.length();
        int nextSlash = text.indexOf('/');
        int resultCount = 0;
        // Lines are collected in a fixed scratch buffer of 200 entries and copied into an
        // exact-size array at the end.
        String results[] = new String[200];
        try {
            int lineLen = 0;
            int pos = startIndex;

            // lineLen grows one character at a time until the span from pos is wider than width.
            // The line then ends one character earlier. For example, with "abcdefgh" and a font
            // where six characters exceed width, "abcde" is emitted, pos moves to 5, and "fgh" is
            // emitted at the end.
            while(pos < end)  {
                // A forced break: the text before the '/' is emitted, and pos jumps past the slash
                // to the next one. The slash is not emitted.
                if(pos + lineLen == nextSlash) {
                    if(font.substringWidth(text, pos, lineLen) > width) {
                        // The line that overflowed is cut one character short, and pos backs up so
                        // that character starts the next line.
                        results[resultCount++] = text.substring(pos - startIndex, (pos + lineLen) - 1);
                        pos += lineLen - 1;
                    } else {
                        results[resultCount++] = text.substring(pos - startIndex, pos + lineLen);
                        pos = nextSlash + 1;
                        nextSlash = text.indexOf('/', pos);
                    }
                    lineLen = 0;
                    startIndex = 0;
                    continue;
                }
                // End of text: the rest is emitted in one piece once it fits, which ends the loop.
                if(pos + lineLen == end) {
                    if(font.substringWidth(text, pos, lineLen) > width) {
                        results[resultCount++] = text.substring(pos - startIndex, (pos + lineLen) - 1);
                        pos += lineLen - 1;
                        lineLen = 0;
                        startIndex = 0;
                    } else {
                        results[resultCount++] = text.substring(pos - startIndex);
                        break;
                    }
                    continue;
                }
                if(font.substringWidth(text, pos, lineLen) > width) {
                    results[resultCount++] = text.substring(pos - startIndex, (pos + lineLen) - 1);
                    pos += lineLen - 1;
                    lineLen = 0;
                    startIndex = 0;
                } else {
                    lineLen++;
                }
            }
        } catch(Exception e) {
            System.out.println("getStringArrayErro");
        }
        String result[] = new String[resultCount];
        System.arraycopy(results, 0, result, 0, resultCount);
        results = null;
        return result;
    }

    /**
     * Counts by cutting the string after each match. For example, "a@b@c" gives 2 and "" gives 0.
     */
    static final int countOccurrences(String source, char ch) {
        int count = 0;
        int index = 0;
        do {
            index = source.indexOf(ch);
            if(index != -1) {
                count++;
                source = source.substring(index + 1);
            }
        } while(index != -1);
        return count;
    }

    /**
     * Loads the image from the jar root and returns null, after printing a message, if it cannot
     * be read.
     */
    static final Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage((new StringBuffer("/")).append(filename).toString());
        } catch(IOException _ex) {
            System.out.println((new StringBuffer("\u4ECE\u56FE\u7247<")).append(filename).append(">\u521D\u59CB\u5316\u56FE\u7247\u5931\u8D25").toString());
        }
        return img;
    }

    static final Image loadImageFromData(String filename) {
        Image img = null;
        try {
            // Uses the first image of chunk 0 of the named resource. A failed load makes
            // loadImages return null, and indexing that null is caught here, so the method returns
            // null.
            img = loadImages((new StringBuffer("/")).append(filename).toString(), 0, 0)[0];
        } catch(Exception _ex) {
            System.out.println((new StringBuffer("\u4ECE\u6570\u636E<")).append(filename).append(">\u521D\u59CB\u5316\u56FE\u7247\u5931\u8D25").toString());
        }
        return img;
    }

    /**
     * Shows a width by height window of the image, starting at srcX and srcY, at dstX and dstY.
     * For example, with srcX 16 the image is drawn 16 pixels left of dstX, so its column 16 lands
     * on dstX.
     */
    public void drawClippedImage(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        g.setClip(dstX, dstY, width, height);
        // The window is intersected with the canvas clip fields, and the clip stays set after the
        // call.
        g.clipRect(canvas.clipX, canvas.clipY, canvas.clipWidth, canvas.clipHeight);
        g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // style 0 draws a drop shadow, 1 an outline, 2 a one-pixel offset copy
    public static final void drawStyledString(Graphics g, String text, int color, int shadowColor, int x, int y, int anchor, int style) {
        // The shadow colour is set for every style. Any style other than 0, 1 or 2 draws only the
        // main text.
        g.setColor(shadowColor);
        if(style == 0) {
            // A centred anchor gets a 2-pixel horizontal shadow offset; other anchors get 1.
            if(anchor == (Graphics.TOP | Graphics.HCENTER)) {
                g.drawString(text, x + 2, y + 1, anchor);
            } else {
                g.drawString(text, x + 1, y + 1, anchor);
            }
        } else if(style == 1) {
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        } else if(style == 2) {
            g.drawString(text, x + 1, y, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // the last byte is the most significant one and keeps its sign
    public static final int readLittleEndianInt(byte data[], int offset, int bytes) {
        int value = 0;
        int i = bytes;
        while(--i >= 0) {
            // The mask -1 keeps the sign of the top byte, and the others are masked to 0 to 255.
            // For example, bytes {0x10, 0x02, 0x00} read with 3 bytes give 0x000210, which is 528.
            value = value << 8 | data[i + offset] & (i == bytes - 1 ? -1 : 255);
        }
        return value;
    }

    // resource layout: 3-byte chunk count, one 3-byte offset per chunk, then the chunk data
    private static final byte[] readResourceChunk(String filename, int index) {
        try {
            int skip = 0;
            // The cached chunk, offsets and stream are reused only when the name matches the last
            // file read.
            boolean sameFile = filename.equals(cachedResourceName);
            if(resourceStream != null) {
                // The stream sits at the end of the cached chunk, which is the start of chunk
                // cachedResourceIndex + 1. Reading forward therefore only skips the gap to the
                // requested chunk.
                if(sameFile && index > cachedResourceIndex) {
                    skip = chunkOffsets[index] - chunkOffsets[cachedResourceIndex + 1];
                } else {
                    // Asking again for the cached chunk returns the same array without touching
                    // the stream. Going backwards closes the stream so the file is reopened below.
                    if(sameFile && index == cachedResourceIndex && cachedData != null) {
                        return cachedData;
                    }
                    resourceStream.close();
                    resourceStream = null;
                    cachedData = null;
                }
            }
            // A negative index only closes or keeps the stream state and returns null.
            if(index < 0) {
                return null;
            }
            int intSize = 3;
            if(resourceStream == null) {
                // The stream is looked up relative to the String class, so resource names need a
                // leading '/'.
                resourceStream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
                if(sameFile) {
                    // On reopening a known file, the 3-byte count and one 3-byte offset per entry
                    // are skipped instead of being parsed again.
                    bytesRead += resourceStream.skipBytes((chunkOffsets.length + 1) * intSize);
                } else {
                    byte readBuffer[] = new byte[intSize];
                    resourceStream.readFully(readBuffer);
                    bytesRead += readBuffer.length;
                    int chunkCount = readLittleEndianInt(readBuffer, 0, intSize);
                    byte chunkBuffer[] = new byte[chunkCount * intSize];
                    chunkOffsets = new int[chunkCount];
                    resourceStream.readFully(chunkBuffer);
                    bytesRead += chunkBuffer.length;
                    for(int i = 0; i < chunkCount; i++) {
                        chunkOffsets[i] = readLittleEndianInt(chunkBuffer, i * intSize, intSize);
                    }

                    cachedResourceName = filename;
                }
                // After the table, the stream is at offset 0, so the skip is the chunk's own
                // offset.
                skip = chunkOffsets[index];
            }
            // index must be below chunkOffsets.length - 1, because the length uses the next
            // offset.
            int chunkLength = chunkOffsets[index + 1] - chunkOffsets[index];
            cachedResourceIndex = index;
            cachedData = new byte[chunkLength];
            bytesRead += resourceStream.skipBytes(skip);
            resourceStream.readFully(cachedData);
            bytesRead += chunkLength;
            return cachedData;
        } catch(IOException _ex) {
            return null;
        }
    }

    /**
     * info[0] holds the chunk index on entry. When the chunk is read, info[1] to info[4] receive
     * the rows, columns, element count and jagged flag; otherwise info is left unchanged and null
     * is returned.
     */
    public static final short[] decodeShortArray(String filename, int info[]) {
        short result[] = null;
        byte data[] = null;
        if((data = readResourceChunk(filename, info[0])) != null) {
            int pos = 0;
            int header = 0;
            // The 4-byte header is big-endian, unlike the 3-byte offsets.
            while(pos < 4)  {
                header = header << 8 | data[pos++] & 255;
            }
            // The top 16 bits give rows, bit 15 marks jagged data, and the low 15 bits give
            // columns. For jagged data the column field is the total number of values. For
            // example, header 0x00038004 means 3 rows, jagged, 4 values and length 7, while
            // 0x00020005 means 2 by 5 and length 10.
            int rows = header >>> 16;
            int cols = header & 32767;
            int jagged = (header & 32768) > 0 ? 1 : 0;
            int length = jagged != 0 ? cols + rows : rows * cols;
            result = new short[length];
            int count = 0;

            // -128 starts a 16-bit code: type in the top 4 bits, run length in the low 12
            while(count < length) {
                byte token = data[pos++];
                if(token != -128) {
                    result[count++] = token;
                    continue;
                }
                // The high byte is used signed, so a code whose top bit is set falls to the
                // default case.
                int code = data[pos++] << 8 | data[pos++] & 255;
                int run = code & 4095;
                short value;
                switch(code >> 12) {
                case 1:
                    // Type 1 copies run literal big-endian 16-bit values. A run of 0 writes
                    // nothing here or in the fills below.
                    for(int k = 0; k++ < run; ) {
                        result[count] = (short)(data[pos++] << 8);
                        result[count++] |= data[pos++] & 255;
                    }
                    continue;

                case 2:
                    // Type 2 fills run entries with one sign-extended byte. For example, -128,
                    // 0x20, 0x05, 7 writes five 7s.
                    value = (short)data[pos++];
                    break;

                default:
                    // Any other type fills run entries with one big-endian 16-bit value.
                    value = (short)((short)(data[pos++] << 8) | data[pos++] & 255);
                    break;
                }
                for(int k = 0; k++ < run; ) {
                    result[count++] = value;
                }
            }
            info[1] = rows;
            info[2] = cols;
            info[3] = length;
            info[4] = jagged != 0 ? 1 : 0;
        }
        return result;
    }

    /**
     * Builds rows from decodeShortArray's flat output, or returns null when the chunk cannot be
     * read.
     */
    public static final short[][] decodeShortMatrix(String filename, int index) {
        short result[][] = null;
        short source[] = null;
        int info[] = {
            index, 0, 0, 0, 0
        };
        if((source = decodeShortArray(filename, info)) != null) {
            int rows = info[1];
            int cols = info[2];
            int length = info[3];
            boolean jagged = info[4] == 1;
            // jagged data keeps the row lengths in front of the values
            int sourceIndex = jagged ? rows : 0;
            int colIndex = 0;
            // Values are placed from the end backwards, filling the last row first. For example, 2
            // rows of 3 put source[3..5] in row 1 and source[0..2] in row 0. For jagged data with
            // lengths {1,2} and values a, b, c, row 1 gets b and c, and row 0 gets a.
            int pos = length;

            result = new short[rows][];
            while(pos > sourceIndex)  {
                if(colIndex == 0) {
                    rows--;
                    // A row whose stored length is 0 is created empty, and the next pass moves on
                    // to the row before it.
                    colIndex = jagged ? source[rows] : cols;
                    result[rows] = new short[colIndex];
                }
                if(colIndex > 0) {
                    short row[] = result[rows];
                    colIndex--;
                    pos--;
                    row[colIndex] = source[pos];
                }
            }
            // Rows not reached before the values run out are given empty arrays, so no row is
            // null.
            while(rows > 0)  {
                rows--;
                result[rows] = new short[0];
            }
        }
        return result;
    }

    /**
     * Narrows each decoded short to a byte, keeping only its low 8 bits, and keeps each row's
     * length.
     */
    public static final byte[][] loadByteMatrix(String filename, int index) {
        byte result[][] = null;
        short data[][] = null;
        if((data = decodeShortMatrix(filename, index)) != null) {
            int rows = data.length;
            int cols = data[0].length;
            result = new byte[rows][];
            while(--rows >= 0) {
                cols = data[rows].length;
                byte row[] = new byte[cols];
                for(result[rows] = row; --cols >= 0;) {
                    result[rows][cols] = (byte)data[rows][cols];
                }

            }
        }
        return result;
    }

    // characters are stored as XOR-masked 16-bit values after a 2-byte prefix
    public static final String loadString(String filename, int index) {
        String result = null;
        int i = 0;
        byte data[] = null;
        if((data = readResourceChunk(filename, index)) != null) {
            // The first 2 bytes are skipped, and a trailing odd byte is ignored. For example, a
            // 6-byte chunk gives 2 characters, from bytes 2 and 3 and from bytes 4 and 5.
            char chars[] = new char[data.length / 2 - 1];
            for(i = 1; i < data.length / 2; i++) {
                // The sign extension of the 2-byte read does not matter, because the cast to char
                // keeps only the low 16 bits.
                chars[i - 1] = (char)(readLittleEndianInt(data, i << 1, 2) ^ 0xaaaa);
            }

            result = new String(chars);
        }
        return result;
    }

    /**
     * Expects a count followed by '|'-separated items. For example, "2|Play|Quit" gives {"Play",
     * "Quit"}.
     */
    public static final String[] loadStringArray(String filename, int index) {
        String text = loadString(filename, index);
        int pos = 0;
        int next = text.indexOf("|", pos);
        int num = Integer.parseInt(text.substring(pos, next));
        String strings[] = new String[num];
        pos = next + 1;

        for(int j = 0; j < num; j++) {
            next = text.indexOf("|", pos);
            String item;
            // The last item has no following '|', so it runs to the end of the text.
            if(next > 0) {
                item = text.substring(pos, next);
            } else {
                item = text.substring(pos);
            }
            strings[j] = item;
            pos = next + 1;
        }

        return strings;
    }

    // rebuilds PNG files from stored chunks; paletteVariant > 0 swaps palette colours and recomputes the PLTE CRC
    public static final Image[] loadImages(String filename, int index, int paletteVariant) {
        Image images[] = null;
        int i = 0;

        try {
            byte data[] = null;
            byte chunks[][] = null;
            int pos = 0;
            int chunkType = 0;
            int modCount = 0;
            if((data = readResourceChunk(filename, index)) != null) {
                // The first byte, read unsigned, is the number of images. Each image then gives a
                // signed chunk count, followed by the chunks.
                int imgCount = data[pos++] & 255;
                images = new Image[imgCount];
                for(i = 0; i < imgCount; i++) {
                    int chunkCount = data[pos++];
                    int chunkLength = 0;
                    int paletteChunk = 0;
                    // Two slots are added around the stored chunks for the fixed leading and
                    // closing entries.
                    chunks = new byte[chunkCount + 2][0];
                    chunks[0] = pngChunkTypes[0];
                    chunks[chunkCount + 1] = pngChunkTypes[5];
                    int k = 1;
                    do {
                        if(k > chunkCount) {
                            break;
                        }
                        // Each stored chunk has a 2-byte big-endian length and a 1-byte type
                        // index, followed by its data bytes and 4 CRC bytes.
                        chunkLength = data[pos++] << 8 | data[pos++] & 255;
                        chunkType = data[pos++];
                        // Type 2 marks the chunk that the palette swap edits.
                        if(chunkType == 2) {
                            paletteChunk = k;
                        }
                        // 12 extra bytes hold a 4-byte length, only the low two bytes of which are
                        // set, the 4 type bytes and the copied 4 CRC bytes.
                        chunks[k] = new byte[chunkLength + 12];
                        chunks[k][2] |= chunkLength >>> 8;
                        chunks[k][3] |= chunkLength & 255;
                        System.arraycopy(pngChunkTypes[chunkType], 0, chunks[k], 4, 4);
                        System.arraycopy(data, pos, chunks[k], 8, chunkLength + 4);
                        pos += chunkLength + 4;
                        k++;
                    } while(true);
                    // Palette tables of 7 bytes or fewer leave the image colours unchanged.
                    if(paletteVariant > 0 && paletteData[index].length > 7) {
                        byte palette[] = paletteData[index];
                        int crcPos = chunks[paletteChunk].length - 4;
                        int crc = 0xb45776aa; // CRC-32 register after the chunk type "PLTE"
                        int chunkPos = 8;
                        while(chunkPos < crcPos)  {
                            // palette[0] is the number of replacement colours per group. Each
                            // group is one original colour followed by that many replacements. For
                            // example, with palette[0] = 2 the groups start at bytes 1 and 10, and
                            // variant 2 of the first group is bytes 7 to 9.
                            for(int palettePos = 1; palettePos < palette.length; palettePos += palette[0] * 3) {
                                // The non-short-circuit & always runs all three increments, so
                                // palettePos moves 3 bytes whether or not the colour matches and
                                // the group stride stays aligned.
                                boolean same = (chunks[paletteChunk][chunkPos] == palette[palettePos++] & chunks[paletteChunk][chunkPos + 1] == palette[palettePos++]) & chunks[paletteChunk][chunkPos + 2] == palette[palettePos++];
                                if(same) {
                                    // palettePos now points just past the original colour, so
                                    // variant v starts (v - 1) * 3 bytes further on.
                                    System.arraycopy(palette, palettePos + (paletteVariant - 1) * 3, chunks[paletteChunk], chunkPos, 3);
                                    break;
                                }
                            }

                            // The CRC covers the colour bytes after any swap, 3 per entry, which
                            // also moves chunkPos to the next colour.
                            for(int channel = 3; channel-- > 0; )
                                crc = crc32Update(chunks[paletteChunk][chunkPos++], crc);

                        }
                        // The register is inverted to get the final CRC, which is written
                        // big-endian over the chunk's last 4 bytes.
                        int crcValue = ~crc;
                        for(int crcShift = 24; crcShift >= 0; crcShift -= 8)
                            chunks[paletteChunk][chunkPos++] = (byte)(crcValue >> crcShift);

                        modCount++;
                    }
                    // The chunks are joined in order into one byte array and decoded by the
                    // platform.
                    int totalLen = 0;
                    for(k = 0; k < chunkCount + 2; k++)
                        totalLen += chunks[k].length;

                    byte out[] = new byte[totalLen];
                    int offset = 0;
                    for(k = 0; k < chunkCount + 2; k++) {
                        System.arraycopy(chunks[k], 0, out, offset, chunks[k].length);
                        offset += chunks[k].length;
                    }

                    images[i] = Image.createImage(out, 0, totalLen);
                }

            }
        } catch(Exception _ex) {
            // Any failure, including a missing palette table or bad data, discards all images from
            // this chunk.
            images = null;
        }
        return images;
    }

    /**
     * Feeds one byte into an uninverted CRC-32 register, one bit per pass with the reflected
     * polynomial. Callers seed the register and invert the result themselves.
     */
    static final int crc32Update(byte b, int crc) {
        crc ^= b & 255;
        for(int i = 0; i < 8; i++) {
            if((crc & 1) != 0) {
                crc = crc >>> 1 ^ 0xedb88320;
            } else {
                crc >>>= 1;
            }
        }

        return crc;
    }
}
