/*
 * Describes the assistant's SQLite schema at version 4 for Room: four tables for day entries,
 * questions, routines and settings. They are created on first open, checked column by column on
 * later opens, and watched for writes so that observers of those tables are notified. Room calls
 * createOpenDelegate for the create, drop, open, migrate and validation hooks,
 * createInvalidationTracker to learn which tables to watch, and journal to get the single
 * AssistantDao bound to this database. No automatic migrations or migration specs are declared
 * here.
 */
package com.syvarix.pusula.assistant;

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
public final class AssistantDatabase_Impl extends AssistantDatabase {
  // Volatile so that a DAO written under the lock in journal is seen fully built by threads that
  // read it without locking. It stays null until the first call.
  private volatile AssistantDao _assistantDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first string is the same value createAllTables stores in room_master_table. The version
    // must move together with any change to the tables below.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(4, "ddcff3f603398d760fa836da6a86d1d9", "19bc966e87efb87ce7795693dbec1d88") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Every column is NOT NULL and each table keys on a single id column.
        // day_entries.questionId links to day_questions only by value: with no foreign key,
        // deleting a question leaves its entries in place.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `day_entries` (`id` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `activity` TEXT NOT NULL, `place` TEXT NOT NULL, `questionId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `day_questions` (`id` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `askedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `prediction` TEXT NOT NULL, `place` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // At 14 columns this is the widest table. Its column list must stay in step with the 14
        // entries checked for day_routines in onValidateSchema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `day_routines` (`id` TEXT NOT NULL, `activity` TEXT NOT NULL, `weekday` INTEGER NOT NULL, `minute` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `dates` INTEGER NOT NULL, `totalDates` INTEGER NOT NULL, `place` TEXT NOT NULL, `decision` TEXT NOT NULL, `remind` INTEGER NOT NULL, `habitId` TEXT NOT NULL, `lastRemindedDay` TEXT NOT NULL, `originalActivity` TEXT NOT NULL, `originalMinute` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // day_settings is the only table keyed by an INTEGER id rather than TEXT.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `day_settings` (`id` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `paused` INTEGER NOT NULL, `sleepMinute` INTEGER NOT NULL, `wakeMinute` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `cooldownUntil` INTEGER NOT NULL, `unanswered` INTEGER NOT NULL, `mutedDay` TEXT NOT NULL, `learnedSleepAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // IF NOT EXISTS and INSERT OR REPLACE keep this step repeatable: running it again leaves
        // one row with id 42 holding the current identity string.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ddcff3f603398d760fa836da6a86d1d9')");
      }

      // Drops only the four data tables. room_master_table survives, and createAllTables
      // overwrites its row when run again.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `day_entries`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `day_questions`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `day_routines`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `day_settings`");
      }

      // No extra work happens here; table creation lives in createAllTables.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open so that the tracker from createInvalidationTracker can report writes
        // to the four tables to their observers.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes FTS sync triggers before a migration runs. None of the four CREATE statements
        // above makes an FTS table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected layout of each table and compares it with what TableInfo.read finds on
      // disk, in the order entries, questions, routines, settings. The first table that differs
      // ends the check with a failed result, so later tables are not compared at all.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsDayEntries = new HashMap<String, TableInfo.Column>(6);
        // The arguments are name, SQL type, not-null flag, primary key position (1 for id, 0 for
        // the rest) and no default value. They must agree with the CREATE statement, or a freshly
        // created database would fail its own check.
        _columnsDayEntries.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayEntries.put("startAt", new TableInfo.Column("startAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayEntries.put("endAt", new TableInfo.Column("endAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayEntries.put("activity", new TableInfo.Column("activity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayEntries.put("place", new TableInfo.Column("place", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayEntries.put("questionId", new TableInfo.Column("questionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets: the expected layout declares no foreign keys or indices for this table.
        final Set<TableInfo.ForeignKey> _foreignKeysDayEntries = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDayEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDayEntries = new TableInfo("day_entries", _columnsDayEntries, _foreignKeysDayEntries, _indicesDayEntries);
        // Reads the live column, key and index layout of day_entries from the open connection.
        final TableInfo _existingDayEntries = TableInfo.read(connection, "day_entries");
        if (!_infoDayEntries.equals(_existingDayEntries)) {
          // The message names the table and its row class, then lists the expected and found
          // layouts side by side for diagnosis.
          return new RoomOpenDelegate.ValidationResult(false, "day_entries(com.syvarix.pusula.assistant.DayEntryRow).\n"
                  + " Expected:\n" + _infoDayEntries + "\n"
                  + " Found:\n" + _existingDayEntries);
        }
        // The same check for day_questions: seven columns, keyed by a text id.
        final Map<String, TableInfo.Column> _columnsDayQuestions = new HashMap<String, TableInfo.Column>(7);
        _columnsDayQuestions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayQuestions.put("startAt", new TableInfo.Column("startAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayQuestions.put("endAt", new TableInfo.Column("endAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayQuestions.put("askedAt", new TableInfo.Column("askedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayQuestions.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayQuestions.put("prediction", new TableInfo.Column("prediction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayQuestions.put("place", new TableInfo.Column("place", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDayQuestions = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDayQuestions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDayQuestions = new TableInfo("day_questions", _columnsDayQuestions, _foreignKeysDayQuestions, _indicesDayQuestions);
        final TableInfo _existingDayQuestions = TableInfo.read(connection, "day_questions");
        if (!_infoDayQuestions.equals(_existingDayQuestions)) {
          return new RoomOpenDelegate.ValidationResult(false, "day_questions(com.syvarix.pusula.assistant.DayQuestionRow).\n"
                  + " Expected:\n" + _infoDayQuestions + "\n"
                  + " Found:\n" + _existingDayQuestions);
        }
        // The capacity of 14 is only a sizing hint for the HashMap and does not limit how many
        // columns can be put.
        final Map<String, TableInfo.Column> _columnsDayRoutines = new HashMap<String, TableInfo.Column>(14);
        _columnsDayRoutines.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("activity", new TableInfo.Column("activity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("weekday", new TableInfo.Column("weekday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("minute", new TableInfo.Column("minute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("dates", new TableInfo.Column("dates", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("totalDates", new TableInfo.Column("totalDates", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("place", new TableInfo.Column("place", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("decision", new TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("remind", new TableInfo.Column("remind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("habitId", new TableInfo.Column("habitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("lastRemindedDay", new TableInfo.Column("lastRemindedDay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("originalActivity", new TableInfo.Column("originalActivity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayRoutines.put("originalMinute", new TableInfo.Column("originalMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDayRoutines = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDayRoutines = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDayRoutines = new TableInfo("day_routines", _columnsDayRoutines, _foreignKeysDayRoutines, _indicesDayRoutines);
        final TableInfo _existingDayRoutines = TableInfo.read(connection, "day_routines");
        if (!_infoDayRoutines.equals(_existingDayRoutines)) {
          return new RoomOpenDelegate.ValidationResult(false, "day_routines(com.syvarix.pusula.assistant.DayRoutineRow).\n"
                  + " Expected:\n" + _infoDayRoutines + "\n"
                  + " Found:\n" + _existingDayRoutines);
        }
        final Map<String, TableInfo.Column> _columnsDaySettings = new HashMap<String, TableInfo.Column>(10);
        // This id is expected as INTEGER with primary key position 1. A TEXT id on disk would fail
        // the check, unlike the other three tables.
        _columnsDaySettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("paused", new TableInfo.Column("paused", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("sleepMinute", new TableInfo.Column("sleepMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("wakeMinute", new TableInfo.Column("wakeMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("cooldownUntil", new TableInfo.Column("cooldownUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("unanswered", new TableInfo.Column("unanswered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("mutedDay", new TableInfo.Column("mutedDay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDaySettings.put("learnedSleepAt", new TableInfo.Column("learnedSleepAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDaySettings = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDaySettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDaySettings = new TableInfo("day_settings", _columnsDaySettings, _foreignKeysDaySettings, _indicesDaySettings);
        final TableInfo _existingDaySettings = TableInfo.read(connection, "day_settings");
        if (!_infoDaySettings.equals(_existingDaySettings)) {
          return new RoomOpenDelegate.ValidationResult(false, "day_settings(com.syvarix.pusula.assistant.DaySettings).\n"
                  + " Expected:\n" + _infoDaySettings + "\n"
                  + " Found:\n" + _existingDaySettings);
        }
        // Reached only when all four tables match; a successful result carries a null message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  // Lists the four tables whose writes notify observers. The empty maps mean no shadow or view
  // tables feed into them.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "day_entries", "day_questions", "day_routines", "day_settings");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of the same four tables. room_master_table is not in the list and keeps its
    // row.
    super.performClear(false, "day_entries", "day_questions", "day_routines", "day_settings");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Tells Room which converter classes the assistant DAO needs, as reported by
    // AssistantDao_Impl.
    _typeConvertersMap.put(AssistantDao.class, AssistantDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Returns a fresh empty set on each call: no auto-migration spec classes are required.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    // Also empty, so this database supplies no automatic upgrade steps of its own.
    return _autoMigrations;
  }

  // Lazily builds one AssistantDao per database instance. The unlocked read serves every call
  // after the first. The second null check inside the lock stops two threads that both saw null
  // from each creating an instance.
  @Override
  public AssistantDao journal() {
    if (_assistantDao != null) {
      return _assistantDao;
    } else {
      synchronized(this) {
        if(_assistantDao == null) {
          _assistantDao = new AssistantDao_Impl(this);
        }
        return _assistantDao;
      }
    }
  }
}
