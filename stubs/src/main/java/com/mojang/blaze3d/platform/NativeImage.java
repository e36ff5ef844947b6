// Stand-in for Blaze3D's NativeImage (not the real class): RGBA pixels held in an int array, PNG via javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final int width;
    private final int height;
    /** Pixels packed like the game's "RGBA" format read as a little-endian int: a<<24 | b<<16 | g<<8 | r. */
    private int[] pixels;

    /**
     * useCalloc is ignored. The int array always starts zeroed, which the real class only
     * guarantees with calloc; otherwise it allocates native memory without clearing it.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(in.readAllBytes());
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes.length < 8) throw new IOException("Bad PNG Signature");
        for (int i = 0; i < 8; i++) if (bytes[i] != PNG_SIGNATURE[i]) throw new IOException("Bad PNG Signature");
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) throw new IOException("Could not decode PNG");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.pixels[y * image.width + x] = swapRB(decoded.getRGB(x, y));
        }
        return image;
    }

    /** ARGB <-> ABGR: the same swap both ways. */
    private static int swapRB(int c) {
        return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    public byte[] asByteArray() throws IOException {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) out.setRGB(x, y, swapRB(pixels[y * width + x]));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(out, "png", bytes)) throw new IOException("No PNG writer");
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
