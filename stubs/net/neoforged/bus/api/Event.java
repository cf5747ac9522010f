// Stand-in for NeoForge's event base class (the event bus is not served here).
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
