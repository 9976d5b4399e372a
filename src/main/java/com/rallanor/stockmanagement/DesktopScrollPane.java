package com.rallanor.stockmanagement;

import java.awt.Component;

import javax.swing.JScrollPane;

/** A scroll pane that moves by a readable step with the mouse wheel. */
final class DesktopScrollPane extends JScrollPane {
  DesktopScrollPane(Component view) {
    super(view);
    getVerticalScrollBar().setUnitIncrement(16);
    getHorizontalScrollBar().setUnitIncrement(16);
  }
}
