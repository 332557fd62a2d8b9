// Stand-in for the host's (unchecked) configuration rejection.
package org.talleto.config;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
