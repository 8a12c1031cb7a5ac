/*
 * Declares the contract for a data collector that can be started, stopped, reset and queried.
 */
package com.pritavex.sdk.framework;

import java.util.Date;

interface DataStateListener
{
    void start();

    void stop();

    void setActive(boolean active);

    boolean isRunning();

    Date getLastTime();

    void reset();
}
