// Stand-in for Guard Villagers' GuardConfig (not the real class): its common config spec and values.
package tallestegg.guardvillagers.configuration;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Builds the common config spec in one static block; Common defines its values while the builder
 * is open, so COMMON must be made before build().
 */
public final class GuardConfig {
    public static final ModConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        COMMON = new Common(builder);
        COMMON_SPEC = builder.build();
    }

    private GuardConfig() {}

    public static class Common {
        public final ModConfigSpec.IntValue guardSpawnInVillage;
        public final ModConfigSpec.IntValue reputationRequirement;
        public final ModConfigSpec.BooleanValue giveGuardStuffHOTV;
        public final ModConfigSpec.BooleanValue setGuardPatrolHotv;

        Common(ModConfigSpec.Builder builder) {
            builder.push("spawning");
            guardSpawnInVillage = builder.comment("How many guards spawn in a village when it generates.")
                    .defineInRange("guardSpawnInVillage", 6, 0, 100);
            builder.pop();
            builder.push("player");
            reputationRequirement = builder.comment("Village reputation a player needs to give guards orders.")
                    .defineInRange("reputationRequirement", 15, -100, 100);
            giveGuardStuffHOTV = builder.comment("Heroes of the Village may give guards equipment.")
                    .define("giveGuardStuffHOTV", true);
            setGuardPatrolHotv = builder.comment("Heroes of the Village may order guards to follow or patrol.")
                    .define("setGuardPatrolHotv", true);
            builder.pop();
        }
    }
}
