/*
 * Reads and writes samples in the collected table, where each row is an id, a kind, an observedAt
 * timestamp and a text payload. Writes (insert, cap, expire, clear) and one-shot reads (recent,
 * page) are suspend calls that Room runs on a database connection. counts instead returns a Flow
 * that reruns its grouping query whenever the collected table changes. Rows are mapped to objects
 * by hand from column positions, and text columns that hold NULL are read as null.
 */
package com.syvarix.pusula.collection;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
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

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class CollectionDao_Impl implements CollectionDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call.
  private final EntityInsertAdapter<CollectedSample> __insertAdapterOfCollectedSample;

  public CollectionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCollectedSample = new EntityInsertAdapter<CollectedSample>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE makes inserting an id that is already stored a silent no-op, so the first
        // stored copy of a sample wins. The same holds for a repeated id within one list.
        return "INSERT OR IGNORE INTO `collected` (`id`,`kind`,`observedAt`,`payload`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CollectedSample entity) {
        // A null field is bound as SQL NULL. Since every column is NOT NULL, OR IGNORE then skips
        // that row instead of failing the whole call.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getKind());
        }
        statement.bindLong(3, entity.getObservedAt());
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayload());
        }
      }
    };
  }

  @Override
  public Object insert(final List<CollectedSample> rows,
      final Continuation<? super Unit> $completion) {
    // A null list is rejected before any database work. An empty list completes with no rows
    // written.
    if (rows == null) throw new NullPointerException();
    // The flags false, true run this as a write inside one transaction, so the whole list is
    // stored together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCollectedSample.insert(_connection, rows);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object recent(final long since, final int limit,
      final Continuation<? super List<CollectedSample>> $completion) {
    // Returns samples observed at or after since, newest first, capped at limit. SQLite treats a
    // negative limit as no cap, and a limit of 0 yields an empty list.
    final String _sql = "SELECT * FROM collected WHERE observedAt >= ? ORDER BY observedAt DESC LIMIT ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, since);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, limit);
        // Column positions are looked up by name once per call, so SELECT * copes with reordered
        // columns but throws if a column is missing.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfObservedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "observedAt");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<CollectedSample> _result = new ArrayList<CollectedSample>();
        while (_stmt.step()) {
          final CollectedSample _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final long _tmpObservedAt;
          _tmpObservedAt = _stmt.getLong(_columnIndexOfObservedAt);
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new CollectedSample(_tmpId,_tmpKind,_tmpObservedAt,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<CollectionCount>> counts() {
    // Columns are read at fixed positions 0 and 1, matching the order in this SELECT. Kinds with
    // no rows never appear, so an empty table emits an empty list.
    final String _sql = "SELECT COUNT(*) AS count, kind FROM collected GROUP BY kind";
    // Re-queried and emitted again each time a write invalidates the collected table.
    return FlowUtil.createFlow(__db, false, new String[] {"collected"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfCount = 0;
        final int _columnIndexOfKind = 1;
        final List<CollectionCount> _result = new ArrayList<CollectionCount>();
        while (_stmt.step()) {
          final CollectionCount _item;
          final int _tmpCount;
          // COUNT is read as a long and narrowed to int.
          _tmpCount = (int) (_stmt.getLong(_columnIndexOfCount));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          _item = new CollectionCount(_tmpKind,_tmpCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object page(final int limit, final int offset,
      final Continuation<? super List<CollectedSample>> $completion) {
    // Ordering by observedAt and then id gives a total order, so pages neither repeat nor skip
    // samples that share a timestamp while the table is unchanged. For example, limit 100 with
    // offset 200 returns the 201st to 300th oldest samples.
    final String _sql = "SELECT * FROM collected ORDER BY observedAt ASC, id ASC LIMIT ? OFFSET ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfObservedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "observedAt");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<CollectedSample> _result = new ArrayList<CollectedSample>();
        while (_stmt.step()) {
          final CollectedSample _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final long _tmpObservedAt;
          _tmpObservedAt = _stmt.getLong(_columnIndexOfObservedAt);
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new CollectedSample(_tmpId,_tmpKind,_tmpObservedAt,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object cap(final int keep, final Continuation<? super Unit> $completion) {
    // Keeps the newest keep samples and deletes the rest. The subquery skips the first keep ids in
    // newest-first order, and LIMIT -1 lets it return all the remaining ones. With 1,050 rows and
    // keep 1,000, the 50 oldest go, and keep 0 empties the table. id DESC breaks timestamp ties
    // the same way on every call.
    final String _sql = "DELETE FROM collected WHERE id IN (SELECT id FROM collected ORDER BY observedAt DESC, id DESC LIMIT -1 OFFSET ?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, keep);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object expire(final long before, final Continuation<? super Unit> $completion) {
    // The less-than is strict, so a sample observed exactly at before is kept. This matches the
    // inclusive since bound in recent.
    final String _sql = "DELETE FROM collected WHERE observedAt < ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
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

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    // Removes every sample in one statement, and observers of counts then receive an empty list.
    final String _sql = "DELETE FROM collected";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The DAO uses no type converters.
    return Collections.emptyList();
  }
}
