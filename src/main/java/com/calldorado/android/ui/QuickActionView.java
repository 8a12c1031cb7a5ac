package com.calldorado.android.ui;

/**
 * Holder of the quick-action callbacks that the caller-header views send.
 */
public class QuickActionView {

    public interface QuickActionListener {
        void onMuteClicked();

        void onSmsClicked();
    }
}
