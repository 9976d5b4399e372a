/*
 * Keeps a master list of variants under "variants", each with an id, a name and a list of id/name
 * values, and keeps each item's selections in step with it. save checks a submitted variant and
 * assigns ids. It then replaces or appends the variant and rebuilds every item's selections
 * through normalize, restoring a snapshot of the data if any step throws. prepareItem and validate
 * also pass selections through normalize and then require exactly one value per variant, so each
 * item is a single combination. combinations expands multi-value selections into such single-value
 * combinations, signature turns one into a comparable key, and summary, displayName and labelSize
 * render selections as text.
 */
package com.rallanor.stockmanagement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Normalized variants: item stores one value per (variant, group) combination. */
final class Variants {
    /**
     * Trims first, then checks the length, so "  Red  " becomes "Red" and a blank string fails.
     */
    static String name(String value) {
        String cleaned = value.trim();
        if (cleaned.isEmpty() || cleaned.length() > 60)
            throw new IllegalArgumentException("Enter a name with 1–60 characters.");
        return cleaned;
    }

    /**
     * Linear scan that skips entries that are not objects and returns the first match or null; an
     * entry without "id" reads as 0 through optInt.
     */
    static JSONObject find(JSONArray variants, int id) {
        for (int i = 0; i < variants.length(); i++) {
            JSONObject object = variants.optJSONObject(i);
            if (object != null && object.optInt("id") == id) return object;
        }
        return null;
    }

    /**
     * Returns the highest id plus one, so ids 2 and 5 give 6 and an empty array gives 1; gaps left
     * by removed entries are not reused.
     */
    static int next(JSONArray values) {
        int id = 0;
        for (int i = 0; i < values.length(); i++)
            id = Math.max(id, values.optJSONObject(i)
                .optInt("id"));
        return id + 1;
    }

    /**
     * Gives the data an empty variants array when it has none, so the lookups that follow always
     * find an array.
     */
    static void ensure(JSONObject data) throws JSONException {
        if (!data.has("variants")) data.put("variants", new JSONArray());
    }
    /** Master values can be added or renamed, but not deleted until no item uses them. */

    static void save(Repository repo, JSONObject submitted) throws Exception {
        // Deep copy by serializing, so the catch block can restore both the variants and any items
        // rewritten in the loop below.
        JSONObject backup = new JSONObject(repo.data.toString());
        try {
            ensure(repo.data);
            JSONArray variants = repo.list("variants");
            // An id of 0, or no id at all, means a new variant; any other id must match a stored
            // one.
            int id = submitted.optInt("id");
            JSONObject existing = find(variants, id);
            if (id != 0 && existing == null)
                throw new IllegalArgumentException("Variant no longer exists.");
            String submittedName = name(submitted.optString("name"));
            for (int i = 0; i < variants.length(); i++) {
                JSONObject other = variants.getJSONObject(i);
                // Names are compared case-insensitively against every other variant, but the
                // variant's own entry is skipped, so "size" can be renamed to "Size".
                if (other.optInt("id") != id && submittedName.equalsIgnoreCase(other.getString("name")))
                    throw new IllegalArgumentException("Variant name already exists.");
            }
            JSONArray rawValues = submitted.getJSONArray("values");
            JSONArray values = new JSONArray();
            HashSet<String> names = new HashSet<>();
            HashSet<Integer> valueIds = new HashSet<>();
            // Submitted value ids are checked against this variant's current values only; a new
            // variant has none, so every value must arrive without an id.
            JSONArray oldValues = existing == null ? new JSONArray() : existing.getJSONArray("values");
            // New values are numbered after the highest existing value id: with stored ids 1 and
            // 3, two new values get 4 and 5.
            int valueId = next(oldValues);
            if (rawValues.length() == 0) throw new IllegalArgumentException("Add at least one value to this variant.");
            for (int i = 0; i < rawValues.length(); i++) {
                JSONObject rawValue = rawValues.getJSONObject(i);
                String valueName = name(rawValue.optString("name"));
                int assignedValueId = rawValue.optInt("id");
                if (!names.add(valueName.toLowerCase(Locale.ROOT)))
                    throw new IllegalArgumentException("Duplicate value: " + valueName);
                // A nonzero id must already exist on this variant, so ids cannot be invented;
                // values left out of the submission are dropped.
                if (assignedValueId != 0 && find(oldValues, assignedValueId) == null)
                    throw new IllegalArgumentException("Variant value no longer exists.");
                if (assignedValueId == 0) assignedValueId = valueId++;
                if (!valueIds.add(assignedValueId)) throw new IllegalArgumentException("Duplicate variant value ID.");
                values.put(Repository.object("id", assignedValueId, "name", valueName));
            }
            // A new variant takes the next free variant id; an edited one keeps its id and
            // replaces the stored entry in place.
            JSONObject variant = Repository.object("id", existing == null ? next(variants) : id, "name", submittedName, "values", values);
            if (existing == null) variants.put(variant);
            else for (int i = 0; i < variants.length(); i++)
                if (variants.getJSONObject(i)
                    .getInt("id") == id) variants.put(i, variant);
            for (int i = 0; i < repo.list("items")
                .length(); i++) {
                JSONObject item = repo.list("items")
                    .getJSONObject(i);
                // Rebuilding each item copies renamed variant and value names into it; if an item
                // still uses a dropped value, normalize throws and the whole save is rolled back,
                // which enforces the no-delete-while-used rule.
                if (item.has("variants")) item.put("variants", normalize(variants, item.getJSONArray("variants")));
            }
            // Persists only after every item has been rebuilt without error.
            repo.persist();
        } catch (Exception exception) {
            // Restores the snapshot before rethrowing, so a failed save leaves the in-memory data
            // as it was.
            repo.data = backup;
            throw exception;
        }
    }

