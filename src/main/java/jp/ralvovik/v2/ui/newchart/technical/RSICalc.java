/*
 * Computes three RSI lines for periods s, m and l with the method chosen by calcType. CUTLER sums
 * the close-to-close rises and falls inside each window and takes the rise share. WILDER seeds
 * average gain and loss from p differences at the high-index end of the list. It then smooths them
 * toward index 0 with (p - 1)/p weighting. Both give 100 when there is no movement.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import lombok.AllArgsConstructor;

/**
 * RSI
 */
public class RSICalc extends TechCalculator {

    // 期間
    private int s;
    private int m;
    private int l;

    private CalcType calcType;

    public RSICalc(int s, int m, int l, CalcType calcType) {
        super();
        this.s = s;
        this.m = m;
        this.l = l;
        this.calcType = calcType;
    }

    private List<CDecimal> rsi(List<PriceBar> data, int p) {
        switch (calcType) {

        case CUTLER: {
            ForwardIt<PriceBar> iter = new ForwardIt<>(data);
            return CollectionUtils.toList(
                    CalcUtil.periodIt(data, p, 1, (n, n2) -> {
                        double sUp = 0.0;
                        double sDown = 0.0;

                        // n3 trails the iterator from n - 1, so each step pairs data.get(n3) with
                        // the iterator's bar; reading index n - 1 needs n of at least 1.
                        iter.init(n, p);
                        int n3 = n - 1;
                        while (iter.hasNext()) {
                            var f1 = data.get(n3);
                            var f2 = iter.next();
                            n3++;
                            var fcd = f1.closeValue;
                            var fpd = f2.closeValue;

                            // A zero change counts as a rise of zero; e.g. changes +2, -1, +1 give
                            // sUp 3, sDown 1 and an RSI of 75.
                            if (fcd >= fpd) {
                                sUp += (fcd - fpd);
                            } else {
                                sDown += (fpd - fcd);
                            }
                        }
                        // With no movement at all this yields 100, as the Wilder branch.
                        return CDecimal.create((sUp + sDown) == 0 ? 100.0 : sUp / (sUp + sDown) * 100.0, 3);
                    }));
        }
        case WILDER: {
            int srcLen = data.size();
            CDecimal[] rsiList = new CDecimal[srcLen];
            double au;
            double ad;
            // skip stays 0, so every n + skip below equals n.
            int skip = 0;
            {
                int n = srcLen;
                // Stops once n + p fits in the list, leaving n = srcLen - p; the last p entries
                // stay null because they lack p differences.
                while (n > 0) {
                    if (n + skip + p <= srcLen) {
                        break;
                    }
                    rsiList[n - 1] = null;
                    n--;
                }

                // With exactly p bars n ends at 0, so no seed is computed and the list stays all
                // null as well.
                if (srcLen < p) {
                    return Arrays.asList(rsiList);
                }

                // 最初の1つを生成
                if (n > 0) {

                    /* 初回である */
                    if (data.get(n + skip - 1) != null) {
                        double sumUp = 0.0;
                        double sumDown = 0.0;
                        // The seed uses the p differences data[i] - data[i + 1] for i from n - 1,
                        // so the first value lands at srcLen - p - 1 and needs p + 1 bars.
                        for (int i = n + skip - 1; i < n + skip - 1 + p; i++) {
                            if ((i + 1 < srcLen) &&
                                    (data.get(i) != null && data.get(i + 1) != null)) {
                                double dist = data.get(i).closeValue - data.get(i + 1).closeValue;

                                if (dist >= 0) {
                                    sumUp = sumUp + dist;
                                } else {
                                    sumDown = sumDown - dist;
                                }
                            }
                        }
                        au = sumUp / p;
                        ad = sumDown / p;

                        var auad = au + ad;
                        if (auad == 0) {
                            rsiList[n - 1] = CDecimal.create(100.0, 3);
                        } else {
                            rsiList[n - 1] = CDecimal.create(au / auad * 100.0, 3);
                        }
                    } else {
                        rsiList[n - 1] = null;
                        au = 0;
                        ad = 0;
                    }
                } else {
                    au = 0;
                    ad = 0;
                }
                // n is one above the seeded slot, so subtracting 2 moves to the index just below
                // it.
                n -= 2;

                while (n >= 0) {
                    var x = n + skip;
                    if ((x + 1) < srcLen) {
                        if (data.get(x) != null && data.get(x + 1) != null) {
                            var a0 = data.get(x).closeValue;
                            var a1 = data.get(x + 1).closeValue;

                            double dist = a0 - a1;

                            // e.g. p 14, au 0.5, ad 0.3 and a rise of 0.7 give au = (0.5 * 13 +
                            // 0.7)/14 ≈ 0.514 and ad = 0.3 * 13/14 ≈ 0.279, so RSI ≈ 64.9; a zero
                            // change decays both.
                            if (dist > 0) {
                                au = (au * (p - 1) + dist) / p;
                                ad = ad * (p - 1) / (double) p;
                            } else if (dist < 0) {
                                au = au * (p - 1) / (double) p;
                                ad = (ad * (p - 1) - dist) / p;
                            } else {
                                au = au * (p - 1) / (double) p;
                                ad = ad * (p - 1) / (double) p;
                            }

                            var auad = au + ad;
                            if (auad == 0) {
                                rsiList[n] = CDecimal.create(100.0, 3);
                            } else {
                                rsiList[n] = CDecimal.create(au / auad * 100.0, 3);
                            }
                        } else {
                            // A null bar leaves this entry null and carries au and ad over
                            // unchanged.
                            rsiList[n] = null;
                        }
                    } else {
                        rsiList[n] = null;
                    }
                    n--;
                }
            }

            return Arrays.asList(rsiList);
        }
        default:
            return null;
        }

    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {
        var rsiS = rsi(data, this.s);
        var rsiM = rsi(data, this.m);
        var rsiL = rsi(data, this.l);

        return Arrays.asList(
                Result.apply(rsiS),
                Result.apply(rsiM),
                Result.apply(rsiL));
    }

    /**
     * RSI計算方法
     *
     */
    @AllArgsConstructor
    public enum CalcType {
        CUTLER(0, "カトラー式"),
        WILDER(1, "ワイルダー式");

        public final int code;
        public final String text;

        /**
         * Texts come in declaration order, so an index into the array matches ordinal().
         */
        public static String[] getAllTexts() {
            var temp = new ArrayList<String>();
            for (var obj : CalcType.values()) {
                temp.add(obj.text);
            }
            return temp.toArray(new String[] {});
        }

        /**
         * An unknown code gives null.
         */
        public static CalcType getByCode(int code) {
            for (var obj : CalcType.values()) {
                if (obj.code == code)
                    return obj;
            }
            return null;
        }
    }
}
