/*
 * Reduces customer mobile numbers to bare digits and checks customer records for invoices. matches
 * finds stored customers whose contact normalizes to a given number, and validate checks the
 * contact, name, address and GST fields in turn, throwing IllegalArgumentException with a
 * user-facing message at the first failure.
 */
package com.rallanor.stockmanagement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvoiceCustomer {
    /**
     * Allows only digits, +, spaces, brackets and hyphens, then strips all but digits: "+91 98765
     * 43210" becomes 919876543210, whose 91 prefix is dropped to leave 9876543210; "09876543210"
     * loses its leading 0.
     */
    static String mobile(String raw) {
        String trimmed = raw.trim();
        if (!trimmed.matches("[+0-9 ()-]+"))
            throw new IllegalArgumentException("Enter a valid customer mobile number.");
        String digits = trimmed.replaceAll("[^0-9]", "");
        if (digits.length() == 12 && digits.startsWith("91"))
            digits = digits.substring(2);
        else if (digits.length() == 11 && digits.startsWith("0"))
            digits = digits.substring(1);
        if (digits.length() < 10 || digits.length() > 15)
            throw new IllegalArgumentException("Enter a mobile number with 10 to 15 digits.");
        return digits;
    }

    /**
     * rawMobile is compared with normalized contacts as an exact string, so it must already be
     * normalized: "+91 98765 43210" matches nothing.
     */
    static ArrayList<JSONObject> matches(JSONArray customers, String rawMobile) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.optJSONObject(i);
            if (customer == null)
                continue;
            try {
                if (mobile(customer.optString("contact")).equals(rawMobile))
                    result.add(customer);
            } catch (IllegalArgumentException ignored) {
                // Invalid contacts are excluded from matching.
            }
        }
        return result;
    }

    static void validate(JSONObject data) {
        mobile(data.optString("contact"));
        // Blank names fail; the 100-character limit counts the untrimmed name.
        if (data.optString("name").trim().isEmpty() || data.optString("name").length() > 100)
            throw new IllegalArgumentException("Enter a full name (maximum 100 characters).");
        if (data.optString("address").trim().isEmpty())
            throw new IllegalArgumentException("Enter the customer address.");
        String gst = data.optString("gst");
        // An empty GST passes; otherwise 15 upper-case characters: two digits, five letters, four
        // digits, a letter, 1-9 or a letter, a literal Z, then a digit or letter.
        if (!gst.isEmpty() && !gst.matches("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]"))
            throw new IllegalArgumentException("Enter a valid 15-character GST number, or leave it blank.");
    }
}
