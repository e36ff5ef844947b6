// Stand-in for TACZ's GunData (not the real class): the data of one gun of a gun pack.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Every call site gets the same hip spread, cut to a fifth when aiming, whereas TACZ's GunData
 * keeps a separate spread value for each stance type.
 */
public class GunData {
    private final ResourceLocation ammoId;
    private final int ammoAmount;
    private final int roundsPerMinute;
    private final Bolt bolt;
    private final List<FireMode> fireModeSet;
    private final GunReloadData reloadData;
    private final BulletData bulletData;
    private final float drawTime;
    private final float boltActionTime;
    private final float inaccuracy;
    private final Set<ResourceLocation> allowAttachments;
    private final Map<AttachmentType, ResourceLocation> builtInAttachments;

    public GunData(ResourceLocation ammoId, int ammoAmount, int roundsPerMinute, Bolt bolt, List<FireMode> fireModeSet,
                   GunReloadData reloadData, BulletData bulletData, float drawTime, float boltActionTime, float inaccuracy,
                   Set<ResourceLocation> allowAttachments, Map<AttachmentType, ResourceLocation> builtInAttachments) {
        this.ammoId = ammoId;
        this.ammoAmount = ammoAmount;
        this.roundsPerMinute = roundsPerMinute;
        this.bolt = bolt;
        this.fireModeSet = fireModeSet;
        this.reloadData = reloadData;
        this.bulletData = bulletData;
        this.drawTime = drawTime;
        this.boltActionTime = boltActionTime;
        this.inaccuracy = inaccuracy;
        this.allowAttachments = allowAttachments;
        this.builtInAttachments = builtInAttachments;
    }

    public ResourceLocation getAmmoId() { return ammoId; }
    public int getAmmoAmount() { return ammoAmount; }
    public int getRoundsPerMinute() { return roundsPerMinute; }
    public Bolt getBolt() { return bolt; }
    public List<FireMode> getFireModeSet() { return fireModeSet; }
    public GunReloadData getReloadData() { return reloadData; }
    public BulletData getBulletData() { return bulletData; }
    public float getDrawTime() { return drawTime; }
    public float getBoltActionTime() { return boltActionTime; }
    /** Spread in degrees when firing from the hip; aiming cuts it to a fifth. */
    public float getInaccuracy(boolean aiming) { return aiming ? inaccuracy * 0.2f : inaccuracy; }
    public Set<ResourceLocation> getAllowAttachments() { return allowAttachments; }
    public Map<AttachmentType, ResourceLocation> getBuiltInAttachments() { return builtInAttachments; }
}
