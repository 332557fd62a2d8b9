/*
 * Names the five permission kinds tests can refer to.
 */
package com.jalrenor.ph.testing;

public enum PermissionType {
    READ, DELETE, WRITE, ANNOTATE, MANAGE
}
