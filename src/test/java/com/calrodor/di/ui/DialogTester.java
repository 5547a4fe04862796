package com.calrodor.di.ui;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.extract.HierarchicalExtractMeta;
import com.calrodor.di.trans.steps.input.json.JsonInputMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierMeta;
import com.calrodor.di.trans.steps.modify.single.SingleModifierMeta;
import com.calrodor.di.trans.steps.output.json.JsonOutputMeta;

/**
 * Opens step dialogs as the host does and works their widgets from inside the dialog's event loop; answers
 * the native GTK dialogs that SWT runs modally.
 */
public final class DialogTester {

  private static final Pattern RAW_KEY = Pattern.compile( "!\\w[\\w.]*!" );

  static {
    try {
      for ( Class<?> plugin : new Class<?>[] { JsonInputMeta.class, HierarchicalExtractMeta.class, JsonOutputMeta.class,
        GroupModifierMeta.class, SingleModifierMeta.class, HierarchicalValueMeta.class } ) {
        PluginRegistry.getInstance().registerPluginClass( plugin ); // as the host does at start
      }
    } catch ( KettleException e ) {
      throw new IllegalStateException( e );
    }
  }

  /** What the test does once the dialog shows; it ends by pressing OK or Cancel. */
  public interface Action {
    void run( BaseStepDialog dialog ) throws Exception;
  }

  private DialogTester() {
  }

  public static Display display() {
    return Display.getDefault();
  }

  /**
   * A transformation holding the step under that name, after a step whose output fields are the given ones
   * (null: that step fails to give its fields).
   */
  public static TransMeta trans( StepMetaInterface meta, String name, ValueMetaInterface... fields ) {
    StepMetaInterface input = (StepMetaInterface) Proxy.newProxyInstance( DialogTester.class.getClassLoader(),
      new Class<?>[] { StepMetaInterface.class }, ( proxy, method, args ) -> {
        if ( method.getName().equals( "getFields" ) ) {
          if ( fields == null ) {
            throw new IllegalStateException( "no fields" );
          }
          Arrays.stream( fields ).forEach( ( (RowMetaInterface) args[ 0 ] )::addValueMeta );
        }
        return null;
      } );
    TransMeta transMeta = new TransMeta();
    StepMeta from = new StepMeta( "Input", "Input", input );
    StepMeta to = new StepMeta( name, meta );
    transMeta.addStep( from );
    transMeta.addStep( to );
    transMeta.addTransHop( new TransHopMeta( from, to ) );
    return transMeta;
  }

  /**
   * Creates the dialog as the host does (class from getDialogClassName, constructor (Shell, Object,
   * TransMeta, String)), runs the action once it shows and returns what open() returned.
   */
  public static String open( StepMetaInterface meta, TransMeta transMeta, String name, Action action ) throws Exception {
    return open( parent -> (BaseStepDialog) Class.forName( meta.getDialogClassName() )
      .getConstructor( Shell.class, Object.class, TransMeta.class, String.class )
      .newInstance( parent, meta, transMeta, name ), action );
  }

  /** Creates the dialog on a new parent shell; opens it as above. */
  public interface Factory {
    BaseStepDialog create( Shell parent ) throws Exception;
  }

  public static String open( Factory factory, Action action ) throws Exception {
    Shell parent = new Shell( display() );
    try {
      BaseStepDialog dialog = factory.create( parent );
      Throwable[] failure = { null };
      Runnable guard = dialog::dispose; // a test that never closes the dialog fails instead of hanging
      display().asyncExec( () -> {
        try {
          action.run( dialog );
        } catch ( Throwable e ) {
          failure[ 0 ] = e;
          dialog.dispose();
        }
      } );
      display().timerExec( 30000, guard );
      String result;
      try {
        result = ( (StepDialogInterface) dialog ).open();
      } finally {
        display().timerExec( -1, guard );
      }
      if ( failure[ 0 ] instanceof Error ) {
        throw (Error) failure[ 0 ];
      } else if ( failure[ 0 ] != null ) {
        throw (Exception) failure[ 0 ];
      }
      return result;
    } finally {
      parent.dispose();
    }
  }

  /** A field of the object or of its superclasses, whatever its access. */
  @SuppressWarnings( "unchecked" )
  public static <T> T field( Object owner, String name ) throws ReflectiveOperationException {
    for ( Class<?> type = owner.getClass(); type != null; type = type.getSuperclass() ) {
      try {
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        return (T) field.get( owner );
      } catch ( NoSuchFieldException e ) {
        // declared further up
      }
    }
    throw new NoSuchFieldException( name );
  }

