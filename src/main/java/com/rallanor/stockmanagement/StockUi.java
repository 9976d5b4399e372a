/*
 * Builds the Swing screens and dialogs of the stock module: item editing with photo and variant
 * combinations, directory entries, variant definitions, stock transactions, movement lists,
 * histories, business details and reports. Each screen reads fresh rows through app.rows or
 * app.repo when it is built, and each dialog's save action writes back through repository helpers.
 * Save actions validate input and throw exceptions whose messages are meant for the user. Adding
 * an item with variants takes two dialogs in sequence: the item form, then a per-combination form
 * opened from inside the item form's save action.
 */
package com.rallanor.stockmanagement;

import java.awt.BorderLayout;
import java.awt.Image;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no data of its own besides the app and an optional filter combo, so every screen shows the
 * repository as it is when opened.
 */
final class StockUi {
    final DesktopApp app;
    /**
     * Stays null until assigned elsewhere; applyDashboardFilter checks for null, so calls made
     * before that are ignored.
     */
    JComboBox<String> dashboardFilter;

    StockUi(DesktopApp app) {
        this.app = app;
    }

    /**
     * Stock cost value as the sum of stock times purchase price; for example, items with 5 × 20
     * and 3 × 10 give 130.
     */
    double value() {
        return app.rows("items").stream().mapToDouble(i -> i.optDouble("stock") * i.optDouble("purchase"))
                .sum();
    }

    /**
     * An item without its own threshold is judged against a default threshold of 10.
     */
    String status(JSONObject item) {
        return StockRules.status(item.optDouble("stock"), item.optDouble("threshold", 10));
    }

    void applyDashboardFilter(String choice) {
        if (dashboardFilter != null)
            dashboardFilter.setSelectedItem(choice);
    }

    void dashboard() {
        ModernDashboard.show(app);
    }

    void items() {
        new InventoryUi(app);
    }

    /**
     * The switch matches the exact label text returned by the dialog, so the choices array and the
     * case arms must be kept identical; cancelling returns null and does nothing.
     */
    void actions(JSONObject item) {
        String[] choices = { "Edit item", "Record purchase", "Record sale", "Adjust stock", "Material history",
                "Barcode labels" };
        // The item's display name is used as the dialog's message text.
        String selected = (String) JOptionPane.showInputDialog(
                app.frame,
                Variants.displayName(item),
                "Item actions",
                JOptionPane.PLAIN_MESSAGE,
                null,
                choices,
                choices[0]);
        if (selected == null)
            return;
        switch (selected) {
            case "Edit item" -> item(item);
            case "Record purchase" -> transact("Purchase", item);
            case "Record sale" -> transact("Sales", item);
            case "Adjust stock" -> transact("Adjustment", item);
            case "Material history" -> materialHistory(item);
            case "Barcode labels" -> PrintUi.labels(app, item);
        }
    }

    /**
     * A blank field counts as 0; any other text goes to StockRules.decimal, which gets the label
     * for its error message.
     */
    static double number(JTextField field, String label) {
        return StockRules.decimal(field.getText().isBlank() ? "0" : field.getText(), label);
    }

