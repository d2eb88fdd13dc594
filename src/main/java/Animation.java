/*
 * Loads sprite data and draws it. loadImage reads the image records into images, or into a new
 * Animation through load for encoded sheets, and loadAnimations then adds each sheet's regions,
 * cells and groups through readSheet. draw chooses a cell from a group by frame, and drawFrame
 * draws the cell's parts either as regions of an image or, for format 2, as run-length frames
 * decoded with a palette. Those decoded frames are drawn straight through drawRGB or kept in
 * per-slot ring caches, which setGroup reserves, prepareGroup allocates and releaseGroup frees.
 * pixels is shared and static, so every decode must be drawn before the next one.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheets and their images, loaded from a masked stream, plus per-slot ring caches of
 * decoded frame images.
 */
public final class Animation {
    /**
     * Both arrays are indexed by the record index byte of the image stream.
     */
    public static Animation[] all;
    public static Image[] images;
    public int sheetIndex;
    private int format;
    private int imageIndex;
    private byte[] regionData;
    private byte[] cellData;
    private short[] cellOffsets;
    public byte[] cellAnchors;
    public byte[] auxData;
    private byte[] indexData;
    private byte[] sizes;
    private int[] rowOffsets;
    private int flags;
    public int frameCount;
    private short[] cellIndices;
    private short[] groupOffsets;
    public static byte[] groupFlags;
    public static short[] extraData;
    /**
     * Shared by every sheet, so a decoded frame is only valid until the next decode.
     */
    private static int[] scratchBuffer;
    public boolean useCache;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    private static int[] pixels;
    private static int defaultWidth;
    private static int defaultHeight;
    /**
     * Four cache slots. Each is indexed first by slot, then by a cache index from frameBase
     * onward.
     */
    public static Image[][] cachedImages = new Image[4][];
    /**
     * Ring positions per slot, each holding the cache index stored there, or -1.
     */
    public static short[][] cacheKeys = new short[4][];
    /**
     * cacheUsed counts the cache indices reserved in the slot, and cacheNext is the ring position
     * that is overwritten next.
     */
    public static int[] cacheUsed = new int[4];
    public static int[] cacheNext = new int[4];
    public static int[] cacheCapacity = new int[4];
    /**
     * First cache index that setGroup reserved for this sheet in its slot.
     */
    public int frameBase;
    /**
     * Stays -1 until setGroup runs, so drawCachedRegion needs setGroup first.
     */
    public int cacheSlot;
    private int[][] palettes;
    /**
     * Low bits of a run-length byte that select the palette entry.
     */
    private int indexMask;
    /**
     * Shift that brings the repeat count down from the high bits of a run-length byte.
     */
    private int indexShift;

    /**
     * The returned values match the MIDP Sprite transforms: 0 none, 1 TRANS_MIRROR_ROT180
     * (vertical flip), 2 TRANS_MIRROR, 3 TRANS_ROT180 (both flips).
     */
    private static int flipMode(boolean flipX, boolean flipY) {
        if (flipX) {
            if (flipY) return 3;
            return 2;
        }
        if (flipY) return 1;
        return 0;
    }

