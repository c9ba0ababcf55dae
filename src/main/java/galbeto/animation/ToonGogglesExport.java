/*
 * Publishes an exported video to the Toon Goggles web service over HTTP, in two stages. login
 * authenticates on a background thread and stores the returned token in CredentialRepository,
 * where every later request reads it. publish, once the token is valid, runs createEpisode on
 * another thread. That finds the user's show named after the app or creates one with a bundled
 * image, picks an episode name not yet used in that show, uploads the video and reports success
 * through the main-thread Handler. All HTTP helpers return null on an exception, and callers treat
 * that like a non-200 status.
 */
package galbeto.animation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import galbeto.FlipBoomToshiba.R;

public class ToonGogglesExport {
	// -------------------------------------------------------------------------
	// static members
	// ToonGoggles url is stored in resources strings.
	// Setting a different url there will modify it application-wide
	static private String getURL(){
		// The base URL comes from the ToonGogglesURL string resource, read through
		// AnimationishActivity.sActivity, so that activity must be set before any request. The
		// hard-coded address is used only if the resource is missing, and endpoint names are
		// appended to the result as they are.
		String toonGogglesURL;
		try {
			toonGogglesURL = AnimationishActivity.sActivity.getResources().getString(R.string.ToonGogglesURL);
		} catch (Resources.NotFoundException e) {
			String defaultAdress = "http://www.toongoggles.com";
			Log.i("Toon Googles Export", "Cannot load ToonGoogles URL. Defaulting to " + defaultAdress);
			toonGogglesURL = defaultAdress;
		}
		return toonGogglesURL;
	}

	// -------------------------------------------------------------------------
	// private members
	static private final String kCreateShowForUser = "createshowforuser";
	/**
	 * Endpoint names appended to the base URL, plus the form and JSON field keys sent and read.
	 * The JSON keys must match the server's replies exactly, or parsing ends in the catch blocks.
	 */
	static private final String kUserName = "username";
	static private final String kPassword = "password";
	static private final String kAuthenticate = "authenticate";
	static private final String kAuthKey = "auth_token";
	static private final String kGetShowForUser = "getshowsforuser";
	static private final String kEpisodes = "episodes";
	static private final String kShows = "shows";
	static private final String kShowName = "show_name";
	static private final String kCreatedWith = "created_with";
	static private final String kId = "id";
	static private final String kShowImage = "show_image";
	static private final String kShowImageFileName = "tgShow.jpg";
	static private final String kCreateEpisodeForShow = "createepisodeforshow";
	static private final String kShowId = "showid";
	static private final String kEpisodeName = "episode_name";
	static private final String kEpisodeDesc = "episode_description";
	static private final String kEpisodeVideo = "episode_video";
	static private final String kGetEpisodesByShowForUser = "getepisodesbyshowforuser";

	// -------------------------------------------------------------------------
	// public methods
	static public void login(final String username, final String password, final Runnable callback, final Runnable failedCallback){
		// Everything below runs on the new thread, so callback and failedCallback also run there
		// and not on the UI thread. Any outcome other than a 200 reply carrying a non-empty
		// auth_token stores an empty token and calls failedCallback. A missing response leaves
		// status at -1.
		final Thread loginThread = new Thread() {
			public void run() {
				HttpResponse res = authenticate();

				int status = -1;
				if (res != null)
					status = res.getStatusLine().getStatusCode();

				String auth;
				if (status == 200)
				{
					try
					{
						String result = EntityUtils.toString(res.getEntity());
						JSONObject responseObject = new JSONObject(result);
						auth = responseObject.getString(kAuthKey);
					}
					catch (Exception e)
					{
						Log.i("ToonGoggles", "Error parsing auth response: " + e.getMessage());
						CredentialRepository.setToonGogglesAuth("");
						failedCallback.run();
						return;
					}

					if (auth != null && !auth.isEmpty())
					{
						CredentialRepository.setToonGogglesAuth(auth);
						callback.run();
					}
					else
					{
						CredentialRepository.setToonGogglesAuth("");
						failedCallback.run();
					}
				}
				else
				{
					Log.i("ToonGoggles", "Invalid ToonGoggles authentication");
					CredentialRepository.setToonGogglesAuth("");
					failedCallback.run();
				}
			}
		};
		loginThread.start();
	}

