/*
 * Plain holder filled by a metadata lookup; all fields are public and mutable.
 */
package com.Talvirex.duetrhomairamaoffline;

/** The tags read from an audio file or asset; a tag the file lacks is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
