/*
 * Builds the client TOML spec once, in a static initializer, with three sections: gear score,
 * quest compass and one-time notice flags. Each value is a public constant that other client code
 * reads. Defaults and allowed ranges are set here; ModConfigSpec corrects invalid entries in the
 * file back to the default when it loads. Values can only be read after the spec has loaded, which
 * LorviLorClient checks through SPEC.isLoaded.
 */
package dev.lorvilor.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side options of the mod (gear score, quest compass and main menu notices). */
public final class ClientConfig {
    /**
     * Assigned last in the static block; LorviLorClient registers it as lorvilor/client.toml.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<Display> GEAR_SCORE_DISPLAY;
    public static final ModConfigSpec.IntValue GEAR_SCORE_OFFSET_X;
    public static final ModConfigSpec.IntValue GEAR_SCORE_OFFSET_Y;

    public static final ModConfigSpec.EnumValue<Compass> COMPASS_DISPLAY;
    /**
     * Allowed range is 100 to 400 GUI pixels, default 182.
     */
    public static final ModConfigSpec.IntValue COMPASS_WIDTH;
    public static final ModConfigSpec.IntValue COMPASS_OFFSET_X;
    public static final ModConfigSpec.IntValue COMPASS_OFFSET_Y;

    /** Was the welcome notice in the main menu already shown (one-time). */
    public static final ModConfigSpec.BooleanValue FW_NOTICE_SHOWN;
    /** Was the "both spawn in villages" notice in the main menu already shown (one-time). */
    public static final ModConfigSpec.BooleanValue GV_NOTICE_SHOWN;

    /**
     * Stored in the file by constant name, so renaming a constant makes existing files fall back
     * to the default.
     */
    public enum Display {
        ABOVE,      // above the inventory window
        MODEL_BOX,  // small badge in the player model box
        OFF
    }

    /** When the quest compass above the hotbar is shown. */
    public enum Compass {
        QUEST,   // only while a quest has a target in this dimension
        ALWAYS,  // always, without quests just the directions
        OFF
    }

    static {
        // Every push must be matched by a pop before the next section; otherwise later keys would
        // nest inside the open section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // These lines become the TOML comment above the [gear_score] table.
        builder.comment("Gear score (adaptive Faction Wars strength) in the survival inventory. Hover it for details.",
                        "Only shown when the server has Faction Wars and [faction_wars.rules.adaptive] turned on.")
                .push("gear_score");
        // Both sections use the key "display", but the paths stay apart (gear_score.display and
        // quest_compass.display).
        GEAR_SCORE_DISPLAY = builder
                .comment("ABOVE = above the inventory window, MODEL_BOX = small badge in the player model box, OFF = hidden.")
                .defineEnum("display", Display.ABOVE);
        GEAR_SCORE_OFFSET_X = builder
                .comment("Move it sideways (pixels in GUI scale) if another mod draws at the same spot.")
                .defineInRange("offset_x", 0, -1000, 1000);
        GEAR_SCORE_OFFSET_Y = builder
                .comment("Move it up (negative) or down (positive).")
                .defineInRange("offset_y", 0, -1000, 1000);
        builder.pop();

        builder.comment("Compass above the hotbar: north, east, south, west and markers for your quests.",
                        "Red = camp of a wanted leader, green = hand in at the lord (quest done). Shows the distance in blocks.")
                .push("quest_compass");
        // Default QUEST: the compass shows only while a quest has a target in the player's
        // dimension.
        COMPASS_DISPLAY = builder
                .comment("QUEST = only while a quest has a target in your dimension, ALWAYS = also without quests, OFF = hidden.")
                .defineEnum("display", Compass.QUEST);
        COMPASS_WIDTH = builder
                .comment("Width in pixels (GUI scale). 182 = as wide as the hotbar. It always shows half the horizon.")
                .defineInRange("width", 182, 100, 400);
        COMPASS_OFFSET_X = builder
                .comment("Move it sideways (pixels in GUI scale).")
                .defineInRange("offset_x", 0, -1000, 1000);
        // At 0 the compass sits just above hearts and armor; other code reads it together with
        // QuestCompass.shift.
        COMPASS_OFFSET_Y = builder
                .comment("Move it up (negative) or down (positive). 0 = right above your hearts and armor (in creative right above the hotbar);",
                        "the item name and the action bar text move above it.")
                .defineInRange("offset_y", 0, -1000, 1000);
        builder.pop();

        builder.push("notices");
        // Default false, so a fresh config shows the welcome notice once; LorviLorClient checks
        // this flag each time the title screen opens.
        FW_NOTICE_SHOWN = builder
                .comment("Was the welcome notice in the main menu shown already?")
                .define("welcome_shown", false);
        GV_NOTICE_SHOWN = builder
                .comment("Was the \"Armed Guards and Guard Villagers both spawn in villages\" notice in the main menu shown already?")
                .define("guard_villagers_shown", false);
        builder.pop();

        // Must come after every define, because the built spec only contains keys defined before
        // this call.
        SPEC = builder.build();
    }

    private ClientConfig() {}
}
