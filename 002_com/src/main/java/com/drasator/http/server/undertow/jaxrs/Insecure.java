package com.drasator.http.server.undertow.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the routed request will not be challenged for credentials, but anyone making such
 * a request won't be assumed to be a real logged in user.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Insecure {
}
