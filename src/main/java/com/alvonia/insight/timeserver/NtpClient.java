/*
 * Queries a time server with one 48-byte NTP client request over UDP port 123 and converts the
 * reply's transmit timestamp to Unix milliseconds. requestTime stores the result in timeMillis,
 * and getTime returns it. So getTime is meaningful only after requestTime has returned true; a
 * failure keeps the earlier value, which is 0 before any success.
 */
package com.alvonia.insight.timeserver;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class NtpClient {

    private static final String TAG = NtpClient.class.getSimpleName();
    private long timeMillis;

    public boolean requestTime(String host, int timeout) {

        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            InetAddress address = InetAddress.getByName(host);
            // Request and reply share this buffer, which holds the whole 48-byte NTP header.
            byte[] buf = new byte[48];
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

            // LI = 0, version 3, mode 3 (client)
            buf[0] = 0x1B;

            clearTimestamp(buf, 40);

            socket.send(packet);

            // The reply packet wraps the same buffer, so the answer overwrites the request in
            // place and is read back from offset 40.
            packet = new DatagramPacket(buf, buf.length);

            socket.receive(packet);

            socket.close();

            // transmit timestamp of the server reply
            timeMillis = readTimestamp(buf, 40);

            return true;

        } catch (Exception e) {
            // Any failure, including a receive timeout, is logged and returns false with
            // timeMillis unchanged.
            Log.d(TAG, "request time failed: " + e);

        } finally {
            if(socket != null) {
	            socket.close();
            }
        }

        return false;
    }

    public long getTime(){
        return timeMillis;
    }

    /**
     * Builds a big-endian unsigned 32-bit value in a long. Each signed byte is first mapped to
     * 0..255; for example, byte 0xFF gives i = -1, which becomes 0x80 + 0x7F = 255. Bytes 00 00 01
     * 02 yield 258.
     */
    private long readUint32(byte[] buf, int offset) {


        int i;
        long value = 0;

        if (((i = buf[offset + 3]) & 0x80) == 0x80) {
            value += 0x80 + (i & 0x7F);
        } else {
            value += i;
        }

        value += ((long) (((i = buf[offset + 1]) & 0x80) == 0x80 ? 0x80 + (i & 0x7F) : i) << 16)
                + ((long) (((i = buf[offset + 0]) & 0x80) == 0x80 ? 0x80 + (i & 0x7F) : i) << 24)
                + ((long) (((i = buf[offset + 2]) & 0x80) == 0x80 ? 0x80 + (i & 0x7F) : i) << 8);
        return value;
    }

    // converts an NTP timestamp (seconds since 1900 + fraction) to Unix millis
    private long readTimestamp(byte[] buf, int offset) {
        long seconds = readUint32(buf, offset);

        // Multiplying by 1000 before dividing by 2^32 keeps millisecond precision. For example,
        // fraction 0x80000000 gives 2147483648000 / 4294967296 = 500 ms.
        long fractionScaled = readUint32(buf, offset + 4) * 1000L;

        long value = fractionScaled / 0x100000000L;

        // Shifts seconds from the NTP epoch to the Unix epoch.
        seconds -= 2208988800L;

        value = seconds * 1000L + value;

        return value;
    }

    private void clearTimestamp(byte[] buf, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            buf[i] = 0;
        }
    }
}
