/*
 * Hides a view and removes it from its parent once an animation on it ends. The type given to the
 * constructor decides whether the parent is cast to RelativeLayout or FrameLayout before
 * removeView is called.
 */
package com.renroto.tsb2.utis;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MyAnimationListener implements Animation.AnimationListener
{
	private View mView;
	private int mType = 0;
	public static final int layountParentTypeRelative = 0;
	public static final int layountParentTypeFrame = 1;
	public MyAnimationListener(View iView, int iType)
	{
		mView = iView;
		mType = iType;
	}
	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	/**
	 * Acts only once, because mView is cleared at the end and a later end callback does nothing;
	 * an unknown type only hides the view and leaves it attached.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if(mView != null)
		{
			mView.setVisibility(View.GONE);
			switch (mType)
			{
			case layountParentTypeRelative:
			{
				((RelativeLayout)mView.getParent()).removeView(mView);
				break;
			}	
			case layountParentTypeFrame:
			{
				((FrameLayout)mView.getParent()).removeView(mView);
				break;
			}
			default:
				break;
			}
		}
		mView = null;
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

}
