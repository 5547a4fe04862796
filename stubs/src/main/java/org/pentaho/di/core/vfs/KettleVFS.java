// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.variables.VariableSpace;

/**
 * Opens local files, named by a path or by a file: URL. Other schemes are refused.
 */
public class KettleVFS {

  private KettleVFS() {
  }

  public static InputStream getInputStream( String vfsFilename, VariableSpace space ) throws KettleFileException {
    String name = space != null ? space.environmentSubstitute( vfsFilename ) : vfsFilename;
    Path path = toPath( name );
    try {
      return Files.newInputStream( path );
    } catch ( IOException e ) {
      throw new KettleFileException( "Unable to open file '" + name + "'", e );
    }
  }

  /**
   * @return the name as a local path when it is one (a file: URL becomes its path), else unchanged
   */
  public static String getFriendlyURI( String filename ) {
    if ( filename == null ) {
      return null;
    }
    try {
      return toPath( filename ).toString();
    } catch ( KettleFileException e ) {
      return filename;
    }
  }

  private static Path toPath( String name ) throws KettleFileException {
    if ( name == null || name.trim().isEmpty() ) {
      throw new KettleFileException( "No file name given" );
    }
    String scheme = scheme( name );
    if ( scheme == null ) {
      return Paths.get( name );
    }
    if ( !scheme.equalsIgnoreCase( "file" ) ) {
      throw new KettleFileException( "Unsupported file system '" + scheme + "' in '" + name + "'" );
    }
    try {
      return Paths.get( URI.create( name.replace( " ", "%20" ) ) );
    } catch ( IllegalArgumentException e ) {
      throw new KettleFileException( "Invalid file URL '" + name + "'", e );
    }
  }

  /**
   * A scheme has at least two letters before the colon, so "C:\\dir" stays a path.
   */
  private static String scheme( String name ) {
    int colon = name.indexOf( ':' );
    if ( colon < 2 ) {
      return null;
    }
    String scheme = name.substring( 0, colon );
    return scheme.matches( "[A-Za-z][A-Za-z0-9+.-]*" ) ? scheme : null;
  }
}
