/*
 * Enumerates playback types kept in preferences; STREAM is its only constant.
 */
package com.renriria.rilexingmusicofflinee;

public enum PlaybackType {
    STREAM
}
