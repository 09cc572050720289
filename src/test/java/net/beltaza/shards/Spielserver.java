package net.beltaza.shards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinPlayer;
import standin.StandinServer;

/** The stand-in server with SKShards from the test class path, enabled as a server enables it. */
final class Spielserver implements AutoCloseable {

    final Path folder;
    StandinServer server;
    ShardsPlugin plugin;

    /** Starts with the given settings.yml lines on top of the bundled defaults. */
    Spielserver(Path folder, String settings, String... without) throws IOException {
        this.folder = folder;
        if (!settings.isEmpty()) {
            settings(settings);
        }
        start(without);
    }

    void start(String... without) {
        server = new StandinServer(folder.toFile(), Set.of(without));
        plugin = (ShardsPlugin) server.load(ShardsPlugin.class.getClassLoader());
        server.enablePlugins();
    }

    void restart(String... without) {
        server.stop();
        start(without);
    }

    File data(String path) {
        return folder.resolve("plugins/SKShards/" + path).toFile();
    }

    void settings(String fragment) throws IOException {
        edit("settings.yml", fragment);
    }

    /** Sets the keys of a YAML fragment in a file of the data folder, the rest of the file kept. */
    void edit(String path, String fragment) throws IOException {
        File file = data(path);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration changes = new YamlConfiguration();
        try {
            changes.loadFromString(fragment);
        } catch (InvalidConfigurationException broken) {
            throw new IOException(broken);
        }
        for (String key : changes.getKeys(true)) {
            if (!changes.isConfigurationSection(key)) {
                yaml.set(key, changes.get(key));
            }
        }
        yaml.save(file);
    }

    void write(String path, String text) throws IOException {
        File file = folder.resolve(path).toFile();
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    StandinPlayer join(String name) {
        StandinPlayer player = server.join(name);
        player.clearReceived();
        return player;
    }

    /** A command (starting with /) or a chat line of the player, and the tick that runs what it scheduled. */
    void as(StandinPlayer player, String line) {
        if (line.startsWith("/")) {
            server.command(player, line);
        } else {
            server.chat(player, line);
        }
        server.tick();
    }

    void console(String line) {
        server.command(server.console(), line);
    }

    void click(StandinPlayer player, int slot) {
        server.click(player, slot);
        server.tick();
    }

    /** Everything the player received since the last call, and forgets it. */
    static String got(StandinPlayer player) {
        String text = String.join("\n", player.received());
        player.clearReceived();
        return text;
    }

    static String got(List<String> received) {
        String text = String.join("\n", received);
        received.clear();
        return text;
    }

    static void has(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "missing '" + part + "' in:\n" + text);
        }
    }

    long balance(StandinPlayer player) {
        return plugin.store().balance(player.getUniqueId());
    }

    @Override
    public void close() {
        server.stop();
    }
}
