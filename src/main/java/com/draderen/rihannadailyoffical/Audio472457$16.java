/*
 * Receives one item's resolve result, passing a success to Audio472459.onItemResolved together
 * with the item it was made for, and storing the failing URL in audio.resolveError for some error
 * codes.
 */
package com.draderen.rihannadailyoffical;

final class Audio472457$16 implements ItemResolver.ItemResolverListener
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472457$16(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResolved(ResolvedItem resolvedItem)
    {
        Audio472459.onItemResolved(this.audio, this.item, resolvedItem);
    }

    @Override
    public final void onResolveError(String url, int resultCode)
    {
        // Only result codes -3 and -1 store the URL; every other code leaves resolveError
        // untouched.
        switch (resultCode)
        {
        default:
            return;
        case -3:
        case -1:
        }
        this.audio.resolveError = url;
    }
}
