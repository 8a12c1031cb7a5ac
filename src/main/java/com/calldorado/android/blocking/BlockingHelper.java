package com.calldorado.android.blocking;

import android.content.Context;

import app.callerid.CallEvent;
import app.callerid.CallLogHelper;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.Country;
import com.calldorado.util.PhoneUtil;

/**
 * The block check PhoneStateHandler runs when a call rings, on what the blocking screen stores:
 * the hidden and international switches in ClientConfig and the entries of tbl_block. A match
 * hangs up or mutes the ringer as the block type says. The ringer is restored when the call ends,
 * where PhoneStateHandler sees the call event muted.
 */
public class BlockingHelper
{
	private static final String TAG = "BlockingHelper";

	public static void checkBlock(Context context, CallEvent callEvent, String number)
	{
		ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
		boolean block;
		if (PhoneUtil.isHidden(number))
		{
			block = config.isBlockHiddenNumbers();
		}
		else
		{
			// {national number, country code}; the number is read in the device's country.
			String[] parts = CalldoradoUtils.splitPhoneNumber(context, number);
			Country own = CalldoradoUtils.getCountryInfo(context);
			block = parts != null && (config.isBlockInternationalNumbers() && own != null && !own.dialCode.equals(parts[1])
					|| new BlockDbHandler(context).shouldBlockNumber(parts[1], parts[0]));
		}
		DebugLog.d(TAG, "checkBlock number = " + number + ", block = " + block + ", blockType = " + config.getBlockType());
		if (!block)
		{
			return;
		}
		if (Calldorado.BlockType.Mute.name().equals(config.getBlockType()))
		{
			callEvent.setCallMuted(true);
			CallLogHelper.getInstance(context).muteCall(true);
		}
		else
		{
			CallLogHelper.getInstance(context).endCall();
			callEvent.setBlocked(true);
			config.setNumberBlocked(true);
		}
	}
}
