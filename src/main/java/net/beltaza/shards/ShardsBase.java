/*
 * Runs the plugin's lifecycle. onEnable loads settings.yml and sets up the economy hook, then
 * calls the subclass start, and onDisable calls stop. If start throws, the failure is logged with
 * the config path and the plugin disables itself; only a successful start reaches Startup.melde.
 * Subclasses read the loaded config and send prefixed chat messages through the helpers.
 */
package net.beltaza.shards;

import java.util.Map;

import net.beltaza.shards.lib.SKModule;
import net.beltaza.shards.lib.config.ConfigFile;
import net.beltaza.shards.lib.economy.EconomyHook;
import net.beltaza.shards.lib.platform.Startup;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The part of an BeltaZa plugin every plugin needs as it starts.
 */
public abstract class ShardsBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    /** The plugin specific start-up. An {@code Exception} counts as a failed start. */
    protected abstract void start() throws Exception;

    protected void stop() {}

    @Override
    public final void onEnable() {
        // Config and economy are set before start runs, so subclasses can use config() and
        // economy() from inside it.
        config = new ConfigFile(this, "settings.yml").load(true, "earning.rates");
        economy = new EconomyHook(this);
        // Vault is only hooked when levels are paid in Vault currency.
        if ("VAULT".equalsIgnoreCase(config.yaml().getString("levels.currency", "SHARDS"))) {
            economy.hook();
        }

        try {
            start();
            // Announces itself only once the specific start-up has succeeded.
            Startup.melde(this);
        } catch (Exception failure) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            failure.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /** The loaded {@code settings.yml}. */
    protected ConfigFile config() {
        return config;
    }

    /** Another plugin's config file, read along with - see {@link ConfigFile#shared}. */
    public ConfigFile shared(String file) {
        return ConfigFile.shared(this, file);
    }

    protected EconomyHook economy() {
        return economy;
    }

    /** The configured chat prefix. */
    protected String prefix() {
        String value = config.yaml().getString("prefix", "");
        // Guards against a null value so callers always receive a string.
        return value == null ? "" : value;
    }

    /**
     * Sends the message with the name {@code key} from the config section {@code messages:}
     * to the chat - with prefix. An empty message sends nothing at all.
     */
    protected void message(CommandSender to, String key, Map<String, String> values) {
        String text = config.yaml().getString("messages." + key, "");
        if (text == null || text.isEmpty()) return;
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are filled too.
        to.sendMessage(Text.chat(Text.apply(prefix() + text, values)));
    }

    protected void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

}
