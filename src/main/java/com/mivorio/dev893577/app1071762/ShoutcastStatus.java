/*
 * Holds one reading of a Shoutcast server's status and builds it from the text of the server's
 * /7.html page. parse strips the HTML tags and splits the rest on commas into the listener counts,
 * online flag, bitrate and song title. none() gives one shared empty status for use where nothing
 * was read.
 */
package com.mivorio.dev893577.app1071762;

/**
 * A Shoutcast stream's status as its server's /7.html page gives it: the body holds
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastStatus {
    /**
     * Every field keeps its default, so all counts are 0 and the title is empty.
     */
    private static final ShoutcastStatus NONE = new ShoutcastStatus();

    public int currentListeners;
    /** 1 while the stream is up, 0 while its source is gone. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Empty rather than null, so it stays empty when the page gives no title.
     */
    private String songTitle = "";

    /** The one status that stands for "no status known"; callers compare with it by reference. */
    public static ShoutcastStatus none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a /7.html page; throws IllegalArgumentException when it holds fewer than the six numbers. */
    public static ShoutcastStatus parse(String html) {
        // Removes every tag, case-insensitively and across lines, so
        // "<html><body>3,1,10,100,5,128,Song</body></html>" becomes "3,1,10,100,5,128,Song".
        String body = html.replaceAll("(?is)<[^>]*>", "").trim();
        // The song title comes last and may itself hold commas.
        String[] values = body.split(",", 7);
        // Six values are enough because the song title is optional.
        if (values.length < 6) {
            throw new IllegalArgumentException("Not a Shoutcast status page: " + body);
        }
        ShoutcastStatus status = new ShoutcastStatus();
        // A field that is not a whole number makes parseInt throw NumberFormatException, which is
        // itself an IllegalArgumentException.
        status.currentListeners = Integer.parseInt(values[0].trim());
        status.online = Integer.parseInt(values[1].trim());
        status.peakListeners = Integer.parseInt(values[2].trim());
        status.maxListeners = Integer.parseInt(values[3].trim());
        status.uniqueListeners = Integer.parseInt(values[4].trim());
        status.bitrate = Integer.parseInt(values[5].trim());
        status.songTitle = values.length > 6 ? values[6].trim() : "";
        return status;
    }
}
