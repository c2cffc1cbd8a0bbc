package jp.co.fenrovex.bsd.ad.sdk.core.util;

/**
 * A deadline: it is over once the given time has passed since it was set.
 * <p>
 * {@link #over()} and {@link #isOver()} are the same test.
 */
public class Timeout {

    private long mDeadline;

    /**
     * {@linkplain Timeout} class.
     *
     * @param millis time until it is over (unit : ms)
     */
    public Timeout(int millis) {
        SetTimeout(millis);
    }

    /**
     * Restarts the timer.
     *
     * @param millis time from now until it is over (unit : ms)
     */
    public void SetTimeout(int millis) {
        mDeadline = System.nanoTime() + millis * 1000000L;
    }

    /** @return true once the time has passed */
    public boolean over() {
        return System.nanoTime() - mDeadline >= 0;
    }

    /** @return true once the time has passed */
    public boolean isOver() {
        return over();
    }
}
