// Stand-in for the host's storage event kind.
package org.talleto.event;

public enum EventType {
    create, update, delete, props
}
