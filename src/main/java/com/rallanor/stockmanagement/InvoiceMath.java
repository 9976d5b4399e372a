/*
 * Static helpers that compute line amounts, tax and invoice totals through BigDecimal and return
 * doubles rounded to cents; total also rejects out-of-range results.
 */
package com.rallanor.stockmanagement;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Money arithmetic rounded half-up to two decimal places. */
public final class InvoiceMath {
    private InvoiceMath() {
    }

    public static double round(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds to 2.68.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double line(double sellingPrice, double quantity) {
        return BigDecimal.valueOf(sellingPrice).multiply(BigDecimal.valueOf(quantity))
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * percentage is a whole-number rate: 1000 at 18 gives 18000, shifted two places to 180.00.
     */
    public static double tax(double taxable, double percentage) {
        return BigDecimal.valueOf(taxable).multiply(BigDecimal.valueOf(percentage)).movePointLeft(2)
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double total(double subtotal, double taxes, double laborCharge, double serviceCharge, double discount) {
        double value = round(subtotal + taxes + laborCharge + serviceCharge - discount);
        // NaN, infinite, negative (discount above the rest) or above 99,999,999.99 totals throw.
        if (!Double.isFinite(value) || value < 0 || value > 99_999_999.99)
            throw new IllegalArgumentException("Discount or invoice total is outside the supported range.");
        return value;
    }
}
