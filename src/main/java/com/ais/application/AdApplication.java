package com.ais.application;

import android.app.Application;

/**
 * The application class the manifest names; MainActivity casts getApplication() to it.
 */
public class AdApplication extends Application {
}
