/*
 * Parses the stream in one pass. read checks the signature and reads the screen size and global
 * color table, then loops over blocks. A graphic control extension sets the disposal, transparent
 * index and delay for the next image. An image descriptor is LZW-decoded by decodeLzw and painted
 * onto one shared canvas, after which the disposal is applied and the per-image settings are
 * reset. The callback must be set before read to receive frames.
 */
package com.linecorp.bravo.activity.merge.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decodes a GIF (87a or 89a) on the calling thread. Every frame is handed to the callback as a new
 * ARGB_8888 bitmap of the full logical screen, composited over the frames before it, with its delay
 * in milliseconds. Decoding stops when the callback returns false.
 */
public class GifDecoder {

    public interface OnLoadFrame {
        /**
         * @return false to stop decoding.
         */
        boolean onLoadFrame(Bitmap frame, int delayMs);
    }

    /**
     * LZW codes are at most 12 bits wide, so the code table never has more than 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private OnLoadFrame onLoadFrameCallback;
    private InputStream in;

    public void setOnLoadFrameCallback(OnLoadFrame onLoadFrame) {
        this.onLoadFrameCallback = onLoadFrame;
    }

    public void read(InputStream inputStream) throws IOException {
        in = new BufferedInputStream(inputStream);
        byte[] header = new byte[6];
        readFully(header);
        // Only the "GIF" part is checked, so both 87a and 89a pass.
        if (!new String(header, "US-ASCII").startsWith("GIF")) {
            throw new IOException("not a GIF");
        }
        final int width = readShort();
        final int height = readShort();
        final int screenFlags = readByte();
        readByte(); // background color index: disposed areas become transparent instead
        readByte(); // pixel aspect ratio
        int[] globalColors = (screenFlags & 0x80) != 0 ? readColorTable(screenFlags & 7) : null;

        // One full-screen canvas carries over between frames, so each frame is drawn over what the
        // earlier ones left.
        int[] canvas = new int[width * height];
        int delayMs = 0;
        int disposal = 0;
        int transparentIndex = -1;
        while (true) {
            int block = readByte();
            if (block == 0x21) {
                int label = readByte();
                byte[] data = readSubBlocks();
                // In a graphic control extension, byte 0 holds the disposal in bits 2-4 and the
                // transparency flag in bit 0. Bytes 1-2 hold the little-endian delay in hundredths
                // of a second, and byte 3 the transparent index. For example, delay bytes 0x0A
                // 0x00 give 10 times 10 = 100 ms.
                if (label == 0xF9 && data.length >= 4) {
                    disposal = (data[0] >> 2) & 7;
                    transparentIndex = (data[0] & 1) != 0 ? data[3] & 0xff : -1;
                    delayMs = ((data[1] & 0xff) | (data[2] & 0xff) << 8) * 10;
                }
            } else if (block == 0x2C) {
                int left = readShort();
                int top = readShort();
                int frameWidth = readShort();
                int frameHeight = readShort();
                int frameFlags = readByte();
                int[] colors = (frameFlags & 0x80) != 0 ? readColorTable(frameFlags & 7) : globalColors;
                byte[] indexes = decodeLzw(readByte(), readSubBlocks(), frameWidth * frameHeight);

                // Disposal 3 restores the canvas as it was before this frame, so a copy is taken
                // before drawing.
                int[] previous = disposal == 3 ? canvas.clone() : null;
                boolean interlaced = (frameFlags & 0x40) != 0;
                for (int row = 0; row < frameHeight; row++) {
                    int y = top + (interlaced ? interlacedRow(row, frameHeight) : row);
                    // Pixels past the screen's right or bottom edge, transparent indexes and
                    // indexes beyond the color table are skipped, leaving the canvas unchanged
                    // there.
                    for (int x = 0; x < frameWidth && y < height; x++) {
                        int index = indexes[row * frameWidth + x] & 0xff;
                        if (index != transparentIndex && colors != null && index < colors.length
                                && left + x < width) {
                            canvas[y * width + left + x] = colors[index];
                        }
                    }
                }
                // createBitmap copies the canvas, so later drawing does not change frames already
                // handed out.
                Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                if (onLoadFrameCallback != null && !onLoadFrameCallback.onLoadFrame(frame, delayMs)) {
                    return;
                }
                // Disposal 2 clears the frame's rectangle to transparent 0, clipped to the screen.
                if (disposal == 2) {
                    for (int y = top; y < Math.min(height, top + frameHeight); y++) {
                        Arrays.fill(canvas, y * width + left, y * width + Math.min(width, left + frameWidth), 0);
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
                // A graphic control extension applies to one image only, so its settings are reset
                // here.
                disposal = 0;
                transparentIndex = -1;
                delayMs = 0;
            } else {
                // 0x3B is the trailer; anything else is no GIF block and ends the stream as well.
                return;
            }
        }
    }

    /**
     * Maps the n-th stored row of an interlaced image to its row on screen: every 8th row from 0,
     * then every 8th from 4, every 4th from 2 and every 2nd from 1.
     */
    private static int interlacedRow(int row, int height) {
        // These are the row counts of the first three passes. For height 10, pass 1 holds rows 0
        // and 8, pass 2 holds row 4, and pass 3 holds rows 2 and 6. Stored row 5 therefore maps to
        // (5-2-1-2)*2+1 = 1.
        int pass1 = (height + 7) / 8;
        int pass2 = (height + 3) / 8;
        int pass3 = (height + 1) / 4;
        if (row < pass1) {
            return row * 8;
        }
        row -= pass1;
        if (row < pass2) {
            return row * 8 + 4;
        }
        row -= pass2;
        if (row < pass3) {
            return row * 4 + 2;
        }
        return (row - pass3) * 2 + 1;
    }

