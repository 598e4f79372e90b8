/*
 * A screen group that keeps a stack of child screens opened over it and drives slide-in and
 * slide-out navigation between them. Open and back requests first walk up the father links to the
 * group marked as root, so every push and pop lands on that root's list, whose last element is the
 * screen on top. Opening pauses the screen below, slides the new one in over 300 ms, then hides
 * the one beneath and passes it the arguments. Going back makes the lower screen visible at once,
 * slides the top one out over 500 ms, then removes and destroys it. A per-instance changing flag
 * drops a second open or back request while the first is in progress.
 */
package jp.ralvovik.v2.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Runner;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.login.LoginContentLayout;
import jp.ralvovik.v2.ui.transfer_request.SecurePasswordRegistLayout;

@SuppressLint("ViewConstructor")
public abstract class BaseContentGroupLayout extends BaseContentLayout {
	/**
	 * Replaced by the concrete subclass's simple name in setupLayout, so log lines name the real
	 * screen.
	 */
	private String TAG = "BaseContentGroupLayout";
	/**
	 * The group's own content, hidden with GONE once a child covers it and shown again when the
	 * stack empties.
	 */
	View mLayoutContentGroup;
	/**
	 * Frame that child screens are added to at full size; it is null before setupLayout and after
	 * destroy, so every use checks for null.
	 */
	private FrameLayout mLayoutContentChild;
	
	/**
	 * The screen most recently pushed on this group; it may be a login screen that wraps the
	 * requested one.
	 */
	BaseContentGroupLayout mNextScreen;
	/**
	 * Link to the group whose stack holds this screen; the walks to the root follow it.
	 */
	private BaseContentGroupLayout mGroupFather;
	/**
	 * Stack of opened screens with the top one last; only the root's list is pushed to or popped
	 * by the open and back paths.
	 */
	List<BaseContentGroupLayout> mChildrenList = new ArrayList<>();
	
	public BaseContentGroupLayout(MainActivity mainActivity) {
		super(mainActivity);
	}
	
	public BaseContentGroupLayout(MainActivity mainActivity, Bundle args) {
		super(mainActivity, args);
	}
	
	public BaseContentGroupLayout(MainActivity mainActivity, Object data) {
		super(mainActivity, data);
	}
	
	/**
	 * True until this screen is pushed onto another group's stack.
	 */
	private boolean mIsRoot = true;
	/**
	 * Guard set when an open or back starts on this instance; it is cleared when a back step
	 * uncovers this screen.
	 */
	private boolean mIsChangingScreen = false;

	/**
	 * setIsRoot(false) also switches the top bar to its non-root form.
	 */
	private void addNextScreenToList(BaseContentGroupLayout nextScreenGroup) {
		nextScreenGroup.setIsRoot(false);
		nextScreenGroup.setGroupFather(this);
		mChildrenList.add(nextScreenGroup);
	}
	
