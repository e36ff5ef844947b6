// Stand-in for Minecraft's Path (not the real class): a list of nodes toward a target, walked one index at a time.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }

    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public int getNodeCount() { return nodes.size(); }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    public boolean canReach() { return reached; }

    @Override public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
