/*
 * A new constant must be added after STREAM, or ordinal 0 would stop meaning STREAM.
 */
package com.galvotor.djbadliar;

/**
 * How the player gets its audio. Tracks are streamed from their asset or URL; the intents to
 * AudioService carry the player type as the int 0, which is STREAM.
 */
public enum PlayerType {
    STREAM
}
