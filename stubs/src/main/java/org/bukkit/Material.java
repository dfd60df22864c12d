// Stand-in for the Paper API: a small subset of the materials, with air kinds, blocks that have no
// item form, ordinary items and some of each kind the plug-in rules out.
package org.bukkit;

public enum Material {
    AIR(true, true), CAVE_AIR(false, true), VOID_AIR(false, true),
    WATER(false, false), LAVA(false, false), FIRE(false, false),
    STONE, DIRT, OAK_LOG, COBBLESTONE, DIAMOND, IRON_INGOT, BREAD, LIGHT_BLUE_WOOL, MUSIC_DISC_13, DRAGON_EGG,
    BEDROCK, BARRIER, COMMAND_BLOCK, SPAWNER, PLAYER_HEAD, KNOWLEDGE_BOOK, ZOMBIE_SPAWN_EGG, INFESTED_STONE;

    private final boolean item;
    private final boolean air;

    Material() {
        this(true, false);
    }

    Material(boolean item, boolean air) {
        this.item = item;
        this.air = air;
    }

    public boolean isItem() { return item; }
    public boolean isAir() { return air; }
}
