/*
 * Parses entered amounts into doubles limited to eight integer digits and two decimals, computes
 * stock after a purchase, sale or adjustment, and maps a stock level to a status label. Any parse
 * failure, including null or non-numeric input, becomes an IllegalArgumentException with a
 * user-facing message.
 */
package com.rallanor.stockmanagement;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class StockRules {
    private StockRules() {}
    public static double storedStock(String v) {
        try {
            BigDecimal n = new BigDecimal(v.trim());
            // Because of stripTrailingZeros, "5.500" counts as one decimal and passes, while
            // "5.555" fails; negatives pass here, unlike in decimal.
            if (n.abs().compareTo(new BigDecimal("99999999.99")) > 0 || n.stripTrailingZeros().scale() > 2) 
                throw new IllegalArgumentException();
            return n.doubleValue();
        } catch (Exception e) { 
            throw new IllegalArgumentException("Invalid stored stock: expected a signed number with at most 2 decimals."); 
        }
    }
    public static double decimal(String v, String field) {
        try {
            BigDecimal n = new BigDecimal(v.trim());
            if (n.signum() < 0 || n.compareTo(new BigDecimal("99999999.99")) > 0 || n.stripTrailingZeros().scale() > 2) 
                throw new IllegalArgumentException();
            return n.doubleValue();
        } catch (Exception e) { 
            throw new IllegalArgumentException(field + ": enter a positive number with at most 2 decimals (zero is allowed)."); 
        }
    }
    public static double balance(double stock, double qty, String type) {
        if (!type.equals("Purchase") && !type.equals("Sales") && !type.equals("Adjustment")) 
            throw new IllegalArgumentException("Unknown transaction type.");
        if (!Double.isFinite(stock)) throw new IllegalArgumentException("Invalid current stock.");
        // Adjustments may set the stock to zero; purchases and sales need a positive quantity
        if (!Double.isFinite(qty) || qty < 0 || (!type.equals("Adjustment") && qty == 0)) 
            throw new IllegalArgumentException("Enter a quantity greater than zero.");
        // Example: stock 10 with a sale of 3 gives 7, but an adjustment of 3 gives 3 whatever the
        // stock was.
        double raw = type.equals("Adjustment") 
            ? qty 
            : stock + (type.equals("Sales") ? -qty : qty);
        // A purchase may still leave a negative result if the stored stock was already negative.
        if (raw < 0 && !type.equals("Purchase")) 
            throw new IllegalArgumentException("Not enough stock. Available: " + stock);
        if (raw > 9.999999999E07) 
            throw new IllegalArgumentException("Stock exceeds the supported limit.");
        // Rounding to two decimals removes binary error, so 0.1 + 0.2 becomes 0.3.
        return BigDecimal.valueOf(raw).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
    public static String status(double stock, double threshold) {
        // The threshold is inclusive: stock 5 with threshold 5 gives Low Stock.
        return stock <= 0 ? "Out of Stock" : stock <= threshold ? "Low Stock" : "In Stock";
    }
}
