/*
 * Builds a record for one SIM slot: its mobile country code, network code, operator name, slot
 * index and subscription id. Each constructor reads these from a different source: error
 * placeholders, the TelephonyManager through ConnectionInformation, an Android SubscriptionInfo
 * list, or reflective per-slot TelephonyManager methods that take an int. The reflective path
 * tries method names from the two static arrays in order and keeps the first non-empty string.
 * Failed reads are logged and replaced with TUException error codes. After construction the fields
 * are only read, through the getters and toString.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Represents the SIM slot configuration data structure in the SDK Framework.
 */
class SimConfig {

    /**
     * Create dummy SimConfig.
     */
    protected SimConfig() {
        // Placeholder values: slot and subscription are -1, and mcc, mnc and name use the
        // alternative error code rather than the default error code that the failed reads below
        // use.
        this.slotId = -1;
        this.mcc = TUException.getAltErrorCode();
        this.mnc = TUException.getAltErrorCode();
        this.operatorName = String.valueOf(TUException.getAltErrorCode());
        this.subscriptionId = -1;
        this.hasSubscriptionInfo = false;
    }

    /**
     * Create SimConfig using newer API.
     */
    protected SimConfig(final Context context) {
        // Fields start at -1 and false. Only slotId is changed afterwards, to 0, so this record
        // never carries a subscription id.
        this.slotId = -1;
        this.subscriptionId = -1;
        this.hasSubscriptionInfo = false;
        final TelephonyManager telMan = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSimMccMnc returns a pair: index 0 is the mcc and index 1 is the mnc.
        final int[] retval = ConnectionInformation.getSimMccMnc(context,
                telMan);
        this.mcc = retval[0];
        this.mnc = retval[1];
        this.operatorName = ConnectionInformation.getSimOperatorName(telMan);
        this.slotId = 0;
    }