    void item(JSONObject existing) {
        // For a new item, an empty object is used so that every field takes its default below.
        JSONObject item = existing == null ? new JSONObject() : existing;
        DesktopApp.Form form = new DesktopApp.Form();
        Map<String, JTextField> fields = new LinkedHashMap<>();
        for (String name : new String[] { "name", "code", "barcode", "mrp", "purchase", "sale", "stock", "threshold",
                "description" }) {
            // Price and stock fields default to "0", threshold to "10" and the rest to empty text.
            String value = item.optString(name,
                    Set.of("mrp", "purchase", "sale", "stock").contains(name) ? "0"
                            : name.equals("threshold") ? "10" : "");
            // A barcode is generated only when the item has none, using the current item list; a
            // new item's code is always replaced by the suggested one.
            if (name.equals("barcode") && value.isEmpty())
                value = ItemBarcodes.generate(app.repo.list("items"));
            if (name.equals("code") && existing == null)
                value = CatalogDefaults.suggest(app.repo.list("items"));
            JTextField field = form.text(switch (name) {
                case "name" -> "Item name *";
                case "code" -> "Item code";
                case "barcode" -> "Barcode";
                case "size" -> "Size";
                case "mrp" -> "MRP (₹)";
                case "purchase" -> "Purchase price (₹)";
                case "sale" -> "Selling price (₹)";
                case "stock" -> "Opening stock";
                case "threshold" -> "Low-stock threshold";
                default -> "Description";
            }, value);
            fields.put(name, field);
            // Stock of an existing item is shown but locked, and the save step writes 0 instead of
            // reading it, so existing stock changes only through transactions.
            if (name.equals("stock") && existing != null) {
                field.setEnabled(false);
            }
        }
        JComboBox<DesktopApp.Choice> category = app.combo("categories", item.optInt("category"), true);
        JComboBox<DesktopApp.Choice> unit = app.combo("units", item.optInt("unit"), false);
        form.field("Brand / category", category);
        form.field("Unit", unit);
        // A one-element array lets the photo button's lambda replace the Base64 value; the
        // supplier registered on form.state reads the current value.
        String[] image = { item.optString("image") };
        JLabel imagePreview = new JLabel();
        setImage(imagePreview, image[0]);
        form.field("Photo", imagePreview);
        form.add(DesktopApp.button("Choose photo", () -> {
            var file = app.choose(false, "item.jpg");
            if (file == null)
                return;
            // The limit is 20 MB, that is 20 × 1024 × 1024 bytes.
            if (java.nio.file.Files.size(file) > 20_971_520)
                throw new Exception("Choose an image smaller than 20 MB.");
            // ImageIO.read returns null when no installed reader recognises the file, which is
            // reported as an unsupported image.
            var original = javax.imageio.ImageIO.read(file.toFile());
            if (original == null)
                throw new Exception("Choose a supported JPEG or PNG image.");
            // Scales so the longer side is at most 800 px and never enlarges: 1600×1200 gets scale
            // 0.5 and becomes 800×600, while 400×300 keeps scale 1.0.
            double scale = Math.min(1.0, 800.0 / Math.max(original.getWidth(), original.getHeight()));
            var resized = new java.awt.image.BufferedImage(
                    (int) (original.getWidth() * scale),
                    (int) (original.getHeight() * scale),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            // The RGB target has no alpha, so it is filled white first; transparent PNG areas then
            // come out white instead of black in the stored JPEG.
            var graphics = resized.createGraphics();
            graphics.setColor(java.awt.Color.WHITE);
            graphics.fillRect(0, 0, resized.getWidth(), resized.getHeight());
            graphics.drawImage(original, 0, 0, resized.getWidth(), resized.getHeight(), null);
            graphics.dispose();
            var output = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(resized, "jpg", output);
            image[0] = Base64.getEncoder().encodeToString(output.toByteArray());
            setImage(imagePreview, image[0]);
        }));
        form.state.add(() -> image[0]);
        VariantPicker picker = new VariantPicker(app.rows("variants"), item, existing != null);
        form.addText("Variants (optional): enable a variant to choose its values.");
        form.add(picker);
        form.state.add(picker::snapshot);
        form.addText("Ctrl+click to select multiple values for new combinations. Each combination gets independent opening stock and barcode in the next dialog.");
        JCheckBox printLabels = form.check("Print labels after saving", false);
        // Save action: validates, builds a copy of the item, then either saves one item or hands
        // off to the combination dialog.
        form.dialog(app, existing == null ? "Add item" : "Edit item", () -> {
            String name = fields.get("name").getText().trim();
            // The name must be 1 to 100 characters after trimming.
            if (name.isEmpty() || name.length() > 100)
                throw new Exception("Item name is required (maximum 100 characters).");
            // An id of 0 means no unit is selected, which is the case when no units exist yet.
            if (DesktopApp.id(unit) == 0)
                throw new Exception("Add a unit first.");
            // Copying through toString keeps keys that are not on the form and leaves the
            // passed-in object untouched if saving fails.
            JSONObject saved = new JSONObject(item.toString());
            // Every field is first stored as text; the four numeric fields are then replaced by
            // parsed numbers, while name, code, barcode and description stay strings.
            for (var entry : fields.entrySet())
                saved.put(entry.getKey(), entry.getValue().getText().trim());
            for (String numericField : new String[] { "mrp", "purchase", "sale", "threshold" })
                saved.put(numericField, number(fields.get(numericField), numericField));
            saved.put("stock", existing == null ? number(fields.get("stock"), "Stock") : 0);
            saved.put("id", item.optInt("id"));
            saved.put("category", DesktopApp.id(category));
            saved.put("unit", DesktopApp.id(unit));
            saved.put("image", image[0]);
            JSONArray selectedVariants = picker.selection();
            saved.put("variants", selectedVariants);
            // A new item with variants is not saved itself; combinations saves one item per
            // combination instead. Otherwise a single item is saved: it keeps its existing variant
            // group, gets a fresh UUID group when variants are chosen for the first time, or an
            // empty group when it has none.
            if (existing == null && selectedVariants.length() != 0) {
                combinations(saved, printLabels.isSelected());
            } else {
                if (selectedVariants.length() > 0)
                    saved.put("variant_group", item.optString("variant_group").isEmpty() ? UUID.randomUUID().toString() : item.optString("variant_group"));
                else
                    saved.put("variant_group", "");
                app.repo.saveItem(saved);
                if (printLabels.isSelected())
                    PrintUi.labels(app, saved);
            }
        });
    }

    /**
     * Expands the chosen variant values into every combination, prepares one item per combination
     * under a shared new group UUID, and opens a second dialog for each combination's stock,
     * prices and barcode. If that dialog closes without its save action finishing, saved[0] stays
     * false and the exception makes the calling item save fail too.
     */
    void combinations(JSONObject template, boolean printLabels) throws Exception {
        List<JSONArray> all = Variants.combinations(template.getJSONArray("variants"));
        String group = UUID.randomUUID().toString();
        DesktopApp.Form combinationForm = new DesktopApp.Form();
        List<JSONObject> items = new ArrayList<>();
        List<Map<String, JTextField>> fieldSets = new ArrayList<>();
        // A copy of the item list that grows with one placeholder row (id -1) per generated
        // barcode, so each generate call is given the barcodes already handed out in this loop.
        JSONArray uniquenessRows = new JSONArray(app.repo.list("items").toString());
        for (JSONArray combination : all) {
            JSONObject prepared = new JSONObject(template.toString());
            prepared.put("variants", combination);
            prepared.put("variant_group", group);
            // items.size() is the number prepared so far, so code ABC with three combinations
            // gives ABC-1, ABC-2 and ABC-3; an empty code stays empty.
            if (!prepared.optString("code").isEmpty())
                prepared.put("code", prepared.optString("code") + "-" + (items.size() + 1));
            String barcode = ItemBarcodes.generate(uniquenessRows);
            uniquenessRows.put(Repository.object("id", -1, "barcode", barcode));
            combinationForm.addText(Variants.summary(prepared));
            Map<String, JTextField> combinationFields = new LinkedHashMap<>();
            // Stock starts at 0 for each combination rather than the template's opening stock;
            // prices start from the template and the barcode from the generated one.
            for (String field : new String[] { "stock", "purchase", "sale", "mrp", "barcode" })
                combinationFields.put(field, combinationForm.text(field,
                        field.equals("stock") ? "0" : field.equals("barcode") ? barcode : prepared.optString(field)));
            items.add(prepared);
            fieldSets.add(combinationFields);
        }
        boolean[] saved = { false };
        combinationForm.dialog(app, "Prepare " + all.size() + " combinations", () -> {
            JSONArray finalItems = new JSONArray();
            // items and fieldSets were appended together, so the same index pairs an item with its
            // fields.
            for (int index = 0; index < items.size(); index++) {
                JSONObject item = items.get(index);
                for (var entry : fieldSets.get(index).entrySet())
                    item.put(entry.getKey(), entry.getKey().equals("barcode") ? entry.getValue().getText()
                            : number(entry.getValue(), entry.getKey()));
                finalItems.put(item);
            }
            // All combinations are saved in one saveItems call; labels are then printed only for
            // the first item.
            app.repo.saveItems(finalItems);
            saved[0] = true;
            if (printLabels)
                PrintUi.labels(app, finalItems.getJSONObject(0));
        });
        if (!saved[0])
            throw new Exception("Combinations were not saved. Your item form is still open.");
    }

    /**
     * Shows a 100×100 preview of a Base64 image. Any failure in decoding, reading or scaling is
     * caught and the label then shows the "No photo" text.
     */
    static void setImage(JLabel label, String encoded) {
        try {
            var bytes = Base64.getDecoder().decode(encoded);
            var image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            // The preview is stretched to 100×100 whatever the image's aspect ratio.
            label.setIcon(new ImageIcon(image.getScaledInstance(100, 100, Image.SCALE_SMOOTH)));
            label.setText(null);
        } catch (Exception ignored) {
            label.setText("No photo");
        }
    }

    /**
     * Lists one directory kind; Add, Edit, double-click and History all use the same kind string
     * to pick the fields and the history source.
     */
    void directory(String kind) {
        DesktopApp.Table table = new DesktopApp.Table(app.rows(kind),
                new String[] { "Name", "Contact", "Address", "GST", "Unit type" },
                o -> new Object[] { o.optString("name"), o.optString("contact"), o.optString("address"),
                        o.optString("gst"), o.optString("unit_type") });
        app.heading(app.page, DesktopApp.button("Add", () -> directoryForm(kind, null)),
                DesktopApp.button("Edit", () -> directoryForm(kind, table.selected())),
                DesktopApp.button("History", () -> partyHistory(kind, table.selected())));
        table.open(item -> directoryForm(kind, item));
        app.content.add(table);
    }

    void directoryForm(String kind, JSONObject item) {
        JSONObject current = item == null ? new JSONObject() : item;
        DesktopApp.Form form = new DesktopApp.Form();
        Map<String, JTextField> fields = new LinkedHashMap<>();
        // Units and categories have only a name; other kinds also have contact, address and GST
        // fields.
        for (String name : kind.equals("units") || kind.equals("categories") ? new String[] { "name" }
                : new String[] { "name", "contact", "address", "gst" })
            fields.put(name, form.text(name, current.optString(name)));
        // The unit-type selector exists only for units and starts at the stored type, or "unit"
        // when none is set.
        JComboBox<String> unitType = kind.equals("units") ? form.select("Unit type",
                current.optString("unit_type", "unit"), "unit", "weight", "length", "volume", "currency") : null;
        form.dialog(app, "Edit " + kind, () -> {
            String name = fields.get("name").getText().trim();
            // Unit names are limited to 20 characters and all other names to 100.
            int maximumLength = kind.equals("units") ? 20 : 100;
            if (name.isEmpty() || name.length() > maximumLength)
                throw new Exception("Name must contain 1–" + maximumLength + " characters.");
            // optInt gives id 0 for a new entry; the kind is stored with the row so
            // FeatureRepository.directory knows where it belongs.
            JSONObject saved = Repository.object("id", current.optInt("id"), "kind", kind);
            for (var entry : fields.entrySet())
                saved.put(entry.getKey(), entry.getValue().getText().trim());
            if (unitType != null)
                saved.put("unit_type", unitType.getSelectedItem());
            FeatureRepository.directory(app.repo, saved);
        });
    }

    void variants() {
        DesktopApp.Table table = new DesktopApp.Table(app.rows("variants"), new String[] { "Name", "Values" },
                o -> new Object[] { o.optString("name"), Variants.valueNames(o.optJSONArray("values")) });
        app.heading("Variants",
                DesktopApp.button("Add", () -> variant(null)),
                DesktopApp.button("Edit", () -> variant(table.selected())));
        table.open(this::variant);
        app.content.add(table);
    }

    /**
     * Edits a variant attribute and its values. Existing values keep their ids, and a value
     * cleared to blank is simply left out of the list passed to Variants.save.
     */
    void variant(JSONObject existing) {
        JSONObject item = existing == null ? new JSONObject() : existing;
        DesktopApp.Form form = new DesktopApp.Form();
        JTextField name = form.text("Attribute name", item.optString("name"));
        JSONArray values = item.optJSONArray("values");
        Map<Integer, JTextField> fields = new LinkedHashMap<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            fields.put(value.getInt("id"),
                    form.text("Value " + value.getInt("id") + " (blank removes)", value.getString("name")));
        }
        JTextField newValues = form.text("New values (comma-separated)", "");
        form.dialog(app, "Variant definition", () -> {
            JSONArray allValues = new JSONArray();
            for (var entry : fields.entrySet())
                if (!entry.getValue().getText().isBlank())
                    allValues.put(Repository.object("id", entry.getKey(), "name", entry.getValue().getText()));
            // New values get id 0 so they are created on save
            for (String value : newValues.getText().split(","))
                if (!value.isBlank())
                    allValues.put(Repository.object("id", 0, "name", value));
            Variants.save(app.repo,
                    Repository.object("id", item.optInt("id"), "name", name.getText(), "values", allValues));
        });
    }

