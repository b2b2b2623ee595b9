/*
 * Fetches the top list through Client.getTopList in the background and hands it, possibly null, to
 * StatsActivity.updateView on the UI thread; the Integer result is always 1.
 */
package de.alnelio.freewifi.client;

import android.os.AsyncTask;

import de.alnelio.freewifi.stats.StatsActivity;

import java.util.List;

public class TopListAsyncTask extends AsyncTask<String, Void, Integer> {
	
	private static final String TAG = "FWTopListTask";
	private StatsActivity activity;
	private List<TopListEntry> topList;

	public TopListAsyncTask(StatsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		Client client = new Client(activity.getService());
		topList = client.getTopList();
		return 1;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		activity.updateView(topList);
	}

}
