package org.example.allitems;

/**
 * The total and the per-item stopwatch. Both count only while the timer is enabled, not paused and
 * the game runs; the item one also needs a current target. The game state is passed in by the
 * caller, so every change of it must reach the timer through one of these methods.
 */
final class ChallengeTimer {

    private boolean enabled;
    private boolean paused;
    private long totalMs;
    private long itemMs;
    // Start of the segment counting now, or -1 while the stopwatch stands.
    private long totalSince = -1;
    private long itemSince = -1;

    boolean isEnabled() { return enabled; }
    boolean isPaused()  { return paused; }

    long totalElapsed(boolean running) {
        return totalMs + (running && totalSince >= 0 ? now() - totalSince : 0);
    }

    long itemElapsed(boolean running, boolean hasTarget) {
        return itemMs + (running && hasTarget && itemSince >= 0 ? now() - itemSince : 0);
    }

    void enable(boolean running, boolean hasTarget) {
        enabled = true;
        restart(running, hasTarget);
    }

    void disable() {
        enabled = false;
        bank();
    }

    /** Stops both stopwatches and fixes their values. */
    void pause() {
        paused = true;
        bank();
    }

    void resume(boolean running, boolean hasTarget) {
        paused = false;
        restart(running, hasTarget);
    }

    void unpause(boolean running, boolean hasTarget) {
        resume(running, hasTarget);
    }

    void resetAll(boolean running, boolean hasTarget) {
        restart(running, hasTarget);
        totalMs = 0;
        itemMs = 0;
    }

    void resetItem(boolean running, boolean hasTarget) {
        restart(running, hasTarget);
        itemMs = 0;
    }

    /** A fresh state: both at zero, not paused. */
    void setDefaults(boolean enabled, boolean running, boolean hasTarget) {
        this.enabled = enabled;
        this.paused = false;
        resetAll(running, hasTarget);
    }

    void setFromPersistence(long totalMs, long itemMs, boolean enabled, boolean paused,
                            boolean running, boolean hasTarget) {
        this.enabled = enabled;
        this.paused = paused;
        restart(running, hasTarget);
        this.totalMs = totalMs;
        this.itemMs = itemMs;
    }

    /** Adds time counted before the current values were set, e.g. since they were saved. */
    void add(long totalMs, long itemMs) {
        this.totalMs += totalMs;
        this.itemMs += itemMs;
    }

    // Adds the counted segments to the totals and stops both stopwatches.
    private void bank() {
        long now = now();
        if (totalSince >= 0) totalMs += now - totalSince;
        if (itemSince >= 0) itemMs += now - itemSince;
        totalSince = -1;
        itemSince = -1;
    }

    // Banks what ran so far, then starts the stopwatches that count in the given state.
    private void restart(boolean running, boolean hasTarget) {
        bank();
        boolean counts = enabled && !paused && running;
        totalSince = counts ? now() : -1;
        itemSince = counts && hasTarget ? totalSince : -1;
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
