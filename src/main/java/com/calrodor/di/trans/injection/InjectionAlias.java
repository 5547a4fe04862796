package com.calrodor.di.trans.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectionAlias {
	/**
	 * @return the name used for this field in the tag-based hierarchy instead of the @Injection name.
	 */
	String alias(); 
}
