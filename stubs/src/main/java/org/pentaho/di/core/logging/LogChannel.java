// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints each message with a time stamp and the subject it belongs to (a step name, a dialog...):
 * basic messages to standard output, errors to standard error.
 */
public class LogChannel implements LogChannelInterface {

  private final String subject;

  public LogChannel( Object subject ) {
    this.subject = String.valueOf( subject );
  }

  @Override
  public void logBasic( String message ) {
    print( System.out, message );
  }

  @Override
  public void logError( String message ) {
    print( System.err, "ERROR: " + message );
  }

  private void print( PrintStream out, String message ) {
    String time = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" ).format( new Date() );
    out.println( time + " - " + subject + " - " + message );
  }
}
