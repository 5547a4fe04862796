// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error at once in a modal message box: the message, then the cause chain of the exception.
 */
public class ErrorDialog {
  public ErrorDialog( Shell parent, String title, String message, Throwable throwable ) {
    StringBuilder text = new StringBuilder( message == null ? "" : message );
    for ( Throwable cause = throwable; cause != null; cause = cause.getCause() == cause ? null : cause.getCause() ) {
      text.append( text.length() > 0 ? "\n\n" : "" ).append( cause );
    }
    MessageBox box = new MessageBox( parent, SWT.ICON_ERROR | SWT.OK );
    box.setText( title == null ? "" : title );
    box.setMessage( text.toString() );
    box.open();
  }
}
