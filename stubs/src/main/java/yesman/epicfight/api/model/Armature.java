// Stand-in for Epic Fight's Armature (not the real class): a named skeleton; animation is inert here.
package yesman.epicfight.api.model;

public record Armature(String name) {
}
