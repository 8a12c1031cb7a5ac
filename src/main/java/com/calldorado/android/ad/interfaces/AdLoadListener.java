package com.calldorado.android.ad.interfaces;

/**
 * The outcome of one provider's ad request.
 */
public interface AdLoadListener {
    void onLoaded();

    void onFailed();
}