  /** Clicks the button as a user does: a check box toggles, a radio button is chosen among its siblings. */
  public static void click( Button button ) {
    if ( ( button.getStyle() & SWT.CHECK ) != 0 ) {
      button.setSelection( !button.getSelection() );
    } else if ( ( button.getStyle() & SWT.RADIO ) != 0 ) {
      for ( Control sibling : button.getParent().getChildren() ) {
        if ( sibling instanceof Button && ( sibling.getStyle() & SWT.RADIO ) != 0 ) {
          ( (Button) sibling ).setSelection( sibling == button );
        }
      }
    }
    button.notifyListeners( SWT.Selection, new Event() );
  }

  public static void ok( BaseStepDialog dialog ) throws ReflectiveOperationException {
    click( field( dialog, "wOK" ) );
  }

  public static void cancel( BaseStepDialog dialog ) throws ReflectiveOperationException {
    click( field( dialog, "wCancel" ) );
  }

  /** The data cells of each row, joined by "|". */
  public static List<String> rows( TableView view ) {
    List<String> rows = new ArrayList<>();
    for ( TableItem item : view.table.getItems() ) {
      StringJoiner row = new StringJoiner( "|" );
      for ( int column = 1; column < view.table.getColumnCount(); column++ ) {
        row.add( item.getText( column ) );
      }
      rows.add( row.toString() );
    }
    return rows;
  }

  public static void addRow( TableView view, String... cells ) {
    TableItem item = new TableItem( view.table, SWT.NONE );
    for ( int i = 0; i < cells.length; i++ ) {
      item.setText( i + 1, cells[ i ] );
    }
    view.setRowNums();
  }

  /** The control and its descendants. */
  public static List<Control> tree( Control control ) {
    List<Control> all = new ArrayList<>( Collections.singletonList( control ) );
    for ( Control child : control instanceof Composite ? ( (Composite) control ).getChildren() : new Control[ 0 ] ) {
      all.addAll( tree( child ) );
    }
    return all;
  }

  public static Button button( Control control, String text ) {
    return (Button) tree( control ).stream().filter( c -> c instanceof Button && ( (Button) c ).getText().equals( text ) )
      .findFirst().orElse( null );
  }

  /** No text shown by the control or its descendants (texts, items, headers, tabs, tooltips) is a raw !key!. */
  public static void assertNoRawKey( Control control ) throws ReflectiveOperationException {
    List<Widget> widgets = new ArrayList<>();
    List<String> texts = new ArrayList<>();
    for ( Control c : tree( control ) ) {
      widgets.add( c );
      widgets.addAll( Arrays.asList( c instanceof CTabFolder ? ( (CTabFolder) c ).getItems()
        : c instanceof Table ? ( (Table) c ).getColumns() : new Item[ 0 ] ) );
      texts.addAll( Arrays.asList( c instanceof CCombo ? ( (CCombo) c ).getItems() : new String[ 0 ] ) );
    }
    for ( Widget widget : widgets ) {
      for ( String getter : new String[] { "getText", "getToolTipText" } ) {
        try {
          texts.add( (String) widget.getClass().getMethod( getter ).invoke( widget ) );
        } catch ( NoSuchMethodException e ) {
          // shows no such text
        }
      }
    }
    for ( String text : texts ) {
      assertFalse( text, text != null && RAW_KEY.matcher( text ).find() );
    }
  }

  /**
   * Answers, from the event loop, the native GTK dialogs that SWT runs modally until stopped: a file
   * chooser gets the path and is accepted, any other dialog gets the response. Their GTK type names are
   * kept in seen.
   */
  public static final class NativeAnswer implements Runnable {
    public final List<String> seen = new ArrayList<>();
    private final String path;
    private final int response;
    private int ticks;

    public NativeAnswer( String path, int response ) {
      this.path = path;
      this.response = response;
      display().timerExec( 100, this );
    }

    @Override public void run() {
      long list = GTK.gtk_window_list_toplevels();
      for ( int i = 0; i < OS.g_list_length( list ); i++ ) {
        long window = OS.g_list_nth_data( list, i );
        String type = Converter.cCharPtrToJavaString( OS.G_OBJECT_TYPE_NAME( window ), false );
        if ( type.endsWith( "Dialog" ) && GTK.gtk_widget_get_visible( window ) ) {
          if ( !type.contains( "FileChooser" ) ) {
            emit( window, response );
          } else if ( !seen.contains( type ) ) {
            GTK3.gtk_file_chooser_set_uri( window, Converter.javaStringToCString( new File( path ).toURI().toString() ) );
          } else if ( ++ticks % 5 == 0 ) { // once the chooser shows the path; given up (Cancel) if it never does
            emit( window, ticks < 100 ? GTK.GTK_RESPONSE_ACCEPT : GTK.GTK_RESPONSE_CANCEL );
          }
          if ( !seen.contains( type ) ) {
            seen.add( type );
          }
        }
      }
      OS.g_list_free( list );
      display().timerExec( 100, this );
    }

    private static void emit( long dialog, int response ) {
      OS.g_signal_emit_by_name( dialog, Converter.javaStringToCString( "response" ), response );
    }

    public void stop() {
      display().timerExec( -1, this );
    }
  }
}
