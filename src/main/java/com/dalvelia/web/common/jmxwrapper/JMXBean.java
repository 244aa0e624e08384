package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose annotated operations JMXBeanWrapper exposes; sorted orders them by their
 * sortValue.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JMXBean {
	String description() default "";

	/**
	 * Operations with equal sortValue keep their order by name, since the sort is stable.
	 */
	boolean sorted() default false;
}
