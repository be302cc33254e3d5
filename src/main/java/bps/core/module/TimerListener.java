package bps.core.module;

/**
 * A task the platform scheduler checks on every tick: when {@link #isTime(long)} answers true,
 * {@link #onTimer(long)} runs. Times are epoch milliseconds.
 */
public interface TimerListener {

    boolean isTime(long time);

    void onTimer(long time);

    /**
     * Whether a running {@link #onTimer(long)} may be interrupted, e.g. on shutdown.
     */
    boolean isInterruptable();

    String getListenerName();
}
