/*
 * Holds a position-list filter made of an optional currency-pair code, buy/sell side and execution
 * date-time range, and provides an input screen that edits it. The header builds its condition
 * from a passed currency pair or a saved settings map. The input screen changes that same
 * condition object as its controls change. It copies the date range from its switches and date
 * views when going back or being destroyed, notifies a listener on going back, and on destroy
 * writes the condition to app settings under "POSITIONLIST" or clears that entry. isMatch filters
 * position records, and each unset field matches everything.
 */
package jp.ralvovik.v2.ui.position_list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListAdapter;

public class PositionListConditionHeaderView extends SearchConditionHeader {

  public static class ConditionForPositionList implements SearchCondition {

    private String cpCode;
    private Dates.BuySellType side;
    private DateTimeRange dateTimeRange;
    /**
     * Read from and written to settings, but clear, isNotSet, toBundle and isMatch ignore it.
     */
    protected PositionListAdapter.SortOrder sortOrder;
    private Boolean isSave = false;

    /**
     * Restores only the three filter fields, so sortOrder stays null and isSave stays false; a
     * null bundle leaves everything unset.
     */
    public ConditionForPositionList(Bundle bundle) {
      if (bundle == null) {
        return;
      }
      this.cpCode = bundle.getString("cpCode");
      // The side is stored as its numeric code in string form, the same form toBundle writes.
      this.side = bundle.getString("side") != null ? Dates.BuySellType.parseCode(bundle.getString("side")) : null;
      this.dateTimeRange = bundle.getBundle("dateTimeRange") != null ? DateTimeRange.fromBundle(bundle.getBundle("dateTimeRange")) : null;
    }

    /**
     * An explicit cpCode wins over the saved one: "X" with saved "Y" gives "X". Settings values
     * are cast without checks, so cpCode and side must be Strings, dateTimeRange a Map, sortOrder
     * an Integer and isSave a Boolean, or a ClassCastException follows.
     */
    public ConditionForPositionList(String cpCode, Map settings) {
      if (cpCode != null) {
        this.cpCode = cpCode;
      } else if (settings != null && settings.get("cpCode") != null) {
        this.cpCode = (String) settings.get("cpCode");
      }

      if (settings != null) {
        if (settings.get("side") != null) {
          this.side = Dates.BuySellType.parseCode((String) settings.get("side"));
        }
        if (settings.get("dateTimeRange") != null) {
          this.dateTimeRange = DateTimeRange.fromMap((Map) settings.get("dateTimeRange"));
        }
        if (settings.get("sortOrder") != null) {
          this.sortOrder = PositionListAdapter.SortOrder.getByCode((Integer) settings.get("sortOrder"));
        }
        if (settings.get("isSave") != null) {
          this.isSave = (Boolean) settings.get("isSave");
        }
      }
    }

    @Override
    public void clear() {
      this.cpCode = null;
      this.side = null;
      this.dateTimeRange = null;
    }

    @Override
    public String getText(AppContext raptor) {
      if (isNotSet()) {
        return "すべて";
      }
      List<String> list = new ArrayList<String>();
      if (cpCode != null) {
        // A stored cpCode may no longer resolve to a currency pair in market data; the raw code
        // is shown in that case.
        CurrencyPair pair = raptor.marketData.getPairByCodeText(cpCode);
        list.add(pair != null ? pair.symbolText : cpCode);
      }
      if (side != null) {
        list.add(side.label);
      }
      if (dateTimeRange != null) {
        list.add(dateTimeRange.toString());
      }
      return CollectionUtils.join(list, null, ",", null);
    }

    /**
     * Fields are tested in order and the first set field that differs rejects the record. The pair
     * is compared by its code text, the side by equals, and the execution time by range
     * containment.
     */
    public boolean isMatch(PositionCache.PositionRecord2 rec) {
      if (cpCode != null && !cpCode.equals(rec.getSymbolCode().symbolCodeText)) {
        return false;
      } else if (side != null && !side.equals(rec.getSide())) {
        return false;
      } else if (dateTimeRange != null && !dateTimeRange.contains(rec.getExecTime())) {
        return false;
      }
      return true;
    }

    @Override
    public boolean isNotSet() {
      return cpCode == null && side == null && dateTimeRange == null;
    }

    @Override
    public Bundle toBundle() {
      Bundle bundle = new Bundle();
      bundle.putString("cpCode", cpCode);
      bundle.putString("side", side != null ? Integer.toString(side.code) : null);
      bundle.putBundle("dateTimeRange", dateTimeRange != null ? dateTimeRange.toBundle2() : null);
      return bundle;
    }

