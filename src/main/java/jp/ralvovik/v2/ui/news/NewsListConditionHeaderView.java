/*
 * Provides the vendor filter for the news list: a condition object holding every vendor and the
 * selected subset, and an input screen that edits it with one switch per vendor plus a save
 * switch. A listener interface hands the edited condition back. The input screen works on the
 * condition object itself, so each switch change is visible through the caller's reference at
 * once. Leaving the screen passes that object to the listener. Destroying the screen writes the
 * save flag and, depending on it, the vendor selection to AppSettings. The header view only hands
 * its condition to SearchConditionHeader.
 */
package jp.ralvovik.v2.ui.news;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SwitchButton;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

/**
 * ニュースリスト画面の表示サーチモデル
 */
public class NewsListConditionHeaderView extends SearchConditionHeader {

    /**
     * ニュースリスト画面のサーチ条件
     */
    public static class ConditionForNewsList implements SearchConditionHeader.SearchCondition {

        /**
         * 配信元リスト
         */
        private final Dates.ChartSource[] vendors;
        /**
         * 設定内容を保存しておくかどうか
         */
        private Boolean isSave = true;
        /**
         * 選択中の配信元
         */
        private List<Dates.ChartSource> selectedVendors;

        /**
         * コンストラクタ
         *
         * @param vendors         配信元リスト
         * @param selectedVendors 選択済みの配信元リスト
         * @param setting         保存済みの設定
         */
        public ConditionForNewsList(Dates.ChartSource[] vendors
                                        , List<Dates.ChartSource> selectedVendors
                                        , Map setting) {
            this.vendors = vendors;
            // The list is kept by reference, so later add and remove calls change the caller's
            // list.
            this.selectedVendors = selectedVendors;

            // settingがnullの場合など
            if (setting != null && setting.get("isSave") != null) {
                // A null map or a missing key leaves isSave at its default of true; a non-Boolean
                // value fails this cast.
                this.isSave = (Boolean) setting.get("isSave");
            }
        }

        /**
         * リストにアイテムを追加
         *
         * @param vendor 追加項目
         */
        public void addSelectedVendor(Dates.ChartSource vendor) {
            // The contains check keeps the list free of duplicates, which isNotSet's size
            // comparison relies on.
            if (!selectedVendors.contains(vendor)) {
                selectedVendors.add(vendor);
            }
        }

        @Override
        public void clear() {
            // Wraps the fixed-size Arrays.asList view in a new ArrayList, so later add and remove
            // calls work and leave the vendors array untouched.
            this.selectedVendors = new ArrayList<>(Arrays.asList(this.vendors));
        }

        /**
         * 選択された配信元を取得
         *
         * @return 選択された配信元
         */
        public List<Dates.ChartSource> getSelectedVendors() {
            return this.selectedVendors;
        }

        @Override
        public String getText(AppContext pushManager) {
            // When every vendor is selected, the text is the all-vendors label instead of a list
            // of names.
            if (isNotSet()) {
                return "全配信元";
            }
            else {
                var self = this;
                // Labels follow the order of the vendors array, not selection order: with vendors
                // A, B, C and selected C, A the text is "A,C".
                return CollectionUtils.joinMapped(CollectionUtils.filter(
                                Arrays.asList(this.vendors), s -> self.selectedVendors.contains(s)),
                        s -> s.label, null, ",", null);
            }
        }

        /**
         * 入力に不正は無いかの確認
         *
         * @return 不正有りは true, 不正無しは false
         */
        public boolean isError() {
            // An empty selection is the only error; while it holds, the input screen colors the
            // rows red and shows a message.
            return this.selectedVendors.size() == 0;
        }

        @Override
        public boolean isNotSet() {
            // Compares counts only, so it assumes every selected entry is a distinct member of
            // vendors.
            return this.selectedVendors.size() == this.vendors.length;
        }

        public void removeSelectedVendor(Dates.ChartSource vendor) {
            if (this.selectedVendors.contains(vendor)) {
                selectedVendors.remove(vendor);
            }
        }

        protected void saveCondition(AppSettings appSettings) {
            // The save flag is written under the "NEWS" view settings on every call; the vendor
            // list is written only in the cases below.
            HashMap<String, Object> saveSource = new HashMap<>();
            saveSource.put("isSave", this.isSave);
            appSettings.setViewSettings("NEWS", saveSource);
            // Saving with a non-empty selection stores that selection; saving with an empty one
            // leaves the stored vendors unchanged.
            if (this.isSave && !isError()) {
                appSettings.setNewsSelectedVendors(getSelectedVendors());
            }
            else if (!this.isSave) {
                // With saving off, the stored selection is reset to every vendor.
                appSettings.setNewsSelectedVendors(Arrays.asList(this.vendors));
            }
        }

