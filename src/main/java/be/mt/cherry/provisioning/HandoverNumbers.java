/*
 * Derives the provider authority and the table URI for handover numbers from the caller's package
 * name, so getContentUri always matches getAuthority.
 */
package be.mt.cherry.provisioning;

import android.content.Context;
import android.net.Uri;

/**
 * Address of the HandoverNumberProvider table. The authority carries the package name, so each app
 * built on this code has its own provider.
 */
public class HandoverNumbers {

	private static final String AUTHORITY_SUFFIX = ".handovernumbers";
	private static final String TABLE = "handovernumbers";

	public static String getAuthority(Context context) {
		return context.getPackageName() + AUTHORITY_SUFFIX;
	}

	public static Uri getContentUri(Context context) {
		// For package a.b the authority is a.b.handovernumbers and the path is the table name.
		return Uri.parse("content://" + getAuthority(context) + "/" + TABLE);
	}
}
