package net.calsazo.idreesabkar;

final class Podcast31800_LiveStatusCallback implements HtmlFetchTask.LookupCallback
{
  final Podcast31800 this$0;
  final AudioItem val$item;

  Podcast31800_LiveStatusCallback(Podcast31800 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onStatus(String html, int status)
  {
    // Keeps the html only for statuses -3 and -1. Other statuses leave lastBadHtml unchanged.
    if ((status == -3) || (status == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }
}
