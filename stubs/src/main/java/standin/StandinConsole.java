// Stand-in server: the console sender; what it receives is kept in received() and printed.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

public class StandinConsole implements ConsoleCommandSender {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public List<String> received() { return received; }

    public void clearReceived() { received.clear(); }

    @Override
    public void sendMessage(String message) {
        String plain = StandinPlayer.strip(message);
        received.add(plain);
        System.out.println("Console | " + plain);
    }

    @Override public String getName() { return "CONSOLE"; }

    /**
     * Any node gives true here; Bukkit's console lacks registered permissions whose default is
     * false.
     */
    @Override public boolean hasPermission(String name) { return true; }

    @Override public boolean isOp() { return true; }
}
