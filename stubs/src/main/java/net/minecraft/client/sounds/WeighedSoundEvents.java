// Stand-in for Minecraft's WeighedSoundEvents: the sounds of one sound event.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;

public final class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, String subtitle) {
    }

    public void addSound(Sound sound) {
        sounds.add(sound);
    }
}
