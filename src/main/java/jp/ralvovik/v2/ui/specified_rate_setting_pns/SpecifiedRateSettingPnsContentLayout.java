/*
 * Shows the user's rate notification settings of two kinds, arrival and fluctuation, as switchable
 * lists with a multi-select toolbar for bulk actions. A segmented control picks which list is
 * visible and which of two polling models runs. Each model fetches its settings from the server on
 * an UpdateTimer, builds DTOs, and hands them to its list on the UI thread through onDataUpdated
 * or onErrorHappened. Long-pressing a row or tapping select fades in the toolbar. Its buttons send
 * cancel or enable/disable requests through RateNotificationSender and then restart the matching
 * model so the list refreshes. Pausing or destroying the screen stops both models, and resuming
 * restarts the one the segment shows.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.push_notification_setting.PushNotificationSettingContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.ArrivalListLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.BaseListLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.FluctuationListLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.SpecifiedRateSettingPnsDetailArrivalContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.SpecifiedRateSettingPnsDetailFluctuateContentLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecifiedRateSettingPnsContentLayout extends BaseContentGroupLayout {
  /**
   * Length in milliseconds of the toolbar fade-in in startEditMode and fade-out in finishEditMode.
   */
  private static final int TOOLBAR_FADE_DURATION = 200;

  private View mView;

  private ViewGroup layoutToolbar;
  private TextView textSelected;
  private Button buttonBack;
  private Button buttonEffectiveOn;
  private Button buttonEffectiveOff;
  private Button buttonEffectiveDelete;

  private Button buttonAppend;
  private Button buttonSelect;

  private CustomSegmentedGroup segmentNotificationType;
  private ArrivalListLayout listLayoutArrival;
  private FluctuationListLayout listLayoutFluctuation;

  /**
   * Only one model is meant to poll at a time: the segment listener stops one before starting the
   * other.
   */
  private RateArriveModel rateArriveModel;
  private RateRangeModel rateRangeModel;

  /**
   * Progress dialog of the request in flight, or null; each request first dismisses any earlier
   * one, so this field holds at most one dialog.
   */
  private AlertDialog progressDlg = null;

  public SpecifiedRateSettingPnsContentLayout(MainActivity mainActivity) {
    super(mainActivity);
    mMainActivity = mainActivity;
    // setupView runs first and wires every view, listener and both models, so fields such as
    // rateArriveModel are non-null from here on.
    setupView();
    setTitle(R.string.MENUITEM_SPECIFIED_RATE_SETTING_PNS);
    // The same value 47 is passed to PushNotificationSettingContentLayout from the top bar's
    // settings button.
    setRootScreenId(47);
    setRequireLogin(true);
    setEnabledFXService(false);
    setShowSecondBar(false);
  }

  /**
   * Besides enabling, tints the background dark grey when enabled and light grey when disabled;
   * mutate() gives this button its own drawable state, so the tint does not spread to other views
   * sharing the same resource.
   */
  private void applyEnabledToButton(Button b, boolean enabled) {
    b.setEnabled(enabled);

    Drawable d = b.getBackground();
    if (d != null) {
      d.mutate().setColorFilter(enabled ? Color.DKGRAY : Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
      b.setBackground(d);
    }
  }

  /**
   * Cancels the arrival settings whose settingId values are in ids. On success a toast is shown;
   * on failure an error dialog is shown. Both paths dismiss the progress dialog and restart
   * rateArriveModel so the list reflects the server.
   */
  private void cancelSettingPns(List<String> ids) {
    hideProgress();
    progressDlg = mMainActivity.showProgress();

    // thenApply takes the success path and the assigned consumer the error path; both hand their
    // UI work to post, so the toast, dialog and refresh run on the view's message queue.
    RateNotificationSender.sendCancelRateArrive(mMainActivity.raptor, ids).thenApply(r -> {
      post(() -> {
        // The toast reports ids.size(); for example, three checked rows give a count of 3.
        CustomToast.showToastShort(getMainActivity(), String.format("%d件の到達通知を取り消しました", ids.size()));
        hideProgress();
        rateArriveModel.updateNow();
      });
      return null;
    }).consumer = e -> {
      post(() -> {
        mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
            AppContext.describeError(e), getString(R.string.label_ok), null);
        rateArriveModel.updateNow();
        hideProgress();
      });
    };
  }

  /**
   * Same flow as cancelSettingPns, but it cancels fluctuation settings and restarts
   * rateRangeModel.
   */
  private void cancelSettingRateRange(List<String> ids) {
    hideProgress();
    progressDlg = mMainActivity.showProgress();

    RateNotificationSender.sendCancelRateRange(mMainActivity.raptor, ids).thenApply(r -> {
      post(() -> {
        CustomToast.showToastShort(getMainActivity(), String.format("%d件の変動通知を取り消しました", ids.size()));
        hideProgress();
        rateRangeModel.updateNow();
      });
      return null;
    }).consumer = e -> {
      post(() -> {
        mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
            AppContext.describeError(e), getString(R.string.label_ok), null);
        rateRangeModel.updateNow();
        hideProgress();
      });
    };
  }

  /**
   * Leaves selection mode by clearing both lists' checks and choice modes, so it works whichever
   * list is showing, and then fades the toolbar out.
   */
  private void finishEditMode() {
    // Returns early when the toolbar is already hidden or while a fade is still running, so
    // repeated back taps or data refreshes do not start a second fade.
    if (layoutToolbar.getVisibility() != View.VISIBLE)
      return;
    if (layoutToolbar.getAnimation() != null && !layoutToolbar.getAnimation().hasEnded()) {
      return;
    }

    listLayoutArrival.clearSelection();
    listLayoutArrival.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    listLayoutFluctuation.clearSelection();
    listLayoutFluctuation.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

    AlphaAnimation ani = new AlphaAnimation(1f, 0f);
    ani.setDuration(TOOLBAR_FADE_DURATION);
    // With fill-after off, the alpha is not held at 0; hiding the view in onAnimationEnd is what
    // keeps it invisible.
    ani.setFillAfter(false);
    ani.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {
        layoutToolbar.setVisibility(View.GONE);
        // Clearing the animation lets the hasEnded() check pass on the next call;
        // updateSelectionToolbar then resets the counter, which reads 0 because the checks were
        // cleared.
        layoutToolbar.setAnimation(null);
        updateSelectionToolbar();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    layoutToolbar.startAnimation(ani);
  }

  /**
   * Maps the checked segment to its list and returns null when no segment id matches.
   */
  private BaseListLayout getActiveListContents() {
    switch (segmentNotificationType.getCheckedRadioButtonId()) {
      case R.id.notification_type_arrival:
        return listLayoutArrival;
      case R.id.notification_type_fluctuation:
        return listLayoutFluctuation;
    }
    return null;
  }

  /**
   * Dismisses and forgets the current progress dialog; it does nothing when none is shown.
   */
  private void hideProgress() {
    if (progressDlg != null) {
      progressDlg.dismiss();
      progressDlg = null;
    }
  }

  /**
   * The segment listener and the model callbacks refer to both lists and both models, which are
   * assigned further down, so they depend on this whole method having run.
   */
  private void setupView(){
    layoutToolbar = findViewById(R.id.layout_toolbar);
    layoutToolbar.setClickable(true);
    textSelected = layoutToolbar.findViewById(R.id.text_selected);
    textSelected.setTextColor(Color.DKGRAY);

    buttonBack = layoutToolbar.findViewById(R.id.button_toolbar_back);
    buttonBack.setBackgroundResource(R.drawable.baseline_arrow_back_white_24);
    applyEnabledToButton(buttonBack, true);
    buttonBack.setOnClickListener(v -> finishEditMode());

    buttonEffectiveOn = layoutToolbar.findViewById(R.id.button_toolbar_effective_on);
    buttonEffectiveOn.setBackgroundResource(R.drawable.baseline_notifications_white_24);
    // Enable and disable send effective flag "1" or "0" for the selected settingIds; only the
    // fluctuation toolbar shows these buttons.
    buttonEffectiveOn.setOnClickListener(v -> updateEffectiveFlag(getActiveListContents().getSelectedSettingIdList(), "1"));

    buttonEffectiveOff = layoutToolbar.findViewById(R.id.button_toolbar_effective_off);
    buttonEffectiveOff.setBackgroundResource(R.drawable.baseline_notifications_off_white_24);
    buttonEffectiveOff.setOnClickListener(v -> updateEffectiveFlag(getActiveListContents().getSelectedSettingIdList(), "0"));

    buttonEffectiveDelete = layoutToolbar.findViewById(R.id.button_toolbar_delete);
    buttonEffectiveDelete.setBackgroundResource(R.drawable.baseline_delete_white_24);
    // Delete chooses the cancel call by segment: arrival settings go to cancelSettingPns, and
    // anything else goes to cancelSettingRateRange.
    buttonEffectiveDelete.setOnClickListener(v -> {
      if (segmentNotificationType.getCheckedRadioButtonId() == R.id.notification_type_arrival) {
        cancelSettingPns(getActiveListContents().getSelectedSettingIdList());
      } else {
        cancelSettingRateRange(getActiveListContents().getSelectedSettingIdList());
      }
    });

    // The toolbar starts hidden; startEditMode shows it.
    layoutToolbar.setVisibility(View.GONE);
    findViewById(R.id.layout_top_bar).setBackgroundColor(getThemeManager().getColorFromKey("NAVIGATION_TINT_COLOR"));

    buttonAppend = findViewById(R.id.append);
    getThemeManager().formatBottomBarBtn(buttonAppend, 3, 1);
    // Append opens a detail screen for the visible notification type; an unknown segment id opens
    // nothing.
    buttonAppend.setOnClickListener(v -> {
      BaseContentGroupLayout g;
      switch (segmentNotificationType.getCheckedRadioButtonId()) {
        case R.id.notification_type_arrival:
          g = new SpecifiedRateSettingPnsDetailArrivalContentLayout(getMainActivity(), null);
          break;
        case R.id.notification_type_fluctuation:
          g = new SpecifiedRateSettingPnsDetailFluctuateContentLayout(getMainActivity(), null);
          break;
        default: return;
      }
      openNextScreen(g, null);
    });

    buttonSelect = findViewById(R.id.select);
    getThemeManager().formatBottomBarBtn(buttonSelect, 3, 1);
    // Passing -1 means no row is checked on entry.
    buttonSelect.setOnClickListener(v -> startEditMode(-1));

    segmentNotificationType = findViewById(R.id.segment_notification_type);
    segmentNotificationType.doTheming();
    // Switching type stops the other model before starting this one, loads the list and swaps
    // visibility. It then refreshes both bars and closes any edit mode left from the previous
    // list.
    segmentNotificationType.setOnCheckedChangeListener((grp, code) -> {
      switch (code) {
        case R.id.notification_type_arrival:
          rateRangeModel.stop();
          rateArriveModel.start();
          listLayoutArrival.startDataLoading();
          break;
        case R.id.notification_type_fluctuation:
          rateArriveModel.stop();
          rateRangeModel.start();
          listLayoutFluctuation.startDataLoading();
          break;
        default:
          return;
      }
      listLayoutArrival.setVisibility(code == R.id.notification_type_arrival ? View.VISIBLE : View.GONE);
      listLayoutFluctuation.setVisibility(code == R.id.notification_type_fluctuation ? View.VISIBLE : View.GONE);

      updateTopBar();
      updateSelectionToolbar();
      // finishEditMode clears both lists' checks, so a selection never carries over to the other
      // type.
      finishEditMode();
    });

    listLayoutArrival = findViewById(R.id.list_layout_arrival);
    // Taps only matter in edit mode, where the multi-choice list toggles the row's check and the
    // counter is refreshed.
    listLayoutArrival.setOnItemClickListener((parent, view, position, id) -> {
      if (layoutToolbar.getVisibility() == View.VISIBLE) {
        updateSelectionToolbar();
      }
    });
    // A long press enters edit mode with the pressed row checked; returning true consumes the
    // event, so the press does not also count as a click.
    listLayoutArrival.setOnItemLongClickListener((parent, view, position, id) -> {
      if (layoutToolbar.getVisibility() != View.VISIBLE) {
        startEditMode(position);
      }
      return true;
    });

    listLayoutFluctuation = findViewById(R.id.list_layout_fluctuation);
    listLayoutFluctuation.setOnItemClickListener((parent, view, position, id) -> {
      if (layoutToolbar.getVisibility() == View.VISIBLE) {
        updateSelectionToolbar();
      }
    });
    listLayoutFluctuation.setOnItemLongClickListener((parent, view, position, id) -> {
      if (layoutToolbar.getVisibility() != View.VISIBLE) {
        startEditMode(position);
      }
      return true;
    });
    // Fluctuation starts hidden, so arrival is the list shown first.
    listLayoutFluctuation.setVisibility(View.GONE);

    rateRangeModel = new RateRangeModel();
    // Called from runOnUiThread in the model. The bar updates are posted so they run after
    // setData, and an emptied list closes edit mode, for example after deleting the last row.
    rateRangeModel.onDataUpdated = () -> {
      listLayoutFluctuation.setData(rateRangeModel.dateListForUI);

      post(() -> {
        updateTopBar();
        updateSelectionToolbar();
        if (listLayoutFluctuation.getRowCount() == 0) finishEditMode();
      });
    };
    // On failure the list shows the model's lastError, and both bars are recomputed.
    rateRangeModel.onErrorHappened = () -> {
      listLayoutFluctuation.setError(rateRangeModel.lastError);

      updateTopBar();
      updateSelectionToolbar();
    };

    rateArriveModel = new RateArriveModel();
    rateArriveModel.onDataUpdated = () -> {
      listLayoutArrival.setData(rateArriveModel.dateListForUI);

      post(() -> {
        updateTopBar();
        updateSelectionToolbar();
        // The empty test here reads the adapter count, while the fluctuation handler uses
        // getRowCount.
        if (listLayoutArrival.getListView().getAdapter().getCount() == 0) finishEditMode();
      });
    };
    rateArriveModel.onErrorHappened = () -> {
      listLayoutArrival.setError(rateArriveModel.lastError);

      updateTopBar();
      updateSelectionToolbar();
    };

    // The top bar's settings button opens the push notification settings screen.
    setSettingForTopBar(v -> {
      openNextScreen(new PushNotificationSettingContentLayout(getMainActivity(), 47), null);
    });
  }

  /**
   * Shows the toolbar with a fade-in and puts the visible list in multi-choice mode. A position of
   * 0 or more pre-checks that row and updates the counter; for example, a long press on row 2
   * shows 1 selected.
   */
  private void startEditMode(int firstSelectedPosition) {
    layoutToolbar.setVisibility(View.VISIBLE);
    AlphaAnimation ani = new AlphaAnimation(0f, 1f);
    ani.setDuration(TOOLBAR_FADE_DURATION);
    layoutToolbar.startAnimation(ani);
    getActiveListContents().getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    if (firstSelectedPosition >= 0) {
      getActiveListContents().getListView().setItemChecked(firstSelectedPosition, true);
      updateSelectionToolbar();
    }
  }

  /**
   * Sets the effective flag of fluctuation settings; enabled is "1" or "0", and it also picks the
   * word used in the toast.
   */
  private void updateEffectiveFlag(List<String> ids, String enabled) {
    hideProgress();
    progressDlg = mMainActivity.showProgress();

    RateNotificationSender.sendEnabledRateRange(mMainActivity.raptor, ids, enabled).thenApply(r -> {
      post(() -> {
        CustomToast.showToastShort(getMainActivity(), String.format("%d件の変動通知を%sにしました", ids.size(), enabled.equals("1") ? "有効" : "無効"));
        hideProgress();
        rateRangeModel.updateNow();
      });
      return null;
    }).consumer = e -> {
      post(() -> {
        mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
            AppContext.describeError(e), getString(R.string.label_ok), null);
        hideProgress();
        rateRangeModel.updateNow();
      });
    };
  }

  private void updateSelectionToolbar() {
    // The counter is the number of checked row ids reported by the visible list.
    int selected = getActiveListContents().getListView().getCheckedItemIds().length;
    textSelected.setText(String.format("%d件選択", selected));

    // Arrival settings only offer delete, while fluctuation adds enable and disable. With 0
    // selected, every visible action button is disabled and tinted light grey.
    switch (segmentNotificationType.getCheckedRadioButtonId()) {
      case R.id.notification_type_arrival:
        buttonEffectiveOn.setVisibility(View.GONE);
        buttonEffectiveOff.setVisibility(View.GONE);
        buttonEffectiveDelete.setVisibility(View.VISIBLE);

        applyEnabledToButton(buttonEffectiveDelete, selected > 0);
        break;
      case R.id.notification_type_fluctuation:
        buttonEffectiveOn.setVisibility(View.VISIBLE);
        buttonEffectiveOff.setVisibility(View.VISIBLE);
        buttonEffectiveDelete.setVisibility(View.VISIBLE);

        applyEnabledToButton(buttonEffectiveOn, selected > 0);
        applyEnabledToButton(buttonEffectiveOff, selected > 0);
        applyEnabledToButton(buttonEffectiveDelete, selected > 0);
        break;
    }
  }

  // Append is allowed below the list's maximum, select only when rows exist
  private void updateTopBar() {
    BaseListLayout activeListContents = getActiveListContents();
    // For example, with 5 rows and a maximum of 5, append is disabled and its text turns dark
    // grey; at 4 rows it is enabled.
    buttonAppend.setEnabled(activeListContents.getRowCount() < activeListContents.getMaxCount());
    buttonAppend.setTextColor(buttonAppend.isEnabled() ? Color.WHITE : Color.DKGRAY);
    buttonSelect.setEnabled(activeListContents.getRowCount() > 0);
    buttonSelect.setTextColor(buttonSelect.isEnabled() ? Color.WHITE : Color.DKGRAY);
  }

  /*
      データモデル
   */

  public interface RateSettingData {
    /**
     * getId is the long row id used by the list; getSettingId is the server's id, sent back in
     * cancel and enable requests.
     */
    long getId();
    String getSettingId();
  }

  public interface RateArriveDto extends RateSettingData {
    Dates.DateTime getRegistDateTime();
    Dates.IntField getExpireDate();
    Dates.DecimalField getSettingPrice();
    CurrencyPair getCP();
    Dates.IntField getTriggerCondition();
  }

  public interface RateRangeDto extends RateSettingData {
    Dates.DateTime getRegistDateTime();
    Dates.DateTime getDeliveryDateTime();
    String getEffectiveFlag();
    CurrencyPair getCP();
    Dates.IntField getSpecifiedTimeUnit();
    Dates.IntField getRateRange();
  }

  /**
   * Polls fluctuation settings: start() replaces any running UpdateTimer, each tick calls update,
   * and results land in dateListForUI, lastUpdate and lastError on the UI thread before a callback
   * runs. Both callbacks are run without a null check, so they are set before start().
   */
  class RateRangeModel {
    List<RateRangeDto> dateListForUI = new ArrayList<>();

    Dates.TimeField lastUpdate = null;
    Object lastError = null;

    public Runnable onDataUpdated = null;
    public Runnable onErrorHappened = null;

    /**
     * One generator per model, reused on every refresh.
     */
    private final LongIDGenerator idGen = new LongIDGenerator();

    private UpdateTimer timer;

    public void start() {
      stop();
      timer = new UpdateTimer(mMainActivity.raptor, (t) -> update(t));
      timer.start();
    }

    public void stop() {
      if (timer != null) {
        timer.stop();
        timer = null;
      }
    }

    /**
     * Restarts polling; callers use it after a change so the list reloads.
     */
    public void updateNow() {
      stop();
      start();
    }

    /**
     * Receives the timer that scheduled it, so a response is checked against that timer rather
     * than against the current field.
     */
    private void update(UpdateTimer timer) {
      AppContext raptor = mMainActivity.raptor;
      WebClient.WebRequest r = raptor.createRequest("/condor-server-ws/services/specifiedRateRangeSettingService/getSpecifiedRateRangeSetting");
      JsonBuilders.JsonObjectBuilder param = new JsonBuilders.JsonObjectBuilder();
      // The request body is a specifiedRateRangeSettingDto object with specifiedRateSendType "2".
      param.putString("specifiedRateSendType", "2");
      r.body.putObject("specifiedRateRangeSettingDto", param);
      raptor.request(r).thenApply(result -> {
        List<RateRangeDto> list = new ArrayList<>();

        Dates.JsonReader j = new Dates.JsonReader();
        j.source = raptor;

        // The response array specifiedRateRangeSettingDtos is loaded into j one object at a time,
        // and each getter below reads from that object.
        JSONObject json = ((WebClient.HttpResponse)result).parseJson();
        JSONArray array = json.optJSONArray("specifiedRateRangeSettingDtos");
        for (int i = 0; i < array.length(); i++) {
          j.json = array.optJSONObject(i);

          Dates.DateTime dt1 = j.getDateTimeMinutes("registDateTime");
          String id = j.optStringValue("settingId");
          String eff = j.optStringValue("effectiveFlag");
          CurrencyPair cp = j.getCurrencyPair("symbolCode");
          Dates.IntField t = j.getAmount("specifiedTimeUnit");
          Dates.IntField r1 = j.getAmount("rateRange");
          Dates.DateTime dt2 = j.getDateTimeMinutes("deliveryDateTime");

          // idGen turns the string settingId into the long returned by getId.
          long id_i = idGen.convert(id);

          // Each DTO captures final locals, so its values are fixed at parse time.
          list.add(new RateRangeDto() {
            @Override
            public long getId() {
              return id_i;
            }
            @Override
            public String getSettingId() {
              return id;
            }
            @Override
            public Dates.DateTime getRegistDateTime() {
              return dt1;
            }
            @Override
            public String getEffectiveFlag() {
              return eff;
            }
            @Override
            public CurrencyPair getCP() {
              return cp;
            }
            @Override
            public Dates.IntField getSpecifiedTimeUnit() {
              return t;
            }
            @Override
            public Dates.IntField getRateRange() {
              return r1;
            }
            @Override
            public Dates.DateTime getDeliveryDateTime() {
              return dt2;
            }
          });
        }

        Dates.TimeField t = Dates.currentTime();

        // The list is built in the response callback, then swapped in whole on the UI thread; a
        // reply whose timer reports isFinished() is dropped without touching the model.
        mMainActivity.runOnUiThread(() -> {
          if (timer.isFinished()) {
            return;
          }

          // The list is replaced rather than mutated, and lastError is cleared so a success after
          // a failure wipes the old error.
          dateListForUI = list;

          lastUpdate = t;
          lastError = null;

          onDataUpdated.run();
        });
        return null;
      }).consumer = error -> {
        mMainActivity.runOnUiThread(() -> {
          if (timer.isFinished()) {
            return;
          }

          // An error keeps the previous dateListForUI and lastUpdate; only lastError changes.
          lastError = error;

          onErrorHappened.run();
        });
      };
    }
  }

  /**
   * Same polling pattern as RateRangeModel, applied to arrival settings.
   */
  class RateArriveModel {
    List<RateArriveDto> dateListForUI = new ArrayList<>();

    Dates.TimeField lastUpdate = null;
    Object lastError = null;

    public Runnable onDataUpdated = null;
    public Runnable onErrorHappened = null;

    private final LongIDGenerator idGen = new LongIDGenerator();

    private UpdateTimer timer;

    public void start() {
      stop();
      timer = new UpdateTimer(mMainActivity.raptor, (t) -> update(t));
      timer.start();
    }

    public void stop() {
      if (timer != null) {
        timer.stop();
        timer = null;
      }
    }

    public void updateNow() {
      stop();
      start();
    }

    private void update(UpdateTimer timer) {
      // This request adds no body parameters, unlike the fluctuation request.
      mMainActivity.raptor.request(mMainActivity.raptor.createRequest("/condor-server-ws/services/specifiedRateSettingService/getSpecifiedRateSettingPns")).thenApply(result -> {
        List<RateArriveDto> list = new ArrayList<>();

        Dates.JsonReader j = new Dates.JsonReader();
        j.source = getMainActivity().raptor;

        JSONObject json = ((WebClient.HttpResponse)result).parseJson();
        JSONArray array = json.optJSONArray("specifiedRateSettingDtos");
        for (int i = 0; i < array.length(); i++) {
          j.json = array.optJSONObject(i);

          Dates.DateTime dt = j.getDateTimeMinutes("registDateTime");
          Dates.IntField e = j.getAmount("expireDate");
          Dates.DecimalField p = j.getPrice("settingPrice");
          String id = j.optStringValue("settingId");
          CurrencyPair cp = j.getCurrencyPair("symbolCode");
          Dates.IntField t = j.getAmount("triggerCondition");

          long id_i = idGen.convert(id);

          list.add(new RateArriveDto() {
            @Override
            public long getId() {
              return id_i;
            }
            @Override
            public String getSettingId() {
              return id;
            }
            @Override
            public Dates.DateTime getRegistDateTime() {
              return dt;
            }

            @Override
            public Dates.IntField getExpireDate() {
              return e;
            }
            @Override
            public Dates.DecimalField getSettingPrice() {
              return p;
            }
            @Override
            public CurrencyPair getCP() {
              return cp;
            }
            @Override
            public Dates.IntField getTriggerCondition() {
              return t;
            }
          });
        }

        Dates.TimeField t = Dates.currentTime();

        mMainActivity.runOnUiThread(() -> {
          if (timer.isFinished()) {
            return;
          }

          dateListForUI = list;

          lastUpdate = t;
          lastError = null;

          onDataUpdated.run();
        });
        return null;
      }).consumer = error -> {
        mMainActivity.runOnUiThread(() -> {
          if (timer.isFinished()) {
            return;
          }

          lastError = error;

          onErrorHappened.run();
        });
      };
    }
  }

  @Override
  public View onCreateContentLayout(Bundle savedInstanceState) {
    LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent view and kept in mView.
    mView = inflater.inflate(R.layout.specified_rate_setting_pns_list_layout, null);
    return mView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops both models so neither timer keeps running after the screen is destroyed.
    hideProgress();
    rateRangeModel.stop();
    rateArriveModel.stop();
  }

  @Override
  public void onPauseScreen() {
    super.onPauseScreen();
    hideProgress();
    // Pausing also stops both models; onResumeScreen restarts only the visible one.
    rateRangeModel.stop();
    rateArriveModel.stop();
  }

  @Override
  public void onResumeScreen() {
    super.onResumeScreen();
    // Restarts only the model of the visible type. When nothing is checked yet, checking arrival
    // lets the segment listener from setupView start the arrival model and load its list.
    switch (segmentNotificationType.getCheckedRadioButtonId()) {
      case R.id.notification_type_arrival:
        rateArriveModel.start();
        break;
      case R.id.notification_type_fluctuation:
        rateRangeModel.start();
        break;
      default:
        segmentNotificationType.check(R.id.notification_type_arrival);
    }
  }
}
