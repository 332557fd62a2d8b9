package com.jalrenor.ph.acl.listener.artifact;

import java.util.Map;

/**
 * Context of a storage event, created by the host; a listener may attach extra information the host adds to the event.
 */
public interface PackageArtifactEventListenerContext {

    void setEventExtraInfo(Map<String, Object> eventExtraInfo);
}
