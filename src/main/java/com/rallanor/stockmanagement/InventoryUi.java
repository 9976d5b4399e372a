/*
 * Builds the items-and-stock screen: a header with the status filter and item buttons, then a card
 * with search, category and unit filters, the table and a pager, all added to app.content. Every
 * filter, page-size change, search edit, pager button and sort-order change resets or moves page
 * and calls refresh. refresh rebuilds filtered, sorts it with the table's sort keys, puts one page
 * of it into visible, and installs a row filter that shows just those rows. Throughout, model row
 * i is treated as records.get(i), so the table's rows must stay in records order.
 */
package com.rallanor.stockmanagement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.json.JSONObject;

final class InventoryUi {
    final DesktopApp app;
    final DesktopApp.Table table;
    /**
     * The item rows passed to the table; the mouse listener, the row filter and the sort
     * comparator all map model row indices back into this list.
     */
    final List<JSONObject> records;
    /**
     * Records that pass the current filters, in the current sort order; rebuilt by each refresh
     * and copied whole (all pages) by export.
     */
    final List<JSONObject> filtered = new ArrayList<>();
    /**
     * The current page's records, compared by reference identity so the row filter matches the
     * exact objects held in records.
     */
    final Set<JSONObject> visible = Collections.newSetFromMap(new IdentityHashMap<>());
    final JComboBox<DesktopApp.Choice> categories;
    final JComboBox<DesktopApp.Choice> units;
    /**
     * Index 0 means no status filter; the other entries are compared as strings with
     * app.stock.status(r), so only records whose status equals the chosen text stay.
     */
    final JComboBox<String> status = new JComboBox<>(new String[]{"All stock", "In Stock", "Low Stock", "Out of Stock"});
    final JComboBox<Integer> size = new JComboBox<>(new Integer[]{25, 50, 100});
    final JLabel count = new JLabel(), pageLabel = new JLabel();
    final JButton prev, next, first, last;
    /**
     * Zero-based page; the pager buttons may push it to -1 or Integer.MAX_VALUE, and refresh
     * clamps it into range.
     */
    int page;
    /**
     * Set while refresh runs so that a nested refresh call returns at once.
     */
    boolean updating;

