// Stand-in for the host mod's existence (energy) storage API (the mod is not served here).
package io.github.manasmods.tensura.storage.ep;

/**
 * An entity's current aura and magicule; their maxima are the MAX_AURA / MAX_MAGICULE attribute
 * values. Skipping EP drop marks a body whose EP was already taken.
 */
public interface IExistence {
    double getAura();

    void setAura(double aura);

    double getMagicule();

    void setMagicule(double magicule);

    boolean isSkippingEPDrop();

    void setSkippingEPDrop(boolean skipping);

    void markDirty();
}
