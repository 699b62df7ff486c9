/*
 * Relays item-resolution results for one audio item to the activity and keeps the message of
 * certain resolve errors.
 */
package com.draderen.rihannadailyoffical;

final class Audio472452$16
  implements ItemResolver.ItemResolverListener
{
  final Audio472459 activity;
  final AudioItem item;

  Audio472452$16(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemResolved(ResolvedItem resolvedItem)
  {
    Audio472459.onItemResolved(this.activity, this.item, resolvedItem);
  }

  @Override
  public final void onResolveError(String message, int code)
  {
    // Only error codes -3 and -1 are remembered.
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    // Codes -3 and -1 reach this line after the switch, overwriting any earlier stored message.
    this.activity.resolveError = message;
  }
}
