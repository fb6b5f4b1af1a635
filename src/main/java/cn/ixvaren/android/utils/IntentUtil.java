/*
 * Builds intents for the dialer and for this app's settings page, and inserts a contact through
 * one ContentProvider batch. addContacts puts the raw-contact insert first and adds one data row
 * per non-empty field through addData. Each row is linked to that first insert by a back
 * reference, the batch is applied in one call, and a failure is only logged.
 */
package cn.ixvaren.android.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Intents into system screens: the dialer, the app's info page, the contacts provider.
 */
public class IntentUtil {

    /**
     * Opens the dialer with the number filled in.
     */
    public static void ToDial(Context context, String phoneNumber) {
        // ACTION_DIAL only fills in the number and the user still places the call, so no call
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // NEW_TASK lets a non-Activity context start the screen; the same holds in
        // openAppInfoView.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the system "App info" page of this app, where the user grants permissions.
     */
    public static void openAppInfoView(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI selects which app's details page opens.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Writes the contact into the device's contacts as a new raw contact.
     */
    public static void addContacts(Context context, ZYContacts contacts) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name create a contact that is not bound to any account. This
        // insert must stay at index 0, because every later row reads its id through back reference
        // 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // -1 means no type column is set, since the name row has none.
        addData(ops, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contacts.name, -1);
        addData(ops, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, contacts.mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        addData(ops, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, contacts.phone, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        // addData writes the type into Phone.TYPE, the type column that common data kinds share,
        // so it also sets the email type.
        addData(ops, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS, contacts.email, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        // One organisation row covers both fields, and whichever of them is null is stored as
        // null.
        if (contacts.organization != null || contacts.title != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contacts.organization)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contacts.title)
                    .build());
        }
        if (contacts.photo != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contacts.photo)
                    .build());
        }
        try {
            // Failures, including a missing contacts permission, are logged rather than thrown, so
            // callers cannot tell whether the contact was saved.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            LogUtil.e("IntentUtil", "addContacts", e);
        }
    }

    private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, String column, String value, int type) {
        // Null and empty values add no row, so unset fields leave no blank entries.
        if (value == null || value.length() == 0) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                .withValue(column, value);
        if (type >= 0) {
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        }
        ops.add(builder.build());
    }

    /**
     * A contact sent by a web page (JSON); the photo is set separately.
     */
    public static class ZYContacts {
        /**
         * IntentUtil.addContacts reads these fields directly, because the enclosing class can
         * reach a nested class's private fields; the class has no getters.
         */
        private String name;
        private String mobile;
        private String phone;
        private String email;
        private String organization;
        private String title;
        /**
         * Unlike the other fields this one is transient and is set only through setPhoto;
         * addContacts stores the bytes as the contact photo when they are present.
         */
        private transient byte[] photo;

        public void setPhoto(byte[] photo) {
            this.photo = photo;
        }
    }
}
