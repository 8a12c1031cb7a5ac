/*
 * Handles the PACEMAKER broadcast, which carries an encrypted packages payload from another
 * client. When the action matches (prefixed or short form) and the handler is ready, it reads the
 * payload bytes, a second byte array for PayloadCipher.create, and the sender clid. Each comes
 * from a prefixed extra, with an unprefixed key as fallback. It drops broadcasts carrying its own
 * clid and stamps the sender's registry entry with the current time. It then decrypts and parses
 * the JSON, and applyPackages and the registry merge keep only payload parts dated later than what
 * is stored. Other actions go to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import core.PayloadCipher;
import app.callerid.ScreenPrefs;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.ClientEntry;
import com.calldorado.data.ClientRegistry;
import com.calldorado.data.PackagesPayload;
import com.calldorado.data.PriorityEntry;
import com.calldorado.data.ScreenPriority;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PacemakerPackagesHandler extends IntentChainHandler {
    /**
     * This field is assigned in the static block, after initStatics has run.
     */
    private static final String logTag;

    public PacemakerPackagesHandler(Context context) {
        super(context);
    }

    // counters that drive the obfuscated branches
    private static int stateA;
    /**
     * Both counters are static state shared by all instances, advanced modulo 128 on each pass;
     * only the parity of each step chooses which of two paths runs.
     */
    private static int stateB;

    static {
        // The fields declared at the bottom of the class have no initializers, so the values
        // assigned here are not reset afterwards; initStatics then fills keyBytes.
        stateA = 0;
        stateB = 1;
        xorEnabled = true;
        keyShift = 94;
        useLength = true;
        charTable = new char[]{};
        initStatics();
        logTag = PacemakerPackagesHandler.class.getSimpleName();
        int i = stateA + 39;
        stateB = i % 128;
        int i2 = i % 2;
    }

    @Override
    public final void handleIntent(Intent intent) {
        // i stays 1 and is used as the switch value that selects the unprefixed clid fallback
        // further down.
        int i = 1;
        JSONObject json = null;
        int counter = stateB + 1;
        stateA = counter % 128;
        // Labelled blocks carry the control flow. Breaking out of matched accepts the action and
        // leads to the ready check. Breaking out of checkAction skips straight to forwarding the
        // intent.
        checkAction: {
            matched: {
                if (counter % 2 != 0) {
                    boolean equals = intent.getAction().equals("com.calldorado.android.intent.PACEMAKER");
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                    if (equals) {
                        break matched;
                    }
                } else {
                    switch (!intent.getAction().equals("com.calldorado.android.intent.PACEMAKER") ? 0 : 1) {
                        case 1:
                            break matched;
                        default:
                            break;
                    }
                }
                // This path is reached when the prefixed action did not match; the short PACEMAKER
                // action is accepted here as well.
                int step = stateA + 123;
                stateB = step % 128;
                switch (step % 2 == 0 ? 67 : 54) {
                    case 67: {
                        boolean equals = intent.getAction().equals("PACEMAKER");
                        try {
                            int trap = 57 / 0;
                        } catch (Throwable th) {
                            throw th;
                        }
                        if (equals) {
                            break;
                        }
                        break checkAction;
                    }
                    default:
                        switch (intent.getAction().equals("PACEMAKER") ? 71 : 31) {
                            case 31:
                                break checkAction;
                            default:
                                break;
                        }
                        break;
                }
            }
            // A matching intent that arrives before the handler is ready is not consumed; it falls
            // out of checkAction and is forwarded to nextHandler.
            if (ready) {
                DebugLog.debug(logTag, " processing intent ...");
                this.intent = intent;
                // getExtras() must be non-null here. Each of the three values is read from its
                // prefixed key first, and from the unprefixed key only when the prefixed one is
                // absent.
                byte[] packagesExtra = this.intent
                        .getExtras()
                        .getByteArray("CALLDORADO_PACKAGES_EXTRA");
                // A null prefixed payload maps to 9, which takes the default case and reads
                // PACKAGES_EXTRA. A present payload maps to 4 and is kept.
                switch (packagesExtra == null ? 9 : 4) {
                    case 4:
                        break;
                    default: {
                        int step = stateB + 105;
                        stateA = step % 128;
                        if (step % 2 != 0) {
                            packagesExtra = this.intent
                                    .getExtras()
                                    .getByteArray("PACKAGES_EXTRA");
                            try {
                                int trap = 43 / 0;
                                break;
                            } catch (Throwable th) {
                                throw th;
                            }
                        }
                        packagesExtra = this.intent
                                .getExtras()
                                .getByteArray("PACKAGES_EXTRA");
                        break;
                    }
                }
                // This array becomes the third argument to PayloadCipher.create and may still be
                // null if neither key is present.
                byte[] packagesExtra2 = this.intent
                        .getExtras()
                        .getByteArray("CALLDORADO_PACKAGES_EXTRA_2");
                switch (packagesExtra2 == null ? 68 : 77) {
                    case 77:
                        break;
                    default:
                        packagesExtra2 = this.intent
                                .getExtras()
                                .getByteArray("PACKAGES_EXTRA_2");
                        break;
                }
                String stringExtra = this.intent
                        .getStringExtra("CALLDORADO_PACKAGES_EXTRA_3");
                // Because i is 1, a null prefixed clid selects case 1, which reads
                // PACKAGES_EXTRA_3.
                switch (stringExtra != null ? 0 : i) {
                    case 1:
                        stringExtra = this.intent.getStringExtra("PACKAGES_EXTRA_3");
                        break;
                    default:
                        break;
                }
                ClientConfig config = CalldoradoApplication.get(this.context).getClientConfig();
                DebugLog.info(logTag, "Broadcast received from clid: " + String.valueOf(stringExtra));
                // A broadcast carrying this app's own clid returns before the registry or screen
                // prefs are touched.
                if (stringExtra != null && stringExtra.equals(config.getClid())) {
                    int step = stateA + 57;
                    stateB = step % 128;
                    if (step % 2 == 0) {}
                    DebugLog.info(logTag, "Broadcast received from self...returning");
                    return;
                }
                // When findByClid returns an entry, its last-seen time is set and the registry is
                // written back through setClientRegistry. With no stored registry, or no matching
                // entry, nothing changes.
                ClientRegistry registry = config.getClientRegistry();
                switch (registry != null ? 18 : 34) {
                    case 34:
                        break;
                    default: {
                        ClientEntry entry = registry.findByClid(stringExtra);
                        if (entry != null) {
                            entry.setLastSeen(System.currentTimeMillis());
                            config.setClientRegistry(registry);
                        }
                        break;
                    }
                }
                // rawJson ends up null when decrypt returns null or the UTF-8 decoding throws
                // UnsupportedEncodingException. Other exceptions from create or decrypt are not
                // caught here and leave the method.
                String rawJson;
                decrypt: {
                    try {
                        // The first two cipher arguments come from decodeString and are interned;
                        // the second is passed as its default-charset bytes.
                        byte[] decrypted = PayloadCipher.create(decodeString("").intern(),
                                decodeString("").intern().getBytes(), packagesExtra2).decrypt(packagesExtra);
                        if (decrypted != null) {
                            rawJson = new String(decrypted, 0, decrypted.length, "UTF-8");
                            break decrypt;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        rawJson = null;
                        break decrypt;
                    }
                    int step = stateA + 11;
                    stateB = step % 128;
                    if (step % 2 == 0) {
                        rawJson = null;
                    } else {
                        rawJson = null;
                    }
                }
                if (rawJson != null) {
                    DebugLog.debug(logTag, "rawJsonStr" + String.valueOf(rawJson));
                    // Malformed JSON is printed via printStackTrace and leaves json null, so
                    // nothing is applied; the intent is still consumed.
                    try {
                        json = new JSONObject(rawJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        CalldoradoApplication application = CalldoradoApplication.get(this.context);
                        // Screen priority and client registry are applied independently, so a
                        // stale priority does not stop a newer registry from being stored.
                        PackagesPayload payload = PackagesPayload.fromJson(json);
                        applyPackages(application, payload.getScreenPriority());
                        ClientRegistry newRegistry = payload.getClientRegistry();
                        // A received registry replaces the stored one only when its updated date
                        // is strictly later; equal timestamps keep the stored one. With nothing
                        // stored, the received registry is taken as is.
                        if (newRegistry != null) {
                            ClientRegistry currentRegistry = application.getClientConfig().getClientRegistry();
                            if (currentRegistry != null) {
                                int step = stateA + 91;
                                stateB = step % 128;
                                if (step % 2 == 0) {}
                                if (newRegistry.getUpdated().after(currentRegistry.getUpdated())) {
                                    application.getClientConfig().setClientRegistry(newRegistry);
                                }
                            } else {
                                application.getClientConfig().setClientRegistry(newRegistry);
                            }
                        }
                    }
                }
                // Both parity outcomes return, so a handled intent is never passed to nextHandler.
                int step = stateB + 21;
                stateA = step % 128;
                if (step % 2 != 0) {
                    return;
                }
                return;
            }
        }
        // Reached for non-matching actions and for matching actions that arrive before ready.
        if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }

    /**
     * Does nothing for a null priority. It stores the received priority when none is stored yet,
     * or when the received one is dated strictly later. It then walks the entries and, for each
     * entry whose package name equals appPackageName ignoring case, copies that entry's priority
     * into the client config. When several entries match, the last one wins, because each match
     * overwrites the previous value.
     */
    private void applyPackages(CalldoradoApplication application, ScreenPriority priority) {
        try {
            if (priority != null) {
                ScreenPrefs screenPrefs = application.getScreenPrefs();
                if (screenPrefs.getScreenPrio() != null) {
                    // 13 is chosen when the stored priority is at least as new; that returns
                    // without storing anything.
                    switch (priority.getUpdated().after(screenPrefs.getScreenPrio().getUpdated()) ? 86 : 13) {
                        case 86:
                            break;
                        default:
                            return;
                    }
                }
                // The priority is saved before its entries are examined, so it stays stored even
                // when no entry matches.
                application.getScreenPrefs().setScreenPrio(priority);
                Iterator<PriorityEntry> iterator = priority.getEntries().iterator();
                int step = stateA + 13;
                stateB = step % 128;
                if (step % 2 == 0) {}
                while (true) {
                    switch (iterator.hasNext() ? 0 : 1) {
                        case 0: {
                            PriorityEntry entry = iterator.next();
                            Context context = this.context;
                            int innerStep = stateB + 107;
                            stateA = innerStep % 128;
                            if (innerStep % 2 != 0) {}
                            String appPackageName;
                            // appPackageName comes from a reflective call whose class and method
                            // names are built by buildKeyString, and it is fetched again for every
                            // entry. A failure is rethrown as its cause when one exists, so an
                            // InvocationTargetException surfaces as the underlying exception.
                            try {
                                byte first = (byte) (keyBytes[8] - 1);
                                Class<?> type = Class.forName(buildKeyString(first, (byte) first, (byte) keyBytes[38]));
                                byte second = keyBytes[38];
                                byte third = second;
                                appPackageName = (String) type.getMethod(buildKeyString(second, third, (byte) (third + 1)), null).invoke(context, null);
                            } catch (Throwable e) {
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw e;
                            }
                            switch (appPackageName.equalsIgnoreCase(entry.getPackageName()) ? 39 : 37) {
                                case 39:
                                    application.getClientConfig().setPriority(entry.getPriority());
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        default:
                            return;
                    }
                }
            }
            int step = stateB + 111;
            stateA = step % 128;
            if (step % 2 != 0) {}
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Decodes an obfuscated string constant with the character table.
    private static String decodeString(String str) {
        // Reads str as ISO-8859-1 bytes. With xorEnabled true, as the static block sets it,
        // control breaks out of decode to the loop at the end, which maps each byte through
        // charTable at index byte + 127 and subtracts keyShift.
        try {
            int i = 0;
            int step = stateA + 13;
            stateB = step % 128;
            byte[] bytes;
            char[] table;
            int shift;
            decode: {
                if (step % 2 == 0) {
                    bytes = str.getBytes("ISO-8859-1");
                    table = charTable;
                    shift = keyShift;
                    boolean xor = xorEnabled;
                    int branch;
                    try {
                        int length = ((Object[]) null).length;
                        branch = xor ? 0 : 1;
                    } catch (Throwable th) {
                        throw th;
                    }
                    switch (branch) {
                        case 0:
                            break decode;
                        default:
                            break;
                    }
                } else {
                    bytes = str.getBytes("ISO-8859-1");
                    table = charTable;
                    shift = keyShift;
                    switch (xorEnabled ? 65 : 60) {
                        case 65:
                            break decode;
                        default:
                            break;
                    }
                }
                if (useLength) {
                    int length = ((Object[]) null).length;
                    char[] chars = new char[length];
                    int innerStep = stateA + 25;
                    stateB = innerStep % 128;
                    if (innerStep % 2 == 0) {}
                    int index = 0;
                    while (true) {
                        switch (index < length ? 0 : 1) {
                            case 0:
                                chars[index] = (char) (table[((char[]) null)[length - 1 - index] - 127] - shift);
                                index++;
                                continue;
                            default:
                                return new String(chars);
                        }
                    }
                }
                int length = ((Object[]) null).length;
                char[] chars = new char[length];
                for (; i < length; i++) {
                    chars[i] = (char) (table[((int[]) null)[length - 1 - i] - 127] - shift);
                }
                return new String(chars);
            }
            // Index length - 1 - i reverses the order; with three bytes, output position 0 is
            // taken from the last byte.
            int length = bytes.length;
            char[] chars = new char[length];
            while (true) {
                switch (i < length ? 30 : 93) {
                    case 30:
                        chars[i] = (char) (table[bytes[length - 1 - i] + 127] - shift);
                        i++;
                        continue;
                    default: {
                        String decoded = new String(chars);
                        int innerStep = stateB + 109;
                        stateA = innerStep % 128;
                        if (innerStep % 2 != 0) {}
                        return decoded;
                    }
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Builds an obfuscated name from the key bytes.
    private static String buildKeyString(short byteV1, int byteV2, short byteV3) {
        // Output length, starting key offset and first character are all linear in the arguments.
        // For example, byteV2 of 0 gives 14 output bytes, and byteV3 of 0 starts reading keyBytes
        // at index 4. Each further character is the key byte at the advancing offset plus the
        // previous character minus 8.
        int byteVal = byteV2 * 9 + 14;
        int offs = byteV3 * 22 + 4;
        int chVal = 103 - byteV1 * 6;
        byte[] keyLocal = keyBytes;
        byte[] output = new byte[byteVal];
        int i = byteVal - 1;
        int index;
        switch (keyLocal == null ? 1 : 0) {
            case 0:
                index = 0;
                break;
            default: {
                int step = stateA + 97;
                stateB = step % 128;
                if (step % 2 == 0) {}
                index = 0;
                offs++;
                chVal = i + chVal - 8;
                break;
            }
        }
        // The loop writes one byte and returns once slot byteVal - 1 is filled; otherwise it reads
        // the next key byte. So exactly byteVal - 1 key bytes are consumed.
        while (true) {
            output[index] = (byte) chVal;
            int nextI = index + 1;
            if (index == i) {
                // The deprecated String(byte[], int) constructor uses its int argument as the high
                // byte of every char. With 0, each byte becomes the char of the same unsigned
                // value.
                return new String(output, 0);
            }
            byte b = keyLocal[offs];
            int step = stateA + 49;
            stateB = step % 128;
            switch (step % 2 == 0 ? 1 : 0) {
                case 1:
                    index = nextI;
                    break;
                default:
                    index = nextI;
                    break;
            }
            offs++;
            chVal = b + chVal - 8;
        }
    }

    /**
     * Called from the static block before logTag is set; keyBytes must be assigned before any
     * buildKeyString call reads it.
     */
    private static void initStatics() {
        int i = stateB + 117;
        stateA = i % 128;
        if (i % 2 != 0) {}
        keyBytes = new byte[]{};
        keyLength = 210;
        i = stateA + 103;
        stateB = i % 128;
        if (i % 2 == 0) {}
    }

    /**
     * The unchecked cast to the inferred type parameter lets any Throwable be thrown without a
     * throws clause. The RuntimeException return type lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * charTable, xorEnabled, useLength and keyShift are read by decodeString and assigned only in
     * the static block.
     */
    private static char[] charTable;
    private static boolean xorEnabled;
    private static boolean useLength;
    /**
     * Read by buildKeyString, and by applyPackages to form the arguments it passes there.
     */
    private static byte[] keyBytes;
    private static int keyShift;
    private static int keyLength;
}