    /**
     * One dialog serves Purchase, Sales and Adjustment. The type picks the quantity label, the
     * party list (suppliers for Purchase, customers otherwise) and the price that fills the rate
     * (sale for Sales, purchase otherwise).
     */
    void transact(String type, JSONObject selectedItem) {
        DesktopApp.Form form = new DesktopApp.Form();
        JComboBox<DesktopApp.Choice> item = app.combo("items", selectedItem == null ? 0 : selectedItem.optInt("id"), false);
        form.field("Item", item);
        JTextField quantity = form.text(type.equals("Adjustment") ? "Counted stock" : "Quantity", "0");
        JTextField rate = form.text("Rate", selectedItem == null ? "0"
                : selectedItem.optString(type.equals("Sales") ? "sale" : "purchase", "0"));
        JComboBox<DesktopApp.Choice> party = app.combo(type.equals("Purchase") ? "suppliers" : "customers", 0, false);
        // Adjustments hide the party selector and disable the rate, because the rate is sent as 0
        // and the quantity is the counted stock.
        if (!type.equals("Adjustment"))
            form.field(type.equals("Purchase") ? "Supplier" : "Customer", party);
        else
            rate.setEnabled(false);
        // Refills the rate from the newly chosen item's price, except for adjustments.
        item.addActionListener(e -> {
            JSONObject selected = FeatureRepository.find(app.repo.list("items"), DesktopApp.id(item));
            if (selected != null && !type.equals("Adjustment"))
                rate.setText(selected.optString(type.equals("Sales") ? "sale" : "purchase", "0"));
        });
        // The listener is added after the combo has picked its first item, so when no item was
        // passed in, that item's rate is filled here.
        if (selectedItem == null && DesktopApp.id(item) > 0)
            rate.setText(FeatureRepository.find(app.repo.list("items"), DesktopApp.id(item))
                    .optString(type.equals("Sales") ? "sale" : "purchase", "0"));
        JTextField note = form.text("Reason / note", "");
        form.dialog(app, type, () -> {
            // An id of 0 means nothing is selected; adjustments skip the party check but need a
            // reason.
            if (DesktopApp.id(item) == 0)
                throw new Exception("Add an item first.");
            if (!type.equals("Adjustment") && DesktopApp.id(party) == 0)
                throw new Exception("Choose a supplier/customer first.");
            if (type.equals("Adjustment") && note.getText().isBlank())
                throw new Exception("Enter an adjustment reason.");
            // Every submission gets a new UUID as its request_id.
            app.repo.transact(Repository.object("type", type,
                    "item_id", DesktopApp.id(item),
                    "quantity", number(quantity, "Quantity"),
                    "rate", type.equals("Adjustment") ? 0.0 : number(rate, "Rate"),
                    "party_id", DesktopApp.id(party), "note", note.getText(),
                    "request_id", UUID.randomUUID().toString()));
        });
    }

