package com.calrodor.di.trans.hierarchy3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.value.ValueMetaString;

import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.MapNode;
import com.calrodor.di.trans.hierarchy.NodeUtils;
import com.calrodor.di.trans.json.JsonConverter;

public class HierarchicalValueMetaTest {

  private final HierarchicalValueMeta meta = new HierarchicalValueMeta( "tree" );
  private final ValueMetaString text = new ValueMetaString( "text" );

  private DigestNode tree( String json ) throws Exception {
    return (DigestNode) meta.convertData( text, json );
  }

  @Test
  public void textIsPlainOrJsonByFormatMaskAndOnlyJsonTextConverts() throws Exception {
    DigestNode tree = tree( "{\"a\":[1,\"x\"]}" );
    assertEquals( "{a : [1, x]}", meta.getString( tree ) );
    meta.setConversionMask( "json" );
    assertEquals( "{\"a\":[1,\"x\"]}", meta.getString( tree ) );
    assertNull( meta.getString( null ) );
    assertNull( meta.convertData( text, null ) );
    try {
      meta.convertData( text, "not json" );
      fail( "text that is not JSON is refused" );
    } catch ( KettleValueException expected ) {
      // refused
    }
  }

  @Test
  public void equalContentComparesAndHashesEquallyAndClonesAreDeep() throws Exception {
    DigestNode one = tree( "{\"a\":{\"b\":2}}" );
    DigestNode two = tree( "{\"a\":{\"b\":2}}" );
    assertEquals( 0, meta.compare( one, two ) );
    assertEquals( meta.hashCode( one ), meta.hashCode( two ) );
    assertEquals( -1, meta.compare( null, one ) );

    DigestNode clone = (DigestNode) meta.cloneValueData( one );
    assertNotSame( one, clone );
    ( (MapNode) ( (MapNode) clone.getValue() ).getChild( "a" ).getValue() ).getOrCreate( "c" ).setValue( 3L );
    clone.invalidateDigest();
    assertEquals( "{\"a\":{\"b\":2}}", JsonConverter.toJson( one ) );
    assertNotEquals( 0, meta.compare( clone, one ) );

    assertNotEquals( 0, meta.compare( tree( "{\"ab\":\"c\"}" ), tree( "{\"a\":\"bc\"}" ) ) );
    assertNotEquals( 0, meta.compare( tree( "{\"a\":1}" ), tree( "{\"a\":\"1\"}" ) ) );
    assertNotEquals( 0, meta.compare( tree( "{\"a\":{\"b\":1},\"c\":2}" ), tree( "{\"a\":{\"b\":1,\"c\":2}}" ) ) );
    Timestamp early = new Timestamp( 0L );
    Timestamp late = new Timestamp( 0L );
    late.setNanos( 1 );
    assertNotEquals( 0, meta.compare( new DigestNode().setValue( early ), new DigestNode().setValue( late ) ) );
  }

  @Test
  public void binaryWriteThenReadGivesAnEqualTree() throws Exception {
    DigestNode tree = tree( "{\"s\":\"x\",\"n\":1,\"d\":1.5,\"t\":true,\"z\":null,\"list\":[{\"k\":[]},2]}" );
    MapNode map = (MapNode) tree.getValue();
    map.getOrCreate( "big" ).setValue( new BigDecimal( "1.50" ) );
    map.getOrCreate( "when" ).setValue( new Date( 86400000L ) );
    Timestamp at = new Timestamp( 86400000L );
    at.setNanos( 123456789 );
    map.getOrCreate( "at" ).setValue( at );
    map.getOrCreate( "bytes" ).setValue( new byte[] { 1, 2 } );
    tree.invalidateDigest();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    meta.writeData( new DataOutputStream( bytes ), tree );
    meta.writeData( new DataOutputStream( bytes ), null );
    DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
    DigestNode read = (DigestNode) meta.readData( in );

    assertEquals( tree.getDigest(), NodeUtils.hash( read ) );
    MapNode readMap = (MapNode) read.getValue();
    assertEquals( at, readMap.getChild( "at" ).getValue() );
    assertEquals( Date.class, readMap.getChild( "when" ).getValue().getClass() );
    assertNull( meta.readData( in ) );
  }
}
