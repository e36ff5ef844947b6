/*
 * Holds the latest reputation data on the client. It is null until the first payload arrives and
 * again after clear.
 */
package dev.lorvilor.network;

/** Клиентская копия последней полученной репутации. */
public final class ReputationClientData {
    /**
     * volatile lets a payload set on one thread be seen by readers on another without locking.
     */
    private static volatile ReputationPayload latest;

    private ReputationClientData() {}

    static void set(ReputationPayload payload) { latest = payload; }

    public static ReputationPayload get() { return latest; }

    public static void clear() { latest = null; }
}
