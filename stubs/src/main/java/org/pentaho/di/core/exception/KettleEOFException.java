// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.exception;

public class KettleEOFException extends KettleFileException {

  private static final long serialVersionUID = 1L;

  public KettleEOFException( String message ) {
    super( message );
  }

  public KettleEOFException( Throwable cause ) {
    super( cause );
  }

  public KettleEOFException( String message, Throwable cause ) {
    super( message, cause );
  }
}
