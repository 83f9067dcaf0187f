/*
 * Defines how the worklog Room database is created, checked and wired together at schema version
 * 1. The open delegate creates the worklog table and a master table that records an identity hash.
 * On each open it compares the live worklog table against the expected columns before use. The
 * invalidation tracker watches only worklog, which lets the DAO's observe Flow re-emit after
 * writes. archive hands out one shared DAO bound to this database.
 */
package com.syvarix.pusula.worklog;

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
public final class WorklogDatabase_Impl extends WorklogDatabase {
  private volatile WorklogDao _worklogDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first argument is the schema version; the second string is the same value written into
    // room_master_table during creation.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "351fe513d18025cc5f7572377596e7cf", "ffd0e9f0c27991eead193316128c7da6") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Both columns are NOT NULL and id is the sole primary key; IF NOT EXISTS lets this run
        // against a file that already holds the table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `worklog` (`id` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master table keeps one row with id 42, and OR REPLACE overwrites that row rather
        // than adding a second one.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '351fe513d18025cc5f7572377596e7cf')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only worklog is dropped; room_master_table stays in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `worklog`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starting the tracker here, on every open, is what lets table changes reach observers of
        // worklog.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsWorklog = new HashMap<String, TableInfo.Column>(2);
        // The fourth argument is the primary-key position: 1 for id and 0 for payload, which is
        // not part of the key.
        _columnsWorklog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorklog.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysWorklog = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesWorklog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorklog = new TableInfo("worklog", _columnsWorklog, _foreignKeysWorklog, _indicesWorklog);
        final TableInfo _existingWorklog = TableInfo.read(connection, "worklog");
        // A difference in the columns, foreign keys or indices between the expected layout and the
        // one read from disk makes validation fail.
        if (!_infoWorklog.equals(_existingWorklog)) {
          // The message names the table and the entity class and prints both the expected and the
          // found layouts so they can be compared.
          return new RoomOpenDelegate.ValidationResult(false, "worklog(com.syvarix.pusula.worklog.WorklogRow).\n"
                  + " Expected:\n" + _infoWorklog + "\n"
                  + " Found:\n" + _existingWorklog);
        }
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
    // There are no shadow tables or views, so only direct writes to worklog trigger invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "worklog");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "worklog");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WorklogDao.class, WorklogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // An empty set means no auto-migration specs have to be supplied.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    // The list is empty because version 1 has no automatic migrations.
    return _autoMigrations;
  }

  @Override
  public WorklogDao archive() {
    // Double-checked locking: the volatile read skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each building one.
    if (_worklogDao != null) {
      return _worklogDao;
    } else {
      synchronized(this) {
        if(_worklogDao == null) {
          _worklogDao = new WorklogDao_Impl(this);
        }
        return _worklogDao;
      }
    }
  }
}
