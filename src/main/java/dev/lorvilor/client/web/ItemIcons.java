package dev.lorvilor.client.web;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.lorvilor.LorviLor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws items on the render thread into offscreen textures, once over a black background and once
 * over a white one, so that the web editor gets their icons with the real transparency.
 *
 * Requests wait in a queue that is worked off within a time budget each frame; several items are
 * drawn side by side into one texture and read back together.
 */
public final class ItemIcons {
    /**
     * The side of one icon, in pixels.
     */
    static final int SIZE = 64;
    /**
     * How much of a frame the drawings may take, in nanoseconds.
     */
    private static final long FRAME_BUDGET_NANOS = 4_000_000L;
    /**
     * The most items drawn in one go, side by side in one texture.
     */
    static final int MAX_PER_FRAME = 8;

    private ItemIcons() {
    }

    /**
     * An item as drawn over a black background and over a white one, each an image of
     * {@link #SIZE} squared pixels in ABGR packing.
     */
    public record Pixels(int[] black, int[] white) {
    }

    /**
     * The outcome of drawing one item: whether there was an item to draw, and its pictures, or
     * null when drawing it failed.
     */
    public record Result(boolean found, Pixels pixels) {
    }

    /**
     * Draws waiting items on the render thread, within the frame budget.
     */
    public static void work() {
        // GL calls are made only on the render thread. request() may be called from any thread,
        // and the suppliers run here.
        if (!JOBS.isEmpty() && RenderSystem.isOnRenderThread()) {
            if (Minecraft.getInstance().getOverlay() != null) {
                // Not while an overlay such as the loading screen is shown.
                return;
            }
            process(GL_CANVAS, FRAME_BUDGET_NANOS);
        }
    }

    /**
     * Draws as many waiting items as fit within the budget, and completes each request: with the
     * pictures when the item was drawn, with nothing when there was no item, and exceptionally
     * when the item could not be obtained.
     *
     * @param canvas where the items are drawn
     * @param budget how much time the drawings may take, in nanoseconds
     */
    static void process(final Canvas canvas, final long budget) {
        final List<Job> drawn = new ArrayList<>(MAX_PER_FRAME);
        // Indexed by slot, so it needs as many entries as the loop allows slots.
        final boolean[] failed = new boolean[MAX_PER_FRAME];
        boolean begun = false;
        final long start = System.nanoTime();
        try {
            Job job;
            // Until one item is drawn the budget is not checked, so a pass draws at least one item
            // when one is waiting. Empty stacks and failed suppliers take no slot. The budget is
            // checked before each drawing, so a pass can overrun by one item.
            while (drawn.size() < MAX_PER_FRAME && (drawn.isEmpty() || System.nanoTime() - start < budget)
                    && (job = JOBS.poll()) != null) {
                // Already completed elsewhere, e.g. cancelled by the requester.
                if (job.result().isDone()) {
                    continue;
                }
                final ItemStack stack;
                try {
                    stack = job.stack().get();
                } catch (final Throwable e) {
                    job.result().completeExceptionally(e);
                    if (e instanceof OutOfMemoryError error) {
                        throw error;
                    }
                    continue;
                }
                if (stack == null || stack.isEmpty()) {
                    job.result().complete(new Result(false, null));
                } else {
                    final int slot = drawn.size();
                    // Added before begin() so that, if begin() throws, the outer catch still
                    // completes this job.
                    drawn.add(job);
                    if (!begun) {
                        begun = true;
                        // Saves the state the drawing touches; end() gives it back.
                        canvas.begin();
                    }
                    try {
                        canvas.draw(stack, slot);
                    } catch (final Throwable e) {
                        if (e instanceof OutOfMemoryError error) {
                            throw error;
                        }
                        // One failing item does not stop the others: it is completed without
                        // pictures.
                        failed[slot] = true;
                        warnOnce(stack, e);
                    }
                }
            }
            if (!drawn.isEmpty()) {
                final Pixels[] pixels = canvas.read(drawn.size());
                for (int slot = 0; slot < drawn.size(); slot++) {
                    // found is true even for a failed drawing, since the stack was there.
                    drawn.get(slot).result().complete(new Result(true, failed[slot] ? null : pixels[slot]));
                }
            }
        } catch (final Throwable e) {
            if (e instanceof OutOfMemoryError error) {
                throw error;
            }
            if (!warned) {
                warned = true;
                LorviLor.LOGGER.warn("[Web] Could not draw items for the web editor, using their textures instead (shown once).", e);
            }
            // The items of this pass are completed without pictures.
            for (final Job left : drawn) {
                left.result().complete(new Result(true, null));
            }
        } finally {
            // Restores only a canvas that was begun, also when reading back throws.
            if (begun) {
                canvas.end();
            }
        }
    }

