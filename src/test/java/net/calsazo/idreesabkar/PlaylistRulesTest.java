/*
 * Plain JUnit checks, with no Android runtime, of when two playlists count as the same or as
 * matching, and of the text forms DateParser accepts for feed dates. list builds playlists of
 * local tracks, and utc builds the exact instants the parsed dates are compared with.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PlaylistRulesTest {

    private static Playlist list(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "local";
        }
        // The file names are passed as titles and descriptions too, so two lists of the same id
        // and size have identical tracks.
        return new Playlist.PlaylistExpander(id, id).addTracks(files, files, files, types).build();
    }

    @Test
    public void sameListMeansSameIdAndMatchesAlsoNeedsTheSameTracks() {
        Playlist playlist = list("rules", 3);
        // isSamePlaylist holds across a difference in size, while matches also requires the track
        // lists to agree.
        assertTrue(playlist.isSamePlaylist(list("rules", 2)));
        assertFalse(playlist.matches(list("rules", 2)));
        assertTrue(playlist.matches(list("rules", 3)));
        assertFalse(playlist.matches(list("other", 3)));
    }

    @Test
    public void feedDatesParseAsRfc822ThenIso8601ThenABareYear() {
        assertEquals(utc(2021, 0, 5, 10), DateParser.parse("Tue, 05 Jan 2021 10:00:00 GMT"));
        // With no weekday and a +0200 offset, 10:00 local is 08:00 UTC.
        assertEquals(utc(2021, 0, 5, 8), DateParser.parse("5 Jan 2021 10:00:00 +0200"));
        assertEquals(utc(2021, 0, 5, 10), DateParser.parse("2021-01-05T10:00:00Z"));
        // 10:00:00.250 at +01:00 is 09:00:00.250 UTC, so equality with a whole-hour instant means
        // the fraction is dropped when parsing.
        assertEquals(utc(2021, 0, 5, 9), DateParser.parse("2021-01-05T10:00:00.250+01:00"));
        Calendar year = Calendar.getInstance();
        // A bare year is read in the default time zone, so only its year is checked, with a
        // default-zone Calendar.
        year.setTime(DateParser.parse("1998"));
        assertEquals(1998, year.get(Calendar.YEAR));
        // Text in no known form, and null, both give null rather than an exception.
        assertNull(DateParser.parse("next week"));
        assertNull(DateParser.parse(null));
    }

    private static Date utc(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() resets every field, milliseconds included, so the instant falls exactly on the
        // hour; months count from 0, so 0 is January.
        calendar.clear();
        calendar.set(year, month, day, hour, 0, 0);
        return calendar.getTime();
    }
}
