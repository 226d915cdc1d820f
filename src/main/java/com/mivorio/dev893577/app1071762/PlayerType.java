/*
 * Lists the ways the player can play tracks; streaming is the only one.
 */
package com.mivorio.dev893577.app1071762;

/** How the audio screen's player plays its tracks. */
public enum PlayerType {
    STREAM
}
