package jp.ralvovik.v2;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import jp.co.okasan_online.activefx.demo.R;

/**
 * Clickable span on the opinion box text, shown only in case 1; it asks for confirmation before
 * opening a browser.
 */
public final class AppUpdateDialog$onCreateDialog$5$2$cs$1 extends ClickableSpan {
    final AppUpdateDialog dialog;
    final MainActivityHelper helper;

    public AppUpdateDialog$onCreateDialog$5$2$cs$1(MainActivityHelper mainActivityHelper, AppUpdateDialog appUpdateDialog) {
        this.helper = mainActivityHelper;
        this.dialog = appUpdateDialog;
    }

    @Override
    public void onClick(View textView) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        MainActivityHelper mainActivityHelper = this.helper;
        // Without a helper, a host that is not MainActivity, the tap does nothing.
        if (mainActivityHelper != null) {
            AppUpdateDialog appUpdateDialog = this.dialog;
            mainActivityHelper.createConfirmDialog(null, appUpdateDialog.getString(R.string.message_opening_browser), this.dialog.getString(R.string.ALERTVIEW_BUTTON_PROCEES), this.dialog.getString(R.string.ALERTVIEW_BUTTON_CANCEL),
                    new AppUpdateDialog$onCreateDialog$5$2$cs$1$onClick$1$1(this.dialog)).show();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }
}
