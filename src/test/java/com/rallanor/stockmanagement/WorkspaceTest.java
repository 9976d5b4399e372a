/*
 * Runs the stock workspace logic without a window and checks stored lists, stock figures and
 * produced PDF, CSV and label output. JUnit gives each test a new temporary home, and openDemo
 * seeds a demo workspace there before every test, so tests share no state. The helper item builds
 * new-item rows to save, and names indexes result rows by lowercase name for lookups. Several
 * tests copy repo.data as a string before a refused call and compare it afterwards, which shows a
 * failed call leaves no partial change.
 */
package com.rallanor.stockmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs whose result the program computes without a window, through the code the screens call. */
class WorkspaceTest {
  /**
   * JUnit injects a fresh directory for each test; the workspace writes demo.json under it, and a
   * second Repository on the same path reads that file back.
   */
  @TempDir Path home;
  Repository repo;

  /**
   * Runs before every test, so each one starts from the six seeded items and the default
   * catalogue.
   */
  @BeforeEach void openDemo() throws Exception {
    repo = new Repository(home);
    repo.startDemo();
  }

  /**
   * Id 0 marks the row as new, so saving assigns an id (7 after the six demo items), and the empty
   * barcode makes the save generate one.
   */
  static JSONObject item(String name, String code, double stock) {
    return Repository.object("id", 0, "name", name, "code", code, "barcode", "", "category", 1, "unit", 1,
        "purchase", 10, "sale", 15, "stock", stock, "threshold", 10, "image", "", "variants", new JSONArray());
  }

  /**
   * Keys are lowercased, so lookups use forms such as "kilogram"; a later row whose lowercased
   * name matches an earlier one replaces it.
   */
  static JSONObject names(JSONArray rows) {
    JSONObject found = new JSONObject();
    for (int i = 0; i < rows.length(); i++) found.put(rows.getJSONObject(i).getString("name").toLowerCase(), rows.getJSONObject(i));
    return found;
  }

  @Test void demoWorkspaceHasSampleDataAndCatalogDefaults() throws Exception {
    assertTrue(Files.exists(home.resolve("demo.json")));
    assertEquals(6, repo.list("items").length());
    var units = names(repo.list("units"));
    assertTrue(units.has("sheet") && units.has("roll"));
    assertEquals("weight", units.getJSONObject("kilogram").getString("unit_type"));
    // Catalogue unit ids are fixed, and later tests depend on them.
    assertEquals(3, units.getJSONObject("piece").getInt("id"));
    assertTrue(names(repo.list("categories")).has("general"));
    // The restore test removes this marker to show that a backup lacking it gets the defaults
    // added again.
    assertEquals(CatalogDefaults.VERSION, repo.data.getInt("catalog_defaults_version"));
    // A second start reads the saved workspace rather than the seed.
    repo.saveItem(item("Glue stick", "GLUE", 0));
    // This Repository reads the demo.json written by saveItem, so it sees 7 items rather than the
    // seed's 6.
    var again = new Repository(home);
    again.startDemo();
    assertEquals(7, again.list("items").length());
    assertEquals(repo.list("units").length(), again.list("units").length());
  }

  @Test void savingItemsGivesIdsBarcodesAndRefusesDuplicates() throws Exception {
    var glue = item("Glue stick", "GLUE", 4);
    repo.saveItem(glue);
    // The id and barcode are written into the passed object, so the caller's glue holds them after
    // the call.
    assertEquals(7, glue.getInt("id"));
    assertTrue(glue.getString("barcode").matches("2[0-9]{11}"));
    // Index 0 is the newest transaction; the stock test reads it the same way after three
    // movements.
    var opening = repo.list("transactions").getJSONObject(0);
    assertEquals("Opening stock", opening.getString("note"));
    assertEquals(4, opening.getDouble("quantity"));
    // Codes clash regardless of case: "glue" is refused because "GLUE" exists.
    assertThrows(IllegalArgumentException.class, () -> repo.saveItem(item("Other", "glue", 0)));
    var clash = item("Other", "OTHER", 0);
    clash.put("barcode", glue.getString("barcode"));
    assertThrows(IllegalArgumentException.class, () -> repo.saveItem(clash));
    // An edit keeps the stored stock.
    var edit = new JSONObject(glue.toString()).put("name", "Glue stick 20 g").put("stock", 0);
    repo.saveItem(edit);
    assertEquals(4, FeatureRepository.find(repo.list("items"), 7).getDouble("stock"));
    assertEquals(7, repo.list("items").length());
  }

