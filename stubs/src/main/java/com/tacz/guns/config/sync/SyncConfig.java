// Stand-in for TACZ's synced server config (not the real class): the table-filter switch, as a config spec TACZ registers.
package com.tacz.guns.config.sync;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SyncConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_TABLE_FILTER;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("gun_smith_table");
        ENABLE_TABLE_FILTER = builder.comment("Apply the recipe filter of the default gun smith table too.")
                .define("enable_table_filter", true);
        builder.pop();
        SPEC = builder.build();
    }

    private SyncConfig() {}
}