	static public void publish(final File exportPath, final Handler mainThreadHandler) {
		// Without a valid token no thread is started and no status message is sent, so the caller
		// gets no reply at all.
		if (CredentialRepository.toonGogglesAuthIsValid())
		{
			final Thread uploadThread = new Thread() {
				public void run() {
                    boolean success = createEpisode(exportPath);
                    if (!success)
                         Log.i("ToonGoggles", "Cannot create episode.");

					// The handler gets a status message in both cases, carrying the Toon Goggles
					// logo and the success flag.
					mainThreadHandler.sendMessage(AnimationishActivity.createStatusMessage(success, R.drawable.publishtg, ""));
				}
			};
			uploadThread.start();
		}
	}

	// -------------------------------------------------------------------------
	// helper methods (used by public methods)
	protected static boolean createEpisode(File video)
	{
		// Runs three dependent requests in order: find or create the show, list its episodes to
		// choose a free name, then upload. A show id of -1 after creation stops before the upload
		// and returns false.
		boolean success = false;

		//	Get current shows
		HttpResponse showListRes = getShowsForUser();
		int currentShowId = getCurrentShowID(showListRes);
		if (currentShowId == -1)
		{
			//	Did not exist, create show
			currentShowId = createNewShow();
			if (currentShowId == -1)
				return success;
		}

		String currentProjectName = getCurrentProjectName(currentShowId);
		HttpResponse newEpisodeRes = createEpisodeForShow(currentShowId, currentProjectName, video);
		if (newEpisodeRes != null && newEpisodeRes.getStatusLine().getStatusCode() == 200)
			success = true;

		return success;
	}

	/**
	 * Returns the id of the first entry in the reply's "shows" array whose show_name equals the
	 * app_name string exactly. It returns -1 for a null or non-200 response, for no match, or for
	 * any parse error. createNewShow also passes the create-show reply here, so that reply must
	 * list the new show in the same form.
	 */
	protected static int getCurrentShowID(HttpResponse showList)
	{
		int currentShowId = -1;
		if (showList != null && showList.getStatusLine().getStatusCode() == 200)
		{
			try
			{
				String result = EntityUtils.toString(showList.getEntity());
				JSONObject showListResObj = new JSONObject(result);
				String showListStr = showListResObj.getString(kShows);
				JSONArray showArray = new JSONArray(showListStr);
				String appName = AnimationishActivity.sActivity.getResources().getString(R.string.app_name);

				for (int i = 0, n = showArray.length(); i < n; ++i) {
					JSONObject show = showArray.getJSONObject(i);
					boolean isAnimationishShow = show.getString(kShowName).compareTo(appName) == 0;
					if (isAnimationishShow) {
						return show.getInt(kId);
					}
				}
			}
			catch (Exception e)
			{
				Log.i("ToonGoggles", "Error parsing response: " + e.getMessage());
			}
		}
		return currentShowId;
	}

	protected static int createNewShow()
	{
		// getShowImage returns null when writing fails, and that null is passed on unchanged.
		File image = getShowImage();
		HttpResponse newShowRes = createShowForUser(image);

		return getCurrentShowID(newShowRes);
	}

