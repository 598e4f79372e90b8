// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment): a piece of an activity that a
// FragmentManager adds under a tag and moves through the activity's started/resumed states.
package androidx.fragment.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

public class Fragment {

    static final int CREATED = 0;
    static final int STARTED = 1;
    static final int RESUMED = 2;

    FragmentManager mFragmentManager;
    String mTag;
    int mState = CREATED;
    private Bundle mArguments;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mFragmentManager == null ? null : mFragmentManager.mActivity;
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final boolean isAdded() {
        return mFragmentManager != null;
    }

    public final String getTag() {
        return mTag;
    }

    public void setArguments(Bundle args) {
        // Accepted at any time, unlike the library, which throws once the fragment is added and
        // its state saved.
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final Resources getResources() {
        return requireActivity().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    private FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Walks the fragment up or down to the given state, calling the lifecycle methods on the way. */
    void moveToState(int newState) {
        // Only onStart, onResume, onPause and onStop run here; the library also calls onAttach,
        // onCreate, onCreateView and onDestroy.
        while (mState < newState) {
            mState++;
            if (mState == STARTED) onStart(); else onResume();
        }
        while (mState > newState) {
            mState--;
            if (mState == STARTED) onPause(); else onStop();
        }
    }
}
