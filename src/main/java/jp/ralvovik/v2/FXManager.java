/*
 * Holds the straddle setting for normal orders and for quick orders as Dates.ReferenceFlag values,
 * loaded once from AppSettings in the constructor. Callers read and write them as booleans, with
 * true mapping to ARI and false to NASI. Changes stay in memory; nothing here writes them back to
 * AppSettings.
 */
package jp.ralvovik.v2;

import android.content.Context;

import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.AppSettings;

public class FXManager {

    private AppSettings appSettings;
    /** 注文の両建て設定 */
    private Dates.ReferenceFlag orderStraddle;
    /** クイック注文の両建て設定 */
    private Dates.ReferenceFlag quickOrderStraddle;

    //---Constructor---------------------------------------------------------------------------------
    public FXManager(Context context) {
        appSettings = AppSettings.load(context);
        // The stored int is converted to its decimal string because parseCode takes a code string;
        // for example, 1 becomes "1".
        orderStraddle = Dates.ReferenceFlag.parseCode(Integer.toString(appSettings.getStraddle()));
        // The setters replace the reference instead of changing a shared object, so after either
        // setter runs the two settings vary independently.
        quickOrderStraddle = orderStraddle; // 初期値は通常注文と同じ
    }

    //---Getter/Setter-------------------------------------------------------------------------------
    public AppSettings getAppSettings() {
        return appSettings;
    }

    public boolean getOrderStraddle() {
        return this.orderStraddle.equals(Dates.ReferenceFlag.ARI);
    }

    public boolean getQuickOrderStraddle() {
        return this.quickOrderStraddle.equals(Dates.ReferenceFlag.ARI);
    }

    public void setOrderStraddle(boolean flag) {
        this.orderStraddle = flag ? Dates.ReferenceFlag.ARI : Dates.ReferenceFlag.NASI;
    }

    public void setQuickOrderStraddle(boolean flag) {
        this.quickOrderStraddle = flag ? Dates.ReferenceFlag.ARI : Dates.ReferenceFlag.NASI;
    }

}
