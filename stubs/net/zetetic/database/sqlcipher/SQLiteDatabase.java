// Stands for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase (sqlcipher-android), whose
// native libraries are built only for Android ABIs and cannot load on the JVM. This replacement
// keeps the members the app calls and hands each one on to android.database.sqlite, which
// Robolectric runs. The password is accepted and not used: nothing is encrypted.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;

import java.io.File;

public final class SQLiteDatabase {

    /** Stands for SQLCipher's cursor factory; only null is passed. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
