// Stand-in for Architectury's event result (the library is not served here).
package dev.architectury.event;

/**
 * What a listener answers. The code here only ever answers pass(), which lets later listeners
 * run, so no result interrupts the loop or carries a value.
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult();

    private EventResult() {}

    /**
     * Only pass exists here; Architectury's interrupt results, which stop later listeners, are
     * absent from this stub.
     */
    public static EventResult pass() { return PASS; }

    public boolean isFalse() { return false; }
}
