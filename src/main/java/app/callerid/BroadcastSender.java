/*
 * Announces this app's state to other installed packages by finding the broadcast receivers for an
 * action and sending each one its own explicit copy of the intent. One path sends a pacemaker pair
 * that carries encrypted JSON of screen priority and client registry, the random bytes given to
 * the cipher, and the client id. The other path sends the GUID, the caller's tag and a string
 * fetched by reflection, either under the caller's action or under two fixed actions. The static
 * initializer sets the key table and seed before any send, and every failure is rethrown
 * unchecked.
 */
package app.callerid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import core.PayloadCipher;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.ClientRegistry;
import com.calldorado.data.ScreenPriority;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;

public class BroadcastSender {

    /**
     * getString passes these four chars to PairCipher.decode in the order 1, 2, 4, 3, not in the
     * order they are declared here.
     */
    private static char cipherKey1 = '\u7ab9';
    private static char cipherKey2 = '\u2584';
    private static char cipherKey3 = '\u5bda';
    private static char cipherKey4 = '\u027c';

    /**
     * keyTable and keySeed drive decodeTableString and the reflective lookups; initTables assigns
     * both of them.
     */
    private static byte[] keyTable;
    private static int keySeed;

    static {
        // This runs once when the class loads, so the tables are set before any constructor can
        // send.
        initTables();
    }

    private static final String TAG = BroadcastSender.class.getSimpleName();

    /**
     * Every constructor sends at once; this one uses from only for logging and takes the pacemaker
     * path, with no tag or action.
     */
    public BroadcastSender(Context context, String from) {
        DebugLog.a(TAG, "from = " + from);
        sendTypeOfPriorityChangedBroadcast(context, null, null, true);
    }

    /**
     * Takes the ID path: it broadcasts to action if that is non-null, otherwise to the two fixed
     * actions, and tag travels as extra 5.
     */
    public BroadcastSender(Context context, String tag, String action) {
        DebugLog.a(TAG, "from 2 tag = " + tag + ", action = " + action);
        sendTypeOfPriorityChangedBroadcast(context, tag, action, false);
    }

