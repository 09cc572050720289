/*
 * Maps configured cue names to a sound key with volume and pitch, read once when constructed, and
 * plays them at the player's own location. Every child section is one cue, looked up by its key; a
 * missing section, missing cue or missing player simply means no sound.
 */
package net.beltaza.shards;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Sounds {

    /** A cue: Bukkit sound key plus volume and pitch. */
    private record Cue(String key, float volume, float pitch) {
    }

    /**
     * Keys are the child section names exactly as written, so play must be called with the same
     * spelling and case.
     */
    private final Map<String, Cue> cues = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String name : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(name);
            if (s == null) {
                continue;
            }
            // The sound key is trimmed and lowercased; a blank name drops the cue, so asking for
            // it later stays silent. Volume and pitch default to 1.0.
            String key = s.getString("name", "").trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                continue;
            }
            cues.put(name, new Cue(key,
                    (float) s.getDouble("volume", 1.0),
                    (float) s.getDouble("pitch", 1.0)));
        }
    }

    /** Plays the named cue for viewer - unknown cue = silence, no error. */
    public void play(Player viewer, String cue) {
        Cue c = cues.get(cue);
        if (c == null || viewer == null) {
            return;
        }
        viewer.playSound(viewer.getLocation(), c.key(), c.volume(), c.pitch());
    }
}
