// Stand-in of the Paper API (org.bukkit.command.Command).
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() { return name; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    /** True when the sender may run the command; tells him otherwise. */
    public boolean testPermission(CommandSender target) {
        // The whole permission string is checked as one node here, while Bukkit splits it on
        // semicolons and passes when any part is held.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) {
            return true;
        }
        target.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
