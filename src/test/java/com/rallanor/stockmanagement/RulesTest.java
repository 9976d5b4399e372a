/*
 * Unit tests of the rule classes: stock quantities and status, invoice arithmetic, customer phone
 * numbers and details, item codes and barcodes, variants, catalog defaults and password rules.
 * Each test builds JSON inputs with Repository.object and checks either the result or the
 * IllegalArgumentException a broken rule throws; no test touches files or the network.
 */
package com.rallanor.stockmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {
  @Test void stockRules() {
    // Negative stock is allowed and trailing zeros are dropped, but a third decimal place is
    // refused.
    assertEquals(-5.5, StockRules.storedStock("-5.50"));
    assertThrows(IllegalArgumentException.class, () -> StockRules.storedStock("5.001"));
    assertThrows(IllegalArgumentException.class, () -> StockRules.decimal("-1", "Rate"));
    // 100000000 is over the accepted range and so is -1, so a rate must be zero or more and below
    // that bound.
    assertThrows(IllegalArgumentException.class, () -> StockRules.decimal("100000000", "Rate"));
    // Quantities add as decimals, giving exactly 0.3 rather than the binary sum of 0.1 and 0.2.
    assertEquals(0.3, StockRules.balance(0.1, 0.2, "Purchase"));
    assertEquals(1, StockRules.balance(5, 4, "Sales"));
    // Sales subtract (5 − 4 = 1), while an Adjustment sets the stock to the given quantity, here
    // 0.
    assertEquals(0, StockRules.balance(12, 0, "Adjustment"));
    // A purchase on negative stock is allowed: -5 + 2 = -3.
    assertEquals(-3, StockRules.balance(-5, 2, "Purchase"));
    // Refused cases: a sale below zero (3 − 4), a zero purchase, an unknown kind and a purchase
    // reaching 100,000,000.
    assertThrows(IllegalArgumentException.class, () -> StockRules.balance(3, 4, "Sales"));
    assertThrows(IllegalArgumentException.class, () -> StockRules.balance(3, 0, "Purchase"));
    assertThrows(IllegalArgumentException.class, () -> StockRules.balance(3, 1, "Return"));
    assertThrows(IllegalArgumentException.class, () -> StockRules.balance(99_999_999, 1, "Purchase"));
    // The threshold itself counts as low: 10 against 10 is Low Stock, and only 10.5 rises to In
    // Stock.
    assertEquals("Out of Stock", StockRules.status(0, 10));
    assertEquals("Low Stock", StockRules.status(10, 10));
    assertEquals("In Stock", StockRules.status(10.5, 10));
  }

  @Test void invoiceMath() {
    // Rounding works on the decimal value, so 2.675 rounds up to 2.68.
    assertEquals(2.68, InvoiceMath.round(2.675));
    // 1.005 × 3 = 3.015, which rounds to 3.02.
    assertEquals(3.02, InvoiceMath.line(1.005, 3));
    // 18% of 199.99 is 35.9982, rounded to 36.0.
    assertEquals(36.0, InvoiceMath.tax(199.99, 18));
    // The fifth argument is subtracted: 100 + 18 + 1.5 + 0 − 15 = 104.5.
    assertEquals(104.5, InvoiceMath.total(100, 18, 1.5, 0, 15));
    // A deduction of 10.01 exceeds the total of 10, and a sum reaching 100,000,000 is over the
    // limit; both throw.
    assertThrows(IllegalArgumentException.class, () -> InvoiceMath.total(10, 0, 0, 0, 10.01));
    assertThrows(IllegalArgumentException.class, () -> InvoiceMath.total(99_999_999.99, 0.01, 0, 0, 0));
  }

  @Test void invoiceCustomer() {
    // A +91 prefix or a leading 0 is stripped to leave ten digits; too few digits, or letters, are
    // refused.
    assertEquals("1234567890", InvoiceCustomer.mobile("+91 12345 67890"));
    assertEquals("1234567890", InvoiceCustomer.mobile("01234567890"));
    assertThrows(IllegalArgumentException.class, () -> InvoiceCustomer.mobile("12345 678"));
    assertThrows(IllegalArgumentException.class, () -> InvoiceCustomer.mobile("98450-CALL"));
    var customers = new JSONArray().put(Repository.object("id", 1, "contact", "98450 12345")).put(Repository.object("id", 2, "contact", "not a number"))
        .put(Repository.object("id", 3, "contact", "+919845012345"));
    // Customers 1 and 3 match the same number in two spellings; customer 2, whose contact is not a
    // number, is skipped.
    assertEquals(2, InvoiceCustomer.matches(customers, "9845012345").size());
    var valid = Repository.object("name", "Meera", "contact", "9845012345", "address", "Pune", "gst", "27ABCDE1234F1Z5");
    InvoiceCustomer.validate(valid);
    // A lowercase GST number, a blank address and an empty name each fail validation.
    assertThrows(IllegalArgumentException.class, () -> InvoiceCustomer.validate(new JSONObject(valid.toString()).put("gst", "27abcde1234f1z5")));
    assertThrows(IllegalArgumentException.class, () -> InvoiceCustomer.validate(new JSONObject(valid.toString()).put("address", " ")));
    assertThrows(IllegalArgumentException.class, () -> InvoiceCustomer.validate(new JSONObject(valid.toString()).put("name", "")));
  }

  @Test void itemBarcodes() throws Exception {
    var items = new JSONArray().put(Repository.object("id", 1, "code", "PEN", "barcode", "200000000042"))
        .put(Repository.object("id", 2, "code", "INK", "barcode", "INK-1"));
    // Matching ignores case and skips the item whose id is given, so PEN is free for item 1 but
    // taken for item 2.
    assertTrue(ItemBarcodes.used(items, "pen", 2));
    assertFalse(ItemBarcodes.used(items, "PEN", 1));
    // Generated barcodes are 2 followed by eleven digits.
    assertTrue(ItemBarcodes.generate(items).matches("2[0-9]{11}"));
    var draft = Repository.object("id", 1, "code", "PEN", "barcode", "");
    // A draft with a blank barcode keeps the barcode already stored for the same id.
    ItemBarcodes.prepare(items, draft);
    assertEquals("200000000042", draft.getString("barcode"));
    // Refused: a barcode clashing case-insensitively with another item's, one with a space, and a
    // code clashing with another item's barcode.
    assertThrows(IllegalArgumentException.class, () -> ItemBarcodes.prepare(items, Repository.object("id", 3, "barcode", "ink-1")));
    assertThrows(IllegalArgumentException.class, () -> ItemBarcodes.prepare(items, Repository.object("id", 3, "barcode", "has space")));
    assertThrows(IllegalArgumentException.class, () -> ItemBarcodes.prepare(items, Repository.object("id", 3, "code", "ink-1", "barcode", "NEW")));
    // Lookup trims the input, and " INK " finds item 2 by code; lowercase ink finds no item and
    // throws.
    assertEquals(2, ItemBarcodes.find(items, " INK ").getInt("id"));
    assertThrows(IllegalArgumentException.class, () -> ItemBarcodes.find(items, "ink"));
    items.put(Repository.object("id", 4, "code", "200000000042"));
    // Once item 4's code equals item 1's barcode, the lookup is ambiguous and throws.
    assertThrows(IllegalArgumentException.class, () -> ItemBarcodes.find(items, "200000000042"));
  }

  @Test void variants() throws Exception {
    var master = new JSONArray().put(Repository.object("id", 1, "name", "Size", "values", new JSONArray()
        .put(Repository.object("id", 1, "name", "S")).put(Repository.object("id", 2, "name", "M"))));
    var selection = new JSONArray().put(Repository.object("variant_id", 1, "name", "old", "values", new JSONArray().put(Repository.object("id", 2, "name", "old"))));
    // Stored names are replaced by the master's, so value 2 becomes M.
    assertEquals("M", Variants.normalize(master, selection).getJSONObject(0).getJSONArray("values").getJSONObject(0).getString("name"));
    // An unknown value id (9) or variant id (5) is refused.
    assertThrows(IllegalArgumentException.class, () -> Variants.normalize(master, new JSONArray().put(Repository.object("variant_id", 1, "values", new JSONArray().put(Repository.object("id", 9))))));
    assertThrows(IllegalArgumentException.class, () -> Variants.normalize(master, new JSONArray().put(Repository.object("variant_id", 5, "values", new JSONArray()))));
    var a = new JSONArray().put(Repository.object("variant_id", 5, "values", new JSONArray().put(Repository.object("id", 1))))
        .put(Repository.object("variant_id", 2, "values", new JSONArray().put(Repository.object("id", 7))));
    var b = new JSONArray().put(a.get(1)).put(a.get(0));
    // The signature ignores order, so the same selections in swapped order give equal signatures.
    assertEquals(Variants.signature(a), Variants.signature(b));
    var many = new JSONArray();
    for (int i = 1; i <= 11; i++) many.put(Repository.object("id", i, "name", "v" + i));
    var twoBig = new JSONArray().put(Repository.object("variant_id", 1, "name", "A", "values", many)).put(Repository.object("variant_id", 2, "name", "B", "values", many));
    // Two variants of 11 values make 121 combinations, which is refused; an empty selection yields
    // one empty combination.
    assertThrows(IllegalArgumentException.class, () -> Variants.combinations(twoBig));
    assertEquals(1, Variants.combinations(new JSONArray()).size());
    var backup = Repository.object("variants", new JSONArray().put(Repository.object("id", 1, "name", "Size", "values", new JSONArray().put(Repository.object("id", 1, "name", "S")).put(Repository.object("id", 2, "name", "s")))),
        "items", new JSONArray());
    // Value names S and s clash regardless of case, so the backup fails validation.
    assertThrows(IllegalArgumentException.class, () -> Variants.validate(backup));
  }

  @Test void catalogDefaultsSeedOncePerVersionWithoutDuplicates() {
    var data = Repository.object("units", new JSONArray().put(Repository.object("id", 4, "name", "KILOGRAM")), "categories", new JSONArray());
    CatalogDefaults.seed(data);
    var units = data.getJSONArray("units");
    // The existing KILOGRAM row counts as Kilogram, so only the other seven units are added, for a
    // total of 8.
    assertEquals(CatalogDefaults.UNITS.length, units.length());
    // The first added unit, Piece, takes id 5, after the existing id 4.
    assertEquals(5, units.getJSONObject(1).getInt("id"));
    assertEquals("unit", units.getJSONObject(1).getString("unit_type"));
    assertEquals(CatalogDefaults.CATEGORIES.length, data.getJSONArray("categories").length());
    // Once the version is recorded, a removed default is not brought back.
    units.remove(1);
    CatalogDefaults.seed(data);
    assertEquals(CatalogDefaults.UNITS.length - 1, units.length());
    var items = new JSONArray().put(Repository.object("id", 1, "code", "PEN")).put(Repository.object("id", 2, "barcode", "item-0003"));
    // Two items start the search at 3; ITEM-0003 clashes with item-0003 regardless of case, so
    // ITEM-0004 is suggested.
    assertEquals("ITEM-0004", CatalogDefaults.suggest(items));
  }

  @Test void passwordRules() {
    // Each rejected case breaks one rule: seven characters, no capital, no small letter, no
    // number, no special character, and null.
    assertTrue(PasswordRules.valid("Abcdef1!"));
    assertFalse(PasswordRules.valid("Abcde1!"));
    assertFalse(PasswordRules.valid("abcdef1!"));
    assertFalse(PasswordRules.valid("ABCDEF1!"));
    assertFalse(PasswordRules.valid("Abcdefg!"));
    assertFalse(PasswordRules.valid("Abcdefg1"));
    assertFalse(PasswordRules.valid(null));
  }
}
