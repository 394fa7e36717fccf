/*
 * Lists the ways a station can play items; there is only STREAM.
 */
package com.ixlevan.usanewyork;

/**
 * How the stations play their items: as streams.
 */
public enum PlayerType
{
    STREAM
}
