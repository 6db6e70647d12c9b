package net.calsazo.idreesabkar;

final class Audioplayer_1586768809_1af5387f0b$16 implements HtmlFetchTask.LookupCallback
{
  final Audioplayer_1586768809_1af5387f0b owner;
  final AudioItem audioItem;

  Audioplayer_1586768809_1af5387f0b$16(Audioplayer_1586768809_1af5387f0b activity, AudioItem item)
  {
    owner = activity; audioItem = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message. Other codes are dropped.
    if ((code == -3) || (code == -1))
      owner.lookupError = message;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // The item is the one captured when this callback was built.
    owner.handleLoadResult(audioItem, result);
  }
}
