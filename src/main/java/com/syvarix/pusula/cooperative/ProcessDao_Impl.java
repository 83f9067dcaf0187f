/*
 * Implements ProcessDao against cooperative_process. put writes a row in a transaction, replacing
 * any row with the same id. get reads once, and observe re-reads whenever the table changes. Both
 * read only the row whose id is the literal 'cooperative' and yield null when that row is absent.
 * clear deletes every row. Statements are prepared per call and closed in finally blocks.
 */
package com.syvarix.pusula.cooperative;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ProcessDao_Impl implements ProcessDao {
  private final RoomDatabase __db;

  // Builds and binds the insert statement used by put.
  private final EntityInsertAdapter<ProcessRow> __insertAdapterOfProcessRow;

  public ProcessDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfProcessRow = new EntityInsertAdapter<ProcessRow>() {
      @Override
      @NonNull
      protected String createQuery() {
        // REPLACE resolves primary-key conflicts, so a second put with the same id overwrites the
        // earlier payload.
        return "INSERT OR REPLACE INTO `cooperative_process` (`id`,`payload`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProcessRow entity) {
        // A null is bound as SQL NULL, but both columns are declared NOT NULL and have no default,
        // so SQLite rejects such a row.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayload());
        }
      }
    };
  }

  @Override
  public Object put(final ProcessRow row, final Continuation<? super Unit> $completion) {
    // Fails before the database is touched when row is null.
    if (row == null) throw new NullPointerException();
    // The flags mean not read-only, inside a transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfProcessRow.insert(_connection, row);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object get(final Continuation<? super ProcessRow> $completion) {
    // The id is fixed in the SQL, so rows stored under any other id are never returned here.
    final String _sql = "SELECT * FROM cooperative_process WHERE id = 'cooperative'";
    // The flags mean read-only, without a transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final ProcessRow _result;
        // step() returns false on an empty result, which makes the method return null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new ProcessRow(_tmpId,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<ProcessRow> observe() {
    final String _sql = "SELECT * FROM cooperative_process WHERE id = 'cooperative'";
    // The block re-runs each time the tracker reports a change to cooperative_process and emits
    // the fresh row, or null once the row is gone.
    return FlowUtil.createFlow(__db, false, new String[] {"cooperative_process"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final ProcessRow _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new ProcessRow(_tmpId,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM cooperative_process";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step runs the DELETE; it produces no result rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
