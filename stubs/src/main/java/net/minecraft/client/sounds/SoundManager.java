// Stand-in for Minecraft's SoundManager (not the real class): sounds are inert, nothing plays.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {}
}
