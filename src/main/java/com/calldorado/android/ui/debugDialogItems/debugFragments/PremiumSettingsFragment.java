/*
 * Shows a read-only debug page with premium status, target SDK, aftercall details, the user's
 * aftercall settings and a stored card-list size. Every value is read once in onCreateView from
 * the application's ClientConfig and the default shared preferences, and nothing refreshes it
 * later. newInstance supplies the page name "Settings" in the arguments.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ui.debugDialogItems.DebugHelper;
import com.calldorado.data.PurchaseData;
import com.calldorado.data.Setting;
import com.calldorado.util.CalldoradoUtils;

public class PremiumSettingsFragment extends Fragment {
    private Context context;

    public static final String TAG = PremiumSettingsFragment.class.getSimpleName();

    CalldoradoApplication application;
    ClientConfig clientConfig;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the context from viewGroup which contains everything in the dialog
        context = container.getContext();
        // Assumes container is non-null, since its context is read above without a check.
        application = CalldoradoApplication.getInstance(context);
        clientConfig = application.getClientConfig();

        LinearLayout rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(layoutParams);



        // Premium details
        TextView entry = new TextView(context);
        entry.setTextColor(Color.BLACK);
        // Premium is shown as the inverse of isAdsEnabled, so "Is premium = true" means ads are
        // disabled.
        String premiumDetails = "\nPremium details: " +
                "\n"+
                "\nIs premium = " + !clientConfig.isAdsEnabled() +
                "\nOwned items = " + clientConfig.getOwnedItems() +
                "\nActive subs = "+ clientConfig.getActiveSubs() +
                "\nSku from app = "+ clientConfig.getAppSku() +
                "\nSku from cdo = ";
        PurchaseData purchaseData = clientConfig.getPurchaseData();
        // Without purchase data, string concatenation prints the literal "null" after "Sku from
        // cdo = ".
        entry.setText(premiumDetails + (purchaseData != null ? purchaseData.getSku() : null));
        rootLayout.addView(entry);
        rootLayout.addView(DebugHelper.createDivider(context));

        entry = new TextView(context);
        entry.setTextColor(Color.BLACK);
        entry.setText("Target SDK = " + CalldoradoUtils.getTargetSdkVersion(context));
        rootLayout.addView(entry);

        rootLayout.addView(DebugHelper.createDivider(context));

        // Aftercall info
        entry = new TextView(context);
        entry.setText("Aftercall created at = " + clientConfig.getAftercallCreatedAt() + "\nLoad type = " + clientConfig.getLoadType());
        entry.setTextColor(Color.BLACK);
        rootLayout.addView(entry);
        rootLayout.addView(DebugHelper.createDivider(context));

        entry = new TextView(context);

        // User aftercall settings
        Setting setting = clientConfig.getSetting();
        entry.setText("User aftercall settings: " +
                "\n" +
                "\nisWic = " + setting.isWic() +
                "\nisWic_in_contacts = " + setting.isWicInContacts() +
                "\nnoAnswer = " + setting.isNoAnswer() +
                "\nnoAnswer_in_contacts = " + setting.isNoAnswerInContacts() +
                "\nisMissed_call = " + setting.isMissedCall() +
                "\nisMissed_call_in_contacts = " + setting.isMissedCallInContacts() +
                "\nisCompleted_call = " + setting.isCompletedCall() +
                "\nisCompleted_call_in_contacts = " + setting.isCompletedCallInContacts() +
                "\nisShow_unknown_caller = " + setting.isShowUnknownCaller() +
                "\nisLocation_enabled = " + setting.isLocationEnabled());
        entry.setTextColor(Color.BLACK);
        rootLayout.addView(entry);

        rootLayout.addView(DebugHelper.createDivider(context));
        entry = new TextView(context);
        entry.setTextColor(Color.BLACK);
        // Shows 0 when the "cardListSize" key has never been stored.
        entry.setText("cardListSize: " + PreferenceManager.getDefaultSharedPreferences(context).getInt("cardListSize", 0) + "\n");

        rootLayout.addView(entry);

        ViewGroup scrollView = DebugHelper.createScrollView(context);
        scrollView.addView(rootLayout);

        return scrollView;
    }

    /**
     * Stores the page name "Settings" under "PAGE_NAME_KEY" in the fragment arguments; the
     * fragment itself never reads it.
     */
    public static PremiumSettingsFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("PAGE_NAME_KEY", "Settings");

        PremiumSettingsFragment fragment = new PremiumSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
