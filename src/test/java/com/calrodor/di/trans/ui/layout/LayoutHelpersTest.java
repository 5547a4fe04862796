/*
 * Checks the UI layout helpers on a real SWT shell. These are UIUtils layouts, labels, check
 * boxes, field combos and browse buttons, plus the lambda listener adapters and TableViewBinder
 * merging. JUnit creates a new instance for each test, so each test gets its own shell, which
 * dispose releases afterwards. Modal native GTK dialogs are answered by DialogTester.NativeAnswer,
 * and each test stops it in a finally block so its timer does not keep running into later tests.
 */
package com.calrodor.di.trans.ui.layout;

import static com.calrodor.di.ui.DialogTester.click;
import static com.calrodor.di.ui.DialogTester.display;
import static com.calrodor.di.ui.DialogTester.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.core.widget.TextVar;

import com.calrodor.di.trans.steps.output.json.JsonOutputMeta;
import com.calrodor.di.trans.ui.layout.TableViewBinder.SyncMode;
import com.calrodor.di.ui.DialogTester;
import com.calrodor.di.ui.DialogTester.NativeAnswer;

public class LayoutHelpersTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final PropsUI props = PropsUI.getInstance();
  private final Shell shell = new Shell( display() );
  /**
   * Used only as the settings object whose changed flag the check box sets.
   */
  private final JsonOutputMeta meta = new JsonOutputMeta();

  @After
  public void dispose() {
    shell.dispose();
  }

  @Test
  public void layoutsLabelsAndCheckboxes() {
    Composite composite = new Composite( shell, SWT.NONE );
    // The default layout uses a margin of 5, and applyLayout sets both margins to the given 8.
    UIUtils.applyDefaultLayout( composite );
    assertEquals( 5, ( (FormLayout) composite.getLayout() ).marginWidth );
    UIUtils.applyLayout( composite, 8 );
    assertEquals( 8, ( (FormLayout) composite.getLayout() ).marginHeight );
    assertEquals( 8, ( (FormLayout) composite.getLayout() ).marginWidth );

    FormData data = new FormData();
    Label label = UIUtils.createLabel( props, composite, SWT.RIGHT, "Name", data );
    assertEquals( "Name", label.getText() );
    assertSame( data, label.getLayoutData() );
    assertTrue( ( label.getStyle() & SWT.RIGHT ) != 0 );

    Button checkbox = UIUtils.createCheckbox( props, composite, meta, null );
    assertTrue( ( checkbox.getStyle() & SWT.CHECK ) != 0 );
    for ( int i = 0; i < 2; i++ ) { // every toggle marks the settings changed
      // The flag is cleared before each click, so each loop pass checks only its own toggle.
      meta.setChanged( false );
      click( checkbox );
      assertTrue( meta.hasChanged() );
    }
  }

  @Test
  public void fillPrevFieldsOffersTheFieldsAndKeepsTheTypedValue() {
    CCombo combo = new CCombo( shell, SWT.NONE );
    combo.add( "stale" );
    combo.setText( "typed" );
    TransMeta transMeta = DialogTester.trans( meta, "Step", new ValueMetaString( "s" ), new ValueMetaInteger( "n" ) );
    // The stale item is replaced by the previous step's fields s and n, in their order, while the
    // text the user typed is kept.
    UIUtils.fillPrevFields( shell, combo, transMeta, "Step", true );
    assertEquals( Arrays.asList( "s", "n" ), Arrays.asList( combo.getItems() ) );
    assertEquals( "typed", combo.getText() );
  }

  @Test
  public void fillPrevFieldsShowsEmptyAndTheErrorDialogOnlyWhenAsked() {
    CCombo combo = new CCombo( shell, SWT.NONE );
    // A null field list makes the previous step's getFields throw, so the helper cannot list
    // fields.
    TransMeta transMeta = DialogTester.trans( meta, "Step", (ValueMetaInterface[]) null );
    shell.open();
    NativeAnswer answer = new NativeAnswer( null, SWT.OK ); // closes the modal box
    try {
      // With false, the combo gets only EMPTY_VALUE and no dialog opens.
      UIUtils.fillPrevFields( shell, combo, transMeta, "Step", false );
      assertArrayEquals( new String[] { UIUtils.EMPTY_VALUE }, combo.getItems() );
      assertEquals( UIUtils.EMPTY_VALUE, combo.getText() );
      assertEquals( Collections.emptyList(), answer.seen );
      // With true, a GtkMessageDialog opens and is closed by the OK answer, and the combo still
      // holds only EMPTY_VALUE.
      UIUtils.fillPrevFields( shell, combo, transMeta, "Step", true );
      assertEquals( Collections.singletonList( "GtkMessageDialog" ), answer.seen );
      assertArrayEquals( new String[] { UIUtils.EMPTY_VALUE }, combo.getItems() );
    } finally {
      answer.stop();
    }
  }

  @Test
  public void browseButtonsStorePathsUnderTheTransformationRelativeToIt() throws Exception {
    File dir = folder.newFolder( "etl" );
    File file = new File( dir, "in/a.json" );
    File sub = new File( dir, "in/sub" );
    File outside = folder.newFile( "b.json" );
    // Both calls must succeed, so the file and the subfolder exist before they are chosen.
    assertTrue( sub.mkdirs() && file.createNewFile() );
    TransMeta transMeta = new TransMeta();
    transMeta.setFilename( new File( dir, "t.ktr" ).getPath() );
    shell.setLayout( new FormLayout() );
    TextVar fileText = new TextVar( transMeta, shell, SWT.NONE );
    TextVar dirText = new TextVar( transMeta, shell, SWT.NONE );
    Button fileBrowse = new Button( shell, SWT.PUSH );
    Button dirBrowse = new Button( shell, SWT.PUSH );
    UIUtils.bindFileBrowse( fileBrowse, fileText, shell, transMeta, Collections.singletonMap( "*.json", "JSON" ) );
    UIUtils.bindDirBrowse( dirBrowse, dirText, shell, transMeta, "Folder" );
    assertEquals( "Browse...", fileBrowse.getText() );
    assertEquals( "Browse...", dirBrowse.getText() );
    shell.open();

    browse( fileBrowse, file );
    // A file under the transformation's folder is stored relative to it through the transformation
    // directory variable.
    assertEquals( "${Internal.Transformation.Filename.Directory}/in/a.json", fileText.getText() );
    browse( fileBrowse, outside );
    // A file outside that folder keeps its full path.
    assertEquals( outside.getPath(), fileText.getText() );
    browse( dirBrowse, sub );
    // A folder gets the current entry directory variable instead of the transformation one.
    assertEquals( "${Internal.Entry.Current.Directory}/in/sub", dirText.getText() );
  }

  private static void browse( Button button, File choice ) {
    // The chooser receives the path and is accepted; CANCEL would go only to any other dialog. The
    // check below requires that the chooser was the only dialog seen.
    NativeAnswer answer = new NativeAnswer( choice.getPath(), SWT.CANCEL );
    try {
      click( button );
      assertEquals( Collections.singletonList( "GtkFileChooserDialog" ), answer.seen );
    } finally {
      answer.stop();
    }
  }

  @Test
  public void lambdaAdaptersForwardOnlySelectionAndFocusGained() {
    List<TypedEvent> events = new ArrayList<>();
    int[] runs = { 0 };
    Button button = new Button( shell, SWT.PUSH );
    // The two constructor forms take a listener with the event and one without it.
    button.addSelectionListener( new LambdaSelectionAdapter( e -> events.add( e ) ) );
    button.addSelectionListener( new LambdaSelectionAdapter( () -> runs[ 0 ]++ ) );
    // Selection reaches both adapters, while DefaultSelection reaches neither, so there is one
    // event and one run.
    button.notifyListeners( SWT.Selection, new Event() );
    button.notifyListeners( SWT.DefaultSelection, new Event() );
    assertEquals( 1, events.size() );
    assertSame( button, events.get( 0 ).widget );
    assertEquals( 1, runs[ 0 ] );

    button.addFocusListener( new LambdaFocusAdapter( e -> events.add( e ) ) );
    button.addFocusListener( new LambdaFocusAdapter( () -> runs[ 0 ]++ ) );
    // FocusIn reaches both focus adapters and FocusOut neither, bringing both counts to 2.
    button.notifyListeners( SWT.FocusIn, new Event() );
    button.notifyListeners( SWT.FocusOut, new Event() );
    assertEquals( 2, events.size() );
    assertEquals( 2, runs[ 0 ] );
  }

  @Test
  public void mergeKeepsMatchedRowsAddsNewOnesAndDropsTheRestByMode() {
    TableView view = new TableView( null, shell, SWT.BORDER, new ColumnInfo[] {
      new ColumnInfo( "Key", ColumnInfo.COLUMN_TYPE_TEXT ), new ColumnInfo( "Value", ColumnInfo.COLUMN_TYPE_TEXT ) },
      0, null, props );
    TableViewBinder<String[]> binder = new TableViewBinder<String[]>( view ) {
      // Column 0 is the row number column, so data goes into columns 1 and 2 and is read back from
      // them.
      @Override public void fillItem( String[] row, TableItem item ) {
        item.setText( new String[] { "", row[ 0 ], row[ 1 ] } );
      }

      @Override public String[] readItem( TableItem item ) {
        return new String[] { item.getText( 1 ), item.getText( 2 ) };
      }
    };
    List<String[]> fresh = Arrays.asList( new String[] { "b", "new" }, new String[] { "c", "new" } );
    // Each mode starts from a|old, b|old and a blank row. The fresh rows b|new and c|new are keyed
    // by their first cell.
    for ( SyncMode mode : SyncMode.values() ) {
      binder.setAll( Arrays.asList( new String[] { "a", "old" }, new String[] { "b", "old" } ) );
      DialogTester.addRow( view, "", "" ); // a blank row is dropped
      if ( mode == SyncMode.APPEND_DIFFERENCE_REMOVE_INVALID ) {
        binder.mergeByKey( fresh, row -> row[ 0 ] );
      } else {
        binder.merge( fresh, row -> row[ 0 ], mode, true, false );
      }
      // CLEAR_ADD_ALL keeps only the fresh rows. APPEND_DIFFERENCE keeps every old row and adds
      // only the new key c. The remaining modes, including the one reached through mergeByKey,
      // also drop a, whose key is not among the fresh rows. Every mode drops the blank row.
      assertEquals( mode.toString(), mode == SyncMode.CLEAR_ADD_ALL ? Arrays.asList( "b|new", "c|new" )
        : mode == SyncMode.APPEND_DIFFERENCE ? Arrays.asList( "a|old", "b|old", "c|new" )
        : Arrays.asList( "b|old", "c|new" ), rows( view ) );
      // The last row's number equals the row count, so the rows were renumbered after the merge.
      assertEquals( String.valueOf( view.table.getItemCount() ), view.table.getItem( view.table.getItemCount() - 1 ).getText( 0 ) );
    }
  }
}
