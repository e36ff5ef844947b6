package dev.lorvilor.platform;

import net.minecraft.world.entity.Entity;

/**
 * The entity that has just ticked, passed to
 * {@link dev.lorvilor.compat.tacz.SuppressionHandler#onEntityTick}.
 */
public record EntityTick(Entity getEntity) {}
