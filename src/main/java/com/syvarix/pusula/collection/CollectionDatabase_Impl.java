/*
 * Describes the collection database's single-table schema at version 1 for Room. The collected
 * table is created on first open, its columns are checked on later opens, and writes to it are
 * reported to observers such as the counts Flow. samples hands out the one CollectionDao bound to
 * this database, creating it on first use.
 */
package com.syvarix.pusula.collection;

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
public final class CollectionDatabase_Impl extends CollectionDatabase {
  // Volatile so that the unlocked fast-path read in samples sees a fully built DAO.
  private volatile CollectionDao _collectionDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first string is the value createAllTables stores in room_master_table. The version must
    // move together with any change to the collected table.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "f5d370dfa92435d6f8485df99cc901a8", "cbbddb4073e5a02244cdad13cc0e7ec0") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Four NOT NULL columns keyed by a text id. This layout must agree column for column with
        // onValidateSchema below and with the statements in CollectionDao_Impl.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `collected` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `observedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f5d370dfa92435d6f8485df99cc901a8')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only collected; room_master_table stays.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `collected`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking for the collected table on every open.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Compares the expected collected layout with the one on disk. Any difference in a column's
      // type, nullability or key position fails the open, with both layouts in the message.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsCollected = new HashMap<String, TableInfo.Column>(4);
        _columnsCollected.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollected.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollected.put("observedAt", new TableInfo.Column("observedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollected.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCollected = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCollected = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollected = new TableInfo("collected", _columnsCollected, _foreignKeysCollected, _indicesCollected);
        final TableInfo _existingCollected = TableInfo.read(connection, "collected");
        if (!_infoCollected.equals(_existingCollected)) {
          return new RoomOpenDelegate.ValidationResult(false, "collected(com.syvarix.pusula.collection.CollectedSample).\n"
                  + " Expected:\n" + _infoCollected + "\n"
                  + " Found:\n" + _existingCollected);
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
    // collected is the only watched table, and it is the table that the counts Flow registers for.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "collected");
  }

  @Override
  public void clearAllTables() {
    // Empties collected and leaves room_master_table untouched.
    super.performClear(false, "collected");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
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

  // Uses the same double-checked locking as the assistant database, giving one CollectionDao per
  // database instance even when first calls race.
  @Override
  public CollectionDao samples() {
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }
}
