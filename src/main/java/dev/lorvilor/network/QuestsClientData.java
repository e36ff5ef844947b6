/*
 * Holds the latest quest list on the client. It is null until the first payload arrives and again
 * after clear.
 */
package dev.lorvilor.network;

/** Клиентская копия последнего полученного списка квестов. */
public final class QuestsClientData {
    /**
     * volatile lets a payload set on one thread be seen by readers on another without locking.
     */
    private static volatile QuestsPayload latest;

    private QuestsClientData() {}

    static void set(QuestsPayload payload) { latest = payload; }

    public static QuestsPayload get() { return latest; }

    public static void clear() { latest = null; }
}
