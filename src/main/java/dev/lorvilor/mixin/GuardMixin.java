package dev.lorvilor.mixin;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.factions.SiegeManager;
import dev.lorvilor.weapons.Guns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tallestegg.guardvillagers.common.entities.Guard;

/** Arms GV guards at spawn. Injected just after the guard writes its
 *  {@code spawnWithArmor} flag in {@code aiStep}. */
@Mixin(Guard.class)
public abstract class GuardMixin {

    /**
     * Fires each time aiStep writes spawnWithArmor, on both sides; the client is filtered out
     * below.
     */
    @Inject(method = "aiStep",
            at = @At(value = "FIELD",
                     target = "Ltallestegg/guardvillagers/common/entities/Guard;spawnWithArmor:Z",
                     opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                     shift = At.Shift.AFTER))
    private void lorvilor$equipRandomGun(CallbackInfo ci) {
        Guard self = (Guard) (Object) this;
        if (self.level().isClientSide()) return;
        if (!Config.SPEC.isLoaded()) return;
        // Engineers only get their tools restored and never roll for a gun.
        if (SiegeManager.isEngineer(self)) {
            SiegeManager.restoreEngineerTools(self);
            return;
        }
        // Guard mages run before the gun enable check, so they exist even with the gun
        // side disabled.
        if (IronSpells.applyPendingMage(self) || IronSpells.tryEquipGuardMage(self)) return;
        if (!Config.GUARDS_ENABLED.get()) return;
        // E.g. a chance of 0.25 arms about one guard in four; 0 never arms, 1 always does.
        if (self.getRandom().nextDouble() >= Config.GUARD_GUN_CHANCE.get()) return;
        Guns.equip(self, self.level().registryAccess(), self.getRandom());
        // Marks the guard as armed in its persistent data, which is saved with the entity.
        self.getPersistentData().putBoolean("lorvilor_armed", true);
    }
}
