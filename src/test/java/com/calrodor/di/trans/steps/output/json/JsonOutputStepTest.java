/*
 * Checks that JsonOutputStep writes the incoming hierarchical field as JSON text into a new output
 * field, either compact or pretty printed. With servlet output set, the same text also goes to the
 * transformation's servlet writer, which is closed by the end of the run. An incoming field that
 * is missing is refused.
 */
package com.calrodor.di.trans.steps.output.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;

import com.calrodor.di.trans.StepRunner;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.json.JsonConverter;

public class JsonOutputStepTest {

  /**
   * Feeds two rows, a small tree and a null, so each test sees both a value and an empty field.
   */
  private static List<Object[]> run( StepRunner runner ) throws Exception {
    RowMeta input = new RowMeta();
    input.addValueMeta( new HierarchicalValueMeta( "tree" ) );
    return runner.run( input, new Object[] { new JsonConverter().parse( "{\"a\":[1,true]}" ) }, new Object[] { null } );
  }

  @Test
  public void writesTheJsonTextCompactOrPretty() throws Exception {
    JsonOutputMeta meta = new JsonOutputMeta().setIncomingFieldName( "tree" ).setOutputFieldName( "json" );
    StepRunner runner = new StepRunner( meta, JsonOutputStep.class );
    List<Object[]> rows = run( runner );
    assertEquals( "{\"a\":[1,true]}", rows.get( 0 )[ 1 ] );
    // A null tree gives null text, not the string "null".
    assertEquals( null, rows.get( 1 )[ 1 ] );

    meta.setPrettyPrint( true );
    String pretty = (String) run( new StepRunner( meta, JsonOutputStep.class ) ).get( 0 )[ 1 ];
    assertTrue( pretty, pretty.contains( "\n" ) );
    // With whitespace removed, the pretty text equals the compact text, so only the layout
    // differs.
    assertEquals( "{\"a\":[1,true]}", pretty.replaceAll( "\\s", "" ) );
  }

  @Test
  public void servletOutputAlsoGoesToTheServletWriterWhichDisposeCloses() throws Exception {
    JsonOutputMeta meta = new JsonOutputMeta().setIncomingFieldName( "tree" ).setOutputFieldName( "json" );
    meta.setServletOutput( true );
    StepRunner runner = new StepRunner( meta, JsonOutputStep.class );
    boolean[] closed = { false };
    StringWriter servlet = new StringWriter();
    // close flushes first, so the StringWriter holds the text, and then records that it was
    // called.
    runner.trans.setServletPrintWriter( new PrintWriter( servlet ) {
      @Override
      public void close() {
        flush();
        closed[ 0 ] = true;
      }
    } );
    run( runner );
    // The servlet got exactly one document, so the null row wrote nothing there.
    assertEquals( "{\"a\":[1,true]}", servlet.toString() );
    assertTrue( closed[ 0 ] );
  }

  @Test
  public void aMissingIncomingFieldIsRefused() throws Exception {
    JsonOutputMeta meta = new JsonOutputMeta().setIncomingFieldName( "other" ).setOutputFieldName( "json" );
    try {
      run( new StepRunner( meta, JsonOutputStep.class ) );
      fail();
    } catch ( KettleException e ) {
      assertTrue( e.getMessage(), e.getMessage().contains( "incoming field other was not found" ) );
    }
  }
}
