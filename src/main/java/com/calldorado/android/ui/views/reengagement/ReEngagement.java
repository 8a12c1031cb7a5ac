package com.calldorado.android.ui.views.reengagement;

import android.content.Context;

import com.calldorado.android.db.dao.ReEngagementDao;

import java.util.Date;

/** A re-engagement row a host app hands the SDK (DYNAMIC_RE_ENGAGEMENT): a named link the after-call screen shows. */
public class ReEngagement {

    public static class ReEngagementBuilder {
        private final String name;
        private String url;
        private String message;
        private byte[] image;
        private int imageId;
        private Date[] dates;

        public ReEngagementBuilder(String name) { this.name = name; }

        public ReEngagementBuilder setUrl(String url) { this.url = url; return this; }

        public ReEngagementBuilder setMessage(String message) { this.message = message; return this; }

        public ReEngagementBuilder setImage(byte[] image) { this.image = image; return this; }

        public ReEngagementBuilder setImageId(int imageId) { this.imageId = imageId; return this; }

        public ReEngagementBuilder setDates(Date[] dates) { this.dates = dates; return this; }

        /** Stores the row; without dates it is shown from now on. */
        public void build(Context context) {
            long start = dates != null ? dates[0].getTime() : System.currentTimeMillis();
            long end = dates != null ? dates[1].getTime() : Long.MAX_VALUE;
            ReEngagementDao.getInstance(context).insert(name, url, message, imageId, image, start, end);
        }
    }
}
