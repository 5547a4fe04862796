// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/**
 * A step image. The host renders the step's SVG; here every image is blank (filled with the
 * device's white), made once per size and device and kept until dispose().
 */
public class SwtUniversalImage {

  private final Map<String, Image> bitmaps = new HashMap<>();

  /**
   * @return the image at the asked size, owned by this object
   */
  public synchronized Image getAsBitmapForSize( Device device, int width, int height ) {
    String key = System.identityHashCode( device ) + ":" + width + "x" + height;
    Image image = bitmaps.get( key );
    if ( image == null || image.isDisposed() ) {
      image = new Image( device, Math.max( 1, width ), Math.max( 1, height ) );
      GC gc = new GC( image );
      try {
        gc.setBackground( device.getSystemColor( SWT.COLOR_WHITE ) );
        gc.fillRectangle( 0, 0, Math.max( 1, width ), Math.max( 1, height ) );
      } finally {
        gc.dispose();
      }
      bitmaps.put( key, image );
    }
    return image;
  }

  /**
   * Disposes the images this object made.
   */
  public synchronized void dispose() {
    for ( Image image : bitmaps.values() ) {
      if ( !image.isDisposed() ) {
        image.dispose();
      }
    }
    bitmaps.clear();
  }
}
