/*
 * Abstract base for a video: id, title, details, desktop and mobile video and thumbnail URLs, view
 * count, duration, and optionally the JSON it came from. One constructor stores only the JSON and
 * leaves the other fields for a subclass to fill through setters, while the other two take the
 * values directly. Every change to the duration, through a constructor or the setter, recomputes a
 * cached mm:ss string. Getters for count and duration turn null into zero so callers can compare
 * without null checks.
 */
package net.midario.khtoolbox.media;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public abstract class KHVideo {
	/**
	 * Updated through setDurationInSeconds; the field-taking constructors also update it
	 * after assigning the duration field directly.
	 */
	private String _durationToString = "00:00";

	private String _idForVideo;
	
	private String _title;
	private String _details;

	private URL _urlForVideo;
	private URL _urlForThumbnail;
	private URL _urlForVideoMobile;
	private URL _urlForThumbnailMobile;
	
	private Integer _countForViews;
	private Integer _durationInSeconds;
	
	/**
	 * Raw source object, stored as given and never parsed by this class.
	 */
	private JSONObject _jsonObjectForVideo;
	
	/**
	 * Sets only the JSON, so every other field stays null and the duration string stays 00:00
	 * until a subclass calls the setters.
	 */
	public KHVideo(JSONObject jsonObjectForVideo) {
		_jsonObjectForVideo = jsonObjectForVideo;
	}
	
	public KHVideo(
			String urlForVideo,
			String urlForVideoMobile,
			String urlForThumbnail,
			String urlForThumbnailMobile,
			String title,
			String details,
			Integer countForViews,
			Integer durationInSeconds) {
		// Each URL is parsed on its own; a string that fails to parse leaves only that URL null,
		// and the remaining fields are still set.
		try {
			setUrlForVideo(urlForVideo);
		} catch (Exception e) {}
		try {
			setUrlForThumbnail(urlForThumbnail);
		} catch (Exception e) {}
		try {
			setUrlForVideoMobile(urlForVideoMobile);
		} catch (Exception e) {}
		try {
			setUrlForThumbnailMobile(urlForThumbnailMobile);
		} catch (Exception e) {}
		_title = title;
		_details = details;
		_countForViews = countForViews;
		// Direct assignment, then durationToString is updated here.
		_durationInSeconds = durationInSeconds;
		updateDurationToString();
	}

	/**
	 * Takes URLs already built, and unlike the string variant also sets the id.
	 */
	public KHVideo(
			String idForVideo,
			URL urlForVideo,
			URL urlForVideoMobile,
			URL urlForThumbnail,
			URL urlForThumbnailMobile,
			String title,
			String details,
			Integer countForViews,
			Integer durationInSeconds) {
		_idForVideo              = idForVideo;
		_urlForVideo             = urlForVideo;
		_urlForThumbnail         = urlForThumbnail;
		_urlForVideoMobile       = urlForVideoMobile;
		_urlForThumbnailMobile   = urlForThumbnailMobile;
		_title                   = title;
		_details                 = details;
		_countForViews           = countForViews;
		// Direct assignment, then durationToString is updated here too.
		_durationInSeconds       = durationInSeconds;
		updateDurationToString();
	}
	
	@Override
	public String toString() {
		// Falls back to the word Video when the title is null or empty.
		return hasTitle() ? this.title() : "Video";
	}
	
	public boolean hasTitle() {
		return this.title() != null && this.title().length() > 0;
	}
	
	public boolean hasDetails() {
		return this.details() != null && this.details().length() > 0;
	}
	
	public boolean hasUrlForVideo() {
		return this.urlForVideo() != null;
	}
	
	public boolean hasUrlForThumbnail() {
		return this.urlForThumbnail() != null;
	}
	
	public String idForVideo() {
		return _idForVideo;
	}
	
	public void setIdForVideo(String idForVideo) {
		_idForVideo = idForVideo;
	}
	public String title() {
		return _title;
	}
	
	public void setTitle(String title) {
		_title = title;
	}
		
	public String details() {
		return _details;
	}
	
	public void setDetails(String details) {
		_details = details;
	}

	public URL urlForVideo() {
		return _urlForVideo;
	}
	
	public void setUrlForVideo(URL urlForVideo) {
		_urlForVideo = urlForVideo;
	}

	public void setUrlForVideo(String urlForVideo) throws MalformedURLException {
		_urlForVideo = new URL(urlForVideo);
	}

	public URL urlForThumbnail() {
		return _urlForThumbnail;
	}
	
	public void setUrlForThumbnail(URL urlForThumbnail) {
		_urlForThumbnail = urlForThumbnail;
	}
	
	public void setUrlForThumbnail(String urlForThumbnail) throws MalformedURLException {
		_urlForThumbnail = new URL(urlForThumbnail);
	}
	
	public URL urlForVideoMobile() {
		return _urlForVideoMobile;
	}
	
	public void setUrlForVideoMobile(URL urlForVideoMobile) {
		_urlForVideoMobile = urlForVideoMobile;
	}
	
	public void setUrlForVideoMobile(String urlForVideoMobile) throws MalformedURLException {
		_urlForVideoMobile = new URL(urlForVideoMobile);
	}
	
	public URL urlForThumbnailMobile() {
		return _urlForThumbnailMobile;
	}
	
	public void setUrlForThumbnailMobile(URL urlForThumbnailMobile) {
		_urlForThumbnailMobile = urlForThumbnailMobile;
	}
	
	public void setUrlForThumbnailMobile(String urlForThumbnailMobile) throws MalformedURLException {
		_urlForThumbnailMobile = new URL(urlForThumbnailMobile);
	}
	
	public Integer countForViews() {
		// A null count reads as 0 and is boxed again as an Integer.
		return _countForViews == null ? 0 : _countForViews.intValue();
	}
	
	public void setCountForViews(Integer countForViews) {
		_countForViews = countForViews;
	}
	
	/**
	 * A null duration reads as 0, which updateDurationToString relies on to pick 00:00.
	 */
	public Integer durationInSeconds() {
		return _durationInSeconds == null ? 0 : _durationInSeconds.intValue();
	}
	
	/**
	 * Goes through updateDurationToString so the cached text always matches the new value.
	 */
	public void setDurationInSeconds(Integer durationInSeconds) {
		_durationInSeconds = durationInSeconds;
		updateDurationToString();
	}
	
	private void updateDurationToString() {		
		// Zero, negative or null durations all give 00:00.
		if (this.durationInSeconds() > 0) {
			int minutes = 0;
			int seconds = this.durationInSeconds();
			if (this.durationInSeconds() >= 60) {
				// Whole minutes by rounding down: 125 gives 2 minutes and 5 seconds, shown as
				// 02:05. Minutes are not wrapped into hours, so 3725 shows as 62:05.
				minutes = new BigDecimal(this.durationInSeconds()).divide(new BigDecimal(60), BigDecimal.ROUND_DOWN).intValue();
				seconds = this.durationInSeconds() - (minutes * 60);
			} 
			// Each part is padded to two digits with a leading zero; minutes of 100 or more simply
			// show three digits.
			_durationToString = ""
				+ (minutes < 10 ? "0" : "")
				+ minutes
				+ ":"
				+ (seconds < 10 ? "0" : "")
				+ seconds;
		} else {
			_durationToString = "00:00";
		}
	}
	
	/**
	 * Returns the text computed at the last duration change rather than formatting again.
	 */
	public String durationToString() {
		return _durationToString;
	}
	
	public JSONObject jsonObjectForVideo() {
		return _jsonObjectForVideo;
	}
	
	/**
	 * Replacing the JSON does not re-read any field from it.
	 */
	public void setJsonObjectForVideo(JSONObject jsonObjectForVideo) {
		_jsonObjectForVideo = jsonObjectForVideo;
	}

	public boolean hasJsonObjectForVideo() {
		return this.jsonObjectForVideo() != null;
	}
}
