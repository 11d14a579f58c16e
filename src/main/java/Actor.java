import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving object of a stage, in field pixels times 256. Types below 0x10 are enemies (kind
 * indexes hitSizes, hitPoints and scoreIndex), 0x10 the ship's shot, 0x11 an enemy's shot, 0x1a
 * and up the ship. Enemies follow a path, then fly to their formation slot (mode 1), stay there
 * (mode 2) or dive (mode 3); a bonus stage's targets (slot -1) fly their path through.
 */
final class Actor {

	static Actor[] smallPool, mediumPool, largePool;

	boolean active;
	int type, x, y, angle, speed, path, slot, seg, timer, hp, mode;

	/**
	 * This order is relied on: resetAll skips index 0 unless all is set, and a ship's shot tests
	 * only indexes 3 and 4.
	 */
	static Actor[][] pools() {
		return new Actor[][] { gaplus.gameCanvas.reservedActors, smallPool, mediumPool, gaplus.gameCanvas.actors, largePool };
	}

	static void spawn( byte type, int x, int y, int angleOrPath, int speed, int slot ) {
		GameCanvas gc = gaplus.gameCanvas;
		// Each group has its own pool: the ship's types, its shots, enemy shots, bonus targets
		// (slot below 0) and formation enemies. When the pool is full the spawn is dropped.
		Actor[] pool = ( type >= 0x1a ) ? gc.reservedActors : ( type == 0x10 ) ? smallPool : ( type == 0x11 ) ? mediumPool : ( slot < 0 ) ? largePool : gc.actors;
		for ( int i = 0; i < pool.length; ++i ) {
			Actor a = pool[ i ];
			if ( !a.active ) {
				a.active = true;
				a.type = type;
				a.x = x << 8;
				a.y = y << 8;
				// One argument serves as both: enemies read path and shots fly at angle. Enemies
				// start on segment 0, the start point, so their first update moves on to segment
				// 1.
				a.angle = a.path = angleOrPath;
				a.speed = speed;
				a.slot = slot;
				a.seg = 0;
				a.timer = 0;
				// Mode 5 matches none of the enemy branches, so shots fly straight.
				a.mode = ( type < 0x10 ) ? 0 : 5;
				a.hp = ( type < 0x10 ) ? gc.hitPoints[ type ] : 1;
				return;
			}
		}
	}

	/** Ends every actor, the ship's reserved ones too when all is set. */
	static void resetAll( boolean all ) {
		Actor[][] pools = pools();
		for ( int i = all ? 0 : 1; i < pools.length; ++i )
			for ( int j = pools[ i ].length - 1; j >= 0; --j )
				pools[ i ][ j ].active = false;
	}

	boolean near( Actor o, int r ) {
		return active && o.active && Math.abs( o.x - x ) < r << 8 && Math.abs( o.y - y ) < r << 8;
	}

	void update() {
		GameCanvas gc = gaplus.gameCanvas;
		if ( type >= 0x1a ) {
			// The ship stays within pixels 8 to 0x88 and moves 3 pixels a frame.
			x = Math.max( 0x800, Math.min( 0x8800, x + ( gc.flags[ 1 ] ? 0x300 : 0 ) - ( gc.flags[ 0 ] ? 0x300 : 0 ) ) );
			if ( gc.flags[ 2 ] ) {
				gc.flags[ 2 ] = false;
				spawn( ( byte )0x10, x >> 8, ( y >> 8 ) - 8, 0x5a, 6, 0 );
				++gc.shotCount;
				gc.playSound( 0 );
			}
			return;
		}

		// A leg of n frames runs n + 1 updates. Past its last leg a target without a slot keeps
		// its angle until it leaves the field.
		if ( mode == 0 && --timer < 0 ) {
			short[][] p = gc.pathData[ path ][ 0 ];
			if ( ++seg < p.length ) {
				angle = p[ seg ][ 0 ];
				timer = p[ seg ][ 1 ];
			} else if ( slot >= 0 )
				mode = 1;
		}

		if ( mode == 1 || mode == 2 ) {
			byte[] f = gc.formationData[ 0 ][ 0 ][ slot ];
			int dx = ( ( 0x48 + f[ 0 ] ) << 8 ) - x, dy = ( f[ 1 ] << 8 ) - y;
			// Within one frame's travel, as a summed distance, it snaps into the slot instead of
			// overshooting.
			if ( Math.abs( dx ) + Math.abs( dy ) <= speed << 8 ) {
				x += dx;
				y += dy;
				mode = 2;
				return;
			}
			angle = gc.midlet.angleOf( dx, dy );
		}

		x += gc.midlet.xOffsets[ angle ] * speed;
		y += gc.midlet.yOffsets[ angle ] * speed;
		// Beyond 16 pixels outside the field a diver re-enters just above the top and returns to
		// its slot; anything else ends.
		if ( x < -0x1000 || x > 0xa000 || y < -0x1000 || y > 0xa000 ) {
			if ( mode == 3 ) {
				y = -0x800;
				mode = 1;
			} else
				active = false;
		}

		Actor[][] pools = pools();
		for ( int i = 3; type == 0x10 && i < 5; ++i )
			for ( int j = pools[ i ].length - 1; j >= 0; --j )
				if ( near( pools[ i ][ j ], gc.hitSizes[ pools[ i ][ j ].type ] ) ) {
					active = false;
					gc.hit( pools[ i ][ j ] );
					return;
				}

		// Enemies and their shots end on touching the ship, but only in state 3.
		if ( type != 0x10 && gc.state == 3 && near( gc.reservedActors[ 0 ], 6 ) ) {
			active = false;
			gc.lose( gc.reservedActors[ 0 ] );
		}
	}

	/** Enemies are cut from the stage's enemy image, the rest from the parts image. */
	void draw( Graphics g, int ox, int oy ) {
		GameCanvas gc = gaplus.gameCanvas;
		Image image = ( type < 0x10 ) ? gc.enemyImage : gc.images[ ( gc.images[ 1 ] != null ) ? 1 : 0 ];
		int size = ( type == 0x10 || type == 0x11 ) ? 4 : 0x10;
		// Shots 0x10 and 0x11 use 4-pixel frames at x 0x10 and 0x14; enemies use 16-pixel frames
		// at type times 0x10.
		int frame = ( type < 0x10 ) ? type * 0x10 : ( type > 0x11 ) ? 0 : ( type - 0xc ) * 4;
		g.drawRegion( image, frame, 0, size, size, 0, ox + ( x >> 8 ) - size / 2, oy + ( y >> 8 ) - size / 2, Graphics.TOP | Graphics.LEFT );
	}
}
