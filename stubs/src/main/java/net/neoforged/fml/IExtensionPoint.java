// Stand-in for FML's IExtensionPoint (not the real interface): marker of mod extension points.
package net.neoforged.fml;

public interface IExtensionPoint {
}
