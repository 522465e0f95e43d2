package com.draderen.justintimberlakeofflinealbums;

final class Audio472459_TrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		// Same result as a null TrackInfo: only the title and path are known and the other fields
		// are left empty.
		outer.removeDialog(3);
		Audio472459.access$5300(outer);
		Audio472459.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio472459.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}

	final Audio472459 outer;
	final AudioItem item;

	Audio472459_TrackInfoRunnable(Audio472459 audio472459, AudioItem audioitem) {
		outer = audio472459;
		item = audioitem;
	}
}
