package jp.quatenex.android.commons.nstat;

/**
 * Hands out the current session.
 */
public interface SessionFactory {

    Session getSession();
}