    public Animation() {
        // Format 0 draws parts as regions of images[imageIndex]. load switches a sheet to format
        // 2.
        format = 0;
        cacheSlot = -1;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy) {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, 0);
    }

    private static void drawRegionPlain(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy) {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, 0);
    }

    private static void drawRegionCached(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy) {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, 0);
    }

    /**
     * Each record is an index byte (255 ends the stream), a type byte and an int length. Records
     * whose mask bit is clear are skipped and their image set to null. Any exception returns
     * false, the same as reaching the end.
     */
    public static boolean loadImage(DataInputStream input, long mask) throws Exception {
        try {
            // A collection is requested before each record, ahead of the large arrays it may
            // allocate.
            System.gc();
            int idx = input.readUnsignedByte();
            if (idx == 255) return false;
            int type = input.readUnsignedByte();
            int dataLen = input.readInt();
            // Tests bit idx of the mask. A long shift uses only the low 6 bits of idx, so index 64
            // would test bit 0 again.
            if ((1L & mask >> idx) != 0L) {
                all[idx] = new Animation();
                // Type 1 reads its own data and does not use dataLen. Type 7 creates the Animation
                // and reads nothing here.
                if (type == 1) {
                    all[idx].load(input);
                    // Sheets 0 and 1 reserve their cache entries in slot 3, all others in slot 0.
                    if (idx != 0 && idx != 1) all[idx].setGroup(0);
                    else all[idx].setGroup(3);
                } else if (type == 5) {
                    int iw = input.readUnsignedShort();
                    int ih = input.readUnsignedShort();
                    // Up to 255 colours. A pixel byte beyond the palette length throws, and the
                    // record then reports false.
                    int[] rgb = new int[input.readUnsignedByte()];
                    for (int p = 0; p < rgb.length; p++) rgb[p] = input.readInt();
                    // For example, a 16x8 image reads 128 index bytes.
                    int total = iw * ih;
                    byte[] alphas = GameCanvas.readBytes(input, total);
                    int[] pixArr = new int[total];
                    for (int q = 0; q < total; q++) pixArr[q] = rgb[alphas[q] & 255];
                    images[idx] = Image.createRGBImage(pixArr, iw, ih, true);
                } else if (type != 7) {
                    // All other types hold dataLen bytes of an image file that the platform
                    // decodes.
                    byte[] img = GameCanvas.readBytes(input, dataLen);
                    images[idx] = Image.createImage(img, 0, img.length);
                }
            } else {
                input.skip(dataLen);
                images[idx] = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs all[idx] to have been created by loadImage already. Any exception silently ends the
     * rest of the stream.
     */
    public static void loadAnimations(DataInputStream input, long mask) {
        try {
            // This leading short is read and ignored.
            input.readUnsignedShort();
            int idx;
            while ((idx = input.readUnsignedByte()) != 255) {
                // The length is only used to skip a masked-out sheet.
                int dataLen = input.readUnsignedShort();
                if ((1L & mask >> idx) != 0L) {
                    Animation sheet = all[idx];
                    // readSheet checks sheetIndex, so it has to be set first.
                    sheet.sheetIndex = idx;
                    sheet.readSheet(input);
                } else {
                    input.skipBytes(dataLen);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads regions, cells, aux data, groups and extra data, in this order.
     */
    private void readSheet(DataInputStream input) throws Exception {
        // Picks the entry of images that format-0 parts are cut from.
        imageIndex = input.readUnsignedShort();
        int regionCount = input.readUnsignedByte();
        // Four unsigned bytes per region: x, y, width and height in the image.
        regionData = GameCanvas.readBytes(input, regionCount * 4);
        int cellCount = input.readUnsignedShort();
        // Prefix sums of part bytes at 4 bytes per part. For example, cells of 2 and 1 parts give
        // offsets 0, 8, 12.
        cellOffsets = new short[cellCount + 1];
        int totalCellBytes = 0;
        for (int i = 0; i < cellCount; i++) {
            // The part count is a signed byte, so counts above 127 would come out negative.
            totalCellBytes += input.readByte() * 4;
            cellOffsets[i + 1] = (short) totalCellBytes;
        }
        int k;
        cellData = new byte[totalCellBytes];
        cellAnchors = new byte[cellCount * 2];
        for (k = 0; k < cellCount; k++) {
            // Each cell's parts are followed by its 2 anchor bytes.
            input.readFully(cellData, cellOffsets[k], cellOffsets[k + 1] - cellOffsets[k]);
            input.readFully(cellAnchors, k * 2, 2);
        }
        int auxCount = input.readUnsignedByte();
        auxData = GameCanvas.readBytes(input, auxCount * 4);
        int groupCount = input.readUnsignedByte();
        groupOffsets = new short[groupCount + 1];
        int totalGroupCells = 0;
        for (k = 0; k < groupCount; k++) {
            // Each byte is the number of cells in one group, and the running total gives the group
            // offsets.
            totalGroupCells += input.readByte();
            groupOffsets[k + 1] = (short) totalGroupCells;
        }
        cellIndices = new short[totalGroupCells];
        // groupFlags and extraData are static, so only sheetIndex 0 or imageIndex 1 keeps them.
        // Other sheets still read the bytes to stay aligned with the stream.
        if (sheetIndex == 0 || imageIndex == 1) groupFlags = new byte[groupCount];
        for (k = 0; k < groupCount; k++) {
            // Cell entries are read straight into their place in cellIndices, so the groups stay
            // contiguous.
            short base = groupOffsets[k];
            int groupSize = groupOffsets[k + 1] - base;
            for (int j = 0; j < groupSize; j++) cellIndices[base + j] = input.readShort();
            if (sheetIndex != 0 && imageIndex != 1) input.readByte();
            else groupFlags[k] = input.readByte();
        }
        // The count byte gives groups of 4 shorts.
        k = input.readUnsignedByte() * 4;
        if (sheetIndex != 0 && imageIndex != 1) {
            for (int i = 0; i < k; i++) input.readShort();
        } else {
            extraData = new short[k];
            for (int i = 0; i < k; i++) extraData[i] = input.readShort();
        }
    }

    /**
     * draw always passes palette 0. For example, a group of 4 cells with frame 9 shows the group's
     * cell 1.
     */
    public final void draw(Graphics g, int x, int y, int group, int frame, boolean clipOut) {
        // The group needs at least one cell, or the modulo throws.
        drawFrame(g, x, y, false, false, frameIndex(group, frame % frameCount(group)), 0, clipOut);
    }

    /**
     * Each part is 4 bytes: region or frame index, flags (bit 0 flips horizontally, bit 1
     * vertically), then signed x and y offsets. A sheet flip mirrors the offsets and XORs the part
     * flags.
     */
    public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int cellIdx, int frame, boolean clipOut) {
        byte[] data = cellData;
        short start = cellOffsets[cellIdx];
        short end = cellOffsets[cellIdx + 1];
        for (int i = start; i < end; i += 4) {
            int index = data[i] & 255;
            int flags = data[i + 1] & 255;
            int tx, ty;
            // offsets are signed bytes
            if (flipX) tx = x - data[i + 2];
            else tx = x + data[i + 2];
            if (flipY) ty = y - data[i + 3];
            else ty = y + data[i + 3];
            boolean hFlip = flipX ^ ((flags & 1) != 0);
            boolean vFlip = flipY ^ ((flags & 2) != 0);
            int ri, rx, ry, rw, rh, tx2, ty2;

            // In format 2 a part's index byte names a decoded frame, and the frame argument
            // chooses the palette.
            if (format == 2) {
                ri = index * 2;
                rw = sizes[ri] & 255;
                rh = sizes[ri + 1] & 255;
                // Shifting by the width keeps the mirrored span. For example, x=100, offset 5,
                // width 10 flipped gives 85..95, the mirror of 105..115.
                if (hFlip) tx -= rw;
                if (vFlip) ty -= rh;
                if (useCache) drawCachedRegion(g, index, frame, tx, ty, flipMode(hFlip, vFlip));
                else drawModule(g, index, frame, tx, ty, flipMode(hFlip, vFlip));
                continue;
            }
            // The image is null when its record was masked out.
            if (images[imageIndex] == null) continue;
            // Four bytes per region, so region 3 starts at byte 12.
            int ri2 = index << 2;
            rx = regionData[ri2] & 255;
            ry = regionData[ri2 + 1] & 255;
            rw = regionData[ri2 + 2] & 255;
            rh = regionData[ri2 + 3] & 255;
            if (hFlip) tx2 = tx - rw;
            else tx2 = tx;
            if (vFlip) ty2 = ty - rh;
            else ty2 = ty;
            Image img = images[imageIndex];
            // skip regions entirely outside the visible area
            if (!clipOut) {
                // 240x320 screen. With clipOut set, only the band from 30 to 270 vertically counts
                // as visible.
                if (tx2 + rw < 0 || tx2 >= 240 || ty2 + rh < 0 || ty2 >= 320) continue;
                drawRegionPlain(g, img, rx, ry, rw, rh, flipMode(hFlip, vFlip), tx2, ty2);
            } else {
                if (tx2 + rw < 0 || tx2 >= 240 || ty2 + rh < 30 || ty2 >= 270) continue;
                drawRegionCached(g, img, rx, ry, rw, rh, flipMode(hFlip, vFlip), tx2, ty2);
            }
        }
    }

    /**
     * Decodes into the shared pixels buffer, flips it in place, then draws the part that falls
     * inside the current clip with drawRGB.
     */
    public final void drawModule(Graphics g, int cellIdx, int frame, int x, int y, int transform) {
        // The module size comes from sizes, or from the shared default when the sheet was loaded
        // with bit 1024.
        int tw, th;
        if (sizes == null) {
            tw = defaultWidth;
            th = defaultHeight;
        } else {
            tw = sizes[cellIdx * 2] & 255;
            th = sizes[cellIdx * 2 + 1] & 255;
        }
        // frame selects the palette.
        decodePixels(cellIdx % frameCount, tw * th, frame);
        int row, col;
        // mirror each row horizontally
        if (transform == 2 || transform == 3) {
            int start = 0;
            for (col = 0; col < th; col++) {
                row = start + (tw - 1);
                int i = start;
                int j = row;
                while (i < j) {
                    int temp = pixels[i];
                    pixels[i] = pixels[j];
                    pixels[j] = temp;
                    i++;
                    j--;
                }
                start += tw;
            }
        }
        // swap rows top to bottom
        if (transform == 1 || transform == 3) {
            int[] tmp = new int[tw];
            row = 0;
            // col starts at the offset of the last row, and the swap runs until the two offsets
            // meet.
            col = (th - 1) * tw;
            while (row < col) {
                System.arraycopy(pixels, row, tmp, 0, tw);
                System.arraycopy(pixels, col, pixels, row, tw);
                System.arraycopy(tmp, 0, pixels, col, tw);
                row += tw;
                col -= tw;
            }
        }

        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // row keeps the untrimmed width as drawRGB's scanlength, since tw may shrink below.
        row = tw;
        // Trim to the clip. The scanlength stays at the full width. For example, with width 20 and
        // x five left of the clip, drawing starts at column 5 with width 15.
        if (y <= clipY + clipHeight && x <= clipX + clipWidth && y + th >= clipY && x + tw >= clipX) {
            col = 0;
            int offY = 0;
            if (y < clipY) {
                // For example, y 5 lines above the clip removes 5 rows and starts reading at row
                // 5.
                th += y - clipY;
                offY = clipY - y;
                y = clipY;
            }
            if (y + th > clipY + clipHeight) th += clipY + clipHeight - (y + th);
            if (x < clipX) {
                tw += x - clipX;
                col = clipX - x;
                x = clipX;
            }
            if (x + tw > clipX + clipWidth) tw += clipX + clipWidth - (x + tw);
            // The start offset skips offY full rows and col columns of the decoded frame.
            g.drawRGB(pixels, offY * row + col, row, x, y, tw, th, true);
            // Drops the reference. The next decode assigns pixels again before it is used.
            pixels = null;
        } else {
            pixels = null;
        }
    }

    /**
     * Draws from the slot's ring cache, decoding and creating the image only on a miss. Anchor 20
     * is Graphics.TOP|LEFT.
     */
    private void drawCachedRegion(Graphics g, int cellIdx, int frame, int x, int y, int transform) {
        int tw, th;
        if (sizes == null) {
            tw = defaultWidth;
            th = defaultHeight;
        } else {
            tw = sizes[cellIdx * 2] & 255;
            th = sizes[cellIdx * 2 + 1] & 255;
        }
        // For example, frameBase 40, frameCount 10, cell 3, palette 2 gives 63. This must be below
        // cacheUsed as it was when prepareGroup ran.
        int cacheIdx = cellIdx + frameBase + frame * frameCount;
        // A miss takes the next ring position. For example, with capacity 3 the fourth new image
        // evicts the first.
        if (cachedImages[cacheSlot][cacheIdx] == null) {
            // evict the oldest entry in this ring buffer slot
            int slot = cacheNext[cacheSlot];
            short evict = cacheKeys[cacheSlot][slot];
            // Keys of -1 mark empty ring positions.
            if (evict >= 0) cachedImages[cacheSlot][evict] = null;
            cacheKeys[cacheSlot][slot] = (short) cacheIdx;
            // The position wraps at the capacity. prepareGroup must have run first, or the modulo
            // is by 0.
            cacheNext[cacheSlot] = (cacheNext[cacheSlot] + 1) % cacheCapacity[cacheSlot];
            decodePixels(cellIdx % frameCount, tw * th, frame);
            // The image is built from pixels right after decoding, before anything else can
            // overwrite the shared buffer.
            cachedImages[cacheSlot][cacheIdx] = Image.createRGBImage(pixels, tw, th, true);
        }
        // The transform is applied at draw time, so one cached image serves every flip of the same
        // frame and palette.
        g.drawRegion(cachedImages[cacheSlot][cacheIdx], 0, 0, tw, th, transform, x, y, 20);
        pixels = null;
    }

    public final int frameWidth(int cellIdx) {
        return sizes[cellIdx * 2] & 255;
    }

    /**
     * Decodes count pixels of one frame. Up to 5120 pixels reuse the static scratch buffer, so the
     * next decode overwrites the result.
     */
    private void decodePixels(int frameIdx, int count, int palIdx) {
        int out = 0;
        // Frames over 5120 pixels get a buffer of their own, which is dropped after drawing.
        if (count > 5120) pixels = new int[count];
        else pixels = scratchBuffer;

        int[] palette = palettes[palIdx];
        int src;
        // Without offsets, indexShift is 8 and every byte is one pixel, so frame n starts at byte
        // count*n.
        if (rowOffsets == null) src = count * frameIdx;
        else src = rowOffsets[frameIdx];

        // run-length decode: low bits select the palette entry, high bits the repeat count
        while (out < count) {
            int b = indexData[src++] & 255;
            // The do-while writes repeats+1 pixels. For example, with shift 4 the byte 0x35 writes
            // palette[5] four times.
            int repeats = b >> indexShift;
            // The mask keeps the palette index inside 0 to indexMask, but the palette must still
            // hold that many entries.
            int color = palette[b & indexMask];
            do {
                pixels[out++] = color;
            } while (--repeats >= 0);
        }
    }

    /**
     * Flag bits: 1024 gives one shared size; 60 gives run-length data with offsets; 8192 gives
     * 32-bit palettes instead of 16-bit ones; 2097152 gives signed 16-bit frame lengths instead of
     * bytes.
     */
    public final void load(DataInputStream input) throws Exception {
        format = 2;
        // Only sheets read through here become format 2.
        flags = input.readInt();
        frameCount = 0;
        if ((flags & 1024) != 0) {
            // defaultWidth and defaultHeight are static, so the last header read sets them for
            // every sheet.
            defaultWidth = input.read() & 255;
            defaultHeight = input.read() & 255;
            frameCount = input.readShort() & 0xffff;
        }
        if ((flags & 60) != 0) {
            // The shift byte is expected to be between 1 and 8.
            indexShift = input.readUnsignedByte();
            // 255 >> (8 - shift). For example, shift 4 gives mask 15.
            indexMask = 255 >> 8 - indexShift;
        } else {
            indexShift = 8;
            // A shift of 8 gives mask 255, so each byte is a single pixel with no repeats.
            indexMask = 255 >> 8 - indexShift;
        }
        int indexDataLen = input.readInt();
        int paletteCount = input.readUnsignedByte();
        int paletteSize = input.readUnsignedByte();
        // A size byte of 0 means 256 entries.
        if (paletteSize == 0) paletteSize = 256;
        palettes = new int[paletteCount][];
        int i, j;
        short packed;
        // 32-bit entries are used as they are, as ARGB.
        if ((flags & 8192) != 0) {
            for (i = 0; i < paletteCount; i++) {
                palettes[i] = new int[paletteSize];
                for (j = 0; j < paletteSize; j++) palettes[i][j] = input.readInt();
            }
        } else {
            for (i = 0; i < paletteCount; i++) {
                palettes[i] = new int[paletteSize];
                for (j = 0; j < paletteSize; j++) {
                    // expand 4-bit-per-channel ARGB to 8 bits per channel
                    packed = (short) input.readUnsignedShort();
                    // For example, 0xF80C becomes 0xFF8800CC, since each nibble is multiplied by
                    // 17.
                    palettes[i][j] = ((packed & 0xf000) >>> 12) * 0x11000000 & 0xff000000 | ((packed & 0xf00) >>> 8) * 0x110000 & 0xff0000 | ((packed & 0xf0) >>> 4) * 0x1100 & 0xff00 | (packed & 0xf) * 17;
                }
            }
        }
        // The run-length data for all frames is stored back to back.
        indexData = GameCanvas.readBytes(input, indexDataLen);
        if ((flags & 1024) == 0) {
            // Two size bytes per frame, width then height.
            frameCount = input.readUnsignedShort();
            // sizes stays null when bit 1024 is set, and callers then fall back to the default
            // size.
            sizes = GameCanvas.readBytes(input, frameCount * 2);
        }
        if ((flags & 60) != 0) {
            // Start offset of each frame inside indexData, as prefix sums of the frame lengths.
            rowOffsets = new int[frameCount];
            int offset = 0;
            for (i = 0; i < frameCount; i++) {
                rowOffsets[i] = offset;
                // Lengths above 255 need bit 2097152, and lengths over 32767 read as negative.
                if ((flags & 2097152) != 0) offset += input.readShort();
                else offset += input.readUnsignedByte();
            }
        }
    }

    /**
     * A negative capacity means one ring entry per reserved image. Call this after every
     * setGroup on the slot, since the image array is sized from cacheUsed.
     */
    public static void prepareGroup(int slot, int capacity) {
        // The ring may be smaller than the reservation. Images are then evicted in the order they
        // were first cached.
        if (capacity < 0) capacity = cacheUsed[slot];
        cacheCapacity[slot] = capacity;
        cacheKeys[slot] = new short[capacity];
        // Images are indexed by cache index, while the keys ring is sized by capacity.
        cachedImages[slot] = new Image[cacheUsed[slot]];
        // A key of -1 is skipped on eviction, so an empty position frees nothing.
        for (int i = 0; i < cacheKeys[slot].length; i++) cacheKeys[slot][i] = -1;
    }

    public static void releaseGroup(int slot) {
        // Clears the slot's reservations, so the next setGroup on it starts again at frameBase 0.
        cachedImages[slot] = null;
        cacheKeys[slot] = null;
        cacheUsed[slot] = 0;
        cacheNext[slot] = 0;
        cacheCapacity[slot] = 0;
    }

    /**
     * Reserves palettes.length * frameCount consecutive cache indices starting at frameBase.
     */
    public final void setGroup(int slot) {
        // For example, two sheets with 2 palettes and 10 frames in slot 0 get frameBase 0 and 20,
        // and cacheUsed becomes 40.
        frameBase = cacheUsed[slot];
        cacheUsed[slot] += palettes.length * frameCount;
        cacheSlot = slot;
    }

    public final int getCellFlags(int groupIdx, int cellIdx) {
        try {
            // Entries hold the cell index in the low 10 bits and flags above them. An out-of-range
            // lookup returns 0.
            return (cellIndices[groupOffsets[groupIdx] + cellIdx] & 0xffff) >> 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int frameIndex(int groupIdx, int cellIdx) {
        try {
            // The same entry masked to its low 10 bits gives cells 0 to 1023.
            return cellIndices[groupOffsets[groupIdx] + cellIdx] & 1023;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int frameCount(int groupIdx) {
        try {
            // A group index out of range gives 0, and draw then fails on its modulo.
            return groupOffsets[groupIdx + 1] - groupOffsets[groupIdx];
        } catch (Exception e) {
            return 0;
        }
    }

    static {
        // Holds frames up to 5120 pixels, for example 64x80.
        scratchBuffer = new int[5120];
    }
}
