/*
 * Pulls title, artist, album and year out of an audio stream's ID3 tags. read takes the first 10
 * bytes as a possible ID3v2 header. When they are one, it reads the whole tag body and hands it to
 * readV2, which walks the frames and keeps four kinds of text frame through text. When that yields
 * nothing and the stream length is known, read skips forward to the last 128 bytes and readV1
 * parses them as fixed-width fields. Both readers return null rather than an object whose four
 * fields are all null or empty.
 */
package net.calsazo.idreesabkar;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The tags of an audio file, and the ID3 reader that both tag tasks use.
 */
public class TrackDetails {
    /**
     * One byte maps to one char, so it serves for frame IDs, v1 fields and the default text
     * encoding.
     */
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the ID3v2 tag at the start of in, else the ID3v1 tag in its last 128 bytes when its
     * length is known (-1 when not). Null when neither holds a title, artist, album or year.
     */
    static TrackDetails read(InputStream stream, long length) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        // Throws EOFException when the stream holds fewer than 10 bytes, so even a file with only
        // a v1 tag must be at least that long.
        in.readFully(header);
        // Counts the bytes consumed so far, so the v1 skip below is measured from the current
        // stream position.
        long position = header.length;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // Header bytes 6 to 9 give the body size, which excludes the 10-byte header; e.g. 00
            // 00 02 01 is 2*128+1 = 257 bytes.
            byte[] tag = new byte[synchsafe(header, 6)];
            in.readFully(tag);
            position += tag.length;
            // Header byte 3 is the major version (2, 3 or 4) and byte 5 holds the flags.
            TrackDetails details = readV2(header[3], header[5], tag);
            if (details != null) {
                return details;
            }
        }
        // With a length of -1 this is always true, so an unknown length gives null whenever the v2
        // tag yields nothing. It also stops a stream too short to hold a v1 tag after what was
        // already read.
        if (length < position + 128) {
            return null;
        }
        // Skips up to length - 128; e.g. length 5000 with no v2 tag (position 10) skips 4862
        // bytes. skip may move fewer bytes than asked, hence the loop, and a return of 0 or less
        // is treated as the end of the stream.
        for (long skip = length - 128 - position; skip > 0; ) {
            long skipped = in.skip(skip);
            if (skipped <= 0) {
                throw new EOFException();
            }
            skip -= skipped;
        }
        byte[] tail = new byte[128];
        in.readFully(tail);
        return readV1(tail);
    }

    /** The text frames of an ID3v2.2, 2.3 or 2.4 tag body. */
    private static TrackDetails readV2(int version, int flags, byte[] tag) {
        int position = 0;
        // Flag 0x40 marks an extended header in 2.3 and 2.4, and its length is skipped before the
        // first frame.
        if (version > 2 && (flags & 0x40) != 0) {
            // The extended header's size leaves out its own 4 bytes in 2.3 only.
            position = version == 3 ? 4 + int32(tag, 0) : synchsafe(tag, 0);
        }
        // v2.2 frames have a 3-byte ID and a 3-byte size. Later versions have a 4-byte ID, a
        // 4-byte size and 2 flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        TrackDetails details = new TrackDetails();
        // Padding (zero bytes) ends the frames.
        while (position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, idLength, ISO_8859_1);
            // For 2.2, the four bytes from position+2 are the last ID byte plus the 3-byte size,
            // and the mask drops that ID byte. Sizes are plain big-endian in 2.3 and synchsafe in
            // 2.4.
            int size = version == 2 ? int32(tag, position + 2) & 0xFFFFFF
                    : version == 3 ? int32(tag, position + 4) : synchsafe(tag, position + 4);
            int start = position + headerLength;
            // A 2.3 size with its top bit set comes out negative. That case, or a frame running
            // past the body, ends the walk and keeps what was found so far.
            if (size < 0 || start + size > tag.length) {
                break;
            }
            // An empty frame is skipped, since text needs at least the encoding byte.
            if (size > 0) {
                if (id.equals("TT2") || id.equals("TIT2")) {
                    details.title = text(tag, start, size);
                } else if (id.equals("TP1") || id.equals("TPE1")) {
                    details.artist = text(tag, start, size);
                } else if (id.equals("TAL") || id.equals("TALB")) {
                    details.album = text(tag, start, size);
                } else if (id.equals("TYE") || id.equals("TYER") || id.equals("TDRC")) {
                    details.year = text(tag, start, size);
                }
            }
            // A later frame with the same ID overwrites the earlier value.
            position = start + size;
        }
        return details.isEmpty() ? null : details;
    }

    /** The first string of a text frame, in the frame's encoding. */
    private static String text(byte[] tag, int start, int size) {
        String charset;
        // The first byte names the encoding. 0 and any unknown value fall back to ISO-8859-1.
        switch (tag[start]) {
            case 1:
                // Java's UTF-16 decoder honours a byte-order mark and assumes big-endian when
                // there is none.
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
        }
        String text = new String(tag, start + 1, size - 1, Charset.forName(charset));
        // Text after the first NUL, such as a terminator or further strings, is dropped; e.g.
        // "Song\0" gives "Song".
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static TrackDetails readV1(byte[] tail) {
        // Only a block starting with "TAG" is a v1 tag.
        if (tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return null;
        }
        TrackDetails details = new TrackDetails();
        // Title takes bytes 3..32, artist 33..62, album 63..92 and year 93..96. The rest of the
        // block is not read.
        details.title = textV1(tail, 3, 30);
        details.artist = textV1(tail, 33, 30);
        details.album = textV1(tail, 63, 30);
        details.year = textV1(tail, 93, 4);
        return details.isEmpty() ? null : details;
    }

    /** A fixed-width ID3v1 field, padded with zero bytes or spaces. */
    private static String textV1(byte[] tail, int start, int size) {
        String text = new String(tail, start, size, ISO_8859_1);
        int end = text.indexOf('\0');
        // Trimming removes space padding, so a field of only spaces becomes empty and counts as
        // blank.
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private boolean isEmpty() {
        // v2 values are not trimmed, so a v2 field made of spaces alone keeps the object
        // non-empty.
        return isBlank(title) && isBlank(artist) && isBlank(album) && isBlank(year);
    }

    private static boolean isBlank(String text) {
        return text == null || text.length() == 0;
    }

    private static int int32(byte[] bytes, int offset) {
        // Big-endian, and negative when the first byte is 0x80 or more.
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }

    /** A size of four 7-bit bytes. */
    private static int synchsafe(byte[] bytes, int offset) {
        // Each byte contributes its low 7 bits, so the result is at most 2^28 - 1 and never
        // negative; e.g. 00 00 01 7F is 128+127 = 255.
        return (bytes[offset] & 0x7F) << 21 | (bytes[offset + 1] & 0x7F) << 14
                | (bytes[offset + 2] & 0x7F) << 7 | bytes[offset + 3] & 0x7F;
    }
}
