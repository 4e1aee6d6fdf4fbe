/*
 * Lists the ways remote tracks are played; streaming is the only one.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * How the player takes a remote track.
 */
public enum PlayerMode {
    STREAM
}
