// Stand-in for Epic Fight's EntityState (not the real class): whether the entity is inside an animation.
package yesman.epicfight.api.animation.types;

public record EntityState(boolean inaction) {
}
