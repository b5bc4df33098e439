/*
 * Keeps payments and diagnostic notification samples in a local SQLite database of two tables.
 * Reads are flows mapped from a shared version counter: each write bumps it, which makes every
 * collected flow run its query again on the IO dispatcher. Writes run on the caller's thread,
 * except clearSamples, which moves to IO itself. The samples table is trimmed after each insert to
 * the newest fifty rows.
 */
package app.calroren.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** One recorded payment; [timestamp] is when the bank posted it. */
data class PaymentEntity(
    val id: Long = 0,
    val timestamp: Long,
    val amountMinor: Long,
    val currency: String,
    val sender: String?,
    val account: String?,
    val bankId: String,
    val viaSms: Boolean,
)

/** One notification read while recording samples, with what the parser made of it. */
data class SampleEntity(val timestamp: Long, val packageName: String, val text: String, val outcome: String)

/** Payments and recorded samples in the app's SQLite database. */
class PaymentStore(context: Context) {
    /**
     * The helper opens the database, and creates the tables, on the first readableDatabase or
     * writableDatabase call.
     */
    private val db = Helper(context)

    // Bumped after every write, so the flows below query again.
    private val version = MutableStateFlow(0)

    /** Payments posted in [start, end), newest first. */
    fun between(start: Long, end: Long): Flow<List<PaymentEntity>> = version.map {
        // id DESC breaks ties between payments posted in the same millisecond, putting the later
        // insert first.
        db.readableDatabase.query(
            "payments", null, "timestamp >= ? AND timestamp < ?",
            arrayOf(start.toString(), end.toString()), null, null, "timestamp DESC, id DESC",
        ).use { c -> c.rows { toPayment() } }
    }.flowOn(Dispatchers.IO)

    fun insert(payment: PaymentEntity): Long {
        val values = ContentValues().apply {
            put("timestamp", payment.timestamp)
            put("amount_minor", payment.amountMinor)
            put("currency", payment.currency)
            put("sender", payment.sender)
            put("account", payment.account)
            put("bank_id", payment.bankId)
            put("via_sms", if (payment.viaSms) 1 else 0)
        }
        // insertOrThrow throws on failure, so a failed write neither bumps the version nor returns
        // an id.
        val id = db.writableDatabase.insertOrThrow("payments", null, values)
        // The bump comes after the insert, so requeries see the new row. MutableStateFlow
        // conflates, so a burst of writes may cause fewer requeries than writes.
        version.update { it + 1 }
        return id
    }

    /** Time of the newest payment, 0 when there is none. */
    fun lastPaymentAt(): Long =
        db.readableDatabase.rawQuery("SELECT MAX(timestamp) FROM payments", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }

    /** The latest [MAX_SAMPLES] samples, newest first. */
    fun recentSamples(): Flow<List<SampleEntity>> = version.map {
        // The limit argument caps the query at MAX_SAMPLES rows.
        db.readableDatabase.query(
            "samples", null, null, null, null, null, "timestamp DESC, id DESC", MAX_SAMPLES.toString(),
        ).use { c ->
            c.rows {
                SampleEntity(
                    timestamp = getLong(getColumnIndexOrThrow("timestamp")),
                    packageName = getString(getColumnIndexOrThrow("package_name")),
                    text = getString(getColumnIndexOrThrow("text")),
                    outcome = getString(getColumnIndexOrThrow("outcome")),
                )
            }
        }
    }.flowOn(Dispatchers.IO)

    /** Stores [sample] and drops all but the latest [MAX_SAMPLES]. */
    fun addSample(sample: SampleEntity) {
        val values = ContentValues().apply {
            put("timestamp", sample.timestamp)
            put("package_name", sample.packageName)
            put("text", sample.text)
            put("outcome", sample.outcome)
        }
        val w = db.writableDatabase
        w.insertOrThrow("samples", null, values)
        // Runs after the insert, so the new row counts. With 51 rows, the oldest by timestamp,
        // then by id, is deleted.
        w.delete("samples", "id NOT IN (SELECT id FROM samples ORDER BY timestamp DESC, id DESC LIMIT $MAX_SAMPLES)", null)
        version.update { it + 1 }
    }

    suspend fun clearSamples() {
        // Only the delete moves to IO; the version bump is thread-safe on any thread.
        withContext(Dispatchers.IO) { db.writableDatabase.delete("samples", null, null) }
        version.update { it + 1 }
    }

    private fun Cursor.toPayment() = PaymentEntity(
        id = getLong(getColumnIndexOrThrow("id")),
        timestamp = getLong(getColumnIndexOrThrow("timestamp")),
        amountMinor = getLong(getColumnIndexOrThrow("amount_minor")),
        currency = getString(getColumnIndexOrThrow("currency")),
        sender = getStringOrNull("sender"),
        account = getStringOrNull("account"),
        bankId = getString(getColumnIndexOrThrow("bank_id")),
        viaSms = getInt(getColumnIndexOrThrow("via_sms")) != 0,
    )

    /**
     * sender and account are nullable columns, so isNull is checked before reading.
     */
    private fun Cursor.getStringOrNull(column: String): String? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    /**
     * Reads from the cursor's current position, so the cursor must be fresh, before its first row.
     * The initial capacity is the cursor's row count.
     */
    private fun <T> Cursor.rows(read: Cursor.() -> T): List<T> {
        val list = ArrayList<T>(count)
        while (moveToNext()) list += read()
        return list
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "payments.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE payments (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, " +
                    "amount_minor INTEGER NOT NULL, currency TEXT NOT NULL, sender TEXT, account TEXT, " +
                    "bank_id TEXT NOT NULL, via_sms INTEGER NOT NULL)"
            )
            db.execSQL("CREATE INDEX payments_timestamp ON payments (timestamp)")
            db.execSQL(
                "CREATE TABLE samples (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, " +
                    "package_name TEXT NOT NULL, text TEXT NOT NULL, outcome TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private companion object {
        const val MAX_SAMPLES = 50
    }
}
