/*
 * Implements PusulaDatabase on Room with three tables: records, an append-ordered log keyed by
 * localOrder; metadata, a key-value table; and feedback_outbox, one row per feedback report. The
 * open delegate creates, drops and validates them at schema version 1. Validation checks the
 * tables in that order and stops at the first mismatch. The invalidation tracker watches all three
 * tables, so flows from the DAOs re-query after writes. Each DAO getter builds its implementation
 * once, lazily, under a lock.
 */
package com.syvarix.pusula.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PusulaDatabase_Impl extends PusulaDatabase {
  // Both DAO fields are volatile, so an instance assigned under the lock is visible to readers
  // that skip the lock.
  private volatile RecordDao _recordDao;

  private volatile FeedbackDao _feedbackDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1. The first hash string matches the one written to room_master_table in
    // createAllTables, and Room compares them on open.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "29c56b3c2a9fd70a42010a0450d4c339", "faab691ec66b0c39034e15ef646f2930") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Only localOrder is a key. With AUTOINCREMENT it keeps growing and is never reused, so it
        // follows insertion order. id has no unique constraint, so several rows may share one id.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `records` (`localOrder` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL)");
        // key is the primary key, so each metadata name holds one value.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `metadata` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        // Only screenshotPath, screenshotContentType, response, releaseVersion, lastFailure and
        // receivedAt may be NULL; every other column is NOT NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `feedback_outbox` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `endpoint` TEXT NOT NULL, `screenshotPath` TEXT, `screenshotContentType` TEXT, `deliveryState` TEXT NOT NULL, `status` TEXT NOT NULL, `response` TEXT, `releaseVersion` TEXT, `lastFailure` TEXT, `receivedAt` INTEGER, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row however often creation runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '29c56b3c2a9fd70a42010a0450d4c339')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // No table declares foreign keys, so the drop order does not matter.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `records`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `metadata`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `feedback_outbox`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on each open; without it the DAO flows would not see writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step and clears FTS sync triggers left by Room.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Expected records layout with six entries. The number after the NOT NULL flag is the
        // primary-key position: localOrder has 1, and the other columns have 0.
        final Map<String, TableInfo.Column> _columnsRecords = new HashMap<String, TableInfo.Column>(6);
        _columnsRecords.put("localOrder", new TableInfo.Column("localOrder", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRecords = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecords = new TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords);
        // Compares the expected layout with the table as it exists on disk. On a mismatch the
        // result is false and the message shows both layouts.
        final TableInfo _existingRecords = TableInfo.read(connection, "records");
        if (!_infoRecords.equals(_existingRecords)) {
          return new RoomOpenDelegate.ValidationResult(false, "records(com.syvarix.pusula.data.StoredRecord).\n"
                  + " Expected:\n" + _infoRecords + "\n"
                  + " Found:\n" + _existingRecords);
        }
        // The metadata check is reached only if records matched.
        final Map<String, TableInfo.Column> _columnsMetadata = new HashMap<String, TableInfo.Column>(2);
        _columnsMetadata.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetadata.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMetadata = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMetadata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMetadata = new TableInfo("metadata", _columnsMetadata, _foreignKeysMetadata, _indicesMetadata);
        final TableInfo _existingMetadata = TableInfo.read(connection, "metadata");
        if (!_infoMetadata.equals(_existingMetadata)) {
          return new RoomOpenDelegate.ValidationResult(false, "metadata(com.syvarix.pusula.data.SyncMetadata).\n"
                  + " Expected:\n" + _infoMetadata + "\n"
                  + " Found:\n" + _existingMetadata);
        }
        // Expected feedback_outbox layout with all 14 columns. id is the only key column.
        final Map<String, TableInfo.Column> _columnsFeedbackOutbox = new HashMap<String, TableInfo.Column>(14);
        _columnsFeedbackOutbox.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("endpoint", new TableInfo.Column("endpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // false here matches a column created without NOT NULL. Swapping a flag would fail
        // validation against an existing table.
        _columnsFeedbackOutbox.put("screenshotPath", new TableInfo.Column("screenshotPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("screenshotContentType", new TableInfo.Column("screenshotContentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("deliveryState", new TableInfo.Column("deliveryState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("response", new TableInfo.Column("response", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("releaseVersion", new TableInfo.Column("releaseVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("lastFailure", new TableInfo.Column("lastFailure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("receivedAt", new TableInfo.Column("receivedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackOutbox.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFeedbackOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesFeedbackOutbox = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeedbackOutbox = new TableInfo("feedback_outbox", _columnsFeedbackOutbox, _foreignKeysFeedbackOutbox, _indicesFeedbackOutbox);
        final TableInfo _existingFeedbackOutbox = TableInfo.read(connection, "feedback_outbox");
        // A mismatch in the last table is reported the same way as in the two before it.
        if (!_infoFeedbackOutbox.equals(_existingFeedbackOutbox)) {
          return new RoomOpenDelegate.ValidationResult(false, "feedback_outbox(com.syvarix.pusula.data.FeedbackReport).\n"
                  + " Expected:\n" + _infoFeedbackOutbox + "\n"
                  + " Found:\n" + _existingFeedbackOutbox);
        }
        // Reached only when all three tables match their expected layouts.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The three names must cover every table a DAO flow reads, or that flow would miss changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "records", "metadata", "feedback_outbox");
  }

  @Override
  public void clearAllTables() {
    // false means no foreign keys need handling while the three tables are emptied.
    super.performClear(false, "records", "metadata", "feedback_outbox");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Both DAOs need no converters; their lists come from the DAO classes themselves.
    _typeConvertersMap.put(RecordDao.class, RecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FeedbackDao.class, FeedbackDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public RecordDao records() {
    // Double-checked locking: the second null test under the lock keeps racing callers from
    // creating two RecordDao instances.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }

  @Override
  public FeedbackDao feedback() {
    // Same lazy single-instance pattern for the feedback DAO.
    if (_feedbackDao != null) {
      return _feedbackDao;
    } else {
      synchronized(this) {
        if(_feedbackDao == null) {
          _feedbackDao = new FeedbackDao_Impl(this);
        }
        return _feedbackDao;
      }
    }
  }
}
