// Stand-in for the host's system properties service; defaults are boxed so Mockito's any() can stub them.
package org.talleto.confprop;

import java.util.List;

public interface ConfProps {
    String getStringValue(String key, String def);

    Boolean getBooleanValue(String key, Boolean def);

    Integer getIntValue(String key, Integer def);

    Long getLongValue(String key, Long def);

    List<String> getListProperty(String key, List<String> def);

    boolean isSet(String key);
}
