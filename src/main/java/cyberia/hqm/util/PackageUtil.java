package cyberia.hqm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class PackageUtil {
	
	/**
	 * Reads a boolean meta-data of the application from the manifest; defValue when it is absent.
	 */
	public static boolean getMetaDataBoolValue(Context context, String name, boolean defValue) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data for the application.
			if (info.metaData != null) {
				return info.metaData.getBoolean(name, defValue);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return defValue;
	}
	
}
