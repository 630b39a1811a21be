/*
 * StandInServer: a plain stand-in for the Minecraft Java Edition server. It is NOT the real game
 * server and runs no game: no world is loaded or saved, nobody can log in.
 *
 * It does only what the server manager and the library read from a server, for real: it prints
 * start-up and stop lines in the server's log format, binds the server-port of server.properties
 * on loopback (or prints "**** FAILED TO BIND TO PORT!" and exits when it is taken), answers the
 * status handshake on that port (players, max-players and motd from server.properties), and reads
 * console commands from stdin: stop, list, say, whitelist add|remove, op, deop, ban, pardon, kick.
 * The list commands rewrite whitelist.json, ops.json and banned-players.json as a server does,
 * with the offline-mode UUID. Run as the real one is: `java -jar stand-in-server.jar nogui` in the
 * server folder. The Maven build compiles this one file into target/stand-in-server.jar.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

/**
 * Reads server.properties once into a static Properties object, which both the console loop and
 * the daemon status thread then read to print log lines, answer status pings and edit the
 * player-list files.
 */
public final class StandInServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*}");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    private static final Properties props = new Properties();

    static synchronized void log(String level, String text) {
        System.out.println("[" + LocalTime.now().format(TIME) + "] [Server thread/" + level + "]: " + text);
    }

    static void info(String text) { log("INFO", text); }

    public static void main(String[] args) throws Exception {
        long start = System.nanoTime();
        info("Starting minecraft server version 1.21.4 (stand-in)");
        info("Loading properties");
        Path file = Path.of("server.properties");
        if (Files.isRegularFile(file)) try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { props.load(r); }
        int port = Integer.parseInt(props.getProperty("server-port", "25565").trim());
        info("Default game type: SURVIVAL");
        info("Starting Minecraft server on 127.0.0.1:" + port);
        ServerSocket socket;
        try {
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            log("WARN", "**** FAILED TO BIND TO PORT!");
            log("WARN", "The exception was: " + e);
            log("WARN", "Perhaps a server is already running on that port?");
            info("Stopping server");
            System.exit(1);
            return;
        }
        Thread status = new Thread(() -> { while (!socket.isClosed()) try (Socket s = socket.accept()) { answer(s); } catch (IOException ignored) { } });
        status.setDaemon(true);
        status.start();
        info("Preparing level \"" + props.getProperty("level-name", "world") + "\"");
        info("Preparing start region for dimension minecraft:overworld");
        for (int p = 0; p <= 100; p += 25) info("Preparing spawn area: " + p + "%");
        info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - start) / 1e9));

        // Like a server, stdin ending leaves it running; only stop ends it.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (command(line.trim().split("\\s+", 3))) {
                for (String l : List.of("Stopping the server", "Stopping server", "Saving players", "Saving worlds",
                        "Saving chunks for level 'ServerLevel[world]'/minecraft:overworld",
                        "ThreadedAnvilChunkStorage (world): All chunks are saved",
                        "ThreadedAnvilChunkStorage: All dimensions are saved")) info(l);
                socket.close();
                System.exit(0);
            }
        }
        Thread.currentThread().join();
    }

    /** Runs one console command; true for stop. */
    static boolean command(String[] w) throws IOException {
        String cmd = w[0].toLowerCase(Locale.ROOT), arg = w.length > 1 ? w[1] : null;
        switch (cmd) {
            case "stop": return true;
            // Always reports zero players online, unlike a real server, which names the players
            // who are connected.
            case "list": info("There are 0 of a max of " + maxPlayers() + " players online: "); break;
            case "say": if (arg != null) info("[Server] " + String.join(" ", Arrays.copyOfRange(w, 1, w.length))); else unknown(); break;
            case "whitelist":
                if (w.length == 3 && arg.equalsIgnoreCase("add")) change("whitelist.json", w[2], true, "Added %s to the whitelist", "Player is already whitelisted", "");
                else if (w.length == 3 && arg.equalsIgnoreCase("remove")) change("whitelist.json", w[2], false, "Removed %s from the whitelist", "Player is not whitelisted", "");
                else unknown();
                break;
            // The op level is fixed at 4 here, whereas a real server writes its
            // op-permission-level setting.
            case "op": if (arg != null) change("ops.json", arg, true, "Made %s a server operator", "Nothing changed. The player already is an operator", ", \"level\": 4, \"bypassesPlayerLimit\": false"); else unknown(); break;
            case "deop": if (arg != null) change("ops.json", arg, false, "Made %s no longer a server operator", "Nothing changed. The player is not an operator", ""); else unknown(); break;
            // The created field takes the Date.toString() form here, not the "yyyy-MM-dd HH:mm:ss
            // Z" form a real server writes.
            case "ban": if (arg != null) change("banned-players.json", arg, true, "Banned %s: Banned by an operator.", "Nothing changed. The player is already banned", ", \"created\": \"" + new Date() + "\", \"source\": \"Server\", \"expires\": \"forever\", \"reason\": \"Banned by an operator.\""); else unknown(); break;
            case "pardon": if (arg != null) change("banned-players.json", arg, false, "Unbanned %s", "Nothing changed. The player isn't banned", ""); else unknown(); break;
            // Always answers that no player was found, unlike a real server, which kicks a named
            // online player.
            case "kick": if (arg != null) info("No player was found"); else unknown(); break;
            default: unknown();
        }
        return false;
    }

    static void unknown() { info("Unknown or incomplete command, see below for error"); }

    static int maxPlayers() { return Integer.parseInt(props.getProperty("max-players", "20").trim()); }

    /** Adds or removes [name] in a player-list file, keeping the other entries as they are. */
    static void change(String file, String name, boolean add, String done, String unchanged, String extra) throws IOException {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) { info("That player does not exist"); return; }
        Path path = Path.of(file);
        List<String> entries = new ArrayList<>();
        if (Files.isRegularFile(path)) for (Matcher m = ENTRY.matcher(Files.readString(path)); m.find(); ) entries.add(m.group());
        boolean listed = entries.removeIf(e -> { Matcher n = NAME.matcher(e); return n.find() && n.group(1).equalsIgnoreCase(name); });
        if (listed == add) { info(unchanged); return; }
        if (add) entries.add("{\"uuid\": \"" + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) + "\", \"name\": \"" + name + "\"" + extra + "}");
        Files.writeString(path, entries.isEmpty() ? "[]" : "[\n  " + String.join(",\n  ", entries) + "\n]");
        info(String.format(done, name));
    }

    /** Answers one status handshake: handshake, status request, then the optional ping. */
    static void answer(Socket s) throws IOException {
        s.setSoTimeout(3000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        readVarInt(in);
        if (readVarInt(in) != 0) return;
        readVarInt(in);
        in.skipNBytes(readVarInt(in));
        in.readUnsignedShort();
        if (readVarInt(in) != 1) return;
        readVarInt(in);
        readVarInt(in);
        String motd = props.getProperty("motd", "A Minecraft Server").replace("\\", "\\\\").replace("\"", "\\\"");
        // The online count is always 0 and the sample is always empty, unlike a real server, which
        // reports the players who are connected.
        byte[] json = ("{\"version\":{\"name\":\"1.21.4\",\"protocol\":769},\"players\":{\"max\":" + maxPlayers()
                + ",\"online\":0,\"sample\":[]},\"description\":{\"text\":\"" + motd + "\"}}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, 0);
        writeVarInt(body, json.length);
        body.write(json);
        writeVarInt(out, body.size());
        body.writeTo(out);
        out.flush();
        int length = readVarInt(in);
        byte[] ping = in.readNBytes(length);
        writeVarInt(out, length);
        out.write(ping);
        out.flush();
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) { out.write((value & 0x7F) | 0x80); value >>>= 7; }
        out.write(value);
    }
}
