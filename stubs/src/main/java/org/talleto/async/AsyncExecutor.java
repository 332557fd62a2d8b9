// Stand-in for the host's async executor (only passed through by the handlers).
package org.talleto.async;

public interface AsyncExecutor {
}