        /**
         * 選択された配信元を設定
         *
         * @param newList 新しいリスト
         */
        public void setSelectedVendors(List<Dates.ChartSource> newList) {
            // Stores the given list itself, so later toggles in the input screen modify it in
            // place.
            this.selectedVendors = newList;
        }

        @Override
        public Bundle toBundle() {
            // The condition puts nothing into the Bundle; its state is held in this object and in
            // AppSettings.
            return new Bundle();
        }
    }

    /**
     * ニュースのサーチダイアログ内容
     */
    static class NewsListConditionInputLayout extends BaseContentGroupLayout {

        // private
        /**
         * サーチダイアログのモデル
         */
        private ConditionForNewsList condition;

        /**
         * リスナー
         */
        private NewsListConditionInputLayoutListener listener;

        /**
         * テーブルのビュー
         */
        private LinearLayout table;

        /**
         * 配信元設定部分ビュー
         */
        private LinearLayout vendorSettingView;

        /**
         * 表示するビュー
         */
        private LinearLayout view;

        /**
         * コンストラクタ
         *
         * @param context   コンテキスト
         * @param condition サーチクラス
         * @param listener  リスナー
         */
        public NewsListConditionInputLayout(MainActivity context
                , SearchConditionHeader.SearchCondition condition
                , NewsListConditionInputLayoutListener listener) {
            super(context);
            // Only a ConditionForNewsList is accepted; any other SearchCondition fails this cast.
            this.condition = (ConditionForNewsList) condition;
            this.listener = listener;

            this.setShowSecondBar(false);
            this.setRequireLogin(true);
            this.setEnabledFXService(false);
            this.setTitle("検索条件");

            // setupView adds to view, so onCreateContentLayout must already have created it by
            // this point.
            setupView();
        }

        /**
         * DPをピクセルに変換
         *
         * @param dp DP値
         * @return ピクセル数
         */
        private int dp2px(float dp) {
            // The cast truncates toward zero: at density 2.75, 10dp gives 27px.
            return (int) (dp * getResources().getDisplayMetrics().density);
        }

        /**
         * 配信元の設定部分を準備
         */
        private void setupVendorSettingView() {

            if (vendorSettingView != null) {
                // On a rebuild the previous section is removed first; table holds nothing else, so
                // the new section takes the same place.
                table.removeView(vendorSettingView);
            }

            vendorSettingView = new LinearLayout(getContext());
            vendorSettingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            vendorSettingView.setOrientation(LinearLayout.VERTICAL);
            table.addView(vendorSettingView);

            boolean head = true;

            for (final Dates.ChartSource vendor : condition.vendors) {

                LinearLayout row = new LinearLayout(getContext());
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setPadding(dp2px(10), dp2px(5), dp2px(10), dp2px(5));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setOrientation(LinearLayout.HORIZONTAL);

                {
                    final TextView label = new TextView(
                            new ContextThemeWrapper(getContext(), R.style.setting_text));
                    label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Only the first row carries the "配信元" caption; later rows get an empty label.
                    label.setText(head ? "配信元" : "");
                    head = false;
                    // Every caption and vendor name turns red while no vendor is selected.
                    if (condition.isError()) {
                        label.setTextColor(Color.RED);
                    }
                    row.addView(label);
                }
                {
                    final TextView text = new TextView(
                            new ContextThemeWrapper(getContext(), R.style.setting_text));
                    // Width 0 with weight 1 lets the vendor name take all the space left between
                    // the caption and the switch, right-aligned.
                    text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    text.setPadding(0, 0, dp2px(15), 0);
                    text.setGravity(Gravity.RIGHT);
                    text.setText(vendor.label);
                    if (condition.isError()) {
                        text.setTextColor(Color.RED);
                    }
                    row.addView(text);
                }
                {
                    SwitchButton button = new SwitchButton(getContext());
                    button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The vendor code is stored on the switch and resolved back to a ChartSource
                    // when the switch changes.
                    button.setTag(vendor.code);
                    button.setChecked(condition.selectedVendors.contains(vendor));

                    var self = this;
                    // Toggling edits the shared condition and then rebuilds the whole section, so
                    // the red error state and message appear or vanish at once; the switch that
                    // fired is discarded along with the old rows.
                    button.setOnCheckedChangeListener((obj, isChecked) -> {
                        int code = (int) button.getTag();
                        Dates.ChartSource selectedVendor = Dates.ChartSource.fromCode(code);
                        if (isChecked) {
                            self.condition.addSelectedVendor(selectedVendor);
                        }
                        else {
                            self.condition.removeSelectedVendor(selectedVendor);
                        }

                        // ボタンの状態に合わせてRefresh
                        self.setupVendorSettingView();
                    });

                    row.addView(button);
                }
                vendorSettingView.addView(row);
            }

            // 異常な場合
            if (condition.isError()) {
                // Appended below the rows only while the selection is empty, and removed by the
                // next rebuild once a vendor is switched back on.
                TextView message = new TextView(getContext());
                message.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                message.setPadding(dp2px(10), dp2px(5), dp2px(10), dp2px(5));

                message.setText("配信元は最低1件以上指定してください。");
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                message.setTextColor(Color.RED);
                vendorSettingView.addView(message);
            }
        }

