package com.jalrenor.ph.acl.model.sso;

/** Host-side login details; the handlers only pass it through. */
public class PackageSsoLoginModel {
}
