/*
 * Stand-in for the platform sign-in service (not rebuilt). Registered on the StandIn front.
 */
package standin;

public final class PlatformServer {
    private PlatformServer() {
    }

    public static void register(StandIn front) {
    }
}
