package net.calsazo.idreesabkar;

final class Podcast31800$15 implements HtmlFetchTask.LookupCallback
{
  final Podcast31800 this$0;
  final AudioItem val$item;

  Podcast31800$15(Podcast31800 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onFetchStatus(String html, int status)
  {
    // Keeps the html only for statuses -3 and -1. Other statuses leave lastBadHtml unchanged.
    if ((status == -3) || (status == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Podcast31800.access$2700(this.this$0, this.val$item, result);
  }
}
