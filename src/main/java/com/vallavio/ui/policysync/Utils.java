package com.vallavio.ui.policysync;

import android.os.Process;

import com.vallavio.cloudprovider.CloudFile;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers of the policy loader. Not the app-wide com.vallavio.util.Utils.
 */
final class Utils {

    private Utils() {
    }

    /**
     * The cache key of a file: "provider type/account id/file id". LruCache.clearByProvider drops
     * a provider's entries by the "provider type/account id" prefix. The builder is reused.
     */
    static String createKey(CloudFile cloudFile, StringBuilder builder) {
        builder.setLength(0);
        builder.append(cloudFile.getProviderType()).append('/')
                .append(cloudFile.getAccountId()).append('/')
                .append(cloudFile.getFileId());
        return builder.toString();
    }

    /** Background threads named "PolicySync-n". */
    static class PolicySyncThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "PolicySync-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
