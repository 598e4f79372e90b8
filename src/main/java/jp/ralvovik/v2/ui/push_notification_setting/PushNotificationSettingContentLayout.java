/*
 * Builds a login-required settings screen for push notifications. setupView reads stored values
 * from AppSettings and from MessagingService's notification settings into switches, a country
 * selector and a sound chooser, and wires each control so a change enables the update button.
 * Tapping that button checks the country choice, writes the values back to both stores, rebuilds
 * notification channels on Android 8+, then runs applySettings and associate through a
 * Generator.Sink and reports the result in a dialog. A SoundPool preloads the configured sounds
 * for preview and is released in onDestroy, while onResumeScreen shows a warning when registration
 * looks incomplete or the push manager still holds messages.
 */
package jp.ralvovik.v2.ui.push_notification_setting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.PushNotification;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.CountrySelector;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.fcm_service.MessagingService;
import jp.ralvovik.v2.theme.CustomizeButton;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.common.SegmentedButton;
import jp.ralvovik.v2.ui.common.UIUtils;

/**
 * ViewConstructor lint is suppressed because the only constructor takes a MainActivity and a root
 * screen id rather than the standard View constructor signatures.
 */
@SuppressLint("ViewConstructor")
public class PushNotificationSettingContentLayout extends BaseContentGroupLayout {
    private static final String TAG = "PushNotificationSettingContentLayout";

    /**
     * Root view inflated in onCreateContentLayout; it is stored here and also returned to the base
     * class.
     */
    private View view;
    /** 事前通知 */
    private CustomSwitchButton switchAdvanceNotice;
    /** 結果通知 */
    private CustomSwitchButton switchResultNotice;
    /** 重要度高 */
    private CustomSwitchButton switchImportanceHigh;
    /** 重要度中 */
    private CustomSwitchButton switchImportanceMedium;
    /** 重要度低 */
    private CustomSwitchButton switchImportanceLow;
    /** 通知する国 */
    private CustomSegmentedGroup noticeCountriesSegment;
    /**
     * Package-private selector listing the economic calendar's currencies; it is collapsed to zero
     * height when the all-countries segment is chosen and expanded when the individual segment is
     * chosen.
     */
    CountrySelector countrySelector;
    /** レート到達通知 */
    private CustomSwitchButton switchRateSettingArrivalNotice;
    /** レート変動通知 */
    private CustomSwitchButton switchRateFluctuationNotice;
    /** 約定通知 */
    private CustomSwitchButton switchExecutionNotice;
    /** ロスカット通知 */
    private CustomSwitchButton switchLosscutNotice;
    /** 自動決済通知 */
    private CustomSwitchButton switchAutoSettlementNotice;
    /** ガイダンスや機能リリースなどの通知を受け取るか */
    private CustomSwitchButton switchGuidanceNotice;
    /** 重要なお知らせを受け取るか */
    private CustomSwitchButton switchImportantInformationNotice;
    /** 通知音設定 */
    private CustomSwitchButton switchSound;
    /** 通知音種類 */
    private TextView noticeSoundChooserLabel;
    /**
     * Items come from the pushNotificationSounds config entry; each item's code keys soundIdMap,
     * and its data string names both a raw resource and the stored notification sound.
     */
    private ChooserView noticeSoundChooser;
    private Button listeningButton;
    /**
     * Maps a sound item code to its SoundPool sample id, or to -1 when no raw resource matches the
     * item's data name; the preview button plays only ids above zero.
     */
    private Map<Integer, Integer> soundIdMap = new HashMap<>();
    /**
     * Single-stream pool on the notification audio stream, created in setupView and released in
     * onDestroy.
     */
    private SoundPool soundPool;
    /** バイブレーション設定 */
    private CustomSwitchButton switchVibration;
    /**
     * Red warning text, hidden during setup and shown by setErrorMessage; a successful update
     * hides it again.
     */
    private TextView textErrorMessage;

    /**
     * Only one progress dialog is tracked, so every showProgress call is preceded by hideProgress
     * to dismiss the previous one.
     */
    private AlertDialog progressDlg = null;

    /**
     * Disabled at setup and after a successful save; every control listener and setErrorMessage
     * enable it again, so submitting needs either a change or a registration problem.
     */
    private Button btnUpdateSetting;

