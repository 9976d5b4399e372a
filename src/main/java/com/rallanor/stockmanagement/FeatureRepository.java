/*
 * Keeps the stock-management JSON data held in a Repository up to date: it seeds missing
 * collections, saves directory entries and saves sales invoices. Both save methods copy r.data
 * through its JSON text, change the live data in place and call r.persist(). On any exception they
 * put the copy back and rethrow, so a failed save leaves the in-memory data as it was. Saving an
 * invoice touches the shared items, customers, payments and transactions lists, and the find and
 * next id helpers serve every step.
 */
package com.rallanor.stockmanagement;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeatureRepository {
  /**
   * Each listed collection is added as an empty array only when its key is absent, so existing
   * records are kept. The Cash account with id 1 is added only when accounts is empty, and default
   * store settings only when there is no store key.
   */
  static void ensure(Repository r) throws JSONException {
    CatalogDefaults.seed(r.data);
    for (String key : new String[] {"invoices", "payments", "purchases", "purchase_history", "accounts", "variants"})
      if (!r.data.has(key)) r.data.put(key, new JSONArray());
    if (r.list("accounts").length() == 0)
      r.list("accounts").put(Repository.object("id", 1, "name", "Cash"));
    if (!r.data.has("store")) r.data.put("store", Repository.object("store_name", "Rallanor Stock Management", "address", "", "contact", "", "gst_number", ""));
  }

  /**
   * Linear search that returns the first object whose id matches, or null. optInt yields 0 for a
   * missing id, so a search for 0 can match an entry that has no id.
   */
  static JSONObject find(JSONArray a, int id) throws JSONException {
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      if (o.optInt("id") == id) return o;
    }
    return null;
  }

  /**
   * Gives one more than the largest id present: ids 3, 7 and 5 give 8, and an empty array gives 1.
   */
  static int next(JSONArray a) {
    int id = 0;
    for (int i = 0; i < a.length(); i++) id = Math.max(id, a.optJSONObject(i).optInt("id"));
    return id + 1;
  }

  static void directory(Repository r, JSONObject p) throws Exception {
    // Snapshot restored if anything below fails
    JSONObject backup = new JSONObject(r.data.toString());
    try {
      String kind = p.getString("kind");
      JSONArray items = r.list(kind);
      // An id of 0 means a new entry. Any other id must refer to an existing entry.
      int id = p.optInt("id");
      JSONObject existing = find(items, id);
      if (id != 0 && existing == null) throw new IllegalArgumentException("Entry no longer exists.");
      if (kind.equals("units")) {
        for (int i = 0; i < items.length(); i++) {
          JSONObject unit = items.getJSONObject(i);
          // Unit names must be unique ignoring case, but the entry being edited is skipped so it
          // can keep its own name.
          if (unit.optInt("id") != id && unit.optString("name").equalsIgnoreCase(p.optString("name")))
            throw new IllegalArgumentException("Unit name already exists.");
        }
      }
      if (existing == null) { existing = Repository.object("id", next(items), "created_at", Repository.now()); items.put(existing); }
      // Every field is overwritten, so a field left out of p becomes an empty string instead of
      // keeping its old value.
      for (String field : new String[] {"name", "contact", "address", "gst", "unit_type"}) existing.put(field, p.optString(field));
      r.persist();
    } catch (Exception e) { r.data = backup; throw e; }
  }

  static void invoice(Repository r, JSONObject p) throws Exception {
    // Snapshot restored if anything below fails
    JSONObject backup = new JSONObject(r.data.toString());
    try {
      // Runs first so that every list read below exists.
      ensure(r);
      String requestId = p.optString("request_id");
      // A request_id already stored on an invoice makes a repeated submission return without
      // changing anything.
      if (!requestId.isEmpty())
        for (int i = 0; i < r.list("invoices").length(); i++)
          if (requestId.equals(r.list("invoices").getJSONObject(i).optString("request_id"))) return;
      // Works on a copy so the put and remove calls below don't alter the caller's object.
      p = new JSONObject(p.toString());
      JSONObject draft = p.optJSONObject("new_customer");
      // An inline new customer is matched by normalised mobile number. One match is reused, none
      // creates a customer with the next id, and several matches are rejected.
      if (draft != null) {
        InvoiceCustomer.validate(draft);
        String mobile = InvoiceCustomer.mobile(draft.optString("contact"));
        ArrayList<JSONObject> matches = InvoiceCustomer.matches(r.list("customers"), mobile);
        if (matches.size() > 1) throw new IllegalArgumentException("Multiple customers share this mobile. Select the correct customer again.");
        JSONObject customer;
        if (matches.size() == 1) {
          customer = matches.get(0);
        } else {
          customer = new JSONObject(draft.toString());
          customer.put("id", next(r.list("customers"))); customer.put("contact", mobile); customer.put("created_at", Repository.now());
          r.list("customers").put(customer);
        }
        p.put("customer_id", customer.getInt("id"));
      }
      p.remove("new_customer");
      if (find(r.list("customers"), p.optInt("customer_id")) == null) throw new IllegalArgumentException("Select a valid customer.");
      JSONArray invoices = r.list("invoices"); int id = p.optInt("id"); JSONObject old = find(invoices, id);
      if (id != 0 && old == null) throw new IllegalArgumentException("Invoice no longer exists.");
      // New invoices are numbered from 1001: an empty list gives max(1001, 1) = 1001, and a
      // highest id of 1005 gives 1006.
      if (old == null) id = Math.max(1001, next(invoices));
      // Net quantity per material: old lines are given back, new lines are taken out
      Map<Integer, Double> neededAfter = new TreeMap<>();
      // Old lines count as stock given back. For example, an old quantity of 5 and a new quantity
      // of 8 for the same material gives a net of +3, so only 3 more units leave stock.
      if (old != null) for (int i = 0; i < old.getJSONArray("lines").length(); i++) { JSONObject l = old.getJSONArray("lines").getJSONObject(i); int mid = l.getInt("material_id"); neededAfter.put(mid, neededAfter.getOrDefault(mid, 0.0) - l.getDouble("quantity")); }
      JSONArray lines = p.getJSONArray("lines");
      if (lines.length() == 0) throw new IllegalArgumentException("Add at least one invoice line.");
      double subtotal = 0, tax = 0;
      for (int i = 0; i < lines.length(); i++) {
        JSONObject l = lines.getJSONObject(i); int mid = l.getInt("material_id");
        JSONObject item = find(r.list("items"), mid); if (item == null) throw new IllegalArgumentException("An invoice material no longer exists.");
        // GST applies only when gst_type is "gst". Otherwise the line records a GST percentage of
        // 0.
        double qty = l.getDouble("quantity"), rate = l.getDouble("rate"), gst = p.optString("gst_type").equals("gst") ? l.optDouble("gst_percentage") : 0;
        if (qty <= 0 || gst > 100) throw new IllegalArgumentException("Check invoice quantity / GST percentage.");
        double st = InvoiceMath.line(qty, rate), gt = InvoiceMath.tax(st, gst);
        subtotal += st; tax += gt; l.put("subtotal", st); l.put("gst_amount", gt); l.put("gst_percentage", gst); l.put("name", Variants.displayName(item));
        JSONObject unit = find(r.list("units"), item.optInt("unit")); l.put("unit_name", unit == null ? "" : unit.optString("name"));
        neededAfter.put(mid, neededAfter.getOrDefault(mid, 0.0) + qty);
      }
      // Only a net removal can be blocked. With stock 2 and a net of 3, after is -1, which throws
      // unless allow_negative_stock is set. Stock that is given back is never refused.
      for (Map.Entry<Integer,Double> e : neededAfter.entrySet()) {
        JSONObject item = find(r.list("items"), e.getKey()); if (item == null) throw new IllegalArgumentException("Material no longer exists.");
        double after = InvoiceMath.round(item.optDouble("stock") - e.getValue());
        if (e.getValue() > 0 && after < 0 && !p.optBoolean("allow_negative_stock"))
          throw new IllegalArgumentException("Insufficient stock for " + item.optString("name") + ". For services or backorders, enable Allow negative stock.");
        StockRules.storedStock(Double.toString(after)); item.put("stock", after);
      }
      double total = InvoiceMath.total(subtotal, tax, p.optDouble("labor_charge"), p.optDouble("service_charge"), p.optDouble("discount"));
      JSONArray existingPayments = old == null ? new JSONArray() : old.getJSONArray("payments");
      // The amount already paid counts only the payments stored on the previous version of the
      // invoice.
      double paid = 0; for (int i = 0; i < existingPayments.length(); i++) paid += existingPayments.getJSONObject(i).optDouble("amount");
      double addingPayment = p.optDouble("payment_amount");
      // With a total of 500 and 300 paid, adding 250 leaves 50 over after rounding, so the payment
      // is rejected.
      if (addingPayment > 0 && InvoiceMath.round(paid + addingPayment - total) > 0) throw new IllegalArgumentException("Payment exceeds the invoice amount due.");
      // Payment records for this invoice are re-pointed to the current customer, so a change of
      // customer carries its payments with it.
      for (int i = 0; i < r.list("payments").length(); i++) {
        JSONObject pay = r.list("payments").getJSONObject(i);
        if (pay.optInt("invoice_id") == id && pay.optString("reference_type").equals("customer")) pay.put("reference_id", p.getInt("customer_id"));
      }
      for (int i = 0; i < existingPayments.length(); i++) {
        JSONObject pay = existingPayments.getJSONObject(i); pay.put("reference_id", p.getInt("customer_id"));
      }
      if (addingPayment > 0) {
        // The current time in milliseconds serves as the payment id.
        JSONObject pay = Repository.object("payment_id", System.currentTimeMillis(), "invoice_id", id, "reference_type", "customer", "reference_id", p.getInt("customer_id"), "date", p.getString("date"), "amount", addingPayment, "payment_method", p.optString("payment_method"), "received_by", p.optInt("account_id"), "remark", p.optString("remark"));
        existingPayments.put(pay); r.list("payments").put(pay);
      }
      // All transactions tagged with this invoice are dropped before history is written again, so
      // editing an invoice doesn't duplicate them.
      JSONArray keptTransactions = new JSONArray();
      for (int i = 0; i < r.list("transactions").length(); i++) { JSONObject o = r.list("transactions").getJSONObject(i); if (o.optInt("invoice_id") != id) keptTransactions.put(o); }
      r.data.put("transactions", keptTransactions);
      for (int i = 0; i < lines.length(); i++) {
        JSONObject l = lines.getJSONObject(i); JSONObject item = find(r.list("items"), l.getInt("material_id"));
        r.addHistory(item, "Sales", -l.getDouble("quantity"), l.getDouble("subtotal"), "Invoice #" + id);
        // Takes the entry at index 0 as the one addHistory just recorded, and tags it with this
        // invoice id and date.
        JSONObject tx = r.list("transactions").getJSONObject(0); tx.put("invoice_id", id); tx.put("date", p.getString("date"));
      }
      // Stores the totals computed here rather than any values supplied in p.
      JSONObject invoice = new JSONObject(p.toString()); invoice.put("id", id); invoice.put("invoice_id", id); invoice.put("subtotal", InvoiceMath.round(subtotal)); invoice.put("gst_amount", InvoiceMath.round(tax)); invoice.put("total_amount", total); invoice.put("payments", existingPayments); invoice.put("lines", lines);
      // An edited invoice replaces the old one at the same position in the list.
      if (old == null) invoices.put(invoice); else for (int i = 0; i < invoices.length(); i++) if (invoices.getJSONObject(i).optInt("id") == id) invoices.put(i, invoice);
      r.persist();
    } catch (Exception e) { r.data = backup; throw e; }
  }

}
