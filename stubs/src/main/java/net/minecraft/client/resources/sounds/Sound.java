// Stand-in for Minecraft's Sound: one sound file, found at assets/<namespace>/sounds/<path>.ogg.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public final class Sound {
    private final Identifier location;

    /**
     * Keeps only the location, while Minecraft's Sound also keeps the other arguments.
     */
    public Sound(Identifier location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
            boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
    }

    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public enum Type {
        FILE
    }
}
