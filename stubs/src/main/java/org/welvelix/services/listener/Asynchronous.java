// Stand-in for the platform's mark of a listener that the listener service may call on another thread; this build's listener service calls every listener in turn.
package org.welvelix.services.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Asynchronous {
}
