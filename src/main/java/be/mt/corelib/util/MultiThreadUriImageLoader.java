/*
 * loadImage decodes on AsyncTask's shared pool, then posts to the view's thread, where a tag check
 * decides whether the bitmap is applied; nothing is cached, so each call reads the photo again.
 */
package be.mt.corelib.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact thumbnails on the shared background pool. A loaded image is shown only if the view's
 * tag still holds the contact uri, so a recycled view does not get another contact's photo.
 */
public class MultiThreadUriImageLoader {

	private final ContentResolver mResolver;

	public MultiThreadUriImageLoader(ContentResolver resolver) {
		mResolver = resolver;
	}

	public void loadImage(final Uri contactUri, final ImageView imageView) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(contactUri);
				// No photo or undecodable data posts nothing and leaves the view's current image.
				if (bitmap == null) {
					return;
				}
				imageView.post(new Runnable() {
					@Override
					public void run() {
						// The tag must be the uri's String form, because a Uri object as tag never
						// equals the string; the check runs at delivery, so a tag changed in the
						// meantime drops the bitmap.
						if (contactUri.toString().equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(Uri contactUri) {
		InputStream in = null;
		try {
			in = ContactsContract.Contacts.openContactPhotoInputStream(mResolver, contactUri);
			// openContactPhotoInputStream gives the thumbnail stream, or null when the contact has
			// none.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
