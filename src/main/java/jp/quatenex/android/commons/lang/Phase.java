package jp.quatenex.android.commons.lang;

/**
 * Server phase a build talks to.
 */
public enum Phase {
    BETA, RELEASE
}
