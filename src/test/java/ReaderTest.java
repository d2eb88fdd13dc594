/*
 * Calls private routines of GameCanvas by reflection: the LZMA decoder, text wrapping, string
 * splitting, and an Animation frame drawn from a hand-built sheet. Everything is compared with
 * known results. The game is hidden before any test runs, so that its painting, which shares the
 * same static buffers, doesn't run at the same time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The LZMA reader of the resource packs, the text wrapping and the frame drawing, called while
 * the game is hidden and so paints nothing, which would use the same static buffers.
 */
public class ReaderTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Display.getDisplay(GloftSCDA.instance).setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> GameCanvas.paused);
        Phone.frames(2);
    }

    /**
     * Despite its name, it first packs the data with the XZ library's .lzma writer using the given
     * lc, lp and pb, then runs the game's decompress on the result and returns the static buffer
     * that decompress fills. The known length goes into the header.
     */
    private static byte[] unpack(byte[] data, int lc, int lp, int pb) throws Exception {
        LZMA2Options options = new LZMA2Options();
        options.setLcLp(lc, lp);
        options.setPb(pb);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        LZMAOutputStream stream = new LZMAOutputStream(packed, options, data.length);
        stream.write(data);
        stream.close();
        Method decompress = GameCanvas.class.getDeclaredMethod("decompress", byte[].class);
        decompress.setAccessible(true);
        decompress.invoke(null, packed.toByteArray());
        return GameCanvas.lzmaOutput;
    }

    @Test
    public void lzmaReaderDecodesLiteralsMatchesAndRepeatsForAnyProperties() throws Exception {
        // A fixed seed makes the data, and so any failure, the same on every run.
        Random random = new Random(7);
        byte[] noise = new byte[5000];
        random.nextBytes(noise);
        // Text with near repeats, long runs and far copies exercises every kind of match.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            text.append(random.nextInt(4) == 0 ? "runs and runs " : "word" + random.nextInt(50) + " ");
        }
        // Noise at 0 and again at 62000 forces copies from about 62 KB back. Bytes 20000 to 59999
        // are a 40000-byte run of 7, and the gaps stay zero.
        byte[] runs = new byte[70000];
        Arrays.fill(runs, 20000, 60000, (byte) 7);
        System.arraycopy(noise, 0, runs, 62000, noise.length);
        System.arraycopy(noise, 0, runs, 0, noise.length);
        for (byte[] data : new byte[][] {noise, text.toString().getBytes("UTF-8"), runs}) {
            // lc 3, lp 0, pb 2 is the usual setting; the other two cover nonzero lp and the
            // largest pb.
            assertArrayEquals(data, unpack(data, 3, 0, 2));
            assertArrayEquals(data, unpack(data, 0, 2, 0));
            assertArrayEquals(data, unpack(data, 1, 1, 4));
        }
    }

    @Test
    public void aFrameWiderThanTheOldRowBufferFlipsUpsideDown() throws Exception {
        // A sheet of one 200 x 2 frame, one byte a pixel from a 32-bit palette: a red row over a
        // blue one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream sheet = new DataOutputStream(bytes);
        sheet.writeInt(8192);
        sheet.writeInt(400);
        sheet.writeByte(1);
        sheet.writeByte(2);
        sheet.writeInt(0xffff0000);
        sheet.writeInt(0xff0000ff);
        // 400 bytes at one byte a pixel fill the 200 × 2 frame: the first row uses palette index 0
        // (red) and the second index 1 (blue).
        byte[] pixels = new byte[400];
        Arrays.fill(pixels, 200, 400, (byte) 1);
        sheet.write(pixels);
        sheet.writeShort(1);
        sheet.write(new byte[] {(byte) 200, 2});
        Animation animation = new Animation();
        animation.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Image image = Image.createImage(240, 2);
        // The last argument, 1, is the flag that flips the frame vertically.
        animation.drawModule(image.getGraphics(), 0, 0, 0, 0, 1);
        int[] drawn = new int[2];
        // Reads column 199, the frame's last column, from rows 0 and 1 of the image.
        image.getRGB(drawn, 0, 1, 199, 0, 1, 2);
        assertArrayEquals(new int[] {0xff0000ff, 0xffff0000}, drawn);
    }

    /**
     * Wraps the text with font 0 and returns the line breaks as start and end indices in pairs,
     * taken from slot 1 up to lineBreakCount.
     */
    private static int[] wrap(String text, int width) throws Exception {
        GameCanvas.baseStrings[34] = text;
        GameCanvas.lineBreaks[0] = -1;
        Method wrap = GameCanvas.class.getDeclaredMethod("wrapText", int.class, int.class, int.class);
        wrap.setAccessible(true);
        // String id 34, the width, then font 0.
        wrap.invoke(null, 34, width, 0);
        return Arrays.copyOfRange(GameCanvas.lineBreaks, 1, GameCanvas.lineBreakCount);
    }

    @Test
    public void wrappingBreaksBeforeTheWordThatWouldPassTheWidth() throws Exception {
        // Font 0 glyphs advance 7 px and spaces 4: each word is 21 px and takes 25 with its space.
        assertArrayEquals(new int[] {0, 11}, wrap("aaa bbb ccc", 100));
        // At width 60, "aaa bbb" is 46 px and adding " ccc" would make 71, so "ccc" starts a new
        // line at index 8.
        assertArrayEquals(new int[] {0, 7, 8, 11}, wrap("aaa bbb ccc", 60));
        assertArrayEquals(new int[] {0, 3, 4, 7, 8, 11}, wrap("aaa bbb ccc", 30));
        // A word wider than the width still gets a line of its own.
        assertArrayEquals(new int[] {0, 2, 3, 13, 14, 16}, wrap("aa bbbbbbbbbb cc", 30));
        // '|' starts a line, and "||" leaves a blank one.
        assertArrayEquals(new int[] {0, 2, 3, 5}, wrap("aa|bb", 100));
        // The blank line between the two bars is recorded as the pair -2, -2.
        assertArrayEquals(new int[] {0, 2, -2, -2, 4, 6}, wrap("aa||bb", 100));
    }

    @Test
    public void splittingDropsOnlyATrailingEmptyPiece() {
        assertArrayEquals(new String[] {"", "a"}, GameCanvas.splitString("|a", '|'));
        assertArrayEquals(new String[] {"a"}, GameCanvas.splitString("a|", '|'));
        assertArrayEquals(new String[] {"a", "", "b"}, GameCanvas.splitString("a~~b", '~'));
        // An empty input gives no pieces at all, since its only piece is empty and comes last.
        assertEquals(0, GameCanvas.splitString("", '~').length);
    }
}
