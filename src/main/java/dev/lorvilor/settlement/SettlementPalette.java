/*
 * Holds the block ids that a faction's settlements are built from, grouped into fortification,
 * house, town, utility and keep-and-wall sets, each preset to a spruce, oak and stone default.
 * Most values are plain block ids; a few carry a bracketed block-state suffix. Array fields list
 * alternatives, and an id repeated in an array carries more weight in the mix. of(faction) creates
 * a fresh instance with these defaults, and withBannerColor adjusts it and returns the same object
 * so the calls can be chained. Every field except id is public and mutable, so callers can swap
 * any material after creation.
 */
package dev.lorvilor.settlement;

/**
 * The materials of one faction's settlements.
 */
public final class SettlementPalette {
    /**
     * The faction name given to of(); the only field that can't be changed afterwards.
     */
    public final String id;

    // ------------------------------------------------------------- fortification
    public String palisade = "minecraft:spruce_log";
    public String walkway = "minecraft:spruce_slab";
    public String support = "minecraft:spruce_fence";
    public String towerLog = "minecraft:spruce_log";
    public String towerWall = "minecraft:spruce_planks";
    public String towerFloor = "minecraft:spruce_planks";
    /**
     * Stairs, slab and full block of the same wood, so the roof's sloped, top and filler pieces
     * match.
     */
    public String towerRoof = "minecraft:dark_oak_stairs";
    public String towerRoofTop = "minecraft:dark_oak_slab";
    public String towerRoofFill = "minecraft:dark_oak_planks";
    public String railing = "minecraft:spruce_fence";

    // ------------------------------------------------------------------- houses
    public String foundation = "minecraft:cobblestone";
    public String log = "minecraft:oak_log";
    public String wall = "minecraft:oak_planks";
    public String floor = "minecraft:spruce_planks";
    /**
     * Roof stairs, roof slab and gable share the spruce family, so a house roof stays one
     * material.
     */
    public String roof = "minecraft:spruce_stairs";
    public String roofSlab = "minecraft:spruce_slab";
    public String gable = "minecraft:spruce_planks";
    public String door = "minecraft:spruce_door";
    public String window = "minecraft:glass_pane";
    public String fence = "minecraft:oak_fence";

    // --------------------------------------------------------------------- town
    public String ground = "minecraft:grass_block";
    public String fill = "minecraft:dirt";
    public String path = "minecraft:dirt_path";
    /**
     * Cobblestone is listed twice, so with even picks it lands 2 times in 5 against 1 in 5 for
     * each other entry.
     */
    public String[] plaza = {"minecraft:cobblestone", "minecraft:cobblestone", "minecraft:andesite", "minecraft:mossy_cobblestone", "minecraft:gravel"};
    public String well = "minecraft:cobblestone";
    public String wellSlab = "minecraft:cobblestone_slab";
    public String lantern = "minecraft:lantern";
    /**
     * The wall-mounted torch variant rather than the standing torch.
     */
    public String torch = "minecraft:wall_torch";
    /** Bed colours. */
    public String[] beds = {"minecraft:red_bed", "minecraft:white_bed", "minecraft:brown_bed", "minecraft:green_bed"};
    public String[] flowers = {"minecraft:poppy", "minecraft:dandelion", "minecraft:cornflower", "minecraft:azure_bluet", "minecraft:oxeye_daisy"};
    public String[] crops = {"minecraft:wheat", "minecraft:carrots", "minecraft:potatoes", "minecraft:beetroots"};

    // ----------------------------------------------------------------- utilities
    public String[] workstations = {
            "minecraft:lectern", "minecraft:smoker", "minecraft:blast_furnace",
            "minecraft:cartography_table", "minecraft:fletching_table", "minecraft:brewing_stand",
            "minecraft:smithing_table", "minecraft:stonecutter", "minecraft:loom",
            "minecraft:grindstone[face=floor,facing=north]", "minecraft:barrel[facing=up]", "minecraft:cauldron",
    };

