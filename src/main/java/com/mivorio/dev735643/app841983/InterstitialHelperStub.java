/*
 * Placeholder interstitial helper whose type is AdState.NONE. It returns false from each ready,
 * enabled, can-show and should-show query, so no ad is ever shown.
 */
package com.mivorio.dev735643.app841983;

import android.app.Activity;

public final class InterstitialHelperStub extends InterstitialHelperBase {
  @Override
  protected final boolean isReady() {
    return false;
  }

  @Override
  protected final boolean canShow(final Activity activity) {
    return false;
  }

  @Override
  protected final int getType() {
    return AdState.NONE;
  }

  @Override
  protected final boolean shouldShow(final Activity activity) {
    return false;
  }

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  /**
   * Intentionally empty because the helper keeps no state.
   */
  @Override
  protected final void reset() {

  }
}
