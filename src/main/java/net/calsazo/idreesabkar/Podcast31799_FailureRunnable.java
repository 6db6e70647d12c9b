/*
 * Runs when track info for a Podcast31799 track cannot be got: it removes
 * DIALOG_GETTING_TRACK_INFO and shows a long unable_to_get_track_info toast.
 */
package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Podcast31799_FailureRunnable implements Runnable
{
    final Podcast31799 podcast;

    Podcast31799_FailureRunnable(Podcast31799 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast31799.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
