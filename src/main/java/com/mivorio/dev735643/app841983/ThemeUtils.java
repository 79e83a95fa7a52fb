/*
 * Reads colours and resource ids from a theme and derives readable foreground colours from them.
 * Each lookup wraps one attribute in a TypedArray, reads index 0 and recycles the array at once.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
  /** The resource an attribute of the context's theme refers to, 0 when unset. */
  static int resolveAttr(final Context context, final int attr) {
    final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    final int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  /**
   * The colour the attribute holds in the context's theme, 0 when it is unset.
   */
  static int getAttrColor(final Context context, final int attr) {
    final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    final int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  /** The key colour (colorPrimary) of a theme applied over the context's theme. */
  static int resolveThemeColor(final Context context, final int themeRes) {
    return getAttrColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
  }

  /** Black or white, whichever reads better on the colour. */
  static int contrastColor(final int color) {
    // Relative luminance runs from 0 to 1: white (1) gets BLACK, black (0) gets WHITE.
    return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
  }

  /** The colour halfway towards the background. */
  static int mutedContrastColor(final int background, final int color) {
    // Ratio 0.5 averages each ARGB channel and truncates, so white blended with black gives
    // 0xFF7F7F7F.
    return ColorUtils.blendARGB(color, background, 0.5f);
  }
}
