/*
 * Binds the settings cursor provider to CarbonSettingsRowMapper, so queries return CarbonSettings
 * objects instead of raw cursors. The static getByKey and list helpers both use one lazily created
 * shared query, handing it to CursorUtil together with the selection constants defined by the
 * cursor provider.
 */
package com.valdetec.devicecarbon.settings.queries;

import android.content.ContentResolver;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedCursorProvider;
import com.valdetec.cursors.ParameterizedPreparedQuery;
import com.valdetec.cursors.ParameterizedPreparedQueryImpl;
import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.settings.CarbonSettings;

import java.util.List;

public class CarbonSettingsParameterizedPreparedQuery extends ParameterizedPreparedQueryImpl<CarbonSettings> {
	static CarbonSettingsParameterizedPreparedQuery instance = null;
	static CarbonSettingsParameterizedPreparedQuery fullInstance = null;
	
	public CarbonSettingsParameterizedPreparedQuery(ParameterizedCursorProvider cursorProvider, RowMapper<CarbonSettings> rowMapper) {
		super(cursorProvider, rowMapper);
	}

	/**
	 * Uses the shared row mapper, so only the cursor source differs from the default query.
	 */
	public CarbonSettingsParameterizedPreparedQuery(ParameterizedCursorProvider cursorProvider) {
		this(cursorProvider, CarbonSettingsRowMapper.getInstance());
	}
	
	public CarbonSettingsParameterizedPreparedQuery() {
		super(CarbonSettingsParameterizedCursorProvider.getInstance(), CarbonSettingsRowMapper.getInstance());
	}
	
	/**
	 * Created on the first call from the shared provider and mapper; each later call returns the
	 * same object.
	 */
	public static ParameterizedPreparedQuery<CarbonSettings> getInstance() {
		if (instance == null)
			instance = new CarbonSettingsParameterizedPreparedQuery();
		return instance;
	}
	
	public static CarbonSettings getByKey(ContentResolver contentResolver, String key) {
		// The key fills the single ? in SELECTION_BY_KEY.
		return CursorUtil.mapRow(contentResolver, getInstance(), CarbonSettingsParameterizedCursorProvider.SELECTION_BY_KEY, key);
	}	
	
	public static List<CarbonSettings> list(ContentResolver cr) {
		return CursorUtil.mapList(cr, getInstance(), CarbonSettingsParameterizedCursorProvider.SELECT_ALL);
	}

}
