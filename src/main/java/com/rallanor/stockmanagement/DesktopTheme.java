package com.rallanor.stockmanagement;

import java.awt.Color;

import com.formdev.flatlaf.FlatLightLaf;

/** The light look and the colours the screens share. */
final class DesktopTheme {
  static final Color BLUE = new Color(0x2563EB), INK = new Color(0x111827), MUTED = new Color(0x6B7280),
      PURPLE = new Color(0x7C3AED), LINE = new Color(0xE5E7EB), GREEN = new Color(0x008F3D),
      RED = new Color(0xD91A26);

  private DesktopTheme() {
  }

  /** Must run before the first window is built, so every component takes the FlatLaf look. */
  static void setup() {
    FlatLightLaf.setup();
  }
}