  @Test void newItemWithVariantsBecomesOneItemPerCombination() throws Exception {
    Variants.save(repo, Repository.object("id", 0, "name", "Size", "values", new JSONArray()
        .put(Repository.object("id", 0, "name", "S")).put(Repository.object("id", 0, "name", "M"))));
    Variants.save(repo, Repository.object("id", 0, "name", "Colour", "values", new JSONArray()
        .put(Repository.object("id", 0, "name", "Red"))));
    var template = item("T-shirt", "TEE", 0);
    template.put("variants", new JSONArray()
        .put(Repository.object("variant_id", 1, "name", "Size", "values", repo.list("variants").getJSONObject(0).getJSONArray("values")))
        .put(Repository.object("variant_id", 2, "name", "Colour", "values", repo.list("variants").getJSONObject(1).getJSONArray("values"))));
    // Size {S, M} times Colour {Red} gives two value combinations.
    var combinations = Variants.combinations(template.getJSONArray("variants"));
    assertEquals(2, combinations.size());
    var items = new JSONArray();
    for (int i = 0; i < combinations.size(); i++)
      items.put(new JSONObject(template.toString()).put("variants", combinations.get(i)).put("variant_group", "g1").put("code", "TEE-" + (i + 1)));
    repo.saveItems(items);
    // The two new items get ids 7 and 8; id 8 is the second combination, M with Red.
    assertEquals(8, repo.list("items").length());
    assertEquals("T-shirt — Size: M · Colour: Red", Variants.displayName(FeatureRepository.find(repo.list("items"), 8)));
    // A new row with a fresh code and no barcode, but with the same group and values as item 7,
    // must be refused, and the count stays 8.
    var again = new JSONObject(items.getJSONObject(0).toString()).put("id", 0).put("code", "TEE-3").put("barcode", "");
    assertThrows(IllegalArgumentException.class, () -> repo.saveItem(again));
    assertEquals(8, repo.list("items").length());
  }

  @Test void purchaseSaleAndAdjustmentMoveStock() throws Exception {
    // 20 bought at 2.5 gives total_value 50, and item 1 goes from 332 to 352.
    repo.transact(Repository.object("type", "Purchase", "item_id", 1, "quantity", 20, "rate", 2.5, "party_id", 1, "note", "Bill 7", "request_id", "p1"));
    assertEquals(352, FeatureRepository.find(repo.list("items"), 1).getDouble("stock"));
    assertEquals(50, repo.list("purchases").getJSONObject(0).getDouble("total_value"));
    assertEquals(20, repo.list("purchase_history").getJSONObject(0).getDouble("quantity"));
    // Selling 5 takes item 2 from 500 to 495 and creates an invoice numbered 1001.
    repo.transact(Repository.object("type", "Sales", "item_id", 2, "quantity", 5, "rate", 1, "party_id", 1, "note", "", "request_id", "s1"));
    assertEquals(495, FeatureRepository.find(repo.list("items"), 2).getDouble("stock"));
    assertEquals(1001, repo.list("invoices").getJSONObject(0).getInt("id"));
    // An adjustment sets stock to the counted 7 instead of adding to it; the logged quantity is
    // the difference, 3, so item 3 held 4 before.
    repo.transact(Repository.object("type", "Adjustment", "item_id", 3, "quantity", 7, "rate", 0, "party_id", 0, "note", "Count", "request_id", "a1"));
    assertEquals(7, FeatureRepository.find(repo.list("items"), 3).getDouble("stock"));
    assertEquals(3, repo.list("transactions").getJSONObject(0).getDouble("quantity"));
    // Refused changes leave everything as it was.
    String before = repo.data.toString();
    assertThrows(IllegalArgumentException.class, () -> repo.transact(Repository.object("type", "Adjustment", "item_id", 3, "quantity", 7, "rate", 0, "note", "Again")));
    assertThrows(IllegalArgumentException.class, () -> repo.transact(Repository.object("type", "Sales", "item_id", 4, "quantity", 1, "rate", 2400, "party_id", 1, "note", "")));
    // The whole serialized workspace must be identical, so neither refused call left a partial
    // write.
    assertEquals(before, repo.data.toString());
  }

