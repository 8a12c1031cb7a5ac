/*
 * Enumerates database failure kinds; NOT_DB_ERROR marks a failure outside the database.
 */
package com.pritavex.sdk.framework;

/**
 * The enum for database errors.
 */
enum DbErrorType {
        DB_DISK_FULL,
        DB_DISK_MALFORMED,
        DB_DISK_IO_ERROR,
        DB_LOCKED,
        DB_CANTOPEN,
        DB_READ_ONLY,
        DB_SQL_EXCEPTION,
        NOT_DB_ERROR
}
