/*
 * Holds one player's war membership as an immutable record with a codec for saving it; NONE uses
 * war 0, which isMember treats as not in a war.
 */
package dev.lorvilor.factions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A player's war membership. {@code war} is the war's id ({@code 0} == not in one).
 */
public record WarMember(int war, int side, String faction, String role) {

    /**
     * A missing role field decodes as an empty string, while war, side and faction must all be
     * present.
     */
    public static final Codec<WarMember> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("war").forGetter(WarMember::war),
            Codec.INT.fieldOf("side").forGetter(WarMember::side),
            Codec.STRING.fieldOf("faction").forGetter(WarMember::faction),
            Codec.STRING.optionalFieldOf("role", "").forGetter(WarMember::role)
    ).apply(instance, WarMember::new));

    public static final WarMember NONE = new WarMember(0, 0, "", "");

    public boolean isMember() {
        return war > 0;
    }
}
