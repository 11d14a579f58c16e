import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Draws text into the int[] screen with a bitmap font of characters 0x20 to 0x5f in a row. */
final class TextRenderer {

	static int textColor, highlightColor, shadowColor, titleColor, selectedColor;
	static int[] screen, font;
	static int width, height, fontWidth, fontX, charWidth, charHeight;

	/** Sets the character size used until a font is set. */
	static void prepare( int size ) {
		charWidth = charHeight = size;
	}

	/** The font starts at x, y in image; each character is w by h. */
	static void setFont( Image image, int x, int y, int w, int h ) {
		fontWidth = image.getWidth();
		// Holds h rows of the whole image width, starting at row y. fontX marks where the glyphs
		// begin in that row.
		font = new int[ fontWidth * h ];
		image.getRGB( font, 0, fontWidth, 0, y, fontWidth, h );
		fontX = x;
		charWidth = w;
		charHeight = h;
	}

	static void setScreen( int[] s, int w, int h ) {
		screen = s;
		width = w;
		height = h;
	}

	/** The lines of /s.txt. */
	static String[] loadStrings( MIDlet midlet ) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStream is = midlet.getClass().getResourceAsStream( "/s.txt" );
			// Lines end at '\n' only, so a final line with no newline is dropped. Each byte
			// becomes one char.
			for ( int c; ( c = is.read() ) >= 0; )
				if ( c == '\n' ) {
					lines.addElement( line.toString() );
					line.setLength( 0 );
				} else
					line.append( ( char )c );
			is.close();
		} catch ( IOException e ) { }
		String[] strings = new String[ lines.size() ];
		lines.copyInto( strings );
		return strings;
	}

	/** Draws s at x, y in color over a shadow; a negative x centres it. */
	static void draw( String s, int x, int y, int color ) {
		// Upper case, because the font has only characters 0x20 to 0x5f.
		s = s.toUpperCase();
		if ( x < 0 )
			x = ( width - s.length() * charWidth ) / 2;

		// Pass k 1 draws the shadow one pixel right and down, then pass 0 draws the text over it.
		for ( int k = 1; k >= 0; --k )
			for ( int i = s.length() - 1; i >= 0; --i ) {
				int g = fontX + ( s.charAt( i ) - 0x20 ) * charWidth;
				// Spaces, and characters whose glyph would run past the font row, draw nothing.
				for ( int py = 0; s.charAt( i ) > 0x20 && g + charWidth <= fontWidth && py < charHeight; ++py )
					for ( int px = 0; px < charWidth; ++px ) {
						int sx = x + i * charWidth + px + k, sy = y + py + k;
						// Only font pixels with non-zero alpha are drawn, clipped to the screen.
						if ( font[ py * fontWidth + g + px ] >>> 0x18 != 0 && sx >= 0 && sx < width && sy >= 0 && sy < height )
							screen[ sy * width + sx ] = ( k == 0 ) ? color : shadowColor;
					}
			}
	}
}
