/*
 * Finds the app's name: the label resource id from the application info, and either the text for
 * that id or the package manager's label.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;

final class AppNames {
  static int getNameId(final Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /**
   * The app's name for the share text; without a name resource the app's label.
   */
  static String getLabel(final Context context, final int nameId) {
    return String.valueOf(nameId > 0 ? context.getText(nameId)
        : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
  }
}
