/*
 * Declares the one-method callback that hands a track's read tags back to the screen.
 */
package com.draderen.rihannadailyoffical;

/**
 * Receives the tags read from a track's file, on the main thread; null when the file has none.
 */
interface DialogCallback {
    void onResult(TrackInfo trackInfo);
}