    /**
     * Shared by the movements screen and reports; the Value column shows each row's stored total.
     */
    DesktopApp.Table movements(List<JSONObject> rows) {
        return new DesktopApp.Table(rows, new String[] { "Date", "Type", "Item", "Quantity", "Value", "Note" },
                r -> new Object[] { r.optString("date"), r.optString("type"), r.optString("name"),
                        r.optDouble("quantity"), r.optDouble("total"), r.optString("note") });
    }

    void transactions() {
        DesktopApp.Table table = movements(app.rows("transactions"));
        JComboBox<String> kind = new JComboBox<>(new String[] { "All types", "Purchase", "Sales", "Adjustment" });
        kind.addActionListener(
                e -> {
                    // Index 0 shows all rows; other choices must equal the stored type text
                    // exactly, so these labels must match the strings transact writes.
                    table.extra = row -> kind.getSelectedIndex() == 0
                            || row.optString("type").equals(kind.getSelectedItem());
                    table.filter();
                });
        app.heading("Stock movements", kind, DesktopApp.button("Purchase", () -> transact("Purchase", null)),
                DesktopApp.button("Sale", () -> transact("Sales", null)),
                DesktopApp.button("Adjust", () -> transact("Adjustment", null)),
                DesktopApp.button("CSV", () -> app.exportTable(table, "transactions")));
        app.content.add(table);
    }

