// Stand-in for ManasCore's per-entity race storage API (the library is not served here).
package io.github.manasmods.manascore.race.api;

import java.util.Optional;

public interface Races {
    Optional<ManasRaceInstance> getRace();

    /** Gives the owner a fresh instance of race (see RaceStorage.setRace). */
    boolean setRace(ManasRace race, boolean evolution);

    void markDirty();
}
