/*
 * Checks order-form inputs one rule at a time. The first broken rule throws ValidateException,
 * which carries the message to show the user. Every check goes through validateTrue, so callers
 * run the checks they need and catch that one exception type.
 */
package jp.ralvovik.v2.orderform;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.v2.ui.order.OrderForm;

/**
 * バリデーション。
 */
public class Validation {

    public static void validateCP(CurrencyPair cp) {
        validateTrue(cp != null, "通貨ペアを指定してください");
    }

    public static void validateLot(CurrencyPair cp, IntField amount) {
        // A null amount fails here before amount.value is read. The cp argument must be non-null;
        // validateCP performs that check.
        validateTrue(amount != null && Long.signum(amount.value) > 0, "Lot数に正しい値を入れてください");
        // Valid lots lie in the inclusive range from newOrderMinimumLimit to orderMaxLot. For
        // example, with a minimum of 1000, an amount of 500 fails, and %,3d renders the limit as
        // "1,000".
        validateTrue(cp.newOrderMinimumLimit <= amount.value,
                String.format("Lot数は最小発注可能数%,3dLot以上の値を入れてください", cp.newOrderMinimumLimit));
        validateTrue(cp.orderMaxLot >= amount.value,
                String.format("ご注文いただける最大Lot数は%,3dLot以下となっております", cp.orderMaxLot));
    }

    public static void validateLotForClose(CurrencyPair cp, OrderForm.ClosePositionModel cpm, IntField amount) {
        validateTrue(cpm.isAvailable(), "選択されたポジションはすでに決済されております。");
        validateTrue(amount != null && Long.signum(amount.value) > 0, "Lot数に正しい値を入れてください");

        IntField exitPossibleQty = cpm.getExitPossibleQty();
        // compareAmount <= 0 lets the amount equal the remaining quantity, so the whole position
        // can be closed, but it cannot exceed it.
        validateTrue(amount.compareAmount(exitPossibleQty) <= 0,
            String.format("決済Lot数は、残Lot数(%,d)以内で指定してください", exitPossibleQty.value));
    }

    public static void validateOrderExpire(Validity orderExpire, DateField orderExpireDay, TimeField orderExpireTime) {
        validateTrue(orderExpire != null, "有効期限を指定してください");
        // GTDD needs only a date, and GTD needs both a date and a time. Any other validity needs
        // neither field.
        if (orderExpire == Validity.GTDD) {
            validateTrue(orderExpireDay != null, "有効期限日付を指定してください");
        } else if (orderExpire == Validity.GTD) {
            validateTrue(orderExpireDay != null && orderExpireTime != null, "有効期限時間を指定してください");
        }
    }

    public static void validatePip(IntField pip, String errorMessage) {
        // A pip of zero passes, while a price must be strictly positive. The sign of the unscaled
        // value is the sign of the decimal.
        validateTrue(pip != null && Long.signum(pip.value) >= 0, errorMessage);
    }

    public static void validatePrice(DecimalField price, String errorMessage) {
        validateTrue(price != null && Long.signum(price.unscaled) > 0, errorMessage);
    }

    public static void validateRate(Quote rate) {
        validateTrue(rate != null, "現在レートの配信がない通貨ペアのため注文できません");
    }

    public static void validateSlippage(IntField slippage) {
        validateTrue(slippage != null && Long.signum(slippage.value) >= 0, "許容スリップに正しい値を入れてください");
        // Slippage is valid from 0 to 999 inclusive. A null value already fails on the line above.
        validateTrue(slippage.value <= 999L, "許容スリップに999を超えない値を入れてください");
    }

    public static void validateTrue(boolean condition, String errorMessage) {
        if (!condition) {
            // sneakyThrow throws the exception itself; this outer throw only lets the compiler see
            // that the branch ends.
            throw sneakyThrow(new ValidateException(errorMessage));
        }
    }

    // ValidateException を throws 宣言なしで投げる
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets ValidateException leave without any method declaring
        // it.
        throw (T) thrown;
    }

    public static class ValidateException extends RuntimeException {
        public ValidateException(String message) {
            super(message);
        }
    }
}
