/*
 * Method-only marker annotation; it has default retention, so reflection cannot read it at run
 * time.
 */
package com.linecorp.bravo.infra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
public @interface NotMainThread {
}