    /**
     * Rebuilds a running balance from the current stock: it subtracts the sum of all recorded
     * quantities to get the starting balance, then adds each movement in date order. Stock 12 with
     * quantities 10 and 2 starts at 0, then shows 10 and 12. Dates are compared as strings, which
     * keeps chronological order for ISO-style dates.
     */
    void materialHistory(JSONObject item) {
        List<JSONObject> history = app.rows("transactions").stream()
                .filter(r -> r.optInt("item_id") == item.optInt("id"))
                .sorted(Comparator.comparing(r -> r.optString("date"))).toList();
        double running = item.optDouble("stock")
                - history.stream().mapToDouble(r -> r.optDouble("quantity")).sum();
        StringBuilder text = new StringBuilder(Variants.displayName(item) + "\n"
                + "Balance before history: " + running + "\n");
        for (JSONObject row : history) {
            running = InvoiceMath.round(running + row.optDouble("quantity"));
            text.append(row.optString("date") + "   " + row.optString("type") + "   " + row.optDouble("quantity")
                    + "   Balance: " + running + "\n");
        }
        showText("Material history", text.toString());
    }

    /**
     * Totals what a customer or supplier was billed and paid, and lists the matching documents.
     * Customers use invoices and total_amount; suppliers use purchases and total_value, plus their
     * purchase line items. Billed 500 with 200 paid shows a balance of 300.
     */
    void partyHistory(String kind, JSONObject party) {
        if (!Set.of("customers", "suppliers").contains(kind)) {
            app.message("History is available for customers and suppliers.");
            return;
        }
        boolean customer = kind.equals("customers");
        int id = party.optInt("id");
        double billed = 0, paid = 0;
        StringBuilder text = new StringBuilder();
        for (JSONObject invoice : app.rows(customer ? "invoices" : "purchases")) {
            if (invoice.optInt(customer ? "customer_id" : "supplier_id") == id) {
                billed += invoice.optDouble(customer ? "total_amount" : "total_value");
                text.append(invoice.optString("date") + "  #"
                        + invoice.optInt(customer ? "id" : "purchase_id") + "  "
                        + DesktopApp.money(invoice.optDouble(customer ? "total_amount" : "total_value")) + "\n");
            }
        }
        for (JSONObject payment : app.rows("payments")) {
            // Payments match on both the reference type and the id, so a customer and a supplier
            // with the same id are kept apart.
            if (payment.optString("reference_type").equals(customer ? "customer" : "supplier")
                    && payment.optInt("reference_id") == id) {
                paid += payment.optDouble("amount");
                text.append("Payment " + payment.optString("date") + "  "
                        + DesktopApp.money(payment.optDouble("amount")) + "  "
                        + payment.optString("payment_method") + "\n");
            }
        }
        if (!customer)
            for (JSONObject purchase : app.rows("purchase_history"))
                if (purchase.optInt("supplier_id") == id)
                    text.append(purchase.optString("name") + "  " + purchase.optDouble("quantity") + " × "
                            + purchase.optDouble("rate") + "\n");
        showText("History · " + party.optString("name"), "Billed: " + DesktopApp.money(billed) + "\nPaid: "
                + DesktopApp.money(paid) + "\nBalance: " + DesktopApp.money(billed - paid) + "\n\n" + text);
    }

