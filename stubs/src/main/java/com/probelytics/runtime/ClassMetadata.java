// Stand-in for the probelytics runtime: the @ClassMetadata annotation the instrumented files carry. It only marks code.
package com.probelytics.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface ClassMetadata {
    long clazz();
    long container();
    boolean user();
}
