/*
 * SQL fragments concatenated after column names into selection and table-definition strings; each
 * "?" needs a matching selectionArgs entry.
 */
package com.tallevel.cancha.database.dao

object DAO {
    const val EQUALS_QM = " = ? "
    const val PRM_EQL = EQUALS_QM
    const val PRM_LIKE = " Like ?"
    const val PRM_DIFF = " != ?"
    const val PRM_EQLAND = " = ? AND "
    const val PRM_AND = " AND "
    const val PRM_EQLOR = " = ? OR "
    const val PRM_LIKEOR = " Like ? OR "
    const val PRM_INTEGER = " INTEGER, "
    const val PRM_INTEGERNN = " INTEGER NOT NULL, "
    const val PRM_TXT = " TEXT, "
    const val PRM_TXTNN = " TEXT NOT NULL, "
    const val PRM_LEFT_JOIN = " LEFT JOIN "
    const val PRM_ON = " ON "
    /**
     * Same value SQLiteDatabase.insert returns when a row is not inserted.
     */
    const val INVALID_ROW = -1L
}
