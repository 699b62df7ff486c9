/*
 * Resolver listener bound to one Audio472459 and one AudioItem. On success it passes the item and
 * the resolved result to Audio472459.onItemResolved; on error it may store the message in
 * resolveError, depending on the code.
 */
package com.draderen.rihannadailyoffical;

final class Audio472455$16 implements ItemResolver.ItemResolverListener {
    final /* synthetic */ Audio472459 audio;
    final /* synthetic */ AudioItem item;

    Audio472455$16(final Audio472459 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolveError(final String message, final int n) {
        // Only codes -3 and -1 keep their message in resolveError. Every other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.audio.resolveError = message;
            }
            default: {
            }
        }
    }

    @Override
    public final void onItemResolved(final ResolvedItem resolvedItem) {
        Audio472459.onItemResolved(this.audio, this.item, resolvedItem);
    }
}