    /** Rebuilds an item's selections from the master variants, copying their current names. */
    static JSONArray normalize(JSONArray variants, JSONArray selected) throws JSONException {
        JSONArray normalized = new JSONArray();
        HashSet<Integer> variantIds = new HashSet<>();
        // A null selection yields an empty array, which prepareItem relies on for items without
        // variants.
        if (selected == null) return normalized;
        for (int i = 0; i < selected.length(); i++) {
            JSONObject selection = selected.getJSONObject(i);
            int variantId = selection.getInt("variant_id");
            JSONObject master = find(variants, variantId);
            // Each variant may appear at most once per item, and it must still exist in the master
            // list.
            if (master == null || !variantIds.add(variantId))
                throw new IllegalArgumentException("An item has a missing or duplicate variant. Check its selections.");
            JSONArray selectedValues = selection.getJSONArray("values");
            JSONArray values = new JSONArray();
            HashSet<Integer> valueIds = new HashSet<>();
            if (selectedValues.length() == 0)
                throw new IllegalArgumentException("Choose at least one value, or remove the variant from the item.");
            for (int j = 0; j < selectedValues.length(); j++) {
                int valueId = selectedValues.getJSONObject(j)
                    .getInt("id");
                JSONObject value = find(master.getJSONArray("values"), valueId);
                if (value == null)
                    throw new IllegalArgumentException("A value is used by an item or is no longer available. Update the item's variants before removing the value.");
                if (!valueIds.add(valueId))
                    throw new IllegalArgumentException("Duplicate selected variant value.");
                // The stored name comes from the master value; any name sent in the selection is
                // ignored.
                values.put(Repository.object("id", valueId, "name", value.getString("name")));
            }
            normalized.put(Repository.object("variant_id", variantId, "name", master.getString("name"), "values", values));
        }
        return normalized;
    }

    static void prepareItem(Repository repo, JSONObject item) throws JSONException {
        ensure(repo.data);
        // Looks up the stored item by the submitted item's id to fall back on its saved fields.
        JSONObject old = find(repo.list("items"), item.optInt("id"));
        // Keep the stored variant selection and group when the submitted item omits them.
        if (!item.has("variants") && old != null && old.has("variants"))
            item.put("variants", old.getJSONArray("variants"));
        if (!item.has("variant_group") && old != null && old.has("variant_group"))
            item.put("variant_group", old.getString("variant_group"));

        // The selection is always rebuilt, so names are refreshed and missing variants or values
        // are rejected before the item is saved.
        item.put("variants", normalize(repo.list("variants"), item.has("variants") ? item.getJSONArray("variants") : null));
        JSONArray variants = item.getJSONArray("variants");
        // A selection with several values for one variant would describe several stock items, so
        // each variant must hold exactly one value here.
        for (int i = 0; i < variants.length(); i++)
            if (variants.getJSONObject(i)
                .getJSONArray("values")
                .length() != 1)
                throw new IllegalArgumentException("Save each variant combination as a separate stock item.");
    }

    static String displayName(JSONObject item) {
        String summary = summary(item);
        // For example "Shirt — Size: M · Color: Red"; with no variants only the item name is
        // returned.
        return item.optString("name") + (summary.isEmpty() ? "" : " — " + summary);
    }

