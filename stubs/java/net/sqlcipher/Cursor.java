// Stand-in for SQLCipher's net.sqlcipher.Cursor: the served SQLCipher AAR holds only native code,
// so the cursor is Android's own (android.database.Cursor) under SQLCipher's type name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
