package app.callerid;

import java.nio.charset.StandardCharsets;

public final class ByteTable {

    private static int state=0;private static int seed=1;

    static {
        byte[] table = new byte[1407];

        System.arraycopy(("").getBytes(StandardCharsets.ISO_8859_1),
                0, table, 0, 1407);

        bytes = table;

        int next = seed + 23;
        state = next % 128;
        if (next % 2 != 0) {}
    }

    public static final byte[] bytes;

}
