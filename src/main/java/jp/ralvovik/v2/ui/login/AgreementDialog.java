/*
 * Builds a dialog without a window title from a layout that holds a title, a message and a root
 * LinearLayout. Buttons are appended to that root in the order they are added, either prebuilt or
 * made from a title, tag and listener, and callers can find them again by tag. Each time the
 * dialog starts, its width is recomputed from the screen size.
 */
package jp.ralvovik.v2.ui.login;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavex.lib.view.ScreenUtils;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

class AgreementDialog extends Dialog {

    private TextView titleView;

    private TextView messageView;

    private final LinearLayout rootView;

    private final MainActivity mainActivity;


    public AgreementDialog(MainActivity context) {
        super(context);
        this.mainActivity = context;

        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.agreement_dialog);

        rootView = (LinearLayout) findViewById(R.id.root);

        titleView = (TextView) findViewById(R.id.title);

        messageView = (TextView) findViewById(R.id.message);
    }

    private void setupDialogSize() {
        int w = ScreenUtils.getScreenWidth(getContext());
        int h = ScreenUtils.getScreenHeight(getContext());

        // Takes 90% of the shorter screen side so the width fits in either orientation, then 70%
        // of that on tablets. For 1080x1920 on a tablet that is 972, then 680 after the compound
        // assignment truncates to int.
        int calcWidth = (int) ((w < h ? w : h) * 0.9);
        if (ScreenUtils.isTablet(getContext())) {
            calcWidth *= 0.7;
        }
        setDialogWidth(calcWidth);
    }

    public void addButton(Button button) {
        // Every added button gets full width, 5dp margins, a 45dp height and 16sp text before the
        // error-button theme is applied, so all buttons match in size.
        final float scale = this.getContext().getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
        button.setLayoutParams(buttonParams);
        button.setHeight((int) (45 * scale));
        button.setTextSize(16);

        mainActivity.getThemeManager().formatErrorBtn(button);

        rootView.addView(button);
    }

    public void addButton(String title, String tag, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setTag(tag);
        button.setOnClickListener(listener);
        addButton(button);
    }

    public Button getButtonWithTag(String tag) {
        // Returns the first view under the root whose tag equals the given one, or null when none
        // matches. With duplicate tags, the first one found wins.
        return (Button) rootView.findViewWithTag(tag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupDialogSize();
    }

    protected void setDialogHeight(int height) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    protected void setDialogWidth(int width) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the title view so that it takes no space.
        titleView.setVisibility(title == null || title.equals("") ? View.GONE : View.VISIBLE);
    }
}