    private static byte[] decodeLzw(int minCodeSize, byte[] data, int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        int[] prefix = new int[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        // Codes below clear are literal color indexes, clear resets the table, end stops the
        // image, and new entries start at clear + 2. For example, minCodeSize 2 gives clear 4, end
        // 5, first new code 6, and 3-bit codes.
        final int clear = 1 << minCodeSize;
        final int end = clear + 1;
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        int bits = 0;
        int bitCount = 0;
        int dataIndex = 0;
        int pixelIndex = 0;

        while (pixelIndex < pixelCount) {
            while (bitCount < codeSize && dataIndex < data.length) {
                bits |= (data[dataIndex++] & 0xff) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) {
                break;
            }
            int code = bits & codeMask;
            bits >>= codeSize;
            bitCount -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear is a literal, and it becomes the prefix of the next
            // table entry.
            if (oldCode == -1) {
                pixels[pixelIndex++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            // A code not yet in the table is the previous string plus its own first index, so that
            // index is pushed first and the previous code is expanded.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // Walks the prefix chain back to a literal, pushing indexes in reverse; the stack is
            // popped below to write them in order.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < MAX_CODES) {
                prefix[available] = oldCode;
                suffix[available] = (byte) first;
                available++;
                // The code width grows once the next free code no longer fits. With a 3-bit mask
                // of 7, available reaching 8 gives 4-bit codes and mask 7 + 8 = 15. At 4096 the
                // width stays at 12 and no more entries are added.
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;
            // Output is capped at pixelCount, so extra data never writes past the frame.
            while (top > 0 && pixelIndex < pixelCount) {
                pixels[pixelIndex++] = stack[--top];
            }
        }
        return pixels;
    }

    private int[] readColorTable(int sizeBits) throws IOException {
        // The table has 2 << sizeBits entries of 3 bytes each; sizeBits 7 gives 256 colors from
        // 768 bytes, each made opaque ARGB.
        byte[] rgb = new byte[3 * (2 << sizeBits)];
        readFully(rgb);
        int[] colors = new int[rgb.length / 3];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        }
        return colors;
    }

    private byte[] readSubBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) > 0) {
            byte[] block = new byte[size];
            readFully(block);
            out.write(block);
        }
        return out.toByteArray();
    }

    private int readShort() throws IOException {
        return readByte() | readByte() << 8;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private void readFully(byte[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) readByte();
        }
    }
}