    static String labelSize(JSONObject item) {
        JSONArray variants = item.optJSONArray("variants");
        // The first variant named "size" in any letter case wins, with its values joined by
        // commas; otherwise the item's own "size" field or "—" is used.
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variant = variants.optJSONObject(i);
            if (variant.optString("name")
                .equalsIgnoreCase("size")) return valueNames(variant.optJSONArray("values"));
        }
        return item.optString("size", "—");
    }

    static String signature(JSONArray values) throws JSONException {
        // The TreeMap sorts by variant id, so selection order does not matter: variant 2 value 5
        // and variant 1 value 3 give "{1=3, 2=5}". Only the first value of each variant is read.
        TreeMap<Integer, Integer> byVariant = new TreeMap<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject selection = values.getJSONObject(i);
            byVariant.put(selection.getInt("variant_id"), selection.getJSONArray("values")
                .getJSONObject(0)
                .getInt("id"));
        }
        return byVariant.toString();
    }

    static ArrayList<JSONArray> combinations(JSONArray variants) throws JSONException {
        ArrayList<JSONArray> result = new ArrayList<>();
        // Starts from one empty combination so that the first variant multiplies from 1; an empty
        // variants array returns that single empty combination.
        result.add(new JSONArray());
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            JSONArray values = variant.getJSONArray("values");
            // The total number of combinations is capped at 100.
            if (values.length() == 0 || (long) result.size() * values.length() > 100)
                throw new IllegalArgumentException("Select values for up to 100 combinations at a time.");
            ArrayList<JSONArray> next = new ArrayList<>();
            for (JSONArray base : result)
                for (int j = 0; j < values.length(); j++) {
                    // Copies the base by serializing it, so each combination owns its own array
                    // and appending to one does not change the others.
                    JSONArray combination = new JSONArray(base.toString());
                    // Each combination holds exactly one value per variant.
                    combination.put(Repository.object("variant_id", variant.getInt("variant_id"), "name", variant.getString("name"), "values", new JSONArray().put(values.getJSONObject(j))));
                    next.add(combination);
                }
            result = next;
        }
        return result;
    }

    static String summary(JSONObject item) {
        JSONArray variants = item.optJSONArray("variants");
        ArrayList<String> parts = new ArrayList<>();
        // Entries that are not objects are skipped; variants are joined with " · " and their
        // values with ", ".
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variant = variants.optJSONObject(i);
            if (variant != null)
                parts.add(variant.optString("name") + ": " + valueNames(variant.optJSONArray("values")));
        }
        return String.join(" · ", parts);
    }

    static String valueNames(JSONArray values) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++)
            names.add(values.optJSONObject(i)
                .optString("name"));
        return String.join(", ", names);
    }

    /**
     * Checks a whole imported data set before it is used and rewrites the imported items'
     * selections in place.
     */
    static void validate(JSONObject imported) throws JSONException {
        ensure(imported);
        JSONArray variants = imported.getJSONArray("variants");
        HashSet<Integer> ids = new HashSet<>();
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            int variantId = variant.getInt("id");
            String variantName = name(variant.getString("name"));
            // Variant ids must be positive and unique, and names must be unique
            // case-insensitively; value ids and names follow the same rules within each variant.
            if (variantId <= 0 || !ids.add(variantId) || !names.add(variantName.toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("Invalid or duplicate variant in backup.");
            JSONArray values = variant.getJSONArray("values");
            HashSet<Integer> valueIds = new HashSet<>();
            HashSet<String> valueNames = new HashSet<>();
            if (values.length() == 0) throw new IllegalArgumentException("Variant in backup has no values.");
            for (int j = 0; j < values.length(); j++) {
                JSONObject value = values.getJSONObject(j);
                if (value.getInt("id") <= 0 || !valueIds.add(value.getInt("id")) || !valueNames.add(name(value.getString("name")).toLowerCase(Locale.ROOT)))
                    throw new IllegalArgumentException("Invalid variant value in backup.");
            }
        }
        // An import without an "items" array fails here.
        JSONArray items = imported.getJSONArray("items");
        HashSet<String> imports = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.has("variants")) continue;
            JSONArray value = normalize(variants, item.getJSONArray("variants"));
            item.put("variants", value);
            for (int j = 0; j < value.length(); j++)
                if (value.getJSONObject(j)
                    .getJSONArray("values")
                    .length() != 1)
                    throw new IllegalArgumentException("Backup item contains multiple stock combinations.");

            String group = item.optString("variant_group");
            // Items in the same group may not share a combination: group "tee" with signature
            // "{1=3}" gives the key "tee{1=3}". Items without a group are not checked.
            if (!group.isEmpty() && !imports.add(group + signature(value)))
                throw new IllegalArgumentException("Duplicate item combination in backup.");
        }
    }
}
