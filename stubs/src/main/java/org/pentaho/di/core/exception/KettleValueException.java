// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.exception;

public class KettleValueException extends KettleException {

  private static final long serialVersionUID = 1L;

  public KettleValueException( String message ) {
    super( message );
  }

  public KettleValueException( Throwable cause ) {
    super( cause );
  }

  public KettleValueException( String message, Throwable cause ) {
    super( message, cause );
  }
}
