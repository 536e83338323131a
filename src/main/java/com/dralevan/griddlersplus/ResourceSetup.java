/*
 * A static holder, so loadResources must run before anything reads resources, which stays null
 * until then.
 */
package com.dralevan.griddlersplus;

import android.content.res.Resources;

/** Keeps the app's resources for the parts that choose among them without a context. */
public class ResourceSetup {
    public static Resources resources;

    public static void loadResources(Resources res) {
        resources = res;
    }
}
