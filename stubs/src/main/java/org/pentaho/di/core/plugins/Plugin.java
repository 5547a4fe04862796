// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.plugins;

import java.util.Arrays;

/**
 * One registered plug-in: what its annotation says, and the class it was read from.
 */
public class Plugin implements PluginInterface {

  private final Class<? extends PluginTypeInterface> pluginType;
  private final String[] ids;
  private final String name;
  private final String description;
  private final String category;
  private final String imageFile;
  /**
   * The host's plug-in object keeps a map from each plug-in type to a class name. This stub holds
   * a single Class object, and getMainClass hands it straight to loadClass.
   */
  private final Class<?> mainClass;

  public Plugin( Class<? extends PluginTypeInterface> pluginType, String[] ids, String name, String description,
                 String category, String imageFile, Class<?> mainClass ) {
    this.pluginType = pluginType;
    this.ids = ids.clone();
    this.name = name;
    this.description = description;
    this.category = category;
    this.imageFile = imageFile;
    this.mainClass = mainClass;
  }

  public Class<? extends PluginTypeInterface> getPluginType() {
    return pluginType;
  }

  @Override
  public String[] getIds() {
    return ids.clone();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getCategory() {
    return category;
  }

  @Override
  public String getImageFile() {
    return imageFile;
  }

  Class<?> getMainClass() {
    return mainClass;
  }

  boolean hasId( String id ) {
    return Arrays.asList( ids ).contains( id );
  }

  @Override
  public String toString() {
    return String.join( ",", ids ) + " (" + name + ", " + mainClass.getName() + ")";
  }
}
