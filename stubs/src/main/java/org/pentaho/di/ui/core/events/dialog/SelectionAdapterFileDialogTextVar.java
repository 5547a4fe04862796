// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.events.dialog;

import java.io.File;
import java.util.function.UnaryOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.ui.core.widget.TextVar;

/**
 * A browse button's action: opens a folder dialog (FOLDER) or a file dialog (FILE, FILE_OR_FOLDER) at the
 * path in the text field, its variables substituted, and writes the chosen path into the field.
 */
public class SelectionAdapterFileDialogTextVar extends SelectionAdapter {
  private final LogChannelInterface log;
  private final TextVar textVar;
  private final VariableSpace variables;
  private final SelectionAdapterOptions options;

  /**
   * Seam for tests, which then need no native dialog: when set, it is given the start path
   * and answers the chosen path (null for Cancel) in place of the file or folder dialog.
   */
  public static UnaryOperator<String> chooser;

  public SelectionAdapterFileDialogTextVar( LogChannelInterface log, TextVar textVar, VariableSpace variables,
                                            SelectionAdapterOptions options ) {
    this.log = log;
    this.textVar = textVar;
    this.variables = variables;
    this.options = options;
  }

  @Override public void widgetSelected( SelectionEvent event ) {
    String current = textVar.getText();
    File start = new File( variables == null ? current : variables.environmentSubstitute( current ) );
    String chosen;
    if ( chooser != null ) {
      chosen = chooser.apply( start.getPath() );
    } else if ( options.getSelectionOperation() == SelectionOperation.FOLDER ) {
      DirectoryDialog dialog = new DirectoryDialog( textVar.getShell(), SWT.OPEN );
      dialog.setFilterPath( start.getPath() );
      chosen = dialog.open();
    } else {
      FileDialog dialog = new FileDialog( textVar.getShell(), SWT.OPEN );
      dialog.setFilterExtensions( new String[] { "*" } );
      if ( start.isDirectory() ) {
        dialog.setFilterPath( start.getPath() );
      } else if ( !current.isEmpty() ) {
        dialog.setFilterPath( start.getParent() );
        dialog.setFileName( start.getName() );
      }
      chosen = dialog.open();
    }
    if ( chosen != null ) {
      textVar.setText( chosen );
      if ( log != null ) {
        log.logBasic( "Selected " + chosen );
      }
    }
  }
}
