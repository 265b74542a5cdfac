// Stands for SQLCipher's net.zetetic.database.sqlcipher.SQLiteStatement; hands on to
// android.database.sqlite.SQLiteStatement (see SQLiteDatabase in this folder).
package net.zetetic.database.sqlcipher;

/**
 * Each call runs on Android's plain SQLite, unlike SQLCipher's, so nothing is encrypted.
 */
public final class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void close() {
        statement.close();
    }
}
