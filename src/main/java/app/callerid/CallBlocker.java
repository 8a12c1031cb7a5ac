/*
 * Decides, for one incoming call, whether to hang up or mute it by running a fixed series of
 * checks against the block settings: hidden numbers, international numbers, blocked prefixes, the
 * user's blocked numbers, then common spammers. Each matching check calls applyBlock, which reads
 * the static appContext and callInfo that blockCall sets first, so applyBlock is only valid after
 * blockCall has stored them. onMissedCall is separate: it sends a one-time broadcast for a number
 * outside the own-country prefixes and logs a number that the block list matches.
 */
package app.callerid;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.blocking.BlockDbHandler;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.PhoneUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * Class containing the methods related to the blocklist
 *
 */
public class CallBlocker {

	/**
	 * Set on every blockCall call and read by applyBlock, so only the most recent call's context
	 * and event are held.
	 */
	private static Context appContext;
	private static final String TAG = CallBlocker.class.getSimpleName();
	private static CallEvent callInfo;

	/**
	 * This method contains the main blocking logic. It decides
	 *  if the call will be blocked or not
	 * @param appContext Context
	 * @param callEvent CallEvent
	 * @param number String
	 */
	public static void blockCall(Context appContext, CallEvent callEvent, String number) {
		CallBlocker.appContext = appContext;
		CallBlocker.callInfo = callEvent;
		// Clears the blocked flag so that applyBlock's guard treats this as a fresh call; the
		// muted flag is not reset here.
		callInfo.setBlocked(false);
		DebugLog.log(TAG, "BLOCK   -number: " + number);

		String ownCountryPrefix;
		BlockDbHandler block = new BlockDbHandler(appContext);

		// Check if hidden numbers should be blocked
		if (block.isBlockHidden()) {
			DebugLog.log(TAG, "BLOCK Hidden 1");
			// This check runs before the null test below, so isHidden also receives a null number.
			if (PhoneUtil.isHidden(number)) {
				DebugLog.log(TAG, "BLOCK Hidden 2");
				applyBlock(block.isBlockTypeHangup());
			}
		}

		// Every check below compares against the number text, so a null number skips them all,
		// including the hidden-number broadcast.
		if (number != null) {

			// Check if international numbers should be blocked
			if(block.isBlockInternational()) {
				// Starts as true and is cleared by a domestic-looking number. If the own-prefix
				// list is empty, the loop never runs and every number is blocked.
				boolean shouldBlock = true;
				for(String s : block.getOwnCountryPrefixes()) {
					ownCountryPrefix = s;
					DebugLog.log(TAG, "ownCountryPrefix " + ownCountryPrefix + ", number "
							+ number);
					// Only numbers written with "+" or "00" count as international. For example,
					// with prefix "+45", "+4412345" stays blocked, "+4512345" is allowed, and
					// "12345678" breaks out as domestic.
					if (number.startsWith("+") || number.startsWith("00")) {
						if (ownCountryPrefix != null) {
							if (number.startsWith(ownCountryPrefix)) {
								shouldBlock = false;
								break;
							}
						}
					} else {
						shouldBlock = false;
						break;
					}
				}

				if (shouldBlock) {
					applyBlock(block.isBlockTypeHangup());
					DebugLog.log(TAG, "BLOCK International shouldBlocktrue");
				}
				DebugLog.log(TAG, "BLOCK International");
			}

			// Check if the number starts with a blocked prefix, with or without a country code
			try {
				// Any exception thrown while reading prefixes or country codes ends this check
				// silently, and the later checks still run.
				Map<String, String> mapPrefixNumbers = block.getPrefixes();

				for (Map.Entry<String,String> prefixNumberEntry : mapPrefixNumbers.entrySet())
				{
					final String prefixKey = prefixNumberEntry.getKey();

					if(number.startsWith(prefixKey))
					{
						DebugLog.log(TAG, "Blocking prefix from outer loop. Number="+number+", PrefixKey="+prefixKey);
						applyBlock(block.isBlockTypeHangup());
						break;
					}

					Map<String, String> mapCountryCodes = block.getCountryCodes();
					for (Map.Entry<String,String> countryCodeEntry : mapCountryCodes.entrySet()){

						final String countryCodeKey = countryCodeEntry.getKey();

						// Matches a prefix after a country code written bare, with "00" or with
						// "+". For example, country code "45" and prefix "90" match "4590…",
						// "004590…" and "+4590…".
						if(number.startsWith(countryCodeKey+prefixKey) ||
								(number.startsWith("00"+countryCodeKey+prefixKey)) ||
								(number.startsWith("+"+countryCodeKey+prefixKey)))
						{
							DebugLog.log(TAG, "Blocking prefix from inner loop. Number="+number+", CountryCode="+countryCodeKey+", PrefixKey="+prefixKey);
							applyBlock(block.isBlockTypeHangup());
							// This leaves only the country-code loop, so the outer prefix loop
							// continues; further matches are ignored by applyBlock's guard.
							break;
						}
					}
				}
			} catch (Exception e) {
			}

			// Check if user number should be blocked
			Map<String, String> tempListMap = null;
			try {
				tempListMap = block.getBlockedNumbers();
			} catch (Exception e) {
			}

			// Tries an exact key lookup on the number as given before scanning entry by entry.
			if (tempListMap != null && tempListMap.containsKey(number)) {
				DebugLog.log(TAG,
						"BLOCK TOP SPAMMER FOUND - blocktype "+ block.isBlockTypeHangup());
				applyBlock(block.isBlockTypeHangup());
			}
			else {
				DebugLog.log(TAG, "Checking if number should be blocked");
				try {
					tempListMap = block.getBlockedNumbers();
				} catch (Exception e) {
				}

				if (tempListMap != null) {
					Iterator it = tempListMap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();
						String blockNumber = (String) pairs.getKey();
						// Spaces are stripped from number itself, so the comparisons here and the
						// spammer and hidden checks that follow all see the compacted number.
						if(number.contains(" ")) {
							number = number.replaceAll(" ", "");
						}
						if (number.equals(blockNumber)) {
							DebugLog.log(TAG, "Inner number.equals block " + pairs.getKey());
							applyBlock(block.isBlockTypeHangup());
							break;
						} else if (PhoneUtil.comparePhones(number, blockNumber)) {
							applyBlock(block.isBlockTypeHangup());
							DebugLog.log(TAG,
									"PhoneUtil.comparePhones number block: " + pairs.getKey()
									+ ",         block.isBlockTypeHangup() = "
									+ block.isBlockTypeHangup());
							break;
						}else {
							for (Map.Entry<String,String> countryCodeEntry : block.getCountryCodes().entrySet()){

								final String countryCodeKey = countryCodeEntry.getKey();

								if(number.equals(countryCodeKey+blockNumber) ||
										(number.equals("00"+countryCodeKey+blockNumber)) ||
										(number.equals("+"+countryCodeKey+blockNumber)))
								{
									DebugLog.log(TAG, "Blocking number from inner loop. Number="+number+", CountryCode="+countryCodeKey+", BlockNumberKey="+blockNumber);
									applyBlock(block.isBlockTypeHangup());
									// Exits only the country-code loop; the scan over blocked
									// numbers goes on.
									break;
								}
							}
						}

					}

				}

			}

			// Check if common spammers should be blocked
			if (block.isBlockCommonSpammers()) { // HERE IS SPAMMER BLOCK
				// A number that is itself a key in the prefix map is blocked at once, without
				// scanning the spammer list.
				if (!block.getPrefixes().containsKey(number)) {

					DebugLog.log(TAG, "BLOCK Common spammer - number"
							+ number);

					tempListMap = block.getCommonSpammers();
					Iterator it = tempListMap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();

						String commonSpammerNumber = (String) pairs.getKey();
						if(number.contains(" ")) {
							number = number.replaceAll(" ", "");
						}
						if (number.equals(commonSpammerNumber)) {
							DebugLog.log(TAG, "Inner spammer.equals block "
									+ pairs.getKey());
							applyBlock(block.isBlockTypeHangup());
							break;
						} else if (PhoneUtil.comparePhones(number, (String) pairs
								.getKey())) {
							DebugLog.log(TAG, "Phone compare spammer block "
									+ pairs.getKey());
							applyBlock(block.isBlockTypeHangup());
							break;
						}else {
							for (Map.Entry<String,String> countryCodeEntry : block.getCountryCodes().entrySet()){

								final String countryCodeKey = countryCodeEntry.getKey();

								if(number.equals(countryCodeKey+commonSpammerNumber) ||
												(number.equals("00"+countryCodeKey+commonSpammerNumber)) ||
												(number.equals("+"+countryCodeKey+commonSpammerNumber)))
								{
									DebugLog.log(TAG, "Blocking commonspammer from inner loop. Number="+number+", CountryCode="+countryCodeKey+", commonSpammerNumber="+commonSpammerNumber);
									applyBlock(block.isBlockTypeHangup());
									break;
								}
							}
						}

					}
				} else {
					applyBlock(block.isBlockTypeHangup());

				}
			}

