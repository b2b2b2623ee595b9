/*
 * Wraps the HTTP calls the app makes to its web service, all through one Apache HttpClient held
 * per instance. GET replies come back from getGet as raw XML streams. Simple XML's Persister,
 * fitted with MyMatcher for dates, turns them into FreeWifis or TopListEntries lists. Wifi records
 * go out as a form POST, while tracking events and nickname changes go out as PUTs with query
 * parameters. getURL picks the base path for each request from the service's isTest flag, and
 * caught errors are logged and reported as null or false.
 */
package de.alnelio.freewifi.client;

import android.os.StrictMode;
import android.util.Log;

import de.alnelio.freewifi.FreeWifiService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Client {

	public final static String TEST_URL = "http://192.168.1.33:8080/fw_ws/w/";
	public final static String URL_BASE = "http://freewifi.example:8081/fw_ws/";
	public final static String URL = URL_BASE + "w/";
	public final static String CONNECTION_TEST_URL = URL_BASE + "connection_test.txt";
	public final static String TERMS_URL = URL_BASE + "terms.jsp";
	public final static String WELCOME_TERMS_URL = URL_BASE + "welcome_terms.html";
	/**
	 * Event keys passed as the k parameter of putTrack and putTrackAsync.
	 */
	public final static int TRACK_CONNECT_TO_FREE = 1;
	public final static int TRACK_ADD_FREE_WIFI = 2;
	public final static int TRACK_CONNECT_SUCCESS = 3;
	/**
	 * checkInternetConnection looks for this text in the first read of the test file; a 200 reply
	 * lacking it counts as a failed attempt.
	 */
	public final static String CONNECTION_TEST_ANSWER = "FreeWiFi_TEST_SUCCESSFUL";
	private final static String TAG = "FWClient";
	private final static String TOP_STATS = "stat/top";
	public static final String FIND_FREE_WIFI = "findFreeWifi";
	public static final String FIND_FREE_WIFI_BOX= "findFreeWifiBox";
	public static final String FREE_WIFI= "freeWifi";
	private static final String TRACK = "stat/t";
	private static final String CHANGE_NICK = "stat/changeNick";

	/**
	 * Shared by every request of this instance. A body stream from getGet keeps the connection
	 * busy until it is read through or closed, so callers finish with it before the next request.
	 */
	HttpClient httpclient;
	FreeWifiService service;
	
	public Client(FreeWifiService service) {
		super();
		this.service = service;
		httpclient = new DefaultHttpClient();
	}

	/**
	 * Checked on each call, so a change to service.isTest affects the next request.
	 */
	private String getURL() {
		if(service.isTest){
			return TEST_URL;
		}
		return URL;
	}

	/**
	 * Asks for the top 10 entries. Returns null when there is no service, when the reply status is
	 * not 200, or when reading or parsing throws, since topList then stays null.
	 */
	public List<TopListEntry> getTopList(){
		if(service == null){
			return null;
		}
		List<TopListEntry> topList = null;
		String query = String.format(Locale.US, "?iid=%s&v=%s&limit=%s",service.getIid(),service.version,10);
		String url = getURL() + TOP_STATS + query;
		try {
			InputStream in = getGet(url);
			if(in == null){
				return null;
			}
			Serializer serializer = new Persister(new MyMatcher());
			TopListEntries topListEntries = serializer.read(TopListEntries.class, in);
			topList = topListEntries.topListEntries;
			Log.d(TAG, "Parsed");
		} catch (Exception e) {
			Log.e(TAG, "Can not load topListEntries from " + url, e);
		}
		return topList;
	}
	
	/**
	 * Locale.US keeps the decimal point a dot on any device, and %f writes six decimals, so lat
	 * 52.5 is sent as 52.500000; since, when given, goes as milliseconds from Date.getTime.
	 */
	public List<FreeWifi> getFreeWifi(double lat, double lon, double accuracy, int limit, Date since){
		String query = String.format(Locale.US, "?iid=%s&v=%s&lat=%f&lon=%f&limit=%s&accuracy=%f",service.getIid(),service.version, lat,lon,limit,accuracy);
		if(since != null){
			query += String.format(Locale.US, "&since=%s", since.getTime());
		}
		return findFreeWifiGeneral(FIND_FREE_WIFI + query);
	}
	
	/**
	 * Same as getFreeWifi but for a latitude/longitude box, and without an accuracy parameter.
	 */
	public List<FreeWifi> getFreeWifiBox(double latMin, double latMax, double lonMin, double lonMax, int limit, Date since){
		String query = String.format(Locale.US, "?iid=%s&v=%s&latMin=%f&latMax=%f&lonMin=%f&lonMax=%f&limit=%s",service.getIid(),service.version, latMin,latMax,lonMin,lonMax,limit);
		if(since != null){
			query += String.format(Locale.US, "&since=%s", since.getTime());
		}
		return findFreeWifiGeneral(FIND_FREE_WIFI_BOX + query);
	}
	
	/**
	 * Returns null on a non-200 reply or any exception, but an empty Vector when the reply parsed
	 * and simply held no wifis, so callers can tell a failure from an empty area.
	 */
	private List<FreeWifi> findFreeWifiGeneral(String query){
		List<FreeWifi> freeWifiList = null;
		try {
			InputStream in = getGet(getURL() + query);
			if(in == null){
				return null;
			}
			Serializer serializer = new Persister(new MyMatcher());
			FreeWifis freeWifis = serializer.read(FreeWifis.class, in);
			freeWifiList = freeWifis.freeWifis;
			Log.d(TAG, "Parsed");
			if(freeWifiList == null){
				freeWifiList = new Vector<FreeWifi>();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load list", e);
		}
		return freeWifiList;
	}
	
	public boolean postFreeWifi(FreeWifi freeWifi){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("iid", service.getIid()));
		nameValuePairs.add(new BasicNameValuePair("v", service.version));
		nameValuePairs.add(new BasicNameValuePair("ssid", freeWifi.getSsid()));
		// Sent as lowercase hex with leading zeros dropped: a BSSID parsed from 0a:1b:2c:3d:4e:5f
		// goes out as a1b2c3d4e5f.
		nameValuePairs.add(new BasicNameValuePair("bssid", Long.toHexString(freeWifi.getBssid())));
		nameValuePairs.add(new BasicNameValuePair("passwd", freeWifi.getPasswd()));
		nameValuePairs.add(new BasicNameValuePair("capabilities", freeWifi.getCapabilities()));
		nameValuePairs.add(new BasicNameValuePair("lat", ""+freeWifi.getLat()));
		nameValuePairs.add(new BasicNameValuePair("lon", ""+freeWifi.getLon()));
		nameValuePairs.add(new BasicNameValuePair("status", ""+freeWifi.getStatus()));
		// Only sent when set, in Date.toGMTString's text form.
		if(freeWifi.getUpdated() != null){
			nameValuePairs.add(new BasicNameValuePair("updated", freeWifi.getUpdated().toGMTString()));
		}
		String url = getURL() + FREE_WIFI;
		return doPost(url, nameValuePairs);
	}

	/**
	 * Does nothing while the service reports being offline. Otherwise it posts the event from a
	 * new thread with its own Client and drops the result.
	 */
	public static void putTrackAsync(final FreeWifiService service, final int key, final String value) {
		if(!service.isOnline()){
			return;
		}
		new Thread(){
			public void run() {
				new Client(service).putTrack(key, value);
			};
		}.start();
	}
	
	/**
	 * The value is URL-encoded as UTF-8, and 200 and 204 count as success. The body is consumed
	 * either way to free the connection, and any exception yields false.
	 */
	public boolean putTrack(final int key, final String value) {
		try {
			String query = String.format(Locale.US, "?iid=%s&v=%s&k=%s&va=%s", service.getIid(), service.version, key, URLEncoder.encode(value, "UTF-8"));
			HttpResponse responseBody = getPut(getURL() + TRACK + query);
			int statusCode = responseBody.getStatusLine().getStatusCode();
			boolean ok = ((statusCode == 200) || (statusCode == 204));
			EntityUtils.consume(responseBody.getEntity());
			if(!ok){
				Log.e(TAG, "Wrong status code for put track, server send: " + responseBody.getStatusLine());
			}
			return ok;
		}catch(Exception e){
			Log.e(TAG,"track",e);
			return false;
		}
	}

	/**
	 * Returns true only on 200. On 400 the server's reply text is appended to errorMessage as the
	 * reason, and any other status or an exception appends a try-again note, so errorMessage gets
	 * text only when false is returned.
	 */
	public boolean changeNickname(String newNickname, StringBuffer errorMessage) {
		try {
			String query = String.format(Locale.US, "?iid=%s&v=%s&nickName=%s", service.getIid(), service.version, URLEncoder.encode(newNickname, "UTF-8"));
			HttpResponse response = getPut(getURL() + CHANGE_NICK + query);
			Log.d(TAG,"Got answer");
			if(response.getStatusLine().getStatusCode() == 200){
				EntityUtils.consume(response.getEntity());
				return true;
			}
			if(response.getStatusLine().getStatusCode() == 400){
				try {
					errorMessage.append(EntityUtils.toString(response.getEntity()));
				} catch (Exception e) {
					Log.w(TAG, "can not read server reply", e);
				}
				return false;
			}
			Log.e(TAG, "Wrong status code for put change nickname, server send: " + response.getStatusLine());
			try {
				errorMessage.append("Try again later, server send: " + EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				Log.w(TAG, "can not read server reply", e);
			}
		}catch(Exception e){
			Log.e(TAG,"change Nick",e);
			errorMessage.append("Error " + e.getMessage() + " Try again later.");
		}
		return false;
	}

	/**
	 * The body is consumed before the status is checked so the connection is free for the next
	 * request; only 202 Accepted counts as sent.
	 */
	private boolean doPost(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			if(response.getStatusLine().getStatusCode() == 202){
				return true;
			}
			Log.e(TAG, "Can not do post (" + httpPost.getURI().getPath() + "), server send: " + response.getStatusLine());
		} catch (Exception e) {
			Log.e(TAG, "can not send freeWifi", e);
		}
		return false;
	}

	/**
	 * Makes up to three tries, each reading at most 50 chars once. A non-200 reply gives a null
	 * stream, so building the reader throws, the catch block logs it and the next try starts.
	 */
	public boolean checkInternetConnection() {
		char[] cbuf = new char[50];
		for (int i = 0; i < 3; i++) {
			try {
				InputStream in = getGet(CONNECTION_TEST_URL);
				InputStreamReader reader = new InputStreamReader(in);
				if(reader.read(cbuf) > 0){
					reader.close(); // releases the connection for the next try
					String s = new String(cbuf);
					if(s.contains(CONNECTION_TEST_ANSWER)){
						return true;
					}else{
						Log.w(TAG, "Unexpected answer: " + s);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "2. Internet check failed: " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns the open body stream on 200, which the caller then owns and must read or close. On
	 * any other status the body is consumed and null returned, and transport errors are thrown.
	 */
	private InputStream getGet(String url) throws ClientProtocolException,
			IOException {
		HttpResponse response;
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Accept", "application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpGet.addHeader("Accept-Encoding", "gzip, deflate");
		Log.d(TAG, "Execute get");
		response = httpclient.execute(httpGet);
		Log.d(TAG,"Got answer");
		if(response.getStatusLine().getStatusCode() == 200){
			InputStream content = response.getEntity().getContent();
			return content;
		}
		Log.e(TAG, "Wrong status code for get (" + url + "), server send: " + response.getStatusLine());
		EntityUtils.consume(response.getEntity());
		return null;
	}
	
	
	private HttpResponse getPut(String url) throws ClientProtocolException,
			IOException {
		// Lifts StrictMode's thread checks for the calling thread so the network call is not
		// rejected there; the relaxed policy stays on that thread after returning.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		HttpPut put = new HttpPut(url);
		put.addHeader("Accept", "application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		put.addHeader("Accept-Encoding", "gzip, deflate");
		Log.d(TAG, "Execute put");
		HttpResponse response = httpclient.execute(put);
		return response;
	}

		
	}
