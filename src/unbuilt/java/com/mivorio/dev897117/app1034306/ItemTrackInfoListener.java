/*
 * Forwards download callbacks for one AudioItem to its Audio594677 owner: item info goes to
 * handleItemInfo, and error HTML is kept for error codes -3 and -1.
 */
package com.mivorio.dev897117.app1034306;

final class ItemTrackInfoListener
      implements DownloadManager.ItemListener
{
    final Audio594677 owner;
    final AudioItem item;

    ItemTrackInfoListener(Audio594677 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemInfo(TrackInfo2 trackInfo)
    {
        owner.handleItemInfo(item, trackInfo);
    }

    @Override
    public final void onItemError(String html, int errCode)
    {
        // Other error codes are ignored and leave lastErrorHtml as it was.
        switch (errCode)
        {
            case -3:
            case -1:
                owner.lastErrorHtml = html;
                break;
        }
    }
}
