package com.vallavio.ui.policysync;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Two-thread pool whose queue is a PriorityBlockingQueue, so waiting tasks run by priority rather
 * than in submit order. Only PrivacyPolicyHunter instances may be submitted.
 */
class PolicySyncExecutorService extends ThreadPoolExecutor{

    /**
     * Wraps a hunter so the priority queue can compare it; the hunter runs with a null result.
     */
    private static final class PolicySyncFutureTask extends FutureTask<PrivacyPolicyHunter> implements Comparable<PolicySyncFutureTask>{

        private final PrivacyPolicyHunter hunter;

        public PolicySyncFutureTask(PrivacyPolicyHunter hunter){
            super(hunter, null);
            this.hunter = hunter;
        }

        /**
         * Compares this object with the specified object for order.  Returns a negative integer, zero, or a positive integer
         * as this object is less than, equal to, or greater than the specified object.
         *
         * The implementor must ensure <tt>sgn(x.compareTo(y)) == -sgn(y.compareTo(x))</tt> for all <tt>x</tt> and <tt>y</tt>.
         * (This implies that <tt>x.compareTo(y)</tt> must throw an exception iff <tt>y.compareTo(x)</tt> throws an exception.)
         * The implementor must also ensure that the relation is transitive: <tt>(x.compareTo(y)&gt;0 &amp;&amp; y.compareTo(z)&gt;0)</tt>
         * implies <tt>x.compareTo(z)&gt;0</tt>.  Finally, the implementor must ensure that <tt>x.compareTo(y)==0</tt> implies that
         * <tt>sgn(x.compareTo(z)) == sgn(y.compareTo(z))</tt>, for all <tt>z</tt>.
         *
         *
         * It is strongly recommended, but <i>not</i> strictly required that <tt>(x.compareTo(y)==0) == (x.equals(y))</tt>. Generally
         * speaking, any class that implements the <tt>Comparable</tt> interface and violates this condition should clearly indicate this fact.  The
         * recommended language is "Note: this class has a natural ordering that is inconsistent with equals."
         *
         * @param    o the object to be compared.
         * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the
         * specified object.
         * @throws NullPointerException if the specified object is null
         * @throws ClassCastException   if the specified object's type prevents it from being compared to this object.
         */
        @Override
        public int compareTo(PolicySyncFutureTask o) {
            // Higher ordinal sorts first, because p2 - p1 is negative when this task's priority is
            // higher. Ordinals 2 against 1 give 1 - 2 = -1, so this task runs first. Within the
            // same priority, the lower sequence runs first.
            PolicySync.Priority p1 = hunter.getPriority();
            PolicySync.Priority p2 = o.hunter.getPriority();

            // If priority is same, sort by sequence number.
            return p1 == p2 ? hunter.sequence - o.hunter.sequence : p2.ordinal() - p1.ordinal();
        }
    }
    PolicySyncExecutorService() {
        // With an unbounded queue the pool never grows past the core size, so core and maximum are
        // kept equal.
        super(2, 2, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new Utils.PolicySyncThreadFactory());
    }

    /**
     * Only 2G (GPRS, EDGE) drops the pool to one thread. Every other case, including no network or
     * a disconnected one, uses two.
     */
    void adjustThreadCount(NetworkInfo info) {
        if (info == null || !info.isConnectedOrConnecting()) {
            setThreadCount(2);
            return;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                setThreadCount(2);
                break;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:  // 4G
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        setThreadCount(2);
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        setThreadCount(2);
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        setThreadCount(1);
                        break;
                    default:
                        setThreadCount(2);
                        break;
                }
                break;
            default:
                setThreadCount(2);
                break;
        }
    }

    /**
     * Keeps core and maximum equal, so the pool size is exactly threadCount.
     */
    private void setThreadCount(int threadCount) {
        if (threadCount > getMaximumPoolSize()) {
            setMaximumPoolSize(threadCount);
            setCorePoolSize(threadCount);
        } else {
            setCorePoolSize(threadCount);
            setMaximumPoolSize(threadCount);
        }
    }

    @Override
    public Future<?> submit(Runnable runnable) {
        // Goes through execute with the comparable wrapper. The inherited submit would queue a
        // plain FutureTask, which the priority queue cannot compare. A Runnable that is not a
        // PrivacyPolicyHunter throws ClassCastException here.
        PolicySyncFutureTask ftask = new PolicySyncFutureTask((PrivacyPolicyHunter) runnable);
        execute(ftask);
        return ftask;
    }
}
