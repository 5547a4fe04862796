// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.exception;

public class KettlePluginException extends KettleException {

  private static final long serialVersionUID = 1L;

  public KettlePluginException( String message ) {
    super( message );
  }

  public KettlePluginException( Throwable cause ) {
    super( cause );
  }

  public KettlePluginException( String message, Throwable cause ) {
    super( message, cause );
  }
}
