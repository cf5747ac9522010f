// Stand-in for ManasCore's entity event types (the library is not served here).
package io.github.manasmods.manascore.skill.api;

public interface EntityEvents {
    /** How a projectile hit is to be handled; only the default handling is modelled. */
    enum ProjectileHitResult {
        DEFAULT
    }
}
