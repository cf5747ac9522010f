// Stand-in for Architectury's event result (the library is not served here).
package dev.architectury.event;

/**
 * What a listener answers: pass() lets later listeners run; a result that interrupts stops the
 * loop and carries TRUE, FALSE or no value (default).
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }

    public boolean interruptsFurtherEvaluation() { return interrupts; }
    public Boolean value() { return value; }
    public boolean isFalse() { return Boolean.FALSE.equals(value); }

    @Override
    public String toString() {
        return interrupts ? "EventResult[interrupt " + value + "]" : "EventResult[pass]";
    }
}
