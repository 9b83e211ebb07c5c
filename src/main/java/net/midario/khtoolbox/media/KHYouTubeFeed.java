/*
 * Turns the container's JSON into a list of YouTube videos, taking data.items and wrapping each
 * item's video object. The list is built on the first call to videos and cached after that. Each
 * video pulls its id, player and thumbnail URLs, title, description, view count and duration from
 * its own object, with every part read separately so a missing key only leaves that value unset.
 */
package net.midario.khtoolbox.media;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONArray;
import org.json.JSONObject;

public class KHYouTubeFeed extends KHJSONContainer {
	
	private ArrayList<KHVideoForYouTube> _videos;

	public KHYouTubeFeed(String urlString) throws MalformedURLException {
		super(urlString);
	}
	
	public KHYouTubeFeed(URL url) {
		super(url);
	}

	public ArrayList<KHVideoForYouTube> videos() {
		// Builds the list once; a failure before the list exists leaves it null so the next call
		// tries again, while a failure partway through keeps the items already added and never
		// retries.
		if ( _videos == null &&isObject() ) {
			try {
				JSONArray jpArray = this.jsonObject().getJSONObject("data").getJSONArray("items");
				_videos = new ArrayList<KHVideoForYouTube>(jpArray.length());
				for(int i = 0; i < jpArray.length(); i++) {
					_videos.add(new KHVideoForYouTube(jpArray.getJSONObject(i).getJSONObject("video")));
				}
			} catch (Exception e) {}
		}
		return _videos;
	}
	
	/**
	 * Inner class, so each instance is tied to an enclosing feed.
	 */
	public class KHVideoForYouTube extends KHVideo {
		public static final String ANDROID_YOUTUBE_URL_PREFIX = "http://m.youtube.com/#/watch?feature=youtube_gdata_player&v=";

		/**
		 * Category fields are never read from the JSON; only their setters fill them.
		 */
		private String _urlForCategoryTitle;
		private String _categoryTitleText;
		
		public KHVideoForYouTube(JSONObject jsonObjectForVideo) {
			super(jsonObjectForVideo);
			
			try {
				this.setIdForVideo(jsonObjectForVideo().getString("id"));
			} catch (Exception e) {}

			try {
				// Both player URLs share one try, so a missing or malformed default URL also skips
				// the mobile one.
				JSONObject jsPlayer = this.jsonObjectForVideo().getJSONObject("player");
				this.setUrlForVideo(jsPlayer.getString("default"));
				this.setUrlForVideoMobile(jsPlayer.getString("mobile"));
			} catch (Exception e) {}

			try {
				// The same holds for thumbnails: a failure on hqDefault skips sqDefault.
				JSONObject jsThumbnail = this.jsonObjectForVideo().getJSONObject("thumbnail");
				this.setUrlForThumbnail(jsThumbnail.getString("hqDefault"));
				this.setUrlForThumbnailMobile(jsThumbnail.getString("sqDefault"));
			} catch (Exception e) {}

			try {
				this.setTitle(this.jsonObjectForVideo().getString("title"));
			} catch (Exception e) {}

			try {
				this.setDetails(this.jsonObjectForVideo().getString("description"));
			} catch (Exception e) {}

			try {
				this.setCountForViews(this.jsonObjectForVideo().getInt("viewCount"));
			} catch (Exception e) {}

			try {
				// Set through the setter so the mm:ss text is updated as well.
				this.setDurationInSeconds(this.jsonObjectForVideo().getInt("duration"));
			} catch (Exception e) {}
		}
		
		public void setUrlForCategoryTitle(String urlForCategoryTitle) {
			_urlForCategoryTitle = urlForCategoryTitle;
		}
		
		public String getUrlForCategoryTitle() {
			return _urlForCategoryTitle;
		}
		
		public void setCategoryTitleText(String categoryTitleText) {
			_categoryTitleText = categoryTitleText;
		}
		
		public String getCategoryTitleText() {
			return _categoryTitleText;
		}
	}	

}
