import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes gd.dat, the readable source of the game's data: chunks 0 to 50, then chunk 51 with the
 * level tables in the order gaplus.loadLevelTables reads them. The build runs it.
 */
public class GameData {

	static ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	static DataOutputStream out = new DataOutputStream( bytes );

	public static void main( String[] args ) throws IOException {
		// Chunks 0 to 0x33; any left null is written with length 0 and no bytes.
		byte[][] chunks = new byte[ 0x34 ][];
		// stage enemies, three bytes each: kind, formation slot, path
		chunks[ 0 ] = new byte[] { 0, 0, 0, 0, 1, 0, 0, 2, 1, 0, 3, 1, 1, 4, 0, 1, 7, 1 };
		// Eight enemies of three bytes each, one for each of formation slots 0 to 7.
		chunks[ 1 ] = new byte[] { 2, 0, 0, 1, 1, 0, 1, 2, 1, 2, 3, 1, 0, 4, 0, 0, 5, 0, 0, 6, 1, 0, 7, 1 };
		// bonus stages, three bytes a wave: kind, path, targets
		chunks[ 0x2b ] = new byte[] { 0, 2, 4, 1, 3, 4 };
		// A wave's kind is an enemy kind and its path must index one of pathData's four paths.
		chunks[ 0x2c ] = new byte[] { 1, 3, 5, 2, 2, 5 };

		// formationData [1][1][8][2]: slot x from the field's centre, slot y
		out.writeShort( 1 );
		// Dimensions 1, 8, 2, then eight slots as x, y pairs. x is added to the centre 0x48, so
		// -0x24 puts slot 0 at pixel 0x24.
		out.write( new byte[] { 1, 8, 2, -0x24, 0x14, -0xc, 0x14, 0xc, 0x14, 0x24, 0x14, -0x24, 0x24, -0xc, 0x24, 0xc, 0x24, 0x24, 0x24 } );
		// patternData, empty
		out.write( new byte[ 4 ] );
		// shipTable, moveTable, stageChunkTable, enemyChunkTable, bonusChunkTable, attackTable,
		// levelParamTable, stageTable
		table( 1, new int[ 0 ][] );
		table( 1, new int[ 0 ][] );
		table( 1, new int[][] { { 0 }, { 1 } } );
		table( 1, new int[][] { { -1 } } );
		table( 1, new int[][] { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 } } );
		table( 1, new int[][] { { 2 }, { 3 } } );
		table( 1, new int[][] { { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 0 } } );
		// stageTable: enemy image, background image, 3 unused, levelParamTable row, speed, 2
		// unused, stage chunk set, enemy chunk set. Stages 2 and 7 are bonus stages.
		int[][] stages = new int[ 10 ][];
		for ( int i = 0; i < stages.length; ++i )
			stages[ i ] = new int[] { i & 1, ( i % 5 == 2 ) ? 0 : -1, 0, 0, 0, ( i > 4 ) ? 1 : 0, 1, 0, 0, i & 1, 0 };
		table( 1, stages );
		// scoreIndex, hitPoints, enemyKinds, pathOrder, spawnOrder, hitSizes, entryOrder
		list( 1, new int[] { 0, 1, 2 } );
		list( 1, new int[] { 1, 1, 2 } );
		list( 1, new int[ 0 ] );
		list( 1, new int[ 0 ] );
		list( 1, new int[ 0 ] );
		list( 1, new int[] { 7, 7, 8 } );
		list( 1, new int[ 0 ] );
		// pathData [4][1][3][2]: a start point, then two legs of angle and frames
		out.writeShort( 4 );
		// Dimensions 1, 3, 2, so every path has exactly three points.
		out.write( new byte[] { 1, 3, 2 } );
		// Path 0 starts at 0x28, -8. It goes at angle 0x10e (270, downward) for 0x1e frames, then
		// at angle 0 for 0xf frames.
		int[] paths = { 0x28, -8, 0x10e, 0x1e, 0, 0xf, 0x68, -8, 0x10e, 0x1e, 0xb4, 0xf,
			-8, 0x1e, 0, 0x28, 0x13b, 0x64, 0x98, 0x1e, 0xb4, 0x28, 0xe1, 0x64 };
		for ( int i = 0; i < paths.length; ++i )
			out.writeShort( paths[ i ] );
		// waveData, empty
		out.write( new byte[ 4 ] );
		// timingTable, spawnDelayTable, fireDelayTable, attackDelayTable, bonusTable (points a hit)
		table( 2, new int[ 0 ][] );
		table( 2, new int[][] { { 0x14 }, { 0xf } } );
		table( 2, new int[][] { { 0x28 }, { 0x1e } } );
		table( 2, new int[][] { { 0x3c }, { 0x2d } } );
		table( 2, new int[][] { { 0x64 }, { 0xc8 } } );
		// paletteData, empty; scoreValues
		out.write( new byte[ 3 ] );
		list( 4, new int[] { 0x32, 0x50, 0x96 } );
		// xOffsets, yOffsets and angleThresholds, 360 each; y grows downward
		int[][] angles = new int[ 3 ][ 360 ];
		for ( int i = 0; i < 360; ++i ) {
			angles[ 0 ][ i ] = ( int )Math.round( 256 * Math.cos( Math.toRadians( i ) ) );
			// Negated so that angle 90 gives y -256, up the screen.
			angles[ 1 ][ i ] = ( int )Math.round( -256 * Math.sin( Math.toRadians( i ) ) );
			// Thresholds sit half a degree past each angle. At 89.5 the tangent is about 114.6,
			// giving -29335, still inside a 16-bit value.
			angles[ 2 ][ i ] = ( int )Math.round( -256 * Math.tan( Math.toRadians( i + 0.5 ) ) );
		}
		for ( int i = 0; i < 3; ++i )
			list( 2, angles[ i ] );
		// offsetTableX, offsetTableY and ten lists, empty
		out.write( new byte[ 24 ] );
		// Taken before the reset below, since the stream is reused for the header.
		chunks[ 0x33 ] = bytes.toByteArray();

