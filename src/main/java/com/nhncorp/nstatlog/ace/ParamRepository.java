package com.nhncorp.nstatlog.ace;

/**
 * Keeps the time of the last event between runs; it goes out as the next run's "bt".
 */
public interface ParamRepository {

    long loadTime();

    void saveTime(long time);
}
