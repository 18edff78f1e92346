package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;

import java.util.Locale;

/**
 * SQLite store mapping key material hashes to DRM key set identifiers.
 */
public final class LicenceDatabase extends SQLiteOpenHelper implements LicenseListener {
	/**
	 * The current database version.
	 */
    private static final int CURRENT_DB_VERSION = 4;

    /**
     * The name of the database that contains the licenses. 
     */
    private static final String LICENCES_DATABASE_NAME = "native-media.db";

    /**
     * The name of the table that contains the mapping between content and DRM key sets.
     */
    private static final String CONTENT_LICENCES_TABLE = "licences";
    /**
     * The hash column is the lookup key; the material column holds the full key material as hex
     * and can be null in rows written before version 4.
     */
    private static final String CONTENT_MATERIAL_COLUMN = "keyMaterial";
    private static final String CONTENT_MATERIAL_HASH_COLUMN = "keyMaterialHash";
    private static final String CONTENT_KEY_SET_ID_COLUMN = "keySetId";
    
	/**
     * Simple wrapper around the native media database.
     */
    public LicenceDatabase(Context context) {
        // A version higher than the one on disk makes SQLiteOpenHelper run onUpgrade the first
        // time a database is opened.
        super(context, LICENCES_DATABASE_NAME, null /* cursor factory */, CURRENT_DB_VERSION);
    }

