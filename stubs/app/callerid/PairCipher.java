package app.callerid;

/**
 * Stand-in for the cipher of BroadcastSender's hidden strings. Those strings are hidden from a
 * reader on purpose and are not decoded here: the cipher is not rebuilt and refuses to run.
 * BroadcastSender only reaches it with a non-empty hidden string, and its tables are empty.
 */
public class PairCipher {

    public static void decode(char[] pair, char key1, char key2, char key3, char key4) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
