/*
 * Callback given a package name and whether it is installed.
 */
package com.welvelio.adsplugin.ads.listener;

public interface PackageChangedListener {
    void packageChanged(String pkg, boolean installed);
}
