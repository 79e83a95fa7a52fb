/*
 * Runnable that starts a stored Animation on a View. The View is held only weakly, so a queued
 * task does not keep the view alive.
 */
package com.mivorio.dev735643.app841983;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public AnimationStarter(final View view, final Animation animation) {
    this.viewRef = new WeakReference<>(view);
    this.animation = animation;
  }

  @Override
  public final void run() {
    final View view = this.viewRef.get();
    if (view != null && this.animation != null) {
      // A view that is GONE is skipped, so this task never starts the animation on it.
      if (view.getVisibility() == View.GONE) return;
      view.startAnimation(this.animation);
    }
  }
}
