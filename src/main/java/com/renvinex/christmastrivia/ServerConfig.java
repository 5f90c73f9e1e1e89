/*
 * Holds static settings shared by the app's server calls: the query-parameter prefixes, the
 * per-character asset names, and one OkHttpClient. The static block builds that client with
 * 4-second connect, read and write timeouts, plus an interceptor that passes each request through
 * redirect. redirect can point every request at a server named by a system property. The getters
 * read player name, icon and id from preferences, each with a default when the preference is
 * absent.
 */
package com.renvinex.christmastrivia;

import android.content.Context;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

final class ServerConfig {
	
	protected static String appVersion = "1.0";	
	protected static OkHttpClient httpClient = null;
	protected static String langParam = "&lang=";
	/**
	 * Evaluates to "&pid=1", which is fixed when the class loads.
	 */
	protected static String pidParam = "&pid=" + 1;
	protected static String mobIdParam = "&mobid=";
	protected static String deviceNameParam = "&dname=";
	protected static String verParam = "&ver=";
	protected static String ivParam = "&iver=";
	protected static String osParam = "&os=";
	protected static String packageParam = "&pac=";
	protected static String pointsParam = "&pts=";
	protected static String timeParam = "&tim=";
	protected static String ratioParam = "&rat=";
	protected static String leadParam = "&lead=";
	protected static String avatarParam = "&avat=";
	protected static String nicknameParam = "&nic=";
	/**
	 * These four arrays are parallel: index 0, 1 and 2 pick the same character in each one.
	 */
	protected static final String [] characterNames = {"santa","deer","penguin"}; 	
	protected static final String [] jumpAnimations = {"santajump","deerjump","penguinjump"}; 	
	protected static final int [] jumpDurations = {1820,1540,1560};
	protected static final String [] buttonNames = {"santa_button","deer_button","penguin_button"}; 

	static {
		// http client with 4 second timeouts
		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		builder.connectTimeout(4L, TimeUnit.SECONDS);
		builder.readTimeout(4L, TimeUnit.SECONDS);
		builder.writeTimeout(4L, TimeUnit.SECONDS);
		// Every call made through httpClient is rewritten by redirect before it goes out.
		builder.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				return chain.proceed(redirect(chain.request()));
			}
		});
		httpClient = builder.build();
	}

	/**
	 * The system property christmastrivia.server (scheme://host:port) sends every request to that
	 * server, paths and queries kept; unset, requests go where their URLs say.
	 */
	protected static Request redirect(Request request) {
		HttpUrl server = HttpUrl.parse(System.getProperty("christmastrivia.server", ""));
		// An unset or unparseable property makes parse return null, so the request goes out
		// unchanged.
		if (server == null) {
			return request;
		}
		HttpUrl url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
		return request.newBuilder().url(url).build();
	}

	protected static String getPlayerName(Context context) {
		String result = "player";
		
		String val = AppUtils.getPref(context,"playername");
		if (val != null) {
			result = AppUtils.stripHtml(val);
		}
		return result;
	}
	
	protected static int getPlayerIcon(Context context) {
		int result = 0;
		
		String val = AppUtils.getPref(context,"playericon");
		if (val != null) {
			// A stored icon that is not an integer throws NumberFormatException to the caller,
			// because nothing here catches it.
			result = Integer.parseInt(val);
		}
		return result;
	}
	
	protected static String getPlayerId(Context context) {
		// The id "999" is returned until a "playerid" preference exists.
		String result = "999";
		
		String val = AppUtils.getPref(context,"playerid");
		if (val != null) {
			result = val;
		}
		return result;
	}

} //end serverconfig
