/*
 * A LinearLayout that reads a fade duration from its XML attributes and loads a fade animation
 * when it is built. An animation listener removes the panel from the layout once an animation it
 * is attached to finishes. A nested saved-state class carries one visibility value through a
 * Parcel alongside the superclass state.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Replaced in the constructor; this initial value matches the attribute default read there.
	 */
	private int fadeDuration = 300;
	private boolean isHidden = false;
	
	private Animation fadeAnimation = null;	
	
	public SlidingPanel(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// The fade duration falls back to 300 when absent; the array must be recycled after reading.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		fadeDuration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
		}
		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the faded panel also stops taking up layout space.
			setVisibility(View.GONE);
		}
		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
	};	
	
	static class SavedState extends BaseSavedState {
		int visibility;
		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			// Parcel fields are read by position, so the superclass state comes first, in the same
			// order that writeToParcel writes it.
			super(in);
			visibility = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
		@SuppressWarnings("unused")
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
