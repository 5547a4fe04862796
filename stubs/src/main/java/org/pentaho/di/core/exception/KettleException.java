// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.exception;

public class KettleException extends Exception {

  private static final long serialVersionUID = 1L;

  public KettleException( String message ) {
    super( message );
  }

  public KettleException( Throwable cause ) {
    super( cause );
  }

  public KettleException( String message, Throwable cause ) {
    super( message, cause );
  }
}
