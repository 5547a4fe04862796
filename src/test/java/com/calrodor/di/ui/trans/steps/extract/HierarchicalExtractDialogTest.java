/*
 * Drives the extract step's dialog through its widgets and checks the binding in both directions.
 * When the dialog opens, it must show the meta's settings, and once it closes, the edits made
 * inside the callback must be written back. The step has three inputs: "order" and "doc" are
 * hierarchical and "s" is a string. DialogTester.open runs the callback while the dialog is open
 * and returns the step name the dialog ended with.
 */
package com.calrodor.di.ui.trans.steps.extract;

import static com.calrodor.di.ui.DialogTester.addRow;
import static com.calrodor.di.ui.DialogTester.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.ui.core.widget.TableView;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.extract.ExtractPathFieldMeta;
import com.calrodor.di.trans.steps.extract.HierarchicalExtractMeta;
import com.calrodor.di.ui.DialogTester;

public class HierarchicalExtractDialogTest {

  @Test
  public void showsTheSettingsAndSavesTheEditedOnes() throws Exception {
    HierarchicalExtractMeta meta = new HierarchicalExtractMeta().setIncomingHierarchicalFieldName( "order" )
      .setPassThroughFields( false ).setExtractFields( Collections.singletonList( new ExtractPathFieldMeta()
        .setHierarchicalPath( "$.id" ).setOutputFieldName( "id" ).setOutputFieldType( "Integer" )
        .setOutputPathFieldName( "id_path" ) ) );
    String name = DialogTester.open( meta, DialogTester.trans( meta, "Extract", new HierarchicalValueMeta( "order" ),
      new ValueMetaString( "s" ), new HierarchicalValueMeta( "doc" ) ), "Extract", dialog -> {
        DialogTester.assertNoRawKey( field( dialog, "shell" ) );
        CCombo incoming = field( dialog, "incomingFieldCombo" );
        TableView fields = field( dialog, "fieldsTable" );
        Button passThrough = field( dialog, "passThroughButton" );
        // Only the two hierarchical inputs are offered, in input order; the string field "s" is
        // left out.
        assertArrayEquals( new String[] { "order", "doc" }, incoming.getItems() );
        assertEquals( "order", incoming.getText() );
        // Each table row reads as its columns joined by "|": path, output name, type and path
        // field name.
        assertEquals( Collections.singletonList( "$.id|id|Integer|id_path" ), DialogTester.rows( fields ) );
        assertFalse( passThrough.getSelection() );

        incoming.setText( "doc" );
        // Column 0 of the table holds the row number, so index 4 is the fourth setting, the path
        // field name. Clearing "id_path" is why the first saved row ends empty, as
        // "$.id|id|Integer|".
        fields.table.getItem( 0 ).setText( 4, "" );
        addRow( fields, "$.items[*]", "item", "Hierarchical", "item_path" );
        DialogTester.click( passThrough );
        Text stepName = field( dialog, "wStepname" );
        stepName.setText( "Extract items" );
        stepName.notifyListeners( SWT.DefaultSelection, new Event() ); // Enter in the name is OK

      } );
    assertEquals( "Extract items", name );
    assertEquals( "doc", meta.getIncomingHierarchicalFieldName() );
    assertTrue( meta.getPassThroughFields() );
    // The cleared path field comes back as an empty string, since a null would print as "null" in
    // this concatenation.
    assertEquals( Arrays.asList( "$.id|id|Integer|", "$.items[*]|item|Hierarchical|item_path" ),
      Arrays.asList( meta.getExtractFields().stream().map( f -> f.getHierarchicalPath() + "|" + f.getOutputFieldName()
        + "|" + f.getOutputFieldType() + "|" + f.getOutputPathFieldName() ).toArray() ) );
    // Saving the edits marks the meta as changed.
    assertTrue( meta.hasChanged() );
  }
}
