package com.ais.application;

import android.app.Application;

import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.quaneto.callrecorder.cdonative.RecordButtonView;

/**
 * The application class the manifest names; MainActivity casts getApplication() to it. It names
 * the app's record button as the view the caller-ID overlay shows among its actions.
 */
public class AdApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CalldoradoCustomView.className = RecordButtonView.class.getName();
    }
}
