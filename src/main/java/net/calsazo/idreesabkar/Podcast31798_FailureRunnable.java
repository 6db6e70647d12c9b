/*
 * Runs when the track info of a Podcast31798 item cannot be got. It removes dialog 3, which the
 * success paths also remove, then shows a long unable_to_get_track_info toast.
 */
package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Podcast31798_FailureRunnable implements java.lang.Runnable {
    private final Podcast31798 owner;
    
    Podcast31798_FailureRunnable(Podcast31798 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
