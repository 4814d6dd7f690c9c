/*
 * Stand-in for the rewards (offer wall) server (not rebuilt). Registered on the StandIn front.
 */
package standin;

public final class RewardsServer {
    private RewardsServer() {
    }

    public static void register(StandIn front) {
    }
}
