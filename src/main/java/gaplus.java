/*
 * Acts as the MIDlet that builds the game canvas, forwards lifecycle calls to it, and loads the
 * tables, images, sounds and saved settings the game needs. The constructor prepares a bitmap font
 * and text colors, then creates and shows the canvas. initGame later reads timing properties,
 * unpacks level tables and raw chunk data from /gd.dat, builds images, actor pools and sound, and
 * advances a progress value between steps. setupLevel and nextLevel reset play state and copy
 * per-stage chunk arrays into the canvas, reloading a group only when its table index differs from
 * the one cached on the canvas. Most shared state lives on the static gameCanvas, which every
 * method reads and writes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class gaplus 
extends MIDlet 
{ 	

	/**
	 * Static and assigned in the constructor; every method below reaches canvas state through it,
	 * so none of them may run before construction finishes.
	 */
	static GameCanvas gameCanvas = null;
	/**
	 * Six-byte persisted record: byte 0 is the sound switch read by initGame, bytes 1 to 4 hold a
	 * big-endian int copied to savedSetting, and byte 5 is set to -1 when defaults are first
	 * written.
	 */
	byte[] saveData;
	/**
	 * Holds /gd.dat from its start through the last chunk counted by loadGameData; extractChunk
	 * and readShortChunk index its header and data directly, so it must be filled before either is
	 * called.
	 */
	byte[] gameData;
	String[] strings;
	/**
	 * Filled together with yOffsets and angleThresholds from consecutive lists in loadLevelTables;
	 * the stored values are signed 16-bit numbers widened to int.
	 */
	int[] xOffsets;
	int[] yOffsets;
	/**
	 * angleOf reads indexes 0 to 359, so this list needs at least 360 entries.
	 */
	int[] angleThresholds;
	

	/**
	 * The font from image 7 is set up before the canvas exists and is replaced in initGame by
	 * image 2 with 8x8 cells. Every color value is negative, so each is an opaque ARGB int.
	 */
	public gaplus() { 
		saveData = new byte[ 6 ];

		ImageLoader.load( new int[] { 7 }, 7 );
		TextRenderer.prepare( 7 );
		TextRenderer.setFont( ImageLoader.get( 7 ), 91, 0, 7, 7 );

		InfoPages.textColor = -0x626201;
		TextRenderer.textColor = -0x626201;
		TextRenderer.highlightColor = -0x1;
		TextRenderer.shadowColor = -0x888889;
		TextRenderer.titleColor = -0xae;
		TextRenderer.selectedColor = -0x51ff2e;

		strings = TextRenderer.loadStrings( this );
		gameCanvas = new GameCanvas( this );
		Display.getDisplay( this ).setCurrent( gameCanvas );
	}

	public void startApp() {
		gameCanvas.showNotify();
	}


	public void pauseApp() {
		gameCanvas.hideNotify();		
	}

	/**
	 * Sound is released before the canvas is flagged; gameCanvas itself stays assigned.
	 */
	public void destroyApp( boolean unconditional ) {

		gameCanvas.sound.release();
		gameCanvas.destroyed = true;
	}

	/**
	 * Page 2 of InfoPages is rebuilt on every call from the descriptor's name, vendor and version,
	 * each prefixed with the same %C% marker, and both renderers are then pointed at the canvas
	 * screen buffer and its size.
	 */
	void showInfo( String javaName ) {
		gameCanvas.infoText = new InfoText( javaName );

		InfoPages.pages[ 2 ] = new String[] { "%C%" + getAppProperty( "MIDlet-Name" ), "%C%" + getAppProperty( "MIDlet-Vendor" ), "%C%VERSION " + getAppProperty( "MIDlet-Version" ) };
		InfoPages.setScreen( gameCanvas.screenBuffer, gameCanvas.screenWidth, gameCanvas.screenHeight );
		TextRenderer.setScreen( gameCanvas.screenBuffer, gameCanvas.screenWidth, gameCanvas.screenHeight );
	}

	/**
	 * Returns a direction in whole degrees, 0 to 359, by comparing the scaled slope y/x against
	 * the per-degree angleThresholds. A negative y counts as upward, so straight up is 90 and
	 * straight down is 270.
	 */
	int angleOf( int x, int y ) {
		// If y fits in 24 signed bits (top nine bits all clear or all set), y is scaled up by 256
		// so the shift cannot overflow; otherwise x is scaled down by 256. Either way y / x comes
		// out as the slope times 256.
		if ( (y & ~0x7fffff) == 0 || (y & ~0x7fffff) == 0xff800000 )
			y <<= 8;
		else
			x >>= 8;

		// A vertical vector would divide by zero below, so it is answered directly. A small x can
		// also reach zero through the shift above.
		if( x == 0 ) {
			if ( y < 0 )
				return 0x5a;
			else
				return 0x10e;
		} else if ( x > 0 && y < 0 ) {
			// Each quadrant scans its own 90 entries and returns the first degree whose threshold
			// the slope exceeds, falling back to the quadrant's end angle. Example: x = 0x100, y =
			// -0x100 gives y = -0x10000 after the shift, so y / x = -256, and the first i with
			// -256 > angleThresholds[i] is returned.
			for ( int i = 0; i < 0x5a; ++i )
				if ( y / x > angleThresholds[ i ] )
					return i;

			return 0x5a;
		} else if( x < 0 && y < 0 ) {
			for( int i = 0x5a; i < 0xb4; ++i )
				if( y / x > angleThresholds[ i ] )
					return i;

			return 0xb4;
		} else if( x < 0 && y >= 0 ) {
			for( int i = 0xb4; i < 0x10e; ++i )
				if( y / x > angleThresholds[ i ] )
					return i;

			return 0x10e;
		} else {
			// Reached for x > 0 with y >= 0, the lower-right quadrant; the fallback 0 closes the
			// circle at 360.
			for ( int i = 0x10e; i < 360; ++i )
				if ( y / x > angleThresholds[ i ] )
					return i;

			return 0;
		}
	}

	/**
	 * gameData covers the 0xd0-byte header (52 four-byte entries) plus the lengths of entries 0 to
	 * 50. Entry 0x33, the block holding the level tables, is not counted. The file is read twice:
	 * once to size the buffer, then again to fill it.
	 */
	void loadGameData() {
		int length = 0xd0;
		try {
			DataInputStream is = new DataInputStream( getClass().getResourceAsStream( "/gd.dat" ) );
			// read header
			for( int k = 0x33; k > 0; --k ) {
				// Each header entry is a two-byte length followed by a two-byte offset; only the
				// length is needed here.
				length += is.readUnsignedShort();
				is.skip( 2 );
			}
			
			is.close();
			// read data
			gameData = new byte[ length ];
			is = new DataInputStream( getClass().getResourceAsStream( "/gd.dat" ) );
			// read may return fewer bytes than asked, so the offset advances by whatever each call
			// delivered until the buffer is full.
			for( int off = 0; off < length; off += is.read( gameData, off, length - off ) ) { }

			is.close();
		} catch ( IOException e ) { }
	}

	/**
	 * Entry chunkId sits at chunkId * 4. Its length sizes the result, and its data begins at
	 * chunkId * 4 + 4 + offset, so the offset counts from the end of the entry. Example: entry 0
	 * with offset 0xcc starts at 0xd0, right after the header.
	 */
	byte[] extractChunk( int chunkId ) {
		int header = chunkId << 2;
		byte[] arr = new byte[ ( gameData[ header ] << 8 ) | ( 0xff & gameData[ header + 1 ] ) ];
		header += 2;
		// data starts after the offset field plus the stored offset
		header += ( ( gameData[ header ] << 8 ) | ( 0xff & gameData[ header + 1 ] ) ) + 2;
		System.arraycopy( gameData, header, arr, 0, arr.length );
		return arr;
	}

	short[] readShortChunk( int chunkId ) {
		// Entry 0x34 lies past the 52-entry header. It is answered with chunkData[0x1b], the last
		// list that loadLevelTables stores, so loadLevelTables must run first.
		if ( chunkId == 0x34 ) {
			return gameCanvas.chunkData[ 0x1b ];
		}

		int header = chunkId << 2;
		short[] arr = new short[ ( gameData[ header ] << 8 ) | ( 0xff & gameData[ header + 1 ] ) ];
		header += 2;
		// data starts after the offset field plus the stored offset
		header += ( ( gameData[ header ] << 8 ) | ( 0xff & gameData[ header + 1 ] ) ) + 2;
		// Bytes are masked before widening, so every element is in the range 0 to 255.
		for( int i = 0; i < arr.length; ++i )
			arr[ i ] = ( short )( gameData[ header++ ] & 0xff );
		
		return arr;
	}

	/**
	 * Overwrites record 1, which loadRecord creates. If that record is missing, the
	 * RecordStoreException is caught and nothing is saved.
	 */
	void saveRecord() {
		try {
			RecordStore rms =  RecordStore.openRecordStore( "gaplus", true ); 
			rms.setRecord( 1, saveData, 0, 6 );
			rms.closeRecordStore();
		} catch ( RecordStoreException rse ) { }
	}

	/**
	 * Writes val big-endian into four bytes starting at index. Example: putInt(1, 100) stores 0,
	 * 0, 0, 100 in bytes 1 to 4.
	 */
	void putInt( int index, int val ) {
		saveData[ index ] = ( byte )( val >> 24 );
		saveData[ ++index ] = ( byte )( val >> 16 );
		saveData[ ++index ] = ( byte )( val >> 8 );
		saveData[ ++index ] = ( byte )( val );
	}

	/**
	 * Only the first byte keeps its sign extension, and it becomes the top byte; the other three
	 * are masked. Reading back the example above gives 100.
	 */
	int getInt( int index ) {
		return ( saveData[ index ] << 24 )
			| ( ( 0xff & saveData[ ++index ] ) << 16 )
			| ( ( 0xff & saveData[ ++index ] ) << 8 )
			| ( ( 0xff & saveData[ ++index ] ) );
	}

	/**
	 * Ensures the store holds one record, then copies record 1 into saveData. Any
	 * RecordStoreException leaves saveData at whatever it held before.
	 */
	void loadRecord() {			
		try {
			RecordStore rms = RecordStore.openRecordStore( "gaplus", true );
			if ( rms.getNumRecords() == 0 ) {
				rms.closeRecordStore();


				// Defaults for a new store: sound on, 100 in bytes 1 to 4, and -1 in byte 5. The
				// first addRecord in a new store gets ID 1, which the reads and writes here rely
				// on.
				saveData[ 0 ] = 1;
				saveData[ 5 ] = -1;
				putInt( 1, 100 );

				rms = RecordStore.openRecordStore( "gaplus", true );
				rms.addRecord( saveData, 0, 6 );
			}
			rms.closeRecordStore();


			// Both branches end with the store closed, so it is opened again for the read.
			rms = RecordStore.openRecordStore( "gaplus", true );
			rms.getRecord( 1, saveData, 0 );
			rms.closeRecordStore();
		} catch ( RecordStoreException rse ) { }
	}

	/**
	 * Reads saveData but does not load it, so it sees stored settings only if loadRecord ran
	 * earlier.
	 */
	void initGame() { 
		// These two properties must be present and numeric. They are parsed outside the try block,
		// so a failure propagates out of initGame.
		gameCanvas.mainMsec = Integer.parseInt( getAppProperty( "NAMCO-MAINMSEC" ) );
		gameCanvas.drawEvery = Integer.parseInt( getAppProperty( "NAMCO-DRAWEVERY" ) );

		gameCanvas.showProgress();
		// Runs first because it fills angleThresholds, the chunkData lists 0x12 to 0x1b and the
		// tables setupLevel relies on.
		loadLevelTables();
		gameCanvas.progress = 0xa;
		gameCanvas.showProgress();

		try { 
			// Loads 10.png down to 0.png but skips slot 1, which is filled below from p0.png;
			// partsImageIndex is then set to 0 so loadLevelImages will not reload it for parts
			// image 0.
			for ( int i = 0xa; i >= 0x0; --i )
				if ( i != 0x1 )
					gameCanvas.images[ i ] = Image.createImage( "/" + i + ".png" );

			TextRenderer.setFont( gameCanvas.images[ 0x2 ], 0x0, 0x0, 0x8, 0x8 );
			// Three ints per star. Example: a 240x320 screen gives 76800 / 0x600 = 50 stars, so
			// 150 ints. Because the length is a multiple of three, the downward loop ends exactly
			// at -1.
			gameCanvas.stars = new int[ gameCanvas.screenWidth * gameCanvas.screenHeight / 0x600 * 0x3 ];
			for ( int i = gameCanvas.stars.length - 1; i >= 0; ) {
				// Per triple from the end: one value below 0x90, one below 0x70, then a color
				// forced opaque. The mask clears the sign bit so the remainders are never
				// negative.
				gameCanvas.stars[ i-- ] = ( gameCanvas.random.nextInt() & 0x7fffffff ) % 0x90;
				gameCanvas.stars[ i-- ] = ( gameCanvas.random.nextInt() & 0x7fffffff ) % 0x70;
				gameCanvas.stars[ i-- ] = gameCanvas.random.nextInt() | 0xff000000;
			}

			gameCanvas.progress = 0x19;
			gameCanvas.showProgress();
			gameCanvas.images[ 1 ] = Image.createImage( "/p0.png" );
			gameCanvas.partsImageIndex = 0;
			gameCanvas.particles = new Particle[ 0x30 ];
			for ( int i = 0x2f; i >= 0; --i )
				gameCanvas.particles[ i ] =  new Particle();

			// Pools of 12, 64, 16, 24 and 192 actors. Each slot receives its own Actor, so every
			// pool starts fully populated.
			gameCanvas.reservedActors = new Actor[ 0xc ];
			gameCanvas.actors = new Actor[ 0x40 ];
			Actor.smallPool = new Actor[ 0x10 ];
			Actor.mediumPool = new Actor[ 0x18 ];
			Actor.largePool = new Actor[ 0xc0 ];
			Actor[][] ms = new Actor[][] { Actor.largePool, Actor.smallPool, Actor.mediumPool, gameCanvas.reservedActors, gameCanvas.actors };
			for ( int i = ms.length - 1; i >= 0; --i )
				for ( int j = ms[ i ].length - 1; j >= 0; --j )
					ms[ i ][ j ] = new Actor();

			gameCanvas.progress = 0x23;
			gameCanvas.showProgress();
			gameCanvas.sound = new SoundPlayer();

			// The ten listed indexes stay null and get no MIDI file name.
			String[] midiFiles = new String[ GameCanvas.soundList.length ];
			for( int i = 0; i < GameCanvas.soundList.length; ++i )
				if ( i != 0x2 &&
					 i != 0x3 && 
					 i != 0x6 &&
					 i != 0xd &&
					 i != 0xe &&
					 i != 0x11 &&
					 i != 0x12 &&
					 i != 0x13 &&
					 i != 0x15 &&
					 i != 0x17 )
					midiFiles[ i ] = i + ".mid";

			gameCanvas.sound.owner = gameCanvas;

			// Each of the three per-sound tables has 27 entries, passed to init alongside
			// midiFiles.
			int[] midiTypes = new int[] { 2, 2, 2, 2, 2, 3, 0, 3, 2, 3, 3, 3, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3, 2, 3, 2, 3 };
			int[] midiLoops = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			int[] midiWriteDisp = new int[] { 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
			
			gameCanvas.sound.init( midiFiles, midiLoops, midiTypes, midiWriteDisp );
			// Calls prepareNext until it returns 0. Exceptions are swallowed and the call is
			// retried, so this loop never ends if 0 never comes.
			while( true ) {
				try{
					if ( gameCanvas.sound.prepareNext() != 0 )
						continue;
				
					break;
				} catch ( Exception e ) { }
			}

			// Byte 0 of the saved record decides whether sound starts enabled.
			if ( saveData[ 0 ] != 0x0 )
				gameCanvas.sound.enable();
			else
				gameCanvas.sound.disable();

			gameCanvas.progress = 0x2d;
			gameCanvas.showProgress();
			loadGameData();
			gameCanvas.progress = 0x41;
			gameCanvas.showProgress();

			gameCanvas.savedSetting = getInt( 1 );
			gameCanvas.progress = 0x55;
			gameCanvas.showProgress();
			gameCanvas.flags = new boolean[ 3 ];
			gameCanvas.progress = 0x64;
			gameCanvas.showProgress();
			gameCanvas.splash = Image.createImage( "/splash.png" );
			gameCanvas.showProgress();

			// Leaves the splash on screen for two seconds. An exception anywhere in this block
			// skips the remaining loads, but the steps after it still run, so the canvas is marked
			// ready regardless.
			Thread.sleep( 2 * 1000 );
		} catch ( Exception e ) { }

		// ready is set last, after state, menu and commands are in place.
		gameCanvas.selection = 0x0;
		gameCanvas.state = 0x0;
		gameCanvas.stateTimer = 0x0;
		gameCanvas.splash = null;
		gameCanvas.resetMenu();
		gameCanvas.addCommand( gameCanvas.menuCommand );
		gameCanvas.addCommand( gameCanvas.exitCommand );
		gameCanvas.ready = true;
	}

	/**
	 * Reads the level-table block as a fixed sequence of arrays. Each array is prefixed by an
	 * unsigned short count and, for every inner dimension, an unsigned byte size, so the order of
	 * reads below must match the file exactly.
	 */
	void loadLevelTables() {
		try {
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/gd.dat" ) );
			
			// Skips to the offset field of header entry 0x33, then skips that offset, which lands
			// at 0xd0 + offset, where chunk 0x33 begins under the rule used by extractChunk.
			dis.skip( 0xcc );
			dis.skip( 2 );
			dis.skip( dis.readUnsignedShort() );


			int d1 = dis.readUnsignedShort();
			int d2 = dis.readUnsignedByte();
			int d3 = dis.readUnsignedByte();
			int d4 = dis.readUnsignedByte();
			gameCanvas.formationData = new byte[ d1 ][][][];
			for ( int i = 0; i < d1; ++i ) {
				gameCanvas.formationData[ i ] = new byte[ d2 ][][];
				for ( int j = 0; j < d2; ++j ) {
					gameCanvas.formationData[ i ][ j ] = new byte[ d3 ][];
					for ( int k = 0; k < d3; ++k ) {
						gameCanvas.formationData[ i ][ j ][ k ] = new byte[ d4 ];
						for ( int l =  0; l < d4; ++l )
							gameCanvas.formationData[ i ][ j ][ k ][ l ] = dis.readByte();
					}
				}
			}

			d1 = dis.readUnsignedShort();
			d2 = dis.readUnsignedByte();
			d3 = dis.readUnsignedByte();
			gameCanvas.patternData = new byte[ d1 ][][];
			for ( int i = 0; i < d1; ++i ) {
				gameCanvas.patternData[ i ] = new byte[ d2 ][];
				for ( int j = 0; j < d2; ++j ) {
					gameCanvas.patternData[ i ][ j ] = new byte[ d3 ];
					for ( int k = 0; k < d3; ++k )
						gameCanvas.patternData[ i ][ j ][ k ] = dis.readByte();
				}
			}
			

			// Eight two-dimensional byte tables, assigned to canvas fields in the order they
			// appear in the file.
			byte[][][] byteTables = new byte[ 8 ][][];
			for ( int i = 0; i < byteTables.length; ++i ) {
				d1 = dis.readUnsignedShort();
				d2 = dis.readUnsignedByte();
				byteTables[ i ] = new byte[ d1 ][];
				for ( int j = 0; j < d1; ++j ) {
					byteTables[ i ][ j ] = new byte[ d2 ];
					for ( int k = 0; k < d2; ++k )
						byteTables[ i ][ j ][ k ] = dis.readByte();
				}
			}
			gameCanvas.shipTable = byteTables[ 0 ];
			gameCanvas.moveTable = byteTables[ 1 ];
			gameCanvas.stageChunkTable = byteTables[ 2 ];
			gameCanvas.enemyChunkTable = byteTables[ 3 ];
			gameCanvas.bonusChunkTable = byteTables[ 4 ];
			gameCanvas.attackTable = byteTables[ 5 ];
			gameCanvas.levelParamTable = byteTables[ 6 ];
			gameCanvas.stageTable = byteTables[ 7 ];

			byteTables = null;
			byte[][] tmpByteLists = new byte[ 7 ][];
			for ( int i  = 0; i < tmpByteLists.length; ++i ) {
				d1 = dis.readUnsignedShort();
				tmpByteLists[ i ] = new byte[ d1 ];
				for ( int j = 0; j < d1; ++j )
					tmpByteLists[ i ][ j ] = dis.readByte();
			}
			gameCanvas.scoreIndex = tmpByteLists[ 0 ];
			gameCanvas.hitPoints = tmpByteLists[ 1 ];
			gameCanvas.enemyKinds = tmpByteLists[ 2 ];
			gameCanvas.pathOrder = tmpByteLists[ 3 ];
			gameCanvas.spawnOrder = tmpByteLists[ 4 ];
			gameCanvas.hitSizes = tmpByteLists[ 5 ];
			gameCanvas.entryOrder = tmpByteLists[ 6 ];

			tmpByteLists = null;

			d1 = dis.readUnsignedShort();
			d2 = dis.readUnsignedByte();
			d3 = dis.readUnsignedByte();
			d4 = dis.readUnsignedByte();
			gameCanvas.pathData = new short[ d1 ][][][];
			for ( int i = 0; i < d1; ++i ) {
				gameCanvas.pathData[ i ] = new short[ d2 ][][];
				for ( int j = 0; j < d2; ++j ) {
					gameCanvas.pathData[ i ][ j ] = new short[ d3 ][];
					for ( int k = 0; k < d3; ++k ) {
						gameCanvas.pathData[ i ][ j ][ k ] = new short[ d4 ];
						for ( int l =  0; l < d4; ++l )
							gameCanvas.pathData[ i ][ j ][ k ][ l ] = dis.readShort();
					}
				}
			}

			d1 = dis.readUnsignedShort();
			d2 = dis.readUnsignedByte();
			d3 = dis.readUnsignedByte();
			gameCanvas.waveData = new short[ d1 ][][];
			for ( int i = 0; i < d1; ++i ) {
				gameCanvas.waveData[ i ] = new short[ d2 ][];
				for ( int j = 0; j < d2; ++j ) {
					gameCanvas.waveData[ i ][ j ] = new short[ d3 ];
					for ( int k = 0; k < d3; ++k )
						gameCanvas.waveData[ i ][ j ][ k ] = dis.readShort();
				}
			}
			

			short[][][] shortTables = new short[ 5 ][][];
			for ( int i = 0; i < shortTables.length; ++i ) {
				d1 = dis.readUnsignedShort();
				d2 = dis.readUnsignedByte();
				shortTables[ i ] = new short[ d1 ][];
				for ( int j = 0; j < d1; ++j ) {
					shortTables[ i ][ j ] = new short[ d2 ];
					for ( int k = 0; k < d2; ++k )
						shortTables[ i ][ j ][ k ] = dis.readShort();
				}
			}
			gameCanvas.timingTable = shortTables[ 0 ];
			gameCanvas.spawnDelayTable = shortTables[ 1 ];
			gameCanvas.fireDelayTable = shortTables[ 2 ];
			gameCanvas.attackDelayTable = shortTables[ 3 ];
			gameCanvas.bonusTable = shortTables[ 4 ];
			shortTables = null;

			d1 = dis.readUnsignedShort();
			d2 = dis.readUnsignedByte();
			gameCanvas.paletteData = new int[ d1 ][];
			for ( int i = 0; i < d1; ++i ) {
				gameCanvas.paletteData[ i ] = new int[ d2 ];
				for ( int j = 0; j < d2; ++j ) 
					gameCanvas.paletteData[ i ][ j ] = dis.readInt();
			}

			d1 = dis.readUnsignedShort();
			gameCanvas.scoreValues = new int[ d1 ];
			for ( int i = 0; i < d1; ++i )
				gameCanvas.scoreValues[ i ] = dis.readInt();
			
			int[][] intLists = new int[ 3 ][];
			for ( int i = 0; i < intLists.length; ++i ) {
				d1 = dis.readUnsignedShort();
				intLists[ i ] = new int[ d1 ];
				// Values are read as signed shorts and stored as ints.
				for ( int j = 0; j < d1; ++j )
					intLists[ i ][ j ] = dis.readShort();
			}
			xOffsets = intLists[ 0 ];
			yOffsets = intLists[ 1 ];
			angleThresholds = intLists[ 2 ];
			intLists = null;

			short[][] shortLists = new short[ 12 ][];
			for ( int i = 0; i < shortLists.length; ++i ) {
				d1 = dis.readUnsignedShort();
				shortLists[ i ] = new short[ d1 ];
				for ( int j = 0; j < d1; ++j )
					shortLists[ i ][ j ] = ( short )( ( i < 0x2 ) ? dis.readShort() : dis.readUnsignedByte() );
			}
			gameCanvas.offsetTableX = shortLists[ 0 ];
			gameCanvas.offsetTableY = shortLists[ 1 ];
			// Lists 2 to 11 go to chunkData[0x12] through chunkData[0x1b].
			for ( int i = 2; i < shortLists.length; ++i )
				gameCanvas.chunkData[ i - 2 + 0x12 ] = shortLists[ i ];

			dis.close();
		} catch ( IOException ioe ) { }
	}

	/**
	 * Resets play state and loads stage data. chunkData holds stage chunks from index 0, enemy
	 * chunks from 0x10 and bonus chunks from 0x1c, and a negative table entry becomes an empty
	 * array.
	 */
	void setupLevel() {
		gameCanvas.message = null;
		gameCanvas.scrollImage = null;
		gameCanvas.scrollGraphics = null;
		gameCanvas.levelPhase = 1;
        Actor.resetAll( true );

		gameCanvas.clearObjects();
		gameCanvas.resetPlayer();

		// Column 9 of the stage row selects the stage chunk set. The set is read again only when
		// it differs from the cached loadedStageChunks.
		if ( gameCanvas.loadedStageChunks != gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ) {
			for ( int i = 0; i < gameCanvas.stageChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ].length; ++i )
				if ( gameCanvas.stageChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ][ i ] >= 0 ) 
					gameCanvas.chunkData[ i ] = readShortChunk( gameCanvas.stageChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ][ i ] );
				else
					gameCanvas.chunkData[ i ] = new short[ 0 ];
			
			gameCanvas.loadedStageChunks = gameCanvas.stageTable[ gameCanvas.stage ][ 9 ];
		}

		// Column 10 selects the enemy chunk set and is cached in the same way.
		if ( gameCanvas.loadedEnemyChunks != gameCanvas.stageTable[ gameCanvas.stage ][ 10 ] ) {
			for ( int i = 0; i < gameCanvas.enemyChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 10 ] ].length; ++i )
				if ( gameCanvas.enemyChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 10 ] ][ i ] >= 0 )
					gameCanvas.chunkData[ i + 0x10 ] = readShortChunk( gameCanvas.enemyChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 10 ] ][ i ] );
				else
					gameCanvas.chunkData[ i + 0x10 ] = new short[ 0 ];
			
			gameCanvas.loadedEnemyChunks = gameCanvas.stageTable[ gameCanvas.stage ][ 10 ];
		}

		// The bonus set cycles through eight entries, from stage & 7.
		byte bonusIndex = ( byte )( gameCanvas.stage & 0x7 );
		if ( gameCanvas.loadedBonusChunks != bonusIndex ) {
			for ( int i = 0; i < gameCanvas.bonusChunkTable[ bonusIndex ].length; ++i )
				if ( gameCanvas.bonusChunkTable[ bonusIndex ][ i ] >= 0 )
					gameCanvas.chunkData[ i + 0x1c ] = readShortChunk( gameCanvas.bonusChunkTable[ bonusIndex ][ i ] );
				else
					gameCanvas.chunkData[ i + 0x1c ] = new short[ 0 ];

			gameCanvas.loadedBonusChunks = bonusIndex;
		}

		loadLevelImages();
		gameCanvas.posX = 0x7000;
		gameCanvas.posY = 0x5800;

		gameCanvas.stageCounter = 0;
		byte dataIndex = gameCanvas.stageTable[ gameCanvas.stage ][ 5 ];
		// Column 5 of the stage row selects a levelParamTable row, whose first five columns index
		// the attack, delay and bonus tables.
		gameCanvas.attackValue = gameCanvas.attackTable[ gameCanvas.levelParamTable[ dataIndex ][ 0 ] ][ 0 ];
	
		// Delays are divided by drawEvery with integer division. Example: a table value of 120
		// with drawEvery 2 gives 60.
		gameCanvas.spawnDelay = gameCanvas.spawnDelayTable[ gameCanvas.levelParamTable[ dataIndex ][ 1 ] ][ 0 ] / gameCanvas.drawEvery;
		gameCanvas.fireDelay = gameCanvas.fireDelayTable[ gameCanvas.levelParamTable[ dataIndex ][ 2 ] ][ 0 ] / gameCanvas.drawEvery;
		gameCanvas.attackDelay = gameCanvas.attackDelayTable[ gameCanvas.levelParamTable[ dataIndex ][ 3 ] ][ 0 ] / gameCanvas.drawEvery;
		// Stage 0 always gets bonusLevel 0.
		gameCanvas.bonusLevel = ( gameCanvas.stage != 0 ) ? ( gameCanvas.levelParamTable[ dataIndex ][ 4 ] + 1 ) : 0;
		gameCanvas.stageSpeed = gameCanvas.stageTable[ gameCanvas.stage ][ 6 ];
		gameCanvas.killCount = 0;
		gameCanvas.shotCount = 0;
		gameCanvas.hitCount = 0;
		gameCanvas.bonusCount = 0;
		gameCanvas.waveIndex = 0;
		gameCanvas.waveTimer = 0;


		gameCanvas.cleared = false;
		gameCanvas.captured = false;
		gameCanvas.dual = false;
		gameCanvas.paused = false;
		gameCanvas.bossDead = false;
		gameCanvas.warping = false;

		// states
		gameCanvas.enemyState = 0;
		gameCanvas.playerState = 0;
		gameCanvas.stageState = 0;
		gameCanvas.stageOver = false;
		gameCanvas.enemyCount = 0;
		gameCanvas.enemyTotal = 0;
		gameCanvas.bulletCount = 0;
		gameCanvas.bonusState = 0;
		gameCanvas.captureState = 0;
		gameCanvas.captureTimer = 0;
		gameCanvas.dualFighter = false;
		gameCanvas.beamTimer = 0;
		gameCanvas.beamActive = false;

		gameCanvas.capturedIndex = -1;
		gameCanvas.beamIndex = -1;
		gameCanvas.bossIndex = -1;
		gameCanvas.lastHitIndex = -1;
		gameCanvas.rescueIndex = -1;

		// Unlike the delays above, startDelay is multiplied by drawEvery.
		gameCanvas.startDelay = 12 * gameCanvas.drawEvery;
		gameCanvas.started = false;

		// Spawns actor type 0x1a, plays sound 4 and enters state 3.
		Actor.spawn( ( byte )0x1a, 72, 120, 0, 0, 0 );
		gameCanvas.playSound( 4 );
		gameCanvas.stateTimer = 0;
		gameCanvas.state = 3;
	}

	void loadLevelImages() {
		int partsImg = -1;
		// Stages ending in 2 or 7 use a 112x48 offscreen scroll buffer, cleared to black, and set
		// partsImg to -1 so the parts image is dropped. Other stages pick the parts image from the
		// first ship upgrade that is set.
		switch ( gameCanvas.stage % 10 ) {
			case 2:
			case 7: 
				if ( gameCanvas.scrollImage == null )
					gameCanvas.scrollImage = Image.createImage( 112, 48 ); 

				gameCanvas.scrollGraphics = gameCanvas.scrollImage.getGraphics();
				gameCanvas.scrollGraphics.setColor( 0 );
				gameCanvas.scrollGraphics.fillRect( 0, 0, 112, 48 );
				gameCanvas.scrollOffset = 0;
				break;
			default:
				gameCanvas.scrollImage = null;
				gameCanvas.scrollGraphics = null;

				if ( gameCanvas.shipUpgrades[ 0 ] )
					partsImg = 0;
				else if ( gameCanvas.shipUpgrades[ 1 ] )
					partsImg = 1;
				else if ( gameCanvas.shipUpgrades[ 2 ] )
					partsImg = 2;
				else
					partsImg = 3;
		}


		// Each image is reloaded only when its index changes. The old reference is dropped and
		// System.gc is called before the new image is created. On IOException the index is left
		// unchanged, so the load is tried again on the next call.
		try {
			if ( partsImg != gameCanvas.partsImageIndex ) {
				gameCanvas.images[ 1 ] = null;
				System.gc();

				if ( partsImg != -1 )
					gameCanvas.images[ 1 ] = Image.createImage( "/p" + partsImg + ".png" );

				gameCanvas.partsImageIndex = partsImg;
			}

			// A background index of -1 leaves bgImage null.
			byte bgImg = gameCanvas.stageTable[ gameCanvas.stage ][ 1 ];
			if ( gameCanvas.bgImageIndex != bgImg ) {
				gameCanvas.bgImage = null;
				System.gc();

				if ( bgImg != -1 )
					gameCanvas.bgImage = Image.createImage( "/b" + bgImg + ".png" );

				gameCanvas.bgImageIndex = bgImg;
			}

			// The enemy image is always loaded for a new index; -1 is not treated specially here.
			byte enemyImg = gameCanvas.stageTable[ gameCanvas.stage ][ 0 ];
			if ( gameCanvas.enemyImageIndex != enemyImg ) {
				if ( gameCanvas.enemyImage != null ) {
					gameCanvas.enemyImage = null;
					System.gc();
				}

				gameCanvas.enemyImage = Image.createImage( "/e" + enemyImg + ".png" );
				gameCanvas.enemyImageIndex = enemyImg;
			}
		} catch ( IOException ioe ) { }
	}

	/**
	 * Sets up a bonus stage: resets objects and the player, chooses bonus data, reloads stage
	 * chunks if needed and enters state 0xd. It does not touch the enemy or bonus chunk sets that
	 * setupLevel caches.
	 */
	void nextLevel() {

		gameCanvas.message = null;
		gameCanvas.levelPhase = 1;
		Actor.resetAll( true );
		gameCanvas.clearObjects();

		gameCanvas.resetPlayer();

		gameCanvas.bonusStageIndex = 0;
		// Only the listed stages (7, then every fifth stage up to 0x39) raise bonusStageIndex to
		// 1; all others leave it at 0.
		switch ( gameCanvas.stage ) {
			case 7:
			case 0xc:
			case 0x11:
			case 0x16:
			case 0x1b:
			case 0x20:
			case 0x25:
			case 0x2a:
			case 0x2f:
			case 0x34:
			case 0x39:
				++gameCanvas.bonusStageIndex;
			default:
				break;
		}

		// Same caching as setupLevel, but here only -1 marks an empty slot.
		if ( gameCanvas.loadedStageChunks !=  gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ) {
			for ( int i = 0; i < gameCanvas.stageChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ].length; ++i )
				if ( gameCanvas.stageChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ][ i ] != -1 )
					gameCanvas.chunkData[ i ] = readShortChunk( gameCanvas.stageChunkTable[ gameCanvas.stageTable[ gameCanvas.stage ][ 9 ] ][ i ] );
				else
					gameCanvas.chunkData[ i ] = new short[ 0 ];

			gameCanvas.loadedStageChunks = gameCanvas.stageTable[ gameCanvas.stage ][ 9 ];
		}

		// With bonusStageIndex 0 or 1, this picks chunk 0x2b or 0x2c as raw signed bytes.
		gameCanvas.bonusData = extractChunk( 0x2b + ( gameCanvas.bonusStageIndex % 8 ) );
		loadLevelImages();

		gameCanvas.enemyCount = 0;
		gameCanvas.enemyTotal = 0;
		gameCanvas.bonusHits = 0;
		gameCanvas.bonusTimer = 0;
		gameCanvas.bonusWave = 0;
		gameCanvas.bonusSpawned = 0;
		gameCanvas.stageSpeed = 2;

		gameCanvas.bonusTarget = -1;
		Actor.spawn( ( byte )0x1f, 48, 120, 0, 0, 0 );
		gameCanvas.playSound( 1 );
		gameCanvas.state = 0xd;
		gameCanvas.stateTimer = 0;
		gameCanvas.bonusResult = 0;
	}
}
