// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.logging;

public interface LogChannelInterface {

  void logBasic( String message );

  void logError( String message );
}