	/**
	 * A null view is ignored; if the child frame is not set up yet, the screen stays in the stack
	 * but is never attached.
	 */
	private void changeMainLayout(View layout) {
		if (layout == null) {
			return;
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		if (mLayoutContentChild != null) {
			mLayoutContentChild.addView(layout, layoutParams);
		}
	}
	
	/**
	 * Walks up to the root, dismissing each level's popover on the way. Example with stack [A,B]:
	 * B is popped, and A is made visible and told it is back. After 500 ms B is removed and
	 * destroyed and A resumes. With stack [A], the root's own content is shown and the root
	 * resumes instead.
	 */
	private void doBackToPreviousScreen(final Object screenData) {
		BaseContentGroupLayout groupRoot = this;
		do {
			groupRoot.dismissPopover();
			if (groupRoot.mGroupFather == null || groupRoot.isRoot()) {
				break;
			}
			groupRoot = groupRoot.mGroupFather;
		} while(true);
		if (groupRoot.mChildrenList.isEmpty()) {
			return;
		}
		final BaseContentGroupLayout closingScreen = groupRoot.mChildrenList.remove(groupRoot.mChildrenList.size() - 1);
		closingScreen.onBackToPreviousScreen();
		final BaseContentGroupLayout previousScreen;
		if (groupRoot.mChildrenList.isEmpty()) {
			previousScreen = null;
		} else {
			previousScreen = groupRoot.mChildrenList.get(groupRoot.mChildrenList.size() - 1);
		}
		// The lower screen is made visible before the animation, so it shows beneath the screen
		// sliding out.
		if (previousScreen == null) {
			if (groupRoot.mLayoutContentGroup != null) {
				groupRoot.mLayoutContentGroup.setVisibility(View.VISIBLE);
			}
			groupRoot.setChangingScreen(false);
			groupRoot.onBackFromNextScreen(screenData);
		} else {
			previousScreen.setVisibility(View.VISIBLE);
			previousScreen.setChangingScreen(false);
			previousScreen.onBackFromNextScreen(screenData);
		}
		final BaseContentGroupLayout rootGroup = groupRoot;
		final Animation anim = closingScreen.getClosingAnimation(groupRoot.getWidth(), groupRoot.getHeight());
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			};
			
			public void onAnimationRepeat(Animation a) {
			};

			// Removal waits for the animation to end so the closing screen stays on screen while
			// it slides.
			public void onAnimationEnd(Animation a) {
				rootGroup.removeChildContent(closingScreen);
				closingScreen.destroy();
				(previousScreen == null ? rootGroup : previousScreen).resumeScreen();
			};
		});
		closingScreen.startAnimation(anim);
	}
	
	/**
	 * The loop only climbs to the root and then runs once; a null next screen makes it do nothing.
	 * When the screen needs login and the user is logged out, the main activity's login screen is
	 * pushed instead, carrying the requested screen and its args.
	 */
	private void doOpenNextScreen(final BaseContentGroupLayout nextScreen, final Bundle args, Runnable listener) {
		BaseContentGroupLayout groupRoot = this;
		while (true) {
			if (nextScreen == null) {
				break;
			}
			if (groupRoot.mGroupFather != null && !groupRoot.isRoot()) {
				groupRoot = groupRoot.mGroupFather;
				continue;
			}
			if (nextScreen.isRequireLogin()
				&& groupRoot.getMainActivity().raptor.userInfo.isLoggedOut()) {
				groupRoot.mNextScreen = groupRoot.getMainActivity()
						.createLoginWithPushScreen(groupRoot, nextScreen,
								args, true);
			} else {
				groupRoot.mNextScreen = nextScreen;
			}
			groupRoot.addNextScreenToList(groupRoot.mNextScreen);
			final int childSize = groupRoot.mChildrenList.size();
			// With two or more children the screen just under the new top is paused; with one, the
			// root itself is covered, so the root is paused.
			if (childSize >= 2) {
				// 一つ前の画面を停止
				groupRoot.mChildrenList.get(childSize - 2).pauseScreen();
			} else {
				groupRoot.pauseScreen();
			}
			Animation anim = groupRoot.mNextScreen.getOpeningAnimation(
					groupRoot.getWidth(), groupRoot.getHeight());
			final BaseContentGroupLayout rootGroup = groupRoot;
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation a) {
				}

				public void onAnimationRepeat(Animation a) {
				}

				// Once the slide-in ends, the covered screen is hidden, the new screen gets its
				// args, and the optional listener runs last.
				public void onAnimationEnd(Animation a) {
					int childSize = rootGroup.mChildrenList.size();
					if (childSize >= 2) {
						// 一つ前の画面を非表示
						rootGroup.mChildrenList.get(childSize - 2)
								.setVisibility(View.GONE);
					} else {
						if (rootGroup.mLayoutContentGroup != null) {
							rootGroup.mLayoutContentGroup
									.setVisibility(View.GONE);
						}
					}
					rootGroup.mNextScreen.onTransferData(args);
					if (listener != null) {
						listener.run();
					}
				};
			});
			
			// The view is attached before the animation starts, and the child frame is made
			// visible so the new screen can be seen.
			groupRoot.changeMainLayout(groupRoot.mNextScreen);
			groupRoot.mNextScreen.startAnimation(anim);
			if (groupRoot.mLayoutContentChild != null) {
				groupRoot.mLayoutContentChild.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	final void removeChildContent(View childContent) {
		if (mLayoutContentChild != null) {
			mLayoutContentChild.removeView(childContent);
		}
	}
	
	/**
	 * Checks only this instance's flag; while it is set, the request is logged and dropped.
	 */
	public void backToPreviousScreen(final Object screenData) {
		dismissPopover();
		if (mIsChangingScreen) {
			Log.w(TAG, "backToPreviousScreen->mIsChangingScreen is TRUE. cancel this action");
		} else {
			mIsChangingScreen = true;
			doBackToPreviousScreen(screenData);
		}
	}
	
	/**
	 * Delegates to the top child so its own guard flag applies; returns false, and does nothing,
	 * when the stack is empty.
	 */
	public final boolean backToPreviousScreenByLastChild(Object screenData) {
		if (mChildrenList == null || mChildrenList.isEmpty()) {
			return false;
		}
		final BaseContentGroupLayout last = mChildrenList.get(mChildrenList.size() - 1);
		last.backToPreviousScreen(screenData);
		return true;
	}
	
	/**
	 * Does not check the changing flag. The root content is shown at once, and every screen below
	 * the top is destroyed and detached without animation. Example with [A,B,C]: B and A go at
	 * once, C slides out over 500 ms, then C is removed and destroyed and the root resumes.
	 */
	public final void backToRootScreen(final Object screenData) {
		BaseContentGroupLayout groupRoot = this;
		do {
			groupRoot.dismissPopover();
			if (groupRoot.mGroupFather == null || groupRoot.isRoot()) {
				break;
			}
			groupRoot = groupRoot.mGroupFather;
		} while(true);
		final int size = groupRoot.mChildrenList.size();
		if (size == 0) {
			return;
		}
		if (groupRoot.mLayoutContentGroup != null) {
			groupRoot.mLayoutContentGroup.setVisibility(View.VISIBLE);
		}
		groupRoot.setChangingScreen(false);
		groupRoot.onBackFromNextScreen(screenData);
		final BaseContentGroupLayout closingScreen = groupRoot.mChildrenList.get(size - 1);
		if (size >= 2) {
			for (int i = size - 2; i >= 0; i--) {
				BaseContentGroupLayout child = groupRoot.mChildrenList.get(i);
				child.destroy();
				groupRoot.removeChildContent(child);
			}
		}
		groupRoot.mChildrenList.clear();
		final BaseContentGroupLayout rootGroup = groupRoot;
		Animation anim = closingScreen.getClosingAnimation(groupRoot.getWidth(), groupRoot.getHeight());
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			};
			
			public void onAnimationRepeat(Animation a) {
			};

			public void onAnimationEnd(Animation a) {
				rootGroup.removeChildContent(closingScreen);
				closingScreen.destroy();
				rootGroup.resumeScreen();
			};
		});
		closingScreen.startAnimation(anim);
	}

	/**
	 * Destroys children depth-first and drops the view references before the base teardown.
	 */
	@Override
	public final void destroy() {
		mGroupFather = null;
		for (BaseContentGroupLayout child : mChildrenList) {
			child.destroy();
		}
		mChildrenList.clear();
		mLayoutContentChild = null;
		mLayoutContentGroup = null;
		super.destroy();
	}
	
	/**
	 * Scans from the top down, so removing an entry does not shift the indices still to be
	 * visited. Login and secure-password screens leave the stack at once but keep their views
	 * until the new screen has slid in; the listener then detaches and destroys them. Only this
	 * group's list is scanned.
	 */
	public void doOpenNextScreenFromLogin(BaseContentGroupLayout nextScreen, final Bundle args) {
		final List<BaseContentGroupLayout> popedChildList = new ArrayList<BaseContentGroupLayout>();
		for (int i = mChildrenList.size() - 1; i >= 0; i--) {
			final BaseContentGroupLayout child = mChildrenList.get(i);
			if (child instanceof LoginContentLayout
				|| child instanceof SecurePasswordRegistLayout) {
				mChildrenList.remove(child);
				popedChildList.add(child);
			}
		}
		doOpenNextScreen(nextScreen, args, () -> {
            CollectionUtils.forEach(popedChildList, (Runner<BaseContentGroupLayout>) child -> {
                removeChildContent(child);
                child.destroy();
            });
        });
	}

	/**
	 * Slides from x=0 to x=width, which moves the screen off to the right over 500 ms; subclasses
	 * may override it.
	 */
	protected Animation getClosingAnimation(float width, float height) {
		TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
		anim.setDuration(500);
		return anim;
	}
	
	/**
	 * Climbs to the root, then returns its top child, or the root itself when the stack is empty.
	 */
	public BaseContentGroupLayout getCurrentDisplayContent() {
		if (mGroupFather != null && !isRoot()) {
			return mGroupFather.getCurrentDisplayContent();
		} else {
			BaseContentGroupLayout lastChild = getLastChild();
			return lastChild == null ? this : lastChild;
		}
	}
	
	public BaseContentGroupLayout getLastChild() {
		if (mChildrenList == null || mChildrenList.isEmpty()) {
			return null;
		}
		return mChildrenList.get(mChildrenList.size() - 1);
	}
	
	/**
	 * Slides from the right edge (x=width) to x=0 over 300 ms.
	 */
	protected Animation getOpeningAnimation(float width, float height) {
		TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
		anim.setDuration(300);
		return anim;
	}

	public boolean isChangingScreen() {
		return mIsChangingScreen;
	}
	
	public boolean isEmptyGroup() {
		return mChildrenList.isEmpty();
	}
	
	public boolean isRoot() {
		return mIsRoot;
	}
	
	/**
	 * Called on the screen uncovered by a back step; both back paths have already cleared its flag
	 * through setChangingScreen(false).
	 */
	protected void onBackFromNextScreen(Object data) {
		mIsChangingScreen = false;
	}
	
	protected void onBackToPreviousScreen() {
	}
	
	/**
	 * A root screen opens the menu; any other screen goes back with no data.
	 */
	@Override
	protected void onClickTopLeftBtn() {
		super.onClickTopLeftBtn();
		if (isRoot()) {
			setChangingScreen(false);
			openMenu();
		} else {
			backToPreviousScreen(null);
		}
	}

	/**
	 * Receives the open args only after the slide-in animation has finished; the default ignores
	 * them.
	 */
	protected void onTransferData(Bundle args) {
	}

	/**
	 * Synchronized on this instance; the flag it sets stays true until a back step uncovers this
	 * screen.
	 */
	public final synchronized void openNextScreen(
			final BaseContentGroupLayout nextScreen, final Bundle args) {
		dismissPopover();
		if (mIsChangingScreen) {
			Log.w(TAG, "openNextScreen->mIsChangingScreen is TRUE. cancel this action");
		} else {
			mIsChangingScreen = true;
			doOpenNextScreen(nextScreen, args, null);
		}
	}
	
	/**
	 * Pauses this screen and then, recursively, every screen in its stack.
	 */
	public void pauseAllScreen() {
		super.pauseScreen();
		for (BaseContentGroupLayout child : mChildrenList) {
			child.pauseAllScreen();
		}
	}

	public void reset() {
	}
	
	public void setChangingScreen(boolean changing) {
		mIsChangingScreen = changing;
	}
	
	protected void setGroupFather(BaseContentGroupLayout parent) {
		mGroupFather = parent;
	}
	
	public void setIsRoot(boolean isRoot) {
		mIsRoot = isRoot;
		mTopBar.setRoot(isRoot());
	}
	
	/**
	 * Looks up both containers after the base setup; until then they are null and the view work
	 * elsewhere is skipped.
	 */
	@Override
	protected final void setupLayout(boolean initOrRestore, Object data) {
		super.setupLayout(initOrRestore, data);

        TAG = getClass().getSimpleName();

        mLayoutContentGroup = findViewById(R.id.layout_content_group);
		mLayoutContentChild = (FrameLayout) findViewById(R.id.layout_content_child);
	}
	
	/**
	 * Returns false here; subclasses may override it.
	 */
	public boolean wasLogoutToRootScreen() {
		return false;
	}
}
