// Stand-in for Minecraft's SoundType (not the real class): the sounds of a block material (only the ones asked for).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone"), WOOD = new SoundType("wood"), GRAVEL = new SoundType("gravel"),
            GRASS = new SoundType("grass"), SAND = new SoundType("sand"), WOOL = new SoundType("wool"), GLASS = new SoundType("glass"),
            METAL = new SoundType("metal"), LANTERN = new SoundType("lantern"), CROP = new SoundType("crop"), LADDER = new SoundType("ladder"),
            SCAFFOLDING = new SoundType("scaffolding"), ANVIL = new SoundType("anvil"), SNOW = new SoundType("snow"),
            CALCITE = new SoundType("calcite"), DEEPSLATE_TILES = new SoundType("deepslate_tiles"), MOSS = new SoundType("moss"),
            NETHERRACK = new SoundType("netherrack");

    private final SoundEvent placeSound, hitSound;

    /**
     * Minecraft also has break, step and fall sounds, along with volume and pitch.
     */
    private SoundType(String material) { placeSound = event(material, "place"); hitSound = event(material, "hit"); }

    private static SoundEvent event(String material, String what) {
        // Minecraft's CROP sounds don't follow this id pattern.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + material + "." + what));
    }

    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
