// Stand-in for Minecraft's ModelManager (not the real class): no baked models are kept here.
package net.minecraft.client.resources.model;

public class ModelManager {
}
