/*
 * Looks up shared objects in one static map keyed by the exact Class.
 */
package jp.quatenex.android.common.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's one BeanContainer.
 */
public class BeanContainerImpl implements BeanContainer {

    private static final BeanContainerImpl INSTANCE = new BeanContainerImpl();

    private final Map<Class<?>, Object> beans = new ConcurrentHashMap<Class<?>, Object>();

    public static BeanContainer instance() {
        return INSTANCE;
    }

    @Override
    public <T> T getNullableBean(Class<T> type) {
        // A missing key yields null, which cast passes through, while a null type throws
        // NullPointerException.
        return type.cast(beans.get(type));
    }
}
