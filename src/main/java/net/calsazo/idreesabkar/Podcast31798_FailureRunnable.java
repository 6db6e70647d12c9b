package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Podcast31798_FailureRunnable implements java.lang.Runnable {
    private final Podcast31798 owner;
    
    Podcast31798_FailureRunnable(Podcast31798 p0) {
        super();
        owner = p0;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner,R.string.unable_to_get_track_info,1).show();
    }
}
