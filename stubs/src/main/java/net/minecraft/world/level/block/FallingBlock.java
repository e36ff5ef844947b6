// Stand-in for Minecraft's FallingBlock (not the real class): a block that falls (sand, gravel); falling itself is not simulated.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties p) { super(p); }
}
