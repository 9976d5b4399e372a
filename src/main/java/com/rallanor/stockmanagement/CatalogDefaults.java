package com.rallanor.stockmanagement;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The units and categories every workspace starts with, and the code suggested for a new item. */
final class CatalogDefaults {
  /** Raise when the lists below change, so older workspaces receive the new entries once. */
  static final int VERSION = 1;
  static final String[][] UNITS = { { "Piece", "unit" }, { "Box", "unit" }, { "Pack", "unit" }, { "Dozen", "unit" },
      { "Kilogram", "weight" }, { "Gram", "weight" }, { "Metre", "length" }, { "Litre", "volume" } };
  static final String[] CATEGORIES = { "General", "Stationery", "Grocery", "Electronics", "Clothing" };

  private CatalogDefaults() {
  }

  /** Adds the defaults a workspace lacks, matching names regardless of case. */
  static void seed(JSONObject data) {
    if (data.optInt("catalog_defaults_version") >= VERSION) return;
    for (String[] unit : UNITS) add(data, "units", Repository.object("name", unit[0], "unit_type", unit[1]));
    for (String category : CATEGORIES) add(data, "categories", Repository.object("name", category));
    data.put("catalog_defaults_version", VERSION);
  }

  static void add(JSONObject data, String collection, JSONObject entry) {
    if (!data.has(collection)) data.put(collection, new JSONArray());
    JSONArray rows = data.getJSONArray(collection);
    for (int i = 0; i < rows.length(); i++)
      if (rows.getJSONObject(i).optString("name").equalsIgnoreCase(entry.getString("name"))) return;
    entry.put("id", FeatureRepository.next(rows));
    entry.put("created_at", Repository.now());
    rows.put(entry);
  }

  /** The first free code of the form ITEM-0001, counting on from the number of items. */
  static String suggest(JSONArray items) {
    for (int number = items.length() + 1;; number++) {
      String code = String.format(Locale.ROOT, "ITEM-%04d", number);
      if (!ItemBarcodes.used(items, code, 0)) return code;
    }
  }
}
