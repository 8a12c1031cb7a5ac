/*
 * Handles the banner-state action in the intent handler chain. Intents with another action, or any
 * intent that arrives before the handler is ready, go on to nextHandler. For its own action it
 * reads the boolean "bannerState" extra and gets the app's package name through a reflective call;
 * the class and method names for that call come from decode over encodedBytes. It stores the state
 * in the client config only when PlacementAppChecker accepts both that package name and the
 * package set on the intent.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import app.callerid.PlacementAppChecker;

/**
 * Handler for the intent that tells the sdk of the current state of banners.
 */
public class BannerStateHandler extends IntentChainHandler
{
    /**
     * Source table for decode. initEncodedBytes fills it in the static initializer, so it is set
     * before any instance can call handleIntent.
     */
    private static byte[] encodedBytes;
    private static int decoderSeed;
    private static final String logTag;

    static {
        initEncodedBytes();
        logTag = BannerStateHandler.class.getSimpleName();
    }


    public BannerStateHandler(Context context)
    {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent)
    {
        // passes the intent if it's not for this handler
        if (!intent.getAction().equals("com.calldorado.android.intent.BANNERSTATE")
                || !ready)
        {
            if(nextHandler != null)
            {
                nextHandler.handleIntent(intent);
            }
            return;
        }

        DebugLog.debug(logTag, " processing intent ...");

        this.intent = intent;

        // Defaults to true when the intent has no such extra.
        boolean bannerState = this.intent.getBooleanExtra("bannerState", true);

		/*
         * Save the current banner state in ClientConfig
		 */

        /*
         * The request is only accepted when both this app and the sending app
         * are placement apps
         */
        String currentPackageName;
        // class and method names are decoded at runtime
        try {
            // The key is read from a fixed position in encodedBytes, so reordering or resizing the
            // table changes the names that decode builds.
            byte classKey = (byte) (encodedBytes[5] - 1);
            Class<?> targetClass = Class.forName(decode(classKey, classKey, classKey));
            byte methodKey = encodedBytes[38];
            currentPackageName = (String) targetClass.getMethod(decode(methodKey, methodKey, methodKey), null)
                    .invoke(context.getApplicationContext(), null);
        } catch (Throwable e) {
            // Reflection wraps failures of the invoked method in an InvocationTargetException, so
            // its cause is rethrown when there is one. sneakyThrow lets a checked exception leave
            // handleIntent without a throws clause.
            Throwable cause = e.getCause();
            throw sneakyThrow(cause != null ? cause : e);
        }

        DebugLog.debug(logTag, "Current packagename = " + currentPackageName + " : Sending packagename = " + this.intent.getPackage());

        // If either package fails the check, the state is dropped silently and the intent is not
        // passed on.
        if(PlacementAppChecker.isPlacementApp(currentPackageName) && PlacementAppChecker.isPlacementApp(this.intent.getPackage()))
        {
            DebugLog.debug(logTag, "from an cia application and in the CIA/KA App");
            app.getClientConfig().setBannerState(bannerState);
        }
    }

    /**
     * Builds a string of lengthKey*9+14 bytes. The first byte is 103-valueKey*6, and each later
     * byte is the previous one minus encodedBytes[index] minus 8. The table is read from index
     * 26-offsetKey*22 onward, one entry per byte, so the keys must keep every index inside the
     * table. new String(bytes, 0) turns each byte into one char with a zero high byte.
     */
    private static String decode(int lengthKey, int offsetKey, byte valueKey)
    {
        int index = 25 - offsetKey * 22;
        byte[] data = encodedBytes;
        int value = 103 - valueKey * 6;
        int length = lengthKey * 9 + 14;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if (data == null) {
            position = -1;
            value = -last + value - 8;
        } else {
            position = -1;
        }
        while (true) {
            index++;
            position++;
            out[position] = (byte) value;
            if (position == last) {
                return new String(out, 0);
            }
            value = -data[index] + value - 8;
        }
    }

    private static void initEncodedBytes()
    {
        encodedBytes = new byte[]{29, -128, 35, -82, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7,
                -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        decoderSeed = 186;
    }

    /**
     * The cast to an unchecked type parameter lets the compiler allow throwing any Throwable,
     * checked or not, without declaring it. The RuntimeException return type only exists so
     * callers can write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
