package com.jalrenor.ph.acl.model;

/** Host-side value; the handlers only pass it through. */
public enum PackageXrayGateStatus {
}
