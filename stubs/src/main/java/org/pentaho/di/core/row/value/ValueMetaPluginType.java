// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.plugins.Plugin;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginTypeInterface;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * Value types: classes implementing ValueMetaInterface and carrying @ValueMetaPlugin, whose id is a
 * number above the standard type ids.
 */
public class ValueMetaPluginType implements PluginTypeInterface {

  private static final ValueMetaPluginType INSTANCE = new ValueMetaPluginType();

  private ValueMetaPluginType() {
  }

  public static ValueMetaPluginType getInstance() {
    return INSTANCE;
  }

  @Override
  public PluginInterface createPlugin( Class<?> clazz ) throws KettlePluginException {
    ValueMetaPlugin annotation = clazz.getAnnotation( ValueMetaPlugin.class );
    if ( annotation == null ) {
      return null;
    }
    if ( !ValueMetaInterface.class.isAssignableFrom( clazz ) ) {
      throw new KettlePluginException( clazz.getName() + " carries @ValueMetaPlugin but is not a ValueMetaInterface" );
    }
    int id;
    try {
      id = Integer.parseInt( annotation.id().trim() );
    } catch ( NumberFormatException e ) {
      throw new KettlePluginException( "@ValueMetaPlugin id of " + clazz.getName() + " is not a number", e );
    }
    if ( id <= ValueMetaInterface.TYPE_INET ) {
      throw new KettlePluginException( "@ValueMetaPlugin id " + id + " of " + clazz.getName()
        + " is a standard type id" );
    }
    return new Plugin( ValueMetaPluginType.class, new String[] { Integer.toString( id ) }, annotation.name(),
      annotation.name(), null, null, clazz );
  }
}
