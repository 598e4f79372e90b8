/*
 * Computes a directional-movement indicator: +DI, -DI, ADX and ADXR. calculate fills per-slot
 * range and plus/minus movement arrays from each bar and the bar after it. It then smooths them
 * with calcDMIMA, derives DI with calcDMIDI, DX with calcDMIDX, ADX with calcDMIADX and ADXR with
 * calcDMIADXR, in that order because each step reads the previous step's array. Every array has
 * one slot per bar and starts as NaN, and each smoothing runs from the high end toward index 0.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;

public class OLDDMICalc extends TechCalculator {

    /**
     * Smoothing periods: tr for the range, pdi and mdi for the two movement arrays, adx for DX,
     * and adxr for the ADXR lag.
     */
    private int tr;
    private int pdi;
    private int mdi;
    private int adx;
    private int adxr;

    public OLDDMICalc(int tr, int pdi, int mdi, int adx, int adxr) {
        this.tr = tr;
        this.pdi = pdi;
        this.mdi = mdi;
        this.adx = adx;
        this.adxr = adxr;
    }


    /**
     * Finds the highest index holding a number and seeds myAdx maType1 - 1 slots below it with the
     * average of those maType1 values. It then fills lower indices with (previous * (n - 1) +
     * value) / n. Example: with the last number at 8 and n = 3, slots 8, 7 and 6 are averaged into
     * slot 6. When the period reaches length, myAdx is left untouched.
     */
    private void calcDMIADX(double[] myDmi, int maType1, double[] myAdx, int length) {
        if (maType1 >= length) {
            return;
        }

        double mySum = 0.0;

        // ユニット処理
        // 1.データが入っている終端の位置を表す変数
        int lastPosition = 0;

        for (int i = length - 1; i >= 0; i--) {
            if (!Double.isNaN(myDmi[i])) {
                lastPosition = i;
                break;
            }
        }

        // 2.算出に必要なデータの開始位置を算出する
        int startPosition = length - (length - lastPosition - 1);

        // 3.内部分
        int endPosition = startPosition - maType1;
        if (endPosition >= 0) {
            for (int i = startPosition - 1; i >= endPosition; i--) {
                mySum += myDmi[i];
            }
            myAdx[endPosition] = mySum / maType1;

            // 4.残りを計算する

            for (int i = endPosition - 1; i >= 0; i--) {
                // Example with n = 14: the slot takes 13/14 of the slot above plus 1/14 of the new
                // DX.
                myAdx[i] = (myAdx[i + 1] * (maType1 - 1) + myDmi[i]) / maType1;
            }
        }
    }

    // ADXR
    private void calcDMIADXR(double[] myAdx, double maType2, double[] myAdxr, int length) {
        // Averages each ADX with the ADX maType2 slots above it. A slot whose partner is out of
        // range or NaN becomes NaN. Example with adxr = 14: slot 0 becomes (adx[0] + adx[14]) / 2.
        if (maType2 >= length) {
            return;
        }

        // ユニット処理

        // 1.データが入っている終端の位置を表す変数
        int endPosition = 0;
        for (int i = length - 1; i >= 0; i--) {
            if (!Double.isNaN(myAdx[i])) {
                endPosition = i;
                break;
            }
        }

        // 2.算出に必要なデータの開始位置を算出する
        int startPosition = length - endPosition - 1;

        // 3.内部分を計算する
        for (int i = 0; i < length - startPosition; i++) {
            if (((int) maType2 + i) <= myAdx.length && ((int) maType2 + i) < length && !Double.isNaN(myAdx[i]) && !Double.isNaN(myAdx[(int) maType2 + i])) {
                myAdxr[i] = (myAdx[i] + myAdx[(int) maType2 + i]) / 2;
            } else {
                myAdxr[i] = Double.NaN;
            }
        }
    }

    // DI
    private void calcDMIDI(double[] mATR, double[] mPDM, double[] mMDM, double[] myPDI, double[] myMDI, int length) {
        // Expresses smoothed movement as a percent of smoothed range; for example, 0.3 over 1.2
        // gives 25. A NaN input gives NaN, and a zero range gives 0.
        double diplus, diminus;

        diplus = diminus = 0.0;
        for (int i = 0; i < length; i++) {
            if (Double.isNaN(mATR[i]) || Double.isNaN(mPDM[i])) {
                diplus = Double.NaN;
            } else {
                diplus = (mATR[i] > 0.0) ? ((mPDM[i] / mATR[i]) * 100) : 0;
            }
            if (Double.isNaN(mATR[i]) || Double.isNaN(mMDM[i])) {
                diminus = Double.NaN;
            } else {
                diminus = (mATR[i] > 0.0) ? ((mMDM[i] / mATR[i]) * 100) : 0;
            }
            myPDI[i] = diplus;  // +DI
            myMDI[i] = diminus; // -DI
        }
    }

    // DX
    private void calcDMIDX(double[] myPDI, double[] myMDI, double[] myDX, int length) {
        // DX is |+DI - -DI| / (+DI + -DI) * 100; for example, 30 and 10 give 50. A zero sum gives
        // 0.
        double diplus;

        for (int i = 0; i < length; i++) {
            diplus = myPDI[i] - myMDI[i]; // +DI-(-DI)
            double txt = myPDI[i] + myMDI[i]; // +DI+(-DI)
            if (Double.isNaN(myPDI[i]) || Double.isNaN(myMDI[i])) {
                diplus = Double.NaN;
            } else {
                diplus = (txt != 0.0) ? (Math.abs(diplus) / txt) * 100 : 0.0;
            }
            myDX[i] = diplus; // DX
        }
    }

    // ATR、PDI、MDI
    private void calcDMIMA(double[] mKeisan, double[] myKeisan, int maType1, int length) {
        // Seeds myKeisan[length - maType1 - 1] with the average of the maType1 values from that
        // slot up to length - 2, leaving out the last slot. It then recurses toward 0 as
        // calcDMIADX does. Example: length 20 and n = 14 average slots 5 to 18 into slot 5. A NaN
        // inside the window makes the seed and every lower slot NaN.
        double mySum = 0.0;
        if (maType1 >= length) {
            return;
        }
        int startPosition = length - maType1 - 1;
        int endPosition = length - 2;
        for (int i = endPosition; i >= startPosition; i--) {
            mySum += mKeisan[i];
        }
        myKeisan[startPosition] = mySum / maType1;
        for (int i = startPosition - 1; i >= 0; i--) {
            myKeisan[i] = (myKeisan[i + 1] * (maType1 - 1) + mKeisan[i]) / maType1;
        }
    }

    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> priceBars, CurrencyPair currencyPair) {
        int length = priceBars.size();
        double priceAtr[] = new double[length],
                priceDmPlus[] = new double[length],
                priceDmMinus[] = new double[length],
                ma7[] = new double[length],
                ma8[] = new double[length],
                priceDiPlus[] = new double[length],
                priceDiMinus[] = new double[length],
                priceDx[] = new double[length],
                ma12[] = new double[length],
                ma13[] = new double[length],
                ma14[] = new double[length];

        // Set array value.
        for (int i = 0, count = length - 1; i < count; i++) {
            // Slot i pairs bar i (prev) with bar i + 1 (curr). The loop stops one short, so the
            // last slot has no pair.
            priceAtr[i] = Double.NaN;
            priceDmPlus[i] = Double.NaN;
            priceDmMinus[i] = Double.NaN;
            ma7[i] = Double.NaN;
            ma8[i] = Double.NaN;
            priceDiPlus[i] = Double.NaN;
            priceDiMinus[i] = Double.NaN;
            priceDx[i] = Double.NaN;
            ma12[i] = Double.NaN;
            ma13[i] = Double.NaN;
            ma14[i] = Double.NaN;

            // Calc TR
            ChartStreamManager.PriceBar prev = priceBars.get(i), curr = priceBars.get(i + 1);

            // Any missing price leaves every array NaN at this slot.
            if (curr.high == null
                    || curr.low == null
                    || prev.high == null
                    || prev.low == null
                    || curr.close == null) {
                continue;
            }
            double priceHigh = curr.high.toDouble();
            double priceLow = curr.low.toDouble();
            double prevHigh = prev.high.toDouble();
            double prevLow = prev.low.toDouble();
            // Read from curr, not from prev.
            double prevClose = curr.close.toDouble();

            double tmpDmPlus;
            double tmpDmMinus;

            // The rules below run in order, and later ones overwrite earlier ones. A movement
            // stays NaN when no rule sets it.
            if (priceHigh < prevLow || (priceHigh <= prevHigh && priceLow <= prevLow)) {
                tmpDmPlus = prevHigh - priceHigh;
            } else {
                tmpDmPlus = Double.NaN;
            }
            if (priceLow > prevHigh || (priceHigh >= prevHigh && priceLow >= prevLow)) {
                tmpDmMinus = priceLow - prevLow;
            } else {
                tmpDmMinus = Double.NaN;
            }
            if (priceHigh == prevHigh && priceLow == prevLow) {
                tmpDmPlus = 0.0;
                tmpDmMinus = 0.0;
            }
            // When curr's range covers prev's, both movements are 0.
            if (priceHigh >= prevHigh && priceLow <= prevLow) {
                tmpDmPlus = 0.0;
                tmpDmMinus = 0.0;
            }
            // When curr's range lies inside prev's, the larger shrink wins. Example: prev
            // 1.30/1.20 and curr 1.27/1.21 give work1 0.03 and work2 0.01, so plus becomes 0.03
            // and the check below zeroes minus.
            if (priceHigh <= prevHigh && priceLow >= prevLow) {
                double work1 = prevHigh - priceHigh;
                double work2 = priceLow - prevLow;
                if (work1 > work2) {
                    tmpDmPlus = work1;
                }
                if (work1 < work2) {
                    tmpDmMinus = work2;
                }
                if (work1 == work2) {
                    tmpDmPlus = 0.0;
                    tmpDmMinus = 0.0;
                }
            }
            // At most one movement stays positive.
            if (tmpDmPlus > 0.0) {
                tmpDmMinus = 0.0;
            }
            if (tmpDmMinus > 0.0) {
                tmpDmPlus = 0.0;
            }

            // Range is the largest of prev's high-low span and the distances from curr's close to
            // prev's high and low.
            priceAtr[i] = Math.max(Math.max(prevHigh - prevLow, prevHigh - prevClose), prevClose - prevLow);
            priceDmPlus[i] = tmpDmPlus;
            priceDmMinus[i] = tmpDmMinus;
        }

        // The unpaired last slot is set to NaN in every array.
        priceAtr[length - 1] = Double.NaN;
        priceDmPlus[length - 1] = Double.NaN;
        priceDmMinus[length - 1] = Double.NaN;
        ma7[length - 1] = Double.NaN;
        ma8[length - 1] = Double.NaN;
        priceDiPlus[length - 1] = Double.NaN;
        priceDiMinus[length - 1] = Double.NaN;
        priceDx[length - 1] = Double.NaN;
        ma12[length - 1] = Double.NaN;
        ma13[length - 1] = Double.NaN;
        ma14[length - 1] = Double.NaN;

        // Order matters: DI needs all three smoothed arrays, DX needs DI, ADX needs DX and ADXR
        // needs ADX.
        calcDMIMA(priceAtr, ma7, tr, length);
        calcDMIMA(priceDmPlus, ma8, pdi, length);
        calcDMIMA(priceDmMinus, ma13, mdi, length);
        calcDMIDI(ma7, ma8, ma13, priceDiPlus, priceDiMinus, length);
        calcDMIDX(priceDiPlus, priceDiMinus, priceDx, length);
        calcDMIADX(priceDx, adx, ma12, length);
        calcDMIADXR(ma12, adxr, ma14, length);

        // Set result.
        List<CDecimal> plus = new ArrayList<>(),
                minus = new ArrayList<>(),
                adxResult = new ArrayList<>(),
                adxr2Result = new ArrayList<>();

        // Drops the last slot, so each list has length - 1 entries, each created with 3 as the
        // digits argument.
        for (int i = 0, count = length - 1; i < count; i++) {
            plus.add(CDecimal.create(priceDiPlus[i], 3));
            minus.add(CDecimal.create(priceDiMinus[i], 3));
            adxResult.add(CDecimal.create(ma12[i], 3));
            adxr2Result.add(CDecimal.create(ma14[i], 3));
        }

        // Slot 0 is null, so +DI, -DI, ADX and ADXR sit at indices 1 to 4.
        return Arrays.asList(
                null,
                Result.apply(plus),
                Result.apply(minus),
                Result.apply(adxResult),
                Result.apply(adxr2Result)
        );
    }
}