    /**
     * Shows text in a read-only, scrollable area; the caret is set to 0 so the view starts at the
     * top.
     */
    void showText(String title, String body) {
        JTextArea area = new JTextArea(body, 24, 75);
        area.setEditable(false);
        area.setCaretPosition(0);
        JOptionPane.showMessageDialog(app.frame, new DesktopScrollPane(area), title,
                JOptionPane.PLAIN_MESSAGE);
    }

    void business() {
        app.heading("Business details");
        JSONObject store = app.repo.data.getJSONObject("store");
        DesktopApp.Form form = new DesktopApp.Form();
        Map<String, JTextField> fields = new LinkedHashMap<>();
        for (String key : new String[] { "store_name", "gst_number", "contact", "address", "email" })
            fields.put(key, form.text(key, store.optString(key)));
        // The snapshot taken right after the form is built is the baseline; app.unsaved reports a
        // change whenever the current snapshot differs from it.
        String baseline = form.snapshot();
        app.unsaved = () -> !baseline.equals(form.snapshot());
        form.add(DesktopApp.button("Save business details", () -> {
            if (fields.get("store_name").getText().isBlank())
                throw new Exception("Business name is required.");
            // A full copy of the data lets a failed persist be undone: the in-memory data is
            // restored and the exception is passed on.
            var backup = new JSONObject(app.repo.data.toString());
            try {
                // Works on a copy of the stored business object so that keys not shown on the form
                // are kept.
                var updated = new JSONObject(store.toString());
                for (var entry : fields.entrySet())
                    updated.put(entry.getKey(), entry.getValue().getText());
                app.repo.data.put("store", updated);
                app.repo.persist();
                // Clearing the unsaved check before calling show lets the page reload without
                // counting as unsaved work.
                app.unsaved = () -> false;
                app.message("Business details saved.");
                app.show("Business");
            } catch (Exception storageFailure) {
                app.repo.data = backup;
                throw storageFailure;
            }
        }));
        app.content.add(form.panel);
    }

