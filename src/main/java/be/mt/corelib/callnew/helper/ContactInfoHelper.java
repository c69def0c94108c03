/*
 * Looks up the contact behind a phone number in the Android contacts provider. The constructor
 * normalizes the number. loadInfo runs one PhoneLookup query and caches the display name,
 * localized type label, photo id and, on Honeycomb and later, the photo URI. loadBitmap makes sure
 * that info is loaded and then decodes the photo, from the URI on newer releases or by photo id
 * from the Data table on older ones. Both loaders are synchronized and guarded by flags, so each
 * runs its query at most once per instance. Getters return null until loaded or when no contact
 * matches.
 */
package be.mt.corelib.callnew.helper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.bw.sip.NumberUtils;

import java.io.IOException;

@SuppressLint("InlinedApi")
public class ContactInfoHelper {

    private final Context mContext;

    /**
     * Normalized once in the constructor; every lookup uses this form rather than the caller's
     * string.
     */
    private final String mNumber;

    private String mName;
    private String mNumberType;
    private Bitmap mBitmap;
    private String mPhotoUri;
    private int mPhotoId;

    /**
     * Fixed at construction; chooses between the PHOTO_URI column and the photo-id query for the
     * bitmap.
     */
    private final boolean mPhotoUriAvailable;

    private boolean mInfoLoaded = false;
    private boolean mBitmapLoaded = false;

    public ContactInfoHelper(Context context, String number) {
        mNumber = NumberUtils.normalizeNumber(number, context);
        mContext = context;
        mPhotoUriAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public String getName() {
        return mName;
    }

    public String getNumberType() {
        return mNumberType;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean getInfoLoaded() {
        return mInfoLoaded;
    }

    /**
     * Only the first matching row is used. The loaded flag is set even when no row matches, so a
     * number with no contact is not queried again.
     */
    public synchronized void loadInfo() {
        if (!mInfoLoaded) {
            // Uri.encode escapes the number so characters such as '+' or '#' survive as a single
            // path segment of the filter URI.
            Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
            Cursor cursor = mContext.getContentResolver().query(personUri, null, null, null, null);

            if (cursor.moveToFirst()) {
                mName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                mNumberType = getTypeString(cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE)), mContext);
                mPhotoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));
                if (mPhotoUriAvailable) {
                    mPhotoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                }
            }
            cursor.close();

            mInfoLoaded = true;
        }
    }

    public synchronized void loadBitmap() {
        if (!mBitmapLoaded) {
            // The flag is set before any work, so a photo that fails to decode is not retried on
            // later calls.
            mBitmapLoaded = true;

            loadInfo();

            // On newer releases a null photo URI yields a null bitmap without falling back to the
            // photo id.
            if (mPhotoUriAvailable) {
                mBitmap = getBitmapWithUri(mContext, mPhotoUri);
            } else {
                mBitmap = getBitmapWithId(mContext, mPhotoId);
            }
        }
    }

    private static String getTypeString(int type, Context context) {
        // getTypeLabelResource maps a phone type constant, such as the mobile type, to the
        // resource id of its built-in label, which getString then localizes.
        int numberTypeResId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
        return context.getString(numberTypeResId);
    }

    private static Bitmap getBitmapWithUri(Context context, String photoUri) {
        Bitmap bitmap = null;
        if (photoUri != null) {
            try {
                ContentResolver cr = context.getApplicationContext().getContentResolver();
                AssetFileDescriptor fd = cr.openAssetFileDescriptor(Uri.parse(photoUri), "r");
                bitmap = BitmapFactory.decodeStream(fd.createInputStream());
            } catch (IOException e) {}
        }
        return bitmap;
    }

    private static Bitmap getBitmapWithId(Context context, int photoId) {
        // Reads the PHOTO column of the Data row whose _ID equals the photo id; no row or a null
        // blob gives a null bitmap.
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID
                + "=?", new String[] { Integer.toString(photoId) }, null);

        Bitmap photo = null;
        if (c.moveToFirst()) {
            byte[] photoBlob = c.getBlob(0);
            if (photoBlob != null) {
                photo = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
            }
        }
        c.close();

        return photo;
    }
}
