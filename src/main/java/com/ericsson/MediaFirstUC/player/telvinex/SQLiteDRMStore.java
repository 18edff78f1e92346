/*
 * Keeps a mapping from DRM key material to a key set id in a local SQLite table. Each public
 * operation first turns the key material into a SHA1 hex digest, and only that digest is used to
 * find rows. store updates or inserts the hex forms of both arrays inside a transaction, getKeyId
 * reads the key set id back and decodes it from hex, and delete removes matching rows. Each
 * operation opens the database itself and closes it before returning, so no connection is held
 * between calls.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SQLiteDRMStore extends SQLiteOpenHelper {

    private static final String TAG = "SQLiteDRMStore";
    /**
     * Passed to the helper with the name; a database created under a lower number triggers
     * onUpgrade, which returns without touching the table.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "native-media.db";
    private static final String TABLE_LICENCES = "licences";
    private static final String KEY_LICENSE_KEYMATERIAL_HASH = "keyMaterialHash";
    private static final String KEY_LICENSE_KEYMATERIAL = "keyMaterial";
    private static final String KEY_LICENSE_KEYSET_ID = "keySetId";
    private static final String KEY_LICENSE_ID = "id";

    public SQLiteDRMStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "Creating SQLite database");

        // The id column is an INTEGER PRIMARY KEY, so SQLite assigns it because store never
        // supplies it; keyMaterialHash has no UNIQUE constraint, so one row per hash holds only
        // because store updates before it inserts.
        String CREATE_LICENSE_TABLE = "CREATE TABLE " + TABLE_LICENCES + "(" +
                KEY_LICENSE_ID + " INTEGER PRIMARY KEY," +
                KEY_LICENSE_KEYMATERIAL_HASH + " TEXT, " +
                KEY_LICENSE_KEYMATERIAL + " TEXT," +
                KEY_LICENSE_KEYSET_ID + " TEXT)";
        Log.v(TAG, "SQL statement: " + CREATE_LICENSE_TABLE);
        db.execSQL(CREATE_LICENSE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }

    /**
     * Upserts by hash and returns true once the row is written and committed, or false if hashing
     * or any database step throws; the cause is only logged.
     */
    public boolean store(byte[] keyMaterial, byte[] keySetId) {
        String keyMaterialHash;
        String keyMaterialAsHex;
        String keySetIdAsHex;
        SQLiteDatabase database = null;

        try {
            keyMaterialHash = hash(keyMaterial);
            keyMaterialAsHex = toHex(keyMaterial);
            keySetIdAsHex = toHex(keySetId);

            database = getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(KEY_LICENSE_KEYSET_ID, keySetIdAsHex);
            values.put(KEY_LICENSE_KEYMATERIAL, keyMaterialAsHex);

            // The affected-row count decides the path: 0 means no row has this hash yet, so the
            // hash is added to the same values and a row is inserted; 1 or more means the matching
            // rows now hold the new key set id and material.
            int rows = database.update(TABLE_LICENCES, values, KEY_LICENSE_KEYMATERIAL_HASH + "= ?", new String[] { keyMaterialHash });

            if (rows == 0) {
                values.put(KEY_LICENSE_KEYMATERIAL_HASH, keyMaterialHash);
                database.insertOrThrow(TABLE_LICENCES, null, values);
                Log.d(TAG, "Created new entry for: " + keyMaterialHash + "(" + keySetIdAsHex + ")");
            } else {
                Log.d(TAG, "Updated existing entry for: " + keyMaterialHash + "(" + keySetIdAsHex + ")");
            }

            // Without this mark, endTransaction in the finally block rolls back the update and the
            // insert; the return below still runs that finally block, which commits and then
            // closes.
            database.setTransactionSuccessful();
            return true;
        } catch (IllegalStateException | SQLiteException | CustodianException ex) {
            Log.e(TAG, "Error while storing data: " + ex.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                database.endTransaction();
                database.close();
            }
        }

        return false;
    }

    /**
     * Returns the decoded key set id of the first row whose hash matches, or null when no row
     * matches or a database or hashing error is caught.
     */
    public byte[] getKeyId(byte[] keyMaterial) {
        SQLiteDatabase database = null;
        String keyMaterialHash;
        byte[] result = null;

        try {
            keyMaterialHash = hash(keyMaterial);
            toHex(keyMaterial); // result is not used here

            database = getReadableDatabase();

            Cursor cursor = database.query(TABLE_LICENCES, new String[] {KEY_LICENSE_KEYSET_ID},
                    KEY_LICENSE_KEYMATERIAL_HASH + "= ?",
                    new String[] {keyMaterialHash}, null, null, null, null);

            try {
                // With several rows sharing a hash, only the first one the cursor yields is used;
                // the inner finally closes the cursor even when decoding throws.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = toByteArray(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException | IllegalArgumentException | CustodianException ex) {
            Log.e(TAG, "Error while getting key data: " + ex.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }

        return result;
    }

    /**
     * Returns true whenever the delete commits, even when zero rows matched; false only when an
     * exception is caught.
     */
    public boolean delete(byte[] keyMaterial) {
        SQLiteDatabase database = null;
        String keyMaterialHash;

        try {
            keyMaterialHash = hash(keyMaterial);
            toHex(keyMaterial); // result is not used here

            database = getWritableDatabase();
            database.beginTransaction();
            int deletedRows = database.delete(TABLE_LICENCES, KEY_LICENSE_KEYMATERIAL_HASH + "= ?", new String[] { keyMaterialHash });
            if (deletedRows > 0) {
                Log.d(TAG, "Deleted " + Integer.toString(deletedRows) + "entry/s for: " + keyMaterialHash);
            } else {
                Log.d(TAG, "Failed to delete " + keyMaterialHash);
            }
            database.setTransactionSuccessful();
            return true;
        } catch (SQLException | IllegalArgumentException | CustodianException ex) {
            Log.e(TAG, "Error while deleting data: " + ex.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                database.endTransaction();
                database.close();
            }
        }

        return false;
    }

    /**
     * Creates hash of the given data using SHA1 algorithm, and then format them as hex string.
     * @param data to hash
     * @return hash as hex string
     * @throws CustodianException if SHA1 is not available
     */
    public static String hash(byte[] data) throws CustodianException {
        try {
            // A SHA1 digest is 20 bytes, so toHex makes it a 40-character lowercase string, the
            // value stored in and matched against the hash column.
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(data);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new CustodianException("No SHA1 available", CustodianError.CRYPTO_ERROR);
        }
    }

    private static String toHex(byte[] data) {
        char[] pad = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two hex digits, high nibble first; the shift sign-extends negative
            // bytes and the 0x0F mask drops those bits: byte 0xAF (-81) shifts to -6, masks to 10
            // and becomes 'a', while 0xAF & 0x0F gives 15 or 'f'.
            pad[i * 2] = Character.forDigit(0x0F & (data[i] >> 4), 16);
            pad[i * 2 + 1] = Character.forDigit(0x0F & data[i], 16);
        }
        return new String(pad);
    }

    private static byte[] toByteArray(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i=0; i<hexString.length(); i+=2) {
            byte c1 = (byte) Character.digit(hexString.charAt(i), 16);
            byte c2 = (byte) Character.digit(hexString.charAt(i+1), 16);
            // Reverses toHex two characters per byte: "af" gives c1 = 10 and c2 = 15, so (10 << 4)
            // | 15 = 175, which the byte cast stores as -81, the byte toHex started from.
            data[i/2] = (byte) ((c1 << 4) | c2);
        }
        return data;
    }
}
