package com.draderen.rihannadailyoffical;

final class Audio472455$16 implements ItemResolver.ItemResolverListener {
    final /* synthetic */ Audio472455 audio;
    final /* synthetic */ AudioItem item;

    Audio472455$16(final Audio472455 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(final String message, final int n) {
        // Only codes -3 and -1 keep their message in resolveMessage. Every other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.audio.resolveMessage = message;
            }
            default: {
            }
        }
    }

    @Override
    public final void onResolved(final ResolvedItem resolvedItem) {
        Audio472455.access$3300(this.audio, this.item, resolvedItem);
    }
}
