/*
 * Runs the game on one thread. run loads the record and game data through the MIDlet, then each
 * frame calls step to advance the menu, a stage or a bonus stage, and showProgress to draw into
 * screenBuffer. It then sleeps out the rest of mainMsec times drawEvery milliseconds. Key events
 * only set flags, selection or the info page, and step and the actors read these on the next
 * frame. state picks the mode: 0 the menu, 3 a stage, 0xd a bonus stage; paint draws the actors of
 * Actor.pools over the copied buffer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas 
extends Canvas 
implements Runnable, CommandListener 
{ 	

	static String[] soundList = new String[ 0x1b ];

	gaplus midlet;
	Thread thread;
	SoundPlayer sound;
	InfoText infoText;
	Random random = new Random();
	Command menuCommand = new Command( "Menu", Command.BACK, 1 );
	Command exitCommand = new Command( "Exit", Command.EXIT, 2 );
	/**
	 * ready holds keys off and keeps the loading bar on screen until set; paused skips step and
	 * drawing but keeps the loop running; destroyed ends it.
	 */
	boolean destroyed, ready, paused;
	int progress, mainMsec, drawEvery, selection, state, stateTimer, savedSetting, score, ships;
	int screenWidth, screenHeight, fieldX, fieldY, partsImageIndex, bgImageIndex = -1, enemyImageIndex = -1, scrollOffset;
	/**
	 * stars holds three ints a star (colour, y, then x in the field); screenBuffer holds one ARGB
	 * int a pixel, row after row.
	 */
	int[] screenBuffer, stars;
	/**
	 * Index 0 is left held, 1 right held, and 2 a fire press not yet consumed.
	 */
	boolean[] flags;
	Image[] images = new Image[ 0xb ];
	Image splash, bgImage, enemyImage, scrollImage;
	Graphics scrollGraphics;
	String message;
	Particle[] particles;
	Actor[] reservedActors, actors;

	byte[][][][] formationData;
	byte[][][] patternData;
	byte[][] shipTable, moveTable, stageChunkTable, enemyChunkTable, bonusChunkTable, attackTable, levelParamTable, stageTable;
	byte[] scoreIndex, hitPoints, enemyKinds, pathOrder, spawnOrder, hitSizes, entryOrder, bonusData;
	short[][][][] pathData;
	short[][][] waveData;
	short[][] timingTable, spawnDelayTable, fireDelayTable, attackDelayTable, bonusTable, chunkData = new short[ 0x1d ][];
	short[] offsetTableX, offsetTableY;
	int[][] paletteData;
	int[] scoreValues;

	int stage, levelPhase, loadedStageChunks = -1, loadedEnemyChunks = -1, loadedBonusChunks = -1, posX, posY, stageCounter;
	int attackValue, spawnDelay, fireDelay, attackDelay, bonusLevel, stageSpeed, killCount, shotCount, hitCount, bonusCount;
	int waveIndex, waveTimer, enemyState, playerState, stageState, enemyCount, enemyTotal, bulletCount, bonusState;
	int captureState, captureTimer, beamTimer, capturedIndex, beamIndex, bossIndex, lastHitIndex, rescueIndex, startDelay;
	int bonusStageIndex, bonusHits, bonusTimer, bonusWave, bonusSpawned, bonusTarget, bonusResult;
	boolean cleared, captured, dual, bossDead, warping, stageOver, dualFighter, beamActive, started;
	boolean[] shipUpgrades = new boolean[ 3 ];

	GameCanvas( gaplus midlet ) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// the 0x90 by 0x90 field, centred on the screen
		fieldX = ( screenWidth - 0x90 ) / 2;
		fieldY = ( screenHeight - 0x90 ) / 2;
		// TextRenderer gets this same array, so text it draws lands in the frame being built.
		screenBuffer = new int[ screenWidth * screenHeight ];
		TextRenderer.setScreen( screenBuffer, screenWidth, screenHeight );
		setCommandListener( this );
	}

	/**
	 * synchronized, and a thread is started only when none exists, so showing the canvas again
	 * after a hide resumes the one loop instead of starting a second.
	 */
	protected synchronized void showNotify() {
		paused = false;
		if ( thread == null )
			( thread = new Thread( this ) ).start();
	}

	/**
	 * Only marks the loop paused; the thread keeps waking each frame, and the current sound is
	 * stopped.
	 */
	protected void hideNotify() {
		paused = true;
		if ( sound != null )
			sound.stop();
	}

	public void run() {
		midlet.loadRecord();
		midlet.initGame();
		while ( !destroyed ) {
			// The deadline is taken before the work, so a frame lasts mainMsec * drawEvery however
			// long step and drawing take; when late, the sleep is still at least 1 ms.
			long time = System.currentTimeMillis() + mainMsec * drawEvery;
			if ( !paused ) {
				step();
				showProgress();
			}

			try {
				Thread.sleep( Math.max( 1, time - System.currentTimeMillis() ) );
			} catch ( InterruptedException e ) { }
		}
	}

	/**
	 * Exit ends the MIDlet; any other command, such as Menu, goes back to the menu.
	 */
	public void commandAction( Command c, Displayable d ) {
		if ( c == exitCommand ) {
			midlet.destroyApp( true );
			midlet.notifyDestroyed();
		} else
			resetMenu();
	}

	protected void keyPressed( int key ) {
		key( getGameAction( key ), true );
	}

	protected void keyReleased( int key ) {
		key( getGameAction( key ), false );
	}

	void key( int action, boolean down ) {
		if ( !ready )
			return;

		// The info screen takes every press. UP adds 3 and DOWN adds 1, masked to four items, so
		// UP from 0 wraps to 3. Fire is set on press and a release leaves it set until it is
		// consumed.
		if ( down && infoText != null )
			infoText.key( action );
		else if ( down && state == 0 && ( action == UP || action == DOWN ) )
			selection = ( selection + ( ( action == UP ) ? 3 : 1 ) ) & 3;
		else if ( action == FIRE )
			flags[ 2 ] |= down;
		else if ( action == LEFT || action == RIGHT )
			flags[ ( action == LEFT ) ? 0 : 1 ] = down;
	}

	void resetMenu() {
		state = 0;
		stateTimer = 0;
		infoText = null;
		message = null;
		flags[ 2 ] = false;
	}

	void clearObjects() {
		// Frees every particle for burst to reuse.
		for ( int i = particles.length - 1; i >= 0; --i )
			particles[ i ].life = 0;
	}

	void resetPlayer() {
		flags[ 0 ] = flags[ 1 ] = flags[ 2 ] = false;
		// 0x48 pixels times 256 is the middle of the 0x90-pixel field; every enemy shot is ended
		// too.
		reservedActors[ 0 ].x = 0x4800;
		for ( int i = Actor.mediumPool.length - 1; i >= 0; --i )
			Actor.mediumPool[ i ].active = false;
	}

	void playSound( int i ) {
		sound.play( i );
	}

	/** The first active actor of pool, from a random one on, in mode (any mode when negative). */
	Actor pick( Actor[] pool, int mode ) {
		// j is a random start from 0 to 255. As i runs from the length down to 1, (i + j) % length
		// visits each index once, so null means no active actor matches.
		for ( int i = pool.length, j = random.nextInt() & 0xff; i > 0; --i ) {
			Actor a = pool[ ( i + j ) % pool.length ];
			if ( a.active && ( mode < 0 || a.mode == mode ) )
				return a;
		}
		return null;
	}

	/** A player's shot hit e: in a bonus stage it counts, else it takes a hit point. */
	void hit( Actor e ) {
		++hitCount;
		// In a bonus stage each hit removes the target without using hp. Elsewhere an enemy with
		// hp 2 takes two hits, and only the last adds scoreValues[scoreIndex[type]]. hitCount
		// counts every hit either way.
		if ( state == 0xd )
			++bonusHits;
		else if ( --e.hp > 0 )
			return;
		else {
			++killCount;
			score += scoreValues[ scoreIndex[ e.type ] ];
		}
		e.active = false;
		burst( e );
		playSound( 5 );
	}

	void lose( Actor ship ) {
		burst( ship );
		playSound( 7 );
		// With ships left, the ship stays active and is recentred. On the last one, stateTimer
		// restarts, so step returns to the menu 0x28 frames later.
		if ( --ships > 0 )
			resetPlayer();
		else {
			ship.active = false;
			stageOver = true;
			stateTimer = 0;
			message = midlet.strings[ 6 ];
		}
	}

	void burst( Actor a ) {
		// Up to eight free particles (life 0 or less) take the actor's position. nextInt() % 0x300
		// keeps the sign, so each speed lies from -0x2ff to 0x2ff.
		for ( int i = particles.length - 1, n = 8; i >= 0 && n > 0; --i ) {
			Particle p = particles[ i ];
			if ( p.life <= 0 ) {
				p.x = a.x;
				p.y = a.y;
				p.dx = random.nextInt() % 0x300;
				p.dy = random.nextInt() % 0x300;
				p.life = 0xc;
				--n;
			}
		}
	}

	void nextStage() {
		// Wraps to 0 after the last stageTable row. With ten rows, stages 2 and 7 (index mod 5 is
		// 2) go through nextLevel, and the rest through setupLevel.
		stage = ( stage + 1 ) % stageTable.length;
		if ( stage % 5 == 2 )
			midlet.nextLevel();
		else
			midlet.setupLevel();
	}

	void step() {
		++stateTimer;
		// Moves each star's y down by stageSpeed, wrapping within the field; this also runs on the
		// menu.
		for ( int i = stars.length - 3; i >= 0; i -= 3 )
			stars[ i + 1 ] = ( stars[ i + 1 ] + stageSpeed ) % 0x90;

		if ( state == 0 ) {
			if ( flags[ 2 ] && infoText == null ) {
				flags[ 2 ] = false;
				// Items are 0 new game with three ships, 1 sound switch, 2 info, and 3 exit.
				if ( selection == 0 ) {
					stage = 0;
					score = 0;
					ships = 3;
					midlet.setupLevel();
				} else if ( selection == 1 ) {
					// Flips between 0 and 1, which also picks menu string 4 or 5, and is saved at
					// once.
					midlet.saveData[ 0 ] ^= 1;
					if ( midlet.saveData[ 0 ] != 0 )
						sound.enable();
					else
						sound.disable();
					midlet.saveRecord();
				} else if ( selection == 2 )
					// the name of the Java platform the game runs on, shown above the pages
					midlet.showInfo( System.getProperty( "microedition.platform" ) );
				else
					commandAction( exitCommand, this );
			}
			return;
		}

		Actor[][] pools = Actor.pools();
		// Pools are updated last to first. Bonus targets and enemies move before the shots test
		// for hits against them, and the ship moves last.
		for ( int i = pools.length - 1; i >= 0; --i )
			for ( int j = pools[ i ].length - 1; j >= 0; --j )
				if ( pools[ i ][ j ].active )
					pools[ i ][ j ].update();

		for ( int i = particles.length - 1; i >= 0; --i ) {
			Particle p = particles[ i ];
			// Free particles keep falling below 0; burst treats 0 or less as free.
			--p.life;
			p.x += p.dx;
			p.y += p.dy;
		}

		if ( state == 3 ) {
			Actor ship = reservedActors[ 0 ];
			short[] list = chunkData[ 0 ];
			// Three values an enemy: kind, formation slot, path. So 18 values give six enemies.
			enemyTotal = list.length / 3;
			if ( !started ) {
				// Until startDelay frames pass, only the stage number shows and nothing spawns.
				started = stateTimer > startDelay;
				return;
			}

			if ( ++waveTimer >= spawnDelay && enemyCount < enemyTotal ) {
				waveTimer = 0;
				int k = enemyCount++ * 3;
				// The path's first entry is the spawn point. Enemies start at speed 2, and a slot
				// of 0 or more puts them in actors.
				short[] p = pathData[ list[ k + 2 ] ][ 0 ][ 0 ];
				Actor.spawn( ( byte )list[ k ], p[ 0 ], p[ 1 ], list[ k + 2 ], 2, list[ k + 1 ] );
			}

			// pick runs every frame, but the dive happens only on each attackDelay-th frame. It
			// sends a random enemy already in formation toward the ship at speed attackValue.
			Actor a = pick( actors, 2 );
			if ( ++stageCounter % attackDelay == 0 && a != null ) {
				a.mode = 3;
				a.speed = attackValue;
				a.angle = midlet.angleOf( ship.x - a.x, ship.y - a.y );
			}

			a = pick( actors, -1 );
			// On each fireDelay-th frame, a random active enemy fires a type 0x11 shot at speed 3
			// toward the ship.
			if ( stageCounter % fireDelay == 0 && a != null && ship.active ) {
				Actor.spawn( ( byte )0x11, a.x >> 8, a.y >> 8, midlet.angleOf( ship.x - a.x, ship.y - a.y ), 3, 0 );
				++bulletCount;
			}

			// a is null only when no enemy is active. Once all enemyTotal have spawned and none is
			// left, the stage counts as cleared and stateTimer restarts for the 0x28-frame pause.
			if ( a == null && enemyCount == enemyTotal && !cleared ) {
				cleared = true;
				stateTimer = 0;
			}

			if ( stateTimer > 0x28 && cleared && !stageOver )
				nextStage();
			else if ( stateTimer > 0x28 && stageOver )
				resetMenu();
		} else {
			// Bonus stage: the background scrolls inside a 0x70 by 0x30 image, which paint places
			// at offset 0x10, 0x30 in the field.
			scrollOffset = ( scrollOffset + stageSpeed ) % 0x30;
			scrollGraphics.setColor( 0 );
			scrollGraphics.fillRect( 0, 0, 0x70, 0x30 );
			scrollGraphics.drawImage( bgImage, 0, scrollOffset, Graphics.TOP | Graphics.LEFT );
			// bonusData has three values a wave: kind, path, target count.
			int k = bonusWave * 3;
			if ( bonusState != 0 ) {
				if ( stateTimer > 0x3c )
					nextStage();
			} else if ( k < bonusData.length ) {
				// One target spawns every 8 frames. After a wave's last target bonusTimer starts
				// at -0x28, so the next wave waits 0x30 frames.
				if ( ++bonusTimer >= 8 ) {
					bonusTimer = 0;
					short[] p = pathData[ bonusData[ k + 1 ] ][ 0 ][ 0 ];
					Actor.spawn( bonusData[ k ], p[ 0 ], p[ 1 ], bonusData[ k + 1 ], 2, -1 );
					if ( ++bonusSpawned == bonusData[ k + 2 ] ) {
						bonusSpawned = 0;
						++bonusWave;
						bonusTimer = -0x28;
					}
				}
			} else if ( pick( Actor.largePool, -1 ) == null ) {
				// Reached with every wave spawned and no target left in largePool. For example, 3
				// hits at 100 points each add 300 to score, and nextStage follows 0x3c frames
				// later.
				bonusResult = bonusHits * bonusTable[ bonusLevel ][ 0 ];
				score += bonusResult;
				bonusState = 1;
				stateTimer = 0;
				message = midlet.strings[ 7 ] + " " + bonusHits + " " + midlet.strings[ 8 ] + " " + bonusResult;
				playSound( 9 );
			}
		}
	}

	/** Draws the frame into screenBuffer, then has paint show it. */
	void showProgress() {
		int w = screenWidth, ox = fieldX, oy = fieldY;
		// Opaque black clears the whole frame each time.
		for ( int i = screenBuffer.length - 1; i >= 0; --i )
			screenBuffer[ i ] = 0xff000000;

		if ( !ready ) {
			TextRenderer.draw( midlet.strings[ 9 ], -1, screenHeight / 2 - 0x10, TextRenderer.textColor );
			// The bar is progress percent of the width and 4 rows tall; at 50 on a 240-pixel
			// screen it fills columns 0 to 119.
			for ( int i = progress * w / 100 - 1; i >= 0; --i )
				for ( int j = 3; j >= 0; --j )
					screenBuffer[ ( screenHeight / 2 + j ) * w + i ] = TextRenderer.highlightColor;
		} else if ( infoText != null )
			infoText.draw();
		else if ( state == 0 )
			for ( int i = 0; i < 4; ++i )
				TextRenderer.draw( midlet.strings[ ( i == 1 ) ? 4 + midlet.saveData[ 0 ] : i ], -1, 0x30 + i * 0x10, ( i == selection ) ? TextRenderer.selectedColor : TextRenderer.textColor );
		else {
			for ( int i = stars.length - 3; i >= 0; i -= 3 )
				screenBuffer[ ( oy + stars[ i + 1 ] ) * w + ox + stars[ i + 2 ] ] = stars[ i ];
			for ( int i = particles.length - 1; i >= 0; --i ) {
				// Particles can fly out of the field, so only those on the screen are plotted.
				int x = ox + ( particles[ i ].x >> 8 ), y = oy + ( particles[ i ].y >> 8 );
				if ( particles[ i ].life > 0 && x >= 0 && x < w && y >= 0 && y < screenHeight )
					screenBuffer[ y * w + x ] = TextRenderer.highlightColor;
			}
			TextRenderer.draw( "" + score, 0, screenHeight - 0xa, TextRenderer.highlightColor );
			TextRenderer.draw( "" + ships, w - 0xa, screenHeight - 0xa, TextRenderer.highlightColor );
			if ( state == 3 && !started )
				TextRenderer.draw( midlet.strings[ 1 ] + " " + ( stage + 1 ), -1, screenHeight / 2, TextRenderer.titleColor );
			if ( message != null )
				TextRenderer.draw( message, -1, screenHeight / 2, TextRenderer.titleColor );
		}
		// serviceRepaints returns only once paint has run, so this frame is shown before the
		// thread goes on to the next step.
		repaint();
		serviceRepaints();
	}

	protected void paint( Graphics g ) {
		// The buffer is copied without alpha. The splash, the scrolling background and the actors
		// are then drawn over it with Graphics and are never part of screenBuffer.
		g.drawRGB( screenBuffer, 0, screenWidth, 0, 0, screenWidth, screenHeight, false );
		if ( splash != null )
			g.drawImage( splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
		if ( state == 3 || state == 0xd ) {
			if ( scrollImage != null )
				g.drawImage( scrollImage, fieldX + 0x10, fieldY + 0x30, Graphics.TOP | Graphics.LEFT );

			Actor[][] pools = Actor.pools();
			for ( int i = pools.length - 1; i >= 0; --i )
				for ( int j = pools[ i ].length - 1; j >= 0; --j )
					if ( pools[ i ][ j ].active )
						pools[ i ][ j ].draw( g, fieldX, fieldY );
		}
	}
}
