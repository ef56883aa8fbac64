package android.epiano.com.commutil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transactions by uniqueId, in the order they were added. Its thread checks them every
 * CHECK_INTERVAL_MS and kills those past their timeout, until Stop(). Iterating TrMap needs a
 * lock on it.
 */
public class CTrSet {
    static final long CHECK_INTERVAL_MS = 100;

    final Map<String, CTr> TrMap = Collections.synchronizedMap(new LinkedHashMap<String, CTr>());
    private volatile boolean mRunning = true;
    final Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (mRunning) {
                long now = System.currentTimeMillis();
                synchronized (TrMap) {
                    for (CTr tr : TrMap.values())
                        tr.checkTimeout(now);
                }
                try {
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }, "CTrSet");

    public CTrSet() {
        mThread.setDaemon(true);
        mThread.start();
    }

    void addTr(String uniqueId, CTr tr) {
        TrMap.put(uniqueId, tr);
    }

    void removeTr(String uniqueId) {
        TrMap.remove(uniqueId);
    }

    void Stop() {
        mRunning = false;
        mThread.interrupt();
        try {
            mThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
