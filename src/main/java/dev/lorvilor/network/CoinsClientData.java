package dev.lorvilor.network;

/** The server's latest economy view of the local player. */
public final class CoinsClientData {

    /**
     * Volatile so a write on one thread is seen by readers on another. Null until the first
     * payload arrives and after clear().
     */
    private static volatile CoinsPayload latest;

    private CoinsClientData() {}

    static void set(CoinsPayload payload) {
        latest = payload;
    }

    public static CoinsPayload get() {
        return latest;
    }

    /** Drop the cached balance so it does not carry into the next session. */
    public static void clear() {
        latest = null;
    }
}
