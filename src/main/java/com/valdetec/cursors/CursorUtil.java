/*
 * Runs content queries and turns their cursors into single objects or lists through a RowMapper,
 * closing each cursor it consumes. A query comes either from a PreparedQuery, which pairs a
 * CursorProvider with a mapper, or from a ParameterizedPreparedQuery, whose provider is given the
 * selection and arguments at call time. Both routes end in mapRow(Cursor, RowMapper) or
 * mapList(Cursor, RowMapper). A null or empty result is answered with null rather than an empty
 * list. Helpers also build AND-joined selections and write rows to the debug log in 140-character
 * pieces.
 */
package com.valdetec.cursors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.util.AndroidCollectionUtil;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CursorUtil {

    private static final Logger logger = LoggerFactory.getLogger(CursorUtil.class);

	/**
	 * Joins the fields with AND, adding "=?" to any field without "=" so that it becomes a
	 * placeholder. Fields that already contain "=" are kept verbatim. For example, ("name",
	 * "age>=18") gives "name=? AND age>=18".
	 */
	public static String getSelection(String... aFieldNames) {
		StringBuilder aBuilder = new StringBuilder();

		int currentItem = 0;
		int lastItem = aFieldNames.length - 1;
		for (String aField : aFieldNames) {
			aBuilder.append(aField);
			if (!aField.contains("=")) {
				aBuilder.append("=?");
			}
			// The separator is left off only after the final field, which is found by counting
			// against length - 1.
			if (currentItem != lastItem) {
				aBuilder.append(" AND ");
			}
			currentItem++;
		}

		return aBuilder.toString();
	}

	public static <T> T queryForRow(ContentResolver contentResolver, PreparedQuery<T> preparedQuery) {
		CursorProvider cursorProvider = preparedQuery.getCursorProvider();
		RowMapper<T> mapper = preparedQuery.getRowMapper();

		return mapRow(contentResolver, cursorProvider, mapper);
	}

    public static <T> T queryForRow(Context context, PreparedQuery<T> preparedQuery) {
        return queryForRow(context.getContentResolver(), preparedQuery);
    }

	public static <T> List<T> queryForList(ContentResolver contentResolver, PreparedQuery<T> preparedQuery) {
		CursorProvider cursorProvider = preparedQuery.getCursorProvider();
		RowMapper<T> mapper = preparedQuery.getRowMapper();

		return mapList(contentResolver, cursorProvider, mapper);
	}

    public static <T> List<T> queryForList(Context context, PreparedQuery<T> preparedQuery) {
        // A null context gives null instead of a list.
        return context == null ? null : queryForList(context.getContentResolver(), preparedQuery);
    }

	public static boolean isNullOrEmpty(Cursor cursor) {
		if (cursor == null || cursor.getCount() <= 0) {
			return true;
		}

		return false;
	}

	// Select ONLY one row of data.
	public static <T> T mapRow(Cursor cursor, RowMapper<T> mapper) {
		// Only the first row from the cursor's current position is mapped, and any further rows
		// are ignored. The finally block closes the cursor even when the mapper throws.
		try {
			if (isNullOrEmpty(cursor)) {
				return null;
			}

			if (cursor.moveToNext()) {
				return mapper.mapRow(cursor);
			}
		} finally {
			closeCursor(cursor);
		}

		// Reached when moveToNext fails, for instance when the cursor is already positioned past
		// its rows.
		return null;
	}

    public static <T> T mapRow(Context context, CursorProvider cursorProvider, RowMapper<T> mapper) {
        return context == null ? null : mapRow(context.getContentResolver(), cursorProvider, mapper);
    }

	public static <T> T mapRow(ContentResolver contentResolver, CursorProvider cursorProvider, RowMapper<T> mapper) {
		// A missing provider yields null without running any query.
		if (cursorProvider == null) {
			return null;
		}

		Cursor cursor = cursorProvider.getCursor(contentResolver);

		return mapRow(cursor, mapper);
	}

	// Faster approach than mapping a whole list of T's.
	public static int getCount(Cursor cursor) {
		// The cursor is closed in every path, so it cannot be reused after counting. A null or
		// empty cursor counts as 0.
		try {
			if (isNullOrEmpty(cursor)) {
				return 0;
			}

			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Queries with the selection arguments given as varargs.
	public static Cursor query(Context context, Uri uri, String[] projection, String whereNoQuestionMarks, String... parameters) {
		return query(context.getContentResolver(), uri, projection, whereNoQuestionMarks, parameters);
	}

	public static Cursor query(ContentResolver contentResolver, Uri uri, String[] projection, String whereNoQuestionMarks, String... parameters) {
		if (contentResolver == null) {
			return null;
		}
		// Passed explicitly as null, so the provider's default ordering applies.
		String sortOrder = null;

		return contentResolver.query(uri, projection, whereNoQuestionMarks, parameters, sortOrder);
	}

    public static <T> List<T> mapList(Context context, CursorProvider cursorProvider, RowMapper<T> mapper) {
        return mapList(context.getContentResolver(), cursorProvider, mapper);
    }

    public static <T> List<T> mapList(ContentResolver contentResolver, CursorProvider cursorProvider, RowMapper<T> mapper) {
        if (cursorProvider == null) {
            return null;
        }

        Cursor cursor = cursorProvider.getCursor(contentResolver);

        return mapList(cursor, mapper);
    }

	public static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Each row is handed to the mapper in turn, and rows mapped to null are dropped. For example,
	 * three rows mapping to A, null and B give [A, B]. The Vector is created only for the first
	 * non-null result, so a cursor whose rows all map to null also returns null.
	 */
	public static <T> List<T> mapList(Cursor cursor, RowMapper<T> mapper) {
		if (!isNullOrEmpty(cursor)) {
			List<T> list = null;
			try {
				while (cursor.moveToNext()) {
					T t = mapper.mapRow(cursor);

					if (t != null) {
						if (list == null) {
							list = new Vector<T>();
						}

						list.add(t);
					}
				}
				return list;
			} finally {
				closeCursor(cursor);
			}
		}

		// Closes a non-null cursor that has no rows; closeCursor ignores null.
		closeCursor(cursor);
		return null;
	}

    /**
     * Reads every remaining row from the cursor's current position, leaving the cursor past its
     * last row and still open. Each row string is split the same way as in dumpStringToLog.
     */
    public static void dumpCursorToLog(String tag, Cursor cur) {
        while (cur.moveToNext()) {
            String s = CursorUtil.cursorToString(cur);
            int i=1;
            String indent = "";
            while(s.length() > 140) {
                if (i>1)
                    indent = "   ";
                logger.debug(indent + s.substring(0,140));
                s = s.substring(140);
                i++;
            }
            if (i>1)
                indent = "   ";
            logger.debug(indent + s);
        }
    }

    public static String cursorToString(Cursor cur) {
        String s = "";
        for (int col=0;col<cur.getColumnCount();col++) {
            s += cur.getColumnName(col) + ":" + cur.getString(col) + ", ";
        }
        // Drops the trailing ", " appended after the last column.
        s = s.substring(0, s.length() - 2);
        return s;
    }

    public static void dumpStringToLog(String s) {
        int i=1;
        String indent = "";
        // Logs in 140-character pieces, with continuation pieces indented three spaces. A
        // 300-character string gives pieces of 140, 140 and 20, and the last two are indented.
        while(s.length() > 140) {
            if (i>1)
                indent = "   ";
            logger.debug(indent + s.substring(0,140));
            s = s.substring(140);
            i++;
        }
        if (i>1)
            indent = "   ";
        logger.debug(indent + s);
    }

    public static List<?> mapList(ContentResolver cr, ParameterizedPreparedQuery<?> query, String selection, List<String> parameterList) {
        String[] parameters = AndroidCollectionUtil.toStringArray(parameterList);
        // The converted array goes to the varargs overload, so both parameter-list forms end in
        // the provider's getCursor with the selection and arguments supplied per call.
        return mapList(cr, query, selection, parameters);
    }

    public static <T> T mapRow(ContentResolver cr, ParameterizedPreparedQuery<T> query, String selection, List<String> parameterList) {
        String[] parameters = AndroidCollectionUtil.toStringArray(parameterList);
        return mapRow(cr, query, selection, parameters);
    }

    public static <T> List<T> mapList(ContentResolver cr, ParameterizedPreparedQuery<T> query, String selection, String... parameters) {
        ParameterizedCursorProvider provider = query.getCursorProvider();
        // If the provider returns null, as ParameterizedCursorProviderBase does after a failed
        // query, mapList returns null.
        Cursor cursor = provider.getCursor(cr, selection, parameters);
        RowMapper<T> mapper = query.getRowMapper();
        return mapList(cursor, mapper);
    }

    public static <T> T mapRow(ContentResolver cr, ParameterizedPreparedQuery<T> query, String selection, String... parameters) {
        ParameterizedCursorProvider provider = query.getCursorProvider();
        Cursor cursor = provider.getCursor(cr, selection, parameters);
        RowMapper<T> mapper = query.getRowMapper();
        return mapRow(cursor, mapper);
    }
}