        /**
         * ビューを準備
         */
        private void setupView() {
            ScrollView scroll = new ScrollView(getContext());
            scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setHorizontalScrollBarEnabled(false);
            view.addView(scroll);

            LinearLayout wrapLayout = new LinearLayout(getContext());

            wrapLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            wrapLayout.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(wrapLayout);

            // table holds only the vendor section; the save switch goes into a separate themed
            // block below it.
            table = new LinearLayout(getContext());

            LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableLayoutParams.setMargins(dp2px(10), dp2px(10), dp2px(10), dp2px(10));

            table.setLayoutParams(tableLayoutParams);
            table.setOrientation(LinearLayout.VERTICAL);
            getThemeManager().setBgTable(table);
            wrapLayout.addView(table);

            setupVendorSettingView();

            LinearLayout saveLayout = new LinearLayout(getContext());

            LinearLayout.LayoutParams saveParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            saveParam.setMargins(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
            saveLayout.setLayoutParams(saveParam);
            saveLayout.setOrientation(LinearLayout.VERTICAL);
            getThemeManager().setBgTable(saveLayout);
            wrapLayout.addView(saveLayout);

            {
                LinearLayout wrap = new LinearLayout(getContext());
                wrap.setOrientation(LinearLayout.HORIZONTAL);
                wrap.setPadding(dp2px(10), dp2px(5), dp2px(10), dp2px(5));
                wrap.setGravity(Gravity.CENTER_VERTICAL);

                final TextView title = new TextView(
                        new ContextThemeWrapper(getContext(), R.style.setting_text));
                title.setText("条件を保存する");
                wrap.addView(title);

                View space = new View(getContext());
                // A spacer 1px high with weight 1 takes the free width and pushes the switch to
                // the right edge.
                space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        1, 1.0f));
                wrap.addView(space);

                SwitchButton button = new SwitchButton(getContext());
                button.setChecked(condition.isSave);

                var self = this;
                // The flag changes on the shared condition right away and is persisted when
                // onDestroy calls saveCondition.
                button.setOnCheckedChangeListener((obj, isChecked) -> self.condition.isSave = isChecked);
                wrap.addView(button);

                saveLayout.addView(wrap);
            }
        }

        @Override
        public void onBackToPreviousScreen() {
            super.onBackToPreviousScreen();

            // 条件の変更を通知
            if (listener != null) {
                // The listener receives the same condition object that the switches edited.
                listener.onChangeCondition(condition);
            }
        }

        @Override
        public View onCreateContentLayout(Bundle savedState) {
            // Creates the vertical root container that setupView fills.
            view = new LinearLayout(getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOrientation(LinearLayout.VERTICAL);
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Persistence happens on destroy, separately from the listener call on back
            // navigation, using the app settings from the FX manager.
            condition.saveCondition(getFXManager().getAppSettings());
        }
    }

    /**
     * サーチダイアログのデータ変更終了時処理
     */
    interface NewsListConditionInputLayoutListener {

        /**
         * 変更時の処理
         *
         * @param newCondition 変更後のモデル
         */
        void onChangeCondition(SearchConditionHeader.SearchCondition newCondition);
    }

    /**
     * コンストラクタ
     */
    public NewsListConditionHeaderView(Context context, SearchCondition condition) {
        super(context, false);
        setCondition(condition);
    }
}
