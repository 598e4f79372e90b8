/*
 * A single-method callback taking one typed value, usable as a lambda.
 */
package jp.ralvovik.util;

/**
 * A callback that takes one value. WebClient uses Runner&lt;Runnable&gt; as the thread a result is
 * settled on, and CollectionUtils.forEach calls it once per item.
 */
public interface Runner<T> {
    void run(T value);
}
