// Stand-in for Minecraft's entity attribute type (the engine is not served here): a named numeric
// property with a default value; entries live in BuiltInRegistries.ATTRIBUTE.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public String getDescriptionId() { return descriptionId; }
    public double getDefaultValue() { return defaultValue; }

    /** Brings a computed value into the attribute's allowed range. */
    public double sanitizeValue(double value) { return value; }

    @Override
    public String toString() { return descriptionId; }
}
