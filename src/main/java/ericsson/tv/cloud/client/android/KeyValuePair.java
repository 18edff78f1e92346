package ericsson.tv.cloud.client.android;

/**
 * An immutable pair of a key and a value.
 */
public class KeyValuePair<K, V> {
    private final K key;
    private final V value;

    /**
     * Neither part is checked, so either may be null.
     */
    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
