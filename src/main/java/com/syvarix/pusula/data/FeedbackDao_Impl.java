/*
 * Stores feedback reports as rows of the feedback_outbox table in a Room database and reads them
 * back, so the table works as an outbox of reports and their delivery state. The constructor
 * builds two adapters once, and they bind a report's fourteen fields to INSERT and UPDATE
 * statements. insert, update and retry are suspending writes that run in a transaction, while
 * pending and find are suspending read-only queries. observe and observePendingCount return Flows
 * that Room re-runs whenever feedback_outbox changes, so every write here reaches their
 * collectors. Each read maps columns by name into a new FeedbackReport, and SQL NULL becomes Java
 * null for the nullable fields.
 */
package com.syvarix.pusula.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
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

/**
 * Implements FeedbackDao on top of one RoomDatabase, and every query below names its columns
 * explicitly or maps them by name.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class FeedbackDao_Impl implements FeedbackDao {
  // Shared database that every method takes its connection from, and the Flows watch it for
  // invalidation of feedback_outbox.
  private final RoomDatabase db;

  // Reused for every insert. OR ABORT makes a constraint conflict fail the statement with an error
  // instead of replacing or skipping the existing row.
  private final EntityInsertAdapter<FeedbackReport> __insertAdapterOfFeedbackReport;

  // Reused for every update. It matches the target row by id and rewrites all fourteen columns
  // from the given report.
  private final EntityDeleteOrUpdateAdapter<FeedbackReport> __updateAdapterOfFeedbackReport;

  // Builds both adapters at once, so each insert or update call only prepares and binds their
  // fixed SQL.
  public FeedbackDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertAdapterOfFeedbackReport = new EntityInsertAdapter<FeedbackReport>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Fourteen placeholders in column order. The bind method below must fill indexes 1 to 14
        // in exactly this order, or values land in the wrong columns.
        return "INSERT OR ABORT INTO `feedback_outbox` (`id`,`kind`,`text`,`createdAt`,`endpoint`,`screenshotPath`,`screenshotContentType`,`deliveryState`,`status`,`response`,`releaseVersion`,`lastFailure`,`receivedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Writes each field into its placeholder. Null text becomes SQL NULL, createdAt and
      // updatedAt are primitive longs that always bind as integers, and receivedAt is a boxed Long
      // that may bind as NULL.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FeedbackReport entity) {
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
        if (entity.getText() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getText());
        }
        // createdAt is a primitive long with no null case, so a report that was never stamped is
        // stored as 0.
        statement.bindLong(4, entity.getCreatedAt());
        if (entity.getEndpoint() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getEndpoint());
        }
        if (entity.getScreenshotPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getScreenshotPath());
        }
        if (entity.getScreenshotContentType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getScreenshotContentType());
        }
        if (entity.getDeliveryState() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDeliveryState());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getStatus());
        }
        if (entity.getResponse() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getResponse());
        }
        if (entity.getReleaseVersion() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getReleaseVersion());
        }
        if (entity.getLastFailure() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLastFailure());
        }
        // receivedAt is the only nullable numeric field, and null stays NULL in the row instead of
        // becoming 0.
        if (entity.getReceivedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getReceivedAt());
        }
        statement.bindLong(14, entity.getUpdatedAt());
      }
    };
    this.__updateAdapterOfFeedbackReport = new EntityDeleteOrUpdateAdapter<FeedbackReport>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Fifteen placeholders: 1 to 14 set the columns in the same order as the insert, and 15
        // picks the row through WHERE id.
        return "UPDATE OR ABORT `feedback_outbox` SET `id` = ?,`kind` = ?,`text` = ?,`createdAt` = ?,`endpoint` = ?,`screenshotPath` = ?,`screenshotContentType` = ?,`deliveryState` = ?,`status` = ?,`response` = ?,`releaseVersion` = ?,`lastFailure` = ?,`receivedAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      // Binds the same fourteen values as the insert adapter, then binds the id a second time for
      // the WHERE clause.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FeedbackReport entity) {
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
        if (entity.getText() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getText());
        }
        statement.bindLong(4, entity.getCreatedAt());
        if (entity.getEndpoint() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getEndpoint());
        }
        if (entity.getScreenshotPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getScreenshotPath());
        }
        if (entity.getScreenshotContentType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getScreenshotContentType());
        }
        if (entity.getDeliveryState() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDeliveryState());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getStatus());
        }
        if (entity.getResponse() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getResponse());
        }
        if (entity.getReleaseVersion() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getReleaseVersion());
        }
        if (entity.getLastFailure() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLastFailure());
        }
        if (entity.getReceivedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getReceivedAt());
        }
        statement.bindLong(14, entity.getUpdatedAt());
        // Parameter 15 takes the same getId as parameter 1, so the matched row's id is rewritten
        // with its own value. A null id binds NULL, and since id = NULL is never true in SQL, that
        // update changes no row.
        if (entity.getId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getId());
        }
      }
    };
  }

  // Throws NullPointerException for a null report before touching the database. Otherwise it adds
  // one row in a write transaction and completes with Unit through $completion, following the
  // Kotlin suspend convention for the Object return.
  @Override
  public Object insert(final FeedbackReport report,
      final Continuation<? super Unit> $completion) {
    if (report == null) {
      throw new NullPointerException();
    }
    // false, true means a writable connection inside a transaction. An aborted insert rolls back
    // and its exception reaches the caller.
    return DBUtil.performSuspending(db, false, true, (_connection) -> {
      __insertAdapterOfFeedbackReport.insert(_connection, report);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Rejects a null report the same way as insert. The row count from handle is discarded, so a
  // report whose id matches no row finishes with no change and no error.
  @Override
  public Object update(final FeedbackReport report,
      final Continuation<? super Unit> $completion) {
    if (report == null) {
      throw new NullPointerException();
    }
    // Same writable, transactional mode as insert. A committed update invalidates feedback_outbox,
    // and the Flows below then emit again.
    return DBUtil.performSuspending(db, false, true, (_connection) -> {
      __updateAdapterOfFeedbackReport.handle(_connection, report);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits at most the 100 newest reports by createdAt, newest first, and emits again on each
  // change to the table. With 150 rows, the 50 with the smallest createdAt never appear, and rows
  // that share a createdAt come in no fixed order.
  @Override
  public Flow<List<FeedbackReport>> observe() {
    final String _sql = "SELECT * FROM feedback_outbox ORDER BY createdAt DESC LIMIT 100";
    // The table name array is what Room watches, so a write to feedback_outbox re-runs this block.
    // false means the query runs outside a transaction.
    return FlowUtil.createFlow(db, false, new String[] {"feedback_outbox"}, (_connection) -> {
      // The statement is closed in the finally block even when a lookup or mapping step throws, so
      // no prepared statement outlives one run.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Looks up every index by name once per run, not per row, so the mapping does not depend
        // on column order in SELECT *. A missing column throws here.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfScreenshotPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenshotPath");
        final int _columnIndexOfScreenshotContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenshotContentType");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfResponse = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "response");
        final int _columnIndexOfReleaseVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "releaseVersion");
        final int _columnIndexOfLastFailure = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFailure");
        final int _columnIndexOfReceivedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        // An empty table produces an empty list, never null.
        final List<FeedbackReport> _result = new ArrayList<FeedbackReport>();
        // Each step moves to the next row, and the loop ends after the last one.
        while (_stmt.step()) {
          final FeedbackReport _item;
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
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          // createdAt has no null check because the field is a primitive long.
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpEndpoint;
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _tmpEndpoint = null;
          } else {
            _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          final String _tmpScreenshotPath;
          if (_stmt.isNull(_columnIndexOfScreenshotPath)) {
            _tmpScreenshotPath = null;
          } else {
            _tmpScreenshotPath = _stmt.getText(_columnIndexOfScreenshotPath);
          }
          final String _tmpScreenshotContentType;
          if (_stmt.isNull(_columnIndexOfScreenshotContentType)) {
            _tmpScreenshotContentType = null;
          } else {
            _tmpScreenshotContentType = _stmt.getText(_columnIndexOfScreenshotContentType);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpResponse;
          if (_stmt.isNull(_columnIndexOfResponse)) {
            _tmpResponse = null;
          } else {
            _tmpResponse = _stmt.getText(_columnIndexOfResponse);
          }
          final String _tmpReleaseVersion;
          if (_stmt.isNull(_columnIndexOfReleaseVersion)) {
            _tmpReleaseVersion = null;
          } else {
            _tmpReleaseVersion = _stmt.getText(_columnIndexOfReleaseVersion);
          }
          final String _tmpLastFailure;
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null;
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure);
          }
          // Boxed, so a NULL receivedAt reaches the report as null instead of 0.
          final Long _tmpReceivedAt;
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null;
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // Constructor arguments follow the table's column order, the same order the adapters
          // bind in.
          _item = new FeedbackReport(_tmpId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpEndpoint,_tmpScreenshotPath,_tmpScreenshotContentType,_tmpDeliveryState,_tmpStatus,_tmpResponse,_tmpReleaseVersion,_tmpLastFailure,_tmpReceivedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Emits the number of rows whose deliveryState is anything but 'sent', and updates it after each
  // table change. A NULL deliveryState makes the comparison NULL, so such rows are not counted:
  // states pending, failed, sent and NULL give 2.
  @Override
  public Flow<Integer> observePendingCount() {
    // COUNT(*) always returns one row, so the first step reads the count.
    final String _sql = "SELECT COUNT(*) FROM feedback_outbox WHERE deliveryState != 'sent'";
    return FlowUtil.createFlow(db, false, new String[] {"feedback_outbox"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // Narrows SQLite's 64-bit count to int for the Flow's Integer type.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns up to 100 reports in state 'pending' for one endpoint, oldest first. Rows in any other
  // state are left out until retry sets them back to 'pending'.
  @Override
  public Object pending(final String endpoint,
      final Continuation<? super List<FeedbackReport>> $completion) {
    // ORDER BY createdAt is ascending, so with 250 pending rows for an endpoint the first call
    // returns the 100 oldest. A later call sees the next ones only after those rows leave the
    // 'pending' state.
    final String _sql = "SELECT * FROM feedback_outbox WHERE deliveryState = 'pending' AND endpoint = ? ORDER BY createdAt LIMIT 100";
    // true, false means a read-only connection and no transaction. The query only reads.
    return DBUtil.performSuspending(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The single placeholder is index 1. A null endpoint binds NULL, endpoint = NULL matches
        // nothing, and the result is an empty list.
        int _argIndex = 1;
        if (endpoint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, endpoint);
        }
        // Same by-name lookup as in observe, so a missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfScreenshotPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenshotPath");
        final int _columnIndexOfScreenshotContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenshotContentType");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfResponse = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "response");
        final int _columnIndexOfReleaseVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "releaseVersion");
        final int _columnIndexOfLastFailure = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFailure");
        final int _columnIndexOfReceivedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        // No matching rows gives an empty list, not null.
        final List<FeedbackReport> _result = new ArrayList<FeedbackReport>();
        while (_stmt.step()) {
          final FeedbackReport _item;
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
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpEndpoint;
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _tmpEndpoint = null;
          } else {
            _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          final String _tmpScreenshotPath;
          if (_stmt.isNull(_columnIndexOfScreenshotPath)) {
            _tmpScreenshotPath = null;
          } else {
            _tmpScreenshotPath = _stmt.getText(_columnIndexOfScreenshotPath);
          }
          final String _tmpScreenshotContentType;
          if (_stmt.isNull(_columnIndexOfScreenshotContentType)) {
            _tmpScreenshotContentType = null;
          } else {
            _tmpScreenshotContentType = _stmt.getText(_columnIndexOfScreenshotContentType);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpResponse;
          if (_stmt.isNull(_columnIndexOfResponse)) {
            _tmpResponse = null;
          } else {
            _tmpResponse = _stmt.getText(_columnIndexOfResponse);
          }
          final String _tmpReleaseVersion;
          if (_stmt.isNull(_columnIndexOfReleaseVersion)) {
            _tmpReleaseVersion = null;
          } else {
            _tmpReleaseVersion = _stmt.getText(_columnIndexOfReleaseVersion);
          }
          final String _tmpLastFailure;
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null;
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure);
          }
          final Long _tmpReceivedAt;
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null;
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // Each matching row becomes a new FeedbackReport, and the list keeps the query's
          // oldest-first order.
          _item = new FeedbackReport(_tmpId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpEndpoint,_tmpScreenshotPath,_tmpScreenshotContentType,_tmpDeliveryState,_tmpStatus,_tmpResponse,_tmpReleaseVersion,_tmpLastFailure,_tmpReceivedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one report by id and completes with null when no row matches. A null id binds NULL,
  // which matches nothing, so it also completes with null.
  @Override
  public Object find(final String id, final Continuation<? super FeedbackReport> $completion) {
    final String _sql = "SELECT * FROM feedback_outbox WHERE id = ?";
    // Read-only and outside a transaction, the same mode as pending.
    return DBUtil.performSuspending(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfScreenshotPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenshotPath");
        final int _columnIndexOfScreenshotContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenshotContentType");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfResponse = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "response");
        final int _columnIndexOfReleaseVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "releaseVersion");
        final int _columnIndexOfLastFailure = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFailure");
        final int _columnIndexOfReceivedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final FeedbackReport _result;
        // Steps only once, so it reads at most one row even if the query returns more.
        if (_stmt.step()) {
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
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpEndpoint;
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _tmpEndpoint = null;
          } else {
            _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          final String _tmpScreenshotPath;
          if (_stmt.isNull(_columnIndexOfScreenshotPath)) {
            _tmpScreenshotPath = null;
          } else {
            _tmpScreenshotPath = _stmt.getText(_columnIndexOfScreenshotPath);
          }
          final String _tmpScreenshotContentType;
          if (_stmt.isNull(_columnIndexOfScreenshotContentType)) {
            _tmpScreenshotContentType = null;
          } else {
            _tmpScreenshotContentType = _stmt.getText(_columnIndexOfScreenshotContentType);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpResponse;
          if (_stmt.isNull(_columnIndexOfResponse)) {
            _tmpResponse = null;
          } else {
            _tmpResponse = _stmt.getText(_columnIndexOfResponse);
          }
          final String _tmpReleaseVersion;
          if (_stmt.isNull(_columnIndexOfReleaseVersion)) {
            _tmpReleaseVersion = null;
          } else {
            _tmpReleaseVersion = _stmt.getText(_columnIndexOfReleaseVersion);
          }
          final String _tmpLastFailure;
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null;
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure);
          }
          final Long _tmpReceivedAt;
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null;
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // The mapping matches the list queries field for field, so a report read here equals the
          // one the Flows would show for the same row.
          _result = new FeedbackReport(_tmpId,_tmpKind,_tmpText,_tmpCreatedAt,_tmpEndpoint,_tmpScreenshotPath,_tmpScreenshotContentType,_tmpDeliveryState,_tmpStatus,_tmpResponse,_tmpReleaseVersion,_tmpLastFailure,_tmpReceivedAt,_tmpUpdatedAt);
        } else {
          // No row for the id: the caller gets null, not an exception.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Puts one report back in the 'pending' state and clears lastFailure, which makes it eligible
  // for pending again. Every other column, updatedAt included, keeps its value. An unknown or null
  // id changes nothing.
  @Override
  public Object retry(final String id, final Continuation<? super Unit> $completion) {
    // Only deliveryState and lastFailure change. Status, response and the timestamps stay as they
    // were.
    final String _sql = "UPDATE feedback_outbox SET deliveryState = 'pending', lastFailure = NULL WHERE id = ?";
    // Runs as a transactional write, so a successful retry invalidates feedback_outbox and both
    // Flows re-emit, including a changed pending count.
    return DBUtil.performSuspending(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the UPDATE. It returns no rows, and the number of rows changed is not
        // checked.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column maps straight to String or long, so the database
  // needs no type converters for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
