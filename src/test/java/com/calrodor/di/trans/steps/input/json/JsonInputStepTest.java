package com.calrodor.di.trans.steps.input.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

import com.calrodor.di.trans.StepRunner;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.json.JsonConverter;

public class JsonInputStepTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File write( String name, String json ) throws Exception {
    File file = folder.newFile( name );
    Files.writeString( file.toPath(), json );
    return file;
  }

  private static String json( Object value ) throws Exception {
    return JsonConverter.toJson( (DigestNode) value );
  }

  @Test
  public void fileModeGivesOneRowPerValueAtTheSplitPathKeepingTheFilteredPaths() throws Exception {
    write( "orders.json", "{\"orders\":[{\"id\":1,\"note\":\"x\",\"tags\":[\"a\"]},{\"id\":2,\"note\":\"y\"}]}" );
    JsonInputMeta meta = new JsonInputMeta().setFileName( "${dir}/orders.json" ).setOutputFieldName( "order" )
      .setSplitRowsPath( "$.orders[*]" )
      .setFilters( Arrays.asList( new JsonFilter().setPath( "$.id" ), new JsonFilter().setPath( "$.tags" ) ) );
    meta.setFilePathMentioned( true );
    StepRunner runner = new StepRunner( meta, JsonInputStep.class );
    runner.trans.setVariable( "dir", folder.getRoot().getPath() );

    List<Object[]> rows = runner.run( null );

    assertEquals( 2, rows.size() );
    assertEquals( "{\"id\":1,\"tags\":[\"a\"]}", json( rows.get( 0 )[ 0 ] ) );
    assertEquals( "{\"id\":2}", json( rows.get( 1 )[ 0 ] ) );
    assertTrue( runner.outputRowMeta.getValueMeta( 0 ) instanceof HierarchicalValueMeta );
  }

  @Test
  public void aFilterThroughEveryArrayElementKeepsThatPathInEachRow() throws Exception {
    File file = write( "items.json", "{\"orders\":[{\"id\":1,\"customer\":\"Ann\",\"items\":[{\"sku\":\"A-1\",\"qty\":2}]},"
      + "{\"id\":2,\"customer\":\"Bo\",\"items\":[]}]}" );
    JsonInputMeta meta = new JsonInputMeta().setFileName( file.getPath() ).setOutputFieldName( "order" )
      .setSplitRowsPath( "$.orders[*]" ).setFilters( Arrays.asList( new JsonFilter().setPath( "$.items[*].sku" ) ) );
    meta.setFilePathMentioned( true );

    List<Object[]> rows = new StepRunner( meta, JsonInputStep.class ).run( null );

    assertEquals( 2, rows.size() );
    assertEquals( "{\"items\":[{\"sku\":\"A-1\"}]}", json( rows.get( 0 )[ 0 ] ) );
  }

  @Test
  public void emptySplitPathGivesTheWholeDocument() throws Exception {
    File file = write( "doc.json", "{\"a\":[1,2]}" );
    JsonInputMeta meta = new JsonInputMeta().setFileName( file.getPath() ).setOutputFieldName( "doc" );
    meta.setFilePathMentioned( true );

    List<Object[]> rows = new StepRunner( meta, JsonInputStep.class ).run( null );

    assertEquals( 1, rows.size() );
    assertEquals( "{\"a\":[1,2]}", json( rows.get( 0 )[ 0 ] ) );
  }

  @Test
  public void aScalarWhereThePathGoesOnGivesNoRowsAndASiblingStructureStillMatches() throws Exception {
    String[][] cases = { { "{\"orders\":null,\"other\":{\"x\":1,\"y\":{\"z\":2}}}", "$.orders[*]", "" },
      { "{\"orders\":\"none\",\"other\":[7,8]}", "$.orders[*]", "" },
      { "{\"a\":5,\"c\":{\"b\":9}}", "$.a.b", "" },
      { "[1,{\"id\":5}]", "$[0].id", "" },
      { "[1,{\"id\":5}]", "$[*].id", "5" } };
    for ( int i = 0; i < cases.length; i++ ) {
      String[] c = cases[ i ];
      File file = write( i + ".json", c[ 0 ] );
      JsonInputMeta meta = new JsonInputMeta().setFileName( file.getPath() ).setOutputFieldName( "v" )
        .setSplitRowsPath( c[ 1 ] );
      meta.setFilePathMentioned( true );
      StringBuilder values = new StringBuilder();
      for ( Object[] row : new StepRunner( meta, JsonInputStep.class ).run( null ) ) {
        values.append( json( row[ 0 ] ) );
      }
      assertEquals( c[ 0 ] + " " + c[ 1 ], c[ 2 ], values.toString() );
    }
  }

  @Test
  public void fieldModeReadsTheFileNamedInEachRowAndKeepsTheIncomingFields() throws Exception {
    File one = write( "one.json", "[{\"n\":1},{\"n\":2}]" );
    File two = write( "two.json", "[{\"n\":3}]" );
    JsonInputMeta meta = new JsonInputMeta().setSourceFieldName( "file" ).setOutputFieldName( "value" )
      .setSplitRowsPath( "$[*]" );
    RowMeta input = new RowMeta();
    input.addValueMeta( new ValueMetaString( "file" ) );
    input.addValueMeta( new ValueMetaString( "label" ) );
    StepRunner runner = new StepRunner( meta, JsonInputStep.class );

    List<Object[]> rows = runner.run( input, new Object[] { one.getPath(), "first" },
      new Object[] { two.getPath(), "second" } );

    assertEquals( 3, rows.size() );
    assertEquals( Arrays.asList( "file", "label", "value" ), Arrays.asList( runner.outputRowMeta.getFieldNames() ) );
    assertEquals( "first", rows.get( 1 )[ 1 ] );
    assertEquals( "{\"n\":2}", json( rows.get( 1 )[ 2 ] ) );
    assertEquals( "second", rows.get( 2 )[ 1 ] );
    assertEquals( "{\"n\":3}", json( rows.get( 2 )[ 2 ] ) );

    StepRunner noRows = new StepRunner( meta, JsonInputStep.class );
    assertEquals( 0, noRows.run( input ).size() );
  }

  private static void assertFails( JsonInputMeta meta, String message, Object[]... input ) throws Exception {
    RowMeta inputMeta = null;
    if ( input.length > 0 ) {
      inputMeta = new RowMeta();
      inputMeta.addValueMeta( new ValueMetaString( "file" ) );
    }
    try {
      new StepRunner( meta, JsonInputStep.class ).run( inputMeta, input );
      fail( "expected: " + message );
    } catch ( KettleException e ) {
      assertTrue( e.getMessage(), e.getMessage().contains( message ) );
    }
  }

  @Test
  public void settingsThatCannotRunAreRefused() throws Exception {
    JsonInputMeta noOutput = new JsonInputMeta().setFileName( "x.json" );
    noOutput.setFilePathMentioned( true );
    assertFails( noOutput, "output field name is missing" );

    JsonInputMeta noFile = new JsonInputMeta().setOutputFieldName( "v" );
    noFile.setFilePathMentioned( true );
    assertFails( noFile, "file name is missing" );

    JsonInputMeta withHop = new JsonInputMeta().setFileName( "x.json" ).setOutputFieldName( "v" );
    withHop.setFilePathMentioned( true );
    assertFails( withHop, "cannot have an incoming hop", new Object[] { "x.json" } );

    JsonInputMeta noSource = new JsonInputMeta().setSourceFieldName( "missing" ).setOutputFieldName( "v" );
    assertFails( noSource, "source field missing was not found", new Object[] { "x.json" } );
  }

  @Test
  public void aFileThatCannotBeStartedIsClosed() throws Exception {
    Assume.assumeTrue( new File( "/proc/self/fd" ).isDirectory() );
    File file = folder.newFile( "ucs4.json" );
    Files.write( file.toPath(), new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFE } ); // a UCS-4 order Jackson refuses
    JsonInputMeta meta = new JsonInputMeta().setFileName( file.getPath() ).setOutputFieldName( "v" );
    meta.setFilePathMentioned( true );
    assertFails( meta, "Failed to start reading" );
    for ( File fd : new File( "/proc/self/fd" ).listFiles() ) {
      assertNotEquals( file.getCanonicalFile(), fd.getCanonicalFile() );
    }
  }
}
