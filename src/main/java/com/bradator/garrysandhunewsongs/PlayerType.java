/*
 * Declares the ways tracks can be played; STREAM is the only one.
 */
package com.bradator.garrysandhunewsongs;

/**
 * How tracks are played: STREAM plays them from their source.
 */
enum PlayerType {
    STREAM
}
