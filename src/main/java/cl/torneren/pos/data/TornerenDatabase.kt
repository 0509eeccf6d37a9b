/*
 * Declares the Room database over five entity tables at schema version 6 and hands out one shared
 * instance per process. Access uses double-checked locking on the companion object. The builder
 * registers four migrations, 2→3 through 5→6, which Room chains to upgrade a file from version 2
 * or later step by step. exportSchema = false means no schema file is written at build time.
 */
package cl.torneren.pos.data

import android.content.Context
import androidx.room3.Database
import androidx.room3.Room
import androidx.room3.RoomDatabase
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import cl.torneren.pos.model.CashSession
import cl.torneren.pos.model.ProcessedTicket
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem
import cl.torneren.pos.model.User

/**
 * The version must equal the end of the last migration. Raising it needs a matching Migration(6,
 * 7), or Room fails when it opens an older database file.
 */
@Database(
    entities = [User::class, Sale::class, SaleItem::class, CashSession::class, ProcessedTicket::class],
    version = 6,
    exportSchema = false,
)
abstract class TornerenDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun saleDao(): SaleDao
    abstract fun cashSessionDao(): CashSessionDao

    companion object {
        @Volatile
        private var INSTANCE: TornerenDatabase? = null

        fun getDatabase(context: Context): TornerenDatabase {
            // When the instance already exists, no lock is taken; only a null read enters the
            // synchronized block.
            return INSTANCE ?: synchronized(this) {
                // The second check stops two threads that both saw null from building two
                // databases. The return exits getDatabase with the instance the other thread
                // stored.
                INSTANCE?.let { return it }
                // Using applicationContext keeps the long-lived singleton from holding on to an
                // Activity. The name string is the database file name on the device.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TornerenDatabase::class.java,
                    "torneren_pos_database"
                )
                    .addMigrations(object : Migration(2, 3) {
                        // The composite primary key lets the same ticketId appear under different
                        // business values, but each pair only once. IF NOT EXISTS keeps this step
                        // harmless when the table is already there.
                        override suspend fun migrate(connection: SQLiteConnection) {
                            connection.execSQL(
                                "CREATE TABLE IF NOT EXISTS processed_tickets (" +
                                    "business TEXT NOT NULL, " +
                                    "ticketId TEXT NOT NULL, " +
                                    "saleId INTEGER NOT NULL, " +
                                    "PRIMARY KEY(business, ticketId))"
                            )
                        }
                    }, object : Migration(3, 4) {
                        override suspend fun migrate(connection: SQLiteConnection) {
                            // SQLite requires a default when ALTER TABLE adds a NOT NULL column,
                            // so every existing sale becomes 'COMPLETED'. The nullable columns
                            // added after it stay NULL on old rows.
                            connection.execSQL("ALTER TABLE sales ADD COLUMN status TEXT NOT NULL DEFAULT 'COMPLETED'")
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cancelledAt INTEGER")
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cancellationReason TEXT")
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cancelledBy TEXT")
                        }
                    }, object : Migration(4, 5) {
                        override suspend fun migrate(connection: SQLiteConnection) {
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cashierName TEXT")
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cashierCloudId TEXT")
                            // With a default of 1, every sale that existed before this version
                            // starts out marked as pending.
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cloudSyncPending INTEGER NOT NULL DEFAULT 1")
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cloudSyncedAt INTEGER")
                            connection.execSQL("ALTER TABLE sales ADD COLUMN cloudSyncError TEXT")
                            connection.execSQL("ALTER TABLE sale_items ADD COLUMN cloudProductId TEXT")
                        }
                    }, object : Migration(5, 6) {
                        override suspend fun migrate(connection: SQLiteConnection) {
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN closedBy TEXT")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN closingNote TEXT")
                            // The new column types must match the CashSession entity, because Room
                            // checks the schema after migrating. Old sessions get lateClosing 0
                            // and cloudSyncPending 1.
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN lateClosing INTEGER NOT NULL DEFAULT 0")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN cashSales INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN debitSales INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN creditSales INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN transferSales INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN shiftTotalSales INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN movementNet INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN cloudSyncPending INTEGER NOT NULL DEFAULT 1")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN cloudSyncedAt INTEGER")
                            connection.execSQL("ALTER TABLE cash_sessions ADD COLUMN cloudSyncError TEXT")
                        }
                    })
                    .build()
                // INSTANCE is assigned only after build() returns, so no thread ever sees a partly
                // built database.
                INSTANCE = instance
                instance
            }
        }
    }
}
