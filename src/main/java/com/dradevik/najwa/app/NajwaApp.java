/*
 * Keeps a single Mesh, created on the first mesh() call, and lets any Context reach it through the
 * application object.
 */
package com.dradevik.najwa.app;

import android.app.Application;
import android.content.Context;

/** One Mesh for the whole process, reachable from any Context. */
public final class NajwaApp extends Application {

    private Mesh mesh;

    public Mesh mesh() {
        if (mesh == null) mesh = new Mesh(this);
        return mesh;
    }

    public static Mesh mesh(Context c) {
        return ((NajwaApp) c.getApplicationContext()).mesh();
    }
}
