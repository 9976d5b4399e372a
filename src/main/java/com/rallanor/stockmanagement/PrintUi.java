/*
 * Builds a printable invoice PDF with PDFBox and barcode label images, then saves or prints them.
 * invoice asks whether to save or print, looks up the customer and hands the invoice, customer and
 * store JSON to pdf. pdf writes the document line by line through the Pdf helper, which tracks the
 * vertical position and opens A4 pages as needed. labels shows a form whose fields are checked by
 * dimensions and rendered by label into an image. That image is written as PNG, turned into TSPL
 * bytes by tspl for a file or raw printer, or scaled onto a Java print page.
 */
package com.rallanor.stockmanagement;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;

final class PrintUi {
    static void invoice(DesktopApp app, JSONObject invoice) throws Exception {
        String[] choices = {"Save PDF", "Print"};
        int choice = JOptionPane.showOptionDialog(app.frame, "Invoice #" + invoice.optInt("id"), "Invoice output", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
        // showOptionDialog returns -1 when the dialog is closed without a choice, so nothing is
        // built.
        if (choice < 0) return;
        JSONObject customer = FeatureRepository.find(app.repo.list("customers"), invoice.optInt("customer_id"));
        // A placeholder customer keeps pdf from dereferencing null when the invoice's customer_id
        // matches no record.
        if (customer == null) customer = Repository.object("name", "Unassigned client");
        // The try-with-resources closes the document after it is saved or printed, including when
        // the save dialog is cancelled.
        try (PDDocument document = pdf(invoice, customer, app.repo.data.getJSONObject("store"))) {
            if (choice == 0) { Path path = app.choose(true, "Rallanor-Invoice-" + invoice.optInt("id") + ".pdf"); if (path != null) document.save(path.toFile()); }
            else { java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob(); job.setJobName("Rallanor invoice " + invoice.optInt("id")); job.setPageable(new org.apache.pdfbox.printing.PDFPageable(document)); if (job.printDialog()) job.print(); }
        }
    }

    /**
     * Lays out store header, bill-to block, one entry per line item, totals, balance and payment
     * receipts. If any step throws, the half-built document is closed before rethrowing, so the
     * caller only ever owns a finished document and must close it.
     */
    static PDDocument pdf(JSONObject invoice, JSONObject customer, JSONObject store) throws Exception {
        Pdf pdf = new Pdf("INVOICE #" + invoice.optInt("id"));
        try {
            pdf.line(store.optString("store_name"), 20);
            pdf.line(store.optString("address"), 11);
            pdf.line("Contact: " + store.optString("contact") + "   " + store.optString("email"), 10);
            pdf.line("GSTIN: " + store.optString("gst_number"), 10);
            pdf.line("Date: " + invoice.optString("date") + "    " + invoice.optString("gst_type"), 11);
            pdf.line("BILL TO: " + customer.optString("name"), 13);
            pdf.line(customer.optString("address"), 11);
            pdf.line("Contact: " + customer.optString("contact") + "  GSTIN: " + customer.optString("gst"), 10);
            pdf.line("", 10);
            // The GST column header appears only for taxable invoices, matching the per-line GST
            // text below.
            pdf.line(InvoiceUi.taxable(invoice) ? "MATERIAL / UNIT     QUANTITY x RATE     GST     AMOUNT" : "MATERIAL / UNIT     QUANTITY x RATE     AMOUNT", 10);
            JSONArray lines = invoice.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                pdf.line((i + 1) + ". " + line.optString("name"), 12);
                // Locale.ROOT keeps the decimal point a '.', e.g. quantity 2.5 prints as "2.50".
                pdf.line(String.format(Locale.ROOT, "%.2f %s x %s", line.optDouble("quantity"), line.optString("unit_name"), DesktopApp.money(line.optDouble("rate"))) + (InvoiceUi.taxable(invoice) ? "  GST " + line.optDouble("gst_percentage") + "%: " + DesktopApp.money(line.optDouble("gst_amount")) : "") + "  Amount " + DesktopApp.money(line.optDouble("subtotal")), 10);
                // A blank line of size 6 moves the cursor down 13 points (size + 7) to separate
                // items.
                pdf.line("", 6);
            }
            // Labels come from the field names, e.g. "labor_charge" becomes "LABOR CHARGE".
            // gst_amount is skipped for non-taxable invoices, and the total is drawn larger at
            // size 16.
            for (String field : new String[]{"subtotal", "gst_amount", "labor_charge", "service_charge", "discount", "total_amount"})
                if (!field.equals("gst_amount") || InvoiceUi.taxable(invoice)) pdf.line(field.replace('_', ' ').toUpperCase(Locale.ROOT) + ": " + DesktopApp.money(invoice.optDouble(field)), field.equals("total_amount") ? 16 : 11);
            pdf.line("Paid: " + DesktopApp.money(InvoiceUi.paid(invoice)), 11);
            // A negative result means the customer paid more than the total and shows as a credit;
            // e.g. total 500 and paid 520 print as -20.
            pdf.line("Due / (credit): " + DesktopApp.money(InvoiceMath.round(invoice.optDouble("total_amount") - InvoiceUi.paid(invoice))), 14);
            pdf.line("Vehicle: " + invoice.optString("vehicle_details"), 10);
            pdf.line("Notes: " + invoice.optString("remark"), 10);
            JSONArray payments = invoice.optJSONArray("payments");
            // Payments are optional; a missing array prints no receipt lines.
            for (int i = 0; payments != null && i < payments.length(); i++) { JSONObject p = payments.getJSONObject(i); pdf.line("Receipt " + p.optString("date") + " · " + p.optString("payment_method") + " · " + DesktopApp.money(p.optDouble("amount")), 10); }
            // finish must run before returning so the last page gets its footer and its content
            // stream is closed.
            pdf.finish(); return pdf.document;
        } catch (Exception e) { pdf.document.close(); throw e; }
    }

