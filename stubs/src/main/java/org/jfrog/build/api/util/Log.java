// Stand-in for the maker's build-library log interface (the handlers pass an slf4j wrapper).
package org.jfrog.build.api.util;

import java.io.Serializable;

public interface Log extends Serializable {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);
}
