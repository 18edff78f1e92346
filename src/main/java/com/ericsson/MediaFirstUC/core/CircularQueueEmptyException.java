/*
 * An unchecked exception that CircularQueue.remove throws when the queue is empty.
 */
package com.ericsson.MediaFirstUC.core;

class CircularQueueEmptyException extends RuntimeException {

    CircularQueueEmptyException() {
        super();
    }
}
