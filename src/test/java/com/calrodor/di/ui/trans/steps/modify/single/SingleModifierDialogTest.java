/*
 * Checks the single modifier dialog, where each table row names a target field, a path, an action,
 * a value field and an output path field. The test reads the combo choices set on the table's
 * columns, edits one row, adds another and checks the saved list.
 */
package com.calrodor.di.ui.trans.steps.modify.single;

import static com.calrodor.di.ui.DialogTester.field;
import static com.calrodor.di.ui.DialogTester.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.modify.single.SingleModifierFieldMeta;
import com.calrodor.di.trans.steps.modify.single.SingleModifierMeta;
import com.calrodor.di.ui.DialogTester;

public class SingleModifierDialogTest {

  @Test
  public void showsTheSettingsAndSavesTheEditedOnes() throws Exception {
    SingleModifierMeta meta = new SingleModifierMeta().setFields( Collections.singletonList( new SingleModifierFieldMeta()
      .setTargetFieldName( "order" ).setPath( "$.total" ).setAction( "SET_IGNORE_NULL_VALUE" ).setValueFieldName( "s" )
      .setOutputPathFieldName( "total_path" ) ) );
    String name = DialogTester.open( meta, DialogTester.trans( meta, "Modify", new HierarchicalValueMeta( "order" ),
      new ValueMetaString( "s" ) ), "Modify", dialog -> {
        DialogTester.assertNoRawKey( field( dialog, "shell" ) );
        TableView targets = field( dialog, "targetsTable" );
        // ColumnInfo entries are indexed from 0 without the row-number column, so columns[0] is
        // the target field and columns[3] the value field.
        ColumnInfo[] columns = field( targets, "columns" );
        // Targets are limited to the hierarchical input, while the value field combo offers every
        // input.
        assertArrayEquals( new String[] { "order" }, columns[ 0 ].getComboValues() );
        assertArrayEquals( new String[] { "order", "s" }, columns[ 3 ].getComboValues() );
        assertEquals( Collections.singletonList( "order|$.total|SET_IGNORE_NULL_VALUE|s|total_path" ), rows( targets ) );

        // Table item indices count the row-number column, so index 5 is the output path field;
        // clearing it gives the trailing space in the first saved row.
        targets.table.getItem( 0 ).setText( 5, "" );
        // The target "doc" and the empty value field are saved as typed, giving "UNSET  a_path"
        // with two spaces.
        DialogTester.addRow( targets, "doc", "$.a", "UNSET", "", "a_path" );
        DialogTester.ok( dialog );
      } );
    assertEquals( "Modify", name );
    assertEquals( Arrays.asList( "order $.total SET_IGNORE_NULL_VALUE s ", "doc $.a UNSET  a_path" ), Arrays.asList(
      meta.getFields().stream().map( f -> f.getTargetFieldName() + " " + f.getPath() + " " + f.getAction() + " "
        + f.getValueFieldName() + " " + f.getOutputPathFieldName() ).toArray() ) );
  }
}
