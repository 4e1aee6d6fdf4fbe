/*
 * Runnable that rebuilds Audio128078's track info from an AudioItem's own title and description
 * and then replaces dialog 3 with dialog 2, in the same order as the Audio128075 variant.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * Used when there is no metadata: only the title and description come from the item, and every
 * other info field is left empty.
 */
final class Audio128078AssetErrorRunnable implements Runnable
{
    final Audio128078 activity;
    final AudioItem item;
    
    Audio128078AssetErrorRunnable(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        activity = audio128078;
        item = audioitem;
    }

	@Override
	public final void run()
    {
    	// Dialog 3 goes first, so it is already gone when dialog 2 opens at the end.
    	activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after all six fields are set, so the display takes the values assigned just
        // above.
        activity.updateTrackInfoFields();
        // The flag is raised before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
