/*
 * Checks that SingleModifierStep applies each configured modification to its row's hierarchical
 * target fields. It works on a copy of each incoming tree, so the tree passed in is left
 * unchanged. A target that is not among the input fields is added as a new field, and an optional
 * output field receives the concrete path that was written. modify always takes its value from the
 * field v.
 */
package com.calrodor.di.trans.steps.modify.single;

import static org.junit.Assert.assertEquals;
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

public class SingleModifierStepTest {

  private static SingleModifierFieldMeta modify( String target, String path, String action ) {
    return new SingleModifierFieldMeta().setTargetFieldName( target ).setPath( path ).setValueFieldName( "v" )
      .setAction( action );
  }

  @Test
  public void eachRowsTargetsAreModifiedOnCopiesAndTheConcretePathIsWritten() throws Exception {
    // For the first row, doc {"a":{"b":1}} gets a.c = "x" and then loses a.b, leaving
    // {"a":{"c":"x"}}. The path field p is added after the input fields and before the new target
    // fresh.
    SingleModifierMeta meta = new SingleModifierMeta().setFields( Arrays.asList(
      modify( "doc", "$.a.c", "SET" ).setOutputPathFieldName( "p" ),
      modify( "fresh", "$.list[]", "SET" ),
      modify( "doc", "$.a.b", "UNSET" ) ) );
    RowMeta input = new RowMeta();
    input.addValueMeta( new HierarchicalValueMeta( "doc" ) );
    input.addValueMeta( new ValueMetaString( "v" ) );
    DigestNode incoming = new JsonConverter().parse( "{\"a\":{\"b\":1}}" );
    StepRunner runner = new StepRunner( meta, SingleModifierStep.class );

    // The second row's doc is null, so its result is built from nothing: {"a":{"c":"y"}}.
    List<Object[]> rows = runner.run( input, new Object[] { incoming, "x" }, new Object[] { null, "y" } );

    assertEquals( Arrays.asList( "doc", "v", "p", "fresh" ), Arrays.asList( runner.outputRowMeta.getFieldNames() ) );
    assertEquals( "{\"a\":{\"c\":\"x\"}}", JsonConverter.toJson( (DigestNode) rows.get( 0 )[ 0 ] ) );
    // p holds the written path in normalized bracket form, not the configured $.a.c.
    assertEquals( "$['a']['c']", rows.get( 0 )[ 2 ] );
    assertEquals( "{\"list\":[\"x\"]}", JsonConverter.toJson( (DigestNode) rows.get( 0 )[ 3 ] ) );
    // The incoming tree still holds b, so the step modified a copy.
    assertEquals( "{\"a\":{\"b\":1}}", JsonConverter.toJson( incoming ) );
    assertEquals( "{\"a\":{\"c\":\"y\"}}", JsonConverter.toJson( (DigestNode) rows.get( 1 )[ 0 ] ) );
  }

  @Test
  public void unsetAtTheNextFreeIndexRemovesNothingAndAWordInBracketsIsRefused() throws Exception {
    RowMeta input = new RowMeta();
    input.addValueMeta( new HierarchicalValueMeta( "doc" ) );
    input.addValueMeta( new ValueMetaString( "v" ) );
    Object[] row = { new JsonConverter().parse( "{\"list\":[1]}" ), "x" };

    // On [1], [] means index 1, which holds nothing, so UNSET leaves the list unchanged.
    List<Object[]> rows = new StepRunner( new SingleModifierMeta().setFields( Arrays.asList(
      modify( "doc", "$.list[]", "UNSET" ) ) ), SingleModifierStep.class ).run( input, row );
    assertEquals( "{\"list\":[1]}", JsonConverter.toJson( (DigestNode) rows.get( 0 )[ 0 ] ) );

    try {
      // The path $.a[b] is rejected with a KettleException when the step runs.
      new StepRunner( new SingleModifierMeta().setFields( Arrays.asList( modify( "doc", "$.a[b]", "SET" ) ) ),
        SingleModifierStep.class ).run( input, row );
      fail( "a plain word in brackets is no path element" );
    } catch ( KettleException expected ) {
      // refused
    }
  }
}
