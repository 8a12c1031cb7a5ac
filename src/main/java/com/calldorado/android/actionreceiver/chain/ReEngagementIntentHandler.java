/*
 * Turns the DYNAMIC_RE_ENGAGEMENT broadcast into a re-engagement built from its extras. Unlike the
 * package-removed and priority handlers, it acts on the action without checking ready. A missing
 * url or message becomes an empty string; the image, image id and date range are added only when
 * present. The builder then runs against the application context. An intent with this action but
 * no extras, or any other action, is forwarded to the next handler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.views.reengagement.ReEngagement.ReEngagementBuilder;

import java.util.Date;

public class ReEngagementIntentHandler extends IntentChainHandler
{
    private static final String TAG = ReEngagementIntentHandler.class.getSimpleName();

    public ReEngagementIntentHandler(Context context)
    {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent)
    {
        if (intent.getAction().equals("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT"))
        {
            DebugLog.debug(TAG, " processing intent ...");
            this.intent = intent;
            DebugLog.debug(TAG, (new StringBuilder("Intent package: ")).append(intent.getPackage()).toString());
            if (intent.getExtras() != null)
            {
                Bundle bundle = intent.getExtras();
                String name = bundle.getString("name");
                String url = bundle.getString("url");
                String message = bundle.getString("message");
                // An image_id of 0, whether sent or missing, means no image id, because it is
                // skipped below.
                int imageId = bundle.getInt("image_id", 0);
                // getLong returns 0 for an absent key, so a missing date reads as 0.
                long startDate = bundle.getLong("start_date");
                long endDate = bundle.getLong("end_date");
                byte image[] = bundle.getByteArray("image");
                String safeUrl;
                String safeMessage;
                ReEngagementBuilder reengagementbuilder;
                if (url != null)
                    safeUrl = url;
                else
                    safeUrl = "";
                if (message != null)
                    safeMessage = message;
                else
                    safeMessage = "";
                // Only url and message get defaults; name goes to the builder as it is, including
                // null.
                reengagementbuilder = new ReEngagementBuilder(name);
                reengagementbuilder = reengagementbuilder.setUrl(safeUrl);
                reengagementbuilder = reengagementbuilder.setMessage(safeMessage);

                // An empty byte array counts as no image.
                if (image != null && image.length > 0)
                    reengagementbuilder = reengagementbuilder.setImage(image);
                if (imageId != 0)
                    reengagementbuilder = reengagementbuilder.setImageId(imageId);
                // Both ends are required. For example, start 1000 with end 0 sets no range, and
                // neither date is ever set alone.
                if (startDate != 0L && endDate != 0L)
                        reengagementbuilder = reengagementbuilder.setDates(new Date[] {
                            new Date(startDate), new Date(endDate)
                        });
                reengagementbuilder.build(context.getApplicationContext());
                // The from extra is only logged and does not affect the build.
                DebugLog.info(TAG, (new StringBuilder("Comes from ")).append(bundle.getString("from")).toString());
            } else
            if (nextHandler != null)
                nextHandler.handleIntent(intent);
        } else
        if (nextHandler != null)
            nextHandler.handleIntent(intent);
    }
}