    /**
     * Rebuilds the report body whenever the period changes and once at start-up. Only transactions
     * are filtered by period; the stock value, item count and chart always use all current items.
     */
    void reports() {
        JComboBox<String> period = new JComboBox<>(new String[] { "All time", "Today", "Last 7 days", "Last 30 days",
                "Last 90 days" });
        JPanel body = new JPanel(new BorderLayout(12, 12));
        app.heading("Reports", period);
        Runnable update = () -> {
            // Indexes follow the period choices; 0 means no date filter.
            int[] days = { 0, 1, 7, 30, 90 };
            List<JSONObject> rows = app.rows("transactions").stream().filter(row -> {
                if (days[period.getSelectedIndex()] == 0)
                    return true;
                try {
                    // Uses the first 10 characters of the date as an ISO date. With N days, the
                    // window runs from today minus N−1 up to today inclusive, so "Last 7 days" on
                    // the 10th covers the 4th to the 10th and "Today" covers only today.
                    var date = LocalDate.parse(row.getString("date").substring(0, 10));
                    return !date.isBefore(LocalDate.now().minusDays(days[period.getSelectedIndex()] - 1))
                            && !date.isAfter(LocalDate.now());
                } catch (Exception invalid) {
                    // A missing or unparsable date excludes the row from every period except "All
                    // time".
                    return false;
                }
            }).toList();
            // Only Purchase and Sales totals are added up; adjustments appear in the table but not
            // in these sums.
            double purchases = 0, sales = 0;
            for (JSONObject row : rows) {
                if (row.optString("type").equals("Purchase"))
                    purchases += row.optDouble("total");
                if (row.optString("type").equals("Sales"))
                    sales += row.optDouble("total");
            }
            // The old contents are removed before the new ones are added; revalidate and repaint
            // are needed so Swing lays out and draws the new children.
            body.removeAll();
            DesktopApp.Form form = new DesktopApp.Form();
            form.addText("Purchases: " + DesktopApp.money(purchases) + "     " + "Sales (before tax/charges): "
                    + DesktopApp.money(sales) + "\n" + "Current stock cost value: " + DesktopApp.money(value())
                    + "     Items: " + app.rows("items").size());
            form.add(new StockChart(app.rows("items")));
            DesktopApp.Table table = movements(rows);
            form.add(DesktopApp.button("Export filtered transactions", () -> app.exportTable(table, "transactions")));
            body.add(form.panel, BorderLayout.NORTH);
            body.add(table);
            body.revalidate();
            body.repaint();
        };
        period.addActionListener(e -> update.run());
        // Fills the body once so the screen is not empty before the period is first changed.
        update.run();
        app.content.add(body);
    }
}
