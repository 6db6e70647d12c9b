package net.calsazo.idreesabkar;

final class Audioplayer_1586768809_1af5387f0b$18 implements Runnable
{
  final Audioplayer_1586768809_1af5387f0b owner;
  final AudioItem audioItem;

  Audioplayer_1586768809_1af5387f0b$18(Audioplayer_1586768809_1af5387f0b activity, AudioItem item)
  {
    owner = activity; audioItem = item;
  }

  @Override
  public final void run()
  {
    // This is the fallback without track details. Unlike the details path, refreshView runs before
    // the fields are filled.
    owner.removeDialog(3);
    owner.resetDisplay();
    owner.refreshView();
    owner.itemName = audioItem.title;
    owner.artist = "";
    owner.album = "";
    owner.genre = "";
    owner.comment = "";
    owner.itemUrl = audioItem.uri;
    owner.updateDisplay();
    owner.infoShown = true;
    owner.showDialog(2);
  }
}
