package com.fenratra.ai.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
	Annotation for tool parameter classes. Used by {@link JsonSchemas#fromClass(Class)}.
*/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Schema {
	/**
	 * An empty description adds no "description" key. Fields are optional unless required is true.
	 */
	String description() default "";
	boolean required() default false;
}
