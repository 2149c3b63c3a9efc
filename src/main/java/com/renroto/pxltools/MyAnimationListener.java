/*
 * Animation listener that, when its animation ends, hides the given view and removes it from its
 * parent. The type constant decides whether the parent is cast to RelativeLayout or FrameLayout;
 * any other type only hides the view.
 */
package com.renroto.pxltools;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MyAnimationListener implements Animation.AnimationListener {
	public static final int layountParentTypeRelative = 0;
	public static final int layountParentTypeFrame = 1;
	private View mView;
	private int mType;
	public MyAnimationListener(View view, int type){
		mView = view;
		mType = type;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if(mView != null){
			final View view = mView;
			// Hide and detach the view once the animation is over
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					view.setVisibility(View.GONE);
					switch(mType){
					case layountParentTypeRelative:
						((RelativeLayout)(view.getParent())).removeView(view);
						break;
					case layountParentTypeFrame:
						((FrameLayout)(view.getParent())).removeView(view);
						break;
					}
				}
			});
		}
		// Cleared so a later end callback on the same listener does nothing.
		mView = null;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
