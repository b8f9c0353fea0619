package com.GarvaZa;

/**
 * ID3-style details of an audio file, handed to a TrackInfoCallback.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String title;
}
