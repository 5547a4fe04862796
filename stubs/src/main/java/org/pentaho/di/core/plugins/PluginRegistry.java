// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.plugins;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.row.value.ValueMetaPluginType;

/**
 * Knows the plug-ins whose classes were registered with it. Each registered class is described by
 * the annotation of its plug-in type (@Step for steps, @ValueMetaPlugin for value types).
 */
public class PluginRegistry {

  private static final PluginRegistry INSTANCE = new PluginRegistry();

  private final List<PluginTypeInterface> pluginTypes = new ArrayList<>();
  private final List<Plugin> plugins = new ArrayList<>();

  private PluginRegistry() {
    pluginTypes.add( StepPluginType.getInstance() );
    pluginTypes.add( ValueMetaPluginType.getInstance() );
  }

  public static PluginRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Registers the class under every plug-in type whose annotation it carries. Registering a class
   * again replaces its earlier registration.
   *
   * @throws KettlePluginException when the class carries no plug-in annotation, or an id is taken by
   *           another class of the same type
   */
  public synchronized List<PluginInterface> registerPluginClass( Class<?> clazz ) throws KettlePluginException {
    List<PluginInterface> registered = new ArrayList<>();
    for ( PluginTypeInterface type : pluginTypes ) {
      PluginInterface described = type.createPlugin( clazz );
      if ( described == null ) {
        continue;
      }
      if ( !( described instanceof Plugin ) ) {
        throw new KettlePluginException( "Unsupported plug-in description for " + clazz.getName() );
      }
      Plugin plugin = (Plugin) described;
      plugins.removeIf( p -> p.getPluginType() == plugin.getPluginType() && p.getMainClass() == clazz );
      for ( String id : plugin.getIds() ) {
        Plugin other = find( plugin.getPluginType(), id );
        if ( other != null ) {
          throw new KettlePluginException( "Plug-in id '" + id + "' of " + clazz.getName() + " is already used by "
            + other.getMainClass().getName() );
        }
      }
      plugins.add( plugin );
      registered.add( plugin );
    }
    if ( registered.isEmpty() ) {
      throw new KettlePluginException( clazz.getName() + " carries no plug-in annotation" );
    }
    return registered;
  }

  /**
   * @return the plug-ins of the type, in the order they were registered
   */
  public synchronized List<PluginInterface> getPlugins( Class<? extends PluginTypeInterface> type ) {
    List<PluginInterface> result = new ArrayList<>();
    for ( Plugin plugin : plugins ) {
      if ( plugin.getPluginType() == type ) {
        result.add( plugin );
      }
    }
    return result;
  }

  /**
   * @return the plug-in of the type with that id, or null
   */
  public synchronized PluginInterface getPlugin( Class<? extends PluginTypeInterface> type, String id ) {
    return find( type, id );
  }

  /**
   * @return the plug-in of the type whose class the object is, or null
   */
  public synchronized PluginInterface getPlugin( Class<? extends PluginTypeInterface> type, Object pluginObject ) {
    if ( pluginObject == null ) {
      return null;
    }
    for ( Plugin plugin : plugins ) {
      if ( plugin.getPluginType() == type && plugin.getMainClass() == pluginObject.getClass() ) {
        return plugin;
      }
    }
    return null;
  }

  /**
   * @return a new instance of the plug-in's class, made with its no-argument constructor
   */
  public Object loadClass( PluginInterface plugin ) throws KettlePluginException {
    if ( !( plugin instanceof Plugin ) ) {
      throw new KettlePluginException( "Not a registered plug-in: " + plugin );
    }
    Class<?> clazz = ( (Plugin) plugin ).getMainClass();
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch ( InvocationTargetException e ) {
      throw new KettlePluginException( "Unable to create an instance of " + clazz.getName(), e.getCause() );
    } catch ( ReflectiveOperationException e ) {
      throw new KettlePluginException( "Unable to create an instance of " + clazz.getName(), e );
    }
  }

  private Plugin find( Class<? extends PluginTypeInterface> type, String id ) {
    for ( Plugin plugin : plugins ) {
      if ( plugin.getPluginType() == type && plugin.hasId( id ) ) {
        return plugin;
      }
    }
    return null;
  }
}
