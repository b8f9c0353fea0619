package com.GarvaZa;

/**
 * The figures a Shoutcast server reports on its /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    public int currentListeners;
    /** Non-zero when the stream is up. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;

    /** An audio file's artist, album and year tags ("" when not read), for StreamInfoTask and AssetInfoTask. */
    public String artist = "";
    public String album = "";
    public String year = "";
    /** How many of the file's title, artist, album and year tags were read. */
    public int tagCount;

    private final String songTitle;

    public TrackInfo2(String songTitle) {
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    public TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this(songTitle);
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    /** The one shared "no information" instance (callers compare with it by identity). */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html page: the tags are stripped and the text must hold six integers and the song
     * title, separated by commas (the title is everything after the sixth comma and may contain
     * commas; &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;#39; and other numeric entities are decoded).
     *
     * @throws IllegalArgumentException when the page is null or malformed (fewer than six commas or
     *         a figure that is not an integer)
     */
    public static TrackInfo2 parse(String html) {
        if (html == null) {
            throw new IllegalArgumentException("no page");
        }
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            throw new IllegalArgumentException("not a /7.html page: " + text);
        }
        int[] figures = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                figures[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a /7.html figure: " + parts[i], e);
            }
        }
        return new TrackInfo2(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                decodeEntities(parts[6].trim()));
    }

    /** Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric entities in one pass. */
    static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = (c == '&') ? s.indexOf(';', i) : -1;
            String decoded = (end > i && end - i <= 10) ? decodeEntity(s.substring(i + 1, end)) : null;
            if (decoded == null) {
                out.append(c);
                i++;
            } else {
                out.append(decoded);
                i = end + 1;
            }
        }
        return out.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                if (name.length() < 2 || name.charAt(0) != '#') {
                    return null;
                }
                try {
                    boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                    int code = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    return new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }
}
