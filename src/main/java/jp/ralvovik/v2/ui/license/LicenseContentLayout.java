/*
 * Shows a scrolling, read-only list of license texts. onCreateContentLayout reads each raw license
 * resource line by line through getLicenseText and joins the results into one list. A blank line
 * goes at the start and after each text. That list is bound to a ListView through an adapter that
 * draws rows as small white monospace text and disables every row. The constructor only sets the
 * screen flags and the title.
 */
package jp.ralvovik.v2.ui.license;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.util.Logger;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

@SuppressLint("ViewConstructor")
public class LicenseContentLayout extends BaseContentGroupLayout  {

    private static String TAG = LicenseContentLayout.class.getSimpleName();



    public LicenseContentLayout( MainActivity activity ) {
        super( activity );

        setEnabledFXService( false );
        setRequireLogin( false );
        setShowSecondBar( false );

        setRootScreenId( 27 );
        setTitle( R.string.MENUITEM_LICENSE );
    }

    /**
     * Reads the raw resource as UTF-8 and returns one entry per line, without line endings. On an
     * IOException the lines read so far are dropped and an empty list is returned, so that license
     * simply shows nothing. The reader is closed in finally either way, and a failing close is
     * ignored.
     */
    private List<String> getLicenseText(int resId) {
        List<String> lines = new ArrayList<String>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(resId), Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Logger.error(TAG, "failed to license file. " + e.toString());
            return new ArrayList<String>();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return lines;
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        ListView listView = (ListView) inflater.inflate(R.layout.list_license, null);
        listView.setFocusable(false);
        listView.setItemsCanFocus(false);
        getThemeManager().setBgTable(listView);

        List<String> list = new ArrayList<String>();
        // This is the leading blank row, and each license is also followed by one, so the seven
        // licenses give their own lines plus eight blank rows.
        list.add("");
        int[] licenses = new int[]{
                R.raw.license_menudrawer,
                R.raw.license_newquickaction3d,
                R.raw.license_androidwheel,
                R.raw.license_dragsortlistview,
                R.raw.license_switchbackport,
                R.raw.license_stickylistheader,
                R.raw.license_angular};
        for (int licenseResId : licenses) {
            list.addAll(getLicenseText(licenseResId));
            list.add("");
        }

        // Density turns dp into pixels for the row padding: at density 3.0, 5dp becomes 15 px.
        final float scale = this.getResources().getDisplayMetrics().density;
        // The platform simple_list_item_1 layout is a single TextView, which is why getView can
        // cast the view that super.getView returns.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mMainActivity, android.R.layout.simple_list_item_1, list) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                TextView textView;

                // A recycled row was already styled when it was first created, so only its text is
                // replaced below. Styling happens only in the else branch, for new rows.
                if (convertView != null) {
                    textView = (TextView) convertView;

                } else {
                    // Get android default view
                    view = super.getView(position, convertView, parent);
                    textView = (TextView) view;

                    // Text color & Text size
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);

                    // Typeface font
                    textView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

                    // Padding
                    textView.setPadding((int) (5 * scale), 0, (int) (5 * scale), 0);

                    // Height adjust
                    textView.setMinHeight(0);
                    // Both the text view's minimum height and the view's minimum height are
                    // cleared, so a row shrinks to its one line of 7dp text instead of the default
                    // list item height.
                    textView.setMinimumHeight(0);
                    textView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                }
                textView.setText(getItem(position));

                return textView;
            }
        };


        listView.setAdapter(adapter);

        return listView;
    }
}
