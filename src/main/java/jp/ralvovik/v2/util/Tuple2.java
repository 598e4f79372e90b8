/*
 * Two values in final public fields; with no equals or hashCode, tuples compare by identity.
 */
package jp.ralvovik.v2.util;

public final class Tuple2<A, B> {

    public final A first;
    public final B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
