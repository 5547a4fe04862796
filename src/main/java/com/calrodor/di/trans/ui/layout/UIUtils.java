/*
 * Static helpers for step dialogs: FormLayout setup, labels and checkboxes with the shared look,
 * and Browse buttons that fill a TextVar from a file or directory chooser. fillPrevFields loads
 * the field names of the preceding step into a combo and shows a placeholder when they can't be
 * read.
 */
package com.calrodor.di.trans.ui.layout;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.core.dialog.ErrorDialog;
import org.pentaho.di.ui.core.widget.TextVar;

/**
 * Utility class for common operations with different ui elements
 */
public class UIUtils {

  private UIUtils() {

  }

  /**
   * Message bundle anchor for this class's error texts.
   */
  private static final Class<?> context = UIUtils.class;
  /**
   * Placeholder put into the field combo when the previous step's fields cannot be read.
   */
  public static final String EMPTY_VALUE = "<EMPTY>";

  /**
   * Apply layout with margin set to 5
   *
   */
  public static void applyDefaultLayout( Composite composite ) {
    applyLayout( composite, 5 );
  }

  /**
   * Replaces any existing layout; the same margin applies to all four sides.
   */
  public static void applyLayout( Composite composite, int margin ) {
    FormLayout formLayout = new FormLayout();
    formLayout.marginHeight = margin;
    formLayout.marginWidth = margin;
    composite.setLayout( formLayout );
  }

  /**
   * Bind file dialog to button
   *
   */
  public static void bindFileBrowse( final Button button, final TextVar textVar, final Shell shell,
                                     final VariableSpace variables, final Map<String, String> filters ) {
    // The button caption comes from the shared system bundle, and the dialog opens only on each
    // click.
    button.setText( BaseMessages.getString( "System.Button.Browse" ) );
    button.addSelectionListener( new SelectionAdapter() {
      @Override public void widgetSelected( final SelectionEvent event ) {
        FileDialog dialog = new FileDialog( shell, SWT.OPEN );
        // Map keys become filter extensions and values become their display names. Both arrays
        // come from the same map, so their positions pair up, e.g. {"*.csv"="CSV files"}.
        if ( filters != null && filters.size() > 0 ) {
          // Set the filter extensions
          String[] extensions = new String[ filters.size() ];
          String[] filterNames = new String[ filters.size() ];
          filters.keySet().toArray( extensions );
          filters.values().toArray( filterNames );
          dialog.setFilterExtensions( extensions );
          dialog.setFilterNames( filterNames );
        } else {
          // Without filters the dialog accepts any file name.
          dialog.setFilterExtensions( new String[] { "*" } );
        }
        // Variables in the current text are resolved so the dialog starts at the real location.
        if ( textVar.getText() != null ) {
          dialog.setFileName( variables.environmentSubstitute( textVar.getText() ) );
        }
        // open returns null when cancelled, leaving the text unchanged.
        if ( dialog.open() != null ) {
          String directoryName = KettleVFS.getFriendlyURI( dialog.getFilterPath() );
          String varFilename = variables.getVariable( "Internal.Transformation.Filename.Directory" );
          // A path under the transformation's directory is stored relative to it. For a variable
          // value of /etl/jobs, /etl/jobs/in becomes
          // ${Internal.Transformation.Filename.Directory}/in.
          if ( !varFilename.isEmpty() && directoryName.startsWith( varFilename ) ) {
            directoryName =
                "${Internal.Transformation.Filename.Directory}" + directoryName.substring( varFilename.length() );
          }
          // The chosen directory and file name are joined with a forward slash.
          textVar.setText( directoryName + "/" + dialog.getFileName() );
        }
      }
    } );
  }

  public static Label createLabel( PropsUI props, Composite container, int style, String text, FormData layoutData ) {
    Label label = new Label( container, style );
    props.setLook( label );
    label.setText( text );
    if ( layoutData != null ) {
      label.setLayoutData( layoutData );
    }
    return label;
  }

  public static Button createCheckbox( PropsUI props, Composite container, final StepMetaInterface meta,
                                       FormData layoutData ) {
    Button checkbox = new Button( container, SWT.CHECK );
    props.setLook( checkbox );
    checkbox.addSelectionListener( new SelectionAdapter() {
      @Override public void widgetSelected( SelectionEvent selectionEvent ) {
        // Any toggle marks the step metadata as changed, so the dialog sees the edit.
        meta.setChanged();
      }
    } );

    if ( layoutData != null ) {
      checkbox.setLayoutData( layoutData );
    }
    return checkbox;
  }

  public static void fillPrevFields( Shell shell, CCombo fieldCombo, TransMeta transMeta, String stepName,
                                     boolean showErrorDialog ) {
    try {
      // The user's current text is saved because removeAll clears it along with the items.
      String value = fieldCombo.getText();
      fieldCombo.removeAll();

      RowMetaInterface fieldMeta = transMeta.getPrevStepFields( stepName );
      if ( fieldMeta != null ) {
        String[] fieldNames = fieldMeta.getFieldNames();
        if ( fieldNames != null ) {
          for ( String field : fieldNames ) {
            fieldCombo.add( field );
          }
        }
      }
      // The saved text is restored even when it is not among the new field names.
      fieldCombo.setText( value );
    } catch ( KettleException ke ) {
      // Focus goes back to the shell before the error is shown, except on macOS.
      if ( !Const.isOSX() ) {
        shell.setFocus();
      }
      fieldCombo.add( EMPTY_VALUE );
      fieldCombo.setText( EMPTY_VALUE );
      if ( showErrorDialog ) {
        // The step name fills the message text, and the caught exception is shown with it.
        new ErrorDialog( shell, BaseMessages.getString( context, "UIUtils.Exception.NoPreviousFieldsTitle" ),
            BaseMessages.getString( context, "UIUtils.Exception.NoPreviousFieldsMessage", stepName ), ke );
      }
    }
  }

  public static void bindDirBrowse( final Button button, final TextVar textVar, final Shell shell,
    final VariableSpace variables, final String message ) {
    button.setText( BaseMessages.getString( "System.Button.Browse" ) );
    button.addSelectionListener( new SelectionAdapter() {
      @Override public void widgetSelected( final SelectionEvent event ) {
        DirectoryDialog dlg = new DirectoryDialog( shell, SWT.NONE );
        if ( message != null ) {
          dlg.setMessage( message );
        }
        if ( textVar.getText() != null ) {
          // The chooser starts at the resolved form of the current text.
          dlg.setFilterPath( variables.environmentSubstitute( textVar.getText() ) );
        }
        if ( dlg.open() != null ) {
          String directoryName = KettleVFS.getFriendlyURI( dlg.getFilterPath() );
          String varDirectory = variables.getVariable( "Internal.Entry.Current.Directory" );
          // Directories under the current entry directory are rewritten with the
          // ${Internal.Entry.Current.Directory} prefix; unlike file browse, only a directory is
          // stored.
          if ( !varDirectory.isEmpty() && directoryName.startsWith( varDirectory ) ) {
            directoryName = "${Internal.Entry.Current.Directory}" + directoryName.substring( varDirectory.length() );
          }
          textVar.setText( directoryName );
        }
      }
    } );
  }
}