    /**
     * Retrieves the license data associated to the provided key material data.
     */
    @Override
    public LicenseData getKeySetData(byte[] keyMaterial) {
        SQLiteDatabase db = null;
        Cursor result = null;
        try {
            // Rows are found by the SHA-1 hex of the key material, so equal material always maps
            // to the same row.
            final String digest = SystemInfo.sha1Hex(keyMaterial);
            String[] parameters = { digest };

            (new Object[1])[0] = digest;

            // Open connection to the licence database
            db = getReadableDatabase();

            // Request lock of database during read.
            db.beginTransaction();

            // Retrieves data from the licence database
            ContentValues values = new ContentValues();
            values.put(CONTENT_MATERIAL_HASH_COLUMN, digest);
            result = db.rawQuery(String.format(
                    Locale.ROOT,
                    "SELECT %s,%s FROM %s WHERE %s=?", 
                    CONTENT_KEY_SET_ID_COLUMN,
                    CONTENT_MATERIAL_COLUMN,
                    CONTENT_LICENCES_TABLE, 
                    CONTENT_MATERIAL_HASH_COLUMN),
                    parameters);

            // Only the first row that matches the hash is used; any further rows with the same
            // hash are read past and left unused.
            if (result.moveToFirst()) {

                // Visit further entries with the same hash
                while (result.moveToNext()) {
                    (new Object[1])[0] = result.getString(0);
                }

                // Look for keySetId value
                result.moveToFirst();
                String keySetId = result.getString(0);
                String material_hex = result.getString(1);

                // The key set id is stored as hex text and is turned back into bytes before it is
                // returned.
                byte[] keySetIdBytes = SystemInfo.hexToBytes(keySetId);
                
                // Entries without key material get it stored
                if (material_hex == null) {
	                // This runs inside this method's open read transaction, so the write joins it
	                // as a nested transaction. The write keeps its effect only because
	                // setTransactionSuccessful is called below before the outer endTransaction.
	                onLicenseAcquired(keyMaterial, keySetIdBytes);
                }

                // Marking success here keeps the nested write from onLicenseAcquired; if it were
                // left out, endTransaction would roll that write back.
                db.setTransactionSuccessful();
                Object[] restored = {digest, keySetId};
                LicenseData data = new LicenseData();
				data.sessionId = keyMaterial;
				data.keySetId = keySetIdBytes;
				return data;
            } 
            else { 
                (new Object[1])[0] = digest;
            }

        } catch (Exception cause) {
            // Every failure, the ones from hashing and hex parsing included, reaches the caller as
            // a CustodianException with GENERAL_DRM_ERROR.
            throw new CustodianException("Error while reading data: " + cause.getMessage(), CustodianError.GENERAL_DRM_ERROR, cause);
        } finally {
            // The cursor is closed before the transaction ends, and endTransaction still runs if
            // close throws.
            try {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
            } finally {
                // End the transaction.
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
        // Null means no row matches the hash of the key material.
        return null;
    }

    /**
     * Stores the key set identifier for the specified key material.
     */
    @Override
    public void onLicenseAcquired(byte[] content, byte[] keySetId) {
        try {
            final String digest = SystemInfo.sha1Hex(content);
            final String keyMaterialHex = SystemInfo.toHex(content);
            final String keySetIdHex = SystemInfo.toHex(keySetId);

            Object[] stored = {keyMaterialHex, keySetIdHex, digest};

            String[] params = { digest };

            SQLiteDatabase db = getWritableDatabase();

            // Request lock of database during write.
            db.beginTransaction();
            try {

            // Update the existing entry, or insert a new one if none matches the hash
            ContentValues values = new ContentValues();
            values.put(CONTENT_KEY_SET_ID_COLUMN, keySetIdHex);
            values.put(CONTENT_MATERIAL_COLUMN, keyMaterialHex);
            // This is an update-or-insert: a new row is inserted only when no row has the hash, so
            // each hash written here keeps a single row.
            if (db.update(CONTENT_LICENCES_TABLE,
                    values, CONTENT_MATERIAL_HASH_COLUMN + "= ?", params) == 0) {
                // The hash is added only for an insert; an update already matched on it, so the
                // column stays as it was.
                values.put(CONTENT_MATERIAL_HASH_COLUMN, digest);
                db.insertOrThrow(CONTENT_LICENCES_TABLE, null, values);
            }
            Object[] updated = {digest, keySetIdHex};
            
            db.setTransactionSuccessful();
            } finally {
                // endTransaction runs on every path, so a failed update or insert is rolled back.
                db.endTransaction();
            }
        } catch (Exception cause) {
            throw new CustodianException("Error while storing data: " + cause.getMessage(), CustodianError.GENERAL_DRM_ERROR, cause);
        }
    }

    @Override
    public void onLicenseRestored(byte[] keySetId) {
        // Delete licences from the database
        try {
            final String keySetIdHex = SystemInfo.toHex(keySetId);
            (new Object[1])[0] = keySetIdHex;

            SQLiteDatabase db = getWritableDatabase();

            // Request lock of database during write.
            db.beginTransaction();
            try {

            // Perform delete
            int deleteCount = db.delete(
                    CONTENT_LICENCES_TABLE, 
                    String.format(Locale.ROOT, "%s=?", CONTENT_KEY_SET_ID_COLUMN), 
                    new String[]{ keySetIdHex });

            // A count of zero is not an error; restoring a key set that has no stored rows does
            // nothing.
            if (deleteCount != 0) {
                (new Object[1])[0] = deleteCount;
            }

            db.setTransactionSuccessful();
            } finally {
                // As with the store method, endTransaction still runs when delete throws.
                db.endTransaction();
            }
            
        } catch (Exception cause) {
            throw new CustodianException("Error while deleting data: " + cause.getMessage(), CustodianError.GENERAL_DRM_ERROR, cause);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = String.format(
                Locale.ROOT,
                "CREATE TABLE %s(id INTEGER PRIMARY KEY,%s TEXT, %s TEXT,%s TEXT)", 
                CONTENT_LICENCES_TABLE, 
                CONTENT_MATERIAL_HASH_COLUMN, 
                CONTENT_MATERIAL_COLUMN, 
                CONTENT_KEY_SET_ID_COLUMN);

        (new Object[1])[0] = query;

        // The id primary key is the only constraint; nothing in the schema makes the hash unique.
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Object[] upgradeInfo = new Object[]{oldVersion, newVersion, (oldVersion != newVersion) ? "yes":"no"};

        if (oldVersion != newVersion) {
            Object[] versions = {oldVersion, newVersion};

            // Each step below a version runs in order. A database at version 4 or higher skips
            // them, and a downgrade goes through none of them.
            if (oldVersion < 4) {
                // starting from version 4, Table license has an extra column to store the key material
                db.beginTransaction();
                try {
                    // The new column is filled with null in existing rows. getKeySetData fills it
                    // in the first time such a row is read.
                    db.execSQL("ALTER TABLE licences ADD COLUMN " + CONTENT_MATERIAL_COLUMN + " TEXT");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
