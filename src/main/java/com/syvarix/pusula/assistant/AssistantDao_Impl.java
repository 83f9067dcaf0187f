/*
 * Implements AssistantDao on a Room database over four tables: day_settings, day_entries,
 * day_questions and day_routines. Every write runs as a suspending call inside a write
 * transaction, through one of four upsert adapters that the constructor builds once. Each adapter
 * pairs an INSERT with an UPDATE keyed on id. Reads prepare a SELECT *, find each column by name,
 * and copy each result row into a new row object. Entries can also be observed as a Flow that
 * re-runs its query after day_entries changes, and the delete methods remove rows by id, by a time
 * cutoff, or all at once.
 */
package com.syvarix.pusula.assistant;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class AssistantDao_Impl implements AssistantDao {
  /**
   * Shared database for every statement, transaction and Flow in this class; the Flow's re-query
   * depends on writes going through this same instance.
   */
  private final RoomDatabase __db;

  /**
   * Upsert adapter for day_settings, built once and reused by every settings(row) call, so its SQL
   * strings and binders are not rebuilt per write.
   */
  private final EntityUpsertAdapter<DaySettings> __upsertAdapterOfDaySettings;

  /**
   * Upsert adapter for day_entries; unlike settings, this table is keyed by a text id, so the id
   * is bound with bindText or bindNull rather than bindLong.
   */
  private final EntityUpsertAdapter<DayEntryRow> __upsertAdapterOfDayEntryRow;

  /**
   * Upsert adapter for day_questions, keyed by a text id like day_entries.
   */
  private final EntityUpsertAdapter<DayQuestionRow> __upsertAdapterOfDayQuestionRow;

  /**
   * Upsert adapter for day_routines, the widest of the four tables at fourteen columns.
   */
  private final EntityUpsertAdapter<DayRoutineRow> __upsertAdapterOfDayRoutineRow;

  /**
   * Builds the four upsert adapters. Each takes an insert half and an update half. On upsert, Room
   * first runs the INSERT, and if that fails on a uniqueness conflict with an existing row it runs
   * the UPDATE instead, so one call either creates or overwrites a row. In every binder, the bind
   * indexes must follow the placeholder order in that half's SQL string, and the two halves must
   * agree on the column order.
   */
  public AssistantDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertAdapterOfDaySettings = new EntityUpsertAdapter<>(new EntityInsertAdapter<DaySettings>() {
      // The ten column names and the ten placeholders line up one to one with the bind calls
      // below, so adding or moving a column means changing the string and the binder together.
      @Override
      protected String createQuery() {
        return "INSERT INTO `day_settings` (`id`,`enabled`,`paused`,`sleepMinute`,`wakeMinute`,`startedAt`,`cooldownUntil`,`unanswered`,`mutedDay`,`learnedSleepAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 10 from the entity. SQLite has no boolean type, so enabled and
      // paused are stored as 1 for true and 0 for false. mutedDay is the only text column in this
      // table and gets bindNull when its getter returns null; every other value is bound as a
      // long.
      @Override
      protected void bind(final SQLiteStatement statement, final DaySettings entity) {
        statement.bindLong(1, entity.getId());
        final int _tmp = entity.getEnabled() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getPaused() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        statement.bindLong(4, entity.getSleepMinute());
        statement.bindLong(5, entity.getWakeMinute());
        statement.bindLong(6, entity.getStartedAt());
        statement.bindLong(7, entity.getCooldownUntil());
        statement.bindLong(8, entity.getUnanswered());
        final String _tmpMutedDay = entity.getMutedDay();
        if (_tmpMutedDay == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmpMutedDay);
        }
        statement.bindLong(10, entity.getLearnedSleepAt());
      }
    }, new EntityDeleteOrUpdateAdapter<DaySettings>() {
      // Fallback half of the upsert, used when the INSERT hits an existing id; it rewrites every
      // column of the matching row, not just the changed ones.
      @Override
      protected String createQuery() {
        return "UPDATE `day_settings` SET `id` = ?,`enabled` = ?,`paused` = ?,`sleepMinute` = ?,`wakeMinute` = ?,`startedAt` = ?,`cooldownUntil` = ?,`unanswered` = ?,`mutedDay` = ?,`learnedSleepAt` = ? WHERE `id` = ?";
      }

      // Binds the same ten values in the same order as the insert half, then binds the id again as
      // placeholder 11 for the WHERE clause. Because SET id and WHERE id receive the same value,
      // the row's key never changes. For example, id 1 gives SET id = 1 ... WHERE id = 1.
      @Override
      protected void bind(final SQLiteStatement statement, final DaySettings entity) {
        statement.bindLong(1, entity.getId());
        final int _tmp = entity.getEnabled() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getPaused() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        statement.bindLong(4, entity.getSleepMinute());
        statement.bindLong(5, entity.getWakeMinute());
        statement.bindLong(6, entity.getStartedAt());
        statement.bindLong(7, entity.getCooldownUntil());
        statement.bindLong(8, entity.getUnanswered());
        final String _tmpMutedDay = entity.getMutedDay();
        if (_tmpMutedDay == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmpMutedDay);
        }
        statement.bindLong(10, entity.getLearnedSleepAt());
        statement.bindLong(11, entity.getId());
      }
    });
    // Adapter for day_entries with six columns; startAt and endAt are the only numeric ones.
    this.__upsertAdapterOfDayEntryRow = new EntityUpsertAdapter<>(new EntityInsertAdapter<DayEntryRow>() {
      @Override
      protected String createQuery() {
        return "INSERT INTO `day_entries` (`id`,`startAt`,`endAt`,`activity`,`place`,`questionId`) VALUES (?,?,?,?,?,?)";
      }

      // Binds id, activity, place and questionId as text, or as NULL when a getter returns null.
      // startAt and endAt are always bound as longs, so they can never be written as NULL through
      // this binder.
      @Override
      protected void bind(final SQLiteStatement statement, final DayEntryRow entity) {
        final String _tmpId = entity.getId();
        if (_tmpId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, _tmpId);
        }
        statement.bindLong(2, entity.getStartAt());
        statement.bindLong(3, entity.getEndAt());
        final String _tmpActivity = entity.getActivity();
        if (_tmpActivity == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmpActivity);
        }
        final String _tmpPlace = entity.getPlace();
        if (_tmpPlace == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmpPlace);
        }
        final String _tmpQuestionId = entity.getQuestionId();
        if (_tmpQuestionId == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmpQuestionId);
        }
      }
    }, new EntityDeleteOrUpdateAdapter<DayEntryRow>() {
      // UPDATE half for day_entries; the seventh placeholder repeats the id to select the row
      // being overwritten.
      @Override
      protected String createQuery() {
        return "UPDATE `day_entries` SET `id` = ?,`startAt` = ?,`endAt` = ?,`activity` = ?,`place` = ?,`questionId` = ? WHERE `id` = ?";
      }

      // Same six binds as the insert half, then the id again at index 7. With a null id, WHERE id
      // = NULL is never true in SQL, so such an update matches no row.
      @Override
      protected void bind(final SQLiteStatement statement, final DayEntryRow entity) {
        final String _tmpId = entity.getId();
        if (_tmpId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, _tmpId);
        }
        statement.bindLong(2, entity.getStartAt());
        statement.bindLong(3, entity.getEndAt());
        final String _tmpActivity = entity.getActivity();
        if (_tmpActivity == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmpActivity);
        }
        final String _tmpPlace = entity.getPlace();
        if (_tmpPlace == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmpPlace);
        }
        final String _tmpQuestionId = entity.getQuestionId();
        if (_tmpQuestionId == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmpQuestionId);
        }
        final String _tmpId_1 = entity.getId();
        if (_tmpId_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmpId_1);
        }
      }
    });
    // Adapter for day_questions with seven columns; askedAt is the column that questions() sorts
    // on and expireQuestions() compares against.
    this.__upsertAdapterOfDayQuestionRow = new EntityUpsertAdapter<>(new EntityInsertAdapter<DayQuestionRow>() {
      @Override
      protected String createQuery() {
        return "INSERT INTO `day_questions` (`id`,`startAt`,`endAt`,`askedAt`,`status`,`prediction`,`place`) VALUES (?,?,?,?,?,?,?)";
      }

      // Binds the three times startAt, endAt and askedAt as longs. The four text columns id,
      // status, prediction and place each get NULL when their getter returns null.
      @Override
      protected void bind(final SQLiteStatement statement, final DayQuestionRow entity) {
        final String _tmpId = entity.getId();
        if (_tmpId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, _tmpId);
        }
        statement.bindLong(2, entity.getStartAt());
        statement.bindLong(3, entity.getEndAt());
        statement.bindLong(4, entity.getAskedAt());
        final String _tmpStatus = entity.getStatus();
        if (_tmpStatus == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmpStatus);
        }
        final String _tmpPrediction = entity.getPrediction();
        if (_tmpPrediction == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmpPrediction);
        }
        final String _tmpPlace = entity.getPlace();
        if (_tmpPlace == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmpPlace);
        }
      }
    }, new EntityDeleteOrUpdateAdapter<DayQuestionRow>() {
      // UPDATE half for day_questions; placeholder 8 is the id used in the WHERE clause.
      @Override
      protected String createQuery() {
        return "UPDATE `day_questions` SET `id` = ?,`startAt` = ?,`endAt` = ?,`askedAt` = ?,`status` = ?,`prediction` = ?,`place` = ? WHERE `id` = ?";
      }

      // Same seven binds as the insert half, followed by the id at index 8, so SET and WHERE see
      // the same key.
      @Override
      protected void bind(final SQLiteStatement statement, final DayQuestionRow entity) {
        final String _tmpId = entity.getId();
        if (_tmpId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, _tmpId);
        }
        statement.bindLong(2, entity.getStartAt());
        statement.bindLong(3, entity.getEndAt());
        statement.bindLong(4, entity.getAskedAt());
        final String _tmpStatus = entity.getStatus();
        if (_tmpStatus == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmpStatus);
        }
        final String _tmpPrediction = entity.getPrediction();
        if (_tmpPrediction == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmpPrediction);
        }
        final String _tmpPlace = entity.getPlace();
        if (_tmpPlace == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmpPlace);
        }
        final String _tmpId_1 = entity.getId();
        if (_tmpId_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmpId_1);
        }
      }
    });
    // Adapter for day_routines. With fourteen columns, index slips are easiest here: 1 id, 2
    // activity, 3 to 7 the five numeric columns weekday to totalDates, 8 place, 9 decision, 10
    // remind, 11 habitId, 12 lastRemindedDay, 13 originalActivity, 14 originalMinute.
    this.__upsertAdapterOfDayRoutineRow = new EntityUpsertAdapter<>(new EntityInsertAdapter<DayRoutineRow>() {
      @Override
      protected String createQuery() {
        return "INSERT INTO `day_routines` (`id`,`activity`,`weekday`,`minute`,`duration`,`dates`,`totalDates`,`place`,`decision`,`remind`,`habitId`,`lastRemindedDay`,`originalActivity`,`originalMinute`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds text columns with a null check and numeric columns as longs. remind is stored as 1
      // or 0, the same boolean scheme used for settings.
      @Override
      protected void bind(final SQLiteStatement statement, final DayRoutineRow entity) {
        final String _tmpId = entity.getId();
        if (_tmpId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, _tmpId);
        }
        final String _tmpActivity = entity.getActivity();
        if (_tmpActivity == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmpActivity);
        }
        statement.bindLong(3, entity.getWeekday());
        statement.bindLong(4, entity.getMinute());
        statement.bindLong(5, entity.getDuration());
        statement.bindLong(6, entity.getDates());
        statement.bindLong(7, entity.getTotalDates());
        final String _tmpPlace = entity.getPlace();
        if (_tmpPlace == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmpPlace);
        }
        final String _tmpDecision = entity.getDecision();
        if (_tmpDecision == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmpDecision);
        }
        final int _tmp = entity.getRemind() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final String _tmpHabitId = entity.getHabitId();
        if (_tmpHabitId == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmpHabitId);
        }
        final String _tmpLastRemindedDay = entity.getLastRemindedDay();
        if (_tmpLastRemindedDay == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmpLastRemindedDay);
        }
        final String _tmpOriginalActivity = entity.getOriginalActivity();
        if (_tmpOriginalActivity == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, _tmpOriginalActivity);
        }
        statement.bindLong(14, entity.getOriginalMinute());
      }
    }, new EntityDeleteOrUpdateAdapter<DayRoutineRow>() {
      // UPDATE half for day_routines; placeholder 15 repeats the id for the WHERE clause.
      @Override
      protected String createQuery() {
        return "UPDATE `day_routines` SET `id` = ?,`activity` = ?,`weekday` = ?,`minute` = ?,`duration` = ?,`dates` = ?,`totalDates` = ?,`place` = ?,`decision` = ?,`remind` = ?,`habitId` = ?,`lastRemindedDay` = ?,`originalActivity` = ?,`originalMinute` = ? WHERE `id` = ?";
      }

      // Repeats the fourteen insert binds in the same order, then binds the id at index 15, so a
      // routine's id never changes through an update.
      @Override
      protected void bind(final SQLiteStatement statement, final DayRoutineRow entity) {
        final String _tmpId = entity.getId();
        if (_tmpId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, _tmpId);
        }
        final String _tmpActivity = entity.getActivity();
        if (_tmpActivity == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmpActivity);
        }
        statement.bindLong(3, entity.getWeekday());
        statement.bindLong(4, entity.getMinute());
        statement.bindLong(5, entity.getDuration());
        statement.bindLong(6, entity.getDates());
        statement.bindLong(7, entity.getTotalDates());
        final String _tmpPlace = entity.getPlace();
        if (_tmpPlace == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmpPlace);
        }
        final String _tmpDecision = entity.getDecision();
        if (_tmpDecision == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmpDecision);
        }
        final int _tmp = entity.getRemind() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final String _tmpHabitId = entity.getHabitId();
        if (_tmpHabitId == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmpHabitId);
        }
        final String _tmpLastRemindedDay = entity.getLastRemindedDay();
        if (_tmpLastRemindedDay == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmpLastRemindedDay);
        }
        final String _tmpOriginalActivity = entity.getOriginalActivity();
        if (_tmpOriginalActivity == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, _tmpOriginalActivity);
        }
        statement.bindLong(14, entity.getOriginalMinute());
        final String _tmpId_1 = entity.getId();
        if (_tmpId_1 == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, _tmpId_1);
        }
      }
    });
  }

  /**
   * Upserts the settings row. A null row throws NullPointerException before any database work.
   * performSuspending is passed read-only false and transaction true, so the insert attempt and
   * any fallback update run inside one write transaction. Seen from Java, the return value is
   * either the coroutine's result or the suspension marker.
   */
  @Override
  public Object settings(final DaySettings row, final Continuation<? super Unit> $completion) {
    if (row == null) {
      throw new NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      __upsertAdapterOfDaySettings.upsert(_connection, row);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Upserts one day_entries row in a write transaction. An existing id is overwritten in every
   * column; otherwise a new row is added. A null row throws before the database is touched.
   */
  @Override
  public Object entry(final DayEntryRow row, final Continuation<? super Unit> $completion) {
    if (row == null) {
      throw new NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      __upsertAdapterOfDayEntryRow.upsert(_connection, row);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Upserts one day_questions row in a write transaction, with the same null check and
   * overwrite-or-insert behaviour as the other upserts.
   */
  @Override
  public Object question(final DayQuestionRow row, final Continuation<? super Unit> $completion) {
    if (row == null) {
      throw new NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      __upsertAdapterOfDayQuestionRow.upsert(_connection, row);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Upserts one day_routines row in a write transaction. Every one of its fourteen columns is
   * replaced when the id already exists.
   */
  @Override
  public Object routine(final DayRoutineRow row, final Continuation<? super Unit> $completion) {
    if (row == null) {
      throw new NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      __upsertAdapterOfDayRoutineRow.upsert(_connection, row);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Returns a Flow of all entries, newest startAt first. createFlow registers day_entries with the
   * invalidation tracker, so the query runs when the Flow is collected and again after writes to
   * that table, including this class's upserts, deletes and clears. Each emission is a freshly
   * built list. The row mapping here must stay in step with entries(), which runs the same query
   * once.
   */
  @Override
  public Flow<List<DayEntryRow>> observeEntries() {
    return FlowUtil.createFlow(__db, false, new String[]{"day_entries"}, _connection -> {
      final String _sql = "SELECT * FROM day_entries ORDER BY startAt DESC";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column indexes are looked up by name once per query, not once per row. With SELECT *
        // this keeps reads correct whatever the table's physical column order, and
        // getColumnIndexOrThrow fails at once if a column is missing.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStartAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startAt");
        final int _columnIndexOfEndAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endAt");
        final int _columnIndexOfActivity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activity");
        final int _columnIndexOfPlace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "place");
        final int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "questionId");
        final List<DayEntryRow> _result = new ArrayList<>();
        // step() advances one row and returns false after the last one, so an empty table yields
        // an empty list, never null.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final long _tmpStartAt;
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt);
          final long _tmpEndAt;
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt);
          final String _tmpActivity;
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null;
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity);
          }
          final String _tmpPlace;
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null;
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace);
          }
          final String _tmpQuestionId;
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId);
          }
          // Constructor arguments must follow DayEntryRow's parameter order; the reads above only
          // fill local variables.
          final DayEntryRow _item = new DayEntryRow(_tmpId, _tmpStartAt, _tmpEndAt, _tmpActivity,
              _tmpPlace, _tmpQuestionId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a read throws, for example
        // on a missing column.
        _stmt.close();
      }
    });
  }

  /**
   * One-shot read of all entries, in the same order as observeEntries. performSuspending is passed
   * read-only true and transaction false, so nothing is written and no explicit transaction is
   * opened.
   */
  @Override
  public Object entries(final Continuation<? super List<DayEntryRow>> $completion) {
    final String _sql = "SELECT * FROM day_entries ORDER BY startAt DESC";
    return DBUtil.performSuspending(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStartAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startAt");
        final int _columnIndexOfEndAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endAt");
        final int _columnIndexOfActivity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activity");
        final int _columnIndexOfPlace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "place");
        final int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "questionId");
        final List<DayEntryRow> _result = new ArrayList<>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final long _tmpStartAt;
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt);
          final long _tmpEndAt;
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt);
          final String _tmpActivity;
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null;
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity);
          }
          final String _tmpPlace;
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null;
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace);
          }
          final String _tmpQuestionId;
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId);
          }
          final DayEntryRow _item = new DayEntryRow(_tmpId, _tmpStartAt, _tmpEndAt, _tmpActivity,
              _tmpPlace, _tmpQuestionId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * One-shot read of all questions, most recently asked first. SQLite does not fix the order of
   * rows that share the same askedAt value.
   */
  @Override
  public Object questions(final Continuation<? super List<DayQuestionRow>> $completion) {
    final String _sql = "SELECT * FROM day_questions ORDER BY askedAt DESC";
    return DBUtil.performSuspending(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are resolved by name for the seven columns that DayQuestionRow's constructor
        // needs.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStartAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startAt");
        final int _columnIndexOfEndAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endAt");
        final int _columnIndexOfAskedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "askedAt");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPrediction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prediction");
        final int _columnIndexOfPlace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "place");
        final List<DayQuestionRow> _result = new ArrayList<>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final long _tmpStartAt;
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt);
          final long _tmpEndAt;
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt);
          final long _tmpAskedAt;
          _tmpAskedAt = _stmt.getLong(_columnIndexOfAskedAt);
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpPrediction;
          if (_stmt.isNull(_columnIndexOfPrediction)) {
            _tmpPrediction = null;
          } else {
            _tmpPrediction = _stmt.getText(_columnIndexOfPrediction);
          }
          final String _tmpPlace;
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null;
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace);
          }
          // Argument order here must match DayQuestionRow's constructor: id, the three times, then
          // status, prediction and place.
          final DayQuestionRow _item = new DayQuestionRow(_tmpId, _tmpStartAt, _tmpEndAt, _tmpAskedAt,
              _tmpStatus, _tmpPrediction, _tmpPlace);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Reads every routine. The query has no ORDER BY, so callers must not rely on the order of the
   * returned list.
   */
  @Override
  public Object routines(final Continuation<? super List<DayRoutineRow>> $completion) {
    final String _sql = "SELECT * FROM day_routines";
    return DBUtil.performSuspending(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfActivity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activity");
        final int _columnIndexOfWeekday = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "weekday");
        final int _columnIndexOfMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minute");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfDates = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dates");
        final int _columnIndexOfTotalDates = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalDates");
        final int _columnIndexOfPlace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "place");
        final int _columnIndexOfDecision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "decision");
        final int _columnIndexOfRemind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remind");
        final int _columnIndexOfHabitId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "habitId");
        final int _columnIndexOfLastRemindedDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastRemindedDay");
        final int _columnIndexOfOriginalActivity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
            "originalActivity");
        final int _columnIndexOfOriginalMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalMinute");
        final List<DayRoutineRow> _result = new ArrayList<>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpActivity;
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null;
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity);
          }
          // Numeric columns are read as long and narrowed with an int cast, which keeps only the
          // low 32 bits; a stored 2147483648 would come back as -2147483648.
          final int _tmpWeekday;
          _tmpWeekday = (int) _stmt.getLong(_columnIndexOfWeekday);
          final int _tmpMinute;
          _tmpMinute = (int) _stmt.getLong(_columnIndexOfMinute);
          final int _tmpDuration;
          _tmpDuration = (int) _stmt.getLong(_columnIndexOfDuration);
          final int _tmpDates;
          _tmpDates = (int) _stmt.getLong(_columnIndexOfDates);
          final int _tmpTotalDates;
          _tmpTotalDates = (int) _stmt.getLong(_columnIndexOfTotalDates);
          final String _tmpPlace;
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null;
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace);
          }
          final String _tmpDecision;
          if (_stmt.isNull(_columnIndexOfDecision)) {
            _tmpDecision = null;
          } else {
            _tmpDecision = _stmt.getText(_columnIndexOfDecision);
          }
          // remind is read as an integer and any nonzero value becomes true, which inverts the 1/0
          // written by the routine adapter.
          final boolean _tmpRemind;
          final int _tmp;
          _tmp = (int) _stmt.getLong(_columnIndexOfRemind);
          _tmpRemind = _tmp != 0;
          final String _tmpHabitId;
          if (_stmt.isNull(_columnIndexOfHabitId)) {
            _tmpHabitId = null;
          } else {
            _tmpHabitId = _stmt.getText(_columnIndexOfHabitId);
          }
          final String _tmpLastRemindedDay;
          if (_stmt.isNull(_columnIndexOfLastRemindedDay)) {
            _tmpLastRemindedDay = null;
          } else {
            _tmpLastRemindedDay = _stmt.getText(_columnIndexOfLastRemindedDay);
          }
          final String _tmpOriginalActivity;
          if (_stmt.isNull(_columnIndexOfOriginalActivity)) {
            _tmpOriginalActivity = null;
          } else {
            _tmpOriginalActivity = _stmt.getText(_columnIndexOfOriginalActivity);
          }
          final int _tmpOriginalMinute;
          _tmpOriginalMinute = (int) _stmt.getLong(_columnIndexOfOriginalMinute);
          // The fourteen locals are passed in DayRoutineRow's parameter order; reordering the
          // constructor without changing this call would silently swap fields of the same type.
          final DayRoutineRow _item = new DayRoutineRow(_tmpId, _tmpActivity, _tmpWeekday, _tmpMinute,
              _tmpDuration, _tmpDates, _tmpTotalDates, _tmpPlace, _tmpDecision, _tmpRemind,
              _tmpHabitId, _tmpLastRemindedDay, _tmpOriginalActivity, _tmpOriginalMinute);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Reads the settings row whose id is 1. If no such row exists, step() returns false and the
   * method resolves to null, so callers must handle a missing row. A settings row upserted with
   * any other id is stored but never returned by this query.
   */
  @Override
  public Object settings(final Continuation<? super DaySettings> $completion) {
    final String _sql = "SELECT * FROM day_settings WHERE id = 1";
    return DBUtil.performSuspending(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfPaused = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "paused");
        final int _columnIndexOfSleepMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sleepMinute");
        final int _columnIndexOfWakeMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wakeMinute");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfCooldownUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cooldownUntil");
        final int _columnIndexOfUnanswered = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unanswered");
        final int _columnIndexOfMutedDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutedDay");
        final int _columnIndexOfLearnedSleepAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "learnedSleepAt");
        final DaySettings _result;
        // Only one step is taken: the WHERE clause is on id, so at most the first matching row is
        // mapped and any others are ignored.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) _stmt.getLong(_columnIndexOfId);
          final boolean _tmpEnabled;
          final int _tmp;
          // enabled and paused come back as true for any nonzero value, the reverse of the 1/0 the
          // settings binder writes.
          _tmp = (int) _stmt.getLong(_columnIndexOfEnabled);
          _tmpEnabled = _tmp != 0;
          final boolean _tmpPaused;
          final int _tmp_1;
          _tmp_1 = (int) _stmt.getLong(_columnIndexOfPaused);
          _tmpPaused = _tmp_1 != 0;
          final int _tmpSleepMinute;
          _tmpSleepMinute = (int) _stmt.getLong(_columnIndexOfSleepMinute);
          final int _tmpWakeMinute;
          _tmpWakeMinute = (int) _stmt.getLong(_columnIndexOfWakeMinute);
          final long _tmpStartedAt;
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt);
          final long _tmpCooldownUntil;
          _tmpCooldownUntil = _stmt.getLong(_columnIndexOfCooldownUntil);
          final int _tmpUnanswered;
          _tmpUnanswered = (int) _stmt.getLong(_columnIndexOfUnanswered);
          final String _tmpMutedDay;
          if (_stmt.isNull(_columnIndexOfMutedDay)) {
            _tmpMutedDay = null;
          } else {
            _tmpMutedDay = _stmt.getText(_columnIndexOfMutedDay);
          }
          final long _tmpLearnedSleepAt;
          _tmpLearnedSleepAt = _stmt.getLong(_columnIndexOfLearnedSleepAt);
          _result = new DaySettings(_tmpId, _tmpEnabled, _tmpPaused, _tmpSleepMinute, _tmpWakeMinute,
              _tmpStartedAt, _tmpCooldownUntil, _tmpUnanswered, _tmpMutedDay, _tmpLearnedSleepAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes the entry with the given id inside a write transaction. An id that does not exist
   * changes nothing and raises no error. A null id is bound as NULL, and because id = NULL is
   * never true in SQL, nothing is deleted.
   */
  @Override
  public Object removeEntry(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM day_entries WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A DELETE returns no rows, so one step runs it to completion; the result of step() is not
        // needed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes entries whose startAt is strictly less than before. For example, with before = 1000,
   * an entry at 999 is removed and one at 1000 is kept. The comparison is on raw longs, so before
   * must use the same unit as the stored startAt values.
   */
  @Override
  public Object expireEntries(final long before, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM day_entries WHERE startAt < ?";
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, before);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes questions whose askedAt is strictly less than before, in a write transaction. Expiry
   * looks only at askedAt, so startAt and endAt play no part in which questions are removed.
   */
  @Override
  public Object expireQuestions(final long before, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM day_questions WHERE askedAt < ?";
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, before);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes every entry. Because this invalidates day_entries, active collectors of observeEntries
   * then receive an empty list.
   */
  @Override
  public Object clearEntries(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM day_entries";
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes every question. No method in this class observes day_questions, so the change is only
   * seen by the next questions() call.
   */
  @Override
  public Object clearQuestions(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM day_questions";
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes every routine. No method in this class deletes the settings row, so that row outlives
   * all three clear calls.
   */
  @Override
  public Object clearRoutines(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM day_routines";
    return DBUtil.performSuspending(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Lists the type converter classes this DAO needs. The list is empty because every column maps
   * directly to a long, a 0/1 boolean or text.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
