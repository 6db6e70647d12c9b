package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Podcast31800_FailureRunnable
  implements Runnable
{
  final Podcast31800 this$0;

  Podcast31800_FailureRunnable(Podcast31800 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast, as on the success paths.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
