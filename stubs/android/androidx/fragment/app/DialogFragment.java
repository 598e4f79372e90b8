// Stand-in for androidx.fragment.app.DialogFragment (AndroidX Fragment): a fragment that shows the
// dialog made by onCreateDialog while it is started and leaves its manager when the dialog is
// dismissed.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    private Dialog mDialog;
    private boolean mCancelable = true;

    public DialogFragment() {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
    }

    public void show(FragmentManager manager, String tag) {
        manager.add(this, tag);
        // The fragment is added and its dialog built at once, with a null saved state; the library
        // commits a transaction and builds the dialog later in the fragment's lifecycle.
        mDialog = onCreateDialog(null);
        mDialog.setCancelable(mCancelable);
        final Dialog dialog = mDialog;
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Only a dismiss (not a hide while stopped) removes the fragment.
                if (mDialog == dialog && mFragmentManager != null) {
                    mFragmentManager.remove(DialogFragment.this);
                    mDialog = null;
                }
            }
        });
        manager.moveToCurrentState(this);
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }
}
