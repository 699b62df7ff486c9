/*
 * Immutable result of ItemResolver, holding the single path the player should open.
 */
package com.draderen.rihannadailyoffical;

/**
 * Where a track plays from: its cached file's path, or its remote location.
 */
class ResolvedItem {
    final String path;

    ResolvedItem(String path) {
        this.path = path;
    }
}
