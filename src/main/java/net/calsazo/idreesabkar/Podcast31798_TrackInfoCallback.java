/*
 * Takes the looked-up details of one item and shows them in dialog 2 of a Podcast31798. Null
 * details give the same blank fields as the no-details path.
 */
package net.calsazo.idreesabkar;

final class Podcast31798_TrackInfoCallback implements net.calsazo.idreesabkar.InfoCallback {
    private final Podcast31798 owner;
    private final AudioItem item;
    
    Podcast31798_TrackInfoCallback(Podcast31798 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(net.calsazo.idreesabkar.TrackDetails trackDetails) {
        // Dialog 3 is removed before anything else, on both the null and the non-null path.
        owner.removeDialog(3);
        owner.resetDisplay();
        owner.infoTitle = item.title;
        // StreamInfoTask hands over null when reading the tags throws an IOException, so null is
        // an expected input here.
        if (null != trackDetails) {
            owner.infoArtist = trackDetails.artist;
            owner.infoAlbum = trackDetails.album;
            owner.infoYear = trackDetails.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Shoutcast info is cleared on both paths. All fields are set before showDialog(2) reads
        // them.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // updateDisplay runs only after every field holds the new track's value.
        owner.updateDisplay();
        owner.trackInfoShowing = true;
        owner.refreshView();
        owner.showDialog(2);
    }
}
