/*
 * Builds the settings screen for the four-chart layout and writes each choice straight into the
 * ChartScreenSetting objects taken from the app settings. onCreateContentLayout inflates the
 * layout, looks up every button and switch, and fills their labels from the stored setting. It
 * also attaches pickers whose callbacks use the view id to pick a chart slot (0 to 3) or the
 * shared value. The sharing switches decide which buttons are enabled: the four per-chart ones or
 * the single shared one. Changing a bar type, or the bar-type or quote-type sharing switch, runs
 * updateBidAskButton, which drops average quote types that TICK charts cannot use and refreshes
 * the quote-type labels.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.ChartStreamManager.ChartType;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums.RMakingType;
import jp.ralvovik.v2.ui.newchart.setting.ChartIndividualSetting;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

import org.backport.android.widget.switchview.ToggleSwitch;

@SuppressLint("ViewConstructor")
public class ChartQuadSettingContentLayout extends BaseContentGroupLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	//--------
	// クロスラインを同一足間で同期するトグルボタン
	private ToggleSwitch switchSyncCrossLine;

	//--------
	// チャート個別の通貨ペア変更ボタン
	private Button mBtnCurrencyPair1;
	private Button mBtnCurrencyPair2;
	private Button mBtnCurrencyPair3;
	private Button mBtnCurrencyPair4;
	// チャート個別の買気配・売気配の表示切替ボタン
	private Button mBtnBidAsk1;
	private Button mBtnBidAsk2;
	private Button mBtnBidAsk3;
	private Button mBtnBidAsk4;
	// チャート個別の足種変更ボタン
	private Button mBtnAshi1;
	private Button mBtnAshi2;
	private Button mBtnAshi3;
	private Button mBtnAshi4;

	//--------
	// 通貨ペア共有ON/OFF設定
	private ToggleSwitch mSwitchSharedCurrencyPair;
	// 共通時の通貨ペア変更ボタン
	private Button mBtnSharedCurrencyPair;

	//--------
	// 共通時のテクニカル選択ボタン(TEXTは、選択中のテクニカル)
	private Button mBtnShareTechType;

	//--------
	// 足種共有ON/OFFスイッチ
	private ToggleSwitch mSwitchSharedAshiType;
	// 共通時の足種指定ボタン(TEXTは、選択中の足種)
	private Button mBtnSharedAshiType;

	//--------
	// 買気配・売気配共有ON/OFFスイッチ
	private ToggleSwitch mSwitchSharedMakingType;
	// 共通時の買気配・売気配指定ボタン
	private Button mBtnSharedMakingType;

	//--------
	// データ保存OnOffスイッチ
	private ToggleSwitch mSwitchDataSaveSwitch;

	//--------
	// チャート設定
	private ChartScreenSetting screenSetting;
	/**
	 * Loaded by the same getter as screenSetting; the shared-technical picker and
	 * updateBidAskButton read and write through this field, while most other handlers use
	 * screenSetting.
	 */
	private ChartScreenSetting setting;

	/**
	 * Set in onCreateContentLayout and only used there to get the layout inflater.
	 */
	private Context mContext;

	/**
	 * Passes the activity and bundle to the base layout, then turns the base's FX service flag off
	 * for this screen.
	 */
	public ChartQuadSettingContentLayout(MainActivity activity, Bundle data) {
		super(activity, data);
		this.setEnabledFXService(false);
	}

	@Override
	public View onCreateContentLayout(Bundle savedInstanceState) {
		AppSettings appSettings = super.getMainActivity().getFXManager().getAppSettings();
		screenSetting = appSettings.getChartScreen04();
		mContext = getContext();

		//--------------------------
		// Load Setting
		setting = appSettings.getChartScreen04();

		//--------------------------
		// Layout List
		View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chart_quad_setting_layout, null, false);
		final ChartQuadSettingContentLayout self = this;

		//--------------------------
		// タイトル
		setTitle("チャート設定");

		setShowSecondBar(false);

		//--------------------------
		// Get Buttons
		mBtnCurrencyPair1 = (Button) view.findViewById(R.id.button_chart1_currency_pair);
		mBtnCurrencyPair2 = (Button) view.findViewById(R.id.button_chart2_currency_pair);
		mBtnCurrencyPair3 = (Button) view.findViewById(R.id.button_chart3_currency_pair);
		mBtnCurrencyPair4 = (Button) view.findViewById(R.id.button_chart4_currency_pair);

		mBtnAshi1 = (Button) view.findViewById(R.id.button_Chart1_ashitype);
		mBtnAshi2 = (Button) view.findViewById(R.id.button_Chart2_ashitype);
		mBtnAshi3 = (Button) view.findViewById(R.id.button_Chart3_ashitype);
		mBtnAshi4 = (Button) view.findViewById(R.id.button_Chart4_ashitype);

		mBtnBidAsk1 = (Button) view.findViewById(R.id.button_Chart1_makingtype);
		mBtnBidAsk2 = (Button) view.findViewById(R.id.button_Chart2_makingtype);
		mBtnBidAsk3 = (Button) view.findViewById(R.id.button_Chart3_makingtype);
		mBtnBidAsk4 = (Button) view.findViewById(R.id.button_Chart4_makingtype);

		// Switches
		mSwitchSharedCurrencyPair = (ToggleSwitch) view.findViewById(R.id.share_currency_pair_switch);
		// The listeners for the three sharing switches and the data-save switch are attached
		// before their initial setChecked calls further down, so restoring a stored ON state may
		// already run onCheckedChanged, which writes the same value back.
		mSwitchSharedCurrencyPair.setOnCheckedChangeListener(this);
		mBtnSharedCurrencyPair = (Button) view.findViewById(R.id.button_share_currency_pair);

		mSwitchSharedAshiType = (ToggleSwitch) view.findViewById(R.id.share_ashi_type_switch);
		mSwitchSharedAshiType.setOnCheckedChangeListener(this);
		mBtnSharedAshiType = (Button) view.findViewById(R.id.button_share_ashi_type);

		mSwitchSharedMakingType = (ToggleSwitch) view.findViewById(R.id.share_making_type_switch);
		mSwitchSharedMakingType.setOnCheckedChangeListener(this);
		mBtnSharedMakingType = (Button) view.findViewById(R.id.button_share_making_type);

		mBtnShareTechType = (Button) view.findViewById(R.id.button_share_tech_type);

		mSwitchDataSaveSwitch = (ToggleSwitch) view.findViewById(R.id.share_data_save_switch);
		mSwitchDataSaveSwitch.setOnCheckedChangeListener(this);

		switchSyncCrossLine = (ToggleSwitch) view.findViewById(R.id.sync_cross_line_switch);
		// The cross-line switch has its own lambda instead of going through onCheckedChanged; it
		// only stores the flag and touches no other control.
		switchSyncCrossLine.setOnCheckedChangeListener((compoundButton, b) -> self.screenSetting.setSyncCrossLine(b));

		//---------------------------
		// ここで全ボタン動作設定を行う
		//---------------------------

		//--------------------------
		// チャート1-4個別の通貨ペアボタン
		setCurrentPairButton(mBtnCurrencyPair1, screenSetting.individuals[0].cpCode);
		setCurrentPairButton(mBtnCurrencyPair2, screenSetting.individuals[1].cpCode);
		setCurrentPairButton(mBtnCurrencyPair3, screenSetting.individuals[2].cpCode);
		setCurrentPairButton(mBtnCurrencyPair4, screenSetting.individuals[3].cpCode);

		//--------------------------
		// チャート1-4個別の足種ボタン
		mBtnAshi1.setText(screenSetting.individuals[0].ashiType.label);
		setAshiTypeButton(mBtnAshi1);
		mBtnAshi2.setText(screenSetting.individuals[1].ashiType.label);
		setAshiTypeButton(mBtnAshi2);
		mBtnAshi3.setText(screenSetting.individuals[2].ashiType.label);
		setAshiTypeButton(mBtnAshi3);
		mBtnAshi4.setText(screenSetting.individuals[3].ashiType.label);
		setAshiTypeButton(mBtnAshi4);

		//--------------------------
		// チャート1-4個別の買気配・売気配表示変更ボタン
		setBitAskButton(mBtnBidAsk1, 0);
		setBitAskButton(mBtnBidAsk2, 1);
		setBitAskButton(mBtnBidAsk3, 2);
		setBitAskButton(mBtnBidAsk4, 3);

		//--------------------------
		// データ共有チャート一覧
		final TechnicalKind[] dataShareList = new TechnicalKind[] { 
				null,
				TechnicalKind.SMA,
				TechnicalKind.ESMA,
				TechnicalKind.BOLLINGERBANDS,
				TechnicalKind.ICHIMOKU,
				TechnicalKind.GMMA,
				TechnicalKind.PARABOLIC,
				TechnicalKind.SPANMODEL,
				TechnicalKind.SBOLLINGER, 
				TechnicalKind.HLBAND};
		// Null is mapped to the label なし so that names keeps the same length and order as
		// dataShareList.
		final String[] names = CollectionUtils.mapToStrings(Arrays.asList(dataShareList),
				(TechnicalKind tech) -> {
					if(tech != null){
						return tech.text;
					}else{
						return "なし";
					}
				});

		// Preinput
		List<String> technicalTypeNames = CollectionUtils.map2(setting.getSharedTechnical(), (TechnicalKind tech) -> tech.text);
		mBtnShareTechType.setText(CollectionUtils.firstOrDefault(technicalTypeNames, "なし"));

		mBtnShareTechType.setOnClickListener((View v) -> {
			self.displayPopover(null, names, 1, v)
					.setOnGridItemClickListener((adapterView, adapter, position, id, isUpdated) -> {
						self.mBtnShareTechType.setText(names[position]);
						// Wrapping the chosen entry in a one-element list and dropping null gives
						// [] for position 0 and a single technical otherwise. For example,
						// position 1 stores [SMA] and enables sharing, while position 0 stores []
						// and disables it.
						final List<TechnicalKind> list = CollectionUtils.filter(
								Arrays.asList(dataShareList[position]), (e) -> e != null);
						self.setting.setEnabledSharedTechnical(!list.isEmpty());
						self.setting.setSharedTechnical(list);
					});
		});

		//--------------------------
		// 通貨ペア共通ボタン

		updateSharedCurrencyPairSwitch(screenSetting.getEnabledSharedCP());
		setCurrentPairButton(mBtnSharedCurrencyPair, screenSetting.getSharedCP());

		//--------------------------
		// 足種共通ボタン
		updateSharedAshiTypeSwitch(screenSetting.getEnabledSharedAshiType());
		mBtnSharedAshiType.setText(screenSetting.getSharedAshiType().label);
		setAshiTypeButton(mBtnSharedAshiType);

		//--------------------------
		// 買気配共通ボタン
		updateSharedMakingTypeSwitch(screenSetting.getEnabledSharedMakingType());
		// The label comes from the stored shared value, while the picker works out its choices
		// when clicked.
		mBtnSharedMakingType.setText(screenSetting.getSharedMakingType().text);
		setSharedBitAskButton(mBtnSharedMakingType);
		// Restoring a stored true shows no toast, because the toast in onCheckedChanged needs the
		// stored flag to be false before the change.
		mSwitchDataSaveSwitch.setChecked(screenSetting.getKeepTechnicalSetting());

		switchSyncCrossLine.setChecked(screenSetting.isSyncCrossLine());
		return view;
	}

	/**
	 * Attaches a picker that offers every ChartType. The callback stores the choice in the shared
	 * bar type or in one chart slot, chosen by the button's id; a button with any other id only
	 * gets its label changed.
	 */
	private void setAshiTypeButton(Button btn) {
		final Button mBtn = btn;
		final ChartQuadSettingContentLayout self = this;
		btn.setOnClickListener(view -> {
			// Values and labels are rebuilt on each click in one order, so the clicked position
			// indexes types directly.
			final ChartStreamManager.ChartType[] types = ChartStreamManager.ChartType.values();
			String[] strings = CollectionUtils.mapToStrings(Arrays.asList(types), e -> e.label);
			self.displayPopover(null, strings, 3, view)
					.setOnGridItemClickListener((adapterView, adapter, position, id, isUpdated) -> {
						ChartStreamManager.ChartType type = types[position];
						mBtn.setText(type.label);
						ChartIndividualSetting individual;
						switch (mBtn.getId()) {
						case R.id.button_share_ashi_type:
							self.screenSetting.setSharedAshiType(type);
							break;
						case R.id.button_Chart1_ashitype:
							individual = self.screenSetting.individuals[0];
							individual.ashiType = type;
							break;
						case R.id.button_Chart2_ashitype:
							individual = self.screenSetting.individuals[1];
							individual.ashiType = type;
							break;
						case R.id.button_Chart3_ashitype:
							individual = self.screenSetting.individuals[2];
							individual.ashiType = type;
							break;
						case R.id.button_Chart4_ashitype:
							individual = self.screenSetting.individuals[3];
							individual.ashiType = type;
							break;
						}
						// Runs after every bar-type change so that a chart just switched to TICK
						// loses any average quote type.
						self.updateBidAskButton();
					});
		});
	}

	/**
	 * Labels a per-chart quote-type button from individuals[index] and stores the picked type back
	 * into that same slot.
	 */
	private void setBitAskButton(final Button btn, final int index) {
		btn.setText(screenSetting.individuals[index].makingType.text);
		final Button button = btn;
		final ChartQuadSettingContentLayout self = this;
		button.setOnClickListener(view -> {
			// A TICK chart is offered only BID, ASK and BIDASK; any other bar type also gets
			// BID_AVERAGE and ASK_AVERAGE, so three choices versus five.
			final RMakingType types[] =
					self.screenSetting.getAshiType(index)
							== ChartStreamManager.ChartType.TICK
					?
					new RMakingType[]{RMakingType.BID,
							RMakingType.ASK,
							RMakingType.BIDASK}
					:
					new RMakingType[]{RMakingType.BID, RMakingType.ASK,
							RMakingType.BIDASK,
							RMakingType.BID_AVERAGE,
							RMakingType.ASK_AVERAGE
					};
			String[] array = CollectionUtils.mapToStrings(Arrays.asList(types), e -> e.text);
			self.displayPopover(null, array, 1, view)
					.setOnGridItemClickListener((adapterView, adapter, position, id, isUpdated) -> {
						RMakingType makingType = types[position];
						button.setText(makingType.text);
						self.screenSetting.individuals[index].makingType = makingType;
					});
		});
	}

	/**
	 * Attaches the picker for the shared quote type; its choices depend on the bar types of all
	 * four charts at click time.
	 */
	private void setSharedBitAskButton(final Button btn) {
		final Button button = btn;
		final ChartQuadSettingContentLayout self = this;
		button.setOnClickListener(view -> {

			// Counts how many of the four charts currently use TICK bars.
			final int tickNum = CollectionUtils.count(Arrays.asList(
					self.screenSetting.getAshiType(0),
					self.screenSetting.getAshiType(1),
					self.screenSetting.getAshiType(2),
					self.screenSetting.getAshiType(3)),
					(ChartStreamManager.ChartType type) -> type == ChartType.TICK);


			// If at least one chart is TICK, only the three non-average types are offered; with no
			// TICK chart all five appear. For example, one TICK chart and three others give
			// tickNum 1 and three choices.
			final RMakingType types[] = tickNum != 0 ?
					(tickNum != 4 ? new RMakingType[]{RMakingType.BID,
							RMakingType.ASK, RMakingType.BIDASK} : new RMakingType[]{
							RMakingType.BID, RMakingType.ASK, RMakingType.BIDASK}) : new RMakingType[]{RMakingType.BID,
					RMakingType.ASK, RMakingType.BIDASK,
					RMakingType.BID_AVERAGE, RMakingType.ASK_AVERAGE};
			String[] names = CollectionUtils.mapToStrings(Arrays.asList(types), e -> e.text);
			self.displayPopover(null, names, 1, view)
					.setOnGridItemClickListener((adapterView, adapter, position, id, isUpdated) -> {
						RMakingType makingType = types[position];
						button.setText(makingType.text);
						self.screenSetting.setSharedMakingType(makingType);
					});
		});
	}

	/**
	 * Labels the button with the pair's symbol text, or "/" when the code matches no known pair,
	 * then attaches the currency-pair popover.
	 */
	private void setCurrentPairButton(final Button btn, int cpCode) {
		CurrencyPair currencyPair = mMainActivity.raptor.marketData.getPairByCode(cpCode);
		btn.setText(currencyPair != null ? currencyPair.symbolText : "/");
		final Button button = btn;
		final ChartQuadSettingContentLayout self = this;
		CurrencyPairPopoverHelper.setupCPPopoverInstance(this.getMainActivity(), button, (pair) -> {
			// A null pick is ignored, leaving both the label and the setting unchanged.
			if (pair == null) {
				return;
			}
			ChartIndividualSetting individual;
			// The button id selects the target, either the shared code or one chart slot; each
			// branch updates the label and the stored symbol code together.
			switch (button.getId()) {
			case R.id.button_share_currency_pair:
				button.setText(pair.symbolText);
				self.screenSetting.setSharedCP(pair.symbolCode);
				break;
			case R.id.button_chart1_currency_pair:
				button.setText(pair.symbolText);
				individual = self.screenSetting.individuals[0];
				individual.cpCode = pair.symbolCode;
				break;
			case R.id.button_chart2_currency_pair:
				button.setText(pair.symbolText);
				individual = self.screenSetting.individuals[1];
				individual.cpCode = pair.symbolCode;
				break;
			case R.id.button_chart3_currency_pair:
				button.setText(pair.symbolText);
				individual = self.screenSetting.individuals[2];
				individual.cpCode = pair.symbolCode;
				break;
			case R.id.button_chart4_currency_pair:
				button.setText(pair.symbolText);
				individual = self.screenSetting.individuals[3];
				individual.cpCode = pair.symbolCode;
				break;
			}
		});
	}

	/**
	 * Replaces average quote types that TICK charts cannot use, turning BID_AVERAGE into BID and
	 * ASK_AVERAGE into ASK. It then relabels the four per-chart quote-type buttons and the shared
	 * one.
	 */
	private void updateBidAskButton() {
		int tickIndex;
		// With a shared quote type, one TICK chart among the four is enough to change the shared
		// value; for example, one TICK chart with shared ASK_AVERAGE gives ASK.
		if (setting.getEnabledSharedMakingType()) {
			tickIndex = CollectionUtils.count(Arrays.asList(
					screenSetting.getAshiType(0),
					screenSetting.getAshiType(1),
					screenSetting.getAshiType(2),
					screenSetting.getAshiType(3)),
					(ChartStreamManager.ChartType type) -> type == ChartType.TICK);

			if (tickIndex > 0 &&
					setting.getSharedMakingType() == RMakingType.BID_AVERAGE) {
				setting.setSharedMakingType(RMakingType.BID);
			} else if (tickIndex > 0 &&
					setting.getSharedMakingType() == RMakingType.ASK_AVERAGE) {
				setting.setSharedMakingType(RMakingType.ASK);
			}
		} else {
			// Without sharing each of the four slots is checked on its own, so charts that are not
			// TICK keep their average types.
			for (int i = 0; i < 4; ++i) {
				switch (setting.getAshiType(i)) {
				case TICK:
					if (setting.individuals[i].makingType == RMakingType.BID_AVERAGE) {
						setting.individuals[i].makingType = RMakingType.BID;
					} else if (setting.individuals[i].makingType == RMakingType.ASK_AVERAGE) {
						setting.individuals[i].makingType = RMakingType.ASK;
					}
					break;
				}
			}
		}

		// Each button is skipped if it has not been looked up yet.
		if (mBtnBidAsk1 != null) {
			mBtnBidAsk1.setText(setting.individuals[0].makingType.text);
		}
		if (mBtnBidAsk2 != null) {
			mBtnBidAsk2.setText(setting.individuals[1].makingType.text);
		}
		if (mBtnBidAsk3 != null) {
			mBtnBidAsk3.setText(setting.individuals[2].makingType.text);
		}
		if (mBtnBidAsk4 != null) {
			mBtnBidAsk4.setText(setting.individuals[3].makingType.text);
		}
		if (mBtnSharedMakingType != null) {
			mBtnSharedMakingType.setText(setting.getSharedMakingType().text);
		}
	}

	/**
	 * Sharing ON disables the four per-chart bar-type buttons and enables the shared one, and OFF
	 * does the reverse, so only one side is usable at a time.
	 */
	private void updateSharedAshiTypeSwitch(boolean newState) {
		mSwitchSharedAshiType.setChecked(newState);
		mBtnAshi1.setEnabled(!newState);
		mBtnAshi2.setEnabled(!newState);
		mBtnAshi3.setEnabled(!newState);
		mBtnAshi4.setEnabled(!newState);
		mBtnSharedAshiType.setEnabled(newState);
	}

	/**
	 * Same enable pattern as the bar-type switch, applied to the currency-pair buttons.
	 */
	private void updateSharedCurrencyPairSwitch(boolean newState) {
		mSwitchSharedCurrencyPair.setChecked(newState);
		mBtnCurrencyPair1.setEnabled(!newState);
		mBtnCurrencyPair2.setEnabled(!newState);
		mBtnCurrencyPair3.setEnabled(!newState);
		mBtnCurrencyPair4.setEnabled(!newState);
		mBtnSharedCurrencyPair.setEnabled(newState);
	}

	/**
	 * Same enable pattern again, applied to the quote-type buttons.
	 */
	private void updateSharedMakingTypeSwitch(boolean newState) {
		mSwitchSharedMakingType.setChecked(newState);
		mBtnBidAsk1.setEnabled(!newState);
		mBtnBidAsk2.setEnabled(!newState);
		mBtnBidAsk3.setEnabled(!newState);
		mBtnBidAsk4.setEnabled(!newState);
		mBtnSharedMakingType.setEnabled(newState);
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		switch (view.getId()) {
		case R.id.share_currency_pair_switch:
			updateSharedCurrencyPairSwitch(isChecked);
			screenSetting.setEnabledSharedCP(isChecked);
			break;
		case R.id.share_ashi_type_switch:
			updateSharedAshiTypeSwitch(isChecked);
			screenSetting.setEnabledSharedAshiType(isChecked);
			updateBidAskButton();
			break;
		case R.id.share_making_type_switch:
			updateSharedMakingTypeSwitch(isChecked);
			screenSetting.setEnabledSharedMakingType(isChecked);
			updateBidAskButton();
			break;
		case R.id.share_data_save_switch:
			// Toasts only when the stored flag goes from false to true; turning the switch on
			// while the stored value is already true stays silent.
			if (!screenSetting.getKeepTechnicalSetting() && isChecked) {
				CustomToast.showToastShort(
						this.getContext(),
						getString(R.string.message_share_data_save, 4));
			}
			screenSetting.setKeepTechnicalSetting(isChecked);
			break;
		}
	}
}
