package jp.ralvovik.v2.ui.newchart.technical;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;

/**
 * Holds a price both as a formatted Dates.Price and as a raw double. The text is fixed when the
 * object is built.
 */
public class CDecimal {

    private String text;
    private Dates.Price param;
    public double number;

    public CDecimal(Dates.Price param, double number) {
        super();

        this.param = param;
        this.number = number;
        this.text = param.toString();
    }

    public static CDecimal create(double price, int decimalEffectiveDigit) {
        // NaN becomes null, so padding entries such as the early EMA values come back as null.
        return (Double.isNaN(price))
            ? null
            : new CDecimal(
                Dates.Price.of(price, decimalEffectiveDigit),
                price
            );
    }

    public static CDecimal create(double price, CurrencyPair currencyPair) {
        return (Double.isNaN(price))
                ? null
                :new CDecimal(
                    Dates.Price.of(price, currencyPair.decimalEffectiveDigit),
                    price
                    );
    }

    public static CDecimal create(Dates.Price price) {
        return new CDecimal(
                price,
                price.toDouble()
        );
    }

    public String toString() {
        return this.text;
    }

}
