/*
 * An activity that shows the top list in a ListView. It binds to FreeWifiService on create and
 * unbinds on destroy. It starts a TopListAsyncTask once the service connects, and again on each
 * resume while bound. updateView then swaps the loading message for the list. The user's own row,
 * matched by iid, carries an edit icon. Tapping that row opens ChangeNickDialogFragment.
 */
package de.alnelio.freewifi.stats;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.MenuActivity;
import de.alnelio.freewifi.MyServiceConnection;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.TopListAsyncTask;
import de.alnelio.freewifi.client.TopListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsActivity extends MenuActivity {
	private final static String TAG = "FWStatsActivity";
	TextView loadView;
	ListView topListView;
	/**
	 * Public so code outside this class can reach it, and getService reads mService from it, which
	 * is null until binding completes.
	 */
	public MyServiceConnection mConnection;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		final Intent intent = new Intent(this, FreeWifiService.class);
		mConnection = new MyServiceConnection();
		mConnection.setActivity(this);
		// Binding is asynchronous, so on first start onResume runs before the service is
		// connected, and the first load comes from onServiceConnected instead.
		final boolean bound = bindService(intent, mConnection, BIND_AUTO_CREATE);
		if (!bound) {
			throw new RuntimeException("Can not bind to service");
		}
		loadView = (TextView)findViewById(R.id.load_message);
		topListView = (ListView)findViewById(R.id.top_list);
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}
	public void onServiceConnected() {
		Log.d(TAG, "create AsyncTask for on service connected");
		new TopListAsyncTask(this).execute();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume shows the loading message again until updateView swaps the views back.
		topListView.setVisibility(View.GONE);
		loadView.setVisibility(View.VISIBLE);		
		
		if(getService() != null) {
			Log.d(TAG, "create AsyncTask");
			new TopListAsyncTask(this).execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}
	
	@Override
	public FreeWifiService getService() {
		return mConnection.mService;
	}
	
	public void updateView(List<TopListEntry> topList) {
		// A null list means the load failed, so the message is replaced and the list stays hidden.
		if(topList == null) {
			loadView.setText("Could not load top 10. Check your internet connection and try again!");
			return;
		}
		
		List<Map<String,Object>> top10result = new ArrayList<Map<String,Object>>(topList.size());
		// A header row is added as item zero with the same keys, so the same row layout renders
		// the column titles. Its transparent icon keeps it from ever being clickable as an edit
		// row.
		Map<String, Object> header = new HashMap<String, Object>(5); 
		header.put("POS", "Pos");
		header.put("AMOU", "#");
		header.put("DESC", "");
		header.put("IID", "");
		header.put("NICK", "Nickname");
		header.put("ICON", R.drawable.transparent_pixel);
		top10result.add(header);
		for(TopListEntry tl : topList) {
			Map<String, Object> item = new HashMap<String, Object>(5);
			item.put("POS", tl.getPosition());
			item.put("AMOU", tl.getAmount());
			item.put("DESC", tl.getDescription());
			item.put("IID", tl.getIid());
			item.put("NICK", tl.getNickName());
			item.put("ICON", R.drawable.transparent_pixel);
			// Assumes the service is bound, since getService is dereferenced for every entry.
			if(getService().getIid().equals(tl.getIid())) {
				item.put("ICON", R.drawable.ic_menu_edit);
			}
			top10result.add(item);
		}
		// Only these four keys are bound to views, while DESC and IID stay in the map for the
		// dialog.
		String[] lst = {"POS", "AMOU", "NICK", "ICON" };
	    int[] viewIds = {R.id.pos, R.id.wifis, R.id.nickname, R.id.editIcon };
		SimpleAdapter adapter = 
	    	new SimpleAdapter(this, top10result, R.layout.top10_list_item, lst, viewIds);
	    topListView.setAdapter(adapter);
	    topListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) topListView.getItemAtPosition(i);
				// Only the row carrying the edit icon, which is the user's own, opens the dialog;
				// any other tap does nothing.
				if(item.get("ICON").equals(R.drawable.ic_menu_edit)) {
					ChangeNickDialogFragment changeNickDialog = ChangeNickDialogFragment.newInstance(item);
					changeNickDialog.show(getSupportFragmentManager(), "dialog");
				}
			}
	    });		
	    topListView.setVisibility(View.VISIBLE);
	    loadView.setVisibility(View.GONE);
	}
}
