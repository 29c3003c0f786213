/*
 * Pairs a CursorProvider with the RowMapper for its rows, so CursorUtil can run the query and map
 * the result from one object. Both are returned exactly as stored.
 */
package com.valdetec.cursors;

public abstract class PreparedQueryBase<T> implements PreparedQuery<T> {

    protected CursorProvider cursorProvider;

    protected RowMapper<T> rowMapper;

    protected PreparedQueryBase(CursorProvider cursorProvider, RowMapper<T> mapper) {
        this.rowMapper = mapper;
        this.cursorProvider = cursorProvider;
    }

    @Override
    public CursorProvider getCursorProvider() {
        return this.cursorProvider;
    }

    @Override
    public RowMapper<T> getRowMapper() {
        return this.rowMapper;
    }
}
