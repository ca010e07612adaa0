/*
 * Holds a key and two values, fixed at construction; the key and the first value have getters, and
 * toString prints all three.
 */
package kd.fi.pa.model.impl;

/**
 * An immutable triple: a key and two values.
 */
public class ThreeValueTuple<A, B, C> {

    private final A key;
    private final B value;
    private final C value2;

    public ThreeValueTuple(A key, B value, C value2) {
        this.key = key;
        this.value = value;
        this.value2 = value2;
    }

    public A getKey() {
        return key;
    }

    public B getValue() {
        return value;
    }

    /**
     * String concatenation prints null parts as "null", so a triple of 1, "a" and null prints as
     * ThreeValueTuple{key=1, value=a, value2=null}.
     */
    @Override
    public String toString() {
        return "ThreeValueTuple{" +
                "key=" + key +
                ", value=" + value +
                ", value2=" + value2 +
                '}';
    }
}