		bytes.reset();
		// 0xd0 is the header size, 0x34 entries of 4 bytes. Each entry holds its chunk's start
		// relative to the entry's own end, so chunk 0 at 0xd0 is written as 0xcc.
		int offset = 0xd0;
		for ( int i = 0; i < chunks.length; ++i ) {
			int length = ( chunks[ i ] == null ) ? 0 : chunks[ i ].length;
			out.writeShort( length );
			// Only the low 16 bits are written, so every relative offset must stay below 0x10000.
			out.writeShort( offset - 4 * i - 4 );
			offset += length;
		}
		for ( int i = 0; i < chunks.length; ++i )
			if ( chunks[ i ] != null )
				out.write( chunks[ i ] );

		// args[0] must name a file inside a directory, or getParentFile gives null.
		new File( args[ 0 ] ).getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream( args[ 0 ] );
		file.write( bytes.toByteArray() );
		file.close();
	}

	/** A table of rows: 16-bit row count, 8-bit row length, then values of size bytes each. */
	static void table( int size, int[][] rows ) throws IOException {
		out.writeShort( rows.length );
		// The row length is taken from the first row, so every row must have that length.
		out.writeByte( ( rows.length == 0 ) ? 0 : rows[ 0 ].length );
		for ( int i = 0; i < rows.length; ++i )
			values( size, rows[ i ] );
	}

	/** A list: 16-bit length, then values of size bytes each. */
	static void list( int size, int[] values ) throws IOException {
		out.writeShort( values.length );
		values( size, values );
	}

	/**
	 * Size 1 keeps the low byte and 2 the low 16 bits; any other size writes 4 bytes.
	 */
	static void values( int size, int[] values ) throws IOException {
		for ( int i = 0; i < values.length; ++i )
			if ( size == 1 )
				out.writeByte( values[ i ] );
			else if ( size == 2 )
				out.writeShort( values[ i ] );
			else
				out.writeInt( values[ i ] );
	}
}
