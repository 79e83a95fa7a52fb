/*
 * Gives every screen the same lifecycle skeleton. onCreate calls setContentLayout, and
 * onPostCreate resolves the colour of the toolbar theme and passes it to onThemeColorsChanged. The
 * other methods are hooks that return neutral defaults here: nothing inflated, no activity
 * classes, an empty type and interstitials off.
 */
package com.mivorio.dev735643.app841983;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets the content layout, the toolbar and the theme colours of the controls.
 */
public class MivorioActivity extends AppCompatActivity {
  /**
   * Stand-in for the interstitial ad service: picks the helper of an ad network, and neither
   * ("none" or any other) shows an interstitial.
   */
  static class InterstitialHelper {
    public boolean isEnabled(final Activity activity, final String network) {
      // Calling equals on the literal allows a null network, which, like every name other than
      // "none", selects the other helper.
      final InterstitialHelperBase helper =
          "none".equals(network) ? new InterstitialHelperNone() : new InterstitialHelperStub();
      return helper.isEnabled();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subclasses override setContentLayout to set their view; it runs right after super.onCreate,
    // so their own onCreate can find the controls afterwards.
    setContentLayout();
  }

  /**
   * Runs after the screen's onCreate has inflated its controls, so they can take the colours.
   */
  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    // A resolved attribute of 0 sends -1 as the key colour; otherwise the toolbar theme's colour
    // becomes the key colour. The accent is always passed as -1.
    onThemeColorsChanged(toolbarTheme != 0 ? ThemeUtils.resolveThemeColor(this, toolbarTheme) : -1, -1);
  }

  protected void initToolbar(final int titleRes) {
    final Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      // Right after setSupportActionBar the toolbar is the action bar, so getSupportActionBar is
      // not null here; a layout without R.id.toolbar gets no title set.
      getSupportActionBar().setTitle(titleRes);
    }
  }

  protected boolean onCreateCommonOptionsMenu(final MenuInflater inflater, final Menu menu) {
    // Returns true without inflating anything, leaving every item to subclasses.
    return true;
  }

  /**
   * -1 keeps the controls' background, and an accent of -1 is taken from the toolbar theme.
   */
  protected void onThemeColorsChanged(final int keyColor, final int accentColor) {
  }

  public String[] getActivityClasses() {
    return new String[0];
  }

  protected String getActivityType() {
    return "";
  }

  protected String getActivityTitle() {
    return String.valueOf(getTitle());
  }

  protected boolean isInterstitialEnabled() {
    return false;
  }

  protected void setContentLayout() {
  }

  public void refreshAds() {
  }
}
