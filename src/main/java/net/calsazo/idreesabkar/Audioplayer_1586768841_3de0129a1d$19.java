package net.calsazo.idreesabkar;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1586768841_3de0129a1d$19 implements Runnable {
    final Audioplayer_1586768841_3de0129a1d this$0;

    Audioplayer_1586768841_3de0129a1d$19(Audioplayer_1586768841_3de0129a1d this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