    /**
     * Sets the base screen flags (no FX service, no second bar, login required, no top-right
     * button) before setupView builds the controls.
     */
    public PushNotificationSettingContentLayout(MainActivity mainActivity, int rootId) {
        super(mainActivity);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(rootId);
        setTitle(R.string.SETTING_LABEL_PUSH_NOTIFICATION_SETTING);
        setRequireLogin(true);
        setEnabledTopRightBtn(false);
        setupView();
    }

    /**
     * Dismisses and clears the current progress dialog; when none is shown it does nothing, so it
     * can be called before each showProgress and on pause and destroy.
     */
    private void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    /**
     * Shows the incomplete-setup warning and enables the update button, so one tap runs the save
     * path again, including applySettings and associate.
     */
    private void setErrorMessage() {
        // エラーメッセージ設定
        textErrorMessage.setText("Push通知設定が正しく完了していません。「Push通知設定を更新」ボタンをタップし、設定を完了してください。");
        textErrorMessage.setVisibility(View.VISIBLE);
        btnUpdateSetting.setEnabled(true);
    }

    /**
     * Reads stored values into every control, installs listeners that enable the update button on
     * change, and hides sections that configuration or the Android version rules out.
     */
    private void setupView() {
        ThemeManager themeManager = getThemeManager();
        // Backgroundを設定
        int[] tableIds = {
                R.id.table1,
                R.id.table2,
                R.id.table3,
                R.id.table4,
                R.id.table5,
        };
        // Applies the table background to each of the five tables; if any table view is missing,
        // the whole method returns here and none of the later controls are set up.
        for (int tableId : tableIds) {
            View view = findViewById(tableId);
            if (view == null) { return; }
            themeManager.setBgTable(view);
        }

        // 設定取得
        AppSettings appSettings = getFXManager().getAppSettings();

        // 事前通知
        switchAdvanceNotice = findViewById(R.id.switch_advance_notice);
        // This switch is seeded before its listener is attached further down, so this setChecked
        // runs none of the importance cascade.
        switchAdvanceNotice.setChecked(appSettings.isDoAdvanceNotice());

        // 結果通知
        switchResultNotice = findViewById(R.id.switch_result_notice);
        switchResultNotice.setChecked(appSettings.isDoResultNotice());

        // 重要度
        switchImportanceHigh = findViewById(R.id.switch_importance_high);
        switchImportanceHigh.setChecked(appSettings.isDoImportanceHigh());
        switchImportanceHigh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });

        switchImportanceMedium = findViewById(R.id.switch_importance_medium);
        // Medium and low importance are read by raw key with a default of true; these are the same
        // keys the update button writes.
        switchImportanceMedium.setChecked(appSettings.getBoolean("do_importance_medium", true));
        switchImportanceMedium.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });

        switchImportanceLow = findViewById(R.id.switch_importance_low);
        switchImportanceLow.setChecked(appSettings.getBoolean("do_importance_low", true));
        switchImportanceLow.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });

        // 重要度の表示をconfigから
        Object importanceMap = AppConfig.get("importance");
        // When config provides an importance map, keys 2, 1 and 0 supply the labels for high,
        // medium and low; the unchecked cast expects a HashMap of strings.
        if (importanceMap != null) {
            @SuppressWarnings("unchecked") HashMap<String, String> starMap = (HashMap<String, String>)importanceMap;
            ((TextView)findViewById(R.id.txt_importance_high)).setText(String.format("重要度(%s)", starMap.get("2")));
            ((TextView)findViewById(R.id.txt_importance_mid)).setText(String.format("重要度(%s)", starMap.get("1")));
            ((TextView)findViewById(R.id.txt_importance_low)).setText(String.format("重要度(%s)", starMap.get("0")));
        }

        noticeCountriesSegment = findViewById(R.id.notice_countries_segment);
        noticeCountriesSegment.doTheming();
        // テキストを設定
        ((SegmentedButton)findViewById(R.id.notice_countries_segment_all)).setText(Dates.OrderScope.ALL.label);
        ((SegmentedButton)findViewById(R.id.notice_countries_segment_individual)).setText(Dates.OrderScope.INDIVIDUAL.label);
        // 国リスト作成
        List<Dates.CurrencyLookup> currencies;
        // Without an economic calendar type the selector receives an empty currency list.
        Dates.QuoteSource qt = AppConfig.getEconomicCalendarType();
        if (qt != null) {
            currencies = qt.getCurrencies();
        } else {
            currencies = new ArrayList<>();
        }

        countrySelector = findViewById(R.id.country_selector);
        countrySelector.setTargetCountries(currencies);
        // An empty stored list makes every currency start selected; for example, a calendar with
        // five currencies and no saved list shows all five ticked.
        if (appSettings.getNoticeCountryList().isEmpty()) {
            countrySelector.setSelectedCountries(currencies);
        } else {
            countrySelector.setSelectedCountries(appSettings.getNoticeCountryList());
        }

        // 通知設定
        final MessagingService.PushNotificationSettings notificationSettings =
                MessagingService.getPushNotificationSettings(mMainActivity);

        // レート到達通知
        switchRateSettingArrivalNotice = findViewById(R.id.switch_rate_arrival_notice);
        switchRateSettingArrivalNotice.setChecked(appSettings.isRateArrivalNotice());

        // レート変動通知
        switchRateFluctuationNotice = findViewById(R.id.switch_rate_fluctuation_notice);
        switchRateFluctuationNotice.setChecked(appSettings.isRateFluctuationNotice());

        // 約定通知
        switchExecutionNotice =findViewById(R.id.switch_execution_notice);
        switchExecutionNotice.setChecked(appSettings.isExecutionNotice());

        // ロスカット通知
        switchLosscutNotice = findViewById(R.id.switch_losscut_notice);
        switchLosscutNotice.setChecked(appSettings.isLosscutNotice());

        // 自動決済通知
        switchAutoSettlementNotice = findViewById(R.id.switch_auto_settlement_notice);
        switchAutoSettlementNotice.setChecked(appSettings.isAutoSettlementNotice());

        // 通知するお知らせ種別
        switchGuidanceNotice = findViewById(R.id.switch_guidance_notice);
        switchGuidanceNotice.setChecked(appSettings.isGuidanceNotice());

        switchImportantInformationNotice = findViewById(R.id.switch_important_information_notice);
        switchImportantInformationNotice.setChecked(appSettings.isImportantInformationNotice());

        // 通知音
        switchSound = findViewById(R.id.switch_sound);
        // Sound and vibration come from MessagingService's notification settings, not from
        // AppSettings.
        switchSound.setChecked(notificationSettings.isNotificationSoundEnabled());

        // 通知音の種類
        noticeSoundChooserLabel = findViewById(R.id.notice_sound_chooser_label);
        noticeSoundChooser = findViewById(R.id.notice_sound_chooser);
        // Missing config yields an empty array, which hides the other-settings title and table3;
        // the preselect lookup and the sound-loading loop then find nothing.
        final SortOrderItem[] items = (SortOrderItem[]) AppConfig.getOrDefault("pushNotificationSounds", new SortOrderItem[0]);
        if (items.length > 0) {
            noticeSoundChooser.setItems(items);
        } else {
            findViewById(R.id.etc_setting_title).setVisibility(View.GONE);
            findViewById(R.id.table3).setVisibility(View.GONE);
        }

        // Preselects the chooser item whose data string equals the stored sound name; when nothing
        // matches, the chooser selection is left unchanged.
        SortOrderItem initialItem = CollectionUtils.findFirst(Arrays.asList(items), item -> item.data.toString().equals(notificationSettings.getNotificationSound()));
        if (initialItem != null) {
            noticeSoundChooser.setSelectedItemByCode(initialItem.code);
        }
        noticeSoundChooser.textSize = 15;

        // 試聴ボタンのスタイル
        listeningButton = findViewById(R.id.listening_button);
        // Background is built from the segmented-control tint, brightened by a factor of 1.4, with
        // black and dark grey for the other states.
        listeningButton.setBackground(new CustomizeButton().getStateListDrawable(
                3,
                UIUtils.adjustBrightness(themeManager.getColorFromKey("SEGMENTEDCONTROL_SELECTED_TINT_COLOR"), 1.4f),
                Color.BLACK, Color.DKGRAY, Color.DKGRAY
        ));
        listeningButton.setTextColor(themeManager.getColorFromKey("SEGMENTEDCONTROL_TITLE_SELECTED_COLOR"));
        listeningButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // タップ時の効果音を無効化
        listeningButton.setSoundEffectsEnabled(false);

        // Plays the selected item's preloaded sample once: full volume on both channels, priority
        // 0, no loop, normal rate. The sound chooser's selection listener also triggers this by
        // simulating a click.
        listeningButton.setOnClickListener(v -> {
            SortOrderItem actSelected = noticeSoundChooser.getSelectedItem();
            int soundId = soundIdMap.get(actSelected.code);
            if (soundId > 0) {
                soundPool.play(soundId,1.0f,1.0f,0,0,1.0f);
            }
        });

        // Holds at most one simultaneous stream; samples are loaded into it by the loop below.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);

        for (SortOrderItem item : items) {
            // Resolves the item's data string as a raw resource name in this package;
            // getIdentifier returns 0 when there is no match, which leaves the stored id at -1.
            int resid = getResources().getIdentifier(item.data.toString(), "raw", getContext().getPackageName());
            int soundId = -1;
            if (resid > 0) {
                soundId = soundPool.load(getContext(), resid, 0);
            }

            soundIdMap.put(item.code, soundId);
        }

        // バイブレーション
        switchVibration = findViewById(R.id.switch_vibration);
        switchVibration.setChecked(notificationSettings.isNotificationVibrateEnabled());

        // Keeps the importance switches consistent with the two notice types. Turning advance
        // notice on while result notice and all levels are off turns every level on. Turning it
        // off while result notice is off turns any checked level off. Example: result off, high
        // on, advance switched off, so high, medium and low all end off.
        switchAdvanceNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!switchResultNotice.isChecked()
                        && !switchImportanceHigh.isChecked()
                        && !switchImportanceMedium.isChecked()
                        && !switchImportanceLow.isChecked()
                ) {
                    switchImportanceHigh.setChecked(true);
                    switchImportanceMedium.setChecked(true);
                    switchImportanceLow.setChecked(true);
                }
            } else {
                if (!switchResultNotice.isChecked()
                        && (
                        switchImportanceHigh.isChecked()
                                || switchImportanceMedium.isChecked()
                                || switchImportanceLow.isChecked()
                )
                ) {
                    switchImportanceHigh.setChecked(false);
                    switchImportanceMedium.setChecked(false);
                    switchImportanceLow.setChecked(false);
                }
            }
            btnUpdateSetting.setEnabled(true);
        });
        // Same rule as the advance notice listener, with the roles of the two notice switches
        // swapped.
        switchResultNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!switchAdvanceNotice.isChecked()
                        && !switchImportanceHigh.isChecked()
                        && !switchImportanceMedium.isChecked()
                        && !switchImportanceLow.isChecked()
                ) {
                    switchImportanceHigh.setChecked(true);
                    switchImportanceMedium.setChecked(true);
                    switchImportanceLow.setChecked(true);
                }
            } else {
                if (!switchAdvanceNotice.isChecked()
                        && (
                        switchImportanceHigh.isChecked()
                                || switchImportanceMedium.isChecked()
                                || switchImportanceLow.isChecked()
                )
                ) {
                    switchImportanceHigh.setChecked(false);
                    switchImportanceMedium.setChecked(false);
                    switchImportanceLow.setChecked(false);
                }
            }
            btnUpdateSetting.setEnabled(true);
        });
        // Animates the selector's height over 300 ms: the all segment collapses it from its
        // measured height to 0, and the individual segment expands it from 0. Any other id returns
        // without animating or enabling the update button.
        noticeCountriesSegment.setOnCheckedChangeListener((group, checkedId) -> {
            // サイズ計算
            countrySelector.measure(
                    View.MeasureSpec.makeMeasureSpec(countrySelector.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            // Measured at its current width with unbounded height, so the full expanded height is
            // known even while the selector is collapsed to 0.
            int targetHeight = countrySelector.getMeasuredHeight();
            int startHeight;
            int endHeight;
            switch (checkedId) {
                case R.id.notice_countries_segment_all:
                    startHeight = targetHeight;
                    endHeight = 0;
                    break;
                case R.id.notice_countries_segment_individual:
                    startHeight = 0;
                    endHeight = targetHeight;
                    break;
                default:
                    return;
            }
            ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(300);
            animator.addUpdateListener(animation -> {
                // Each frame writes the animated value into the existing layout params and
                // requests a new layout.
                countrySelector.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                countrySelector.requestLayout();
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After expanding, the final fixed pixel height is replaced by wrap-content
                    // params with weight 1, so the selector sizes to its content.
                    if (checkedId == R.id.notice_countries_segment_individual) {
                        TableRow.LayoutParams params = new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT,
                                1.0f
                        );
                        countrySelector.setLayoutParams(params);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility is set when the animation starts, so an expanding selector is
                    // drawn from its first frame.
                    countrySelector.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.play(animator);
            animatorSet.start();
            btnUpdateSetting.setEnabled(true);
        });
        // Segmentの選択状態を設定から読み込み
        if (appSettings.getNoticeCountryType() == Dates.OrderScope.ALL) {
            // The stored scope is restored with false as the second argument; a scope other than
            // all or individual leaves the segment as it was laid out.
            noticeCountriesSegment.setSelectedChild(R.id.notice_countries_segment_all, false);
        } else if (appSettings.getNoticeCountryType() == Dates.OrderScope.INDIVIDUAL) {
            noticeCountriesSegment.setSelectedChild(R.id.notice_countries_segment_individual, false);
        }

        countrySelector.setOnCheckedChangeListener(() -> {
            btnUpdateSetting.setEnabled(true);
        });
        // 初期状態を設定
        if (noticeCountriesSegment.getSelectedChild().getId() == R.id.notice_countries_segment_all) {
            // When the screen opens on the all segment, the selector is collapsed directly and no
            // animation runs.
            countrySelector.getLayoutParams().height = 0;
        }

        switchRateSettingArrivalNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });
        switchRateFluctuationNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });
        switchExecutionNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });
        switchLosscutNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });
        switchAutoSettlementNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });
        switchGuidanceNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });
        switchImportantInformationNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });

        switchSound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });

        // Choosing a sound enables update and previews it by calling performClick on the preview
        // button.
        noticeSoundChooser.itemSelectedListener = item -> {
            btnUpdateSetting.setEnabled(true);
            // 試聴を実行
            listeningButton.performClick();
        };

        switchVibration.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnUpdateSetting.setEnabled(true);
        });

        // Android8からはアプリにおける通知の設定は行わないようにする。代わりに設定リンクを配置
        Button btnNotificationSetting = findViewById(R.id.btn_notification_setting);
        // Opens the system channel notification settings. On Android 8+ the channel id is that of
        // the first existing channel, or the package name when there is none; on older versions it
        // is the package name.
        btnNotificationSetting.setOnClickListener(v -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getMainActivity().getPackageName());

            PushNotification pushNotificationManager = getMainActivity().getPushNotificationManager();

            String channelId = "";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // firstOrDefault gives null for an empty channel list, and that case is handled
                // just below.
                NotificationChannel channel = CollectionUtils.firstOrDefault(pushNotificationManager.activity.getSystemService(NotificationManager.class).getNotificationChannels(), null);

                if (channel == null) {
                    channelId = pushNotificationManager.activity.getPackageName();
                } else {
                    channelId = channel.getId();
                }
            } else {
                channelId = pushNotificationManager.activity.getPackageName();
            }

            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);

            getMainActivity().startActivity(intent);
        });
        btnNotificationSetting.setBackgroundColor(Color.TRANSPARENT);
        btnNotificationSetting.setTextColor(-16731920);

        // Push通知テストを実行
        Button btnNotificationTest = (Button)findViewById(R.id.btn_notification_test);
        // Shows progress while a push token is requested. Success shows the test-succeeded dialog;
        // failure, handled by the consumer set on the value thenApply returns, shows the described
        // error.
        btnNotificationTest.setOnClickListener(v -> {
            hideProgress();
            progressDlg = mMainActivity.showProgress();
            mMainActivity.getPushNotificationManager().requestToken().thenApply(token -> {
                // The dialog and the progress dismissal are wrapped in post so they run on this
                // view's thread.
                post(() -> {
                    // アラートダイアログ表示
                    mMainActivity.getHelper().showErrorDialog(null, mMainActivity.getString(R.string.MESSAGE_PUSH_NOTIFICATION_TEST_SUCCEEDED), mMainActivity.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                    hideProgress();
                });

                return null;
            }).consumer = e -> post(() -> {
                // メッセージ表示
                mMainActivity.getHelper().showErrorDialog(mMainActivity.getString(R.string.dialog_title_error), AppContext.describeError(e), mMainActivity.getString(R.string.label_ok), null);
                hideProgress();
            });
        });
        btnNotificationTest.setBackgroundColor(Color.TRANSPARENT);
        btnNotificationTest.setTextColor(-16731920);

        // 更新ボタンをタップ［Push通知設定を更新］
        btnUpdateSetting = findViewById(R.id.btn_update_setting);
        // Refuses to save when the individual segment is chosen but no country is selected.
        btnUpdateSetting.setOnClickListener(v -> {
            if (noticeCountriesSegment.getSelectedChild().getId() == R.id.notice_countries_segment_individual && countrySelector.getSelectedCountries().isEmpty()) {
                showErrorDialog(null, "通知する国は最低一つは選択してください。", "OK", null);
                return;
            }

            // 設定情報を保存
            appSettings.putObject("do_advance_notice", switchAdvanceNotice.isChecked());
            appSettings.putObject("do_result_notice", switchResultNotice.isChecked());

            appSettings.putObject("do_importance_high", switchImportanceHigh.isChecked());
            appSettings.putObject("do_importance_medium", switchImportanceMedium.isChecked());
            appSettings.putObject("do_importance_low", switchImportanceLow.isChecked());

            // An unknown segment id leaves the stored country type unchanged; the selected list
            // below is saved in either case.
            switch (noticeCountriesSegment.getSelectedChild().getId()) {
                case R.id.notice_countries_segment_all:
                    appSettings.setNoticeCountryType(Dates.OrderScope.ALL);
                    break;
                case R.id.notice_countries_segment_individual:
                    appSettings.setNoticeCountryType(Dates.OrderScope.INDIVIDUAL);
                    break;
            }
            // The list is stored in all mode too, so a later switch back to individual starts from
            // these picks via the non-empty branch in setupView.
            appSettings.setNoticeCountryList(countrySelector.getSelectedCountries());

            appSettings.putObject("is_rate_arrival_notice", switchRateSettingArrivalNotice.isChecked());
            appSettings.putObject("is_rate_fluctuation_notice", switchRateFluctuationNotice.isChecked());
            appSettings.putObject("is_execution_notice", switchExecutionNotice.isChecked());
            appSettings.putObject("is_losscut_notice", switchLosscutNotice.isChecked());
            appSettings.putObject("is_auto_settlement_notice", switchAutoSettlementNotice.isChecked());
            appSettings.putObject("is_guidance_notice", switchGuidanceNotice.isChecked());
            appSettings.putObject("is_important_information_notice", switchImportantInformationNotice.isChecked());

            notificationSettings.setNotificationSoundEnabled(switchSound.isChecked());

            SortOrderItem selectedNoticeSound = noticeSoundChooser.getSelectedItem();
            // A null selection keeps the previously stored sound name.
            if (selectedNoticeSound != null) {
                notificationSettings.setNotificationSound(selectedNoticeSound.data.toString());
            }
            notificationSettings.setNotificationVibrateEnabled(switchVibration.isChecked());

            // All mode stores an empty indicator country set; individual mode stores the selected
            // countries' codes, and the HashSet drops duplicates.
            if (noticeCountriesSegment.getSelectedChild().getId() == R.id.notice_countries_segment_all) {
                notificationSettings.setIndicatorCountrySet(new HashSet<String>());
            } else {
                String[] codes = CollectionUtils.mapToStrings(countrySelector.getSelectedCountries(), c -> c.code);
                notificationSettings.setIndicatorCountrySet(new HashSet<String>(Arrays.asList(codes)));
            }

            // The updated settings object is written back through MessagingService before the
            // notification channels are rebuilt.
            MessagingService.setPushNotificationSettings(mMainActivity, notificationSettings);

            // Android 8以降は通知チャンネルを再生成
            final PushNotification pushNotificationManager = mMainActivity.getPushNotificationManager();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8+ the existing channels are deleted, then created again.
                pushNotificationManager.deleteNotificationChannels();
                pushNotificationManager.createNotificationChannel();
            }

            hideProgress();
            // Any earlier progress dialog was dismissed just above, so only this new one is
            // tracked.
            progressDlg = mMainActivity.showProgress();
            // ApplySettingsとAssociateの順で処理する
            final PushNotification pushManager = mMainActivity.getPushNotificationManager();
            final AppContext.UserInfo userInfo = mMainActivity.raptor.userInfo;

            // Both requests are subscribed to one Sink in order, and its head drives a single
            // success handler and a single error handler.
            Generator.Sink sink = new Generator.Sink();
            sink.subscribe(pushManager.applySettings());
            sink.subscribe(pushManager.associate(userInfo.loginId));

            // On success, the push manager's messages are cleared (the list onResumeScreen
            // checks), the warning is hidden, and update is disabled until the next change.
            sink.holder.head.thenApply(unit -> {
                post(() -> {
                    pushNotificationManager.messages.clear();
                    textErrorMessage.setVisibility(View.GONE);
                    btnUpdateSetting.setEnabled(false);

                    showErrorDialog(null, getString(R.string.MESSAGE_PUSH_NOTIFICATION_SETTING_FINISHED), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                    hideProgress();
                });
                return null;
            }).consumer = e -> post(() -> {
                // Errors are described through AppContext and shown in a dialog; the progress
                // dialog is dismissed on this path too.
                mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(e), getString(R.string.label_ok), null);
                hideProgress();
            });
        });
        // Update is disabled after theming, so only a later change or setErrorMessage enables it.
        themeManager.formatOrderExecutionButton(btnUpdateSetting);
        btnUpdateSetting.setEnabled(false);
        String noticeSoundLabel = "通知音の種類";
        // On Android 8+ the chooser label is shortened and the sound and vibration rows are
        // hidden, while the system settings link stays visible; earlier versions hide that link
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8からはアプリレベルでの通知音の設定はできないから、該当部分のViewは非表示に
            noticeSoundLabel = "通知音";
            findViewById(R.id.switch_sound_row).setVisibility(View.GONE);
            findViewById(R.id.switch_vibration_row).setVisibility(View.GONE);
        } else {
            btnNotificationSetting.setVisibility(View.GONE);
        }
        noticeSoundChooserLabel.setText(noticeSoundLabel);
        noticeSoundChooser.setDialogTitle(noticeSoundLabel);

        // エラーテキストの初期設定
        textErrorMessage = findViewById(R.id.text_error_message);
        textErrorMessage.setTextColor(Color.RED);
        textErrorMessage.setVisibility(View.GONE);

        // economicCalendarURLが設定されている場合、経済指標に関する内容は表示しない
        if (AppConfig.getUri("economicCalendarURL") != null) {
            // When an economicCalendarURL is configured, the economic indicator title and tables
            // 1, 2 and 5 are hidden.
            findViewById(R.id.economic_calendar_title_layout).setVisibility(View.GONE);
            findViewById(R.id.table1).setVisibility(View.GONE);
            findViewById(R.id.table2).setVisibility(View.GONE);
            findViewById(R.id.table5).setVisibility(View.GONE);
        }
        // 自動決済がメニューから除外されている場合は通知設定も非表示
        String[] disabledMenuList = (String[]) AppConfig.getOrDefault("excludeMenuInApp", new String[0]);
        List<String> disabledMenuArray = Arrays.asList(disabledMenuList);
        // Hides the auto settlement row when excludeMenuInApp lists AutoSettlement; a missing
        // entry gives an empty array, which leaves the row visible.
        if (disabledMenuArray.contains("AutoSettlement")) {
            findViewById(R.id.auto_settlement_notice_row).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the XML root's layout params are not applied here.
        view = layoutInflater.inflate(R.layout.push_notification_setting, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
        // Frees the pool's loaded samples; the preview cannot play after this.
        soundPool.release();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Dismisses any progress dialog while the screen is paused.
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // 通知設定が完了しているかをチェック、メッセージが存在していたらエラーメッセージを表示
        PushNotification pushNotificationManager = mMainActivity.getPushNotificationManager();
        // Registration counts as complete when the manager is enabled or holds a non-empty login
        // id; otherwise the warning shows and the message check below is skipped.
        boolean isEnabled = (pushNotificationManager.enabled || (pushNotificationManager.loginId!= null && !pushNotificationManager.loginId.isEmpty()));
        if (!isEnabled) { // 登録が完了していない
            // エラーメッセージを表示して終了
            setErrorMessage();
            return;
        }

        // Messages left in the push manager also show the warning; a successful update clears
        // them.
        if (!mMainActivity.getPushNotificationManager().messages.isEmpty()) {
            // エラーメッセージ設定
            setErrorMessage();
        }
    }
}
