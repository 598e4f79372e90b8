/*
 * Pairs a chart value as a double with a Dates.DecimalField and caches the field's text at
 * construction, so toString returns it without reformatting. The factories that take a double
 * return null for NaN, which lets calculators leave bars without a value as empty entries.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;

public class CDecimal {

    /**
     * Captured once; later changes to number do not update it.
     */
    private String text;
    private Dates.DecimalField param;
    public double number;

    public CDecimal(Dates.DecimalField param, double number) {
        super();

        this.param = param;
        this.number = number;
        this.text = param.toString();
    }

    public static CDecimal create(double price, int decimalEffectiveDigit) {
        return (Double.isNaN(price))
            ? null
            : new CDecimal(
                Dates.DecimalField.of(price, decimalEffectiveDigit),
                price
            );
    }

    public static CDecimal create(double price, CurrencyPair currencyPair) {
        return (Double.isNaN(price))
                ? null
                :new CDecimal(
                    Dates.DecimalField.of(price, currencyPair.decimalEffectiveDigit),
                    price
                    );
    }

    /**
     * There is no NaN check here, because the double comes from the field itself.
     */
    public static CDecimal create(Dates.DecimalField price) {
        return new CDecimal(
                price,
                price.toDouble()
        );
    }

    public String toString() {
        return this.text;
    }

}
