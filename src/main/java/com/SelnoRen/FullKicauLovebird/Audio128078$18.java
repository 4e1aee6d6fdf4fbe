package com.SelnoRen.FullKicauLovebird;

/**
 * Used when there is no metadata: only the title and description come from the item, and every
 * other info field is left empty.
 */
final class Audio128078$18 implements Runnable
{
    final com.SelnoRen.FullKicauLovebird.Audio128078 this$0; 
    final AudioItem val$a;
    
    Audio128078$18(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        this$0 = audio128078;
        val$a = audioitem;
    }

	@Override
	public final void run()
    {
    	this$0.removeDialog(3);
        Audio128078.access$4500(this$0);
        Audio128078.access$4700(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoSummary = "";
        this$0.infoDetails = "";
        this$0.infoNotes = "";
        this$0.infoExtra = "";
        this$0.infoDescription = val$a.description;
        Audio128078.access$4300(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
