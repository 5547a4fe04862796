// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step meta class as a step plug-in. name, description and categoryDescription are message
 * keys looked up in i18nPackageName; id may list several ids separated by commas.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface Step {
  String id();

  String name();

  String description() default "";

  String image() default "";

  String categoryDescription() default "";

  String i18nPackageName() default "";

  String documentationUrl() default "";
}
