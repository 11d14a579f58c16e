import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** One MIDI player a sound file; a sound plays only while enabled. */
final class SoundPlayer {

	GameCanvas owner;
	String[] files;
	int[] loops;
	Player[] players;
	Player current;
	boolean enabled;
	int next;

	void init( String[] files, int[] loops, int[] types, int[] writeDisp ) {
		this.files = files;
		this.loops = loops;
		players = new Player[ files.length ];
	}

	/** Prepares the next sound; returns how many are left. A sound that fails is skipped. */
	int prepareNext() {
		// Called once per file; the return value reaches 0 after the last file.
		int i = next++;
		try {
			if ( files[ i ] != null ) {
				players[ i ] = Manager.createPlayer( getClass().getResourceAsStream( "/" + files[ i ] ), "audio/midi" );
				players[ i ].prefetch();
				// A loop count of 0 is skipped because setLoopCount rejects it; -1 loops forever.
				if ( loops[ i ] != 0 )
					players[ i ].setLoopCount( loops[ i ] );
			}
		} catch ( Exception e ) { }
		return files.length - next;
	}

	void play( int i ) {
		if ( enabled && players[ i ] != null ) {
			// Only one sound plays at a time: the current one stops first. Disabled sound and
			// files that failed to load are skipped.
			stop();
			try {
				( current = players[ i ] ).start();
			} catch ( MediaException e ) { }
		}
	}

	void stop() {
		try {
			if ( current != null )
				current.stop();
		} catch ( MediaException e ) { }
	}

	void enable() {
		enabled = true;
	}

	void disable() {
		enabled = false;
		stop();
	}

	void release() {
		stop();
		for ( int i = players.length - 1; i >= 0; --i )
			if ( players[ i ] != null )
				players[ i ].close();
	}
}
