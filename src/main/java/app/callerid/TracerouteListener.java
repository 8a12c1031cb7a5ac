/*
 * Callback contract extending TracerouteListenerBase with one method that receives a
 * TracerouteResult together with its TestInterface.
 */
package app.callerid;

import com.alvonia.a.b.TracerouteListenerBase;
import com.alvonia.a.c.TracerouteResult;
import com.alvonia.insight.speedtest.common.test.TestInterface;

public interface TracerouteListener extends TracerouteListenerBase {
    void reportTracerouteResult(final TestInterface test, TracerouteResult result);
}
