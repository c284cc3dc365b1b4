/*
 * Holds two final references. There is no equals or hashCode, so pairs compare by identity in sets
 * and maps.
 */
package com.telletix.oncall.common;

/**
 * Two values carried together, for example an alert source id and the rules changed for it.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
