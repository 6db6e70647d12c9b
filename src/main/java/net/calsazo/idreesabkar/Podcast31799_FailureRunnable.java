package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Podcast31799_FailureRunnable implements Runnable
{
    final Podcast31799 podcast;

    Podcast31799_FailureRunnable(Podcast31799 podcast2)
    {
        podcast = podcast2;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