    /**
     * When saving, the map uses the same keys and value types the Map constructor reads, so the
     * condition can be rebuilt from it. When not saving, the entry is set to null so an older
     * saved condition is dropped.
     */
    protected void saveCondition(AppSettings settings) {
      if (isSave) {
        Map<String, Object> settingMap = new HashMap<String, Object>();

        settingMap.put("cpCode", this.cpCode);
        settingMap.put("side", this.side != null ? Integer.toString(this.side.code) : null);
        settingMap.put("dateTimeRange", this.dateTimeRange != null ? this.dateTimeRange.toMap() : null);
        settingMap.put("sortOrder", this.sortOrder != null ? Integer.valueOf(this.sortOrder.code) : null);
        settingMap.put("isSave", this.isSave);

        settings.setViewSettings("POSITIONLIST", settingMap);
      } else {
        settings.setViewSettings("POSITIONLIST", (Map) null);
      }
    }
  }

  /**
   * Called when the input screen goes back, with the edited condition.
   */
  interface PositionListConditionInputLayoutListener {

    void onChangeCondition(SearchCondition condition);
  }

  // 検索条件入力画面
  static class PositionListConditionInputLayout extends BaseContentGroupLayout {

    /**
     * This is the caller's own object, cast without a check, so it must be a
     * ConditionForPositionList. Every control edits it in place, so the caller sees changes before
     * the listener fires.
     */
    private ConditionForPositionList condition;
    private ChooserView buttonSide;
    // 根据"有效日时"切换按钮
    private CustomSwitchButton switchValidDate;
    // "终日"切换按钮
    private CustomSwitchButton switchAllDay;
    private DateView textStartDate;
    private DateTimeView textStartTime;
    private DateView textEndDate;
    private DateTimeView textEndTime;
    private CustomSwitchButton switchSaveConditions;
    private PositionListConditionInputLayoutListener listener;

    public PositionListConditionInputLayout(MainActivity activity, SearchCondition condition,
            PositionListConditionInputLayoutListener listener) {
      super(activity);
      this.condition = (ConditionForPositionList) condition;
      this.listener = listener;
      this.setShowSecondBar(false);
      this.setRequireLogin(true);
      this.setEnabledFXService(false);
      this.setTitle("検索条件");
      setupView();
    }

    /**
     * Truncates toward zero: 6dp is 12px at density 2.0 and 9px at density 1.5.
     */
    private int dp2px(float n) {
      return (int) (n * getResources().getDisplayMetrics().density);
    }

    /**
     * All-day mode takes the date view's day at 23:59:59. Otherwise it takes the time view's hour
     * and minute with seconds forced to 59, so an end of 10:15 covers up to 10:15:59.
     */
    private Dates.DateTime getEndDate() {
      Dates.DateField date;
      Dates.TimeField time;
      if (switchAllDay.isChecked()) {
        date = textEndDate.getDate();
        time = new Dates.TimeField(23, 59, 59);
      } else {
        date = textEndTime.getDateTime().toDateDay();
        time = new Dates.TimeField(textEndTime.getDateTime().hour, textEndTime.getDateTime().minute, 59);
      }
      return Dates.combine(date, time);
    }

    /**
     * Mirrors getEndDate with seconds forced to 0, so a start of 10:15 becomes 10:15:00 and the
     * range holds whole minutes.
     */
    private Dates.DateTime getStartDate() {
      Dates.DateField date;
      Dates.TimeField time;
      if (switchAllDay.isChecked()) {
        date = textStartDate.getDate();
        time = new Dates.TimeField(0, 0, 0);
      } else {
        date = textStartTime.getDateTime().toDateDay();
        time = new Dates.TimeField(textStartTime.getDateTime().hour, textStartTime.getDateTime().minute, 0);
      }
      return Dates.combine(date, time);
    }

    /**
     * With the valid-date switch off the range is cleared. In all-day mode it is built from day
     * values only, otherwise from full date-times.
     */
    private void setDateTimeRangeToCondition() {
      ConditionForPositionList cond;
      DateTimeRange range;
      if (switchValidDate.isChecked()) {
        cond = condition;
        if (switchAllDay.isChecked()) {
          range = new DateTimeRange(getStartDate().toDateDay(), getEndDate().toDateDay());
        } else {
          range = new DateTimeRange(getStartDate(), getEndDate());
        }
      } else {
        range = null;
        cond = condition;
      }
      cond.dateTimeRange = range;
    }

