// Stand-in for the game's SoundManager: plays no audio; each sound played is printed as a line
// "sound <id> volume <v> pitch <p>".
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public final class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println(String.format(Locale.ROOT, "sound %s volume %.2f pitch %.2f", sound.sound().location(), sound.volume(), sound.pitch()));
    }
}
