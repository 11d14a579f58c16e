/** The info pages: 0 how to play, 1 the keys, 2 about. A line that starts with %C% is centred. */
final class InfoPages {

	static int textColor, top;
	static String[][] pages = new String[ 3 ][];

	static void setScreen( int[] screen, int w, int h ) {
		// Only the height is used: pages start a quarter of the way down.
		top = h / 4;
	}

	static void draw( int page ) {
		for ( int i = 0; i < pages[ page ].length; ++i ) {
			String line = pages[ page ][ i ];
			boolean centred = line.startsWith( "%C%" );
			// Lines are 0xc apart; x -1 asks TextRenderer to centre the line.
			TextRenderer.draw( centred ? line.substring( 3 ) : line, centred ? -1 : 4, top + i * 0xc, textColor );
		}
	}
}
