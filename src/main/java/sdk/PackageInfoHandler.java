package sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.data.PackageEntry;
import com.calldorado.data.PackageInfoData;

/** Keeps the server's list of packages (id to client id) sent in a PackageInfo reply. */
public class PackageInfoHandler {

    public static void process(Context context, PackageInfoData packageInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences("cdo_package_info", Context.MODE_PRIVATE).edit().clear();
        editor.putString("version", packageInfo.a());
        for (PackageEntry entry : packageInfo.b()) {
            editor.putString(entry.getId(), entry.getClid());
        }
        editor.apply();
    }
}
