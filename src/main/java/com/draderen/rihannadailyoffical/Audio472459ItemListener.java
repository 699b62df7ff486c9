/*
 * Relays item resolution for one AudioItem to Audio472459, and on error codes -3 and -1 stores the
 * message in resolveError.
 */
package com.draderen.rihannadailyoffical;

final class Audio472459ItemListener
  implements ItemResolver.ItemResolverListener
{
  final Audio472459 activity;
  final AudioItem item;

  Audio472459ItemListener(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolveError(String message, int code)
  {
    // All other codes are dropped, so resolveError keeps its earlier value.
    switch (code)
    {
    case -3:
    case -1:
      this.activity.resolveError = message;
      return;
    default:
      return;
    }
  }

  @Override
  public final void onItemResolved(ResolvedItem resolvedItem)
  {
    Audio472459.onItemResolved(this.activity, this.item, resolvedItem);
  }
}