    /**
     * Writes top-down text onto A4 pages; stream belongs to the current page, y is the next
     * baseline in points from the page bottom, and page counts pages for the footer.
     */
    static final class Pdf {
        final PDDocument document = new PDDocument(); final org.apache.pdfbox.pdmodel.font.PDFont font; final String title; PDPageContentStream stream; float y; int page;
        /**
         * Loads Nirmala from the Windows fonts folder, falling back to Segoe UI when it is absent.
         * If loading or the first page fails, the document is closed before the error propagates.
         */
        Pdf(String title) throws Exception { this.title = title; Path font = Path.of(System.getenv("SystemRoot"), "Fonts", "Nirmala.ttf"); if (!Files.exists(font)) font = Path.of(System.getenv("SystemRoot"), "Fonts", "segoeui.ttf"); try { this.font = org.apache.pdfbox.pdmodel.font.PDType0Font.load(document, font.toFile()); start(); } catch (Exception e) { document.close(); throw e; } }
        /**
         * Calling finish first stamps the footer on and closes the previous page. Starting at y =
         * 800 on the 842-point-high A4 page, the size-15 title leaves y at 778 and the extra gap
         * at 766.
         */
        void start() throws Exception { finish(); PDPage p = new PDPage(PDRectangle.A4); document.addPage(p); stream = new PDPageContentStream(document, p); page++; y = 800; draw(title, 15); y -= 12; }
        /**
         * Every line starts 38 points from the left edge, and y drops by size + 7, e.g. 17 points
         * for size 10.
         */
        void draw(String text, int size) throws Exception { stream.beginText(); stream.setFont(font, size); stream.newLineAtOffset(38, y); stream.showText(text); stream.endText(); y -= size + 7; }
        // Replaces characters the font cannot encode with '?' and drops control characters except newlines.
        String safe(String text) { StringBuilder out = new StringBuilder(); text.codePoints().forEach(cp -> { if (cp == '\t') cp = ' '; if (cp < 32) { if (cp == '\n') out.append('\n'); return; } String s = new String(Character.toChars(cp)); try { font.encode(s); out.append(s); } catch (Exception e) { out.append('?'); } }); return out.toString(); }
        // Wraps text to the printable width and starts a new page when the bottom margin is reached.
        void line(String value, int size) throws Exception { for (String part : safe(value).split("\n", -1)) { if (part.isEmpty()) { y -= size + 7; continue; } while (!part.isEmpty()) { int end = part.length(); while (end > 1 && font.getStringWidth(part.substring(0, end)) * size / 1000 > 515) end = part.offsetByCodePoints(0, part.codePointCount(0, end) - 1); if (y < size + 55) start(); draw(part.substring(0, end), size); part = part.substring(end); } } }
        /**
         * The footer sits at y = 25, below where line() stops content (it opens a new page once y
         * falls under size + 55). The null check makes a second call harmless.
         */
        void finish() throws Exception { if (stream != null) { y = 25; draw("Generated by Rallanor Stock Management · Page " + page, 9); stream.close(); stream = null; } }
    }

    /**
     * Enforces the millimetre and copy ranges shared by label, tspl and both dialogs; any value
     * out of range throws with the allowed limits.
     */
    static void dimensions(int width, int height, int gap, int copies) { if (width < 40 || width > 104 || height < 25 || height > 100 || gap < 1 || gap > 10 || copies < 1 || copies > 1000) throw new IllegalArgumentException("Width 40–104 mm; height 25–100 mm; gap 1–10 mm; copies 1–1000."); }

