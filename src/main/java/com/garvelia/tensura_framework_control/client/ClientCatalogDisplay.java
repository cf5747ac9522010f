/*
 * Turns raw catalog field values, units and related-skill notes into text components for the
 * client GUI. Only values from fixed allow-lists become translation keys under the
 * tensura_framework_control. prefix. Numbers pass through numeric, which accepts bounded decimal
 * strings and returns them in plain form without trailing zeros. Anything else becomes an
 * "unavailable" key or empty text.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import java.math.BigDecimal;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public final class ClientCatalogDisplay {
  private static final String PREFIX = "tensura_framework_control.";
  /**
   * Matches a plain or scientific decimal with an optional sign, such as "-1.5e3", ".5" or "2.";
   * hex, NaN and Infinity do not match.
   */
  private static final Pattern NUMBER =
      Pattern.compile("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
  private static final Set<String> ENERGY_NOTES = Set.of(
      "custom_dispatcher",
      "custom_payment",
      "common_payment_only",
      "unavailable",
      "replaced_dispatcher");
  private static final Set<String> RELATED_NOTES =
      Set.of("race_declarations_note", "mob_initialization_note", "mob_contextual_note");
  private static final Set<String> RELATED_SOURCES =
      Set.of("race_intrinsic", "race_learnable", "mob_abilities", "mob_random", "mob_learnable");
  private static final Set<String> UNITS = Set.of(
      "seconds", "points", "multiplier", "ep", "energy_points", "none");
  private static final Set<String> ATTRIBUTE_OPERATIONS = Set.of(
      "ADD_VALUE", "ADD_MULTIPLIED_BASE", "ADD_MULTIPLIED_TOTAL");

  private ClientCatalogDisplay() {}

  public static boolean visibleField(CatalogEntry.Field field) {
    // cd_context. 与 energy_observed_ 字段不在界面中显示。
    return !field.key().startsWith("cd_context.")
        && !field.key().startsWith("energy_observed_");
  }

  /**
   * Checks run in order: energy notes, where an unknown note falls back to unavailable; the three
   * dynamic markers; observed cooldowns, so "observed:2.50" becomes the observed key with "2.5";
   * base_ep ranges, so "10–20.0" becomes "10–20"; and otherwise a single number. A base_ep value
   * that is not a valid range still gets the single-number check.
   */
  public static Component value(CatalogEntry.Field field) {
    if (!visibleField(field)) return Component.empty();
    String value = field.value();
    if (field.key().equals("energy_note")) {
      String note = knownSuffix(value, PREFIX + "energy.", ENERGY_NOTES);
      return Component.translatable(PREFIX + "energy." + (note == null ? "unavailable" : note));
    }
    if (value.equals("dynamic")) return Component.translatable(PREFIX + "dynamic");
    if (value.equals("dynamic_energy")) return Component.translatable(PREFIX + "dynamic_energy");
    if (value.equals("contextual")) return Component.translatable(PREFIX + "contextual");
    if (field.key().startsWith("cd.") && value.startsWith("observed:")) {
      String cooldown = numeric(value.substring("observed:".length()));
      return cooldown == null
          ? Component.translatable(PREFIX + "dynamic")
          : Component.translatable(PREFIX + "observed", cooldown);
    }
    if (field.key().equals("base_ep")) {
      // A limit of -1 keeps empty trailing parts, so "10–" splits into two parts and fails numeric
      // instead of being read as the single number 10.
      String[] range = value.split("–", -1);
      if (range.length == 2) {
        String minimum = numeric(range[0]);
        String maximum = numeric(range[1]);
        if (minimum != null && maximum != null) {
          return Component.literal(minimum + "–" + maximum);
        }
      }
    }
    String number = numeric(value);
    return number == null
        ? Component.translatable(PREFIX + "display.unavailable")
        : Component.literal(number);
  }

  /**
   * Only editable visible fields get a value. The observed prefix is stripped so a cooldown edit
   * starts from the observed number, and anything non-numeric gives "".
   */
  public static String inputValue(CatalogEntry.Field field) {
    if (field == null || !visibleField(field) || !field.editable()) return "";
    String value = field.value();
    if (field.key().startsWith("cd.") && value.startsWith("observed:")) {
      value = value.substring("observed:".length());
    }
    String number = numeric(value);
    return number == null ? "" : number;
  }

  /**
   * Known unit keys map to unit translations, attribute-operation names are used as translation
   * keys as given, and anything else is empty.
   */
  public static Component unit(CatalogEntry.Field field) {
    String suffix = knownSuffix(field.unit(), PREFIX + "unit.", UNITS);
    if (suffix != null) return Component.translatable(PREFIX + "unit." + suffix);
    return ATTRIBUTE_OPERATIONS.contains(field.unit())
        ? Component.translatable(field.unit())
        : Component.empty();
  }

  public static boolean readOnlyInformation(CatalogEntry.Field field) {
    return field.key().equals("base_ep")
        || field.key().equals("energy_note")
        || !visibleField(field);
  }

  public static Component relatedNote(String note) {
    String suffix = knownSuffix(note, PREFIX + "related.", RELATED_NOTES);
    return suffix == null ? Component.empty() : Component.translatable(PREFIX + "related." + suffix);
  }

  /**
   * Unknown sources use the generic key. For mob_random, a description such as "chance=0.25;…"
   * adds " · " and a probability of "25"; a chance that is non-numeric or outside 0–1 shows only
   * the source.
   */
  public static Component relatedDescription(CatalogEntry.RelatedSkill relation) {
    Component source = Component.translatable(
        PREFIX + "related.source." + (RELATED_SOURCES.contains(relation.source())
            ? relation.source()
            : "generic"));
    if (relation.source().equals("mob_random")
        && relation.description().startsWith("chance=")) {
      String raw = relation.description()
          .substring("chance=".length())
          .split(";", 2)[0];
      String chance = numeric(raw);
      if (chance != null) {
        double probability = Double.parseDouble(chance);
        if (probability >= 0.0D && probability <= 1.0D) {
          // BigDecimal avoids binary rounding, so 0.07 becomes "7" and not 7.000000000000001.
          String percentage = new BigDecimal(chance)
              .multiply(BigDecimal.valueOf(100L))
              .stripTrailingZeros()
              .toPlainString();
          return source.copy()
              .append(" · ")
              .append(Component.translatable(PREFIX + "related.probability", percentage));
        }
      }
    }
    return source;
  }

  /**
   * Returns null when the prefix is missing or the suffix is not allowed; a null value throws.
   */
  private static String knownSuffix(String value, String prefix, Set<String> allowed) {
    if (!value.startsWith(prefix)) return null;
    String suffix = value.substring(prefix.length());
    return allowed.contains(suffix) ? suffix : null;
  }

  /**
   * Accepts up to 64 characters, finite doubles only (so "1e400" is rejected), and scales between
   * -128 and 128 after stripping trailing zeros. The plain output must fit in 128 characters:
   * "1.2300" gives "1.23", "1e3" gives "1000", and "1e128" (129 characters) is rejected.
   */
  private static String numeric(String value) {
    // 仅接受长度受限、有限且标度在范围内的十进制数。
    if (value.length() > 64 || !NUMBER.matcher(value).matches()) return null;
    try {
      if (!Double.isFinite(Double.parseDouble(value))) return null;
      BigDecimal decimal = new BigDecimal(value).stripTrailingZeros();
      if (decimal.scale() < -128 || decimal.scale() > 128) return null;
      String formatted = decimal.toPlainString();
      return formatted.length() <= 128 ? formatted : null;
    } catch (NumberFormatException invalid) {
      return null;
    }
  }
}
