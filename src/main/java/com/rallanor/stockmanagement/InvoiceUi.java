/*
 * Builds the Swing screens for invoices: a list of saved invoices with paid and due amounts, a
 * read-only text view, a customer picker and the line-item editor that submits an invoice. list
 * opens view on a row and routes New and Edit to edit. edit requires at least one item. For a new
 * invoice it gets the customer from customer, otherwise from the stored customer_id, and hands
 * both to details. details keeps the lines in a table model and recomputes totals on every table,
 * type or charge change. On save it passes one JSON object to FeatureRepository.invoice.
 */
package com.rallanor.stockmanagement;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the application whose frame, repository, rows and dialogs each instance method uses.
 */
final class InvoiceUi {
    final DesktopApp app;
    InvoiceUi(DesktopApp application) { app = application; }
    /**
     * An invoice counts as taxable only when gst_type is exactly "gst"; any other value, including
     * a missing one, is treated as non-GST.
     */
    static boolean taxable(JSONObject row) { return "gst".equals(row.optString("gst_type")); }
    static void taxColumn(JTable table, TableColumn column, boolean taxInvoice) {
        // Ends any active cell edit first, so a value being typed into the GST column is committed
        // or dropped before that column can leave the view.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        boolean present=false;
        // Compares by identity against the view's column model, because a removed column no longer
        // appears there even though its data stays in the table model at the same index.
        for (int i=0;i<table.getColumnCount();i++) if (table.getColumnModel().getColumn(i)==column) present=true;
        // Adding or removing only when visibility differs keeps repeated calls with the same flag
        // from duplicating the column.
        if (taxInvoice && !present) table.addColumn(column);
        else if (!taxInvoice && present) table.removeColumn(column);
    }
    /**
     * Sums the amount of each payment entry and rounds through InvoiceMath.round; an invoice
     * without a payments array counts as 0 paid.
     */
    static double paid(JSONObject order) {
        double total=0; JSONArray payments=order.optJSONArray("payments");
        for (int i=0;payments!=null&&i<payments.length();i++) total+=payments.getJSONObject(i).optDouble("amount");
        return InvoiceMath.round(total);
    }
    void list() {
        // Due / credit is total minus paid, so a negative value means overpayment; for example,
        // total 500 with payments of 300 and 250 shows -50.
        DesktopApp.Table table=new DesktopApp.Table(app.rows("invoices"), new String[]{"Invoice","Date","Customer","Type","Total","Paid","Due / credit"}, o->new Object[]{o.optInt("id"),o.optString("date"),app.lookup("customers",o.optInt("customer_id")),o.optString("gst_type"),o.optDouble("total_amount"),paid(o),InvoiceMath.round(o.optDouble("total_amount")-paid(o))});
        app.heading("Invoices", DesktopApp.button("New  Ctrl+N", ()->edit(null)), DesktopApp.button("View", ()->view(table.selected())), DesktopApp.button("Edit / payment", ()->edit(table.selected())), DesktopApp.button("PDF / Print", ()->PrintUi.invoice(app,table.selected())));
        // Opening a row shows the same text view as the View button.
        table.open(this::view); app.content.add(table);
    }
    void view(JSONObject order) {
        StringBuilder text=new StringBuilder("Invoice #"+order.optInt("id")+"\n"+app.lookup("customers",order.optInt("customer_id"))+"\n"+order.optString("date")+"\n\n");
        // getJSONArray throws when the invoice has no lines array, unlike payments below, which
        // may be absent.
        JSONArray lines=order.getJSONArray("lines");
        for (int i=0;i<lines.length();i++) { JSONObject line=lines.getJSONObject(i); text.append(line.optString("name")+"\n  "+line.optDouble("quantity")+" "+line.optString("unit_name")+" × "+DesktopApp.money(line.optDouble("rate"))+(taxable(order)?"   GST "+line.optDouble("gst_percentage")+"%: "+DesktopApp.money(line.optDouble("gst_amount")):"")+"\n"); }
        // gst_amount is printed only for taxable invoices; the other totals are read from the
        // stored invoice rather than recomputed.
        for (String key:new String[]{"subtotal","gst_amount","labor_charge","service_charge","discount","total_amount"}) if(!key.equals("gst_amount")||taxable(order)) text.append(key+": "+DesktopApp.money(order.optDouble(key))+"\n");
        text.append("Paid: "+DesktopApp.money(paid(order))+"\nDue / credit: "+DesktopApp.money(order.optDouble("total_amount")-paid(order))+"\nVehicle: "+order.optString("vehicle_details")+"\n"+order.optString("remark")+"\n\nReceipts\n");
        JSONArray payments=order.optJSONArray("payments");
        for (int i=0;payments!=null&&i<payments.length();i++){JSONObject payment=payments.getJSONObject(i); text.append(payment.optString("date")+"   "+payment.optString("payment_method")+"   "+DesktopApp.money(payment.optDouble("amount"))+"\n");}
        app.stock.showText("Invoice",text.toString());
    }
    JSONObject customer() {
        DesktopApp.Form lookup=new DesktopApp.Form(); JTextField contact=lookup.text("Customer mobile number (10–15 digits)","");
        // Recent customers are ordered by latest invoice: invoices are sorted by date text in
        // descending order, which matches time order for dates in the YYYY-MM-DD HH:mm:ss form the
        // editor requires.
        JComboBox<DesktopApp.Choice> recent=new JComboBox<>(); LinkedHashSet<Integer> ordered=new LinkedHashSet<>(); List<JSONObject> sales=new ArrayList<>(app.rows("invoices")); sales.sort(Comparator.comparing((JSONObject o)->o.optString("date")).reversed());
        // The LinkedHashSet keeps each id at its first position, so customers with invoices come
        // first by recency and all other customers follow; for example, invoices for 7, 3, 7 plus
        // customers 1, 3, 7 give 7, 3, 1.
        for(JSONObject o:sales)ordered.add(o.optInt("customer_id")); for(JSONObject c:app.rows("customers"))ordered.add(c.optInt("id"));
        // Ids whose customer record is no longer found are skipped, and the combo stops at 10
        // entries.
        for(int id:ordered){JSONObject c=FeatureRepository.find(app.repo.list("customers"),id); if(c!=null&&recent.getItemCount()<10)recent.addItem(new DesktopApp.Choice(id,c.optString("name")+" · "+c.optString("contact")));} lookup.field("Recent customers",recent);
        // Button indexes are 0 for look up, 1 for use selected and 2 for cancel; closing the
        // dialog returns -1.
        int option=JOptionPane.showOptionDialog(app.frame,lookup.panel,"Invoice customer",-1,-1,null,new String[]{"Look up mobile","Use selected customer","Cancel"},"Look up mobile");
        // Picking a recent customer also opens that customer's history through partyHistory before
        // the invoice editor appears.
        if(option<0||option==2)return null; if(option==1){if(recent.getSelectedItem()==null)throw new IllegalArgumentException("No recent customers. Look up a mobile number first.");JSONObject selected=FeatureRepository.find(app.repo.list("customers"),DesktopApp.id(recent));app.stock.partyHistory("customers",selected);return selected;}
        // Matching uses the text returned by InvoiceCustomer.mobile, and that same value becomes
        // the contact of a newly created customer.
        String mobile=InvoiceCustomer.mobile(contact.getText()); ArrayList<JSONObject> matches=InvoiceCustomer.matches(app.repo.list("customers"),mobile);
        // Each label ends with the customer id, so labels are distinct and indexOf maps the picked
        // label back to its match; cancelling the picker returns null.
        if(!matches.isEmpty()){String[] names=matches.stream().map(o->o.optString("name")+" · "+o.optString("address")+" · #"+o.optInt("id")).toArray(String[]::new);String picked=(String)JOptionPane.showInputDialog(app.frame,"Choose the customer","Matching customers",-1,null,names,names[0]);if(picked==null)return null;JSONObject existing=matches.get(Arrays.asList(names).indexOf(picked));app.stock.partyHistory("customers",existing);return existing;}
        // With no match, a customer with id 0 is built and not stored here; details later sends it
        // as new_customer so it is saved together with the invoice.
        DesktopApp.Form create=new DesktopApp.Form(); JTextField name=create.text("Full name",""); create.addText("Mobile: "+mobile+" · This customer saves only when the invoice is saved."); JTextField address=create.text("Address","");JTextField gst=create.text("GST (optional)","");JSONObject[]result={null};
        // result[0] stays null unless the save callback ran and validation passed, and a null
        // return makes edit stop before details.
        create.dialog(app,"New invoice customer",()->{JSONObject customer=Repository.object("id",0,"name",name.getText().trim(),"contact",mobile,"address",address.getText().trim(),"gst",gst.getText().trim().toUpperCase(Locale.ROOT));InvoiceCustomer.validate(customer);result[0]=customer;});return result[0];
    }
    void edit(JSONObject order) {
        try {
            // The item column editor and the Add material button both draw from the items list, so
            // an empty list is rejected up front.
            if(app.rows("items").isEmpty())throw new Exception("Add an item before creating an invoice.");
            // Only a new invoice asks for a customer; an edit keeps the stored one. A null
            // customer, from a cancelled picker or a missing record, ends quietly.
            JSONObject chosen=order==null?customer():FeatureRepository.find(app.repo.list("customers"),order.optInt("customer_id")); if(chosen==null)return;
            details(order,chosen);
        } catch(Exception e){app.error(e);}
    }
    void details(JSONObject order,JSONObject customer) {
        // For a new invoice seed is an empty object, so the fields fall back to defaults: the
        // current time, non-gst and 0 for each charge.
        JSONObject seed=order==null?new JSONObject():order; DesktopApp.Form form=new DesktopApp.Form(); form.addText(customer.optString("name")+" · "+customer.optString("contact")+"\n"+customer.optString("address")); JTextField date=form.text("Date and time (YYYY-MM-DD HH:mm:ss)",seed.optString("date",Repository.now())); JComboBox<String> type=form.select("Invoice type",seed.optString("gst_type","non-gst"),"non-gst","gst"); JCheckBox allowNegative=form.check("Allow negative stock for services / backorders",false);
        // gstColumn is captured before taxColumn may hide it, because the hidden column object is
        // needed to show it again when the type changes to gst.
        DefaultTableModel table=new DefaultTableModel(new String[]{"Item","Quantity","Rate","GST %"},0); JTable lines=new JTable(table); lines.setRowHeight(32); JComboBox<?> itemChoice=app.combo("items",0,false); lines.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(itemChoice)); lines.setPreferredScrollableViewportSize(new Dimension(650,220)); TableColumn gstColumn=lines.getColumnModel().getColumn(3); taxColumn(lines,gstColumn,"gst".equals(type.getSelectedItem()));
        // Quantity defaults to 1, rate to the item's sale price and GST to 0. More than 100 rows
        // or a deleted item throws; while existing lines load, that reaches edit's error handler
        // and no editor opens.
        java.util.function.Consumer<JSONObject>addLine=source->{if(table.getRowCount()>=100)throw new IllegalArgumentException("Maximum 100 lines per invoice.");JSONObject material=FeatureRepository.find(app.repo.list("items"),source.optInt("material_id"));if(material==null)throw new IllegalArgumentException("Invoice item no longer exists.");table.addRow(new Object[]{new DesktopApp.Choice(material.getInt("id"),Variants.displayName(material)),source.optDouble("quantity",1),source.optDouble("rate",material.optDouble("sale")),source.optDouble("gst_percentage",0)});};
        // Commits any open cell edit first so the quantity read is current. A scanned item already
        // on a line raises its quantity by 1, for example 2 to 3, instead of adding a row. On
        // success the field clears and keeps focus for the next scan; on error the text is
        // selected so the next scan replaces it.
        JSONArray existingLines=seed.optJSONArray("lines"); for(int i=0;existingLines!=null&&i<existingLines.length();i++)addLine.accept(existingLines.getJSONObject(i)); JTextField barcode=form.text("Scan barcode (Enter or Tab)",""); Runnable addScannedItem=()->{try{if(lines.isEditing())lines.getCellEditor().stopCellEditing();JSONObject match=ItemBarcodes.find(app.repo.list("items"),barcode.getText());int existingRow=-1;for(int i=0;i<table.getRowCount();i++)if(((DesktopApp.Choice)table.getValueAt(i,0)).id==match.getInt("id")){existingRow=i;break;}if(existingRow>=0)table.setValueAt(StockRules.decimal(table.getValueAt(existingRow,1).toString(),"Quantity")+1,existingRow,1);else addLine.accept(Repository.object("material_id",match.getInt("id"),"quantity",1,"rate",match.optDouble("sale")));barcode.setText("");barcode.requestFocusInWindow();}catch(Exception e){app.error(e);barcode.selectAll();}};
        // Focus traversal keys are disabled so Tab reaches the key listener, letting a scanner
        // that ends with Tab add the item instead of moving focus.
        barcode.addActionListener(e->addScannedItem.run());barcode.setFocusTraversalKeysEnabled(false);barcode.addKeyListener(new KeyAdapter(){@Override public void keyPressed(KeyEvent e){if(e.getKeyCode()==KeyEvent.VK_TAB){e.consume();addScannedItem.run();}}});
        // Add material starts a line with the first item, which the user then changes in the item
        // column.
        form.add(new DesktopScrollPane(lines)); JPanel lineButtons=new JPanel(new FlowLayout(FlowLayout.LEFT)); lineButtons.add(DesktopApp.button("Add material",()->addLine.accept(Repository.object("material_id",app.rows("items").get(0).getInt("id"),"quantity",1,"rate",app.rows("items").get(0).optDouble("sale"))))); lineButtons.add(DesktopApp.button("Remove line",()->{if(lines.getSelectedRow()>=0)table.removeRow(lines.getSelectedRow());})); form.add(lineButtons);
        JTextField labor=form.text("Labor charge",seed.optString("labor_charge","0")); JTextField service=form.text("Service charge",seed.optString("service_charge","0")); JTextField discount=form.text("Discount",seed.optString("discount","0")); JTextField remark=form.text("Notes",seed.optString("remark")); JTextField vehicle=form.text("Vehicle",seed.optString("vehicle_details")); JTextField payment=form.text("Additional payment received","0"); JComboBox<DesktopApp.Choice> account=app.combo("accounts",0,true); form.field("Receive in account",account); JComboBox<String> paymentMethod=form.select("Payment method","cash","cash","online","loan"); JLabel calculated=new JLabel(); form.add(calculated);
        // Any unparsable value, a quantity of 0 or less, or a GST rate above 100 replaces the
        // summary with a prompt instead of throwing. Due subtracts both the payments already
        // stored on the invoice and the additional payment typed now.
        Runnable compute=()->{try{double subtotal=0,tax=0;for(int i=0;i<table.getRowCount();i++){double quantity=StockRules.decimal(table.getValueAt(i,1).toString(),"Quantity"),rate=StockRules.decimal(table.getValueAt(i,2).toString(),"Rate");double gstRate="gst".equals(type.getSelectedItem())?StockRules.decimal(table.getValueAt(i,3).toString(),"GST"):0;if(quantity<=0||gstRate>100)throw new Exception();double line=InvoiceMath.line(quantity,rate);subtotal+=line;if(type.getSelectedItem().equals("gst"))tax+=InvoiceMath.tax(line,gstRate);}double total=InvoiceMath.total(subtotal,tax,StockUi.number(labor,"Labor"),StockUi.number(service,"Service"),StockUi.number(discount,"Discount"));calculated.setText("Subtotal "+DesktopApp.money(subtotal)+("gst".equals(type.getSelectedItem())?" | GST "+DesktopApp.money(tax):"")+" | Total "+DesktopApp.money(total)+" | Due "+DesktopApp.money(total-paid(seed)-StockUi.number(payment,"Payment")));}catch(Exception ignored){calculated.setText("Enter valid quantities, rates and charges to calculate totals.");}};
        // A new item chosen in column 0 resets that row's rate to the item's sale price. addRow
        // and removeRow events report no single column, so loaded or scanned rates are kept.
        // requestId is created once per editor, so retried saves from the same dialog send the
        // same value.
        table.addTableModelListener(change->{if(change.getColumn()==0&&change.getFirstRow()>=0&&change.getFirstRow()<table.getRowCount()){int row=change.getFirstRow();JSONObject material=FeatureRepository.find(app.repo.list("items"),((DesktopApp.Choice)table.getValueAt(row,0)).id);if(material!=null)table.setValueAt(material.optDouble("sale"),row,2);}compute.run();});type.addActionListener(e->{taxColumn(lines,gstColumn,"gst".equals(type.getSelectedItem()));compute.run();});for(JTextField field:new JTextField[]{labor,service,discount,payment})field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener(){public void insertUpdate(javax.swing.event.DocumentEvent e){compute.run();}public void removeUpdate(javax.swing.event.DocumentEvent e){compute.run();}public void changedUpdate(javax.swing.event.DocumentEvent e){compute.run();}});form.state.add(()->table.getDataVector().toString());compute.run(); String requestId=java.util.UUID.randomUUID().toString();
        // An edit that cannot be committed stops the save. The strict date parse rejects
        // impossible dates such as day 31 of a 30-day month. Rows are re-validated with messages,
        // GST is 0 for non-gst invoices, a payment above 0 needs an account, and new_customer
        // carries the unsaved customer only when its id is 0.
        form.dialog(app,order==null?"New invoice":"Edit invoice #"+order.optInt("id"),()->{if(lines.isEditing()&&!lines.getCellEditor().stopCellEditing())throw new Exception("Finish editing the line.");java.time.LocalDateTime.parse(date.getText(),java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(java.time.format.ResolverStyle.STRICT));JSONArray items=new JSONArray();for(int i=0;i<table.getRowCount();i++){double quantity=StockRules.decimal(table.getValueAt(i,1).toString(),"Quantity"),rate=StockRules.decimal(table.getValueAt(i,2).toString(),"Rate");double gstRate="gst".equals(type.getSelectedItem())?StockRules.decimal(table.getValueAt(i,3).toString(),"GST"):0;if(quantity<=0||gstRate>100)throw new Exception("Check quantity and GST percentage.");items.put(Repository.object("material_id",((DesktopApp.Choice)table.getValueAt(i,0)).id,"quantity",quantity,"rate",rate,"gst_percentage",gstRate));}double receivedAmount=StockUi.number(payment,"Payment");if(receivedAmount>0&&DesktopApp.id(account)==0)throw new Exception("Choose a receiving account.");JSONObject values=Repository.object("id",seed.optInt("id"),"request_id",requestId,"customer_id",customer.optInt("id"),"new_customer",customer.optInt("id")==0?customer:JSONObject.NULL,"date",date.getText(),"gst_type",type.getSelectedItem(),"allow_negative_stock",allowNegative.isSelected(),"lines",items,"labor_charge",StockUi.number(labor,"Labor"),"service_charge",StockUi.number(service,"Service"),"discount",StockUi.number(discount,"Discount"),"remark",remark.getText(),"vehicle_details",vehicle.getText(),"payment_amount",receivedAmount,"account_id",DesktopApp.id(account),"payment_method",paymentMethod.getSelectedItem());FeatureRepository.invoice(app.repo,values);});
    }
}
