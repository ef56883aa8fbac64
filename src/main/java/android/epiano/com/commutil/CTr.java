package android.epiano.com.commutil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A timed transaction. Go() starts its clock; the CTrSet that holds it kills it once it has run
 * longer than its timeout, and setT0() starts the clock again.
 */
public class CTr {
    private static final AtomicLong sNextId = new AtomicLong(1);

    public final String uniqueId = "tr" + sNextId.getAndIncrement();
    volatile long t0 = 0;
    volatile int timeout = Integer.MAX_VALUE;
    volatile int resendInterval = 0;
    volatile boolean started = false;
    volatile boolean mKilled = false;

    void setTimeout(int ms) {
        timeout = ms;
    }

    void setResendInterval(int ms) {
        resendInterval = ms;
    }

    void Go() {
        setT0(System.currentTimeMillis());
        started = true;
    }

    boolean killed() {
        return mKilled;
    }

    void setT0(long t) {
        t0 = t;
        mKilled = false;
    }

    /**
     * Kills the transaction when it was started and its timeout has passed at now.
     */
    void checkTimeout(long now) {
        if (started && !mKilled && now - t0 > timeout)
            mKilled = true;
    }
}
