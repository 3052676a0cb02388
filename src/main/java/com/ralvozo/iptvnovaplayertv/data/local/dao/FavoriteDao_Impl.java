package com.ralvozo.iptvnovaplayertv.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class FavoriteDao_Impl implements FavoriteDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<FavoriteItem> __insertionAdapterOfFavoriteItem;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllForProfile;
    private final SharedSQLiteStatement __preparedStmtOfRemove;

    public FavoriteDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFavoriteItem = new EntityInsertionAdapter<FavoriteItem>(__db) {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE means a row that conflicts on a table key overwrites the
                // stored row instead of failing, so re-adding an item refreshes its fields and
                // addedAt.
                return "INSERT OR REPLACE INTO `favorites` (`profileId`,`itemId`,`title`,`coverUrl`,`streamUrl`,`type`,`addedAt`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, FavoriteItem entity) {
                // Bind positions 1 to 7 follow the column list in the query above, so reordering
                // either one requires reordering the other.
                statement.bindLong(1, entity.getProfileId());
                // Null strings are stored as SQL NULL, and readFavorites maps them back to null.
                if (entity.getItemId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getItemId());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTitle());
                }
                if (entity.getCoverUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getCoverUrl());
                }
                if (entity.getStreamUrl() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getStreamUrl());
                }
                if (entity.getType() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getType());
                }
                statement.bindLong(7, entity.getAddedAt());
            }
        };
        this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With a NULL id, "itemId = ?" is never true in SQL, so remove deletes nothing for
                // a null id.
                return "DELETE FROM favorites WHERE profileId = ? AND itemId = ?";
            }
        };
        this.__preparedStmtOfDeleteAllForProfile = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM favorites WHERE profileId = ?";
            }
        };
    }

    @Override
    public Object add(final FavoriteItem item, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The insert runs in its own transaction. If it throws before
                // setTransactionSuccessful, endTransaction in the finally rolls it back.
                FavoriteDao_Impl.this.__db.beginTransaction();
                try {
                    FavoriteDao_Impl.this.__insertionAdapterOfFavoriteItem.insert(item);
                    FavoriteDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    FavoriteDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object remove(final long profileId, final String id, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is taken and bound before the transaction opens. The outer
                // finally returns it to the pool even if the delete or the transaction throws.
                SupportSQLiteStatement _stmt = FavoriteDao_Impl.this.__preparedStmtOfRemove.acquire();
                _stmt.bindLong(1, profileId);
                if (id == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindString(2, id);
                }
                try {
                    FavoriteDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        FavoriteDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        FavoriteDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    FavoriteDao_Impl.this.__preparedStmtOfRemove.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAllForProfile(final long profileId, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // This clears every favorite of the profile in one statement. A profile with no
                // rows is a no-op.
                SupportSQLiteStatement _stmt = FavoriteDao_Impl.this.__preparedStmtOfDeleteAllForProfile.acquire();
                _stmt.bindLong(1, profileId);
                try {
                    FavoriteDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        FavoriteDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        FavoriteDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    FavoriteDao_Impl.this.__preparedStmtOfDeleteAllForProfile.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<FavoriteItem>> getAllFavorites(long profileId) {
        // Rows come largest addedAt first. The statement is bound once and reused for every
        // emission of the flow.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM favorites WHERE profileId = ? ORDER BY addedAt DESC", 1);
        _statement.bindLong(1, profileId);
        // The flow re-runs the query whenever the favorites table is invalidated, so adds and
        // removes reach collectors without a manual refresh.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"favorites"}, new Callable<List<FavoriteItem>>() {
            @Override
            public List<FavoriteItem> call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.__db, _statement, false, null);
                try {
                    return readFavorites(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            // The query is reused across emissions, so it can only be released when the callable
            // itself is collected, not after each run.
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Flow<List<FavoriteItem>> getFavoritesByType(final long profileId, String type) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM favorites WHERE profileId = ? AND type = ? ORDER BY addedAt DESC", 2);
        _statement.bindLong(1, profileId);
        // A null type binds NULL, and "type = NULL" matches no row, so this flow then emits only
        // empty lists.
        if (type == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, type);
        }
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"favorites"}, new Callable<List<FavoriteItem>>() {
            @Override
            public List<FavoriteItem> call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.__db, _statement, false, null);
                try {
                    return readFavorites(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Maps every row of a favorites cursor to a FavoriteItem; the caller closes the cursor.
    private static List<FavoriteItem> readFavorites(Cursor _cursor) {
        // getColumnIndexOrThrow fails fast if a column is absent. SELECT * returns all seven as
        // long as the table keeps these names.
        int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
        int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
        int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
        int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
        int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
        // getCount sizes the list up front, so an empty cursor yields an empty list, never null.
        List<FavoriteItem> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            long _tmpProfileId = _cursor.getLong(_cursorIndexOfProfileId);
            String _tmpItemId = _cursor.isNull(_cursorIndexOfItemId) ? null : _cursor.getString(_cursorIndexOfItemId);
            String _tmpTitle = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
            String _tmpCoverUrl = _cursor.isNull(_cursorIndexOfCoverUrl) ? null : _cursor.getString(_cursorIndexOfCoverUrl);
            String _tmpStreamUrl = _cursor.isNull(_cursorIndexOfStreamUrl) ? null : _cursor.getString(_cursorIndexOfStreamUrl);
            String _tmpType = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
            long _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            _result.add(new FavoriteItem(_tmpProfileId, _tmpItemId, _tmpTitle, _tmpCoverUrl, _tmpStreamUrl, _tmpType, _tmpAddedAt));
        }
        return _result;
    }

    @Override
    public Object isFavorite(final long profileId, final String id, Continuation<? super Boolean> $completion) {
        // EXISTS always returns exactly one row holding 0 or 1. The null branches below therefore
        // only apply if that row is somehow missing.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM favorites WHERE profileId = ? AND itemId = ?)", 2);
        _statement.bindLong(1, profileId);
        if (id == null) {
            // A null id binds NULL, which matches nothing, so the result is false.
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, id);
        }
        // The cancellation signal lets a cancelled coroutine abort the running query.
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean valueOf;
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.__db, _statement, false, null);
                try {
                    if (_cursor.moveToFirst()) {
                        Integer _tmp = _cursor.isNull(0) ? null : Integer.valueOf(_cursor.getInt(0));
                        if (_tmp == null) {
                            valueOf = null;
                        } else {
                            valueOf = Boolean.valueOf(_tmp.intValue() != 0);
                        }
                    } else {
                        valueOf = null;
                    }
                    return valueOf;
                } finally {
                    _cursor.close();
                    // This statement serves a single call, so it is released right after its
                    // cursor closes, unlike the flow queries.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * No type converters are needed because every column is a long or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
