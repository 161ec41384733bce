package connector.common.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose methods are traced by ConnectorTracingAspect. With injectLogger=true the
 * aspect also fills the class's static "log" field with a commons-logging Log for the class when
 * the class initialisation has left it null.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Traceable {
    boolean injectLogger() default false;
}