    /**
     * Looks up controls in view, so view must already be inflated when the constructor calls this.
     */
    private void setupView() {
      AppContext raptor = getMainActivity().raptor;
      getThemeManager().setBgTable(this.view.findViewById(R.id.layout_table));
      TextView buttonCP = (TextView) this.view.findViewById(R.id.button_cp);
      buttonSide = (ChooserView) this.view.findViewById(R.id.button_side);
      switchValidDate = (CustomSwitchButton) this.view.findViewById(R.id.switch_valid_date);
      switchAllDay = (CustomSwitchButton) this.view.findViewById(R.id.switch_all_day);
      textStartDate = (DateView) this.view.findViewById(R.id.text_start_date);
      textStartTime = (DateTimeView) this.view.findViewById(R.id.text_start_time);
      textEndDate = (DateView) this.view.findViewById(R.id.text_end_date);
      textEndTime = (DateTimeView) this.view.findViewById(R.id.text_end_time);
      getThemeManager().setBgTable(this.view.findViewById(R.id.layout_table_save_conditions));
      switchSaveConditions = (CustomSwitchButton) this.view.findViewById(R.id.switch_save_conditions);
      // Offers only pairs that have a position in the cache, listed in the order of the app's
      // currency-pair settings. Pairs with no market-data entry are skipped.
      Set<CurrencyPair> poscps = new HashSet<CurrencyPair>();
      raptor.positionCache.positions.values().forEach(pos -> {
        poscps.add(pos.getSymbolCode());
      });
      List<CurrencyPair> pairlist = new ArrayList<CurrencyPair>();
      getFXManager().getAppSettings().getCurrencyPairs().forEach(setting -> {
        CurrencyPair pair = raptor.marketData.getPairByCode(setting.symbolCode);
        if (pair != null && poscps.contains(pair)) {
          pairlist.add(pair);
        }
      });
      // 通貨ペアボタン
      CurrencyPair selectedCp = condition.cpCode != null ? raptor.marketData.getPairByCodeText(condition.cpCode) : null;
      buttonCP.setText(selectedCp != null ? selectedCp.symbolText : "すべて");
      buttonCP.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
      buttonCP.setOnClickListener(v -> {
        // 通貨ペアポップオーバー
        showCPPopover(getMainActivity(), buttonCP, pairlist, (view, v2, pos, id, checked) -> {
          String buttonCPs;
          // Row 0 is the "all" entry, so row pos maps to pairlist.get(pos - 1); row 2 picks the
          // second listed pair.
          if (pos == 0) {
            // すべて
            condition.cpCode = null;
            buttonCPs = "すべて";
          } else {
            CurrencyPair selected = pairlist.get(pos - 1);
            condition.cpCode = selected.symbolCodeText;
            buttonCPs = selected.symbolText;
          }
          buttonCP.setText(buttonCPs);
        });
      });
      // 注文区分ボタン
      ViewGroup vg = (ViewGroup) view.findViewById(R.id.button_order_div).getParent();
      vg.setVisibility(View.GONE);
      // 決済タイプボタン
      vg = (ViewGroup) view.findViewById(R.id.button_settle_type).getParent();
      vg.setVisibility(View.GONE);
      // 売買区分ボタン
      buttonSide.setDialogTitle("売買区分");
      // Code 0 stands for no side filter. The selection listener treats only codes above 0 as a
      // side.
      SortOrderItem[] sideItems = new SortOrderItem[] {
        new SortOrderItem(0, "すべて"),
        new SortOrderItem(Dates.BuySellType.SELL.code, Dates.BuySellType.SELL.label),
        new SortOrderItem(Dates.BuySellType.BUY.code, Dates.BuySellType.BUY.label)
      };
      buttonSide.setItems(sideItems);
      buttonSide.setSelectedItemByCode(condition.side != null ? condition.side.code : 0);
      buttonSide.itemSelectedListener = item -> {
        condition.side = item.code > 0 ? Dates.BuySellType.parseCode(Integer.toString(item.code)) : null;
      };
      // 入出金区分ボタン
      vg = (ViewGroup) view.findViewById(R.id.button_cash_flow_type).getParent();
      vg.setVisibility(View.GONE);
      vg = (ViewGroup) view.findViewById(R.id.button_cash_flow_division).getParent();
      vg.setVisibility(View.GONE);
      // 日付
      ((TextView) view.findViewById(R.id.label_date)).setText("約定日時");
      // 有効日時switch
      switchValidDate.setChecked(condition.dateTimeRange != null);
      // 開始日＆終了日
      DateTimeRange range = condition.dateTimeRange != null ? condition.dateTimeRange : new DateTimeRange(raptor);
      // Both the date-only and date-time views are filled, and all-day only decides which pair is
      // visible, so toggling it keeps the values.
      textStartDate.setVisibility(range.isAllDay() ? View.VISIBLE : View.GONE);
      textStartDate.setDate(range.getStart().toDateDay());
      textStartDate.setEnabled(switchValidDate.isChecked());
      textStartTime.setVisibility(range.isAllDay() ? View.GONE : View.VISIBLE);
      textStartTime.setDateTime(range.getStart());
      textStartTime.setEnabled(switchValidDate.isChecked());
      textEndDate.setVisibility(range.isAllDay() ? View.VISIBLE : View.GONE);
      textEndDate.setDate(range.getEnd().toDateDay());
      textEndDate.setEnabled(switchValidDate.isChecked());
      textEndTime.setVisibility(range.isAllDay() ? View.GONE : View.VISIBLE);
      textEndTime.setDateTime(range.getEnd());
      textEndTime.setEnabled(switchValidDate.isChecked());
      // 終日スイッチ
      switchAllDay.setChecked(range.isAllDay());
      switchAllDay.setEnabled(switchValidDate.isChecked());
      // 開始/終了日入力コントロール
      switchValidDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
        textStartDate.setEnabled(isChecked);
        textStartTime.setEnabled(isChecked);
        textEndDate.setEnabled(isChecked);
        textEndTime.setEnabled(isChecked);
        switchAllDay.setEnabled(isChecked);
      });
      // Keeps start no later than end: a start moved past the end drags the end to the same
      // moment. The hidden time view is synced too, so switching modes shows the same day.
      textStartDate.listener = (datetime ->  {
        Dates.DateTime start = getStartDate();
        // 開始時刻を更新
        textStartTime.setDateTime(start);
        // 開始時刻が終了時刻より未来の場合
        if (start.compareTime(getEndDate()) > 0) {
          // 終了時刻を開始時刻に変更
          textEndDate.setDate(start.toDateDay());
          textEndTime.setDateTime(start);
        }
      });
      // Same rule as the start-date listener, driven from the time view, which also keeps the
      // hidden date view in step.
      textStartTime.listener = (datetime ->  {
        Dates.DateTime start = getStartDate();
        // 開始日付を更新
        textStartDate.setDate(start.toDateDay());
        // 開始時刻が終了時刻より未来の場合
        if (start.compareTime(getEndDate()) > 0) {
          // 終了時刻を開始時刻に変更
          textEndDate.setDate(start.toDateDay());
          textEndTime.setDateTime(start);
        }
      });
      // Keeps end no earlier than start by pulling the start back to the new end, and syncs the
      // hidden end time view.
      textEndDate.listener = (datetime ->  {
        Dates.DateTime end = getEndDate();
        // 終了時刻を更新
        textEndTime.setDateTime(end);
        // 終了時刻が開始時刻より過去の場合
        if (end.compareTime(getStartDate()) < 0) {
          // 開始時刻を終了時刻に変更
          textStartDate.setDate(end.toDateDay());
          textStartTime.setDateTime(end);
        }
      });
      textEndTime.listener = (datetime ->  {
        Dates.DateTime end = getEndDate();
        // 終了日付を更新
        textEndDate.setDate(end.toDateDay());
        // 終了時刻が開始時刻より過去の場合
        if (end.compareTime(getStartDate()) < 0) {
          // 開始時刻を終了時刻に変更
          textStartDate.setDate(end.toDateDay());
          textStartTime.setDateTime(end);
        }
      });
      // Only swaps which views show. getStartDate and getEndDate read whichever views match the
      // switch state when the range is built.
      switchAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
        textStartDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        textStartTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        textEndDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        textEndTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
      });
      switchSaveConditions.setChecked(condition.isSave);
      // Writes straight into the condition, and saveCondition reads it on destroy.
      switchSaveConditions.setOnCheckedChangeListener((buttonView, isChecked) -> {
        condition.isSave = isChecked;
      });
    }

    @Override
    public void onBackToPreviousScreen() {
      super.onBackToPreviousScreen();
      // The range is copied before the listener runs so the listener sees the current dates.
      setDateTimeRangeToCondition();
      if (listener != null) {
        listener.onChangeCondition(condition);
      }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.condition_header_input_layout, null);
      return view;
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // The range is copied again so the saved condition reflects the final date views even
      // without going back first.
      setDateTimeRangeToCondition();
      condition.saveCondition(getFXManager().getAppSettings());
    }

    /**
     * Assigned in onCreateContentLayout and read by setupView and its listeners.
     */
    private View view;
  }

  public PositionListConditionHeaderView(Context context, CurrencyPair cp, Map settings) {
    super(context);
    // A passed pair's code takes priority over the saved cpCode in the condition's Map
    // constructor.
    String cpCode = null;
    if (cp != null) {
      cpCode = cp.symbolCodeText;
    }
    setCondition(new ConditionForPositionList(cpCode, settings));
  }
}
