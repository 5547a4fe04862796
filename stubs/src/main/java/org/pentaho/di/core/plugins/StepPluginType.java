// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.plugins;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Steps: classes implementing StepMetaInterface and carrying @Step.
 */
public class StepPluginType implements PluginTypeInterface {

  private static final StepPluginType INSTANCE = new StepPluginType();

  private StepPluginType() {
  }

  public static StepPluginType getInstance() {
    return INSTANCE;
  }

  @Override
  public PluginInterface createPlugin( Class<?> clazz ) throws KettlePluginException {
    Step step = clazz.getAnnotation( Step.class );
    if ( step == null ) {
      return null;
    }
    if ( !StepMetaInterface.class.isAssignableFrom( clazz ) ) {
      throw new KettlePluginException( clazz.getName() + " carries @Step but is not a StepMetaInterface" );
    }
    String[] ids = step.id().trim().split( "\\s*,\\s*" );
    if ( ids.length == 0 || ids[ 0 ].isEmpty() ) {
      throw new KettlePluginException( "@Step of " + clazz.getName() + " has no id" );
    }
    String packageName = step.i18nPackageName().isEmpty() ? clazz.getPackage().getName() : step.i18nPackageName();
    return new Plugin( StepPluginType.class, ids,
      translate( step.name(), packageName, clazz ),
      translate( step.description(), packageName, clazz ),
      translate( step.categoryDescription(), packageName, clazz ),
      step.image(), clazz );
  }

  /**
   * A key is looked up in the named package's bundle, then in the class's own package bundle. A
   * value found in neither is taken as plain text.
   */
  private static String translate( String key, String packageName, Class<?> clazz ) {
    if ( key == null || key.isEmpty() ) {
      return key;
    }
    String text = BaseMessages.getString( packageName, key );
    if ( isMissing( text ) ) {
      text = BaseMessages.getString( clazz, key );
    }
    return isMissing( text ) ? key : text;
  }

  private static boolean isMissing( String text ) {
    return text.length() > 1 && text.startsWith( "!" ) && text.endsWith( "!" );
  }
}
