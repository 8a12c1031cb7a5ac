/*
 * Starts SDK initialization when an init action or a power-connected broadcast arrives and the
 * client config allows init; other intents go on to nextHandler. If no install referrer is stored
 * yet, it first connects to the Install Referrer service with itself as the listener, and initSdk
 * then runs from onInstallReferrerSetupFinished. If that client cannot be created or connected,
 * initSdk runs at once. initSdk copies the manifest meta-data into ClientConfig, marks init done,
 * may start Tenjin through reflection in initTenjin, and then hands off to BroadcastSender or
 * dispatchAction. The installReferrerClient field links handleIntent to the callback.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.PurchaseData;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.calldorado.util.CalldoradoUtils;
import app.callerid.BroadcastSender;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

/**
 *
 * Handler that receives intents for triggering an init of the sdk
 *
 */
public class InitSdkHandler extends IntentChainHandler implements InstallReferrerStateListener
{
    /**
     * Source table for decode, set by initEncodedBytes in the static initializer. Entries 8 and 38
     * serve as keys, so changing the table changes every name built from it.
     */
    private static byte[] encodedBytes;
    private static int decoderSeed;
	public static final String logTag;
    /**
     * Created in handleIntent for each request that needs a referrer. It is read again in
     * onInstallReferrerSetupFinished, which also closes the connection.
     */
    private InstallReferrerClient installReferrerClient;

    static {
        initEncodedBytes();
        logTag = InitSdkHandler.class.getSimpleName();
    }

	public InitSdkHandler(Context context)
	{
		super(context);

        ClientConfig config = app.getClientConfig();
        String packageName;
        // class and method names are decoded at runtime
        try {
            // The package name is resolved once at construction and stored in ClientConfig.
            // initSdk repeats this whole lookup and initTenjin repeats the class lookup, so any
            // change to these keys must be made in all three places.
            byte classOffset = (byte) (encodedBytes[8] - 1);
            byte classLength = encodedBytes[38];
            Class<?> targetClass = Class.forName(decode(classOffset, classLength, (byte) (classLength + 1)));
            byte methodOffset = encodedBytes[38];
            packageName = (String) targetClass.getMethod(decode(methodOffset, (byte) (methodOffset + 1), encodedBytes[38]), null)
                    .invoke(context, null);
        } catch (Throwable e) {
            // An exception from the invoked method arrives wrapped, so its cause is rethrown, and
            // construction fails with that exception.
            Throwable cause = e.getCause();
            throw sneakyThrow(cause != null ? cause : e);
        }
        config.setPackageName(packageName);
    }

	@Override
	public final void handleIntent(Intent intent)
	{
		// This check does not use the ready flag. It depends on config.isInitAllowed(), and it
		// treats a power-connected broadcast the same as an explicit init request.
		ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();

		// passes the intent if it's not for this handler
		if ( (intent.getAction().equals("com.calldorado.android.intent.INITSDK") || intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) && config.isInitAllowed())
		{
			DebugLog.debug(logTag, " processing intent from " + intent.getStringExtra("from"));

			this.intent = intent;

            // A stored referrer means an earlier init already did the lookup, so initSdk runs
            // directly.
            if (config.getInstallReferrer() == null)
			{
				try {
					installReferrerClient = InstallReferrerClient.newBuilder(context).build();
					DebugLog.info(logTag, "Connecting to InstallReferrer service");
					// Returns at once. The result arrives later through
					// onInstallReferrerSetupFinished, which runs the permission check and initSdk,
					// so neither runs here on this path.
					installReferrerClient.startConnection(this);
				} catch (Exception e) {
					// If the client cannot be built or connected, the same permission request and
					// initSdk run here, so init still happens without a referrer.
					e.printStackTrace();

                    // Permissions are requested only when the app lacks them and the opt-in step
                    // is already handled.
                    if (!CalldoradoApplication.getInstance(context).hasPermissions() && config.isOptInHandled())
                    {
                        CalldoradoPermissionHandler.requestPermissions(logTag);
                    }
                    initSdk();
				}
			} else {
                initSdk();
            }
		} else {
			if(nextHandler != null)
			{
				nextHandler.handleIntent(intent);
			}
		}
	}

