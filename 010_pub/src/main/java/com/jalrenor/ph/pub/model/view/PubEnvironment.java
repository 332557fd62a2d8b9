package com.jalrenor.ph.pub.model.view;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One entry of a pubspec's environment (e.g. sdk or flutter) and its version constraint.
 */
@Getter
@AllArgsConstructor
public class PubEnvironment {
    private final String name;
    private final String version;
}