			// Sends the first-hidden broadcast to the configured package only when the config asks
			// for it, then records it as sent through the config.
			ClientConfig config = CalldoradoApplication.getInstance(appContext).getClientConfig();
			if(config.shouldSendFirstHiddenBroadcast()) {
				if(PhoneUtil.isHidden(number)) {
					Intent hiddenInd = new Intent("com.ciamedia.caller.id.FIRST_HIDDEN");
					hiddenInd.setPackage(config.getBroadcastPackage());
					appContext.sendBroadcast(hiddenInd);
					config.setFirstHiddenBroadcastSent();
				}
			}

		}

	}

	/**
	 * Called by blockCall when a number have to be blocked
	 * @param blockTypeHangup
	 */
	private static void applyBlock(boolean blockTypeHangup) {
		// A hangup ends the call and marks it blocked. Otherwise the call is marked muted, which
		// PhoneStateHandler reads to restore the ringer, and the ringer is muted. The checks go on
		// after a match, so only the first match acts: a second mute would save the muted volume
		// as the one to restore.
		DebugLog.log(TAG, "blockTypeHangup=" + blockTypeHangup);
		if (callInfo.isBlocked() || callInfo.isCallMuted()) {
			return;
		}
		// The helper is only reached once per call, because the guard above returns for any call
		// already blocked or muted.
		CallLogHelper callLogHelper = CallLogHelper.getInstance(appContext);
		
		if (blockTypeHangup) {
			callLogHelper.endCall();
			callInfo.setBlocked(true);
		} else {
			callInfo.setCallMuted(true);
			callLogHelper.muteCall(true);
		}
	}

	public static void onMissedCall(Context appContext, CallEvent callInfo) {
		// Starts as foreign, and any own-country prefix match clears it. A null number or an empty
		// prefix list therefore leaves the call foreign.
		boolean isForeign = true;
		BlockDbHandler block = new BlockDbHandler(appContext);
		ClientConfig config = CalldoradoApplication.getInstance(appContext).getClientConfig();

		for (String s : block.getOwnCountryPrefixes()) {
			if(callInfo.getPhoneNumber() != null) {
				if(s != null && callInfo.getPhoneNumber().startsWith(s)) {
					isForeign = false;
				}
			}

		}

		// The broadcast carries the raw number as "phonenumber", which may be null; the config is
		// then marked so it can record that the broadcast was sent.
		if(config.shouldSendFirstDeclinedForeignBroadcast() && isForeign) {
			Intent declined = new Intent("com.ciamedia.caller.id.FIRST_DECLINED_FOREIGN");
			declined.putExtra("phonenumber", callInfo.getPhoneNumber());
			declined.setPackage(config.getBroadcastPackage());
			appContext.sendBroadcast(declined);
			config.setFirstDeclinedForeignBroadcastSent();
		}

		// A blocked number that called is only logged.
		String[] numberParts = CalldoradoUtils.splitPhoneNumber(appContext, callInfo.getPhoneNumber());
		// The split parts are passed as index 1 then index 0. A null split result skips the check.
		if (numberParts != null && block.shouldBlockNumber(numberParts[1], numberParts[0])) {
			DebugLog.log(TAG,
					"onMissedCall blocked number calling: "
							+ callInfo.getPhoneNumber());
		}

	}
}
