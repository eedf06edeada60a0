package jp.quatenex.android.commons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances may be shared between threads.
 */
@Documented
@Target(ElementType.TYPE)
public @interface ThreadSafe {
}
