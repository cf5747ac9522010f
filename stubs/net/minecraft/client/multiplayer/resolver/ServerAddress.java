// Stand-in for Minecraft's server host/port pair (the game is not served here).
package net.minecraft.client.multiplayer.resolver;

/** "host", "host:port" or "[ipv6]:port"; the port defaults to 25565. */
public class ServerAddress {
    private static final int DEFAULT_PORT = 25565;
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String text) {
        String value = text.trim();
        String host = value;
        String port = null;
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close > 0) {
                host = value.substring(1, close);
                if (value.startsWith(":", close + 1)) port = value.substring(close + 2);
            }
        } else if (value.indexOf(':') >= 0 && value.indexOf(':') == value.lastIndexOf(':')) {
            host = value.substring(0, value.indexOf(':'));
            port = value.substring(value.indexOf(':') + 1);
        }
        int number = DEFAULT_PORT;
        if (port != null) {
            try {
                number = Integer.parseInt(port);
            } catch (NumberFormatException ignored) {
                // An unreadable port keeps the default.
            }
        }
        // A port outside 0 to 65535 and an empty host pass here, where Minecraft's parser gives
        // its invalid address for them and for an unreadable port.
        return new ServerAddress(host, number);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
