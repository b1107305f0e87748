package com.jalnetra.wearlibrary.wear.util;

/**
 * The watch side's name for the library's ExecutionQueue: runnables run one at a time on one
 * background thread.
 */
public class ExecutionQueue extends com.jalnetra.wearlibrary.phone.util.ExecutionQueue {
    public ExecutionQueue() {
        super();
    }

    public ExecutionQueue(String threadName) {
        super(threadName);
    }
}
