package com.tallevel.grdroid.interfaces;

/**
 * Paging between positions (days, weeks, pages). Declared in Java so Kotlin callers can read
 * both nav.getActualPosition() and nav.actualPosition.
 */
public interface Navigable {
    /**
     * type 0 moves back one position, 1 moves forward one.
     */
    void executeNavigation(int type);

    int getActualPosition();

    int getMaxPosition();
}
