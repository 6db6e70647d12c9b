/*
 * Takes an HtmlFetchTask lookup for one AudioItem of a Podcast31798. onResult passes that item and
 * the LoadResult to scheduleTrackInfo, while onStatus only records messages in the owner's
 * lastBadHtml.
 */
package net.calsazo.idreesabkar;

final class Podcast31798_LiveStatusCallback implements HtmlFetchTask.LookupCallback {
    private final Podcast31798 owner;
    private final AudioItem item;
    
    Podcast31798_LiveStatusCallback(Podcast31798 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(LoadResult result)
    {
        owner.scheduleTrackInfo(item, result);
    }
    
    @Override
    public final void onStatus(String msg, int errorCode) {
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = msg;
    }
    
}
