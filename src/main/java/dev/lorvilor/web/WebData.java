package dev.lorvilor.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The web page's JSON on the game connection: compressed, then cut into parts that each fit one
 * WebRequestPayload or WebResponsePayload. Both sides use the same limits.
 */
public final class WebData {
    /** The readByteArray limit of both Web*Payload readers. */
    public static final int PART_BYTES = 24_576;
    /** The receivers clamp the part count to this. */
    public static final int MAX_PARTS = 256;
    /** Cap on the text, also on unpacking, so a small packet cannot inflate into a huge one. */
    public static final int MAX_TEXT_BYTES = 16 << 20;

    private WebData() {}

    /** UTF-8, deflated; too large to send becomes an IllegalArgumentException the page can show. */
    public static byte[] pack(String text) {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        if (raw.length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("The data is too large (more than " + megabytes(MAX_TEXT_BYTES) + " MB).");
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
        try {
            deflater.setInput(raw);
            deflater.finish();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
        } finally {
            deflater.end();
        }
        if (out.size() > PART_BYTES * MAX_PARTS) {
            throw new IllegalArgumentException("The data is too large to send (more than "
                    + megabytes(PART_BYTES * MAX_PARTS) + " MB even compressed).");
        }
        return out.toByteArray();
    }

    /** The text of {@link #pack}; broken, cut off or oversized data is an IOException. */
    public static String unpack(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            inflater.setInput(data);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output and no more input means the data ends before the stream does.
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("The data is incomplete.");
                }
                if (out.size() + n > MAX_TEXT_BYTES) {
                    throw new IOException("The data is too large (more than " + megabytes(MAX_TEXT_BYTES) + " MB).");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("The data is damaged.", e);
        } finally {
            inflater.end();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Parts of at most PART_BYTES; empty data is still one (empty) part. */
    public static List<byte[]> split(byte[] data) {
        int count = Math.max(1, (data.length + PART_BYTES - 1) / PART_BYTES);
        if (count > MAX_PARTS) {
            throw new IllegalArgumentException("The data is too large to send (more than "
                    + megabytes(PART_BYTES * MAX_PARTS) + " MB).");
        }
        List<byte[]> parts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            parts.add(Arrays.copyOfRange(data, i * PART_BYTES, Math.min(data.length, (i + 1) * PART_BYTES)));
        }
        return parts;
    }

    /** Both limits are whole MiB. */
    private static int megabytes(int bytes) {
        return bytes >> 20;
    }

    /** Collects the numbered parts of one message, in any order. */
    public static final class Assembly {
        private final byte[][] parts;
        private int held;

        public Assembly(int count) {
            parts = new byte[count][];
        }

        public int count() {
            return parts.length;
        }

        /** Out-of-range and repeated parts are ignored; true once every part is held. */
        public boolean add(int part, byte[] data) {
            if (part < 0 || part >= parts.length || parts[part] != null) {
                return false;
            }
            parts[part] = data;
            return ++held == parts.length;
        }

        public byte[] join() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                if (part != null) {
                    out.writeBytes(part);
                }
            }
            return out.toByteArray();
        }
    }
}
