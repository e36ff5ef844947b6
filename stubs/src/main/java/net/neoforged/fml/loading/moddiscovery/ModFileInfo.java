// Stand-in for FML's ModFileInfo (not the real class): a found mod file, known by its mod id.
package net.neoforged.fml.loading.moddiscovery;

public record ModFileInfo(String modId) {
}