    InventoryUi(DesktopApp app) {
        this.app = app;
        records = this.app.rows("items");
        categories = this.app.combo("categories", 0, true);
        units = this.app.combo("units", 0, true);
        // The first entry from combo is replaced with a Choice of id 0, which refresh reads as no
        // category filter; the listeners are attached later, so these changes do not trigger
        // refresh.
        categories.removeItemAt(0); categories.insertItemAt(new DesktopApp.Choice(0, "All Categories"), 0); categories.setSelectedIndex(0);
        units.removeItemAt(0); units.insertItemAt(new DesktopApp.Choice(0, "All Units"), 0); units.setSelectedIndex(0);
        // values supplies one cell per header, in this order, for each record.
        table = new DesktopApp.Table(records,
                new String[]{"", "#", "Image", "Code", "Item / Variants", "Barcode", "Category", "Unit", "Stock", "Purchase", "Sale", "MRP", "Status", "Actions"},
                this::values);
        table.table.setRowHeight(60);
        // With resizing off the preferred widths below hold and the table scrolls sideways; the
        // resize listener switches this on wide parents.
        table.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per column, index i for column i; the array must not be longer than the header
        // list or getColumn fails.
        int[] widths = {40, 35, 60, 100, 175, 130, 110, 70, 65, 80, 75, 75, 110, 65};
        for (int i = 0; i < widths.length; i++)
            table.table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        table.table.setShowHorizontalLines(true);
        table.table.setGridColor(DesktopTheme.LINE);
        // Image cell renderer
        table.table.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean foc, int row, int col) {
                // The value is replaced by "" so no text is drawn; the cell's value is the Icon
                // built in values.
                JLabel l = (JLabel) super.getTableCellRendererComponent(t, "", sel, foc, row, col);
                l.setIcon((Icon) value);
                l.setHorizontalAlignment(SwingConstants.CENTER);
                return l;
            }
        });
        // The checkbox, image and actions columns are not sortable.
        table.sorter.setSortable(0, false);
        table.sorter.setSortable(2, false);
        table.sorter.setSortable(13, false);
        // Status badge renderer
        table.table.getColumnModel().getColumn(12).setCellRenderer(new BadgeRenderer(true));
        // Category badge renderer
        table.table.getColumnModel().getColumn(6).setCellRenderer(new BadgeRenderer(false));
        // Responsive: on wide screens expand columns to fill, on narrow keep fixed
        table.table.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                int w = table.table.getParent().getWidth();
                // At 1300 pixels or wider, columns stretch to fill; below that the preferred
                // widths stay and the table scrolls.
                table.table.setAutoResizeMode(w >= 1300 ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
            }
        });
        // Row click: checkbox toggle, or open actions on the Actions column or on double-click
        table.table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int r = table.table.rowAtPoint(e.getPoint()), c = table.table.columnAtPoint(e.getPoint());
                // rowAtPoint and columnAtPoint give -1 outside the cells, so such clicks are
                // ignored.
                if (r < 0 || c < 0) return;
                // View indices are converted because sorting and the page filter reorder and hide
                // rows; the model index is what indexes records.
                int mr = table.table.convertRowIndexToModel(r), mc = table.table.convertColumnIndexToModel(c);
                // Toggles the checkbox; a null cell counts as unchecked and becomes true.
                if (mc == 0) table.model.setValueAt(!Boolean.TRUE.equals(table.model.getValueAt(mr, 0)), mr, 0);
                else if (mc == 13) app.stock.actions(records.get(mr));
                else if (e.getClickCount() == 2) app.stock.actions(records.get(mr));
            }
        });
        // Detach the table's built-in search filtering and its header
        for (javax.swing.event.DocumentListener l : ((javax.swing.text.AbstractDocument)table.search.getDocument()).getDocumentListeners())
            if (l.getClass().getEnclosingClass() == DesktopApp.Table.class) ((javax.swing.text.AbstractDocument)table.search.getDocument()).removeDocumentListener(l);
        // Removes whatever the table placed in its north slot; the search field is shown in this
        // screen's toolbar instead.
        table.remove(((BorderLayout) table.getLayout()).getLayoutComponent("North"));
        table.search.putClientProperty("JTextField.placeholderText", "Search item name, code, barcode, category…");

        JPanel header = new JPanel(new BorderLayout(8, 8));
        JPanel titles = new JPanel(new GridLayout(2, 1, 0, 6));
        JLabel title = new JLabel("Items & Stock", new NavIcon("Items", 32), SwingConstants.LEFT);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 30f));
        titles.add(title);
        JLabel sub = new JLabel("Manage your products, variants, barcode, pricing and stock");
        sub.setForeground(DesktopTheme.MUTED);
        titles.add(sub);
        header.add(titles);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.add(status);
        // item(null) opens a new item, while Edit passes the table's selected record.
        actions.add(ModernDashboard.action("+  Add Item", DesktopTheme.BLUE, () -> this.app.stock.item(null)));
        actions.add(DesktopApp.button("Edit", () -> this.app.stock.item(table.selected())));
        actions.add(DesktopApp.button("Actions", () -> this.app.stock.actions(table.selected())));
        actions.add(DesktopApp.button("CSV", this::export));
        header.add(actions, BorderLayout.EAST);
        this.app.content.add(header, BorderLayout.NORTH);

        JPanel panel = ModernDashboard.card(Color.WHITE);
        JPanel toolbar = new JPanel(new BorderLayout(12, 8));
        toolbar.setOpaque(false);
        toolbar.add(table.search);
        JPanel filters = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        filters.setOpaque(false);
        filters.add(categories); filters.add(units);
        // Each reset fires its own listener and refreshes; the last refresh then runs on the fully
        // cleared state.
        filters.add(DesktopApp.button("Clear", () -> { table.search.setText(""); categories.setSelectedIndex(0); units.setSelectedIndex(0); status.setSelectedIndex(0); page = 0; refresh(); }));
        toolbar.add(filters, BorderLayout.EAST);
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(table);
        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        footer.add(count);
        JPanel pager = new JPanel(new FlowLayout(FlowLayout.RIGHT)); pager.setOpaque(false);
        // Selected before the listeners exist, so the default of 50 per page does not refresh yet.
        size.setSelectedItem(50);
        pager.add(size); pager.add(new JLabel("per page"));
        first = DesktopApp.button("«", () -> { page = 0; refresh(); });
        prev = DesktopApp.button("‹", () -> { page--; refresh(); });
        next = DesktopApp.button("›", () -> { page++; refresh(); });
        // Integer.MAX_VALUE is clamped by refresh to the last page: 120 items at 50 per page gives
        // 3 pages, so page becomes 2.
        last = DesktopApp.button("»", () -> { page = Integer.MAX_VALUE; refresh(); });
        for (JComponent c : new JComponent[]{first, prev, pageLabel, next, last}) pager.add(c);
        footer.add(pager, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
        this.app.content.add(panel);

        for (JComboBox<?> box : new JComboBox<?>[]{categories, units, status, size})
            box.addActionListener(e -> { page = 0; refresh(); });
        this.table.search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            void changed() { page = 0; refresh(); }
        });
        // Only sort-order changes refresh; the SORTED events the sorter fires when refresh sets a
        // new row filter are ignored, so refresh does not feed itself.
        this.table.sorter.addRowSorterListener(e -> { if (e.getType() == javax.swing.event.RowSorterEvent.Type.SORT_ORDER_CHANGED) { page = 0; refresh(); } });
        // Hands the status combo to app.stock so code there can reach this filter.
        this.app.stock.dashboardFilter = status;
        // Fills the first page once the controls exist.
        refresh();
    }

    /**
     * Returns the 14 cells for one record in header order, used by the table for every row.
     */
    Object[] values(JSONObject r) {
        Object thumb = new NavIcon("Items", 30);
        try {
            // A missing, undecodable or unreadable image raises or yields null, and the
            // placeholder icon stays.
            byte[] bytes = java.util.Base64.getDecoder().decode(r.optString("image"));
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            if (img != null) {
                // Fits the image in 42 by 42 keeping its shape: 200 by 100 gives scale 0.21 and 42
                // by 21.
                double scale = Math.min(42.0 / img.getWidth(), 42.0 / img.getHeight());
                // Math.max keeps each side at least 1 pixel, e.g. a 1000 by 10 image would
                // otherwise get height 0.
                java.awt.Image scaled = img.getScaledInstance(Math.max(1, (int)(img.getWidth()*scale)), Math.max(1, (int)(img.getHeight()*scale)), java.awt.Image.SCALE_SMOOTH);
                thumb = new javax.swing.ImageIcon(scaled);
            }
        } catch (Exception ignored) {}
        // MRP falls back to the sale price when the record has none.
        return new Object[]{false, r.optInt("id"), thumb, r.optString("code"), Variants.displayName(r), ItemBarcodes.value(r),
                app.lookup("categories", r.optInt("category")), app.lookup("units", r.optInt("unit")), r.optDouble("stock"),
                r.optDouble("purchase"), r.optDouble("sale"), r.optDouble("mrp", r.optDouble("sale")),
                app.stock.status(r), "···"};
    }

    void refresh() {
        if (updating) return;
        updating = true;
        try {
            filtered.clear();
            // Lower-cased with Locale.ROOT for a case-insensitive contains; an empty search
            // matches every record.
            String search = table.search.getText().toLowerCase(Locale.ROOT);
            for (JSONObject r : records) {
                // A combo id of 0 means that filter is off.
                if ((DesktopApp.id(categories) != 0 && r.optInt("category") != DesktopApp.id(categories)) ||
                    (DesktopApp.id(units) != 0 && r.optInt("unit") != DesktopApp.id(units))) continue;
                if (status.getSelectedIndex() != 0 && !app.stock.status(r).equals(status.getSelectedItem())) continue;
                // Fields are joined with spaces, so one query can span them: "abc widget" matches
                // code ABC followed by name Widget.
                String haystack = (r.optString("code") + " " + Variants.displayName(r) + " " + ItemBarcodes.value(r) + " " +
                        app.lookup("categories", r.optInt("category")) + " " + app.lookup("units", r.optInt("unit"))).toLowerCase(Locale.ROOT);
                if (haystack.contains(search)) filtered.add(r);
            }
            // Apply current table sort to filtered list
            filtered.sort((a, b) -> {
                for (RowSorter.SortKey key : table.sorter.getSortKeys()) {
                    Object va = table.model.getValueAt(records.indexOf(a), key.getColumn());
                    Object vb = table.model.getValueAt(records.indexOf(b), key.getColumn());
                    int cmp = (va instanceof Number && vb instanceof Number) ? Double.compare(((Number)va).doubleValue(), ((Number)vb).doubleValue()) : String.valueOf(va).compareToIgnoreCase(String.valueOf(vb));
                    // The first key that differs decides, negated for descending; with no keys
                    // every pair is equal and the stable sort keeps records order.
                    if (cmp != 0) return key.getSortOrder() == SortOrder.DESCENDING ? -cmp : cmp;
                }
                return 0;
            });
            int per = (Integer) size.getSelectedItem();
            // Ceiling division: 101 items at 50 per page gives 3 pages; no items still gives 1
            // page.
            int pages = Math.max(1, (filtered.size() + per - 1) / per);
            page = Math.max(0, Math.min(page, pages - 1));
            // On the third page of 101 items, from is 100 and to is 101.
            int from = page * per, to = Math.min(from + per, filtered.size());
            visible.clear(); visible.addAll(filtered.subList(from, to));
            // The entry identifier is the model row index, so the filter keeps a row only if its
            // record is on the current page.
            table.sorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() { public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> e) { return visible.contains(records.get(e.getIdentifier())); }});
            // E.g. "Showing 101 to 101 of 101 items"; with no matches it reads "Showing 0 to 0 of
            // 0 items".
            count.setText("Showing " + (filtered.isEmpty() ? 0 : from + 1) + " to " + to + " of " + filtered.size() + " items");
            pageLabel.setText((page + 1) + " / " + pages);
            // The first and previous buttons are off on the first page, next and last on the final
            // one.
            first.setEnabled(page > 0); prev.setEnabled(page > 0); next.setEnabled(page < pages - 1); last.setEnabled(page < pages - 1);
        } finally { updating = false; }
    }

    /**
     * Exports all filtered records, not just the shown page, in refresh's sort order and without
     * the image, checkbox and actions columns.
     */
    void export() throws Exception {
        DesktopApp.Table export = new DesktopApp.Table(new ArrayList<>(filtered), new String[]{"Code", "Item / Variants", "Barcode", "Category", "Unit", "Stock", "Purchase", "Sale", "MRP", "Status"},
            r -> new Object[]{r.optString("code"), Variants.displayName(r), ItemBarcodes.value(r), app.lookup("categories", r.optInt("category")),
                app.lookup("units", r.optInt("unit")), r.optDouble("stock"), r.optDouble("purchase"), r.optDouble("sale"), r.optDouble("mrp"), app.stock.status(r)});
        app.exportTable(export, "inventory");
    }
}