  @Test void invoiceIsCreatedEditedAndPaid() throws Exception {
    var draft = Repository.object("id", 0, "name", "Meera Iyer", "contact", "+91 98450 12345", "address", "12 MG Road", "gst", "");
    // Worked totals: 10 × 8 = 80, GST 18% = 14.4, plus labour 5, minus discount 1, gives 98.4; 50
    // of it is paid now.
    var invoice = Repository.object("id", 0, "request_id", "r1", "customer_id", 0, "new_customer", draft, "date", "2026-12-16 10:00:00",
        "gst_type", "gst", "lines", new JSONArray().put(Repository.object("material_id", 1, "quantity", 10, "rate", 8, "gst_percentage", 18)),
        "labor_charge", 5, "service_charge", 0, "discount", 1, "payment_amount", 50, "account_id", 1, "payment_method", "cash", "remark", "");
    FeatureRepository.invoice(repo, invoice);
    var customer = names(repo.list("customers")).getJSONObject("meera iyer");
    // The contact is stored as ten digits: "+91 98450 12345" becomes "9845012345".
    assertEquals("9845012345", customer.getString("contact"));
    var saved = repo.list("invoices").getJSONObject(0);
    assertEquals(1001, saved.getInt("id"));
    assertEquals(14.4, saved.getDouble("gst_amount"));
    assertEquals(98.4, saved.getDouble("total_amount"));
    assertEquals(50, InvoiceUi.paid(saved));
    // Selling 10 takes item 1 from 332 to 322.
    assertEquals(322, FeatureRepository.find(repo.list("items"), 1).getDouble("stock"));
    // The same request again changes nothing.
    FeatureRepository.invoice(repo, invoice);
    assertEquals(1, repo.list("invoices").length());
    // Edit: twelve instead of ten, and the rest paid.
    var edit = new JSONObject(invoice.toString()).put("id", 1001).put("request_id", "r2").put("customer_id", customer.getInt("id"))
        .put("new_customer", JSONObject.NULL).put("payment_amount", 67.28);
    edit.getJSONArray("lines").getJSONObject(0).put("quantity", 12);
    FeatureRepository.invoice(repo, edit);
    saved = repo.list("invoices").getJSONObject(0);
    assertEquals(117.28, saved.getDouble("total_amount"));
    assertEquals(117.28, InvoiceUi.paid(saved));
    // 320 is 332 − 12, so the edit replaces the earlier movement of 10 instead of taking 12 more.
    assertEquals(320, FeatureRepository.find(repo.list("items"), 1).getDouble("stock"));
    // Only one transaction mentions 1001, so the edit rewrites the invoice's stock movement rather
    // than adding a second one.
    assertEquals(1, repo.list("transactions").toList().stream().filter(t -> t.toString().contains("1001")).count());
    // Paying 0.01 more on a fully paid invoice must be refused.
    var overpaid = new JSONObject(edit.toString()).put("request_id", "r3").put("payment_amount", 0.01);
    assertThrows(IllegalArgumentException.class, () -> FeatureRepository.invoice(repo, overpaid));
    // A second invoice for the same mobile finds the customer instead of adding one.
    var next = new JSONObject(invoice.toString()).put("request_id", "r4").put("payment_amount", 0);
    // "098450 12345" must normalise to the same ten digits, so the existing customer is matched.
    next.getJSONObject("new_customer").put("contact", "098450 12345");
    int customers = repo.list("customers").length();
    FeatureRepository.invoice(repo, next);
    assertEquals(customers, repo.list("customers").length());
    assertEquals(customer.getInt("id"), repo.list("invoices").getJSONObject(1).getInt("customer_id"));
  }

