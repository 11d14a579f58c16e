import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Images by id, loaded from "/id.png" before the canvas exists. */
final class ImageLoader {

	static Image[] images;

	static void load( int[] ids, int maxId ) {
		// Every id must be at most maxId. An image that fails to load stays null, and get returns
		// that null.
		images = new Image[ maxId + 1 ];
		for ( int i = ids.length - 1; i >= 0; --i )
			try {
				images[ ids[ i ] ] = Image.createImage( "/" + ids[ i ] + ".png" );
			} catch ( IOException e ) { }
	}

	static Image get( int id ) {
		return images[ id ];
	}
}
