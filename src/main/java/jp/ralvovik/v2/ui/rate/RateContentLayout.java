/*
 * Shows live quotes for the displayed currency pairs as a list or as a small or large panel,
 * switched from a top bar that also leads to settings screens. On resume it subscribes to
 * connection events, which rebuild mCPList and mCustomRateMap from the settings and the rate
 * cache, and to rate pushes, which update single rows. Both subscriptions go into handlerList and
 * are disposed on pause and destroy. Touching a row records its view and feeds a GestureDetector:
 * a tap opens the screen stored as the tap action, or a popover of actions if none is stored, and
 * a long press shows that popover.
 */
package jp.ralvovik.v2.ui.rate;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import popover.Popover;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.settings.OrderSettingsList;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.MainActivityHelper;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.currency_pair_setting.CurrencyPairContentLayout;
import jp.ralvovik.v2.ui.design_setting.DesignRateSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.rate.data.ERateType;
import jp.ralvovik.v2.ui.rate.layout.RateListItem;
import jp.ralvovik.v2.ui.rate.layout.RateListLayout;
import jp.ralvovik.v2.ui.rate.layout.RateTopBarLayout;

@SuppressLint({"ViewConstructor", "HandlerLeak"})
public class RateContentLayout extends BaseContentGroupLayout
	implements View.OnTouchListener {
	private static final String TAG 		= "RateContentLayout";
	public static final String RATE_KEY 	= "rate_key";

	private ERateType mRateType;
	private LinearLayout 						mMainRateLayout;
	private RateListLayout 						mRateLayout;
	private GestureDetector 					mGestureDetector;

	// Latest quote for each pair in mCPList, filled when a connection is made and updated on each
	// rate push; it is passed whole to the list layout.
	private final HashMap<CurrencyPair, Quote> 	mCustomRateMap = new HashMap<>();
	// Pairs shown, in the order of the displayed entries in the app settings; a row's tag is
	// parsed as an index into this list.
	private final OrderSettingsList				mCPList = new OrderSettingsList();
	
	private RateTopBarLayout 					mRateTopBarLayout;

	// Index of the last touched row, taken from the row view's tag.
	private int 			mRowPosition = 0;
	private View 			mSelectedView = null;
	// Set in onDestroy so a long press arriving after teardown does not open a popover.
	private Boolean			isDestroyed = Boolean.FALSE;
	private Popover mRateQuickAction;
	
	public RateContentLayout(MainActivity mainActivity) {
		super(mainActivity);
	}

	// The rate type comes from the bundle's RATE_KEY, and the top bar is built here; the
	// one-argument constructor does neither.
	public RateContentLayout(MainActivity mainActivity, Bundle bundle) {
		super(mainActivity, bundle);

		setRequireLogin(false);
		setEnabledFXService(false);

		mRateType = getRateType(bundle.getInt(RATE_KEY));

		setupTopBar(mRateType);

		setShowSecondBar(false);

		mRateTopBarLayout.setSelectedMode(mRateType);
	}

	// If the connection is already up, the receiver gets a "connected" message at once so the list
	// fills without waiting for the next event; the subscription is returned for disposal.
	private Message.Disposable addPushDispatcher(Message.Receiver receiver) {
        AppContext raptor = getMainActivity().raptor;
        if (raptor.connected)
            receiver.receive(new Message("connected", null, null));
        return raptor.eventBus.subscribe(receiver);
    }

	// Symbol codes of the settings entries flagged display, in settings order.
	private int[] getMySymbolCodes() {
		List<OrderSettings> cpList = getFXManager().getAppSettings().getCurrencyPairs();
		Iterable<OrderSettings> displays = CollectionUtils.filter(cpList, setting -> setting.display);
		return CollectionUtils.mapToInts(displays, (CollectionUtils.IntMapper<OrderSettings>) setting -> setting.symbolCode);
	}

	// Subscriptions made in onResumeScreen, disposed in onPauseScreen and onDestroy.
	private final Message.DisposableBag handlerList = new Message.DisposableBag();
	
	// Maps a stored ordinal back to a rate type; any unknown value, such as a missing bundle int,
	// gives E_RATELIST.
	private ERateType getRateType(int viewTypeOrdinal){
		if(viewTypeOrdinal == ERateType.E_RATELIST.ordinal())
			return ERateType.E_RATELIST;
		else if(viewTypeOrdinal == ERateType.E_RATEPANEL_SMALL.ordinal())
			return ERateType.E_RATEPANEL_SMALL;
		else if(viewTypeOrdinal == ERateType.E_RATEPANEL_LARGE.ordinal())
			return ERateType.E_RATEPANEL_LARGE;
		else if(viewTypeOrdinal == ERateType.E_CP_SETTING.ordinal())
			return ERateType.E_CP_SETTING;
		else
			return ERateType.E_RATELIST; // default
	}
	
	// Keeps the outer container but replaces the rate view inside it with a new one for mRateType,
	// so switching modes does not rebuild the screen.
	private void refreshView(){
		if (mMainRateLayout != null)
			mMainRateLayout.removeAllViews();
		else
			mMainRateLayout = new LinearLayout(getContext());
				
		LinearLayout.LayoutParams layoutParams;
		setupView(this.mRateType);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mMainRateLayout.addView(mRateLayout, layoutParams);
	}
	
	/* (non-Javadoc)
	 * @see jp.ralvovik.v2.base.BaseContentGroupLayout#onBackFromNextScreen(java.lang.Object)
	 */
	@Override
	public void onBackFromNextScreen(Object data){
		super.onBackFromNextScreen(data);
		refreshView();
	}

	// Persists the mode as 0 for the list, 1 for the small panel and 2 for the large panel; any
	// other type, including E_CP_SETTING, is stored as 0.
	private void saveCurrentRateType(ERateType rateType){
		AppSettings mAppSettings = getFXManager().getAppSettings();
		switch (rateType) {
		case E_RATELIST:
			mAppSettings.setRateViewType(0);
			break;
		case E_RATEPANEL_SMALL:
			mAppSettings.setRateViewType(1);
			break;
		case E_RATEPANEL_LARGE:
			mAppSettings.setRateViewType(2);
			break;
		default:
			mAppSettings.setRateViewType(0);
			break;
		}
	}
	// Builds a new rate view for the given type, falling back to the list. Current data is copied
	// in only when an earlier view existed; the first view gets data from the connection handler.
	// A fresh GestureDetector is made with it.
	private void setupView(ERateType rateType){
		RateListLayout rateListLayout;
		switch (rateType) {
		case E_RATELIST:
			rateListLayout = new RateListLayout(getContext(), ERateType.E_RATELIST);
			break;
		case E_RATEPANEL_SMALL:
			rateListLayout = new RateListLayout(getContext(), ERateType.E_RATEPANEL_SMALL);
			break;
		case E_RATEPANEL_LARGE:
			rateListLayout = new RateListLayout(getContext(), ERateType.E_RATEPANEL_LARGE);
			break;
		default:
			rateListLayout = new RateListLayout(getContext(), ERateType.E_RATELIST);
			break;
		}		
		rateListLayout.setOnTouchListener(this);
		if (mRateLayout != null)
			rateListLayout.updateData(mCustomRateMap, mCPList);
		
    	mRateLayout = rateListLayout;
		GestureListener gestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(getContext(), gestureListener);
	}
	
    @Override
    public View onCreateContentLayout(Bundle bundle) {
    	// The type is read from the bundle again and saved, so the settings match the mode this
    	// screen opens in.
    	mRateType = getRateType(bundle.getInt(RATE_KEY));
    	saveCurrentRateType(this.mRateType);
    	refreshView();
        return mMainRateLayout;
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = Boolean.TRUE;
		// Disposing handlerList here stops pushes from reaching the layout after destroy.
		mCustomRateMap.clear();
		handlerList.disposeAll();
		if (mRateQuickAction != null)
			mRateQuickAction.dismiss();
	}
    
    class GestureListener implements GestureDetector.OnGestureListener {
		private GestureListener() {}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (isDestroyed){
				return;
			}
			showPopOver(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// mSelectedView was set in onTouch just before the detector ran, so it is the tapped
			// row.
			mRowPosition = Integer.parseInt(mSelectedView.getTag().toString());
			BaseContentGroupLayout nextScreenLayout = null;
			Bundle bundle = new Bundle();
			bundle.putString("KEY_EXTRAS_CP", ((CurrencyPair) mCPList.get(mRowPosition)).symbolCodeText);

			// Tap action values 1 to 5 open screens 14, 3, 4, 5 and 23; for example, 3 opens
			// screen 4 with the pair in the bundle. Any other value shows the action popover, as a
			// long press does.
			int onTapRateCell = getFXManager().getAppSettings().getOnTapRateCell();

			switch (onTapRateCell) {
			case 1:
				// For the chart, the bundle also says whether the ask or the bid side of the row
				// was touched.
				bundle.putInt("KEY_EXTRAS_BID_ASK", ((RateListItem)mSelectedView).isTouchOnAskLayout()? ChartEnums.RMakingType.ASK.code : ChartEnums.RMakingType.BID.code);
				nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 14, bundle);
				break;
			case 2:
				// This screen takes the pair's symbol text directly rather than the bundle.
				nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 3, ((CurrencyPair) mCPList.get(mRowPosition)).symbolCodeText);
				break;
			case 3:
				nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 4, bundle);
				break;
			case 4:
				nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 5, bundle);
				break;
			case 5:
				nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 23, bundle);
				break;
			default:	
				showPopOver(e);
                return true;
			}

			openNextScreen(nextScreenLayout, null);
			return true;
		}
	}

	@Override
	public void onPauseScreen() {
		handlerList.disposeAll();
	}

    @Override
	public void onResumeScreen() {
		super.onResumeScreen();
		AppContext raptor = getMainActivity().raptor;

		// On "connected", both lists are rebuilt from scratch. Symbol codes with no matching pair
		// in the market data are skipped, and pairs with no cached quote get no entry in the map.
		Message.Receiver connectionHandler = message -> {
			switch (message.name) {
				case "connected":
					AppContext pushManager = getMainActivity().raptor;
					mCPList.clear();
					int[] symbolCodes = getMySymbolCodes();
					for (int symbolCode : symbolCodes) {
						CurrencyPair cp = CollectionUtils.findFirst(Arrays.asList(pushManager.marketData.pairs), candidate -> candidate.symbolCode == symbolCode);
						if (cp != null)
							mCPList.add(cp);
					}

					mCustomRateMap.clear();
					for (CurrencyPair cp : mCPList) {
						Quote q = pushManager.rateCache.getQuote(cp);
						if (q != null)
							mCustomRateMap.put(cp, q);
					}
					mRateLayout.updateData(mCustomRateMap, mCPList);
					break;
				case "disconnected":
				case "reconnecting":
				case "cantreconnect":
					break;
			}
        };
        // Registered through addPushDispatcher so the handler runs at once if already connected.
        handlerList.add(addPushDispatcher(connectionHandler));

        // Each push carries a map of changed quotes; only pairs on this screen are stored and
        // redrawn, row by row.
        Message.Disposable marketHandler = raptor.rateCache.broker.subscribe(message -> {
            Map<CurrencyPair, Quote> newRateMap = (Map<CurrencyPair, Quote>) message.extra;
            for (CurrencyPair cp : newRateMap.keySet()) {
                Quote newRate = newRateMap.get(cp);
                if (mCPList.contains(cp)) {
                    mCustomRateMap.put(cp, newRate);
                    if (mRateLayout != null)
                        mRateLayout.updateRowData(cp, newRate, mCPList);
                }
            }
        });
        handlerList.add(marketHandler);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records which row the gesture belongs to, since the detector's callbacks receive only
		// the event.
		mSelectedView = v;
		return mGestureDetector.onTouchEvent(event);
	}
	
	// Each top-bar item's tag is its rate type. E_CP_SETTING does not switch mode but opens a
	// popover: item 0 opens the currency pair settings, and item 1 opens the design settings for
	// this screen.
	public void setupTopBar(ERateType type){
		mRateTopBarLayout = new RateTopBarLayout(getContext());
		mRateTopBarLayout.setSelectedMode(type);
		mRateTopBarLayout.setOnBottomBarItemClick((view) -> {
            if (view == null) return;

            if (view.getTag() != ERateType.E_CP_SETTING) {
                mRateType = (ERateType) view.getTag();
                saveCurrentRateType(mRateType);
                refreshView();
            } else {
                Popover popover = displayPopover(null, new String[]{"通貨ペア表示設定", "レート一覧のデザイン設定"}, 1, view);
                popover.setOnGridItemClickListener((v, qa, actionId, position, is) -> {
                    if (actionId == 0) {
                        openNextScreen(new CurrencyPairContentLayout(getMainActivity()), null);
                    } else if (actionId == 1) {
                        openNextScreen(new DesignRateSettingContentLayout(getMainActivity(), getScreenId()), null);
                    }
                });
            }
        });
		addLayoutToRightTopBar(mRateTopBarLayout);
	}

    // The item order sets actionId 0 to 4, which maps to tap actions 1 to 5 and the same screens
    // as onSingleTapUp.
    private void showPopOver(MotionEvent e){
		mRowPosition = Integer.parseInt(mSelectedView.getTag().toString());
		List<String> mitems = Arrays.asList(getString(R.string.POPOVER_ITEM_CHART), getString(R.string.POPOVER_ITEM_QUICK_ORDER),
				getString(R.string.POPOVER_ITEM_OPEN_ORDER), getString(R.string.POPOVER_ITEM_POSITION_LIST),
				getString(R.string.POPOVER_ITEM_ALL_CLOSE_ORDER)
		);

		mRateQuickAction = displayPopoverWithUseAlways(getString(R.string.POPOVER_TITLE_RATE), mitems, 1, mSelectedView, e);
		mRateQuickAction.setOnGridItemClickListener((v, qa, actionId, position, is) -> {
			BaseContentGroupLayout nextScreenLayout = null;
			Bundle bundle = new Bundle();
					
			// Skips the action when the row index no longer fits mCPList, for example after a
			// reconnect shrank the list while the popover was open.
			if (mRowPosition < 0 || mCPList.size() - 1 < mRowPosition)
				return;

			bundle.putString("KEY_EXTRAS_CP", ((CurrencyPair) mCPList.get(mRowPosition)).symbolCodeText);

			// the selection is stored as the tap action when "use always" is checked
			int onTapRateCellSelection = 0;
			switch (actionId) {
				case 0:
					onTapRateCellSelection = 1;
					bundle.putInt("KEY_EXTRAS_BID_ASK", ((RateListItem)mSelectedView).isTouchOnAskLayout()? ChartEnums.RMakingType.ASK.code : ChartEnums.RMakingType.BID.code);
					nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 14, bundle);
					break;
				case 1:
					onTapRateCellSelection = 2;
					nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 3, ((CurrencyPair) mCPList.get(mRowPosition)).symbolCodeText);
					break;
				case 2:
					onTapRateCellSelection = 3;
					nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 4, bundle);
					break;
				case 3:
					onTapRateCellSelection = 4;
					nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 5, bundle);
					break;
				case 4:
					onTapRateCellSelection = 5;
					nextScreenLayout = MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 23, bundle);
					break;
				default:
					break;
			}
			
			// Persisting the choice makes later single taps open this screen directly instead of
			// the popover.
			if (is && onTapRateCellSelection > 0) {
				AppSettings appSettings = getFXManager().getAppSettings();
				appSettings.setOnTapRateCell(onTapRateCellSelection);
			}

			openNextScreen(nextScreenLayout, null);
		});
	}
}
