/*
 * Supplies a bare, empty View as the content of this content-group layout, built on the base
 * layout's context with null as the second base constructor argument.
 */
package jp.ralvovik.rakutenReward;

import android.os.Bundle;
import android.view.View;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

public final class RakutenRewardFinishedLayout extends BaseContentGroupLayout {
    public RakutenRewardFinishedLayout(MainActivity mainActivity) {
        super(mainActivity, null);
    }

    @Override
    public final View onCreateContentLayout(Bundle arguments) {
        View view = new View(getContext());
        return view;
    }
}
