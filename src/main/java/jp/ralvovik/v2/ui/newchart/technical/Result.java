/*
 * Holds one output series of a calculator: either a list of CDecimal values (data) or a list of
 * price bars (data4), with the other null, plus its length and an offset.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;

public class Result {

    public final List<CDecimal> data;
    public final List<PriceBar> data4;

    public final int length;
    public final int offset;

    private Result(List<CDecimal> data, List<PriceBar> data4, int length, int offset) {
        this.data = data;
        this.data4 = data4;
        this.length = length;
        this.offset = offset;
    }

    /**
     * length is read from the list, so the list must not be null; offset defaults to 0.
     */
    public static Result apply(List<CDecimal> data) {
        return new Result(data, null, data.size(), 0);
    }

    public static Result apply(List<CDecimal> data, int offset) {
        return new Result(data, null, data.size(), offset);
    }

    /**
     * Arrays.asList wraps the array without copying, so later writes to the array show through
     * data.
     */
    public static Result apply(CDecimal[] data) {
        return new Result(Arrays.asList(data), null, data.length, 0);
    }

    public static Result apply(CDecimal[] data, int offset) {
        return new Result(Arrays.asList(data), null, data.length, offset);
    }

    /**
     * Here data is null, so readers must check which list is set.
     */
    public static Result forP4(List<PriceBar> data4) {
        return new Result(null, data4, data4.size(), 0);
    }

}
