package com.zentetor.flironesdk;

/**
 * Build settings of the library. The blacklist (licence) check is always enabled.
 */
public final class BuildConfig {
    public static final boolean blacklistEnabled = true;
}
