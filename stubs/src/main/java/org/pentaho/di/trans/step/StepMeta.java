// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;

/**
 * A step of a transformation: its plug-in id, its name and its settings.
 */
public class StepMeta {

  private final String stepid;
  private String name;
  private final StepMetaInterface stepMetaInterface;

  public StepMeta( String stepid, String stepname, StepMetaInterface stepMetaInterface ) {
    this.stepid = stepid;
    this.name = stepname;
    this.stepMetaInterface = stepMetaInterface;
  }

  /**
   * The plug-in id is the first one registered for the settings' class, or null when the class is
   * not registered.
   */
  public StepMeta( String stepname, StepMetaInterface stepMetaInterface ) {
    this( pluginId( stepMetaInterface ), stepname, stepMetaInterface );
  }

  private static String pluginId( StepMetaInterface stepMetaInterface ) {
    PluginInterface plugin = PluginRegistry.getInstance().getPlugin( StepPluginType.class, stepMetaInterface );
    return plugin == null ? null : plugin.getIds()[ 0 ];
  }

  public String getStepID() {
    return stepid;
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public StepMetaInterface getStepMetaInterface() {
    return stepMetaInterface;
  }

  /**
   * Sets the changed flag of the step's settings.
   */
  public void setChanged( boolean changed ) {
    stepMetaInterface.setChanged( changed );
  }

  @Override
  public String toString() {
    return name;
  }
}
