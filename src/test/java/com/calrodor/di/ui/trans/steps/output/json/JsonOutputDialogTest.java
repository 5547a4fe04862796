/*
 * Checks the JSON output dialog in both outcomes. On OK, the edited incoming field, output field
 * and both check boxes are written back to the meta. On cancel, the meta's XML and changed flag
 * stay as they were and open returns null. JUnit builds a new instance for each test, so each test
 * starts from its own meta and transformation.
 */
package com.calrodor.di.ui.trans.steps.output.json;

import static com.calrodor.di.ui.DialogTester.click;
import static com.calrodor.di.ui.DialogTester.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.output.json.JsonOutputMeta;
import com.calrodor.di.ui.DialogTester;

public class JsonOutputDialogTest {

  /**
   * Pretty print starts on and servlet output off, so one click on each flips both.
   */
  private final JsonOutputMeta meta = new JsonOutputMeta().setIncomingFieldName( "h" ).setOutputFieldName( "json" )
    .setPrettyPrint( true );
  private final TransMeta transMeta = DialogTester.trans( meta, "Write", new ValueMetaString( "s" ),
    new HierarchicalValueMeta( "h" ) );

  @Test
  public void showsTheSettingsAndSavesTheEditedOnes() throws Exception {
    String name = DialogTester.open( meta, transMeta, "Write", dialog -> {
      DialogTester.assertNoRawKey( field( dialog, "shell" ) );
      CCombo incoming = field( dialog, "hierarchyFieldCombo" );
      Text output = field( dialog, "outputFieldText" );
      Button prettyPrint = field( dialog, "prettyPrintButton" );
      Button servletOutput = field( dialog, "servletOutputButton" );
      // Only the hierarchical input "h" is offered; "s" is a string.
      assertArrayEquals( new String[] { "h" }, incoming.getItems() );
      assertEquals( "h", incoming.getText() );
      assertEquals( "json", output.getText() );
      assertTrue( prettyPrint.getSelection() );
      assertFalse( servletOutput.getSelection() );

      // "h2" is not an input, yet it is saved as typed.
      incoming.setText( "h2" );
      output.setText( "text" );
      click( prettyPrint );
      click( servletOutput );
      DialogTester.ok( dialog );
    } );
    assertEquals( "Write", name );
    assertEquals( "h2", meta.getIncomingFieldName() );
    assertEquals( "text", meta.getOutputFieldName() );
    assertFalse( meta.isPrettyPrint() );
    assertTrue( meta.isServletOutput() );
  }

  @Test
  public void cancelKeepsTheSettingsAndTheChangedFlag() throws Exception {
    // The XML taken before opening is the baseline that must survive the cancelled edits.
    String xml = meta.getXML();
    String name = DialogTester.open( meta, transMeta, "Write", dialog -> {
      ( (Text) field( dialog, "outputFieldText" ) ).setText( "text" );
      click( field( dialog, "servletOutputButton" ) );
      ( (Text) field( dialog, "wStepname" ) ).setText( "Renamed" );
      DialogTester.cancel( dialog );
    } );
    // A null name is how open reports the cancel, even though the step was renamed first.
    assertNull( name );
    assertEquals( xml, meta.getXML() );
    assertFalse( meta.hasChanged() );
  }
}
