package com.calrodor.di.trans.steps.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

import com.calrodor.di.trans.StepRunner;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.json.JsonConverter;

public class HierarchicalExtractStepTest {

  private static final String DOC =
    "{\"id\":\"7\",\"lines\":[{\"sku\":\"A\",\"qty\":2,\"dim\":{\"w\":1}},{\"sku\":\"B\",\"qty\":\"many\",\"dim\":{\"w\":3}}]}";

  private static ExtractPathFieldMeta field( String path, String name, String type, String pathField ) {
    return new ExtractPathFieldMeta().setHierarchicalPath( path ).setOutputFieldName( name ).setOutputFieldType( type )
      .setOutputPathFieldName( pathField );
  }

  private static List<Object[]> run( HierarchicalExtractMeta meta, StepRunner runner ) throws Exception {
    RowMeta input = new RowMeta();
    input.addValueMeta( new ValueMetaString( "key" ) );
    input.addValueMeta( new HierarchicalValueMeta( "doc" ) );
    return runner.run( input, new Object[] { "k1", new JsonConverter().parse( DOC ) } );
  }

  @Test
  public void oneRowPerWildcardKeyWithConvertedColumnsAndTheConcretePath() throws Exception {
    HierarchicalExtractMeta meta = new HierarchicalExtractMeta().setIncomingHierarchicalFieldName( "doc" )
      .setPassThroughFields( true ).setExtractFields( Arrays.asList(
        field( "$.id", "id", "Integer", null ),
        field( "$.lines[*].sku", "sku", "String", "sku_path" ),
        field( "$.lines[*].qty", "qty", "Integer", null ),
        field( "$.lines[*].dim", "dim", "Hierarchical", null ) ) );
    StepRunner runner = new StepRunner( meta, HierarchicalExtractStep.class );

    List<Object[]> rows = run( meta, runner );

    assertEquals( Arrays.asList( "key", "doc", "id", "sku", "sku_path", "qty", "dim" ),
      Arrays.asList( runner.outputRowMeta.getFieldNames() ) );
    assertEquals( 2, rows.size() );
    Object[] first = rows.get( 0 );
    assertEquals( "k1", first[ 0 ] );
    assertEquals( 7L, first[ 2 ] );
    assertEquals( "A", first[ 3 ] );
    assertEquals( "$.lines[0].sku", first[ 4 ] );
    assertEquals( 2L, first[ 5 ] );
    assertEquals( "{\"w\":1}", JsonConverter.toJson( (DigestNode) first[ 6 ] ) );
    Object[] second = rows.get( 1 );
    assertEquals( "$.lines[1].sku", second[ 4 ] );
    assertEquals( "many", second[ 5 ] ); // kept as it is where it cannot be converted
  }

  @Test
  public void withoutPassThroughOnlyTheExtractedColumnsRemainAndMapKeysAreQuotedInThePath() throws Exception {
    HierarchicalExtractMeta meta = new HierarchicalExtractMeta().setIncomingHierarchicalFieldName( "doc" )
      .setPassThroughFields( false ).setExtractFields( Arrays.asList(
        field( "$.lines[0].dim[*]", "w", "Number", "where" ) ) );
    StepRunner runner = new StepRunner( meta, HierarchicalExtractStep.class );

    List<Object[]> rows = run( meta, runner );

    assertEquals( Arrays.asList( "w", "where" ), Arrays.asList( runner.outputRowMeta.getFieldNames() ) );
    assertEquals( 1, rows.size() );
    assertEquals( 1.0, rows.get( 0 )[ 0 ] );
    assertEquals( "$.lines[0].dim['w']", rows.get( 0 )[ 1 ] );
  }

  @Test
  public void aPercentInThePathAddsNoUnnamedPathColumn() throws Exception {
    HierarchicalExtractMeta meta = new HierarchicalExtractMeta().setIncomingHierarchicalFieldName( "doc" )
      .setExtractFields( Arrays.asList( field( "$['x%']", "x", "String", null ), field( "$.id", "id", "String", "" ) ) );
    StepRunner runner = new StepRunner( meta, HierarchicalExtractStep.class );

    assertEquals( 1, run( meta, runner ).size() );
    assertEquals( Arrays.asList( "x", "id" ), Arrays.asList( runner.outputRowMeta.getFieldNames() ) );
  }

  private static void assertRefused( String message, ExtractPathFieldMeta... fields ) throws Exception {
    HierarchicalExtractMeta meta = new HierarchicalExtractMeta().setIncomingHierarchicalFieldName( "doc" )
      .setExtractFields( Arrays.asList( fields ) );
    try {
      run( meta, new StepRunner( meta, HierarchicalExtractStep.class ) );
      fail( "expected: " + message );
    } catch ( KettleException e ) {
      assertTrue( e.getMessage(), e.getMessage().contains( message ) );
    }
  }

  @Test
  public void wildcardsOnTwoBranchesOrBesideFixedKeysAreRefused() throws Exception {
    assertRefused( "two different branches",
      field( "$.lines[*].sku", "a", "String", null ), field( "$.other[*]", "b", "String", null ) );
    assertRefused( "beside fixed keys",
      field( "$.lines[*].sku", "a", "String", null ), field( "$.lines[0].qty", "b", "Integer", null ) );
  }
}