    /**
     * Where the items are drawn.
     */
    interface Canvas {
        void begin();

        /**
         * Draws the stack into the given slot, over both backgrounds.
         */
        void draw(ItemStack stack, int slot);

        /**
         * The pictures of the first {@code count} slots over both backgrounds.
         */
        Pixels[] read(int count);

        void end();
    }

    /**
     * A request waiting for a frame.
     */
    private record Job(Supplier<ItemStack> stack, CompletableFuture<Result> result) {
    }

    private static final ConcurrentLinkedQueue<Job> JOBS = new ConcurrentLinkedQueue<>();
    /**
     * The textures drawn over black and over white, one slot per item.
     */
    private static TextureTarget onBlack;
    private static TextureTarget onWhite;
    /**
     * Whether a failure was already logged, to warn once.
     */
    private static boolean warned;

    /**
     * Queues an item to be drawn on a later frame.
     */
    public static CompletableFuture<Result> request(final Supplier<ItemStack> stack) {
        final var result = new CompletableFuture<Result>();
        // The supplier is called later on the render thread. The future is completed there, or
        // failed by clear().
        JOBS.add(new Job(stack, result));
        return result;
    }

    private static final Canvas GL_CANVAS = new Canvas() {
        private int drawBuffer;
        private int readBuffer;
        private final int[] viewport = new int[4];
        private final int[] scissorBox = new int[4];
        private boolean depthTest;
        private boolean scissorTest;

        @Override
        public void begin() {
            // The bindings, viewport, scissor and depth test are saved here and restored in end().
            drawBuffer = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            readBuffer = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            {
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
                depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
                scissorTest = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
                // The scissor is off so the targets are cleared whole.
                GlStateManager._disableScissorTest();
            }
            if (onBlack == null || onWhite == null) {
                clearTargets();
                // Made once, wide enough for MAX_PER_FRAME slots side by side: 512 by 64 pixels,
                // with depth. clearTargets() first frees a target left from a half-made pair.
                onBlack = new TextureTarget(SIZE * MAX_PER_FRAME, SIZE, true, Minecraft.ON_OSX);
                onWhite = new TextureTarget(SIZE * MAX_PER_FRAME, SIZE, true, Minecraft.ON_OSX);
            }
            // Transparent black and transparent white, the two backgrounds combine() compares.
            // Both are cleared on every pass, so slots from an earlier pass don't show in a later,
            // shorter one.
            clear(onBlack, 0f);
            clear(onWhite, 1f);
        }

        @Override
        public void draw(final ItemStack stack, final int slot) {
            drawSlot(stack, onBlack, slot);
            drawSlot(stack, onWhite, slot);
        }

        @Override
        public Pixels[] read(final int count) {
            // Each target is read back whole and cut into slots here.
            final int[] black = ItemIcons.read(onBlack, count);
            final int[] white = ItemIcons.read(onWhite, count);
            final Pixels[] pixels = new Pixels[count];
            for (int slot = 0; slot < count; slot++) {
                pixels[slot] = new Pixels(
                        ItemIcons.slot(black, count, slot),
                        ItemIcons.slot(white, count, slot)
                );
            }
            return pixels;
        }

        @Override
        public void end() {
            // Rebinds the saved ids, since the targets and read() left their own framebuffers
            // bound.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawBuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBuffer);
            GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // The box is set back only when the scissor test was on. drawSlot() changed it.
            if (scissorTest) {
                GlStateManager._enableScissorTest();
                GlStateManager._scissorBox(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            } else {
                GlStateManager._disableScissorTest();
            }
            if (depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
        }
    };

    private static void warnOnce(final ItemStack stack, final Throwable e) {
        if (!warned) {
            warned = true;
            LorviLor.LOGGER.warn(
                    "[Web] Could not draw the item {} for the web editor, using its texture instead (shown once).",
                    stack.getItem(), e
            );
        }
    }

    /**
     * Fails the waiting requests, for when the connection is gone, and frees the textures.
     */
    public static void clear() {
        Job job;
        while ((job = JOBS.poll()) != null) {
            // A job already taken by process() is no longer queued and is completed there.
            job.result().completeExceptionally(new IllegalStateException("Disconnected"));
        }
        if (RenderSystem.isOnRenderThread()) {
            clearTargets();
        } else {
            // The targets are only touched on the render thread, so they are freed there.
            RenderSystem.recordRenderCall(ItemIcons::clearTargets);
        }
    }

    private static void clearTargets() {
        // Runs on the render thread, and the fields become null, so the next begin() makes new
        // targets.
        free(onBlack);
        free(onWhite);
        onBlack = null;
        onWhite = null;
    }

    /**
     * Frees a texture on the render thread, now or queued when called from another thread.
     */
    private static void free(final TextureTarget target) {
        if (target == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            target.destroyBuffers();
        } else {
            RenderSystem.recordRenderCall(target::destroyBuffers);
        }
    }

    // Clears a target to the given transparent gray, with colour and depth writes on.
    private static void clear(final TextureTarget target, final float background) {
        target.setClearColor(background, background, background, 0f);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        target.clear(Minecraft.ON_OSX);
    }

    private static void drawSlot(final ItemStack stack, final TextureTarget target, final int slot) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Viewport and scissor limit the drawing to this slot.
        target.bindWrite(false);
        // bindWrite(false) leaves the viewport alone, so it is set to the slot here: slot 2 covers
        // x 128 to 191.
        GlStateManager._viewport(slot * SIZE, 0, SIZE, SIZE);
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(slot * SIZE, 0, SIZE, SIZE);
        // The projection set next maps the 16 GUI units of one item onto the 64-pixel viewport,
        // four pixels per unit. It is restored in the finally below.
        RenderSystem.backupProjectionMatrix();
        // A GUI projection showing one 16 by 16 item.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, 16f, 16f, 0f, 1000f, 21000f),
                VertexSorting.ORTHOGRAPHIC_Z
        );
        // The GUI pose with the item at the origin.
        final var view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        // Puts the item 11000 deep, between the near plane at 1000 and the far plane at 21000,
        // leaving room for depth added while drawing.
        view.translation(0f, 0f, -11000f);
        RenderSystem.applyModelViewMatrix();
        try {
            Lighting.setupFor3DItems();
            final var graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            // No decorations: the plain icon.
            graphics.renderFakeItem(stack, 0, 0);
            graphics.flush();
        } finally {
            try {
                // Flushes whatever is left in the buffer, retrying a few times.
                int attempt = 0;
                // After three failed flushes it gives up without an error. The matrices are
                // restored either way, and the check below can still reject the slot.
                while (attempt < 3) {
                    try {
                        minecraft.renderBuffers().bufferSource().endBatch();
                        break;
                    } catch (final RuntimeException | LinkageError reported) {
                        attempt++;
                    }
                }
            } finally {
                view.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.restoreProjectionMatrix();
            }
        }
        // If the item's renderer rebound the framebuffer or moved the viewport, the slot is wrong.
        final int[] now = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, now);
        // Drawing into another framebuffer or region would leave this slot's pixels wrong.
        // Throwing makes process() complete the item without pictures.
        if (GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != target.frameBufferId
                || now[0] != slot * SIZE || now[1] != 0 || now[2] != SIZE || now[3] != SIZE) {
            throw new IllegalStateException(
                    "The renderer of " + stack.getItem() + " switched the framebuffer or viewport");
        }
    }

    private static int[] read(final TextureTarget target, final int count) {
        final int width = count * SIZE;
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        // Pack settings left by other code would change the byte layout. They are reset to tightly
        // packed rows, as abgrTopDown() indexes them.
        GlStateManager._pixelStore(GL11.GL_PACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_PACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_PACK_SKIP_PIXELS, 0);
        // Rows of RGBA pixels always line up on four bytes.
        GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
        // Four bytes per pixel: eight slots take 512 * 64 * 4 = 131072 bytes of native memory,
        // freed in the finally.
        final var buffer = MemoryUtil.memAlloc(width * SIZE * 4);
        try {
            GlStateManager._readPixels(0, 0, width, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            return abgrTopDown(buffer, width, SIZE);
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    /**
     * Turns RGBA bytes read from OpenGL, bottom row first, into ABGR pixels, top row first.
     */
    static int[] abgrTopDown(final ByteBuffer rgba, final int width, final int height) {
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // OpenGL returns the bottom row first, so output row y comes from source row height -
            // 1 - y. With a height of 64, row 0 is read from row 63.
            final int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                final int i = (row + x) * 4;
                final int r = rgba.get(i) & 0xff;
                final int g = rgba.get(i + 1) & 0xff;
                final int b = rgba.get(i + 2) & 0xff;
                final int a = rgba.get(i + 3) & 0xff;
                // This is the ABGR packing that png() passes unchanged to
                // NativeImage.setPixelRGBA.
                pixels[y * width + x] = a << 24 | b << 16 | g << 8 | r;
            }
        }
        return pixels;
    }

    /**
     * The square of one slot, copied out of the table read whole.
     */
    static int[] slot(final int[] table, final int count, final int slot) {
        final int width = count * SIZE;
        final int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            // The row stride is the whole read width, count * SIZE, so count must match the read.
            // Slot 1 starts each row at x 64.
            System.arraycopy(table, y * width + slot * SIZE, pixels, y * SIZE, SIZE);
        }
        return pixels;
    }

    /**
     * The PNG of an item's pictures, or null when nothing is visible or it shows the missing
     * texture.
     *
     * @throws IOException when the PNG cannot be encoded
     */
    public static byte[] png(final Pixels pixels) throws IOException {
        final int[] abgr = combine(pixels.black(), pixels.white());
        if (abgr == null || missingTexture(abgr)) {
            return null;
        }
        try (var image = new NativeImage(SIZE, SIZE, false)) {
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    image.setPixelRGBA(x, y, abgr[y * SIZE + x]);
                }
            }
            return image.asByteArray();
        }
    }

    /**
     * Recovers an item's colours and alpha from it drawn over black and over white: the alpha
     * from how much brighter the picture over white is, the colour from the picture over black
     * divided by that alpha. Null when the item shows nothing, ABGR otherwise.
     */
    static int[] combine(final int[] black, final int[] white) {
        final int[] result = new int[black.length];
        boolean visible = false;
        for (int i = 0; i < black.length; i++) {
            final int o = black[i];
            final int t = white[i];
            final int or = o & 0xff;
            final int og = o >> 8 & 0xff;
            final int ob = o >> 16 & 0xff;
            final int exceeds = (t & 0xff) - or + (t >> 8 & 0xff) - og + (t >> 16 & 0xff) - ob;
            // Over black a pixel is alpha times colour, and over white the white shows through by
            // 255 minus alpha in each channel. So the three channel gaps, summed and divided by
            // three, give 255 minus alpha. Half-transparent red reads (128,0,0) over black and
            // (255,128,128) over white: the gap is 383, 383 / 3 = 127, so alpha is 128.
            final int alpha = Math.max(0, Math.min(255, 255 - exceeds / 3));
            // Near-zero alpha stays fully transparent. This also keeps the divisions below from
            // dividing by zero or scaling noise by 255.
            if (alpha < 2) {
                continue;
            }
            visible = true;
            // Undoes the darkening by alpha over black: 128 * 255 / 128 gives back 255. The clamp
            // catches rounding above 255.
            final int r = Math.min(255, or * 255 / alpha);
            final int g = Math.min(255, og * 255 / alpha);
            final int b = Math.min(255, ob * 255 / alpha);
            result[i] = alpha << 24 | b << 16 | g << 8 | r;
        }
        return visible ? result : null;
    }

    /**
     * Whether the mostly opaque pixels are the magenta and black checkerboard of the missing
     * texture. Pixels below half alpha are ignored.
     */
    static boolean missingTexture(final int[] abgr) {
        int visible = 0;
        int magenta = 0;
        int dark = 0;
        for (final int c : abgr) {
            // Unsigned shift: the signed one would make every alpha of 0x80 or more negative, and
            // every pixel would be skipped.
            if (c >>> 24 < 0x80) {
                continue;
            }
            visible++;
            final int r = c & 0xff;
            final int g = c >> 8 & 0xff;
            final int b = c >> 16 & 0xff;
            // Magenta here means red at least 60, green at most a fifth of red, and blue within a
            // fifth of red.
            if (r >= 60 && g * 5 <= r && Math.abs(r - b) * 5 <= r) {
                magenta++;
            } else if (Math.max(r, Math.max(g, b)) < 40) {
                dark++;
            }
        }
        // At least a fifth magenta, and nine tenths magenta or dark.
        return visible > 0 && magenta * 5 >= visible && (magenta + dark) * 10 >= visible * 9;
    }
}
