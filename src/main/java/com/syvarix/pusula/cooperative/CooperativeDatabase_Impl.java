/*
 * Implements CooperativeDatabase on Room with a single table, cooperative_process, keyed by a text
 * id and holding a text payload. createOpenDelegate supplies the callbacks Room uses to create,
 * drop and validate that table at schema version 1. The invalidation tracker watches the same
 * table, so a ProcessDao flow re-queries after each write. process() builds its ProcessDao_Impl
 * lazily and once, shared by all callers.
 */
package com.syvarix.pusula.cooperative;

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
public final class CooperativeDatabase_Impl extends CooperativeDatabase {
  // volatile makes a DAO assigned under the lock visible to threads that read the field without
  // taking it.
  private volatile ProcessDao _processDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1. The first hash string is the same value written into room_master_table
    // below; Room compares the stored value on open to notice a schema change.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "da42392ea86ac0a72657bd8b3eb961d5", "c8cf8f2bede1ea12b8b88bdab45c9ec4") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // id is the primary key, so each id holds at most one row. ProcessDao's INSERT OR REPLACE
        // therefore overwrites an existing row instead of adding another.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cooperative_process` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row no matter how often table creation runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'da42392ea86ac0a72657bd8b3eb961d5')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the entity table is dropped here; the master table is left alone.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cooperative_process`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on each open, so writes to cooperative_process reach observing
        // flows.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step; it clears FTS sync triggers that Room may have created
        // earlier.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The expected layout of cooperative_process. In each column, true marks NOT NULL and the
        // next number is the position in the primary key: id is 1, and payload is 0, meaning it is
        // not part of the key.
        final Map<String, TableInfo.Column> _columnsCooperativeProcess = new HashMap<String, TableInfo.Column>(2);
        _columnsCooperativeProcess.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCooperativeProcess.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCooperativeProcess = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCooperativeProcess = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCooperativeProcess = new TableInfo("cooperative_process", _columnsCooperativeProcess, _foreignKeysCooperativeProcess, _indicesCooperativeProcess);
        // Reads the table as it really exists on disk. A mismatch returns false with both layouts
        // in the message.
        final TableInfo _existingCooperativeProcess = TableInfo.read(connection, "cooperative_process");
        if (!_infoCooperativeProcess.equals(_existingCooperativeProcess)) {
          return new RoomOpenDelegate.ValidationResult(false, "cooperative_process(com.syvarix.pusula.cooperative.ProcessRow).\n"
                  + " Expected:\n" + _infoCooperativeProcess + "\n"
                  + " Found:\n" + _existingCooperativeProcess);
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
    // Lists the tables whose changes notify observers; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cooperative_process");
  }

  @Override
  public void clearAllTables() {
    // false tells the clear that no foreign keys need handling, which matches the empty foreign
    // key set above.
    super.performClear(false, "cooperative_process");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // ProcessDao needs no type converters, so its entry is an empty list.
    _typeConvertersMap.put(ProcessDao.class, ProcessDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // No auto-migration specs or auto migrations exist, so both sets come back empty.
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
  public ProcessDao process() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null test under the lock keeps two racing callers from building two DAOs.
    if (_processDao != null) {
      return _processDao;
    } else {
      synchronized(this) {
        if(_processDao == null) {
          _processDao = new ProcessDao_Impl(this);
        }
        return _processDao;
      }
    }
  }
}
