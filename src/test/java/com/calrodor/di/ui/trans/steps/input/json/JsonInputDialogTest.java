/*
 * Exercises the JSON input dialog, which must show the meta's file name, source field, split path,
 * output field and filter list. It must also switch from the field page to the file page, resolve
 * variables before handing a start path to the file chooser, and copy the edited values back on
 * OK. The file chooser is replaced by a static hook that records the start path and returns a
 * fixed answer. The second test opens the dialog through the constructor that also takes a step
 * number.
 */
package com.calrodor.di.ui.trans.steps.input.json;

import static com.calrodor.di.ui.DialogTester.click;
import static com.calrodor.di.ui.DialogTester.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.core.events.dialog.SelectionAdapterFileDialogTextVar;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.core.widget.TextVar;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.input.json.JsonFilter;
import com.calrodor.di.trans.steps.input.json.JsonInputMeta;
import com.calrodor.di.ui.DialogTester;

public class JsonInputDialogTest {

  /**
   * The chooser hook is static, so it is cleared after each test; left set, it would answer for
   * any later test that browses for a file.
   */
  @After
  public void resetChooser() {
    SelectionAdapterFileDialogTextVar.chooser = null;
  }

  @Test
  public void showsTheSettingsSwitchesTheSourcePageBrowsesAndSaves() throws Exception {
    JsonInputMeta meta = new JsonInputMeta().setFileName( "${dir}/in.json" ).setSourceFieldName( "s" )
      .setOutputFieldName( "json" ).setSplitRowsPath( "$.items[*]" )
      .setFilters( Arrays.asList( new JsonFilter().setPath( "$.a" ), new JsonFilter().setPath( "$.b" ) ) );
    // With the file path not mentioned, the dialog opens on the field page, which is why the combo
    // is visible and the file text hidden below.
    meta.setFilePathMentioned( false );
    TransMeta transMeta = DialogTester.trans( meta, "Read", new HierarchicalValueMeta( "h" ), new ValueMetaString( "s" ),
      new ValueMetaInteger( "n" ) );
    // This variable lets the browse step show that "${dir}/in.json" is resolved to "/data/in.json"
    // before it reaches the chooser.
    transMeta.setVariable( "dir", "/data" );
    List<String> starts = new ArrayList<>();
    // Records each start path the dialog passes and answers as if the user picked
    // "/data/new.json".
    SelectionAdapterFileDialogTextVar.chooser = start -> {
      starts.add( start );
      return "/data/new.json";
    };
    String name = DialogTester.open( meta, transMeta, "Read", dialog -> {
      Shell shell = field( dialog, "shell" );
      DialogTester.assertNoRawKey( shell );
      TextVar fileName = field( dialog, "fileNameField" );
      CCombo fieldName = field( dialog, "fieldNameCombo" );
      Text output = field( dialog, "wOutputFieldText" );
      TableView filters = field( dialog, "filtersTable" );
      assertEquals( "${dir}/in.json", fileName.getText() );
      assertEquals( "s", fieldName.getText() );
      // Only the string input "s" is offered; the hierarchical "h" and the integer "n" are left
      // out.
      assertArrayEquals( new String[] { "s" }, fieldName.getItems() );
      assertEquals( "$.items[*]", ( (Text) field( dialog, "wTextSplit" ) ).getText() );
      assertEquals( "json", output.getText() );
      assertEquals( Arrays.asList( "$.a", "$.b" ), DialogTester.rows( filters ) );
      assertTrue( fieldName.isVisible() );
      assertFalse( fileName.isVisible() );

      // Clicking the page button swaps which source widget is visible.
      click( DialogTester.button( shell, "Read from a file" ) );
      assertTrue( fileName.isVisible() );
      assertFalse( fieldName.isVisible() );
      click( field( dialog, "wbFileBrowse" ) );
      // Exactly one chooser call was made, starting from the resolved file name.
      assertEquals( Collections.singletonList( "/data/in.json" ), starts );
      assertEquals( "/data/new.json", fileName.getText() );

      output.setText( "doc" );
      // Column 0 is the row number, so index 1 is the filter path; the first filter becomes "$.c"
      // while "$.b" stays.
      filters.table.getItem( 0 ).setText( 1, "$.c" );
      DialogTester.ok( dialog );
    } );
    assertEquals( "Read", name );
    // After the switch to the file page, the meta records that a file path is used.
    assertTrue( meta.isFilePathMentioned() );
    assertEquals( "/data/new.json", meta.getFileName() );
    // The source field name set on the now hidden field page is kept as it was.
    assertEquals( "s", meta.getSourceFieldName() );
    assertEquals( "$.items[*]", meta.getSplitRowsPath() );
    assertEquals( "doc", meta.getOutputFieldName() );
    assertEquals( Arrays.asList( "$.c", "$.b" ), Arrays.asList( meta.getFilters().stream().map( JsonFilter::getPath ).toArray() ) );
  }

  @Test
  public void opensThroughTheStepNumberConstructorAndSaves() throws Exception {
    JsonInputMeta meta = new JsonInputMeta().setOutputFieldName( "json" );
    TransMeta transMeta = DialogTester.trans( meta, "Read" );
    // This overload takes a factory that builds the dialog from the parent shell, so the
    // constructor with step number 0 is the one exercised.
    String name = DialogTester.open( parent -> new JsonInputDialog( parent, 0, meta, transMeta ), dialog -> {
      assertEquals( "json", ( (Text) field( dialog, "wOutputFieldText" ) ).getText() );
      ( (Text) field( dialog, "wStepname" ) ).setText( "Read" );
      DialogTester.ok( dialog );
    } );
    assertEquals( "Read", name );
    assertEquals( "json", meta.getOutputFieldName() );
  }
}
