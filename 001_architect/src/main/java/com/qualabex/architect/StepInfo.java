/*
 * Annotation that names and describes a step plugin type; runtime retention lets the engine read
 * it reflectively, and subclasses of an annotated class inherit it.
 */
package com.qualabex.architect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Inherited
public @interface StepInfo {

    public abstract String stepName() default "Java\u2122 Plugin";

    public abstract String stepDescription() default "Leverage existing Java\u2122 code as a Data job node.";

}
