/*
 * Builds the dashboard view inside the app's content panel: a header with a title and two
 * quick-action buttons goes to NORTH, and a main panel with four statistic cards above a
 * recent-activity table goes to the centre. card() paints the rounded backgrounds and action()
 * styles the coloured buttons. Card values and table rows are read from app.rows and app.stock
 * once, when show runs, so they stay as they were until the view is rebuilt. The activity table
 * combines its own text search with a date-range predicate chosen in a combo box. Its Actions
 * column and its open handler both show a transaction as indented JSON.
 */
package com.rallanor.stockmanagement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.json.JSONObject;

final class ModernDashboard {
  static JPanel card(Color color) {
    // The panel paints its own rounded rectangle (corner arc 22) over its full bounds; with
    // setOpaque(false) below, the area outside the rounded corners shows the parent's background
    // instead of a square fill.
    JPanel panel = new JPanel(new BorderLayout(12, 12)) {
      @Override protected void paintComponent(Graphics graphics) {
        // Drawing on a copy of the Graphics keeps the antialiasing hint and colour from leaking
        // into child painting; the copy is released by dispose().
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(color);
        g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 22, 22);
        g2d.dispose();
      }
    };
    panel.setOpaque(false);
    // The 18-pixel inset keeps child components clear of the rounded corners, whose radius is 11.
    panel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
    return panel;
  }

  /**
   * Wraps DesktopApp.button so the same job runs on click, then applies the given background with
   * bold white text.
   */
  static JButton action(String text, Color color, DesktopApp.Job job) {
    JButton button = DesktopApp.button(text, job);
    button.setBackground(color);
    button.setForeground(Color.WHITE);
    button.setFont(button.getFont().deriveFont(Font.BOLD));
    return button;
  }

  static void show(DesktopApp app) {
    JPanel root = new JPanel(new BorderLayout(12, 8));
    JPanel titles = new JPanel(new GridLayout(2, 1, 0, 6));
    JLabel title = new JLabel("Your business, at a glance");
    title.setFont(title.getFont().deriveFont(Font.BOLD, 30f));
    titles.add(title);
    JLabel subtitle = new JLabel("Track your stock, sales and purchases easily");
    subtitle.setForeground(DesktopTheme.MUTED);
    titles.add(subtitle);
    // Added with no constraint, so the titles take the header's CENTER, and the buttons sit EAST
    // of them.
    root.add(titles);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(action("New Invoice   Ctrl+N", DesktopTheme.BLUE, () -> app.invoices.edit(null)));
    buttons.add(action("+  Add Item", new Color(0x009B45), () -> app.stock.item(null)));
    root.add(buttons, BorderLayout.EAST);
    app.content.add(root, BorderLayout.NORTH);

    JPanel mainPanel = new JPanel(new BorderLayout(18, 24));
    JPanel cardPanel = new JPanel(new GridLayout(1, 4, 16, 0));
    String[] labels = {"Total Items", "Low Stock", "Out of Stock", "Stock Value"};
    String[] actions = {"Manage items  →", "View low stock  →", "View out of stock  →", "View report  →"};
    // The four entries must stay in the same order as labels, actions, backgrounds and accent,
    // because the loop below indexes all of them with the same i. The two middle counts compare
    // app.stock.status with exact strings, so a status spelled differently is counted in neither.
    String[] values = {"" + app.rows("items").size(), "" + app.rows("items").stream().filter(object -> app.stock.status(object).equals("Low Stock")).count(), "" + app.rows("items").stream().filter(object -> app.stock.status(object).equals("Out of Stock")).count(), DesktopApp.money(app.stock.value())};
    Color[] backgrounds = {new Color(0xE5F2FF), new Color(0xE5F9EE), new Color(0xFFEBEE), new Color(0xFFF7E2)}, accent = {DesktopTheme.BLUE, DesktopTheme.GREEN, new Color(0xD91826), new Color(0xC27B00)};
    // The bound 4 is fixed, so adding a card means extending all six arrays together.
    for (int i = 0; i < 4; i++) {
      // Copied into an effectively final local so the click lambda captures this card's index
      // rather than the loop variable.
      int index = i;
      JPanel statistics = card(backgrounds[i]);
      JLabel statLabel = new JLabel(labels[i]);
      statLabel.setForeground(accent[i]);
      statLabel.setFont(statLabel.getFont().deriveFont(Font.BOLD, 16f));
      // The icon is chosen by the label text: "Out of Stock" and "Stock Value" have their own
      // NavIcon shapes, while "Total Items" and "Low Stock" fall through to its default box.
      statLabel.setIcon(new NavIcon(labels[i], 28));
      statLabel.setIconTextGap(10);
      statistics.add(statLabel, BorderLayout.NORTH);
      JLabel statValue = new JLabel(values[i]);
      statValue.setFont(statValue.getFont().deriveFont(Font.BOLD, 25f));
      statistics.add(statValue);
      // Card 3 opens Reports. Cards 0 to 2 open Items, and cards 1 and 2 then apply the "Low
      // Stock" or "Out of Stock" filter, after the view switch. Card 0 applies no filter.
      JButton button = DesktopApp.button(actions[i], () -> { if (index == 3) app.show("Reports"); else { app.show("Items"); if (index == 1 || index == 2) app.stock.applyDashboardFilter(index == 1 ? "Low Stock" : "Out of Stock"); } });
      button.setForeground(accent[i]);
      // Removing the border and the content fill makes the button look like a text link on the
      // card colour.
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.setHorizontalAlignment(SwingConstants.LEFT);
      statistics.add(button, BorderLayout.SOUTH);
      cardPanel.add(statistics);
    }
    mainPanel.add(cardPanel, BorderLayout.NORTH);

    // Sorting a copy leaves the list returned by app.rows untouched.
    List<JSONObject> rows = new ArrayList<>(app.rows("transactions"));
    // Dates are compared as strings, so newest-first holds only for a fixed-width, year-first
    // format; a missing date becomes "" and sorts last.
    rows.sort(Comparator.comparing((JSONObject object) -> object.optString("date")).reversed());
    // The mapper must give eight values in header order; column 7 only shows "..." as a click
    // target.
    DesktopApp.Table recentTable = new DesktopApp.Table(rows, new String[] { "#", "Date & Time", "Type", "Item", "Quantity", "Value", "Note", "Actions" }, object -> new Object[] { object.optInt("id"), object.optString("date"), object.optString("type"), object.optString("name"), object.optDouble("quantity"), object.optDouble("total"), object.optString("note"), "..." });
    recentTable.table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    recentTable.table.setRowHeight(48);
    recentTable.table.getColumnModel().getColumn(0).setPreferredWidth(40);
    recentTable.table.getColumnModel().getColumn(1).setPreferredWidth(180);
    // Type cells are purple for "Adjustment", green for "Purchase" and blue for any other value.
    // The foreground is set on every call because one renderer label is reused for all cells.
    recentTable.table.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {
      @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setForeground("Adjustment".equals(value) ? DesktopTheme.PURPLE : "Purchase".equals(value) ? DesktopTheme.GREEN : DesktopTheme.BLUE);
        return label;
      }
    });
    recentTable.table.getColumnModel().getColumn(7).setPreferredWidth(65);
    recentTable.table.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent event) {
        int rowIndex = recentTable.table.rowAtPoint(event.getPoint()), columnIndex = recentTable.table.columnAtPoint(event.getPoint());
        // Converting the view column to the model column keeps the check on Actions even if
        // columns are moved. The converted row then indexes rows, so the table model must keep
        // rows in the same order as that list.
        if (rowIndex >= 0 && columnIndex >= 0 && recentTable.table.convertColumnIndexToModel(columnIndex) == 7)
          app.stock.showText("Stock activity", rows.get(recentTable.table.convertRowIndexToModel(rowIndex)).toString(2));
      }
    });
    // Removes the component that Table placed at NORTH of its own BorderLayout; the search field
    // is placed in this card's toolbar instead. The cast requires the Table's layout to be a
    // BorderLayout.
    recentTable.remove(((BorderLayout) recentTable.getLayout()).getLayoutComponent(BorderLayout.NORTH));

    JPanel activityPanel = card(Color.WHITE);
    JPanel toolbar = new JPanel(new BorderLayout(16, 8));
    toolbar.setOpaque(false);
    JLabel activityLabel = new JLabel("Recent Activity");
    activityLabel.setFont(activityLabel.getFont().deriveFont(Font.BOLD, 23f));
    toolbar.add(activityLabel, BorderLayout.WEST);
    JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    searchPanel.setOpaque(false);
    recentTable.search.putClientProperty("JTextField.placeholderText", "Search recent activity…");
    searchPanel.add(recentTable.search);
    JComboBox<String> dateFilter = new JComboBox<>(new String[] { "All Dates", "Today", "Last 7 days", "Last 30 days" });
    dateFilter.addActionListener(event -> {
      // The selected index maps to a day count; 0 means no date limit.
      int days = new int[] { 0, 1, 7, 30 }[dateFilter.getSelectedIndex()];
      // Each selection replaces the table's extra predicate, and filter() re-applies it together
      // with the text search.
      recentTable.extra = object -> {
        if (days == 0) return true;
        try {
          // Only the first 10 characters are parsed, as an ISO yyyy-MM-dd date. While a range is
          // selected, shorter or unparsable dates throw and their row is hidden.
          LocalDate date = LocalDate.parse(object.optString("date").substring(0, 10));
          // The window includes today and days-1 earlier days: "Last 7 days" (days 7) accepts
          // today minus 6 through today, "Today" (days 1) accepts only today, and future dates are
          // excluded.
          return !date.isBefore(LocalDate.now().minusDays(days - 1)) && !date.isAfter(LocalDate.now());
        } catch (Exception exception) { return false; }
      };
      recentTable.filter();
    });
    searchPanel.add(dateFilter);
    toolbar.add(searchPanel);
    activityPanel.add(toolbar, BorderLayout.NORTH);
    activityPanel.add(recentTable);
    recentTable.open(object -> app.stock.showText("Stock activity", object.toString(2)));
    mainPanel.add(activityPanel);
    app.content.add(mainPanel);
  }
}