    /**
     * Renders at 8 pixels per millimetre: store name and size on the first row, item name next,
     * MRP and sale rate after that, wrapped variant text, then the Code 128 bars with the code
     * centred underneath.
     */
    static BufferedImage label(JSONObject item, String store, int widthMm, int heightMm) {
        // Fixed in-range gap and copies mean only width and height are checked here.
        dimensions(widthMm, heightMm, 3, 1); String code = ItemBarcodes.value(item);
        if (code.isEmpty()) throw new IllegalArgumentException("Save the item first to generate a barcode.");
        // Each array element is one narrow module; true marks a bar.
        boolean[] modules = new com.google.zxing.oned.Code128Writer().encode(code);
        // Each module takes 2 or 3 pixels. E.g. 60 mm gives w = 480, and 90 modules give (480 -
        // 32) / 110 = 4, capped at 3. The +20 keeps room beyond the 16-pixel quiet margins.
        int w = widthMm * 8, h = heightMm * 8, quiet = 16, scale = Math.min(3, (w - 2 * quiet) / (modules.length + 20));
        if (scale < 2) throw new IllegalArgumentException("Barcode too long. Choose a wider label or shorter barcode.");
        // The image starts fully white so only drawn text and bars print dark.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); Graphics2D g = image.createGraphics(); g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, w, h); g.setColor(java.awt.Color.BLACK);
        // For a 40 mm label, h = 320, so the first baseline is max(22, 35) = 35 and the font is
        // min(26, 32) = 26. The store name gets the left 60% and the size the right 36%.
        int y = Math.max(22, h / 9), font = Math.min(26, h / 10); g.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, font)); fit(g, store, quiet, y, (int) (w * .60) - quiet); fit(g, "SIZE " + Variants.labelSize(item), (int) (w * .64), y, (int) (w * .36) - quiet); y += font + 6; fit(g, item.optString("name"), quiet, y, w - 2 * quiet); y += font + 6;
        // MRP falls back to the sale price when the item has no mrp value.
        fit(g, "MRP " + String.format(Locale.ROOT, "%.2f", item.optDouble("mrp", item.optDouble("sale"))), quiet, y, w / 2 - quiet); fit(g, "S.RATE " + String.format(Locale.ROOT, "%.2f", item.optDouble("sale")), (int) (w * .52), y, (int) (w * .48) - quiet); y += 12;
        String variants = Variants.summary(item);
        // The bottom 34 pixels are kept for the code text drawn at h - 10.
        int barBottom = h - 34; g.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 16));
        // Wraps greedily by characters. It fails if not even one character fits, or if less than
        // 58 pixels would remain above the bars.
        while (!variants.isEmpty()) { int i = variants.length(); while (i > 0 && g.getFontMetrics().stringWidth(variants.substring(0, i)) > w - 2 * quiet) i--; if (i == 0 || y + 58 > barBottom) throw new IllegalArgumentException("Variant text needs a taller label."); g.drawString(variants.substring(0, i), quiet, y + 14); variants = variants.substring(i); y += 18; }
        // The bars need at least 25 pixels of height; left centres the symbol horizontally.
        if (y + 25 > barBottom) throw new IllegalArgumentException("Label too short for barcode."); int left = (w - modules.length * scale) / 2; for (int i = 0; i < modules.length; i++) if (modules[i]) g.fillRect(left + i * scale, y, scale, barBottom - y);
        // The human-readable code is centred under the bars.
        g.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 20)); g.drawString(code, (w - g.getFontMetrics().stringWidth(code)) / 2, h - 10); g.dispose(); return image;
    }
    /**
     * Shortens the text one character at a time, adding "…" whenever it is cut, until it fits
     * width. If nothing fits, only "…" is drawn.
     */
    static void fit(Graphics2D g, String value, int x, int y, int width) { int i = value.length(); while (i > 0 && g.getFontMetrics().stringWidth(value.substring(0, i) + (i < value.length() ? "…" : "")) > width) i--; g.drawString(value.substring(0, i) + (i < value.length() ? "…" : ""), x, y); }

    // Packs the label into a 1-bit TSPL bitmap, eight pixels per byte, light pixels as set bits.
    static byte[] tspl(BufferedImage image, int widthMm, int heightMm, int gap, int copies) throws Exception { dimensions(widthMm, heightMm, gap, copies); if (image.getWidth() != widthMm * 8 || image.getHeight() != heightMm * 8) throw new Exception("Label dimensions do not match."); ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(("SIZE " + widthMm + " mm," + heightMm + " mm\r\nGAP " + gap + " mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,0," + widthMm + "," + heightMm * 8 + ",0,").getBytes(StandardCharsets.US_ASCII)); for (int y = 0; y < heightMm * 8; y++) for (int x = 0; x < widthMm * 8; x += 8) { int b = 0; for (int bit = 0; bit < 8; bit++) if ((image.getRGB(x + bit, y) >> 16 & 255) >= 128) b |= 128 >> bit; out.write(b); } out.write(("\r\nPRINT 1," + copies + "\r\n").getBytes(StandardCharsets.US_ASCII)); return out.toByteArray(); }

    /**
     * Preview and output both re-read the text fields, so edits take effect without reopening the
     * form. The one-element array lets the lambda keep the latest preview image.
     */
    static void labels(DesktopApp app, JSONObject item) {
        try {
            // Preview errors are reported through app.error instead of aborting the form, and one
            // preview is rendered immediately.
            DesktopApp.Form form = new DesktopApp.Form(); JTextField width = form.text("Label width mm", "60"), height = form.text("Label height mm", "40"), gap = form.text("Gap mm", "3"), copies = form.text("Copies", "1"); JComboBox mode = form.select("Output", "Windows printer", "Windows printer", "Raw TSPL printer", "Save TSPL file", "Download PNG"); BufferedImage[] preview = new BufferedImage[1]; JLabel previewLabel = new JLabel(); Runnable refresh = () -> { try { int w = Integer.parseInt(width.getText()), h = Integer.parseInt(height.getText()); dimensions(w, h, Integer.parseInt(gap.getText()), Integer.parseInt(copies.getText())); preview[0] = label(item, app.repo.data.getJSONObject("store").optString("store_name"), w, h); previewLabel.setIcon(new ImageIcon(preview[0])); } catch (Exception e) { app.error(e); } }; form.add(DesktopApp.button("Preview", refresh::run)); form.add(new DesktopScrollPane(previewLabel)); refresh.run();
            // The confirm action validates and renders again from the current fields. For Windows
            // printing, millimetres become points (60 mm → 170.08), and the Printable returns a
            // page for each index below c, so copies are printed as separate pages. The raw path
            // lists services that accept auto-sensed byte arrays and sends the TSPL bytes
            // unchanged.
            form.dialog(app, "Print barcode labels", () -> { int w = Integer.parseInt(width.getText()), h = Integer.parseInt(height.getText()), g = Integer.parseInt(gap.getText()), c = Integer.parseInt(copies.getText()); dimensions(w, h, g, c); BufferedImage image = label(item, app.repo.data.getJSONObject("store").optString("store_name"), w, h); String selected = mode.getSelectedItem().toString(); if (selected.equals("Download PNG")) { Path p = app.choose(true, "Rallanor-barcode-" + ItemBarcodes.value(item) + ".png"); if (p != null) ImageIO.write(image, "png", p.toFile()); } else if (selected.equals("Save TSPL file")) { Path p = app.choose(true, "Rallanor-label.tspl"); if (p != null) Store.write(p, tspl(image, w, h, g, c)); } else if (selected.equals("Raw TSPL printer")) { PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.BYTE_ARRAY.AUTOSENSE, null); if (services.length == 0) throw new Exception("No raw-capable Windows printer found. Install the TSC driver."); String[] names = Arrays.stream(services).map(PrintService::getName).toArray(String[]::new); String name = (String) JOptionPane.showInputDialog(app.frame, "Choose your TSPL-compatible TSC printer", "Raw label print", JOptionPane.PLAIN_MESSAGE, null, names, names[0]); if (name != null) { DocPrintJob job = services[Arrays.asList(names).indexOf(name)].createPrintJob(); job.print(new SimpleDoc(tspl(image, w, h, g, c), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null); } } else { java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob(); java.awt.print.Paper paper = new java.awt.print.Paper(); paper.setSize(w * 72 / 25.4, h * 72 / 25.4); paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight()); java.awt.print.PageFormat format = new java.awt.print.PageFormat(); format.setPaper(paper); job.setPrintable((graphics, page, index) -> { if (index >= c) return java.awt.print.Printable.NO_SUCH_PAGE; graphics.drawImage(image, 0, 0, (int) paper.getWidth(), (int) paper.getHeight(), null); return java.awt.print.Printable.PAGE_EXISTS; }, format); if (job.printDialog()) job.print(); } });
        } catch (Exception e) { app.error(e); }
    }
}
