package com.SelnoRen.FullKicauLovebird;

final class Audio128078TrackInfoHandler implements MetadataCallback
{
    final com.SelnoRen.FullKicauLovebird.Audio128078 this$0; 
    final AudioItem val$a;
    
    Audio128078TrackInfoHandler(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        this$0 = audio128078;
        val$a = audioitem;
    }

	@Override
	public final void onMetadataResult(MetadataResult metadataresult)
    {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        // A null result is shown as empty summary, details and notes instead of null text.
        if(metadataresult != null)
        {
            this$0.trackInfoArtist = metadataresult.artist;
            this$0.trackInfoAlbum = metadataresult.album;
            this$0.trackInfoYear = metadataresult.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoFields();
        // Set before showDialog(2), after all info fields are filled.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
