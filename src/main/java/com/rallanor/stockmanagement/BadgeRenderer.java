package com.rallanor.stockmanagement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the cell text as a rounded badge. With status set, the three labels of StockRules.status
 * take the colours the stock chart uses for them; otherwise every badge is blue.
 */
final class BadgeRenderer extends DefaultTableCellRenderer {
  final boolean status;
  Color colour = DesktopTheme.BLUE;

  BadgeRenderer(boolean stockStatus) {
    status = stockStatus;
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column);
    String text = String.valueOf(value);
    colour = !status ? DesktopTheme.BLUE : text.equals("In Stock") ? DesktopTheme.GREEN
        : text.equals("Low Stock") ? new Color(0xD09306) : DesktopTheme.RED;
    label.setForeground(colour);
    return label;
  }

  @Override protected void paintComponent(Graphics graphics) {
    Graphics2D g2d = (Graphics2D) graphics.create();
    // The row background is filled first, so a selected row keeps its badge.
    if (isOpaque()) {
      g2d.setColor(getBackground());
      g2d.fillRect(0, 0, getWidth(), getHeight());
    }
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int width = Math.min(getWidth() - 8, getFontMetrics(getFont()).stringWidth(getText()) + 22), height = 26;
    g2d.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 36));
    g2d.fillRoundRect((getWidth() - width) / 2, (getHeight() - height) / 2, width, height, height, height);
    g2d.dispose();
    ui.paint(graphics, this);
  }
}
