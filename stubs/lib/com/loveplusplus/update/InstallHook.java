// Stand-in for the update checker library (com.loveplusplus.update), which no registry serves
// here: the hook called on the main thread when a newer version is found.
package com.loveplusplus.update;

public interface InstallHook {
    /** Gets the package address; true lets the install go on at once. */
    boolean beforeInstall(String url);
}
