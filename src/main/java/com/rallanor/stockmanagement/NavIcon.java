/*
 * Draws small line pictograms as a Swing Icon, choosing the shape by exact name match and painting
 * in the host component's foreground colour. Shapes are drawn on a 24-unit grid that is scaled to
 * the requested size, and width and height both equal that size. Any name not listed, such as
 * "Total Items" or "Low Stock", gets the default box outline.
 */
package com.rallanor.stockmanagement;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class NavIcon implements Icon {
  final String name;
  final int size;

  NavIcon(String iconName, int iconSize) {
    name = iconName;
    size = iconSize;
  }

  @Override
  public int getIconWidth() {
    return size;
  }

  @Override
  public int getIconHeight() {
    return size;
  }

  @Override
  public void paintIcon(Component component, Graphics graphics, int x, int y) {
    // The copy is translated and scaled, so the transform, stroke and colour changes stay off the
    // caller's Graphics and are dropped by dispose().
    Graphics2D g2d = (Graphics2D) graphics.create();
    g2d.translate(x, y);
    // Maps the 24-unit grid onto size pixels: for size 28 the factor is 28/24 ≈ 1.17, so grid
    // point 24 lands at 28 pixels, and the 1.8 stroke scales to about 2.1 pixels.
    g2d.scale((double) size / 24, (double) size / 24);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Using the component's foreground lets a label's colour tint its icon, as the dashboard cards
    // do with their accent colours; component must not be null.
    g2d.setColor(component.getForeground());
    g2d.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    // A switch on a String throws NullPointerException if name is null.
    switch (name) {
      case "Dashboard":
      case "Business":
        g2d.drawPolyline(new int[] { 3, 12, 21 }, new int[] { 11, 3, 11 }, 3);
        g2d.drawRect(5, 11, 14, 10);
        g2d.drawRect(10, 15, 4, 6);
        break;
      case "Customers":
      case "Suppliers":
      case "Account":
        g2d.drawOval(8, 3, 8, 8);
        g2d.drawArc(4, 12, 16, 15, 0, 180);
        g2d.drawLine(4, 19, 20, 19);
        break;
      case "Reports":
      case "Stock Value":
        g2d.fillRect(3, 13, 4, 8);
        g2d.fillRect(10, 7, 4, 14);
        g2d.fillRect(17, 3, 4, 18);
        break;
      case "Transactions":
        g2d.drawLine(3, 7, 20, 7);
        g2d.drawLine(16, 3, 20, 7);
        g2d.drawLine(16, 11, 20, 7);
        g2d.drawLine(4, 17, 21, 17);
        g2d.drawLine(4, 17, 8, 13);
        g2d.drawLine(4, 17, 8, 21);
        break;
      case "Invoices":
        g2d.drawRoundRect(5, 2, 14, 20, 2, 2);
        g2d.drawLine(8, 8, 16, 8);
        g2d.drawLine(8, 12, 16, 12);
        g2d.drawLine(8, 16, 13, 16);
        break;
      case "Settings":
        g2d.drawOval(6, 6, 12, 12);
        g2d.drawOval(10, 10, 4, 4);
        // Each turn rotates a further 45 degrees about the centre (12, 12), so eight turns place
        // one tick every 45 degrees around the gear.
        for (int i = 0; i < 8; i++) {
          g2d.rotate(Math.PI / 4, 12, 12);
          g2d.drawLine(12, 2, 12, 5);
        }
        break;
      case "Out of Stock":
        g2d.drawPolygon(new int[] { 12, 2, 22 }, new int[] { 2, 21, 21 }, 3);
        g2d.drawLine(12, 8, 12, 14);
        g2d.fillOval(11, 17, 2, 2);
        break;
      default:
        g2d.drawPolygon(new int[] { 3, 12, 21, 21, 12, 3 }, new int[] { 6, 2, 6, 18, 22, 18 }, 6);
        g2d.drawLine(3, 6, 12, 11);
        g2d.drawLine(21, 6, 12, 11);
        g2d.drawLine(12, 11, 12, 22);
    }
    g2d.dispose();
  }
}
