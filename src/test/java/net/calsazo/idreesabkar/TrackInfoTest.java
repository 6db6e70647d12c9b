/*
 * Runs HtmlFetchTask, StreamInfoTask and AssetInfoTask through run, which waits up to ten seconds
 * for the background work and then idles the main looper. Their callbacks append to calls in order
 * and store their last value in result or details. The helpers build ID3 tags byte by byte: frame
 * makes one ID3v2 text frame, and taggedFile wraps frames in a header with a synchsafe size and
 * padding, followed by audio bytes. The v1 test places a 128-byte TAG block at the end of an asset
 * that sits inside a larger file. The tests check which callbacks fire, in what order, and the
 * decoded title, artist, album and year.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The live status page and the ID3 tags, read by the track-info tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = "http://example.com:8000/;stream.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the callbacks were told, in order. */
    private final List<String> calls = new ArrayList<>();
    private LoadResult result;
    private TrackDetails details;

    private final HtmlFetchTask.LookupCallback lookup = new HtmlFetchTask.LookupCallback() {
        @Override
        public void onStatus(String url, int status) {
            calls.add("status " + status + " " + url);
        }

        @Override
        public void onResult(LoadResult loaded) {
            calls.add("result");
            result = loaded;
        }
    };

    private final InfoCallback tags = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackDetails read) {
            calls.add("tags");
            details = read;
        }
    };

    /** Runs the task to its end and delivers its callbacks on the main thread. */
    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // Only calls is cleared; result and details keep the last values delivered until a
        // callback replaces them.
        calls.clear();
        // get blocks until the background work ends, but the callbacks are posted to the main
        // looper, which is why it is idled next.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }

    @Test
    public void failedFetchOfTheStatusPageReportsItsStatusAndNoResult() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The server is open, but no page is served for this URL; the task reports status -1
            // for it and then a null result.
            run(new HtmlFetchTask(lookup), STREAM);
            assertEquals(Arrays.asList("status -1 " + STREAM, "result"), calls);
            assertNull(result);
        }
    }

    /** An ID3v2 frame: id, size (synchsafe from 2.4 on, 3 bytes in 2.2), flags, encoding, text. */
    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        // The size counts the encoding byte as well as the text.
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(), 0, id.length());
        // A v2.2 frame header has a 3-character id and a plain 3-byte big-endian size with no
        // flags; the other branch writes a 4-byte synchsafe size and two zero flag bytes.
        if (version == 2) {
            out.write(new byte[] {(byte) (size >> 16), (byte) (size >> 8), (byte) size}, 0, 3);
        } else {
            out.write(synchsafe(size), 0, 4);
            out.write(new byte[2], 0, 2);
        }
        out.write(encoding);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static byte[] synchsafe(int size) {
        // Each byte holds 7 bits, so its high bit is always 0; for example, 163 becomes 0,0,1,35,
        // while a plain size would be 0,0,0,163.
        return new byte[] {(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F),
                (byte) (size & 0x7F)};
    }

    /** A file: an ID3v2 tag of those frames with padding, then audio bytes. */
    private static byte[] taggedFile(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame, 0, frame.length);
        }
        // Twenty zero bytes of padding follow the frames and are counted in the tag size.
        body.write(new byte[20], 0, 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: "ID3", the major version, revision 0 and flags 0, then the synchsafe size of
        // everything after this 10-byte header.
        out.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, 0, 6);
        out.write(synchsafe(body.size()), 0, 4);
        out.write(body.toByteArray(), 0, body.size());
        // Four bytes stand for audio after the tag, outside the tag size.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, 0, 4);
        return out.toByteArray();
    }

    private File write(byte[] content) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    @Test
    public void id3v2TextFramesOfAStreamAndOfALocalFile() throws Exception {
        // A title over 127 bytes tells a synchsafe frame size from a plain one.
        String title = "Ünïcödé " + new String(new char[150]).replace('\0', 'x');
        // In UTF-8 the title takes 12 bytes for "Ünïcödé " plus 150 for the x's, so the frame size
        // is 163, which differs in synchsafe and plain form. Encodings 3, 2 and 0 are ID3's UTF-8,
        // UTF-16BE without a BOM, and ISO-8859-1. The trailing \0 on the artist must not appear in
        // the result.
        byte[] v24 = taggedFile(4, frame(4, "TIT2", 3, bytes(title, "UTF-8")),
                frame(4, "TPE1", 2, bytes("Artist\0", "UTF-16BE")), frame(4, "TALB", 0, bytes("Albüm", "ISO-8859-1")),
                frame(4, "TDRC", 0, bytes("2019", "ISO-8859-1")));
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/track.mp3", "audio/mpeg", v24);
            // The v2.4 tag is read from the http URL that the server serves.
            run(new StreamInfoTask(tags), "http://example.com/track.mp3");
        }
        assertEquals(Arrays.asList(title, "Artist", "Albüm", "2019"),
                Arrays.asList(details.title, details.artist, details.album, details.year));

        // Encoding 1 is UTF-16 with a BOM, which Java's UTF-16 encoder writes first. No artist or
        // album frame is present, so both come back null.
        byte[] v22 = taggedFile(2, frame(2, "TT2", 1, bytes("Title", "UTF-16")),
                frame(2, "TYE", 0, bytes("1999", "ISO-8859-1")));
        // The same task is given a local file path instead of a URL, and it calls back once, with
        // tags.
        run(new StreamInfoTask(tags), write(v22).getPath());
        assertEquals(Arrays.asList("tags"), calls);
        assertEquals(Arrays.asList("Title", null, null, "1999"),
                Arrays.asList(details.title, details.artist, details.album, details.year));
    }

    @Test
    public void id3v1TagAtTheEndOfAnAssetOrNoTagsAtAll() throws Exception {
        // ID3v1 layout: "TAG" and the title in bytes 0–32, the artist from 33, the album from 63
        // and the year from 93. The album is left zero, so it reads back as "" rather than null.
        byte[] v1 = new byte[128];
        System.arraycopy(bytes("TAGOld title", "ISO-8859-1"), 0, v1, 0, 12);
        System.arraycopy(bytes("Old artist", "ISO-8859-1"), 0, v1, 33, 10);
        System.arraycopy(bytes("1987", "ISO-8859-1"), 0, v1, 93, 4);
        byte[] audio = new byte[300];
        // The asset starts 50 bytes into the package file and is followed by other data.
        byte[] pack = new byte[50 + audio.length + v1.length + 40];
        System.arraycopy(v1, 0, pack, 50 + audio.length, v1.length);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(write(pack), ParcelFileDescriptor.MODE_READ_ONLY);
        // The task closes the descriptor when it is done; the override records that.
        run(new AssetInfoTask(tags), new AssetFileDescriptor(fd, 50, audio.length + v1.length) {
            @Override
            public void close() {
                calls.add("closed");
            }
        });
        // The descriptor is closed before the tags callback is delivered on the main thread.
        assertEquals(Arrays.asList("closed", "tags"), calls);
        assertEquals(Arrays.asList("Old title", "Old artist", "", "1987"),
                Arrays.asList(details.title, details.artist, details.album, details.year));

        // Three hundred zero bytes have neither an ID3v2 header nor a TAG block. details is not
        // reset between runs, so the null shows that the callback was given null.
        run(new StreamInfoTask(tags), write(audio).getPath());
        assertEquals(Arrays.asList("tags"), calls);
        assertNull(details);
    }
}
