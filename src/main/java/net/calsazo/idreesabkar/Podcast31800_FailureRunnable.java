/*
 * Runs when track info for a Podcast31800 item cannot be got. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast, and opens no dialog.
 */
package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Podcast31800_FailureRunnable
  implements Runnable
{
  final Podcast31800 podcast;

  Podcast31800_FailureRunnable(Podcast31800 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast, as on the success paths.
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
