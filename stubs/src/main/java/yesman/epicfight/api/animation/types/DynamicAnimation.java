// Stand-in for Epic Fight's DynamicAnimation (not the real class): an animation's length in ticks; nothing is drawn.
package yesman.epicfight.api.animation.types;

public abstract class DynamicAnimation {
    protected final int totalTicks;

    protected DynamicAnimation(int totalTicks) {
        this.totalTicks = totalTicks;
    }

    public int getTotalTicks() {
        return totalTicks;
    }
}
