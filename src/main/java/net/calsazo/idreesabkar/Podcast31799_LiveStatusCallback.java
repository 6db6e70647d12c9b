/*
 * Lookup callback of an HtmlFetchTask for one AudioItem of a Podcast31799. Results go to
 * showTrackInfo with that track, and some statuses store their text in lastBadHtml.
 */
package net.calsazo.idreesabkar;

final class Podcast31799_LiveStatusCallback implements HtmlFetchTask.LookupCallback
{
    final Podcast31799 podcast;
    /**
     * The track the lookup was started for. It is fixed at construction, so one instance serves
     * one lookup.
     */
    final AudioItem track;

    Podcast31799_LiveStatusCallback(Podcast31799 podcast, AudioItem track)
    {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void onStatus(String result, int statusCode)
    {
        // Only status codes -3 and -1 keep the result in lastBadHtml; other codes are ignored.
        if (statusCode == -3 || statusCode == -1)
            podcast.lastBadHtml = result;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // Passes the track captured at construction with the result.
        podcast.showTrackInfo(track, result);
    }
}