    // -------------------------------------------------------------- keep & walls
    /** Outer castle surface, weighted toward stone bricks. */
    public String[] stone = {"minecraft:stone_bricks", "minecraft:stone_bricks", "minecraft:stone_bricks", "minecraft:stone_bricks", "minecraft:stone_bricks", "minecraft:cobblestone", "minecraft:mossy_stone_bricks", "minecraft:cracked_stone_bricks", "minecraft:andesite"};
    /** Rougher stone mix, weighted toward cobblestone. */
    public String[] stoneLow = {"minecraft:cobblestone", "minecraft:cobblestone", "minecraft:mossy_cobblestone", "minecraft:mossy_stone_bricks", "minecraft:stone_bricks", "minecraft:stone_bricks"};
    /** Uniform stone without weathering. */
    public String stoneClean = "minecraft:stone_bricks";
    public String stoneStairs = "minecraft:stone_brick_stairs";
    public String stoneSlab = "minecraft:stone_brick_slab";
    public String stoneWall = "minecraft:stone_brick_wall";
    public String slate = "minecraft:deepslate_tiles";
    public String slateStairs = "minecraft:deepslate_tile_stairs";
    public String slateSlab = "minecraft:deepslate_tile_slab";
    public String slateWall = "minecraft:deepslate_tile_wall";
    public String portcullis = "minecraft:iron_bars";
    /**
     * Kept separate from towerWall, though both default to spruce planks, so either can be changed
     * without affecting the other.
     */
    public String towerPlanks = "minecraft:spruce_planks";
    /** Street surface blocks, weighted toward cobblestone. */
    public String[] street = {"minecraft:cobblestone", "minecraft:cobblestone", "minecraft:cobblestone", "minecraft:andesite", "minecraft:gravel", "minecraft:stone", "minecraft:mossy_cobblestone", "minecraft:stone_bricks"};
    /** House kits: log, wall, stairs, slab, door. */
    public String[][] houseStyles = {
            {"minecraft:dark_oak_log", "minecraft:calcite", "minecraft:dark_oak_stairs", "minecraft:dark_oak_slab", "minecraft:dark_oak_door"},
            {"minecraft:dark_oak_log", "minecraft:calcite", "minecraft:brick_stairs", "minecraft:brick_slab", "minecraft:spruce_door"},
            {"minecraft:spruce_log", "minecraft:oak_planks", "minecraft:spruce_stairs", "minecraft:spruce_slab", "minecraft:spruce_door"},
            {"minecraft:oak_log", "minecraft:calcite", "minecraft:spruce_stairs", "minecraft:spruce_slab", "minecraft:oak_door"},
            {"minecraft:spruce_log", "minecraft:spruce_planks", "minecraft:deepslate_tile_stairs", "minecraft:deepslate_tile_slab", "minecraft:dark_oak_door"},
            {"minecraft:stripped_spruce_log", "minecraft:calcite", "minecraft:brick_stairs", "minecraft:brick_slab", "minecraft:spruce_door"},
    };
    /** Exterior stone for chimneys. */
    public String chimney = "minecraft:cobblestone";
    /**
     * Includes a block-state suffix: lit, without signal smoke, facing north.
     */
    public String campfire = "minecraft:campfire[lit=true,signal_fire=false,facing=north]";
    public String shutter = "minecraft:spruce_trapdoor";
    /** Awning wool colours. */
    public String[] awnings = {"minecraft:red_wool", "minecraft:white_wool", "minecraft:yellow_wool", "minecraft:blue_wool", "minecraft:green_wool"};
    /**
     * Paired with standingBanner; withBannerColor rewrites both together so they stay the same
     * colour.
     */
    public String banner = "minecraft:red_wall_banner";
    public String standingBanner = "minecraft:red_banner";

    /**
     * Private, so instances come only from of().
     */
    private SettlementPalette(String id) { this.id = id; }

    /**
     * Builds a new palette each call, and field initializers run per instance, so changing one
     * faction's arrays or strings doesn't affect another faction's.
     */
    public static SettlementPalette of(String faction) {
        return new SettlementPalette(faction);
    }

    /** Sets both banner blocks to the given dye colour; invalid names are ignored. */
    public SettlementPalette withBannerColor(String dye) {
        // Only lowercase letters and underscores pass, so null, empty, uppercase or namespaced
        // input such as "minecraft:red" leaves both banners unchanged. "light_blue" gives
        // "minecraft:light_blue_wall_banner" and "minecraft:light_blue_banner".
        if (dye != null && dye.matches("[a-z_]+")) {
            banner = "minecraft:" + dye + "_wall_banner";
            standingBanner = "minecraft:" + dye + "_banner";
        }
        // Returns the same palette so the call can be chained after of().
        return this;
    }
}
