/*
 * Handles the broadcast that ends a server exchange and applies the server's reply to local state.
 * handleIntent passes other actions down the chain, drops intents whose sender id differs from
 * this client's, decodes the reply text and parses it into typed objects. processReply then
 * dispatches each object by type: configuration goes into the client config, search results are
 * stored and hand off to waiting threads through the shared searchLock and initialized flag, and
 * other data goes to stores or services. Errors and empty replies take a separate path that clears
 * the search flag and wakes waiters.
 */
package com.calldorado.android.actionreceiver.chain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import app.callerid.BroadcastSender;
import app.callerid.CallLogHelper;
import app.callerid.FollowUpConfig;
import sdk.PackageInfoHandler;
import app.callerid.ScreenPrefs;
import app.callerid.SettingsNotifier;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.ServerDataManager;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdSettings;
import com.calldorado.android.db.dao.ReEngagementDao;
import com.calldorado.android.service.DataUtilityService;
import com.calldorado.android.service.scrapping.Country;
import com.calldorado.android.service.scrapping.CountryResolver;
import com.calldorado.android.ui.CardList.CardScreenGroup;
import com.calldorado.data.AiActionsData;
import com.calldorado.data.AiSyncData;
import com.calldorado.data.CclConfig;
import com.calldorado.data.Item;
import com.calldorado.data.MapsData;
import com.calldorado.data.P3Data;
import com.calldorado.data.PackageEntry;
import com.calldorado.data.PackageInfoData;
import com.calldorado.data.PurchaseData;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.ReEngagementData;
import com.calldorado.data.ScreenPriority;
import com.calldorado.data.ScreenPriorityList;
import com.calldorado.data.Search;
import com.calldorado.data.ServerConfig;
import com.calldorado.data.XlidData;
import com.calldorado.manual_search.ManualSearchManager;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.calldorado.util.ByteConverter;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.ReplyDecoder;
import com.calldorado.util.ReplyParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ServerReplyReceiver extends IntentChainHandler
{
	private static final String TAG = ServerReplyReceiver.class.getSimpleName();

	public ServerReplyReceiver(Context context)
	{
		super(context);
	}

	@Override
	public final void handleIntent(Intent intent)
	{
		// Any other action is passed to the next handler in the chain, if there is one, and this
		// handler does nothing more.
		if (!intent.getAction().equals("com.calldorado.android.intent.COMM_END"))
		{
			if (nextHandler != null)
				nextHandler.handleIntent(intent);
			return;
		}
		DebugLog.debug(TAG, " processing intent ...");

		// Stored before any other check so the rest of the class reads extras from this intent.
		this.intent = intent;

		String senderPid = null;

		try
		{
			senderPid = this.intent.getStringExtra("senderClidInit");
		} catch (Exception e)
		{

			// If the client has not added sender pid, just ignore since this might be on old client without support
			DebugLog.debug(TAG, "No senderPid - old client");
		}

		// A missing id (null) is rejected as well as a different one, so only replies to requests
		// made by this client are processed.
		if (senderPid == null || !senderPid.equals(app.getClientConfig().getClidInit()))
		{
			DebugLog.debug(TAG, "SenderGuidInit (" + senderPid + ") != Application bndi (" + app.getClientConfig().getClidInit() + "). Ignore");
			return;
		}

		String errorString = this.intent.getStringExtra("errorString");

		String s = this.intent.getStringExtra("replyList");

		ArrayList<Object> replyList = new ArrayList<Object>();

		// A reply is decoded only when no error was reported; otherwise replyList stays empty and
		// processReply takes its error path.
		if (errorString == null && s != null)
		{

			try
			{
				if (!s.isEmpty())
				{
					// The reply text is turned into UTF-8 bytes, decoded by ReplyDecoder and
					// converted back to text by ByteConverter before parsing.
					String res = ByteConverter.toText(ReplyDecoder.decode(s.getBytes("UTF-8")));
					if (res != null)
					{
						replyList = ReplyParser.parse(context, res);
						// Only the l() flag of each ServerConfig is applied here, before the raw
						// reply is saved; all other fields are applied later in processReply.
						for (Object object : replyList)
						{
							if (object instanceof ServerConfig)
							{
								ServerConfig reply = (ServerConfig) object;
								if (reply.l() != null)
								{
									CalldoradoApplication.getInstance(context).getClientConfig().g(reply.l().booleanValue());
								}
							}
						}
						CalldoradoUtils.log(TAG, "res: " + res);
						// The decoded reply text is kept in the client config after parsing.
						CalldoradoApplication.getInstance(context).getClientConfig().R(res);
					}
				}
			} catch (IOException e)
			{
				// Failures are only printed. If parsing failed, replyList is still the empty list,
				// so processReply reports an error.
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		processReply(errorString, replyList, this.intent.getBundleExtra("requestBundle"));

	}

	/**
	 * res is the error string from the intent. An error, a null list or an empty list sends the
	 * call down the failure path; otherwise every object in the list is handled in order.
	 */
	public final void processReply(String res, List<Object> reply, Bundle requestBundle)
	{
		boolean ab = false;
		if (requestBundle != null)
		{
			// The isAb flag from the request is only written to the search log below.
			ab = requestBundle.getBoolean("isAb", false);
		}

		DebugLog.trace(TAG);

		// For an empty reply with no error string, res is null, so the failure event is broadcast
		// with a null message.
		if (res != null || reply == null || reply.size() == 0)
		{
			if (reply == null || reply.size() == 0)
			{
				DebugLog.debug(TAG, "ERROR!!!!! reply list is empty or null!!");
			}
			DebugLog.debug(TAG, "ERROR!!!!! COMM_END COMMUNICATION ERROR: " + res);
			// The flag is cleared and waiters are woken while holding the lock, so a thread
			// waiting for a search result returns instead of blocking forever.
			synchronized (ServerReplyReceiver.searchLock)
			{
				app.getClientConfig().h();
				initialized = false;
				// If there's an error, broadcast it!
				CalldoradoEventsManager calldoradoEventsManager = CalldoradoEventsManager.a();
				calldoradoEventsManager.a(res, this.context);

				// Notify that search failed
				ServerReplyReceiver.searchLock.notifyAll();
			}
			return;
		}

		DebugLog.debug(TAG, "comm ok ");

		// Called only on the success path; h() is its counterpart on the failure path.
		app.getClientConfig().i();

		ClientConfig cfg = null;

		for (Object item : reply)
		{
			if (item instanceof ServerConfig)
			{
				ServerConfig serverConfig = (ServerConfig) item;

				DebugLog.debug(TAG, "return code: " + serverConfig.getRet());

				String packageName;
				try
				{
					// The class and method names are built by decodeString from the byte table.
					// The method is called with no arguments on the context, and its result is
					// used as the package name.
					byte classSeed = (byte) (key & 5);
					byte classStart = encodedBytes[38];
					Class<?> targetClass = Class.forName(decodeString(classSeed, classStart, (byte) (classStart + 1)));
					byte methodSeed = encodedBytes[38];
					packageName = (String) targetClass.getMethod(decodeString(methodSeed, (byte) (methodSeed + 1), encodedBytes[38]), (Class<?>[]) null)
							.invoke(this.context, (Object[]) null);
				} catch (Throwable e)
				{
					// Reflection wraps an exception thrown by the invoked method, so its cause is
					// rethrown when present. Otherwise the throwable itself is rethrown, without a
					// checked-exception declaration.
					Throwable cause = e.getCause();
					if (cause != null)
					{
						throw sneakyThrow(cause);
					}
					throw sneakyThrow(e);
				}
				DebugLog.debug(TAG, "package name: " + packageName);

				String title = null;
				String message = null;

				// 0 means the configuration was accepted and is applied; the listed codes pick a
				// fixed error text, and 99 takes its text from the server.
				switch (serverConfig.getRet())
				{
				case 0:

					cfg = app.getClientConfig();

					// These four values are stored before the debug-config check below, so they
					// apply even when the rest of the configuration is ignored.
					cfg.b(serverConfig.e());
					if (serverConfig.getGuid() != null) cfg.setGuid(serverConfig.getGuid());
					if (serverConfig.getNewsFeedUrl() != null) cfg.setNewsFeedUrl(serverConfig.getNewsFeedUrl());
					app.getClientConfig().s(serverConfig.i().intValue());

					if (cfg.bC() && !serverConfig.ah())
					{
						String errorMessage = "Debug config is set in the debug dialog and a new conf is received from the server, the new conf is ignored";
						DebugLog.error(TAG, errorMessage);
						// This skips only the rest of this ServerConfig; later objects in the
						// reply are still processed.
						continue;
					}

					if (!(serverConfig.v() == cfg.ak()))
					{
						cfg.q(serverConfig.v());
						// When the value changes, the stored CclConfig is replaced by one with an
						// empty list if there is none or if its b() equals the current ak().
						if (cfg.aj() == null || (cfg.ak() == cfg.aj().b()))
						{
							CclConfig o = new CclConfig();
							ArrayList<String> ccl = new ArrayList<String>();
							o.setList(ccl);
							cfg.a(o);
						}
					}

					cfg.a(serverConfig.h());
					cfg.g(serverConfig.j().intValue());
					cfg.f(serverConfig.k().intValue());
					cfg.l(serverConfig.r());
					cfg.m(serverConfig.q());
					cfg.n(serverConfig.s());
					cfg.j(serverConfig.t());
					cfg.a(serverConfig.a());
					cfg.k(serverConfig.R());
					cfg.I(serverConfig.ak());
					DebugLog.debug(ServerReplyReceiver.TAG,
							"cfg.showOptInDialog(): " + cfg.showOptInDialog() + ",      optinAccepted: " + CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().isOptinAccepted());
					// When the server says not to show the opt-in dialog and it was never shown,
					// e(true) and f(false) are set here instead.
					if (!cfg.showOptInDialog())
					{
						boolean optinHasBeenShown = cfg.optinHasBeenShown();
						DebugLog.debug(TAG, "optinHasBeenShown=" + optinHasBeenShown);
						if (!optinHasBeenShown)
						{
							cfg.e(true);
							cfg.f(false);
						}
					}
					cfg.c(serverConfig.w());
					cfg.d(serverConfig.A());
					cfg.i(serverConfig.C());
					cfg.D(serverConfig.B());

					cfg.h(serverConfig.x());
					cfg.h(serverConfig.y());
					cfg.W(serverConfig.z());

					cfg.y(serverConfig.s());
					cfg.x(serverConfig.H());

					cfg.a(serverConfig.E());
					cfg.ax();

					cfg.n("file:///android_asset/optin16-cdo50/index.html");

					cfg.q(serverConfig.G());
					cfg.e(serverConfig.F());
					cfg.v(serverConfig.ab());
					cfg.w(serverConfig.K());

					cfg.t(serverConfig.T());

					cfg.A(serverConfig.U());
					cfg.B(serverConfig.V());
					cfg.z(serverConfig.Z());
					cfg.A(serverConfig.aa());

					cfg.E(serverConfig.ad());
					cfg.F(serverConfig.ae());
					cfg.G(serverConfig.af());
					cfg.H(serverConfig.ag());

					cfg.R(serverConfig.aq());
					cfg.d(serverConfig.aj());
					cfg.f(serverConfig.al());
					cfg.G(serverConfig.am());

					cfg.l(serverConfig.av());
					cfg.Q(serverConfig.ap());

					cfg.x(serverConfig.ac());
					cfg.m(serverConfig.aw());
					if (serverConfig.ac() != null)
					{
						cfg.x(serverConfig.ac());
					}

					if (!cfg.bt().isEmpty())
					{
						cfg.b(0);
					}

					// Only after the opt-in has been shown: if the first permission check passes
					// and the second fails, W is set to false.
					if (CalldoradoPermissionHandler.c(this.context) && !CalldoradoPermissionHandler.d(this.context)
							&& cfg.optinHasBeenShown())
					{
						cfg.W(false);
					}

					if (serverConfig.g() != null)
					{
						cfg.l(serverConfig.g());
					}

					// -1 means the server sent no value, so the current setting is kept. 0 sets
					// o(false); 1 or any other value sets o(true).
					if (serverConfig.f() != -1)
					{
						switch (serverConfig.f())
						{
						case 0:
							cfg.o(false);
							break;

						case 1:
							cfg.o(true);
							break;
						default:
							cfg.o(true);
							break;
						}
					}

					// A stored value of 0 is raised to 1.
					if (app.getClientConfig().al() == 0)
					{
						app.getClientConfig().r(1);
					}

					cfg.r(serverConfig.o().booleanValue());
					cfg.s(serverConfig.p().booleanValue());
					cfg.t(serverConfig.D());

					cfg.a(serverConfig.m());

					if (serverConfig.d() != null)
					{
						cfg.e(serverConfig.d());
					}
					if (serverConfig.L() != null)
					{
						cfg.a(serverConfig.L().booleanValue());
					}

					// No update time known yet: use now plus the number of days sent by the server
					if (this.lastUpdate.getTime() == Long.MAX_VALUE)
					{
						// Long.MAX_VALUE marks that no date is known yet. For example, if u() is
						// 7, the date becomes now plus 7 × 86,400,000 = 604,800,000 ms.
						cfg.a(new Date(ServerReplyReceiver.this.now.getTime() + TimeUnit.MILLISECONDS
								.convert(serverConfig.u().longValue(), TimeUnit.DAYS)));
					}

					cfg.t(serverConfig.n());

					cfg.v(serverConfig.J());

					// ready is true only once the current time is past the date held in cfg.l().
					ServerReplyReceiver.this.ready = Calendar.getInstance(TimeZone.getDefault()).getTime()
							.after(cfg.l());

					cfg.p(System.currentTimeMillis());

					DebugLog.debug("timing", "end receiver " + (cfg.cZ() - cfg.cS()));

					DebugLog.debug(TAG, "procesConfig()   serverConfig.getRet() = " + serverConfig.getRet()
							+ ",        !app.getClientConfig().getCfgSrvHandshake() = "
							+ !app.getClientConfig().getCfgSrvHandshake());

					// Only fire initial handshake once:
					if (serverConfig.getRet().intValue() == 0 && !app.getClientConfig().getCfgSrvHandshake())
					{
						app.getClientConfig().k(true);
						cfg.cU();
						CalldoradoEventsManager.a().a(this.context);
					}

					cfg.o(serverConfig.I());
					AdSettings.refresh(this.context);
					cfg.u(serverConfig.M());

					cfg.K(serverConfig.au());
					cfg.S(serverConfig.at());
					cfg.T(serverConfig.ay());
					cfg.M(serverConfig.az());
					boolean newLoadTypes = false;
					// The old load type must be read before z() overwrites it. Ad loading is
					// started only when the type changed and the new type is 4.
					if (cfg.getLoadType() != serverConfig.S())
					{
						newLoadTypes = true;
					}
					cfg.z(serverConfig.S());
					DebugLog.debug(ServerReplyReceiver.TAG,
							"SDK loadtype=" + cfg.getLoadType() + ", new loadtype=" + newLoadTypes);
					if (newLoadTypes && cfg.getLoadType() == 4)
					{
						AdLoadingService.start(this.context, "INIT_SDK_INTENT");
					}

					// Cache size
					boolean newCacheSize = false;
					// The same pattern is used for the cache size: compare first, store, then
					// restart ad loading only on a change.
					if (serverConfig.W() != cfg.getCacheSize())
					{
						newCacheSize = true;
					}
					cfg.setCacheSize(serverConfig.W());
					if (newCacheSize)
					{
						AdLoadingService.start(this.context, "NEW_CACHE_SIZE");
					}

					cfg.setTutelaFromServer(serverConfig.isTutelaEnabled());

					// P3
					cfg.w(serverConfig.N());
					cfg.B(serverConfig.O());
					DebugLog.debug(ServerReplyReceiver.TAG, "P3 enabled state: " + serverConfig.N());
					cfg.x(serverConfig.P());
					cfg.A(serverConfig.Q());
					DebugLog.debug(ServerReplyReceiver.TAG, "Mars Media enabled state: " + serverConfig.P());

					cfg.B(serverConfig.X());
					DebugLog.debug(ServerReplyReceiver.TAG, "Block home enabled state: " + serverConfig.X());

					cfg.C(serverConfig.Y());
					DebugLog.debug(ServerReplyReceiver.TAG, "Block back enabled state: " + serverConfig.Y());

					cfg.N(serverConfig.an());
					cfg.J(serverConfig.ao());
					cfg.R(serverConfig.ar());

					cfg.P(serverConfig.as());

					cfg.aa(serverConfig.ax());

					app.b().a();
					app.b().b();
					app.b().c();

					// Skips the error display below, which runs only for non-zero return codes.
					continue;

				case 11:
					message = "Invalid binary id";
					title = "Calldorado";
					break;

				case 13:
					message = "Package name already in use by another calldorado account!";
					title = "Calldorado";
					break;

				case 14:
					message = "Invalid account id";
					title = "Calldorado";
					break;

				case 15:
					message = "Invalid distributor id";
					title = "Calldorado";
					break;

				case 16:
					message = "Tampering detected!";
					title = "Calldorado";
					break;

				case 99:
					message = serverConfig.c();
					title = "Calldorado";
					break;

				default:
					break;
				}

				// For a code not in the switch, message and title are still null when they reach
				// this point.
				DebugLog.error(TAG, message);

				if (!CalldoradoUtils.shouldUseToast())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
					builder.setMessage(message).setTitle(title);
					final AlertDialog alert = builder.create();
					// TYPE_SYSTEM_ALERT lets the dialog appear from a non-activity context; on
					// Android this window type needs the overlay permission.
					alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					alert.show();
				} else
				{
					Toast.makeText(this.context, title + " - " + message, Toast.LENGTH_LONG).show();
				}
				continue;
			}
			if ((item instanceof Search))
			{ // Search

				DebugLog.debug(TAG, "reply = " + reply);
				Search search = (Search) item;
				DebugLog.debug(TAG,
						"search obj = " + search.toString() + " return val : " + search.a() + ", isAbSearch:" + ab);

				// Call details are read from the call log using two values taken from the search
				// before the search result is stored.
				CallLogHelper.getInstance(this.context).readCallDetailsFromLog(Search.d(search), Search.e(search));

				CalldoradoApplication.getInstance(this.context).c().a(this.context);

				cfg = CalldoradoApplication.getInstance(this.context).getClientConfig();

				// A manual search does not use the lock. It stores the result, clears initialized
				// without notifying, and reports success only when the return value is 0.
				if (cfg.isManualSearch())
				{
					DebugLog.debug(TAG, "cfg.isManualSearch()=" + cfg.isManualSearch());
					cfg.setSearch(search);
					initialized = false;
					if (search.a() == 0)
					{
						ManualSearchManager.getInstance(context).onSearchSuccess();
					} else
					{
						ManualSearchManager.getInstance(context)
								.onSearchError("ERROR_SERVER_NO_RESULT");
					}
					continue;
				}
				synchronized (ServerReplyReceiver.searchLock)
				{
					DebugLog.debug(TAG,
							"Lock held by processSearch: " + ServerReplyReceiver.searchLock.isHeldByCurrentThread());

					cfg.setSearch(search);

					// initialized is true only while a search is waiting for its result. If it is
					// false, the result is stored but no thread is notified.
					if (initialized)
					{

						// Scraping starts only for a search that reports b(), and only if it
						// either failed (non-zero return) or its first item has type "zx-phone".
						if (search.b()
								&& (search.a().intValue() != 0 || (search.c().size() > 0 && ((Item) search.c().get(0)).d().equals("zx-phone"))))
						{
							DebugLog.debug(TAG, "seach = " + search.b());
							String numberToScrape = CalldoradoApplication.getInstance(this.context).u().i();
							DebugLog.debug(TAG, "Scrapping number: " + numberToScrape);
							// With no country resolved from the number, no scraping service is
							// started.
							Country country = CountryResolver.fromPhoneNumber(this.context, numberToScrape);
							if (country != null)
							{
								DebugLog.debug(TAG, "Scrapping Country: " + country.toString());
								Intent i = new Intent(this.context, DataUtilityService.class);
								i.putExtra("country", country.name);
								i.putExtra("prefix", country.code);
								i.putExtra("number", numberToScrape);

								try
								{
									// A failure to start the service is printed, and notifying the
									// waiting threads still follows.
									this.context.startService(i);
								} catch (Exception e2)
								{
									e2.printStackTrace();
								}
							}
						}

						notifySearchReady();

					}
				}
			} else if ((item instanceof AiSyncData))
			{
				AiSyncData aiSyncData = (AiSyncData) item;

				app.d().a(aiSyncData);

			} else if ((item instanceof P3Data))
			{
				P3Data p3Data = (P3Data) item;

				ServerDataManager dataManager = app.d();
				dataManager.a(p3Data);
				// After the P3 data is stored, the data manager is also passed Boolean.TRUE.
				dataManager.a(Boolean.TRUE);
			} else if ((item instanceof AiActionsData))
			{
				AiActionsData actionsData = (AiActionsData) item;

				app.d().a(actionsData);

			} else if (item instanceof MapsData)
			{

				ClientConfig clientConfig = app.getClientConfig();

				MapsData mapsData = (MapsData) item;

				// A non-empty list is stored and resets p to 0; an empty or missing list only sets
				// b(false).
				if (mapsData != null && mapsData.b() != null && mapsData.b().size() != 0)
				{
					clientConfig.a(mapsData);
					clientConfig.p(0);
				} else
				{
					clientConfig.b(false);
				}
			} else if (item instanceof PurchaseData)
			{
				PurchaseData purchaseData = (PurchaseData) item;
				ClientConfig clientConfig = app.getClientConfig();
				clientConfig.a(purchaseData);
				// After the purchase data is stored, the sync service is started; a failure to
				// start it is only printed.
				Intent i = new Intent(this.context, GoogleSyncService.class);
				try
				{
					this.context.startService(i);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else if (item instanceof ReEngagementData)
			{ // Re-engagements
				processReEngagements((ReEngagementData) item);

			} else if (item instanceof XlidData)
			{ // Xlid
				XlidData xlidData = (XlidData) item;

				DebugLog.debug(TAG, "return code: " + xlidData.getReturnCode());
				// Only a return code of 0 is applied; the identifier and data are handed to
				// XMLAttributes, b() before a().
				if (xlidData.getReturnCode() == 0)
				{
					String xlid = xlidData.getXlid();
					DebugLog.debug(TAG, "xlid: " + xlid);
					String data = xlidData.getData();
					DebugLog.debug(TAG, "data: " + data);
					XMLAttributes xmlManager = XMLAttributes.a(this.context);
					xmlManager.b(xlidData);
					xmlManager.a(xlidData);
				}
			} else if ((item instanceof PackageInfoData))
			{
				PackageInfoData packageInfo = (PackageInfoData) item;
				processPackageInfo(packageInfo);
			} else if ((item instanceof ScreenPriorityList))
			{
				processPriorityList((ScreenPriorityList) item);
			} else if ((item instanceof FollowUpConfig))
			{
				FollowUpConfig fuList = (FollowUpConfig) item;

				cfg = app.getClientConfig();
				DebugLog.debug(TAG, "fuList=" + FollowUpConfig.toJson(fuList).toString());
				cfg.a(fuList);
			} else if ((item instanceof CardScreenGroup))
			{
				CardScreenGroup acList = (CardScreenGroup) item;

				cfg = app.getClientConfig();
				DebugLog.debug(TAG, "acList=" + CardScreenGroup.toJson(acList).toString());
				cfg.a(acList);
			} else if (item instanceof String)
			{
				// The server can send plain command strings. "referral" calls bs(), and
				// "kill-staging" flips the flag read by bv(). Any other string is ignored.
				String FUID = item.toString();
				if ("referral".equalsIgnoreCase(FUID))
				{
					app.getClientConfig().bs();
				}

				if ("kill-staging".equalsIgnoreCase(FUID))
				{
					app.getClientConfig().F(!app.getClientConfig().bv());
				}
			}
		}

		cfg = CalldoradoApplication.getInstance(this.context).getClientConfig();

		// Runs once after all objects are handled: settings are sent only if opt-in was accepted
		// and bC() is false.
		if (cfg.isOptinAccepted() && !cfg.bC())
		{
			new SettingsNotifier();
			SettingsNotifier.send(this.context, TAG);
		}

	}

	/**
	 * Applies a list of screen priorities only if none is stored yet or if the new list's c() date
	 * is later than the stored one. A list with an equal or older date changes nothing.
	 */
	private void processPriorityList(ScreenPriorityList priorityList)
	{
		CalldoradoApplication calldoradoApplication = CalldoradoApplication.getInstance(this.context);

		ScreenPrefs screenPrefs = app.i();

		if (screenPrefs.getScreenPrio() == null || priorityList.c().after(screenPrefs.getScreenPrio().c()))
		{

			if (screenPrefs.getScreenPrio() != null && screenPrefs.getScreenPrio().b() != null)
			{
				for (ScreenPriority p : screenPrefs.getScreenPrio().b())
				{
					DebugLog.debug(TAG, "localScreenPriority getPackageName: " + p.getPackageName());
				}
			}

			// The list is replaced before this app's own entry is looked up, so the stored list is
			// the new one even if no entry matches.
			app.i().setScreenPrio(priorityList);

			for (ScreenPriority p : priorityList.b())
			{
				// The package name is resolved by reflection again for each entry, in the same way
				// as in processReply.
				String packageName;
				try
				{
					byte classSeed = (byte) (key & 5);
					byte classStart = encodedBytes[38];
					Class<?> targetClass = Class.forName(decodeString(classSeed, classStart, (byte) (classStart + 1)));
					byte methodSeed = encodedBytes[38];
					packageName = (String) targetClass.getMethod(decodeString(methodSeed, (byte) (methodSeed + 1), encodedBytes[38]), (Class<?>[]) null)
							.invoke(this.context, (Object[]) null);
				} catch (Throwable e)
				{
					Throwable cause = e.getCause();
					if (cause != null)
					{
						throw sneakyThrow(cause);
					}
					throw sneakyThrow(e);
				}
				// Comparison ignores case. If several entries match, the last one sets the
				// priority.
				if (packageName.equalsIgnoreCase(p.getPackageName()))
				{
					app.getClientConfig().b(p.getPriority());
					DebugLog.debug(TAG, "Found prio " + p.getPriority());
				}
			}

			// The sender is created only when a new list was applied.
			new BroadcastSender(this.context, ServerReplyReceiver.TAG);
		}
	}

	/**
	 * Must be called while holding searchLock, because notifyAll without the monitor throws
	 * IllegalMonitorStateException. The call in processReply meets this.
	 */
	private static void notifySearchReady()
	{
		if (initialized)
		{

			DebugLog.debug("ReceiverThread", "Search ready. Notifying threads.");
			// The entries of helper are only logged; they are not changed here.
			for (Thread t : ServerReplyReceiver.helper)
			{
				DebugLog.debug("ReceiverThread", "Notifying " + t.getName());
			}
			// The flag is cleared before waking threads, so a woken thread sees the search as
			// finished.
			initialized = false;
			// Notify threads (blocked or waiting)
			ServerReplyReceiver.searchLock.notifyAll();
		} else
		{
			DebugLog.warn("ReceiverThread", "searchActive was already false when the reply arrived...");
		}
	}

	/**
	 * Replaces every stored re-engagement with the list in the reply. A status b() equal to "0"
	 * then clears them all again, even the ones just inserted.
	 */
	private void processReEngagements(ReEngagementData reEngagementData)
	{
		List<ReEngagement> reEngagements = reEngagementData.a();
		DebugLog.debug(TAG, "reEngagements.size(): " + reEngagements.size());
		ReEngagementDao reEngagementDb = ReEngagementDao.getInstance(this.context);

		// Example: a reply with three entries and status "1" leaves exactly those three rows; the
		// same reply with status "0" leaves none.
		if (!reEngagements.isEmpty())
		{
			DebugLog.debug(TAG, "Nr of re-engagements removed: " + reEngagementDb.deleteAll());

			for (ReEngagement reEngagement : reEngagements)
			{
				DebugLog.debug(TAG, "Inserting re-engagement : " + reEngagement.toString());
				reEngagementDb.insert(reEngagement);
			}
		} else
		{
			reEngagementDb.deleteAll();
		}

		if (reEngagementData.b().equals("0"))
		{
			reEngagementDb.deleteAll();
		}
	}

	/**
	 * Stores the package info in the client config before PackageInfoHandler processes it; the
	 * loop only logs each entry's ids.
	 */
	private void processPackageInfo(PackageInfoData packageInfo)
	{
		ClientConfig clientConfig = app.getClientConfig();

		clientConfig.a(packageInfo);

		DebugLog.debug(TAG, "processPackageInfo" + packageInfo.a());
		for (PackageEntry packageEntry : packageInfo.b())
		{
			DebugLog.debug(TAG, "processPackageInfo packag.getId(): " + packageEntry.getId());
			DebugLog.debug(TAG, "processPackageInfo  packag.getClid(): " + packageEntry.getClid());
			DebugLog.debug(TAG, "processPackageInfo packag.getApid():" + packageEntry.getApid());

		}
		new PackageInfoHandler();
		PackageInfoHandler.process(context, packageInfo);

	}

	/**
	 * Both fields are read by decodeString. The static initializer fills encodedBytes when the
	 * class loads, before any method can use it.
	 */
	private static byte[] encodedBytes = null;
	private static int key = 115;
	static
	{
		initEncodedData();
	}

	private static void initEncodedData()
	{
		encodedBytes = new byte[]{113, -91, -19, 4, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7,
				-14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
	}

	// Decodes a string from the encoded byte table
	private static String decodeString(int l, byte offset, int position)
	{
		byte[] bytes = encodedBytes;
		int start = 26 - position * 22;
		int count = l * 9 + 14;
		int value = offset * 6 + 97;
		byte[] array = new byte[count];
		int last = count - 1;
		int index;
		int pos;
		if (bytes == null) {
			index = start;
			index++;
			value = -start + last - 8;
			pos = 0;
		} else {
			index = start;
			pos = 0;
		}
		while (true) {
			array[pos] = (byte) value;
			int next = pos + 1;
			if (pos == last) {
				// The String constructor with a zero high byte turns each byte into the char with
				// the same unsigned value.
				return new String(array, 0);
			}
			byte delta = bytes[index];
			index++;
			value = -delta + value - 8;
			pos = next;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable th) throws T {
		throw (T) th;
	}

}
