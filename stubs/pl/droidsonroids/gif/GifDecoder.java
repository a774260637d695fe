/*
 * Part of the stand-in for the android-gif-drawable library (served only with Android-only native
 * code): reads a GIF file (GIF87a/GIF89a) in Java into its frames, their delays and the loop count.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class GifDecoder {
    final List<Bitmap> frames = new ArrayList<>();
    final List<Integer> delays = new ArrayList<>();
    int loopCount = 1;
    int width;
    int height;

    private final byte[] data;
    private int pos;

    /**
     * The whole file is decoded here, before the constructor returns, into one full-size bitmap
     * per frame; android-gif-drawable instead keeps a native decoder and renders each frame on
     * demand into one reused buffer bitmap, so memory here grows with the frame count.
     */
    GifDecoder(byte[] data, int sampleSize) throws IOException {
        this.data = data;
        decode(Math.max(1, sampleSize));
    }

    private int u8() throws IOException {
        if (pos >= data.length) {
            throw new IOException("GIF data ends early");
        }
        return data[pos++] & 0xFF;
    }

    private int u16() throws IOException {
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) throws IOException {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    /** The data sub-blocks that follow, joined. */
    private byte[] blocks() throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int size;
        while ((size = u8()) != 0) {
            if (pos + size > data.length) {
                throw new IOException("GIF block ends early");
            }
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    private void decode(int sampleSize) throws IOException {
        String signature = new String(data, 0, Math.min(6, data.length), "US-ASCII");
        if (!signature.startsWith("GIF8")) {
            throw new IOException("Not a GIF file");
        }
        pos = 6;
        width = u16();
        height = u16();
        int flags = u8();
        int background = u8();
        u8();
        int[] globalTable = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
        int[] canvas = new int[width * height];
        int[] previous = null;
        int delay = 0;
        int disposal = 0;
        int transparent = -1;
        boolean loopSeen = false;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                int label = u8();
                byte[] body = blocks();
                if (label == 0xF9 && body.length >= 4) {
                    disposal = (body[0] >> 2) & 7;
                    delay = ((body[1] & 0xFF) | ((body[2] & 0xFF) << 8)) * 10;
                    transparent = (body[0] & 1) != 0 ? body[3] & 0xFF : -1;
                } else if (label == 0xFF && body.length >= 14 && new String(body, 0, 11, "US-ASCII").equals("NETSCAPE2.0")) {
                    loopCount = (body[12] & 0xFF) | ((body[13] & 0xFF) << 8);
                    loopSeen = true;
                }
            } else if (block == 0x2C) {
                int left = u16();
                int top = u16();
                int w = u16();
                int h = u16();
                int imageFlags = u8();
                int[] table = (imageFlags & 0x80) != 0 ? colorTable(2 << (imageFlags & 7)) : globalTable;
                boolean interlaced = (imageFlags & 0x40) != 0;
                int minCodeSize = u8();
                byte[] indexes = lzw(blocks(), minCodeSize, w * h);
                if (disposal == 3) {
                    previous = canvas.clone();
                }
                int[] rows = interlaced ? interlacedRows(h) : null;
                for (int y = 0; y < h; y++) {
                    int row = rows != null ? rows[y] : y;
                    int cy = top + row;
                    if (cy >= height) {
                        continue;
                    }
                    for (int x = 0; x < w; x++) {
                        int cx = left + x;
                        int index = indexes[y * w + x] & 0xFF;
                        if (cx < width && index != transparent && table != null && index < table.length) {
                            canvas[cy * width + cx] = table[index];
                        }
                    }
                }
                Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                if (sampleSize > 1) {
                    frame = Bitmap.createScaledBitmap(frame, Math.max(1, width / sampleSize), Math.max(1, height / sampleSize), true);
                }
                frames.add(frame);
                delays.add(delay > 0 ? delay : 100);
                if (disposal == 2) {
                    int fill = (globalTable != null && transparent < 0 && background < globalTable.length) ? globalTable[background] : 0;
                    for (int y = top; y < Math.min(height, top + h); y++) {
                        Arrays.fill(canvas, y * width + left, y * width + Math.min(width, left + w), fill);
                    }
                } else if (disposal == 3 && previous != null) {
                    canvas = previous;
                }
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                throw new IOException("Unknown GIF block " + block);
            }
        }
        if (!loopSeen) {
            loopCount = 1;
        }
        if (frames.isEmpty()) {
            throw new IOException("GIF has no frame");
        }
    }

    /** Row order of an interlaced image: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1. */
    private static int[] interlacedRows(int height) {
        int[] rows = new int[height];
        int i = 0;
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int[] pass : passes) {
            for (int y = pass[0]; y < height; y += pass[1]) {
                rows[i++] = y;
            }
        }
        return rows;
    }

    /** The GIF variant of LZW: variable code size from minCodeSize + 1 up to 12 bits. */
    private static byte[] lzw(byte[] in, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int buffer = 0;
        int outPos = 0;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int inPos = 0;
        while (outPos < pixelCount) {
            while (bits < codeSize) {
                if (inPos >= in.length) {
                    return out;
                }
                buffer |= (in[inPos++] & 0xFF) << bits;
                bits += 8;
            }
            int code = buffer & ((1 << codeSize) - 1);
            buffer >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                out[outPos++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int top = 0;
            if (code >= next) {
                stack[top++] = (byte) first;
                current = old;
            }
            while (current >= clear) {
                stack[top++] = suffix[current];
                current = prefix[current];
            }
            first = suffix[current] & 0xFF;
            stack[top++] = (byte) first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = code;
            while (top > 0 && outPos < pixelCount) {
                out[outPos++] = stack[--top];
            }
        }
        return out;
    }
}
