/*
 * Stand-in for the game server (not rebuilt). Registered on the StandIn front.
 */
package standin;

public final class GameServer {
    private GameServer() {
    }

    public static void register(StandIn front) {
    }
}
