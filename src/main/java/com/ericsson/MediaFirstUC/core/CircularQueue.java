/*
 * A fixed-capacity ring buffer that overwrites its oldest element when full. add writes at head
 * and remove reads at tail, both wrapping modulo maximumSize, while count holds the number of live
 * elements. Every method that touches these indices is synchronized on the instance. maximumSize
 * is only assigned in the constructor, so maximumSize() reads it without locking.
 */
package com.ericsson.MediaFirstUC.core;

import java.security.InvalidParameterException;

public class CircularQueue<T> {

    private int maximumSize;
    private int head;
    private int tail;
    private int count;
    private T[] circularQueue;

    public CircularQueue(int maximumSize) {
        if (maximumSize <= 0) {
            throw new InvalidParameterException("size cannot be <= 0");
        }

        this.maximumSize = maximumSize;
        this.head = 0;
        this.tail = 0;
        this.count = 0;
        // Java cannot create a generic array, so an Object array is cast to T[]; the array never
        // leaves the class.
        this.circularQueue = (T[])new Object[this.maximumSize];
    }

    public synchronized boolean isEmpty() {
        return (this.count == 0);
    }

    public synchronized int count() {
        return this.count;
    }

    public int maximumSize() {
        return this.maximumSize;
    }

    public synchronized void clear() {
        for (int i = 0; i < this.count; ++i) {
            this.circularQueue[i] = null;
        }

        this.head = 0;
        this.tail = 0;
        this.count = 0;
    }

    public synchronized void add(T element) {
        // Example with size 3: after adding a, b and c, head and tail are both 0 and count is 3.
        // Adding d overwrites a at index 0 and moves both indices to 1, so the next remove returns
        // b.
        this.circularQueue[this.head] = element;
        this.head = (this.head + 1) % this.maximumSize;

        // Queue is full so we need to adjust tail.
        if (this.count == this.maximumSize) {
            this.tail = (this.tail + 1) % this.maximumSize;
        }
        // Caps count at maximumSize, because an add into a full queue replaces an element instead
        // of growing the queue.
        this.count = Math.min((this.count + 1), this.maximumSize);
    }

    public synchronized T remove() throws CircularQueueEmptyException {
        if (this.count == 0) {
            throw new CircularQueueEmptyException();
        }

        T element = this.circularQueue[this.tail];
        // Clearing the slot drops the queue's reference to the removed element.
        this.circularQueue[this.tail] = null;

        --this.count;

        this.tail = (this.tail + 1) % this.maximumSize;

        return element;
    }
}
