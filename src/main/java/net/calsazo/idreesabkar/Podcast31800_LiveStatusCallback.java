/*
 * Lookup callback of an HtmlFetchTask for one item of a Podcast31800. onResult hands showTrackInfo
 * that item together with the LoadResult.
 */
package net.calsazo.idreesabkar;

final class Podcast31800_LiveStatusCallback implements HtmlFetchTask.LookupCallback
{
  final Podcast31800 podcast;
  /**
   * Fixed at construction, so each instance answers for a single item.
   */
  final AudioItem item;

  Podcast31800_LiveStatusCallback(Podcast31800 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStatus(String html, int status)
  {
    // Keeps the html only for statuses -3 and -1. Other statuses leave lastBadHtml unchanged.
    if ((status == -3) || (status == -1))
      podcast.lastBadHtml = html;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    podcast.showTrackInfo(item, result);
  }
}
