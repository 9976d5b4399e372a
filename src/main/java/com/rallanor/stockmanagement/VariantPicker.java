/*
 * Builds a vertical panel with one row per variant: a checkbox that opts the variant in, and a
 * list of its values preselected from the variants already stored on the item. selection turns the
 * ticked rows back into entries of the same shape the constructor reads, and snapshot renders the
 * current choices as a string. Both maps keep the variants in the order given, so both outputs
 * follow that order.
 */
package com.rallanor.stockmanagement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONArray;
import org.json.JSONObject;

final class VariantPicker extends JPanel {
    /**
     * Both maps receive the same variant keys together in the constructor; selection and snapshot
     * look up the checkbox for each list key.
     */
    final Map<JSONObject, JList<DesktopApp.Choice>> lists = new LinkedHashMap<>();
    final Map<JSONObject, JCheckBox> enabled = new LinkedHashMap<>();

    VariantPicker(List<JSONObject> variants, JSONObject item, boolean single) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (JSONObject variant : variants) {
            DefaultListModel<DesktopApp.Choice> model = new DefaultListModel<>();
            JSONArray values = variant.getJSONArray("values");
            // Saved entries are matched by variant_id and then by value id; a value is added to
            // the selection once for each saved entry that lists it.
            JSONArray selected = item.optJSONArray("variants");
            List<Integer> selection = new ArrayList<>();
            boolean hasValues = false;
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                model.addElement(new DesktopApp.Choice(value.getInt("id"), value.getString("name")));
                for (int s = 0; selected != null && s < selected.length(); s++) {
                    JSONObject current = selected.getJSONObject(s);
                    if (current.optInt("variant_id") != variant.getInt("id")) continue;
                    // The checkbox starts ticked when any saved entry names this variant, even if
                    // none of its saved values match; a variant with no values never starts
                    // ticked.
                    hasValues = true;
                    for (int k = 0; k < current.getJSONArray("values").length(); k++)
                        if (current.getJSONArray("values").getJSONObject(k).getInt("id") == value.getInt("id"))
                            selection.add(i);
                }
            }
            JCheckBox optIn = new JCheckBox("Use " + variant.getString("name"), hasValues);
            JList<DesktopApp.Choice> list = new JList<>(model);
            // At most four rows show before the list scrolls; a variant with no values gets zero
            // rows.
            list.setVisibleRowCount(Math.min(4, model.size()));
            if (single) list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setSelectedIndices(selection.stream().mapToInt(Integer::intValue).toArray());
            JPanel row = new JPanel(new BorderLayout(8, 8));
            row.add(optIn, BorderLayout.NORTH);
            JScrollPane scroll = new DesktopScrollPane(list);
            // An unticked variant's list starts hidden and disabled; the listener below toggles
            // both with the checkbox and lays the panel out again.
            scroll.setVisible(hasValues);
            row.add(scroll, BorderLayout.CENTER);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(row);
            add(Box.createVerticalStrut(10));
            lists.put(variant, list);
            enabled.put(variant, optIn);
            optIn.addActionListener(event -> {
                scroll.setVisible(optIn.isSelected());
                list.setEnabled(optIn.isSelected());
                revalidate();
                repaint();
            });
            list.setEnabled(hasValues);
        }
    }

    JSONArray selection() {
        JSONArray result = new JSONArray();
        // Unticked variants are left out even when values remain selected in their hidden lists.
        // Each entry holds variant_id, name and a values array of id and name objects.
        for (var entry : lists.entrySet()) {
            if (!enabled.get(entry.getKey()).isSelected()) continue;
            JSONArray value = new JSONArray();
            for (DesktopApp.Choice choice : entry.getValue().getSelectedValuesList())
                value.put(Repository.object("id", choice.id, "name", choice.label));
            // An enabled variant needs at least one selected value.
            if (value.length() == 0)
                throw new IllegalArgumentException("Select a value for "
                        + entry.getKey().optString("name") + " or uncheck that variant.");
            result.put(Repository.object(
                    "variant_id", entry.getKey().getInt("id"), "name", entry.getKey().getString("name"),
                    "values", value));
        }
        return result;
    }

    /**
     * Concatenates each variant's checkbox state and selected values, so two snapshots match only
     * when every variant has the same state and the same selection, in the same order.
     */
    String snapshot() {
        StringBuilder value = new StringBuilder();
        lists.forEach((variant, list) -> value.append(enabled.get(variant).isSelected())
                .append(list.getSelectedValuesList()));
        return value.toString();
    }
}
