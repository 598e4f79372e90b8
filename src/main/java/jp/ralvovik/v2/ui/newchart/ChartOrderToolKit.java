/*
 * Callbacks that let chart views show order result messages and toasts.
 */
package jp.ralvovik.v2.ui.newchart;

public abstract class ChartOrderToolKit {
   public abstract void showMessage(String msg);

   public abstract void showToast(String msg, int yOffset);
}
