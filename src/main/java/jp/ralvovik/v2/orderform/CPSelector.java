/*
 * Holds the chosen currency pair and shows its symbol on a bound button. setView connects a
 * popover, and each non-null pick then updates the stored pair, then the button text, then
 * notifies the listener. The button may be null until setView runs, so setCP and setVisibility
 * only store or skip until then.
 */
package jp.ralvovik.v2.orderform;

import android.widget.Button;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;

/**
 * 通貨ペア選択。
 */
public class CPSelector {
    private Button button;
    private CurrencyPair cp;

    private OnCPChangeListener listener;

    public CurrencyPair getCP() {
        return cp;
    }

    public void setCP(CurrencyPair cp) {
        this.cp = cp;
        if (button != null) {
            button.setText(cp != null ? cp.symbolText : "");
        }
    }

    public void setCPChangeListener(OnCPChangeListener listener) {
        this.listener = listener;
    }

    public void setView(MainActivity activity, Button button) {
        this.button = button;
        // A pair given to setCP before binding is shown here, since setCP alone cannot reach a
        // null button.
        this.button.setText(cp != null ? cp.symbolText : "");
        final CPSelector selector = this;
        CurrencyPairPopoverHelper.setupCPPopoverInstance(activity, this.button, cp -> {
            if (cp == null) {
                return;
            }
            // The listener receives the pair from before the change, while getCP() on the selector
            // already returns the new one.
            CurrencyPair previousCP = this.cp;
            this.cp = cp;
            this.button.setText(cp.symbolText);

            // The listener is read at pick time, so setCPChangeListener may be called before or
            // after setView.
            if (this.listener != null) {
                this.listener.onCPChanged(selector, previousCP);
            }
        });
    }

    public void setVisibility(int visibility) {
        if (button != null) {
            button.setVisibility(visibility);
        }
    }

    public interface OnCPChangeListener {
        void onCPChanged(CPSelector cpSelector, CurrencyPair previousCP);
    }
}
