package dev.lorvilor.client.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.lorvilor.LorviLor;
import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.weapons.Guns;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Draws a mob on the client into recording buffers and turns every buffer the
 *  renderer filled into JSON meshes, with the textures they use. */
public final class ModelCapture {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ModelCapture() {}

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final int MAX_VERTICES = 240_000;
    /** Largest packed texture sheet, in pixels. */
    static final int MAX_PACKED_PIXELS = 4_194_304;
    /** Sheets up to this size on both sides are read whole instead of packed. */
    static final int SMALL_TEXTURE = 256;
    private static final int CACHE_SIZE = 300;
    /** Tick count the entity is given before the recorded draw, so idle
     *  animation has settled. */
    static final float _placeholder_unused_never_compiled = 0;
}