	private void initSdk()
    {
        ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
        // The timestamp is set before the meta-data is read, so it records when init began even if
        // reading fails later.
        config.setInitTimestamp(System.currentTimeMillis());

        DebugLog.debug("timing", "init receiver " + (config.getInitReceiverTime() - config.getSdkStartTime()));


        try {
                PackageManager packageManager = context.getPackageManager();
                String packageName;
                try {
                    byte classOffset = (byte) (encodedBytes[8] - 1);
                    byte classLength = encodedBytes[38];
                    Class<?> targetClass = Class.forName(decode(classOffset, classLength, (byte) (classLength + 1)));
                    byte methodOffset = encodedBytes[38];
                    packageName = (String) targetClass.getMethod(decode(methodOffset, (byte) (methodOffset + 1), encodedBytes[38]), null)
                            .invoke(context, null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    throw sneakyThrow(cause != null ? cause : e);
                }
                // GET_META_DATA is needed for info.metaData to be filled. A null bundle means the
                // manifest declares no meta-data, which is treated as a missing account id.
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Bundle metaData=info.metaData;
                if(metaData==null)
                    throw new IllegalStateException("Missing account id --- Northwind init failed! Please refer to the integration guide at my.northwind.example.");
                String accountId = metaData.getString("com.calldorado.AccountId");
                String appId = metaData.getString("com.calldorado.AppId");
                String storeId = metaData.getString("com.calldorado.StoreId");
                // Bundle.getBoolean returns false for an absent key, so wsf defaults to off.
                boolean wsf = metaData.getBoolean("com.calldorado.wsf");
                metaData.getBoolean("showTopBar");

                // An absent or empty account id stops init. The exception message starts with
                // "Missing account id", which the catch below rethrows instead of swallowing.
                if(accountId==null || accountId.isEmpty())
                    throw new IllegalStateException("Missing account id --- Northwind init failed! Please refer to the integration guide at my.northwind.example.");
                app.getClientConfig().setAccountId(accountId);
                // An app id that is already stored takes priority, so the manifest value only
                // seeds it the first time.
                if(appId!=null && app.getClientConfig().getAppId()==null)
                    app.getClientConfig().setAppId(appId);

                XMLAttributes.getInstance(context).load("");
                // The amount stays "0" when there is no purchase data, and then no sync service is
                // started.
                String amount = "0";
                PurchaseData purchaseData = app.getClientConfig().getPurchaseData();
                if (purchaseData != null) {
                    amount = purchaseData.getAmount();
                }

                if (!amount.equals("0")) {
                    Intent googleSync = new Intent(context, GoogleSyncService.class);
                    context.startService(googleSync);
                }
				// The store id is only written when it is non-empty, so an absent manifest value
				// keeps the stored one.
				if(storeId!=null && !storeId.isEmpty())
					app.getClientConfig().setStoreId(storeId);
                app.getClientConfig().setWsf(wsf);
                DebugLog.debug(logTag,"wsf="+wsf);

        }
        catch(PackageManager.NameNotFoundException ex)
        {
            // A missing package record is turned into the same fatal missing-account-id error.
            DebugLog.error(logTag,"Failed to load meta-data, NameNotFound: " + ex.getMessage());
            throw new IllegalStateException("Missing account id --- Northwind init failed! Meta data can´t be found in the manifest, please refer to the integration guide at my.northwind.example.");
        }
        catch(IllegalStateException e)
        {
            // Only the missing-account-id errors leave initSdk. Any other IllegalStateException,
            // and any other Exception caught below, is printed, and init is still marked done.
            if (e.getMessage() == null || !e.getMessage().startsWith("Missing account id"))
                e.printStackTrace();
            else
                throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Reached whenever the meta-data block ends normally or with a swallowed exception, so a
        // partial read still counts as init done.
        config.setInitDone(true);

        // Tenjin is started only when config enables it and the stored criterion matches the
        // stored reference according to CalldoradoUtils.matches.
        if (app.getClientConfig().isTenjinEnabled()
                && CalldoradoUtils.matches(
                    app.getClientConfig().getTenjinCriterion(),
                    app.getClientConfig().getTenjinReference()))
        {
            initTenjin();
        }

        // When no host app is known, a BroadcastSender is created here. Otherwise the inherited
        // dispatchAction continues the flow.
        if (app.getHostApp(context) == null)
        {
            new BroadcastSender(context, logTag, null);
        } else {
            dispatchAction();
        }
    }

    /**
     * Reads the Tenjin API key from the app's meta-data. When both the SDK class and its callback
     * interface can be loaded, it drives the SDK entirely through reflection: getInstance(context,
     * key), then getDeeplink with a proxy callback, then optIn, then connect. Every failure is
     * logged or swallowed, so init never fails because of this step.
     */
    private void initTenjin()
    {
        ApplicationInfo info = null;

        // load from metadata bundle
        try{
            PackageManager packageManager = context.getPackageManager();
            String packageName;
            try {
                byte classOffset = (byte) (encodedBytes[8] - 1);
                byte classLength = encodedBytes[38];
                Class<?> targetClass = Class.forName(decode(classOffset, classLength, (byte) (classLength + 1)));
                byte methodOffset = encodedBytes[38];
                packageName = (String) targetClass.getMethod(decode(methodOffset, (byte) (methodOffset + 1), encodedBytes[38]), null)
                        .invoke(context, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                throw sneakyThrow(cause != null ? cause : e);
            }
            info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            info = null;
        }catch(Exception e){

        }
        Bundle metaData;

        if (info != null) {
            metaData = info.metaData;
        } else {
            DebugLog.warn(logTag, "ApplicationInfo is null");
            metaData = null;
        }

        String tenjinApiKey;

        if (metaData != null) {
            tenjinApiKey = metaData.getString("com.calldorado.TenjinAPIKey");
        } else {
            DebugLog.warn(logTag, "Metadata bundle is null");
            tenjinApiKey = null;
        }

        // Reflection base code to init Tenjin
        try{

            if (tenjinApiKey != null) {

                // If either required class is missing, the step only logs a warning and returns
                // without touching the SDK.
                if (!CalldoradoUtils.classExists("com.tenjin.android.TenjinSDK")) {
                    DebugLog.warn(logTag, "No Tenjin SDK class detected");
                } else {


                    if (!CalldoradoUtils.classExists("com.tenjin.android.Callback")) {
                        DebugLog.warn(logTag, "No Tenjin callback interface detected");
                    } else {
                        DebugLog.debug(logTag, "Tenjin detected in the app");

                        Class<?> tenjinSdkClass = CalldoradoUtils.loadClass("com.tenjin.android.TenjinSDK");

                        try {
                            Class<?>[] parameterTypes = new Class[2];
                            byte classOffset = (byte) (encodedBytes[8] - 1);
                            byte classLength = encodedBytes[38];
                            // The first parameter type is the class built by decode, and the
                            // context is passed as that argument. It must match getInstance's
                            // declared signature exactly, because getDeclaredMethod does no
                            // widening.
                            parameterTypes[0] = Class.forName(decode(classOffset, classLength, (byte) (classLength + 1)));
                            parameterTypes[1] = String.class;
                            Method getInstanceMethod = tenjinSdkClass.getDeclaredMethod("getInstance", parameterTypes);

                            // getInstance is static, so the receiver is null.
                            Object tenjinInstance = getInstanceMethod.invoke(null,context, tenjinApiKey);

                            // getDeclaredField only searches the runtime class of the instance
                            // itself, not its superclasses. Passing null to get reads the field as
                            // a static field.
                            Field sdkVersionField = tenjinInstance.getClass().getDeclaredField("sdkVersion");
                            sdkVersionField.setAccessible(true);

                            DebugLog.debug(logTag, "Tenjin version = " + sdkVersionField.get(null));

                            // Creates the callback
                            Object callback = Proxy.newProxyInstance(
                                    Class.forName("com.tenjin.android.Callback").getClassLoader(),
                                    new Class[]{Class.forName("com.tenjin.android.Callback")},
                                    new InvocationHandler()
                                    {
                                        // Every call on the callback interface arrives here. Only
                                        // onSuccess is handled; any other method returns null
                                        // after a warning.
                                        @Override
                                        public Object invoke(Object o, Method method, Object[] args)
                                        {
                                            String methodName = method.getName();

                                            Map tenjinMap;

                                            switch (methodName) {
                                                case "onSuccess":
                                                    if (args != null) {
                                                        // The arguments are read by position as two booleans
                                                        // and a map with string values. A call with a
                                                        // different shape makes these casts throw.
                                                        boolean clickedTenjinLink = (boolean) args[0];
                                                        boolean isFirstSession = (boolean) args[1];
                                                        Map tenjinParamMap = (Map) args[2];

                                                        StringBuilder builder = new StringBuilder();

                                                        tenjinMap = tenjinParamMap;
                                                        Set<String> tenjinKeys = tenjinMap.keySet();

                                                        for (String key : tenjinKeys) {
                                                            builder.append("key=").append(key).
                                                                    append(";value=").append((String) tenjinMap.get(key)).append("\n");

                                                            // campaign_id is the only parameter that is kept; it
                                                            // is saved to ClientConfig. All other keys are only
                                                            // logged.
                                                            if ("campaign_id".equals(key)) {
                                                                CalldoradoApplication.getInstance(context).getClientConfig().setCampaignId((String) tenjinMap.get(key));
                                                            }
                                                        }

                                                        builder.append("clickedTenjinLink=").append(clickedTenjinLink).append("\n");
                                                        builder.append("isFirstSession=").append(isFirstSession).append("\n");

                                                        DebugLog.debug(logTag, "Tenjin callback = \n" + builder.toString());

                                                        // When the link was clicked, the returned string is
                                                        // "true tenjin is back!".
                                                        return args[0] + " tenjin is back!";
                                                    } else {
                                                        DebugLog.debug(logTag, "No arguments in the callback");
                                                        // This break leaves the switch, so the method
                                                        // returns null.
                                                        break;
                                                    }
                                                default:
                                                    DebugLog.warn(logTag, "No callback with overriding method called onSuccess");
                                                    break;
                                            }

                                            return null;
                                        }
                                    });

                            // Invoke callback with deeplink
                            Method getDeeplinkMethod = tenjinInstance.getClass().getDeclaredMethod("getDeeplink", Class.forName("com.tenjin.android.Callback"));
                            // getDeeplink is looked up with getDeclaredMethod on the instance's
                            // runtime class, so it must be declared there. optIn and connect are
                            // looked up with getMethod on the SDK class and may be inherited
                            // public methods.
                            getDeeplinkMethod.invoke(tenjinInstance, callback);

                            // Opt in
                            Method optInMethod = tenjinSdkClass.getMethod("optIn");
                            optInMethod.invoke(tenjinInstance);

                            // Connect to Tenjin
                            Method sessionMethod = tenjinSdkClass.getMethod("connect");
                            sessionMethod.invoke(tenjinInstance);


                        }catch(Exception e){
                            e.printStackTrace();
                            DebugLog.error(logTag, "Tenjin reflection check failed with: " + e.toString());
                        }
                    }
                }
            } else {
                DebugLog.warn(logTag, "Tenjin key is null");
            }
        }catch(Exception te){
            // Catches anything thrown outside the inner reflective block, such as from the class
            // checks, so nothing leaves initTenjin.
            DebugLog.warn(logTag, "Tenjin exception occurred");
        }
    }


    /**
     * Codes 0 to 3 match the library's OK, service-unavailable, feature-not-supported and
     * developer-error responses, and only code 0 stores a referrer. Because of the null check, a
     * callback that arrives after a referrer is stored does nothing, not even initSdk.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode)
    {
        ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
        if (config.getInstallReferrer() == null)
        {
            switch (responseCode) {
                case 0:
                    // Connection established
                    try {
                        DebugLog.debug(logTag, "InstallReferrer service connected");
                        ReferrerDetails response = installReferrerClient.getInstallReferrer();

                        config.setInstallReferrer(response.getInstallReferrer());
                        // Measured from the stored referrer start time to now.
                        config.setReferrerDuration(System.currentTimeMillis() - config.getReferrerStartTime());
                        DebugLog.info(logTag, "InstallReferrer from API is " + response.getInstallReferrer());

                    } catch (RemoteException e) {
                        // A RemoteException leaves the referrer null, so the next init request
                        // tries the lookup again.
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Connection could not be established
                    DebugLog.warn(logTag, "Unable to connect to the referrer service");
                    break;
                case 2:
                    DebugLog.warn(logTag, "InstallReferrer not supported");
                    break;
                case 3:
                    // General errors caused by incorrect usage
                    DebugLog.warn(logTag, "InstallReferrer - General errors caused by incorrect usage");
                    break;
                default:
                    DebugLog.warn(logTag, "responseCode not found for InstallReferrer service");
            }
            // The connection is closed for every response code, and the permission check and
            // initSdk follow in every case, so init goes ahead without a referrer.
            installReferrerClient.endConnection();

            if (!CalldoradoApplication.getInstance(context).hasPermissions() && config.isOptInHandled())
            {
                CalldoradoPermissionHandler.requestPermissions(logTag);
            }
            initSdk();
        }

    }

    /**
     * Only logs. A disconnect neither retries nor runs initSdk; initSdk runs from the setup
     * callback instead.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
        DebugLog.info(logTag, "Disconnected from referrer service!");
    }

    /**
     * Builds a string of 23-lengthKey*9 bytes. The first byte is 103-valueKey*6, and each later
     * byte adds encodedBytes[index]-8 to the previous one. The table is read from index
     * 26-offsetKey*22 onward, one entry per byte. The keys must keep the length positive and every
     * index inside the table. new String(bytes, 0) turns each byte into one char.
     */
    private static String decode(short offsetKey, byte lengthKey, byte valueKey)
    {
        int index = 26 - offsetKey * 22;
        byte[] data = encodedBytes;
        int length = 23 - lengthKey * 9;
        int value = 103 - valueKey * 6;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if (data == null) {
            value = index + value - 8;
            index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            out[position] = (byte) value;
            int next = position + 1;
            if (position == last) {
                return new String(out, 0);
            }
            value = data[index] + value - 8;
            index++;
            position = next;
        }
    }

    private static void initEncodedBytes()
    {
        encodedBytes = new byte[]{93, 84, 121, 58, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27,
                4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
        decoderSeed = 12;
    }

    /**
     * The unchecked cast lets any Throwable, including a checked one, be thrown without a throws
     * clause. The return type only exists so callers can write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
