// Stand-in for Minecraft's Util: the platform only logs the folder it would open.
package net.minecraft.util;

import java.nio.file.Path;

import org.slf4j.LoggerFactory;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openPath(Path path) {
            LoggerFactory.getLogger("Minecraft").info("Opening folder {}", path);
        }
    }
}
