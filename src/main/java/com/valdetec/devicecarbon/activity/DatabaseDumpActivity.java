/*
 * Debug screen where a spinner selects a content provider table to list. handleSelection turns the
 * selected position into a URI, a projection, a sort column, column widths and an optional
 * ViewBinder. loadTable then builds a header row of column names in place of the current header.
 * It binds a managed query to the list through CustomSimpleCursorAdapter, whose rows are
 * ColumnsLinearLayouts. For reliable-delivery rows, the serialized payload is read and shown as a
 * one-line summary.
 */
package com.valdetec.devicecarbon.activity;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdetec.android.DefaultSms;
import com.valdetec.android.push.RegistrationEvent;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.features.signup.SessionChallengeParams;
import com.valdetec.devicecarbon.settings.CarbonSettings;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL dump screen that allows the developer to view database data 
 * for all the tables in the database and detailed information for 
 * the reliable delivery.
 * 
 */
public final class DatabaseDumpActivity extends Activity
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseDumpActivity.class);

	/**
	 * Position 0 is a prompt, and handleSelection's default branch ignores it.
	 */
	private static final String[] TABLES = {"Select a table","Reliable Delivery", "Carbon Signatures", "Settings"};

	/**
	 * Pattern gives month/day/year, 24-hour time and milliseconds; the same instance is shared by
	 * every binder.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss S");
	
	private RelativeLayout parentView;
	private ListView list;
	private Spinner tablesSpinner;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.db_dump_tab_activity);
		if(this.tablesSpinner == null){
			this.tablesSpinner = (Spinner)findViewById(R.id.sp_db_tables);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TABLES);
		this.tablesSpinner.setAdapter(adapter);
		this.tablesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Selecting the prompt at position 0 leaves the current table in place.
				handleSelection(tablesSpinner.getSelectedItemPosition());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0){/*Nothing here.*/}
		});
	}

	/**
	 * Executes the loadTable method, different variation depending on
	 * what is passed in as ndx.
	 * @param ndx
	 */
	private void handleSelection(int ndx){
		switch(ndx){
			/*Reliable Delivery View*/
			case 1:
				// Copied so the removals below do not change the shared static projection map.
				Map<String, String> tempMap = new LinkedHashMap<String, String>(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.PROJECTION_MAP);
				tempMap.remove("type");
				tempMap.remove("success_uri");
				tempMap.remove("failure_uri");

				// The remaining column names keep the source map's iteration order, and this order
				// must match the widths and ids by index.
				String[] projection = tempMap.values().toArray(new String[tempMap.values().size()]);
				
				loadTable(
					ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI,
					projection,
					"_id",
					new int[]{50, 100, 250, 250, 250, 250, 250, 250},
						new SimpleCursorAdapter.ViewBinder(){
						@Override
						public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex){
							// These columns hold epoch milliseconds; a stored 0 is shown as an
							// empty cell instead of a 1970 date.
							if(aCursor.getColumnName(aColumnIndex).equals("date_created") ||
							   aCursor.getColumnName(aColumnIndex).equals("expiration_date") ||
							   aCursor.getColumnName(aColumnIndex).equals("lastRetry"))
							{
								Long value = aCursor.getLong(aColumnIndex);
								
								if (value != null && value != 0)
								{
									Date date = new Date(aCursor.getLong(aColumnIndex));
								
									//Get the date
									((TextView) aView).setText(DATE_FORMAT.format(date));
								}
								else
								{
									((TextView) aView).setText("");
								}
								
								return true;
							}
							else if(aCursor.getColumnName(aColumnIndex).equals("payload")){

                                // At most one of these is set by the type checks below; the rest
                                // stay null.
                                List<CarbonDescriptor> sms = null;
                                DefaultSms direct = null;
                                RegistrationEvent push = null;
                                SessionChallengeParams challenge = null;
                                String sessionKey = null;

								try{
									 // The payload column holds a Java-serialized object. If it
									 // cannot be read, the cell is shown blank.
									 ObjectInputStream objStream = new ObjectInputStream(new ByteArrayInputStream(aCursor.getBlob(aColumnIndex)));
									 Object payload = objStream.readObject();

									 // Any List is taken as a list of CarbonDescriptor, and later
									 // only its first element's body is shown.
									 if(payload instanceof List<?>){
										 sms = (List<CarbonDescriptor>)payload;
                                     }else if(payload instanceof DefaultSms){
                                         direct = (DefaultSms)payload;
                                     }else if(payload instanceof RegistrationEvent){
                                         push = (RegistrationEvent)payload;
                                     }else if(payload instanceof SessionChallengeParams){
                                         challenge = (SessionChallengeParams)payload;
                                     }else if(payload instanceof String){
                                         sessionKey = (String)payload;
                                     }else{
                                        // we could not handle it.
										LOGGER.warn("Unknown payload: " + payload);
                                     }

                                    // Closed only on the success path; an exception skips straight
                                    // to the catch.
                                    objStream.close();
								}catch(Exception e){
									LOGGER.warn("Could not read payload", e);
									((TextView)aView).setText("");
									// Returning true tells SimpleCursorAdapter the view was
									// handled, so its default text binding is skipped.
									return true;
								}

                                /**
                                 * Depending on the different types of payloads,
                                 * we will cast them to the inner object. the sms and direct messages
                                 * will returns the body of the message.
                                 */
                                if (!CollectionUtil.isNullOrEmpty(sms)) {
                                    ((TextView)aView).setText(sms.get(0).getBody());
                                } else if (direct != null) {
                                    ((TextView)aView).setText(direct.getBody());
                                } else if (push != null) {
                                    // for push events
                                    if(push.getEventType() == 2) {
                                        ((TextView)aView).setText("ERROR");
                                    } else if(push.getEventType() == 0) {
                                        ((TextView)aView).setText("REGISTER");
                                    } else {
                                        ((TextView)aView).setText("UNREGISTER");
                                    }
                                } else if (challenge != null) {
                                    // for challenge code events
                                    ((TextView)aView).setText(challenge.getRequestCode());
                                } else if (!StringUtil.isNullOrEmpty(sessionKey)) {
                                    // return sessionKey
                                    ((TextView)aView).setText(sessionKey);
                                } else {
                                    // we could not handle it, so return empty string
                                    ((TextView)aView).setText("");
                                }
								
								// Returning true here keeps SimpleCursorAdapter from also binding
								// the raw blob.
								return true;
							}
							
							// Any other column gets SimpleCursorAdapter's default text binding.
							return false;
						}
					}
				);
				break;
			/*Carbon Signatures View*/
			case 2:				
				// Signatures are listed newest first by their date column.
				loadTable(
					CarbonSignature.CarbonSignatureColumns.CONTENT_URI,
					CarbonSignature.CarbonSignatureColumns.PROJECTION_ARRAY, 
					"date",
					new int[]{60, 115, 75, 80, 95, 65, 200, 350, 275, 150},
						new SimpleCursorAdapter.ViewBinder(){
							@Override
							public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex){
								// The date column holds epoch milliseconds and is always
								// formatted, even when it is 0.
								if(aCursor.getColumnName(aColumnIndex).equals("date")){
									//Get the date
									((TextView) aView).setText(DATE_FORMAT.format(new Date(aCursor.getLong(aColumnIndex))));
									return true;
								}
								else if(aCursor.getColumnName(aColumnIndex).equals("body")){
									//Get the body
									((TextView) aView).setText(aCursor.getString(aColumnIndex));
									return true;
								}
								
								return false;
							}
						}
				);
				break;
			/*Settings View*/
			case 3:
				
				// Settings use the provider's default order and no binder, so every column is
				// bound as plain text.
				loadTable(
					CarbonSettings.CarbonSettingsColumns.CONTENT_URI, 
					CarbonSettings.CarbonSettingsColumns.PROJECTION_ARRAY, 
					null,
					new int[]{50, 450, 350},
						null
				);
				break;
			default: break;
		}
	}

	/**
	 * Loads the data into the screen from the table of the
	 * corresponding ContentURI.
	 * @param uri
	 * @param projection
	 * @param sortColumn
	 * @param columnsSizes
	 * @param vb
	 */
	private void loadTable(Uri uri,
						   String[] projection,
						   String sortColumn,
						   final int[] columnsSizes,
						   SimpleCursorAdapter.ViewBinder vb)
	{
		// View lookups are cached after the first call.
		if(this.parentView == null){
			parentView = (RelativeLayout) findViewById(R.id.rl_holder);
		}
		
		// On the first call this finds the layout's placeholder header. Later calls find the
		// previous header row, because that row takes over the same id.
		View header = findViewById(R.id.v_table_header);
		
		CustomSimpleCursorAdapter.IRowViewFactory factory = new CustomSimpleCursorAdapter.IRowViewFactory(){

			// Cached so every row from getRowView and the adapter's target ids use the same
			// values.
			private int[] ids;
			
			@Override
			public View getRowView() {
				ColumnsLinearLayout cll = new ColumnsLinearLayout(
						DatabaseDumpActivity.this, 
						columnsSizes,
						getIds()
				);
				return cll;
			}

			@Override
			public int[] getIds() {
				if(this.ids != null) return this.ids;
				this.ids = new int[columnsSizes.length];
				
				
				for(int i=0; i< columnsSizes.length;i++){
					// Each id is the absolute value of the first int from a Random seeded with 0
					// or 1, since Math.round of a value in [0, 1) is 0 or 1, minus the column
					// index.
					this.ids[i] = Math.abs(new Random(Math.round(Math.random())).nextInt()) - i;
				}
				return this.ids;
			}
		};
		
		// The first row the factory builds serves as the header instead of a data row.
		View rowLayout = factory.getRowView();
		
		// Taking the header's id and layout params keeps the row in the header's RelativeLayout
		// position and lets the next call find it and remove it.
		rowLayout.setId(header.getId());
		rowLayout.setLayoutParams(header.getLayoutParams());
		rowLayout.setVisibility(View.VISIBLE);
		rowLayout.setBackgroundColor(Color.LTGRAY);
		
		// Labels each cell with its column name in bold, so projection needs at least as many
		// entries as the width array.
		for(int i=0; i< factory.getIds().length; i++){
			TextView tv = ((TextView)rowLayout.findViewById(factory.getIds()[i]));
			tv.setText(Html.fromHtml("<b>"+projection[i]+"</b>"));
			tv.setTextColor(Color.BLACK);
		}
		
		
		// Removing the old header before adding the new one keeps a single header with that id in
		// the layout.
		parentView.removeView(header);
		parentView.addView(rowLayout);
		
		if(this.list == null){
			this.list = (ListView)findViewById(R.id.lv_table);
		}
		
		// managedQuery ties the cursor's lifecycle to the activity; the sort order is the column
		// name plus " desc", or null for the provider's default.
		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(
			this, 
			factory,
			managedQuery(uri, projection, null, null, (sortColumn != null ? sortColumn + " desc" : null)),
			projection);
		// Without a binder, SimpleCursorAdapter sets each cell's text from the column value.
		if(vb != null) adapter.setViewBinder(vb);
		list.setAdapter(adapter);
	}
}