    /**
     * Any Throwable from any step, checked or not, is rethrown unchanged through sneakyThrow, so
     * both constructors can surface checked exceptions without a throws clause.
     */
    private static void sendTypeOfPriorityChangedBroadcast(Context context, String tag, String action, boolean sendPacemaker) {
        try {
            DebugLog.c(TAG, "*****************Broadcasting prio change********************");
            if (sendPacemaker) {
                CalldoradoApplication app = CalldoradoApplication.b(context);
                JSONObject payload = new JSONObject();
                ScreenPriority priority = app.getScreenPrefs().getScreenPrio();
                // JSONObject.putOpt skips a null value, so a missing priority or registry leaves
                // its key out of the JSON instead of storing null.
                payload.putOpt("screenPriority", priority == null ? null : ScreenPriority.toJson(priority));
                ClientRegistry registry = app.getClientConfig().getClientRegistry();
                payload.putOpt("clientRegistry", registry == null ? null : ClientRegistry.toJson(registry));
                // A fresh 16-byte random value is made on each send; it goes into the cipher and
                // also out as extra 2, so a receiver gets the ciphertext together with those
                // bytes.
                byte[] randomBytes = new byte[16];
                new SecureRandom().nextBytes(randomBytes);
                PayloadCipher cipher = PayloadCipher.create(getString("").intern(), getString("").intern().getBytes(), randomBytes);
                String payloadString = payload.toString();
                // String.getBytes() with no charset uses the platform default encoding.
                byte[] encrypted = cipher.encrypt(payloadString.getBytes());
                Intent intent = new Intent("com.calldorado.android.intent.PACEMAKER");
                intent.putExtra("CALLDORADO_PACKAGES_EXTRA", encrypted);
                intent.putExtra("CALLDORADO_PACKAGES_EXTRA_2", randomBytes);
                intent.putExtra("CALLDORADO_PACKAGES_EXTRA_3", CalldoradoApplication.b(context).getClientConfig().getClid());
                broadcastToReceivers(context, intent);
                // The same ciphertext, random bytes and client id go out a second time under the
                // unprefixed action and extra names, so receivers listening on either name get
                // them.
                Intent intent2 = new Intent("PACEMAKER");
                intent2.putExtra("PACKAGES_EXTRA", encrypted);
                intent2.putExtra("PACKAGES_EXTRA_2", randomBytes);
                intent2.putExtra("PACKAGES_EXTRA_3", CalldoradoApplication.b(context).getClientConfig().getClid());
                broadcastToReceivers(context, intent2);
                // Returning here keeps the ID broadcasts below from also running on the pacemaker
                // path.
                return;
            }
            // The config is fetched once and reused for the GUID extras on every branch below.
            ClientConfig config = CalldoradoApplication.b(context).getClientConfig();
            if (action != null) {
                // A caller-supplied action replaces the fixed pair of actions, and only one
                // broadcast is sent.
                Intent intent3 = new Intent(action);
                intent3.putExtra("CALLDORADO_PACKAGES_EXTRA_4", config.getGuid());
                intent3.putExtra("PACKAGES_EXTRA_4", config.getGuid());
                intent3.putExtra("CALLDORADO_PACKAGES_EXTRA_5", tag);
                intent3.putExtra("PACKAGES_EXTRA_5", tag);
                String calldoradoExtra6;
                try {
                    // decodeTableString builds a class name and a no-arg method name from keyTable
                    // and keySeed; that method is then invoked on context and its result cast to
                    // String. The same lookup repeats for each extra 6.
                    byte first = keyTable[38];
                    byte second = (byte) (first + 1);
                    Class<?> targetClass = Class.forName(decodeTableString(first, second, second));
                    byte third = (byte) (keySeed & 1);
                    byte fourth = keyTable[38];
                    calldoradoExtra6 = (String) targetClass.getMethod(decodeTableString(third, fourth, fourth), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    // Reflection wraps an error thrown inside the invoked method in
                    // InvocationTargetException; rethrowing the cause lets the outer catch see the
                    // original error.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                intent3.putExtra("CALLDORADO_PACKAGES_EXTRA_6", calldoradoExtra6);
                String packagesExtra6;
                try {
                    byte first = keyTable[38];
                    byte second = (byte) (first + 1);
                    Class<?> targetClass = Class.forName(decodeTableString(first, second, second));
                    byte third = (byte) (keySeed & 1);
                    byte fourth = keyTable[38];
                    packagesExtra6 = (String) targetClass.getMethod(decodeTableString(third, fourth, fourth), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                intent3.putExtra("PACKAGES_EXTRA_6", packagesExtra6);
                broadcastToReceivers(context, intent3);
            } else {
                // With no action, two broadcasts carrying the same extras are sent, first to this
                // action and then to WHITELABEL_ID.
                Intent intent4 = new Intent("com.calldorado.android.intent.CDOID");
                intent4.putExtra("CALLDORADO_PACKAGES_EXTRA_4", config.getGuid());
                intent4.putExtra("PACKAGES_EXTRA_4", config.getGuid());
                intent4.putExtra("CALLDORADO_PACKAGES_EXTRA_5", tag);
                intent4.putExtra("PACKAGES_EXTRA_5", tag);
                String calldoradoExtra6;
                try {
                    byte first = keyTable[38];
                    byte second = (byte) (first + 1);
                    Class<?> targetClass = Class.forName(decodeTableString(first, second, second));
                    byte third = (byte) (keySeed & 1);
                    byte fourth = keyTable[38];
                    calldoradoExtra6 = (String) targetClass.getMethod(decodeTableString(third, fourth, fourth), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                intent4.putExtra("CALLDORADO_PACKAGES_EXTRA_6", calldoradoExtra6);
                String packagesExtra6;
                try {
                    byte first = keyTable[38];
                    byte second = (byte) (first + 1);
                    Class<?> targetClass = Class.forName(decodeTableString(first, second, second));
                    byte third = (byte) (keySeed & 1);
                    byte fourth = keyTable[38];
                    packagesExtra6 = (String) targetClass.getMethod(decodeTableString(third, fourth, fourth), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                intent4.putExtra("PACKAGES_EXTRA_6", packagesExtra6);
                broadcastToReceivers(context, intent4);
                Intent intent5 = new Intent("WHITELABEL_ID");
                intent5.putExtra("CALLDORADO_PACKAGES_EXTRA_4", config.getGuid());
                intent5.putExtra("PACKAGES_EXTRA_4", config.getGuid());
                intent5.putExtra("CALLDORADO_PACKAGES_EXTRA_5", tag);
                intent5.putExtra("PACKAGES_EXTRA_5", tag);
                String whitelabelCalldoradoExtra6;
                try {
                    byte first = keyTable[38];
                    byte second = (byte) (first + 1);
                    Class<?> targetClass = Class.forName(decodeTableString(first, second, second));
                    byte third = (byte) (keySeed & 1);
                    byte fourth = keyTable[38];
                    whitelabelCalldoradoExtra6 = (String) targetClass.getMethod(decodeTableString(third, fourth, fourth), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                intent5.putExtra("CALLDORADO_PACKAGES_EXTRA_6", whitelabelCalldoradoExtra6);
                String whitelabelPackagesExtra6;
                try {
                    byte first = keyTable[38];
                    byte second = (byte) (first + 1);
                    Class<?> targetClass = Class.forName(decodeTableString(first, second, second));
                    byte third = (byte) (keySeed & 1);
                    byte fourth = keyTable[38];
                    whitelabelPackagesExtra6 = (String) targetClass.getMethod(decodeTableString(third, fourth, fourth), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                intent5.putExtra("PACKAGES_EXTRA_6", whitelabelPackagesExtra6);
                broadcastToReceivers(context, intent5);
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached; it only tells the
            // compiler the method exits here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends one explicit broadcast per matching receiver (query flags 0). The same intent object
     * is reused, with its component replaced before each send, and nothing is sent when no
     * receiver matches.
     */
    public static void broadcastToReceivers(Context context, Intent intent) {
        List<ResolveInfo> queryBroadcastReceivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (queryBroadcastReceivers != null) {
            DebugLog.a(TAG, "receiverMatches=" + queryBroadcastReceivers.size());
            for (ResolveInfo next : queryBroadcastReceivers) {
                DebugLog.a(TAG, "resolveInfo=" + next.toString());
                // Setting the component sends the intent only to this receiver's package and
                // class.
                intent.setComponent(new ComponentName(next.activityInfo.applicationInfo.packageName, next.activityInfo.name));
                context.sendBroadcast(intent);
            }
        }
    }

    // Decodes the string two characters at a time; the first decoded char holds the length
    private static String getString(String str) {
        char[] charArray = str.toCharArray();
        char[] chars = new char[charArray.length];
        char[] pair = new char[2];
        int i = 0;
        // The input length must be even, since each step also reads index i + 1.
        while (i < charArray.length) {
            pair[0] = charArray[i];
            pair[1] = charArray[i + 1];
            PairCipher.decode(pair, cipherKey1, cipherKey2, cipherKey4, cipherKey3);
            chars[i] = pair[0];
            chars[i + 1] = pair[1];
            i += 2;
        }
        // The length char is skipped, so decoded chars {3, 'a', 'b', 'c'} give "abc".
        return new String(chars, 1, (int) chars[0]);
    }

    private static void initTables() {
        keyTable = new byte[]{};
        keySeed = 0xE7;
    }

    // Builds a string from running sums over the key table
    private static String decodeTableString(int lengthKey, int valueKey, int offsetKey) {
        byte[] table = keyTable;
        // Each key maps to a starting value linearly: a valueKey of 1 gives a first byte of 103 -
        // 6 = 97, a lengthKey of 1 gives 23 - 9 = 14 bytes, and an offsetKey of 1 gives a start
        // index of 25 - 22 = 3.
        int value = 103 - valueKey * 6;
        int length = 23 - lengthKey * 9;
        int index = 25 - offsetKey * 22;
        byte[] out = new byte[length];
        int position = 0;
        // With a null table, the first byte comes from index and length instead of valueKey.
        if (table == null) {
            value = index + length - 8;
        }
        while (true) {
            // index moves forward before each read, so the first table byte used is the one after
            // the start index. Each later byte is the previous value plus table[index] minus 8,
            // cut to a byte.
            index++;
            out[position] = (byte) value;
            position++;
            if (position == length) {
                // The hibyte constructor sets each char's high byte to zero, so each byte becomes
                // one char in the range 0 to 255.
                return new String(out, 0);
            }
            value = table[index] + value - 8;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
        // The cast to T is unchecked and erased, so cause is thrown as it is while the signature
        // declares no checked exception; this method never returns normally.
        throw (T) cause;
    }

}
