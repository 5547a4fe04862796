package com.calrodor.di.trans.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets InjectionPersistence read the tag name by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectionTag {
	/**
	 * @return the name for this object in the tag-based hierarchy
	 */
	String tagName();
}
