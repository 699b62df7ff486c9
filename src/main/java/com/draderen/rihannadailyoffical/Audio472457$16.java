package com.draderen.rihannadailyoffical;

/**
 * Resolver listener for one item. It forwards the resolved track and may record the URL.
 */
final class Audio472457$16 implements ItemResolver.ItemResolverListener
{
    final Audio472457 audio;
    final AudioItem item;

    Audio472457$16(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedItem resolvedItem)
    {
        this.audio.handleResolvedItem(this.item, resolvedItem);
    }

    @Override
    public final void onUrlResult(String url, int resultCode)
    {
        // Only result codes -3 and -1 store the URL; every other code leaves resolvedUrl
        // untouched.
        switch (resultCode)
        {
        default:
            return;
        case -3:
        case -1:
        }
        this.audio.resolvedUrl = url;
    }
}
