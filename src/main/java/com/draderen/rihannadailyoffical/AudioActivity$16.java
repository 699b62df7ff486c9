/*
 * Receives the outcome of resolving an audio item: a resolved item is passed, with the item
 * captured at construction, to the activity's static onItemResolved, while errors may be stored on
 * the activity.
 */
package com.draderen.rihannadailyoffical;

final class AudioActivity$16
implements ItemResolver.ItemResolverListener {
    final AudioItem audioItem;
    final Audio472459 outer;

    AudioActivity$16(Audio472459 audioActivity, AudioItem audioItem) {
        this.outer = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onItemResolved(ResolvedItem resolvedItem) {
        Audio472459.onItemResolved(this.outer, this.audioItem, resolvedItem);
    }

    @Override
    public final void onResolveError(String message, int code) {
        // Only error codes -3 and -1 store the message in the activity's resolveError; any other
        // code returns without touching the activity.
        if (code != -3) {
            if (code != -1) {
                return;
            }
        }
        this.outer.resolveError = message;
    }
}
