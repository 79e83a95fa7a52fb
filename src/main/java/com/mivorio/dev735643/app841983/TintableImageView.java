/*
 * An ImageView that tints its drawable with a color state list taken from the tintColor attribute
 * and applies it as a color filter with SRC_IN mode. When the drawable state changes it applies
 * the tint again, so a stateful list follows states such as pressed or selected.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintColors = null;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		if(context != null)
		{
			try
			{
				TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// Trying a resource id first lets AppCompatResources resolve the color list. When
				// the attribute holds a literal color, the id is 0 and the array's own
				// getColorStateList is used instead.
				int tintId = typedArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				if(tintId != 0)
					tintColors = AppCompatResources.getColorStateList(context, tintId);
				else
					tintColors = typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
				typedArray.recycle();
				applyTint();
			}
			catch(Resources.NotFoundException ex) {}
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can change color between states; a fixed tint was already applied
		// once in readAttributes.
		if(tintColors != null && tintColors.isStateful())
			applyTint();
	}
	
	private void applyTint()
	{
		if(tintColors != null)
		{
			// When no entry matches the current drawable state, getColorForState returns the
			// fallback value 0.
			int color = tintColors.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}
}
