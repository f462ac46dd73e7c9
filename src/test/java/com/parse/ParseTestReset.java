package com.parse;

/** Lets each test's application initialise Parse again: Parse.destroy() is package-private. */
public final class ParseTestReset {
    public static void destroy() {
        // The eventually queue's own onDestroy fails under Robolectric (no connectivity notifier).
        Parse.eventuallyQueue = null;
        // Order matters: the queue is dropped before destroy runs.
        Parse.destroy();
    }
}
