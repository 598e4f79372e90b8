/*
 * Shows the design-settings menu with two rows, one opening the rate-list design page and one
 * opening the order-screen design page. setupView styles the table, gives each button the theme's
 * disclosure image and attaches one click listener to both the button and its parent row. Each tap
 * builds a new child layout and passes it to openNextScreen.
 */
package jp.ralvovik.v2.ui.design_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

@SuppressLint("ViewConstructor")
public class DesignSettingContentLayout extends BaseContentGroupLayout {

    public DesignSettingContentLayout(MainActivity mainActivity) {
        super(mainActivity);
        setShowSecondBar(false);
        // Fixed root screen id for this menu; the child pages are given 12 as their fallback.
        setRootScreenId(52);
        setTitle("デザイン設定");
        setEnabledTopRightBtn(false);
        setupView();
    }

    private void setupView() {
        TableLayout tableLayout = findViewById(R.id.layout_table);
        getThemeManager().setBgTable(tableLayout);
        Drawable chevron = getThemeManager().getImageFromKey("detail_disclosure_button");
        int[] btnIds = {
                R.id.button_setting_rate_design,
                R.id.button_setting_order_design,
        };
        // Both ids must appear in the switch; an id without a case gets no listener and stays
        // inert.
        for (int id : btnIds) {
            ImageButton btn = findViewById(id);
            btn.setBackground(chevron);
            View.OnClickListener listener = null;
            switch (id) {
                // レート一覧
                case R.id.button_setting_rate_design:
                    listener = view -> {
                        openNextScreen(new DesignRateSettingContentLayout(getMainActivity(), 12), null);
                    };
                    break;
                // 注文画面
                case R.id.button_setting_order_design:
                    listener = view -> {
                        // The order page is opened with the login requirement turned off.
                        openNextScreen(new DesignOrderSettingContentLayout(getMainActivity(), 12, false), null);
                    };
                    break;
                default:
                    break;
            }
            if (listener != null) {
                btn.setOnClickListener(listener);
                // The cast assumes each button sits directly inside a TableRow, and a different
                // parent throws ClassCastException. The row shares the button's listener so the
                // whole row is a tap target.
                TableRow tableRow = (TableRow) btn.getParent();
                tableRow.setClickable(true);
                tableRow.setOnClickListener(listener);
            }
        }
    }

    @Override
    public View onCreateContentLayout(Bundle bundle) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.design_setting, null);
    }

}
