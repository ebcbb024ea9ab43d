/*
 * Describes one file sync request with an optional stable key and a priority, built through
 * Builder, which falls back to NORMAL priority when none is set. The id and started fields are set
 * from within the package and feed logId, which tags log lines with the elapsed time.
 */
package com.vallavio.ui.policysync;

import com.vallavio.cloudprovider.CloudFile;

import java.util.concurrent.TimeUnit;

public final class Request {

    public final CloudFile cloudFile;
    public final String stableKey;
    public final PolicySync.Priority priority;

    private Request(CloudFile cloudFile, String stableKey, PolicySync.Priority priority){
        this.cloudFile = cloudFile;
        this.stableKey = stableKey;
        this.priority = priority;

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Request{");
        // Produces, for example, Request{/type/account/fileId stableKey(k)}, with the stableKey
        // part only when one exists.
        builder.append('/').append(cloudFile.getProviderType()).append('/').append(cloudFile.getAccountId()).append('/').append(cloudFile.getFileId());
        if (stableKey != null) {
            builder.append(" stableKey(").append(stableKey).append(')');
        }
        builder.append('}');
        return builder.toString();
    }

    private static final long TOO_LONG_LOG = TimeUnit.SECONDS.toNanos(5);
    int id;
    long started;

    /**
     * Elapsed time since started: 2500 ms gives [R7]+2500ms, while anything past five seconds
     * switches to whole seconds, so 7.9 s prints [R7]+7s.
     */
    String logId() {
        long delta = System.nanoTime() - started;
        if (delta > TOO_LONG_LOG) {
            return plainId() + '+' + TimeUnit.NANOSECONDS.toSeconds(delta) + "s";
        }
        return plainId() + '+' + TimeUnit.NANOSECONDS.toMillis(delta) + "ms";
    }

    String plainId() {
        return "[R" + id + "]";
    }

    String getName() {
        return String.valueOf(cloudFile.getName() + "[" + cloudFile.getFileId() + "]");
    }

    /** Builder for {@link Request}. */
    public static final class Builder{
        private CloudFile cloudFile;
        private String stableKey;
        private PolicySync.Priority priority;

        Builder(CloudFile cloudFile) {
            this.cloudFile = cloudFile;
        }

        public Request build() {
            if (priority == null) {
                priority = PolicySync.Priority.NORMAL;
            }
            return new Request(cloudFile, stableKey, priority);
        }
    }
}
