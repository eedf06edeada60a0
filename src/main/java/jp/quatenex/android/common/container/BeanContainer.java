package jp.quatenex.android.common.container;

/**
 * Hands out shared objects by type.
 */
public interface BeanContainer {

    /**
     * The object registered for the type, or null when there is none.
     */
    <T> T getNullableBean(Class<T> type);
}
