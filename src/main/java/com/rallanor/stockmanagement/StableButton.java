/*
 * Makes a button that keeps its own background and foreground colours while enabled, and uses
 * FlatLaf's default colours only when it is disabled.
 */
package com.rallanor.stockmanagement;

import com.formdev.flatlaf.ui.FlatButtonUI;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComponent;

final class StableButton extends JButton {
    StableButton(String text){ super(text); }
    /**
     * Swing calls updateUI on every look-and-feel change, so the custom UI is reinstalled each
     * time.
     */
    @Override public void updateUI(){ setUI(new FlatButtonUI(false){
        @Override protected Color getBackground(JComponent b){ return b.isEnabled() ? b.getBackground() : super.getBackground(b); }
        @Override protected Color getForeground(JComponent b){ return b.isEnabled() ? b.getForeground() : super.getForeground(b); }
    }); }
}
