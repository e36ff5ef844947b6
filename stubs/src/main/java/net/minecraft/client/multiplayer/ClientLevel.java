// Stand-in for Minecraft's ClientLevel (not the real class): the client's view of the server level in the same process (same time, blocks and entities).
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super((WritableLevelData) server.getLevelData(), server.dimension(), server.registryAccess(), true, 0L);
        this.server = server;
    }

    /** A client has no server of its own. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The players the client sees: those of the server level. */
    @Override
    public List<? extends Player> players() {
        return server.players();
    }

    @Override
    public Entity getEntity(int id) {
        return server.getEntity(id);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return server.getEntities(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        return server.getEntities(test, box, filter);
    }

    /** The recipes the server synced to the client: the same ones. */
    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }
}
