package com.valdetec.devicecarbon.signatures.queries;

import android.content.ContentResolver;
import android.database.Cursor;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedPreparedQueryImpl;
import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

public class MinimalLocalMmsParameterizedPreparedQuery extends ParameterizedPreparedQueryImpl<CarbonSignature> {

    public MinimalLocalMmsParameterizedPreparedQuery() {
        super(MinimalLocalMmsParameterizedCursorProvider.getInstance(), MinimalLocalCarbonSignatureRowMapper.getMmsInstance());
    }

    static MinimalLocalMmsParameterizedPreparedQuery instance = null;

    public static MinimalLocalMmsParameterizedPreparedQuery getInstance() {

        if (instance == null) {
            instance = new MinimalLocalMmsParameterizedPreparedQuery();
        }
        return instance;
    }

    public static CarbonSignature getById(ContentResolver resolver, int id) {
        MinimalLocalMmsParameterizedPreparedQuery preparedQuery = getInstance();
        // The cast holds because the constructor always passes
        // MinimalLocalMmsParameterizedCursorProvider.getInstance(), which creates an instance of
        // that class.
        MinimalLocalMmsParameterizedCursorProvider cursorProvider = (MinimalLocalMmsParameterizedCursorProvider) preparedQuery.getCursorProvider();
        RowMapper<CarbonSignature> rowMapper = preparedQuery.getRowMapper();

        Cursor cursor = cursorProvider.getById(resolver, id);

        return CursorUtil.mapRow(cursor, rowMapper);
    }

    public static CarbonSignature getByCarbonSignature(ContentResolver resolver, CarbonSignature entity) {
        // A null entity yields null without a query; otherwise its messageId is used as the MMS
        // _id.
        if (entity == null) {
            return null;
        }

        return getById(resolver, entity.messageId);
    }
}
