/*
 * Three values in final public fields; with no equals or hashCode, tuples compare by identity.
 */
package jp.ralvovik.v2.util;

public final class Tuple3<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Tuple3(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
