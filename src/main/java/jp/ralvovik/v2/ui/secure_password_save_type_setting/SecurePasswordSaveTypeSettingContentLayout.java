/*
 * Lets a logged-in user choose whether the secure password is stored, edit that four-character
 * password, and save both to AppSettings. The constructor applies the screen flags and any Bundle
 * options, then setupView fills the field from stored settings, wires the radio group and the save
 * and unlock buttons, and last of all checks the radio button that matches the stored save type.
 * The radio listener is registered before that check, so the initial check already enables or
 * greys out the password controls. On save, getSecuritySaveType maps the checked button back to
 * the enum, and then both values are written.
 */
package jp.ralvovik.v2.ui.secure_password_save_type_setting;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.v2.FXManager;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;

import kotlin.text.StringsKt;

/**
 * 暗証番号保存設定のレイアウトです。
 * このレイアウトは未ログインでは表示できません。
 */
public final class SecurePasswordSaveTypeSettingContentLayout extends BaseContentGroupLayout {
	/**
	 * Optional launch options; may be null, in which case the top-left button and shortcut pane
	 * keep their defaults.
	 */
	private final Bundle data;
	
    /**
     * コンストラクタ
     * @param mainActivity
     * @param data
     */
    public SecurePasswordSaveTypeSettingContentLayout(final MainActivity mainActivity, final Bundle data) {
		super(mainActivity);
		
		this.data = data;
		
		setRequireLogin(true);
		setShowSecondBar(false);
		setRootScreenId(61);
		setTitle(R.string.MENUITEM_SECURE_PASSWORD_SAVE_TYPE_SETTING);
		
		// Both keys default to false, so a Bundle without them hides the top-left button and the
		// shortcut pane.
		if (this.data != null){
			setShowTopLeftBtn(this.data.getBoolean("isShowTopLeftButton", false));
			getShortcutPane().setVisibility(
					this.data.getBoolean("isShowShortcutMenu", false) ? View.VISIBLE : View.GONE);
		}
		// Runs after the screen flags are set and looks up child views in the content inflated by
		// onCreateContentLayout.
		setupView();
	}
	
