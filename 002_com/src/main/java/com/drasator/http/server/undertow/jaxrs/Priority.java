package com.drasator.http.server.undertow.jaxrs;

import com.drasator.http.server.undertow.RequestPriority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for resource annotation to indicate the priority of the request.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Priority {

    /**
     * Omitting the value gives USER priority.
     */
    RequestPriority value() default RequestPriority.USER;
}
