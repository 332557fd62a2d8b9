/*
 * Lombok data holder, built through a generated builder, for a repo key, scope, package name,
 * version and one int field.
 */
package com.jalrenor.ph.pypi.command.remote.index;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PypiSimpleIndexDescriptor {
    private String repoKey;
    private String scope;
    private String packageName;
    private String version;
    private int relativeParentsAllowed;
}
