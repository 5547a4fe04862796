package com.calrodor.di.trans.injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;

import com.calrodor.di.trans.steps.input.json.JsonFilter;
import com.calrodor.di.trans.steps.input.json.JsonInputMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierFieldMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierMeta;
import com.calrodor.di.trans.steps.modify.group.GroupingFieldMeta;

public class InjectionPersistenceTest {

  /** The host hands a repository in; this one keeps the attributes in a map. */
  private static class MapRepository implements Repository {
    final Map<String, String> attributes = new HashMap<>();

    @Override
    public void saveStepAttribute( ObjectId idTransformation, ObjectId idStep, String code, String value ) {
      attributes.put( code, value );
    }

    @Override
    public String getStepAttributeString( ObjectId idStep, String code ) {
      return attributes.get( code );
    }
  }

  private static GroupModifierMeta groupMeta() {
    return new GroupModifierMeta().setTargetFieldName( "doc" )
      .setGroupingFields( Arrays.asList( new GroupingFieldMeta().setFieldName( "a" ).setPassThrough( true ), null,
        new GroupingFieldMeta().setFieldName( "b & <c>" ) ) )
      .setModifierFields( Arrays.asList( new GroupModifierFieldMeta().setPath( "$.x[]" ).setAction( "SET" ) ) );
  }

  @Test
  public void settingsGoToXmlAndBackWithNestedArraysNullEntriesAndBooleans() throws Exception {
    String xml = groupMeta().getXML();
    GroupModifierMeta loaded = new GroupModifierMeta();
    loaded.loadXML( XMLHandler.loadXMLString( "<step>" + xml + "</step>", "step" ), null, null );

    assertEquals( xml, loaded.getXML() );
    assertTrue( loaded.getGroupingFields().get( 0 ).isPassThrough() );
    assertNull( loaded.getGroupingFields().get( 1 ) );
    assertEquals( "b & <c>", loaded.getGroupingFields().get( 2 ).getFieldName() );
    assertEquals( "$.x[]", loaded.getModifierFields().get( 0 ).getPath() );
  }

  @Test
  public void settingsGoToARepositoryAndBackWithNestedLists() throws Exception {
    JsonInputMeta meta = new JsonInputMeta().setFileName( "in.json" ).setOutputFieldName( "v" )
      .setFilters( Arrays.asList( new JsonFilter().setPath( "$.a" ), null ) );
    meta.setFilePathMentioned( true );
    MapRepository repository = new MapRepository();
    meta.saveRep( repository, null, null, null );

    JsonInputMeta loaded = new JsonInputMeta();
    loaded.readRep( repository, null, null, null );

    assertEquals( meta.getXML(), loaded.getXML() );
    assertTrue( loaded.isFilePathMentioned() );
    assertEquals( "$.a", loaded.getFilters().get( 0 ).getPath() );
    assertNull( loaded.getFilters().get( 1 ) );
  }
}
