/*
 * Builds one contact's display-photo uri, decodes it through a content-resolver file descriptor,
 * and closes the descriptor whatever happens.
 */
package be.mt.corelib.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;

public class ImageUtils {

	/**
	 * The contact's large photo, or null when it has none or it cannot be read.
	 */
	public static Bitmap openDisplayPhoto(Context context, long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		AssetFileDescriptor fd = null;
		try {
			// A contact without a display photo makes this throw FileNotFoundException, an
			// IOException, which the catch turns into null.
			fd = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
			return fd == null ? null : BitmapFactory.decodeStream(fd.createInputStream());
		} catch (IOException e) {
			return null;
		} finally {
			// Runs after decodeStream has finished, so the returned bitmap no longer needs the
			// descriptor; exceptions other than IOException still reach the caller.
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