	protected static File getShowImage()
	{
		File image = null;
		FileOutputStream outStream;
		try
		{
			// Decodes the bundled boomgoggle320 resource and rewrites it as a file in app-private
			// storage (mode 0), so it can be sent as a multipart file part. The File returned
			// points to that stored copy.
			outStream = AnimationishActivity.sActivity.getApplicationContext().openFileOutput(kShowImageFileName, 0);
			InputStream imageStream = AnimationishActivity.sActivity.getResources().openRawResource(R.drawable.boomgoggle320);
			Bitmap showImg = BitmapFactory.decodeStream(imageStream);
			showImg.compress(Bitmap.CompressFormat.PNG, 90, outStream);
			outStream.close();
			imageStream.close();
			image = AnimationishActivity.sActivity.getApplicationContext().getFileStreamPath(kShowImageFileName);
		}
		catch (IOException e)
		{
			Log.i("Toon Goggles", "Cannot create image for new show: " + e.getMessage());
		}
		return image;
	}

	/**
	 * Starts from Project.getCurrentProjectName() and returns it unchanged if the episode list
	 * request fails. Otherwise it collects the show's episode names and makes the name unique
	 * among them. A parse error part way through keeps the names read so far.
	 */
	protected static String getCurrentProjectName(int currentShowId)
	{
		String currentProjectName = Project.getCurrentProjectName();
		HttpResponse ep = getEpisodesByShowForUser(currentShowId);
		if (ep != null && ep.getStatusLine().getStatusCode() == 200)
		{
			List<String> episodeNames = new ArrayList<String>();
			try
			{
				String result = EntityUtils.toString(ep.getEntity());
				JSONObject showListResObj = new JSONObject(result);
				String epListStr = showListResObj.getString(kEpisodes);
				JSONArray epArray = new JSONArray(epListStr);
				int n = epArray.length();
				for (int i = 0; i < n; ++i)
				{
					JSONObject currentEp = epArray.getJSONObject(i);
					episodeNames.add(currentEp.getString(kEpisodeName));
				}
			}
			catch  (Exception e)
			{
				Log.i("ToonGoggles", "Error parsing response: " + e.getMessage());
			}

			currentProjectName = findUniqueProjectName(currentProjectName, episodeNames);
		}

		return currentProjectName;
	}

	/**
	 * If the name is already taken, a trailing number is increased until the name is free. For
	 * example, "Clip 3" with "Clip 3" and "Clip 4" taken gives "Clip 5". A name with no trailing
	 * number gets " 2" appended and is checked again. For example, "My Film" splits into "My" and
	 * "Film", parsing "Film" fails, and the call recurses with "My Film 2". One-word names take
	 * the same " 2" path.
	 */
	protected static String findUniqueProjectName(String currentProjectName, List<String> episodeNames)
	{
		String uniqueProjectName = currentProjectName;
		if (episodeNames.contains(currentProjectName))
		{
			String[] pNameSplit = currentProjectName.split(" ");
			try
			{
				if (pNameSplit.length >= 2)
				{
					String stringIncrement = pNameSplit[pNameSplit.length - 1];
					// Removes the last word and the single space before it, leaving the base that
					// each new increment is added to.
					String pNameWithoutIncrement = currentProjectName.substring(0, currentProjectName.length()- stringIncrement.length() - 1);
					int increment = Integer.parseInt(stringIncrement);
					do
					{
						++increment;
						uniqueProjectName = pNameWithoutIncrement + " " + increment;
					}
					while (episodeNames.contains(uniqueProjectName));
				}
				else
					uniqueProjectName = findUniqueProjectName(currentProjectName + " 2", episodeNames);
			}
			catch (NumberFormatException e)
			{
				uniqueProjectName = findUniqueProjectName(currentProjectName + " 2", episodeNames);
			}
		}
		return uniqueProjectName;
	}

