/*
 * Checks that GroupModifierStep, run through StepRunner, turns each run of consecutive rows with
 * equal grouping values into one output row. That row's hierarchical target field is built by
 * applying every modification, in order, to every row of the run. The tests also check that
 * getFields refuses grouping and target fields it cannot use. modify builds one modification, and
 * input gives the customer, sku, qty and note layout the tests share.
 */
package com.calrodor.di.trans.steps.modify.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaString;

import com.calrodor.di.trans.StepRunner;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.json.JsonConverter;

public class GroupModifierStepTest {

  /**
   * Each modification reads its value from valueField, writes it at path and applies action, which
   * is one of the action names used below.
   */
  private static GroupModifierFieldMeta modify( String path, String valueField, String action ) {
    return new GroupModifierFieldMeta().setPath( path ).setValueFieldName( valueField ).setAction( action );
  }

  private static RowMeta input() {
    RowMeta input = new RowMeta();
    input.addValueMeta( new ValueMetaString( "customer" ) );
    input.addValueMeta( new ValueMetaString( "sku" ) );
    input.addValueMeta( new ValueMetaInteger( "qty" ) );
    input.addValueMeta( new ValueMetaString( "note" ) );
    return input;
  }

  @Test
  public void eachRunOfEqualGroupingFieldsBecomesOneRowBuiltByTheModifications() throws Exception {
    // Only customer is passed through, so the output holds customer and doc. The expected JSON
    // shows how each path form resolves: items[@2@] reaches the item just appended by items[], so
    // qty lands beside its sku; bySku[?sku?] uses the sku as a key, giving A:1 and B:0;
    // slot[#qty#] uses qty as an index, so Ann's A (qty 1) goes to slot 1 and B (qty 0) to slot 0,
    // giving ["B","A"]. first keeps the first sku, and note keeps n1 through a later null. tmp is
    // set and unset again. customer outlives UNSET_IF_NULL, while gone, last set from a null note,
    // is removed.
    GroupModifierMeta meta = new GroupModifierMeta().setTargetFieldName( "doc" )
      .setGroupingFields( Collections.singletonList( new GroupingFieldMeta().setFieldName( "customer" )
        .setPassThrough( true ) ) )
      .setModifierFields( Arrays.asList(
        modify( "$.customer", "customer", "SET" ),
        modify( "$.items[].sku", "sku", "SET" ),
        modify( "$.items[@2@].qty", "qty", "SET" ),
        modify( "$.bySku[?sku?]", "qty", "SET" ),
        modify( "$.slot[#qty#]", "sku", "SET" ),
        modify( "$.first", "sku", "SET_IF_NULL" ),
        modify( "$.note", "note", "SET_IGNORE_NULL_VALUE" ),
        modify( "$.tmp", "sku", "SET" ),
        modify( "$.tmp", "sku", "UNSET" ),
        modify( "$.customer", "note", "UNSET_IF_NULL" ),
        modify( "$.gone", "note", "SET" ),
        modify( "$.gone", "note", "UNSET_IF_NULL" ) ) );
    StepRunner runner = new StepRunner( meta, GroupModifierStep.class );

    // Ann's two rows are adjacent and form one group; Bob's single row forms the second. Bob has
    // no non-null note, so his document has no note key.
    List<Object[]> rows = runner.run( input(),
      new Object[] { "Ann", "A", 1L, "n1" },
      new Object[] { "Ann", "B", 0L, null },
      new Object[] { "Bob", "C", 0L, null } );

    assertEquals( Arrays.asList( "customer", "doc" ), Arrays.asList( runner.outputRowMeta.getFieldNames() ) );
    assertEquals( 2, rows.size() );
    assertEquals( "Ann", rows.get( 0 )[ 0 ] );
    assertEquals( "{\"customer\":\"Ann\",\"items\":[{\"sku\":\"A\",\"qty\":1},{\"sku\":\"B\",\"qty\":0}],"
      + "\"bySku\":{\"A\":1,\"B\":0},\"slot\":[\"B\",\"A\"],\"first\":\"A\",\"note\":\"n1\"}",
      JsonConverter.toJson( (DigestNode) rows.get( 0 )[ 1 ] ) );
    assertEquals( "Bob", rows.get( 1 )[ 0 ] );
    assertEquals( "{\"customer\":\"Bob\",\"items\":[{\"sku\":\"C\",\"qty\":0}],\"bySku\":{\"C\":0},\"slot\":[\"C\"],\"first\":\"C\"}",
      JsonConverter.toJson( (DigestNode) rows.get( 1 )[ 1 ] ) );
  }

  /**
   * The grouping field is not passed through, so doc is the only output field, at index 0. The
   * first modification records the key A from sku, and $1$ reaches that recorded key, so qty 5 is
   * stored under last.A.
   */
  @Test
  public void aNameRecordedByAnEarlierModificationIsReachedWithTheLevelReference() throws Exception {
    GroupModifierMeta meta = new GroupModifierMeta().setTargetFieldName( "doc" )
      .setGroupingFields( Collections.singletonList( new GroupingFieldMeta().setFieldName( "customer" ) ) )
      .setModifierFields( Arrays.asList( modify( "$[?sku?].name", "customer", "SET" ),
        modify( "$.last[$1$]", "qty", "SET" ) ) );

    List<Object[]> rows = new StepRunner( meta, GroupModifierStep.class ).run( input(),
      new Object[] { "Ann", "A", 5L, null } );

    assertEquals( "{\"A\":{\"name\":\"Ann\"},\"last\":{\"A\":5}}",
      JsonConverter.toJson( (DigestNode) rows.get( 0 )[ 0 ] ) );
  }

  /**
   * Passes only if getFields throws a KettleStepException whose message contains the given text.
   */
  private static void assertGetFieldsRefused( GroupModifierMeta meta, RowMeta row, String message ) {
    try {
      meta.getFields( row, "origin", null, null, null, null, null );
      fail( "expected: " + message );
    } catch ( KettleStepException e ) {
      assertTrue( e.getMessage(), e.getMessage().contains( message ) );
    }
  }

  @Test
  public void getFieldsRefusesAMissingGroupingFieldAndAnExistingTargetItCannotUse() {
    GroupingFieldMeta byCustomer = new GroupingFieldMeta().setFieldName( "customer" );
    // region is not among the input fields.
    assertGetFieldsRefused( new GroupModifierMeta().setTargetFieldName( "doc" ).setGroupingFields(
      Collections.singletonList( new GroupingFieldMeta().setFieldName( "region" ) ) ), input(),
      "grouping field region is missing" );

    // doc already exists and is hierarchical, but it is not a grouping field, so it is refused.
    RowMeta withDoc = input();
    withDoc.addValueMeta( new HierarchicalValueMeta( "doc" ) );
    assertGetFieldsRefused( new GroupModifierMeta().setTargetFieldName( "doc" )
      .setGroupingFields( Collections.singletonList( byCustomer ) ), withDoc, "must be one of the grouping fields" );

    // sku is a grouping field but holds strings, so it cannot be the hierarchical target.
    assertGetFieldsRefused( new GroupModifierMeta().setTargetFieldName( "sku" )
      .setGroupingFields( Arrays.asList( byCustomer, new GroupingFieldMeta().setFieldName( "sku" ) ) ), input(),
      "is not of type Hierarchical" );
  }
}
