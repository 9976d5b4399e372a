/*
 * Keeps item barcodes unique and resolves scanned text to a single item. prepare fills a draft's
 * barcode, reusing the stored one or calling generate, then checks its format. Through used, it
 * checks that neither the barcode nor the item code clashes with another item's barcode or code.
 * find is the lookup used when scanning.
 */
package com.rallanor.stockmanagement;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Generates, validates and looks up barcodes for items. */
final class ItemBarcodes {
    /**
     * A missing barcode reads as empty text, and surrounding spaces are ignored wherever barcodes
     * are compared.
     */
    static String value(JSONObject item) { return item.optString("barcode").trim(); }
    static String generate(JSONArray existing) {
        SecureRandom random = new SecureRandom();
        for (;;) {
            // Candidates are "2" followed by 11 zero-padded digits; for example, 42 gives
            // 200000000042. floorMod maps negative random longs into 0 to 99,999,999,999, so the
            // length is always 12.
            String candidate = "2" + String.format(Locale.ROOT, "%011d",
                    Math.floorMod(random.nextLong(), 100_000_000_000L));
            // Retries until no item uses the candidate as its barcode or code.
            if (!used(existing, candidate, 0)) return candidate;
        }
    }
    static boolean used(JSONArray existing, String value, int ignoredId) {
        for (int i = 0; i < existing.length(); i++) {
            JSONObject item = existing.optJSONObject(i);
            // Null entries and the item identified by ignoredId are skipped, so an item being
            // edited never clashes with itself.
            if (item == null || item.optInt("id") == ignoredId) continue;
            // Comparison ignores case and checks both fields, so a barcode cannot equal another
            // item's code either.
            if (value.equalsIgnoreCase(value(item))
                    || value.equalsIgnoreCase(item.optString("code").trim()))
                return true;
        }
        return false;
    }

    static void prepare(JSONArray existing, JSONObject draft) throws Exception {
        String candidate = value(draft);
        if (candidate.isEmpty()) {
            // An empty draft barcode keeps the one stored for the item with the same id; a new one
            // is generated only if that is also empty.
            for (int i = 0; i < existing.length(); i++) {
                JSONObject item = existing.getJSONObject(i);
                if (item.optInt("id") == draft.optInt("id")) candidate = value(item);
            }
            if (candidate.isEmpty()) candidate = generate(existing);
        }
        if (!candidate.matches("[A-Za-z0-9._-]{1,32}"))
            throw new IllegalArgumentException(
                    "Barcode: use 1–32 letters, digits, dot, dash or underscore.");
        if (used(existing, candidate, draft.optInt("id")))
            throw new IllegalArgumentException(
                    "This barcode is already assigned to another item.");
        String itemCode = draft.optString("code").trim();
        // The item code goes through the same check, so codes and barcodes share one namespace.
        if (!itemCode.isEmpty() && used(existing, itemCode, draft.optInt("id")))
            throw new IllegalArgumentException(
                    "This item code or barcode already exists.");
        draft.put("barcode", candidate);
    }

    static JSONObject find(JSONArray items, String scannedValue) {
        String code = scannedValue.trim();
        if (code.isEmpty())
            throw new IllegalArgumentException("Scan or enter a barcode first.");
        JSONObject match = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Unlike used, matching here is case-sensitive.
            if (item == null
                    || !(code.equals(value(item))
                    || code.equals(item.optString("code").trim())))
                continue;
            // A second match aborts the scan instead of picking either item.
            if (match != null)
                throw new IllegalArgumentException(
                        "Duplicate barcode in saved items. Correct the items before scanning.");
            match = item;
        }
        if (match == null)
            throw new IllegalArgumentException(
                    "No item found for barcode: " + code);
        return match;
    }

}
