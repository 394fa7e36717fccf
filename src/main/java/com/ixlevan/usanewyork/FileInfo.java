package com.ixlevan.usanewyork;

/**
 * Tags read from an audio file.
 */
public class FileInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
}
