/*
 * Checks that the group modifier dialog shows the target field and its two tables, grouping fields
 * and modifications, and saves edits made to them. Each table sits in a binding object held by the
 * dialog, and the test reaches it through that object's "tableView" field. The inputs are the
 * strings "id" and "item" plus the hierarchical "order".
 */
package com.calrodor.di.ui.trans.steps.modify.group;

import static com.calrodor.di.ui.DialogTester.field;
import static com.calrodor.di.ui.DialogTester.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.swt.custom.CCombo;
import org.junit.Test;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.ui.core.widget.TableView;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierFieldMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierMeta;
import com.calrodor.di.trans.steps.modify.group.GroupingFieldMeta;
import com.calrodor.di.ui.DialogTester;

public class GroupModifierDialogTest {

  @Test
  public void showsTheSettingsAndSavesTheEditedOnes() throws Exception {
    GroupModifierMeta meta = new GroupModifierMeta().setTargetFieldName( "order" )
      .setGroupingFields( Arrays.asList( new GroupingFieldMeta().setFieldName( "id" ).setPassThrough( true ),
        new GroupingFieldMeta().setFieldName( "order" ) ) )
      .setModifierFields( Arrays.asList( new GroupModifierFieldMeta().setPath( "$.items[#]" ).setAction( "SET_IF_NULL" )
        .setValueFieldName( "item" ), new GroupModifierFieldMeta().setPath( "$.id" ).setValueFieldName( "id" ) ) );
    String name = DialogTester.open( meta, DialogTester.trans( meta, "Group", new ValueMetaString( "id" ),
      new HierarchicalValueMeta( "order" ), new ValueMetaString( "item" ) ), "Group", dialog -> {
        DialogTester.assertNoRawKey( field( dialog, "shell" ) );
        CCombo target = field( dialog, "targetFieldCombo" );
        TableView grouping = field( field( dialog, "groupingFieldsBinding" ), "tableView" );
        TableView modifications = field( field( dialog, "modificationsBinding" ), "tableView" );
        // The target combo lists only the hierarchical input "order".
        assertArrayEquals( new String[] { "order" }, target.getItems() );
        assertEquals( "order", target.getText() );
        // Pass-through shows as "Y" or "N"; the second grouping field never set it, so it shows
        // "N".
        assertEquals( Arrays.asList( "id|Y", "order|N" ), rows( grouping ) );
        // The second modification set no action, yet it shows "SET", which is also what is saved
        // back for it.
        assertEquals( Arrays.asList( "$.items[#]|SET_IF_NULL|item", "$.id|SET|id" ), rows( modifications ) );

        // "doc" is not among the inputs, yet the typed text is saved as the target as it stands.
        target.setText( "doc" );
        // Index 2 is the pass-through column, since column 0 holds the row number, so "order"
        // becomes pass-through and both fields save as true.
        grouping.table.getItem( 1 ).setText( 2, "Y" );
        modifications.table.getItem( 0 ).setText( 2, "UNSET" );
        // The added row has an empty value field, which is saved as an empty string and gives the
        // trailing space in "$.n SET ".
        DialogTester.addRow( modifications, "$.n", "SET", "" );
        DialogTester.ok( dialog );
      } );
    assertEquals( "Group", name );
    assertEquals( "doc", meta.getTargetFieldName() );
    assertEquals( Arrays.asList( "id true", "order true" ), Arrays.asList( meta.getGroupingFields().stream()
      .map( f -> f.getFieldName() + " " + f.isPassThrough() ).toArray() ) );
    assertEquals( Arrays.asList( "$.items[#] UNSET item", "$.id SET id", "$.n SET " ), Arrays.asList( meta
      .getModifierFields().stream().map( f -> f.getPath() + " " + f.getAction() + " " + f.getValueFieldName() ).toArray() ) );
  }
}
