package app.callerid;

import com.alvonia.a.b.d;
import com.alvonia.a.c.c_2;
import com.alvonia.insight.speedtest.common.test.TestInterface;

public interface TracerouteListener extends d {
    /**
     * Called with the test that was run and its result.
     */
    void reportTracerouteResult(final TestInterface test, c_2 result);
}
