// Stand-in for the host's storage event hints: each hint is a string made of the type's prefix and a value.
package org.talleto.event;

import java.util.Arrays;
import java.util.Set;

public enum EventHintType {
    RemoveRepo, PackageIndexExtraInfo;

    public String getPrefix() {
        return name() + ":";
    }

    public static boolean contains(Set<String> hints, EventHintType... types) {
        return hints.stream().anyMatch(hint -> Arrays.stream(types).anyMatch(t -> hint.startsWith(t.getPrefix())));
    }

    public static String getValue(Set<String> hints, EventHintType type) {
        return hints.stream().filter(hint -> hint.startsWith(type.getPrefix()))
                .map(hint -> hint.substring(type.getPrefix().length())).findFirst().orElse(null);
    }
}
