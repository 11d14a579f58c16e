import javax.microedition.lcdui.Canvas;

/** The info screen: javaName above the current page; left turns back, other keys on. */
final class InfoText {

	String javaName;
	int page;

	InfoText( String javaName ) {
		this.javaName = javaName;
		// Pages 0 and 1 are strings 0xa to 0xd and 0xe to 0x11; page 2 is not set here.
		for ( int i = 0; i < 2; ++i ) {
			InfoPages.pages[ i ] = new String[ 4 ];
			System.arraycopy( gaplus.gameCanvas.midlet.strings, 0xa + i * 4, InfoPages.pages[ i ], 0, 4 );
		}
	}

	void key( int action ) {
		if ( action != Canvas.LEFT )
			++page;
		else if ( page > 0 )
			--page;
		// Left on page 0 stays there; going past the last page closes the screen.
		if ( page == InfoPages.pages.length )
			gaplus.gameCanvas.resetMenu();
	}

	void draw() {
		TextRenderer.draw( javaName, -1, 0x18, TextRenderer.titleColor );
		InfoPages.draw( page );
	}
}
