// Stand-in for Minecraft's VillagerData (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType getType() { return type; }
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }
    public VillagerData setType(VillagerType t) { return new VillagerData(t, profession, level); }
    public VillagerData setProfession(VillagerProfession p) { return new VillagerData(type, p, level); }
    public VillagerData setLevel(int l) { return new VillagerData(type, profession, l); }

    public static int getMaxXpPerLevel(int level) { return canLevelUp(level) ? new int[] {0, 10, 70, 150, 250}[level] : 0; }
    public static boolean canLevelUp(int level) { return level >= 1 && level < 5; }
}
