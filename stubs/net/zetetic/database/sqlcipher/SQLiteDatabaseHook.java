// Stands for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabaseHook (keying callbacks run
// around opening a database); the replacement SQLiteDatabase in this folder takes only null.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
}
