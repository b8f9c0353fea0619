/*
 * Declares only the two constants, with no fields or methods.
 */
package com.GarvaZa;

/**
 * How the player gets a track: streamed straight from its source, or played from the audio cache.
 */
public enum PlayerType {
    STREAM, CACHE
}
