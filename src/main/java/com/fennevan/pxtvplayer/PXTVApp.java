/*
 * Builds the profile store, then the catalog cache that takes it, when the process starts, and
 * exposes both through the static instance. If a constructor throws, the fields after it stay null
 * and the error is kept in initError.
 */
package com.fennevan.pxtvplayer;

import android.app.Application;

import app.catalog.CatalogCache;
import app.catalog.ProfileStore;

public class PXTVApp extends Application {
    public CatalogCache repository;
    public ProfileStore profileStore;
    public Throwable initError;
    public static PXTVApp instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        try {
            profileStore = new ProfileStore(this);
            repository = new CatalogCache(this, profileStore);
        } catch (Throwable t) {
            initError = t;
        }
    }
}
