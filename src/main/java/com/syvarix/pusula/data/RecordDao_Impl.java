/*
 * Persists records and key-value sync metadata in SQLite through Room, and exposes them as
 * suspending calls plus one observable stream. Every write goes through DBUtil.performSuspending
 * as a writable transaction. Every suspending read uses a read-only connection with no transaction
 * and closes its statement in a finally block. The synced column drives the sync cycle: insert
 * stores each record with its flag, pending returns rows still at 0, acknowledge sets the listed
 * ids to 1 and resetSync returns every row to 0. Queries map rows back into StoredRecord by
 * looking up each column index by name.
 */
package com.syvarix.pusula.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class RecordDao_Impl implements RecordDao {
  // Database whose connections every method borrows; it also supplies the table-change
  // notifications that observe reacts to.
  private final RoomDatabase __db;

  // Holds the records insert statement and its binding; every insert call reuses it.
  private final EntityInsertAdapter<StoredRecord> __insertAdapterOfStoredRecord;

  // Insert adapter for the metadata table, used only by metadata(value).
  private final EntityInsertAdapter<SyncMetadata> __insertAdapterOfSyncMetadata;

  public RecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfStoredRecord = new EntityInsertAdapter<StoredRecord>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif stores a localOrder of 0 as NULL, leaving the value to the table definition,
        // while 7 is stored as 7. OR ABORT makes a constraint conflict fail the statement, and
        // because insert runs in a transaction the whole batch is then rolled back.
        return "INSERT OR ABORT INTO `records` (`localOrder`,`id`,`kind`,`payload`,`createdAt`,`synced`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final StoredRecord entity) {
        // Parameter indexes are 1-based and follow the column list in createQuery; reordering one
        // side without the other writes values into the wrong columns.
        statement.bindLong(1, entity.getLocalOrder());
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getKind());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayload());
        }
        statement.bindLong(5, entity.getCreatedAt());
        // SQLite has no boolean type, so synced is stored as 1 or 0, and the readers turn any
        // nonzero value back into true.
        final int _tmp = entity.getSynced() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__insertAdapterOfSyncMetadata = new EntityInsertAdapter<SyncMetadata>() {
      @Override
      @NonNull
      protected String createQuery() {
        // On a uniqueness conflict OR REPLACE drops the old row and inserts the new one, so saving
        // key k with v1 and then v2 leaves v2.
        return "INSERT OR REPLACE INTO `metadata` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncMetadata entity) {
        if (entity.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getValue());
        }
      }
    };
  }

  @Override
  public Object insert(final List<StoredRecord> records,
      final Continuation<? super Unit> $completion) {
    // Rejects a null list before any database work starts, in line with the non-null Kotlin
    // parameter.
    if (records == null) throw new NullPointerException();
    // The flags ask for a writable connection inside a transaction, so all records commit
    // together, or none do if one insert fails.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfStoredRecord.insert(_connection, records);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object metadata(final SyncMetadata value, final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    // Single-row upsert under the same writable transaction setup as insert.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSyncMetadata.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<StoredRecord>> observe() {
    final String _sql = "SELECT * FROM records ORDER BY localOrder ASC";
    // Re-runs the query and emits a fresh list whenever the records table changes through this
    // database, so collectors see inserts, acknowledge and resetSync. Writes to metadata do not
    // trigger it.
    return FlowUtil.createFlow(__db, false, new String[] {"records"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are found by name rather than position, so SELECT * still maps correctly if the
        // column order changes; a missing column throws.
        final int _columnIndexOfLocalOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localOrder");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSynced = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced");
        final List<StoredRecord> _result = new ArrayList<StoredRecord>();
        // Each step advances one row; an empty table yields an empty list, not null.
        while (_stmt.step()) {
          final StoredRecord _item;
          final long _tmpLocalOrder;
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder);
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
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final boolean _tmpSynced;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSynced));
          _tmpSynced = _tmp != 0;
          _item = new StoredRecord(_tmpLocalOrder,_tmpId,_tmpKind,_tmpPayload,_tmpCreatedAt,_tmpSynced);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<StoredRecord>> $completion) {
    final String _sql = "SELECT * FROM records ORDER BY localOrder ASC";
    // Read-only and without a transaction: a one-shot snapshot of every record in localOrder
    // order, unlike observe, which keeps emitting.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfLocalOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localOrder");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSynced = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced");
        final List<StoredRecord> _result = new ArrayList<StoredRecord>();
        while (_stmt.step()) {
          final StoredRecord _item;
          final long _tmpLocalOrder;
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder);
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
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final boolean _tmpSynced;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSynced));
          _tmpSynced = _tmp != 0;
          _item = new StoredRecord(_tmpLocalOrder,_tmpId,_tmpKind,_tmpPayload,_tmpCreatedAt,_tmpSynced);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pending(final Continuation<? super List<StoredRecord>> $completion) {
    // Only rows still at 0 are returned, lowest localOrder first, so records go out in their
    // stored order and acknowledged rows drop out.
    final String _sql = "SELECT * FROM records WHERE synced = 0 ORDER BY localOrder ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfLocalOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localOrder");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSynced = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced");
        final List<StoredRecord> _result = new ArrayList<StoredRecord>();
        while (_stmt.step()) {
          final StoredRecord _item;
          final long _tmpLocalOrder;
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder);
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
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final boolean _tmpSynced;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSynced));
          _tmpSynced = _tmp != 0;
          _item = new StoredRecord(_tmpLocalOrder,_tmpId,_tmpKind,_tmpPayload,_tmpCreatedAt,_tmpSynced);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object metadata(final String key, final Continuation<? super String> $completion) {
    final String _sql = "SELECT value FROM metadata WHERE `key` = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null key binds NULL, and `key` = NULL never matches in SQL, so the result is then
        // null.
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final String _result;
        // Only the first row is read. The result is null both when no row matches and when the
        // stored value is NULL, so callers cannot tell the two apart.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object find(final String id, final Continuation<? super StoredRecord> $completion) {
    final String _sql = "SELECT * FROM records WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As with metadata, a null id can never match because = does not compare equal to NULL.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfLocalOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localOrder");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSynced = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced");
        final StoredRecord _result;
        // Only the first matching row is mapped; with no match the method returns null.
        if (_stmt.step()) {
          final long _tmpLocalOrder;
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder);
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
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final boolean _tmpSynced;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSynced));
          _tmpSynced = _tmp != 0;
          _result = new StoredRecord(_tmpLocalOrder,_tmpId,_tmpKind,_tmpPayload,_tmpCreatedAt,_tmpSynced);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object acknowledge(final List<String> ids, final Continuation<? super Unit> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("UPDATE records SET synced = 1 WHERE id IN (");
    final int _inputSize = ids.size();
    // Writes one placeholder per id, so three ids give IN (?,?,?), and the loop below binds them
    // in list order from index 1.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        for (String _item : ids) {
          // A null id binds NULL, which matches no row in an IN list.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // One step runs the UPDATE; it produces no result rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object resetSync(final Continuation<? super Unit> $completion) {
    // Marks every record unsynced, so the next pending call returns the whole table and everything
    // is sent again.
    final String _sql = "UPDATE records SET synced = 0";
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
    // No type converters are needed: every field maps straight to a SQLite integer or text column.
    return Collections.emptyList();
  }
}
