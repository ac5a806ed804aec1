/*
 * An enum with the single constant STREAM and no further behaviour.
 */
package com.valvotia.astrofullalbum;

/** How the player plays the tracks: this app streams them. */
public enum PlayerType {
    STREAM
}