	/**
	 * Posts the stored username and password as URL-encoded form fields and returns the raw reply,
	 * which login parses.
	 */
	protected static HttpResponse authenticate()
	{
		HttpResponse res = null;
		//  Create the client and URL for post to authenticate
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost  = new HttpPost(getURL() + kAuthenticate);

		//  Add the username and password to name value pair list
		List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> (2);
		nameValuePairs.add(new BasicNameValuePair(kUserName, CredentialRepository.tgUsername));
		nameValuePairs.add(new BasicNameValuePair(kPassword, CredentialRepository.tgPassword));

		//  Add name value pair list to entity
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			res = httpClient.execute(httpPost);
		}
		catch (Exception e)
		{
			Log.i("HTTP POST", e.getMessage());
		}
		return res;
	}

	/**
	 * Multipart request carrying the token, the app name as both show name and creator, and the
	 * show image file. A fresh client and context are made per call, as in every helper here.
	 */
	protected static HttpResponse createShowForUser(File image)
	{
		//  Create the client, context and URL for the post
		HttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost post = new HttpPost(getURL() + kCreateShowForUser);
		HttpResponse res = null;

		//  Get the app name from the strings resource
		String appName = AnimationishActivity.sActivity.getResources().getString(R.string.app_name);

		//  Add the file, the app name and the auth token
		try
		{
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart(kAuthKey, new StringBody(CredentialRepository.tgAuth));
			entity.addPart(kShowName, new StringBody(appName));
			entity.addPart(kCreatedWith, new StringBody(appName));
			entity.addPart(kShowImage, new FileBody(image));
			post.setEntity(entity);
			res = client.execute(post, httpContext);
		}
		catch (Exception e)
		{
			Log.i("HTTP POST", e.getMessage());
		}
		return res;
	}

	/**
	 * Posts only the auth token and returns the raw reply, which getCurrentShowID parses.
	 */
	protected static HttpResponse getShowsForUser()
	{
		HttpResponse res = null;
		//  Create the client and URL for post to get the user's shows
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost  = new HttpPost(getURL() + kGetShowForUser);

		//  Add the auth token to name value pair list
		List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> (2);
		nameValuePairs.add(new BasicNameValuePair(kAuthKey, CredentialRepository.tgAuth));

		//  Add name value pair list to entity
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			res = httpClient.execute(httpPost);
		}
		catch (Exception e)
		{
			Log.i("HTTP POST", e.getMessage());
		}
		return res;
	}

	/**
	 * Uploads the video file with the token, the show id as a decimal string, the chosen episode
	 * name, and a description. The description is the emailContent string, a space and the app
	 * name.
	 */
	protected static HttpResponse createEpisodeForShow(int showId, String episodeName, File video)
	{
		//  Create the client, context and URL for the post
		HttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost post = new HttpPost(getURL() + kCreateEpisodeForShow);
		HttpResponse res = null;

		//  Add the file, the episode name and the auth token
		try
		{
			String appName = AnimationishActivity.sActivity.getResources().getString(R.string.app_name);
			String description = AnimationishActivity.sActivity.getString(R.string.emailContent) + " " + appName;

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart(kAuthKey, new StringBody(CredentialRepository.tgAuth));
			entity.addPart(kShowId, new StringBody(Integer.toString(showId)));
			entity.addPart(kEpisodeName, new StringBody(episodeName));
			entity.addPart(kEpisodeDesc, new StringBody(description));
			entity.addPart(kEpisodeVideo, new FileBody(video));
			post.setEntity(entity);
			res = client.execute(post, httpContext);
		}
		catch (Exception e)
		{
			Log.i("ToonGoggles", "Cannot create episode: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Unlike the other helpers this is a GET. The token and show id are URL-encoded in UTF-8 into
	 * a query string such as ?auth_token=...&showid=42, which is appended after the endpoint name.
	 */
	protected static HttpResponse getEpisodesByShowForUser(int showId)
	{
		List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> (2);
		nameValuePairs.add(new BasicNameValuePair(kAuthKey, CredentialRepository.tgAuth));
		nameValuePairs.add(new BasicNameValuePair(kShowId, Integer.toString(showId)));

		String paramString = "?";
		paramString += URLEncodedUtils.format(nameValuePairs, "utf-8");

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet  = new HttpGet(getURL() + kGetEpisodesByShowForUser + paramString);
		HttpResponse res = null;
		try
		{
			res = httpClient.execute(httpGet);
		}
		catch (Exception e)
		{
			Log.i("HTTP GET", e.getMessage());
		}

		return res;
	}
}