  @Test void invoicePdfShowsLinesAndRupeeAmounts() throws Exception {
    // Line and total amounts arrive already computed; pdf only lays them out with the customer and
    // store objects.
    var invoice = Repository.object("id", 1001, "date", "2026-12-16 10:00:00", "gst_type", "gst", "lines", new JSONArray()
        .put(Repository.object("name", "A4 Premium Paper", "quantity", 10, "unit_name", "Sheet", "rate", 1, "gst_percentage", 18, "gst_amount", 1.8, "subtotal", 10)),
        "subtotal", 10, "gst_amount", 1.8, "total_amount", 11.8, "payments", new JSONArray());
    // try-with-resources closes the PDFBox document after the text is read.
    try (var document = PrintUi.pdf(invoice, Repository.object("name", "Meera Iyer", "address", "12 MG Road\nPune"), repo.data.getJSONObject("store"))) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("INVOICE #1001"));
      // The newline in the address must become its own line of text in the PDF.
      assertTrue(text.lines().anyMatch("Pune"::equals));
      assertTrue(text.contains("1. A4 Premium Paper"));
      assertTrue(text.contains("TOTAL AMOUNT: ₹ 11.80"));
    }
  }

  @Test void directoryEntriesAreAddedEditedAndUnitNamesStayUnique() throws Exception {
    // The demo holds one supplier, so the new one gets id 2.
    FeatureRepository.directory(repo, Repository.object("id", 0, "kind", "suppliers", "name", "Kumar Paper Mart", "contact", "9845000000", "address", "Pune", "gst", ""));
    var supplier = names(repo.list("suppliers")).getJSONObject("kumar paper mart");
    assertEquals(2, supplier.getInt("id"));
    FeatureRepository.directory(repo, Repository.object("id", 2, "kind", "suppliers", "name", "Kumar Paper Mart", "contact", "9845000001"));
    assertEquals("9845000001", FeatureRepository.find(repo.list("suppliers"), 2).getString("contact"));
    repo.addDirectory("customers", "Nisha Rao", "9820000000", "nisha@shop.example");
    assertEquals("nisha@shop.example", names(repo.list("customers")).getJSONObject("nisha rao").getString("email"));
    // Unit names clash regardless of case: "sheet" matches the default Sheet unit.
    assertThrows(IllegalArgumentException.class, () -> FeatureRepository.directory(repo, Repository.object("id", 0, "kind", "units", "name", "sheet")));
    // An id that doesn't exist is refused rather than created.
    assertThrows(IllegalArgumentException.class, () -> FeatureRepository.directory(repo, Repository.object("id", 99, "kind", "customers", "name", "Gone")));
  }

  @Test void variantRenameReachesItemsAndUsedValuesStay() throws Exception {
    // The first variant gets id 1, and its values get ids 1 and 2.
    Variants.save(repo, Repository.object("id", 0, "name", "Size", "values", new JSONArray().put(Repository.object("id", 0, "name", "A4")).put(Repository.object("id", 0, "name", "A3"))));
    var paper = item("Copier paper", "COPY", 0).put("variant_group", "g").put("variants", new JSONArray()
        .put(Repository.object("variant_id", 1, "values", new JSONArray().put(Repository.object("id", 1)))));
    repo.saveItem(paper);
    // Renaming variant 1 and value 1 must show in item 7's display name without saving the item
    // again.
    Variants.save(repo, Repository.object("id", 1, "name", "Paper size", "values", new JSONArray().put(Repository.object("id", 1, "name", "A4 (210 mm)")).put(Repository.object("id", 2, "name", "A3"))));
    assertEquals("Copier paper — Paper size: A4 (210 mm)", Variants.displayName(FeatureRepository.find(repo.list("items"), 7)));
    // Dropping value 1, which item 7 uses, must be refused, so the variant keeps both values.
    assertThrows(IllegalArgumentException.class, () -> Variants.save(repo, Repository.object("id", 1, "name", "Paper size", "values", new JSONArray().put(Repository.object("id", 2, "name", "A3")))));
    assertEquals(2, repo.list("variants").getJSONObject(0).getJSONArray("values").length());
  }

  @Test void businessDetailsAndBackupRestoreWithRollback() throws Exception {
    repo.data.put("store", Repository.object("store_name", "Shree Stationers", "gst_number", "27ABCDE1234F1Z5", "contact", "", "address", "Nashik", "email", ""));
    repo.persist();
    // The copy through a string keeps later workspace changes out of the backup.
    var backup = new JSONObject(repo.businessBackup().toString());
    repo.saveItem(item("Glue stick", "GLUE", 0));
    repo.data.put("store", Repository.object("store_name", "Changed"));
    repo.restoreBusiness(backup);
    assertEquals(6, repo.list("items").length());
    var reopened = new Repository(home);
    reopened.startDemo();
    // A new Repository reads the restored store from disk, so the restore was saved.
    assertEquals("Shree Stationers", reopened.data.getJSONObject("store").getString("store_name"));
    // An invalid backup changes nothing.
    String before = repo.data.toString();
    var broken = new JSONObject(backup.toString());
    // Two items with id 1 make the backup invalid.
    broken.getJSONArray("items").getJSONObject(1).put("id", 1);
    assertThrows(Exception.class, () -> repo.restoreBusiness(broken));
    assertEquals(before, repo.data.toString());
    // A backup from before the catalogue defaults gets them again.
    var older = new JSONObject(backup.toString());
    older.remove("catalog_defaults_version");
    // These units lack the catalogue defaults, so restoring must add missing ones such as
    // kilogram.
    older.put("units", new JSONArray().put(Repository.object("id", 1, "name", "Sheet")).put(Repository.object("id", 2, "name", "Roll")));
    repo.restoreBusiness(older);
    assertTrue(names(repo.list("units")).has("kilogram"));
  }

  @Test void csvQuotesAndDefusesFormulas() {
    // Embedded quotes are doubled and the field is wrapped in quotes.
    assertEquals("\"a\"\"b\"", DesktopApp.csv("a\"b"));
    // A value starting with a minus sign gets a leading apostrophe, and so does one starting with
    // a newline, so a spreadsheet won't read it as a formula.
    assertEquals("\"'-12.5\"", DesktopApp.csv(-12.5));
    assertEquals("\"'\n=SUM(A1)\"", DesktopApp.csv("\n=SUM(A1)"));
    // money formats with a rupee sign, thousands separator and two decimals.
    assertEquals("\"₹ 1,234.50\"", DesktopApp.csv(DesktopApp.money(1234.5)));
  }

  @Test void barcodeLabelImageAndTsplBytes() throws Exception {
    var item = Repository.object("name", "A4 Premium Paper", "barcode", "200000000042", "sale", 1, "variants", new JSONArray());
    // 60 × 40 mm gives 480 × 320 pixels, which is 8 pixels per millimetre.
    BufferedImage image = PrintUi.label(item, "Shree Stationers", 60, 40);
    assertEquals(480, image.getWidth());
    assertEquals(320, image.getHeight());
    // The last two arguments give the 3 mm gap and the 2 copies seen in "PRINT 1,2".
    byte[] tspl = PrintUi.tspl(image, 60, 40, 3, 2);
    String text = new String(tspl, StandardCharsets.ISO_8859_1);
    // The BITMAP width is in bytes, 480 / 8 = 60, and the height is the 320 pixel rows.
    String header = "SIZE 60 mm,40 mm\r\nGAP 3 mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,0,60,320,0,";
    assertTrue(text.startsWith(header));
    assertTrue(text.endsWith("\r\nPRINT 1,2\r\n"));
    // The payload is 60 bytes × 320 rows; ISO-8859-1 maps each byte to one char, so string and
    // byte lengths match.
    assertEquals(header.length() + 60 * 320 + "\r\nPRINT 1,2\r\n".length(), tspl.length);
    // White pixels are set bits; the top-left corner is white.
    assertEquals((byte) 0xFF, tspl[header.length()]);
    // A width of 50 mm doesn't match the 480-pixel image, so the call must throw.
    assertThrows(Exception.class, () -> PrintUi.tspl(image, 50, 40, 3, 1));
    // A 30 mm label is refused, and so is an item with an empty barcode.
    assertThrows(IllegalArgumentException.class, () -> PrintUi.label(item, "Shop", 30, 40));
    assertThrows(IllegalArgumentException.class, () -> PrintUi.label(new JSONObject(item.toString()).put("barcode", ""), "Shop", 60, 40));
  }
}
