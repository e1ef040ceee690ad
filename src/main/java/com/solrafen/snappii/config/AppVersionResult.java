package com.solrafen.snappii.config;

/**
 * Version of an app's config as the server reports it: the version number and the time it was
 * published.
 */
public class AppVersionResult {
    public int appVersion;
    public long versionTimeStamp;
}
