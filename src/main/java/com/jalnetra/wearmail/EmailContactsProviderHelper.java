/*
 * Reads and writes the device's contacts through the ContactsContract provider for the mail
 * screens. Both lookups go through one query that reads the display name and address of each email
 * row, sorted by display name, into EmailContact objects marked as existing. Search can also offer
 * the typed text as an unsaved contact. createEmailContact inserts a new raw contact with a name
 * row and an email row in a single batch.
 */
package com.jalnetra.wearmail;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Patterns;

import com.jalnetra.wearmail.MailApi.EmailContact;

import java.util.ArrayList;

/**
 * The phone's contacts that have an email address.
 */
public class EmailContactsProviderHelper {

    /**
     * The starred (favourite) contacts, by name.
     */
    public static ArrayList<EmailContact> getEmailContacts(Context context) {
        // STARRED is 1 for contacts marked as favourites, so only their email rows come back.
        return query(context, Email.CONTENT_URI, Email.STARRED + " = ?", new String[]{"1"});
    }

    /**
     * A typed address that no contact matches comes back as a new contact (exists = false), which can be
     * chosen and added.
     */
    public static ArrayList<EmailContact> searchEmailContacts(Context context, String filter) {
        // The filter is URI-encoded into the path of the provider's filter URI, so spaces or
        // slashes in it cannot break the path.
        ArrayList<EmailContact> result = query(context, Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(filter)), null, null);
        if (result.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(filter.trim()).matches()) {
            EmailContact contact = new EmailContact();
            contact.email = contact.name = filter.trim();
            result.add(contact);
        }
        return result;
    }

    private static ArrayList<EmailContact> query(Context context, Uri uri, String selection, String[] selectionArgs) {
        ArrayList<EmailContact> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Column 0 is the display name and column 1 is the address, matching the getString
            // indexes below.
            cursor = context.getContentResolver().query(uri, new String[]{Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS},
                    selection, selectionArgs, Email.DISPLAY_NAME_PRIMARY);
            while (cursor != null && cursor.moveToNext()) {
                EmailContact contact = new EmailContact();
                contact.email = cursor.getString(1);
                // A row without a display name shows its address as the name.
                contact.name = cursor.getString(0) != null ? cursor.getString(0) : contact.email;
                contact.exists = true;
                result.add(contact);
            }
        } catch (SecurityException e) {
            // no contacts permission: no contacts
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds a phone contact with the contact's name and email.
     */
    public static void createEmailContact(Context context, EmailContact contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Null account type and name give a raw contact that belongs to no sync account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.name)
                .build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.ADDRESS, contact.email)
                .withValue(Email.TYPE, Email.TYPE_OTHER)
                .build());
        try {
            // Any failure is only printed, and the caller gets no sign that the contact was not
            // created.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
