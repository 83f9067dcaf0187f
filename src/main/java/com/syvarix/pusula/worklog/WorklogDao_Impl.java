/*
 * Stores and reads worklog rows in the single `worklog` table of a Room database, each row an
 * integer id with a text payload. Writes go through an insert adapter that replaces any row with
 * the same id. Reads return every row sorted by id, and clear empties the table. The one-shot
 * calls run as suspending Room work on the database passed to the constructor. observe instead
 * returns a Flow that reruns the same query whenever Room reports that the worklog table changed.
 */
package com.syvarix.pusula.worklog;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class WorklogDao_Impl implements WorklogDao {
  private final RoomDatabase __db;

  // Built once per DAO and reused by every put; its query and binding decide how each row maps
  // onto the two columns.
  private final EntityInsertAdapter<WorklogRow> __insertAdapterOfWorklogRow;

  public WorklogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWorklogRow = new EntityInsertAdapter<WorklogRow>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a write with an existing id overwrite that row, so putting two rows
        // with id 1 in one list leaves only the later payload.
        return "INSERT OR REPLACE INTO `worklog` (`id`,`payload`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WorklogRow entity) {
        statement.bindLong(1, entity.getId());
        // Parameters are 1-based: the id takes slot 1 and the payload slot 2. A null payload is
        // bound as SQL NULL rather than as text.
        if (entity.getPayload() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayload());
        }
      }
    };
  }

  @Override
  public Object put(final List<WorklogRow> rows, final Continuation<? super Unit> $completion) {
    if (rows == null) throw new NullPointerException();
    // Runs as a write, not read-only, inside a transaction, so the whole list goes in together or
    // not at all if a row fails.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfWorklogRow.insert(_connection, rows);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<WorklogRow>> observe() {
    final String _sql = "SELECT id, payload FROM worklog ORDER BY id";
    // The invalidation tracker watches this table list, so any change to worklog makes the Flow
    // run this block again and emit a fresh list.
    return FlowUtil.createFlow(__db, false, new String[] {"worklog"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The indexes follow the column order in the SELECT: id, then payload.
        final int _columnIndexOfId = 0;
        final int _columnIndexOfPayload = 1;
        final List<WorklogRow> _result = new ArrayList<WorklogRow>();
        while (_stmt.step()) {
          final WorklogRow _item;
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new WorklogRow(_tmpId,_tmpPayload);
          _result.add(_item);
        }
        // An empty table yields an empty list, not null.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object get(final Continuation<? super List<WorklogRow>> $completion) {
    final String _sql = "SELECT id, payload FROM worklog ORDER BY id";
    // Read-only and outside a transaction, unlike put and clear; the body matches observe's but
    // runs only once.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = 0;
        final int _columnIndexOfPayload = 1;
        final List<WorklogRow> _result = new ArrayList<WorklogRow>();
        while (_stmt.step()) {
          final WorklogRow _item;
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new WorklogRow(_tmpId,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM worklog";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step executes the DELETE, since it returns no rows to iterate.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because id and payload map directly to INTEGER and TEXT.
    return Collections.emptyList();
  }
}
