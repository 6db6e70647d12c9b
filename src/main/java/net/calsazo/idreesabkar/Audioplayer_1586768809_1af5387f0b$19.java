package net.calsazo.idreesabkar;

import android.widget.Toast;

final class Audioplayer_1586768809_1af5387f0b$19 implements Runnable
{
  final Audioplayer_1586768809_1af5387f0b owner;

  Audioplayer_1586768809_1af5387f0b$19(Audioplayer_1586768809_1af5387f0b activity)
  {
  owner = activity;
  }

  @Override
  public final void run()
  {
  owner.removeDialog(3);
  // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
  Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
