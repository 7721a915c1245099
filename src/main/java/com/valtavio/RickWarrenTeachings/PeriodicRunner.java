/*
 * Stores one Runnable, fixed at construction.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Holds a task to be run periodically on the main thread.
 */
public class PeriodicRunner {

    private final Runnable task;

    public PeriodicRunner(Runnable task) {
        this.task = task;
    }
}
