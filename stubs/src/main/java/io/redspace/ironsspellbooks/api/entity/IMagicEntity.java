// Stand-in for Iron's Spells' IMagicEntity (not the real interface): a mob that casts with Iron's own AI.
package io.redspace.ironsspellbooks.api.entity;

public interface IMagicEntity {
}
