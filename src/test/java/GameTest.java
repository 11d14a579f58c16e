/*
 * Plays through the game in MicroEmulator's Headless host: start launches the gaplus MIDlet and
 * waits for the canvas to finish loading. The tests then press keys, set fields and spawn actors,
 * and wait for the game thread to react. All tests share one running game, so NAME_ASCENDING keeps
 * them in order from a to z, each leaving the game where the next expects it. f starts a stage, g
 * clears two stages into the bonus stage, h finishes it, i loses the last ship and z exits.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Drives the MIDlet running in MicroEmulator's Headless host, one job after another. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest {

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "gaplus", "--propertiesjad", "gaplus.jad" } );
		until( () -> gaplus.gameCanvas != null && gaplus.gameCanvas.ready );
		c = gaplus.gameCanvas;
	}

	/**
	 * Polls every 0x20 ms and fails after 0x400 tries, about 33 seconds, since the game thread
	 * changes the fields in its own time.
	 */
	static void until( BooleanSupplier done ) throws InterruptedException {
		for ( int i = 0; !done.getAsBoolean(); ++i ) {
			assertTrue( "timed out", i < 0x400 );
			Thread.sleep( 0x20 );
		}
	}

	/**
	 * A press then a release; fire stays set after the release until the game consumes it.
	 */
	static void press( int action ) {
		c.keyPressed( c.getKeyCode( action ) );
		c.keyReleased( c.getKeyCode( action ) );
	}

	static void choose( int item ) throws InterruptedException {
		until( () -> c.state == 0 && c.infoText == null );
		// DOWN adds 1 modulo 4, so this loop reaches any item.
		while ( c.selection != item )
			press( Canvas.DOWN );
		press( Canvas.FIRE );
	}

	@Test
	public void a_startsOnMenuWithTablesAndCommands() throws Exception {
		assertEquals( 360, c.midlet.angleThresholds.length );
		assertEquals( 0, c.state );
		// The canvas's commands are read through the non-public getCommands, made accessible by
		// reflection.
		Method commands = Displayable.class.getDeclaredMethod( "getCommands" );
		commands.setAccessible( true );
		Vector added = ( Vector )commands.invoke( c );
		assertTrue( added.contains( c.menuCommand ) && added.contains( c.exitCommand ) );
	}

	@Test
	public void b_soundSwitchIsSavedAndReadBack() throws Exception {
		byte before = c.midlet.saveData[ 0 ];
		choose( 1 );
		// The switch is applied on the game thread, so wait for it; enabled must now be on exactly
		// when it was off before.
		until( () -> c.midlet.saveData[ 0 ] != before );
		assertEquals( before == 0, c.sound.enabled );
		// The 9 is overwritten only if loadRecord reads the stored setting back.
		c.midlet.saveData[ 0 ] = 9;
		c.midlet.loadRecord();
		assertEquals( before ^ 1, c.midlet.saveData[ 0 ] );
	}

	@Test
	public void c_pauseStopsTheLoopAndResumeRestartsIt() throws Exception {
		c.midlet.pauseApp();
		// Waits out any frame already under way before sampling the timer.
		Thread.sleep( 0x80 );
		int timer = c.stateTimer;
		Thread.sleep( 0x100 );
		assertEquals( timer, c.stateTimer );
		c.midlet.startApp();
		until( () -> c.stateTimer > timer );
	}

	@Test
	public void d_infoShowsThePagesAndReturnsToTheMenu() throws Exception {
		choose( 2 );
		// The page counts as drawn once a pixel has the info text colour.
		until( () -> c.infoText != null && hasPixel( InfoPages.textColor ) );
		assertEquals( "%C%Swarm", InfoPages.pages[ 2 ][ 0 ] );
		assertEquals( "%C%Swarm Developers", InfoPages.pages[ 2 ][ 1 ] );
		assertEquals( "%C%VERSION 1.0.0", InfoPages.pages[ 2 ][ 2 ] );
		// RIGHT turns to page 1 and LEFT back to 0. The three FIRE presses then reach page 3,
		// which equals the page count and closes the info screen.
		press( Canvas.RIGHT );
		press( Canvas.LEFT );
		assertEquals( 0, c.infoText.page );
		for ( int i = 0; i < 3; ++i )
			press( Canvas.FIRE );
		until( () -> c.infoText == null && c.state == 0 );
	}

	static boolean hasPixel( int color ) {
		for ( int i = 0; i < c.screenBuffer.length; ++i )
			if ( c.screenBuffer[ i ] == color )
				return true;
		return false;
	}

	@Test
	public void e_angleOfFollowsTheQuadrantsAndAxes() {
		gaplus m = c.midlet;
		// Angles count counterclockwise with y growing downward, so a negative y points up at 90.
		// The last case checks that large inputs still give the diagonal.
		assertEquals( 0, m.angleOf( 5, 0 ) );
		assertEquals( 45, m.angleOf( 5, -5 ) );
		assertEquals( 90, m.angleOf( 0, -5 ) );
		assertEquals( 135, m.angleOf( -5, -5 ) );
		assertEquals( 180, m.angleOf( -5, 0 ) );
		assertEquals( 225, m.angleOf( -5, 5 ) );
		assertEquals( 270, m.angleOf( 0, 5 ) );
		assertEquals( 315, m.angleOf( 5, 5 ) );
		assertEquals( 315, m.angleOf( 0x1000000, 0x1000000 ) );
	}

	@Test
	public void f_startPlaysAStageAndAShotScores() throws Exception {
		choose( 0 );
		until( () -> c.state == 3 );
		// Enough ships that enemy shots can't end the game before a kill.
		c.ships = 99;
		assertArrayEquals( c.midlet.readShortChunk( 0 ), c.chunkData[ 0 ] );
		until( () -> c.pick( c.actors, -1 ) != null );
		// moves the ship under an enemy in the formation and fires
		until( () -> {
			Actor e = c.pick( c.actors, 2 ), ship = c.reservedActors[ 0 ];
			if ( e != null ) {
				// Each poll releases both directions. It then fires when within three pixels
				// (0x300) of an enemy in formation, or else holds the key toward that enemy.
				c.keyReleased( c.getKeyCode( Canvas.LEFT ) );
				c.keyReleased( c.getKeyCode( Canvas.RIGHT ) );
				if ( Math.abs( e.x - ship.x ) < 0x300 )
					press( Canvas.FIRE );
				else
					c.keyPressed( c.getKeyCode( ( e.x < ship.x ) ? Canvas.LEFT : Canvas.RIGHT ) );
			}
			return c.score > 0;
		} );
		// Every hit here comes from a fired shot, and a shot ends when it hits, so shots are at
		// least as many as hits.
		assertTrue( c.killCount > 0 && c.shotCount >= c.hitCount );
	}

	/**
	 * Waits until every enemy has spawned, then ends them all, so step sees none active and clears
	 * the stage.
	 */
	static void clearStage() throws InterruptedException {
		until( () -> c.enemyCount == c.enemyTotal && c.enemyTotal > 0 );
		for ( int i = 0; i < c.actors.length; ++i )
			c.actors[ i ].active = false;
	}

	@Test
	public void g_clearedStagesLeadOnToTheBonusStage() throws Exception {
		clearStage();
		// Stage 1 loads chunk 1. Clearing it leads to stage 2, the bonus stage, whose waves come
		// from chunk 0x2b.
		until( () -> c.stage == 1 && c.state == 3 );
		assertArrayEquals( c.midlet.readShortChunk( 1 ), c.chunkData[ 0 ] );
		clearStage();
		until( () -> c.state == 0xd );
		assertEquals( 2, c.stage );
		assertArrayEquals( c.midlet.extractChunk( 0x2b ), c.bonusData );
	}

	@Test
	public void h_bonusStageCountsHitsAndLeadsOn() throws Exception {
		until( () -> c.pick( Actor.largePool, -1 ) != null );
		Actor target = c.pick( Actor.largePool, -1 );
		// A ship shot of speed 0 at the target's position hits it on the next update.
		Actor.spawn( ( byte )0x10, target.x >> 8, target.y >> 8, 0, 0, 0 );
		until( () -> c.bonusHits == 1 );
		int score = c.score;
		until( () -> c.bonusState == 1 );
		// With one hit, the result is exactly one table value.
		assertEquals( c.bonusTable[ c.bonusLevel ][ 0 ], c.bonusResult );
		assertEquals( score + c.bonusResult, c.score );
		assertNotNull( c.message );
		until( () -> c.stage == 3 && c.state == 3 );
	}

	@Test
	public void i_losingTheLastShipReturnsToTheMenu() throws Exception {
		c.ships = 1;
		Actor ship = c.reservedActors[ 0 ];
		until( () -> c.started );
		// An enemy shot of speed 0 on the ship hits it at once; with one ship left, that ends the
		// game.
		Actor.spawn( ( byte )0x11, ship.x >> 8, ship.y >> 8, 0, 0, 0 );
		until( () -> c.stageOver );
		assertEquals( c.midlet.strings[ 6 ], c.message );
		until( () -> c.state == 0 );
	}

	@Test
	public void z_exitEndsTheLoop() throws Exception {
		c.commandAction( c.exitCommand, c );
		// Exit has to end run's loop; join waits up to 0x1000 ms for the thread.
		c.thread.join( 0x1000 );
		assertFalse( c.thread.isAlive() );
	}
}
