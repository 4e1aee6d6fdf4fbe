package com.SelnoRen.FullKicauLovebird;

final class Audio128078$17 implements MetadataCallback
{
    final com.SelnoRen.FullKicauLovebird.Audio128078 this$0; 
    final AudioItem val$a;
    
    Audio128078$17(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        this$0 = audio128078;
        val$a = audioitem;
    }

	@Override
	public final void onMetadataReceived(MetadataResult metadataresult)
    {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
        Audio128078.access$4500(this$0);
        this$0.infoTitle = val$a.title;
        // A null result is shown as empty summary, details and notes instead of null text.
        if(metadataresult != null)
        {
            this$0.infoSummary = metadataresult.summary;
            this$0.infoDetails = metadataresult.details;
            this$0.infoNotes = metadataresult.notes;
        } else
        {
            this$0.infoSummary = "";
            this$0.infoDetails = "";
            this$0.infoNotes = "";
        }
        this$0.infoExtra = "";
        this$0.infoDescription = val$a.description;
        Audio128078.access$4300(this$0);
        // Set before showDialog(2), after all info fields are filled.
        this$0.infoLoaded = true;
        Audio128078.access$4700(this$0);
        this$0.showDialog(2);
    }
}
