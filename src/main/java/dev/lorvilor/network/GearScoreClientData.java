package dev.lorvilor.network;

/** Client-side GS payload cache. */
public final class GearScoreClientData {

    /**
     * Volatile so a write on one thread is seen by readers on another. Null until the first
     * payload and after clear().
     */
    private static volatile GearScorePayload latest;

    private GearScoreClientData() {}

    static void set(GearScorePayload payload) {
        latest = payload;
    }

    public static GearScorePayload get() {
        return latest;
    }

    /** Drop the cached breakdown so it does not bleed into the next session. */
    public static void clear() {
        latest = null;
    }
}
