// Stand-in of the Paper API (org.bukkit.command.PluginCommand): a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner gives false here, where Bukkit throws a CommandException.
        if (!owner.isEnabled() || executor == null) {
            return false;
        }
        if (!testPermission(sender)) {
            return true;
        }
        if (!executor.onCommand(sender, this, label, args) && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        // Always true here, while Bukkit returns the executor's result.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null || !owner.isEnabled() || getPermission() != null && !sender.hasPermission(getPermission())) {
            return List.of();
        }
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}
