package jp.ralvovik.v2;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import jp.co.okasan_online.activefx.demo.R;

/**
 * Clickable span on the new app download text; it asks for confirmation before leaving the app for
 * the store.
 */
public final class AppUpdateDialog$onCreateDialog$4$1$cs$1 extends ClickableSpan {
    final AppUpdateDialog dialog;
    final MainActivityHelper helper;

    public AppUpdateDialog$onCreateDialog$4$1$cs$1(MainActivityHelper mainActivityHelper, AppUpdateDialog appUpdateDialog) {
        this.helper = mainActivityHelper;
        this.dialog = appUpdateDialog;
    }

    @Override
    public void onClick(View textView) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        MainActivityHelper mainActivityHelper = this.helper;
        // A null helper means the host is not MainActivity; the tap is then ignored.
        if (mainActivityHelper != null) {
            AppUpdateDialog appUpdateDialog = this.dialog;
            mainActivityHelper.createConfirmDialog(null, appUpdateDialog.getString(R.string.message_opening_play_store), this.dialog.getString(R.string.ALERTVIEW_BUTTON_PROCEES), this.dialog.getString(R.string.ALERTVIEW_BUTTON_CANCEL),
                    new AppUpdateDialog$onCreateDialog$4$1$cs$1$onClick$1$1(this.dialog)).show();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }
}
