/*
 * Coordinates one pending action with an interstitial ad. show stores the action, and getAdState,
 * which each subclass supplies, decides when it runs: at once, after onAdShown, or after
 * onAdClosed or onAdFailed. AdLoader.onInterstitialDone is signalled as each path ends. The static
 * fields carry audio playback state, which the receiver updates.
 */
package com.dalmeno.buildML2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase
{
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      if ((intent != null) && ("".equals(intent.getAction())))
      {
        String state = intent.getStringExtra("");
        switch (PlaybackStates.Status.valueOf(state))
        {
        case Paused:
          // The current item is stored only while pausedByReceiver is set. The flag is then
          // cleared, so a later pause leaves the item alone.
          if (InterstitialHelperBase.pausedByReceiver)
          {
            InterstitialHelperBase.currentAudioItem = intent.getParcelableExtra("");
            InterstitialHelperBase.pausedByReceiver = false;
          }
          break;
        default:
          break;
        }
      }
    }
  }

  private void runPendingAction()
  {
    // The action is cleared after it runs, so a later ad callback finds nothing to repeat.
    if (this.pendingAction != null)
    {
      this.pendingAction.run();
      this.pendingAction = null;
    }
  }

  protected abstract boolean canShow(Activity activity);

  /**
   * RUN_FIRST runs the action before anything else. Otherwise, if no ad is available, or in
   * RUN_AFTER_REQUEST, the action runs now. Returns whether an ad was available.
   */
  public final boolean show(Runnable action)
  {
    this.pendingAction = action;
    if (getAdState() == AdState.RUN_FIRST)
    {
      runPendingAction();
      AdLoader.onInterstitialDone();
    }
    boolean available = isAvailable();
    // With RUN_ON_SHOWN or RUN_ON_FINISH and an ad available, the action stays stored for
    // onAdShown or onAdClosed. In RUN_FIRST it already ran above, so this check runs nothing more.
    if (((!available) && (getAdState() != AdState.RUN_FIRST)) || (getAdState() == AdState.RUN_AFTER_REQUEST))
    {
      runPendingAction();
      AdLoader.onInterstitialDone();
    }
    return available;
  }

  protected void onAdClosed()
  {
    if (getAdState() == AdState.RUN_ON_FINISH)
      runPendingAction();
  }

  protected final void onAdFailed()
  {
    if (getAdState() == AdState.RUN_ON_FINISH)
      runPendingAction();
    AdLoader.onInterstitialDone();
  }

  protected final void onAdShown()
  {
    // RUN_ON_SHOWN runs the action once the ad is shown; RUN_ON_FINISH waits for onAdClosed.
    if (getAdState() == AdState.RUN_ON_SHOWN)
      runPendingAction();
    AdLoader.onInterstitialDone();
  }

  static AudioItem currentAudioItem;
  static Context appContext;
  static AudioServiceReceiver audioReceiver;
  private Runnable pendingAction;
  static boolean pausedByReceiver;
  boolean ready = true;

  protected abstract int getAdState();

  protected abstract boolean isAvailable();

  protected abstract boolean isLoaded();

  protected abstract void load();
}
