// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment): keeps the fragments added to
// one activity with their tags and passes the activity's lifecycle and configuration on to them.
package androidx.fragment.app;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    final FragmentActivity mActivity;
    private final List<Fragment> mAdded = new ArrayList<>();
    private int mState = Fragment.CREATED;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    /** The most recently added fragment with the tag, or null. */
    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment fragment = mAdded.get(i);
            if (tag != null && tag.equals(fragment.mTag)) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Adds at once, unlike AndroidX, where adding goes through a FragmentTransaction.
     */
    void add(Fragment fragment, String tag) {
        if (fragment.mFragmentManager != null) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        fragment.mFragmentManager = this;
        fragment.mTag = tag;
        mAdded.add(fragment);
    }

    /** Brings a newly added fragment to the state the activity is in. */
    void moveToCurrentState(Fragment fragment) {
        fragment.moveToState(mState);
    }

    void remove(Fragment fragment) {
        if (!mAdded.remove(fragment)) {
            return;
        }
        // The fragment is only moved back to CREATED, unlike AndroidX, which destroys a removed
        // fragment.
        fragment.moveToState(Fragment.CREATED);
        fragment.mFragmentManager = null;
    }

    void dispatchState(int state) {
        mState = state;
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.moveToState(state);
        }
    }

    void dispatchConfigurationChanged(Configuration newConfig) {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

    void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            remove(fragment);
        }
    }
}
