// Stand-in server: the console - runs the server on "Server thread" at 20 ticks a second and feeds it lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

public final class Console {
    private static final BlockingQueue<Runnable> JOBS = new LinkedBlockingQueue<>();
    private static final Queue<CompletableFuture<Void>> TICK_WAITERS = new ConcurrentLinkedQueue<>();
    private static volatile boolean running = true;
    private static StandinServer server;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("server");
        Set<String> without = new HashSet<>();
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--server-folder") && i + 1 < args.length) {
                folder = new File(args[++i]);
            } else if (args[i].equals("--without") && i + 1 < args.length) {
                without.add(args[++i]);
            } else if (new File(args[i]).isDirectory()) {
                File[] inside = new File(args[i]).listFiles((dir, name) -> name.endsWith(".jar"));
                Arrays.sort(inside);
                jars.addAll(Arrays.asList(inside));
            } else {
                jars.add(new File(args[i]));
            }
        }
        File serverFolder = folder;
        Thread thread = new Thread(() -> serve(serverFolder, without, jars), "Server thread");
        thread.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; running && (line = in.readLine()) != null; ) {
            String typed = line.stripLeading();
            if (typed.isBlank()) {
                continue;
            }
            // Unlike a Paper console, which would pass this line on as a command, a wait line only
            // sleeps this reading thread for the given seconds while the server thread keeps
            // ticking.
            if (typed.startsWith("wait ") || typed.equals("wait")) {
                try {
                    Thread.sleep((long) (Double.parseDouble(typed.substring(4).trim()) * 1000));
                } catch (NumberFormatException bad) {
                    System.out.println("Bad number: " + typed.substring(4).trim());
                }
                continue;
            }
            if (onServer(() -> handle(typed))) {
                // A chat line: its answer is scheduled back to the server thread - let one tick run it.
                CompletableFuture<Void> ticked = new CompletableFuture<>();
                TICK_WAITERS.add(ticked);
                ticked.join();
            }
        }
        if (running) {
            onServer(() -> handle("stop"));
        }
        thread.join();
        System.exit(0);
    }

    private static void serve(File folder, Set<String> without, List<File> jars) {
        try {
            server = new StandinServer(folder, without);
            for (File jar : jars) {
                try {
                    server.load(jar);
                } catch (RuntimeException failure) {
                    server.getLogger().log(Level.SEVERE, "Could not load " + jar, failure);
                }
            }
            server.enablePlugins();
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        System.out.println("Done - type a line (join <name>, as <name> /shards, stop ...)");
        long next = System.nanoTime();
        while (running) {
            next += 50_000_000L;
            try {
                for (long left; running && (left = next - System.nanoTime()) > 0; ) {
                    Runnable job = JOBS.poll(left, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                }
            } catch (InterruptedException interrupted) {
                return;
            }
            if (running) {
                server.tick();
                for (CompletableFuture<Void> waiter; (waiter = TICK_WAITERS.poll()) != null; ) {
                    waiter.complete(null);
                }
            }
            next = Math.max(next, System.nanoTime() - 1_000_000_000L);
        }
    }

    /** Hands the line to the server thread and waits until it is handled; true for a chat line. */
    private static boolean onServer(BooleanSupplier line) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        JOBS.add(() -> {
            try {
                done.complete(line.getAsBoolean());
            } catch (NumberFormatException bad) {
                System.out.println("Bad number: " + bad.getMessage());
            } catch (Throwable failure) {
                System.out.println("Error: " + failure);
            } finally {
                done.complete(false);
            }
        });
        return done.join();
    }

    private static boolean handle(String line) {
        String[] word = line.split(" ", 3);
        String rest = word.length > 2 ? word[2] : "";
        // Only lines whose first word is none of join, stop, tab, quit, op, as, click, inv, move,
        // papi or money reach server.command as console commands, where a Paper console sends
        // every line as a command.
        switch (word[0]) {
            case "join" -> server.join(word[1]);
            case "stop" -> {
                server.stop();
                running = false;
            }
            case "tab" -> {
                CommandSender sender = word[1].equalsIgnoreCase("console") ? server.console() : online(word[1]);
                if (sender != null) {
                    List<String> options = server.tabComplete(sender, rest);
                    System.out.println(options.isEmpty() ? "(no suggestions)" : String.join(", ", options));
                }
            }
            case "quit", "op", "as", "click", "inv", "move", "papi", "money" -> {
                StandinPlayer player = word.length > 1 ? online(word[1]) : null;
                if (player == null) {
                    if (word.length < 2) {
                        System.out.println("Name a player: " + word[0] + " <name> ...");
                    }
                    return false;
                }
                return playerLine(word[0], player, rest);
            }
            default -> server.command(server.console(), line);
        }
        return false;
    }

    private static boolean playerLine(String verb, StandinPlayer player, String rest) {
        switch (verb) {
            case "quit" -> server.quit(player.getName());
            case "op" -> server.op(player.getName());
            case "as" -> {
                if (!rest.startsWith("/")) {
                    server.chat(player, rest);
                    return true;
                }
                server.command(player, rest.substring(1));
            }
            case "click" -> server.click(player, Integer.parseInt(rest.trim()));
            case "inv" -> System.out.println(server.inventory(player));
            case "move" -> {
                String[] at = rest.trim().split(" +");
                if (at.length != 4) {
                    System.out.println("Usage: move <name> <world> <x> <y> <z>");
                    return false;
                }
                server.move(player, at[0], Double.parseDouble(at[1]), Double.parseDouble(at[2]), Double.parseDouble(at[3]));
            }
            case "papi" -> System.out.println(server.papi(player, rest));
            default -> {
                if (!(server.economy() instanceof StandinPlugins.StandinEconomy economy)) {
                    System.out.println("Vault is not there");
                    return false;
                }
                if (!rest.isBlank()) {
                    economy.setBalance(player, Double.parseDouble(rest.trim()));
                }
                System.out.println(player.getName() + " has " + economy.getBalance(player));
            }
        }
        return false;
    }

    private static StandinPlayer online(String name) {
        if (server.getPlayerExact(name) instanceof StandinPlayer player) {
            return player;
        }
        System.out.println(name + " is not online");
        return null;
    }
}
