/* Stand-in for the IDE's @Storage annotation (see README): kept for the call sites; the stand-in stores
 * each state in a file named after @State's name. */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
    String value() default "";
}
