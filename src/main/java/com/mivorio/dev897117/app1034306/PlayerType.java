/*
 * A one-constant enum; every request carries STREAM.
 */
package com.mivorio.dev897117.app1034306;

/**
 * The kind of media player the screens ask AudioService for; streaming through MediaPlayer is the only one.
 */
public enum PlayerType {
    STREAM
}
