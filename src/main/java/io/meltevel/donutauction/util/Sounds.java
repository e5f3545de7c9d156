/*
 * Plays a sound named in the config to one player, at full volume and normal pitch.
 */
package io.meltevel.donutauction.util;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class Sounds {

    private Sounds() {
    }

    /** Plays the sound named at sounds.&lt;key&gt;; a blank name plays nothing. */
    public static void play(Player player, FileConfiguration config, String key) {
        String name = config.getString("sounds." + key, "");
        if (name != null && !name.isBlank()) {
            // Lowercased because Adventure keys reject capital letters; a name that is still no
            // valid key makes Key.key throw.
            player.playSound(Sound.sound(Key.key(name.toLowerCase(Locale.ROOT)), Sound.Source.MASTER, 1F, 1F));
        }
    }
}
