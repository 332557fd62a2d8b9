// Stand-in for the host's thread binding of the current custom executor.
package org.talleto.async;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CustomExecutor {
    private final ThreadLocal<AsyncCustomExecutorInfo> CURRENT = new ThreadLocal<>();

    public void set(AsyncCustomExecutorInfo info) {
        CURRENT.set(info);
    }

    public void clear() {
        CURRENT.remove();
    }
}
