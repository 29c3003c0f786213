package com.valdetec.cursors;

/**
 * Pairs a parameterized cursor provider with a row mapper.
 */
public class ParameterizedPreparedQueryImpl<T> implements ParameterizedPreparedQuery<T> {

    protected ParameterizedCursorProvider cursorProvider;

    protected RowMapper<T> rowMapper;

    public ParameterizedPreparedQueryImpl(ParameterizedCursorProvider cursorProvider, RowMapper<T> rowMapper) {
        this.rowMapper = rowMapper;
        this.cursorProvider = cursorProvider;
    }

    @Override
    public ParameterizedCursorProvider getCursorProvider() {
        return this.cursorProvider;
    }

    @Override
    public RowMapper<T> getRowMapper() {
        return this.rowMapper;
    }
}
