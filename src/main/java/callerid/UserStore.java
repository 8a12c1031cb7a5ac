package callerid;

import android.content.Context;

import app.callerid.ScreenPrefs;

/** The user this installation runs for (its spid) and the spid it had before; the latter lives in ScreenPrefs. */
public class UserStore {

    private final Context context;

    public UserStore(Context context) { this.context = context; }

    /** The user the server gave this installation, null before it gave one. */
    public User getUser() {
        String spid = context.getSharedPreferences("cdo_user", Context.MODE_PRIVATE).getString("spid", null);
        return spid == null ? null : new User(spid);
    }

    public String getLegacySpid() { return new ScreenPrefs(context).getLegacySpid(); }

    public void setLegacySpid(String spid) { new ScreenPrefs(context).setLegacySpid(spid); }

    public static class User {
        private final String spid;

        User(String spid) { this.spid = spid; }

        public String getSpid() { return spid; }
    }
}
