package com.SelnoRen.FullKicauLovebird;

/**
 * Used when there is no metadata: only the title and description come from the item, and every
 * other info field is left empty.
 */
final class Audio128078AssetErrorRunnable implements Runnable
{
    final com.SelnoRen.FullKicauLovebird.Audio128078 this$0; 
    final AudioItem val$a;
    
    Audio128078AssetErrorRunnable(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        this$0 = audio128078;
        val$a = audioitem;
    }

	@Override
	public final void run()
    {
    	this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.resetTrackInfoDisplay();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