    /**
     * Create SimConfig using older API or Reflection Method.
     */
    protected SimConfig(final TelephonyManager tMgr,
            final List<?> subscriptionInfoList, final int simCardNum) {
        this.slotId = -1;
        this.subscriptionId = -1;
        this.hasSubscriptionInfo = false;
        // SubscriptionInfo exists only from API 22. The size check sends an out-of-range slot to
        // the reflection branch; for example, a list of size 1 with simCardNum 1 goes there. A
        // negative simCardNum passes the check, but get then throws, and the catch below handles
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subscriptionInfoList != null
                && subscriptionInfoList.size() > simCardNum) {
            try {
                // Each list element is cast to SubscriptionInfo, so an element of another type
                // throws into the catch. hasSubscriptionInfo becomes true only after all five
                // reads succeed.
                this.mcc = ((SubscriptionInfo) subscriptionInfoList
                        .get(simCardNum)).getMcc();
                this.mnc = ((SubscriptionInfo) subscriptionInfoList
                        .get(simCardNum)).getMnc();
                this.operatorName = String.valueOf(((SubscriptionInfo) subscriptionInfoList
                        .get(simCardNum)).getDisplayName());
                this.subscriptionId = ((SubscriptionInfo) subscriptionInfoList
                        .get(simCardNum)).getSubscriptionId();
                this.slotId = ((SubscriptionInfo) subscriptionInfoList
                        .get(simCardNum)).getSimSlotIndex();
                this.hasSubscriptionInfo = true;
            } catch (final Exception e) {
                // The catch overwrites mcc, mnc and name with the default error code and sets the
                // slot to the requested list index. hasSubscriptionInfo stays false.
                LoggerRegistry.logToSink(LogLevel.ERROR.minCode, "TU_SIM_Config", new StringBuilder().append("Error trying to retrieve SIM information from SlotID:").append(simCardNum).toString(), e);
                this.mcc = TUException.getDefaultErrorCode();
                this.mnc = TUException.getDefaultErrorCode();
                this.operatorName = String
                        .valueOf(TUException.getDefaultErrorCode());
                this.slotId = simCardNum;
            }
        } else {
            // Used on older platforms or when the list is null or too short. The requested index
            // itself becomes the slot id, and the values come from reflective per-slot calls.
            this.slotId = simCardNum;
            loadMccMnc(tMgr, simCardNum);
            this.operatorName = loadOperatorName(tMgr, simCardNum);
        }
    }

    protected SimConfig(final TelephonyManager tMgr,
            final boolean hasSubscriptionInfo, final int subscriptionId) {
        this.slotId = -1;
        this.subscriptionId = -1;
        this.hasSubscriptionInfo = false;
        // Passes a null context, so mcc, mnc and name come only from the given manager. The
        // subscription id and flag are taken as the caller gives them, and slotId stays -1.
        final int[] retval = ConnectionInformation.getSimMccMnc(null, tMgr);
        this.mcc = retval[0];
        this.mnc = retval[1];
        this.operatorName = ConnectionInformation.getSimOperatorName(tMgr);
        this.subscriptionId = subscriptionId;
        this.hasSubscriptionInfo = hasSubscriptionInfo;
    }

    protected int getSlotId() {
        return this.slotId;
    }

    protected int getMcc2() {
        return this.mcc;
    }

    protected int getMnc2() {
        return this.mnc;
    }

    protected String getOperatorName() {
        return this.operatorName;
    }

    protected int getSubscriptionId2() {
        return this.subscriptionId;
    }

    protected boolean hasSubscriptionInfo() {
        return this.hasSubscriptionInfo;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("SlotID: ").append(this.slotId)
                .append(" SP: ").append(this.operatorName).append(" mcc|mnc: ")
                .append(this.mcc).append("|").append(this.mnc)
                .append(" SubID: ").append(this.subscriptionId).toString();
    }

    private void loadMccMnc(final TelephonyManager tMgr, final int simCardNum) {
        try {
            String mccMncString = null;
            // Names are tried in array order, so the per-phone variant is preferred. A null or
            // empty result moves on to the next name.
            for (final String methodNames : SIM_OPERATOR_NUMERIC_METHODS) {
                final String method = findOperatorByReflection(tMgr,
                        methodNames, simCardNum);
                if (method != null && method.length() > 0) {
                    mccMncString = method;
                    break;
                }
            }
            // The first three characters become the mcc and the rest the mnc; for example,
            // "310260" gives 310 and 260. A string of three or fewer characters gives the default
            // error code for both. Non-digit text makes parseInt throw, and the catch then sets
            // both to the error code.
            this.mcc = (mccMncString != null && mccMncString.length() > 3) ? Integer
                    .parseInt(mccMncString.substring(0, 3)) : TUException
                    .getDefaultErrorCode();
            this.mnc = (mccMncString != null && mccMncString.length() > 3) ? Integer
                    .parseInt(mccMncString.substring(3)) : TUException
                    .getDefaultErrorCode();
        } catch (final Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, "TU_SIM_Config", new StringBuilder().append("Error#1 while obtaining SIM config for Slot:").append(simCardNum).toString(), e);
            this.mcc = TUException.getDefaultErrorCode();
            this.mnc = TUException.getDefaultErrorCode();
        }
    }

    /**
     * Follows the same first-non-empty search as loadMccMnc, but over the name methods, and
     * returns the value instead of setting a field.
     */
    private String loadOperatorName(final TelephonyManager tMgr,
            final int simCardNum) {
        String method;
        try {
            method = null;
            for (final String methodNames : SIM_OPERATOR_NAME_METHODS) {
                final String method2 = findOperatorByReflection(tMgr,
                        methodNames, simCardNum);
                if (method2 != null && method2.length() > 0) {
                    method = method2;
                    break;
                }
            }
            // A missing or empty name is replaced by the default error code in text form, so
            // operatorName is never null on this path.
            if (method == null || method.equals("")) {
                method = String.valueOf(TUException.getDefaultErrorCode());
            }
        } catch (final Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, "TU_SIM_Config", new StringBuilder().append("Error#2 while obtaining SIM config for Slot:").append(simCardNum).toString(), e);
            method = String.valueOf(TUException.getDefaultErrorCode());
        }
        return method;
    }

    /**
     * Calls a no-argument method by name on obj and unboxes the result as an Integer. A reflection
     * failure, a non-Integer result or a null result (which fails to unbox) is logged as a warning
     * and leaves the return value at -1.
     */
    protected static int invokeIntMethod(final Class<?> className,
            final String methodName, final Object obj) {
        // If the method fails to invoke, we recover with -1.
        int value = -1;
        try {
            final Method method = className.getMethod(methodName);
            value = (Integer) method.invoke(obj);
        } catch (final NoSuchMethodException e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TU_SIM_Config",
                    new StringBuilder()
                            .append("NoSuchMethodException in ")
                            .append(methodName).append(" Reflection method.")
                            .toString(), e);
        } catch (final IllegalAccessException e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TU_SIM_Config",
                    new StringBuilder()
                            .append("IllegalAccessException in ")
                            .append(methodName).append(" Reflection method.")
                            .toString(), e);
        } catch (final InvocationTargetException e) {
            LoggerRegistry.logToSink(
                    LogLevel.WARNING.minCode,
                    "TU_SIM_Config",
                    new StringBuilder()
                            .append("InvocationTargetException in ")
                            .append(methodName).append(" Reflection method.")
                            .toString(), e);
        } catch (final Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TU_SIM_Config",
                    new StringBuilder().append("Exception in ")
                            .append(methodName).append(" Reflection method.")
                            .toString(), e);
        }
        return value;
    }

    protected static String findOperatorByReflection(
            final TelephonyManager tMgr, final String methodNames,
            final int simCardNum) {
        String methodName = null;
        try {
            // Scans the public methods of the manager's runtime class for the given name with
            // exactly one int parameter. Only the name is kept, and invokeStringMethod looks up
            // the int overload again by that name.
            for (final Method method : Class.forName(tMgr.getClass().getName()).getMethods()) {
                final String name = method.getName();
                if (name.equals(methodNames)) {
                    final Class<?>[] params = method.getParameterTypes();
                    if (params.length == 1 && params[0].getName().equals("int")) {
                        methodName = name;
                    }
                }
            }
        } catch (final Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TU_SIM_Config", "Error in reflection method getOutput.", e);
        }
        // No matching overload returns null, which makes the caller's loop try the next name.
        // Invocation errors are logged and also yield null.
        if (methodName != null) {
            try {
                return invokeStringMethod(tMgr, methodName, simCardNum);
            } catch (final Exception e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TU_SIM_Config", "Error in reflection method getOpByReflection.", e);
            }
        }
        return null;
    }

    protected static String invokeStringMethod(final TelephonyManager tMgr,
            final String methodName, final int simCardNum)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Object result = null;
        String resultString = null;
        // The int overload is looked up on the runtime class and invoked with the slot index. Any
        // non-null result is turned into text with toString, and a null result returns null. The
        // checked reflection exceptions go to the caller, which in this file is
        // findOperatorByReflection, where they are caught.
        final Method method = Class.forName(tMgr.getClass().getName())
                .getMethod(methodName, int.class);
        if (method != null) {
            result = method.invoke(tMgr, simCardNum);
            if (result != null) {
                resultString = result.toString();
            }
        }
        return resultString;
    }

    private int slotId;

    private int mcc;

    private int mnc;

    private String operatorName;

    private int subscriptionId;

    private boolean hasSubscriptionInfo;

    /**
     * The order sets priority: the per-phone method is tried first, then the generic operator
     * methods.
     */
    private static final String[] SIM_OPERATOR_NUMERIC_METHODS = {
            "getSimOperatorNumericForPhone", "getSimOperator", "getSimOperatorNumeric"  };

    /**
     * Holds only names that take an int argument. The slot index is passed as that argument,
     * including to the per-subscription variant.
     */
    private static final String[] SIM_OPERATOR_NAME_METHODS = {
            "getSimOperatorNameForPhone", "getSimOperatorNameForSubscription"  };

    private static final String TAG = "TU_SIM_Config";
}