	/**
	 * 画面の構築を行います。
	 */
	private void setupView() {
		FXManager fxManager = getMainActivity().getFXManager();
		final AppSettings appSettings = fxManager.getAppSettings();
		
		final SecureEditTextView secureEditTextView = findViewById(R.id.secure_password_view);
		final EditText securePassword = secureEditTextView.getEditText();

		securePassword.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// When nothing is stored the field keeps its layout default text.
		String savePassword = appSettings.getSecurePassword(getContext());
		if (savePassword != null) {
			securePassword.setText(Editable.Factory.getInstance().newEditable(savePassword));
		}
		final RadioGroup securePasswordSaveTypeRadioGroup = findViewById(R.id.secure_password_save_group);
		// Walks every direct child of the group and styles it by type, so a control added to the
		// group follows the selection only if it matches one of these three branches.
		securePasswordSaveTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioGroupChildCount = securePasswordSaveTypeRadioGroup.getChildCount();
				for (int index = 0; index < radioGroupChildCount; index++) {
					View view = securePasswordSaveTypeRadioGroup.getChildAt(index);
					//暗証番号入力用EditText
					SecureEditTextView view2 = view instanceof SecureEditTextView ? (SecureEditTextView) view : null;
					if (view2 != null) {
						EditText editText = view2.getEditText();
						editText.setEnabled(checkedId == R.id.secure_password_save);
						// In the "don't save" state the text color is 0, which is fully
						// transparent, so the typed digits are hidden while the field is disabled.
						editText.setTextColor(checkedId == R.id.secure_password_save ? Color.BLACK : 0);
						ImageButton imageButton = view2.findViewById(R.id.eye_button);
						imageButton.setColorFilter(checkedId == R.id.secure_password_save ? Color.BLACK : Color.DKGRAY, PorterDuff.Mode.SRC_IN);
					}
					AppCompatCheckBox appCompatCheckBox = view instanceof AppCompatCheckBox ? (AppCompatCheckBox) view : null;
					if (appCompatCheckBox != null) {
						appCompatCheckBox.setEnabled(checkedId == R.id.secure_password_save);
						appCompatCheckBox.setTextColor(checkedId == R.id.secure_password_save ? Color.BLACK : Color.LTGRAY);
					}
					AppCompatTextView appCompatTextView = view instanceof AppCompatTextView ? (AppCompatTextView) view : null;
					if (appCompatTextView != null) {
						appCompatTextView.setTextColor(checkedId == R.id.secure_password_save ? Color.BLACK : Color.LTGRAY);
					}
				}
			}
		});

		AppCompatButton registButton = findViewById(R.id.regist_button);
		getMainActivity().getThemeManager().formatOrderExecutionButton(registButton);
		registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Editable securePasswordEditable = securePassword.getText();

				String errMsg = null;
				// Validation runs only while the field is enabled, which means only while "save"
				// is selected; in the other state the field's text is stored without any check.
				if (securePassword.isEnabled()) {
					if (securePasswordEditable == null || StringsKt.isBlank(securePasswordEditable)) {
						errMsg = "暗証番号を入力してください。";
					} else if (securePasswordEditable.length() != 4) {
						errMsg = "暗証番号は4文字で入力してください。";
					}
				}
				if (errMsg != null) {
					getMainActivity().getHelper().showErrorDialog(getString(R.string.dialog_title_error), errMsg, getString(R.string.label_ok), null);
					return;
				}
				// Both values are written only after validation passes; on an error the method has
				// already returned without touching AppSettings.
				appSettings.setSecurePasswordSaveType(getSecuritySaveType(securePasswordSaveTypeRadioGroup));
				appSettings.setSecurePassword(getContext(), securePassword.getText().toString());
				getMainActivity().getHelper().showErrorDialog(null, "暗証番号保存設定を保存しました。", getString(R.string.label_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 元の画面へ戻る
						if (!isRoot()) {
							backToPreviousScreen(null);
						}
					}
				});
			}
		});
		AppCompatButton unlockButton = findViewById(R.id.unlock_button);
		getMainActivity().getThemeManager().formatOrderExecutionButton(unlockButton);
		// Without the configured URL the unlock button is hidden rather than left with no handler.
		final String unlockUrl = AppConfig.getStringOrNull("SecurePasswordUnlockURL");
		if (unlockUrl != null) {
			unlockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainActivity().getHelper().showOpenUrlForBrowserDialog(unlockUrl);
				}
			});
		} else {
			unlockButton.setVisibility(View.GONE);
		}

		Dates.WithdrawPasswordSetting withdrawPasswordSetting = appSettings.getSecurePasswordSaveType();
		// With no stored type no radio button is checked, the listener does not fire, and the
		// controls keep their layout state.
		if (withdrawPasswordSetting == null) {
			return;
		}
		switch(withdrawPasswordSetting) {
			case EVER:
				securePasswordSaveTypeRadioGroup.check(R.id.secure_password_save);
				break;
			case NEVER:
				securePasswordSaveTypeRadioGroup.check(R.id.secure_password_dont_save);
				break;
		}



	}


	/**
	 * Maps the checked radio button to the enum; if neither known button is checked (the group
	 * reports -1 when nothing is selected) it falls back to EVER.
	 */
	private Dates.WithdrawPasswordSetting getSecuritySaveType(RadioGroup radioGroup) {
		Dates.WithdrawPasswordSetting withdrawPasswordSetting = Dates.WithdrawPasswordSetting.EVER;
		switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.secure_password_save:
				withdrawPasswordSetting = Dates.WithdrawPasswordSetting.EVER;
				break;
			case R.id.secure_password_dont_save:
				withdrawPasswordSetting = Dates.WithdrawPasswordSetting.NEVER;
				break;
		}
		return withdrawPasswordSetting;
	}

	@Override
	public View onCreateContentLayout(Bundle data) {
		return View.inflate(getContext(), R.layout.security_password_save_type_setting, null);
	}
}
