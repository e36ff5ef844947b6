/*
 * Serializes a gear-score snapshot: twelve floats, four minimums, the best weapon name and its
 * loaded flag, magic, and two text fields. INACTIVE is the default, with active false, size 1 and
 * every minimum -1. write trims each string to its cap before writeUtf, so an overlong value is
 * cut instead of throwing. read collects the twelve floats positionally into an array, so the
 * order in write, the array indices and the constructor arguments must change together.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** S2C: local player GS snapshot. */
public record GearScorePayload(
        boolean active,
        float total,
        float armor,
        float melee,
        float ranged,
        float power,
        float size,
        float health,
        float healthLarge,
        float armorBonus,
        float toughness,
        float guns,
        float damage,
        int minBattle,
        int minHunt,
        int minAmbush,
        int minSiege,
        String bestWeapon,
        boolean bestLoaded,
        float magic,
        String gear,
        String styles)
        implements Net.Message {

    /**
     * With the shift in write, each -1 minimum here travels as a VarInt of 0.
     */
    public static final GearScorePayload INACTIVE = new GearScorePayload(false,
            0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, -1, -1, -1, -1, "", true, 0f, "", "");

    public static final String ID = "gear_score";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeBoolean(active);
        b.writeFloat(total);
        b.writeFloat(armor);
        b.writeFloat(melee);
        b.writeFloat(ranged);
        b.writeFloat(power);
        b.writeFloat(size);
        b.writeFloat(health);
        b.writeFloat(healthLarge);
        b.writeFloat(armorBonus);
        b.writeFloat(toughness);
        b.writeFloat(guns);
        b.writeFloat(damage);
        // The minimums are sent shifted by one so -1 fits a VarInt
        b.writeVarInt(minBattle + 1);
        b.writeVarInt(minHunt + 1);
        b.writeVarInt(minAmbush + 1);
        b.writeVarInt(minSiege + 1);
        // Cutting to 64 characters first keeps writeUtf within its limit, and read uses the same
        // 64 cap.
        b.writeUtf(bestWeapon.length() > 64 ? bestWeapon.substring(0, 64) : bestWeapon, 64);
        b.writeBoolean(bestLoaded);
        b.writeFloat(magic);
        b.writeUtf(gear.length() > 96 ? gear.substring(0, 96) : gear, 96);
        b.writeUtf(styles.length() > 64 ? styles.substring(0, 64) : styles, 64);
    }

    public static GearScorePayload read(FriendlyByteBuf b) {
        boolean active = b.readBoolean();
        // v[0] through v[11] are total through damage, in the order write emits them.
        float[] v = new float[12];
        for (int i = 0; i < v.length; i++) v[i] = b.readFloat();
        // Each minimum is shifted back by one, so a wire value of 0 decodes to -1 and 5 decodes to
        // 4.
        return new GearScorePayload(active,
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
                b.readVarInt() - 1, b.readVarInt() - 1, b.readVarInt() - 1, b.readVarInt() - 1,
                b.readUtf(64), b.readBoolean(), b.readFloat(), b.readUtf(96), b.readUtf(64));
    }
}
