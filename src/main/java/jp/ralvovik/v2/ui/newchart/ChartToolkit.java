/*
 * Abstract access point the chart toolbar uses to reach the activity, settings and content layout.
 * Subclasses supply the activity and the chart operations, and the concrete getters derive the app
 * context, app settings and common chart settings from getMainActivity.
 */
package jp.ralvovik.v2.ui.newchart;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.BitmapCache;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;

public abstract class ChartToolkit {
    public abstract MainActivity getMainActivity();
    public AppContext getRaptor() {
        return getMainActivity().raptor;
    }
    public AppSettings getAppSettings() {
        return getMainActivity().getFXManager().getAppSettings();
    }
    public ChartCommonSettings getChartCommonSetting() {
        return getAppSettings().getChartCommonSettings();
    }
    public abstract BitmapCache getImageMap();
    public abstract ChartContentLayout getContentLayout();
    public abstract void kickTechnicalCalculation();
    public abstract void showErrorMessage(String message);
    public abstract void changeChartScreen(int screenNumber);
}
