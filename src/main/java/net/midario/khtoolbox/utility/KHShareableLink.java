package net.midario.khtoolbox.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The KHShareableLink class builds a link to be shared
 * on social media sites, email, and other digital
 * formats.  The KHShareableLink class adheres to ease of use
 * and mobility.  The class provides the user with application
 * universal format that also will run the application if it is
 * on the smartphone and forward the user to the appropriate
 * app store to download.
 * <p>
 * The class provides a builder interface to create
 * everything that is share-able.
 * <code>
 *   KHShareableLink shareLink =
 *      KHShareableLink.builder()
 *                     .shareLinkBaseURL("links.example/sl/index.htm")
 *                     .shareLinkDomain("com.example.demo")
 *                     .shareLinkPlayStoreID("com.example.demo.android")
 *                     .shareLinkAppStoreID("com.example.demo.ios")
 *                     .actionName("edit")
 *                     .desktopDestination("http://www.site.example")
 *                     .shareLinkUrlScheme("demoapp")
 *                     .optionalArguments(options)
 *                     .build();
 * </code>
 *             
 * the object will hold and convert to shareable link through
 * the <tt>toString()</tt> method. 
 */

public class KHShareableLink {
  /**
   * The fields have no validation; any of them may be null, and toString skips the null optional
   * ones.
   */
  private String shareLinkAppStoreID;    /**< App Store ID */
  private String shareLinkBaseURL;       /**< URL of the package index */
  private String shareLinkDomain;        /**< Domain of the app; also name of info.plist */
  private String shareLinkPlayStoreID;   /**< Google Play Store ID */
  private String shareLinkUrlScheme;     /**< Url Scheme to access application */
  private String actionName;             /**< Action name if linking back to current state */
  private String desktopDestination;     /**< A URL link to send deskop reciepients to */
  /**
   * This field is package-visible rather than private, and holds the map passed in by the caller,
   * not a copy.
   */
  HashMap<String,String> optionalArguments; /**< A collection of Key Arguments that may go into the URL in &Key=Value form*/

  /**
   * This constructor is package-private; callers outside the package go through builder().
   */
  KHShareableLink(String shareLinkAppStoreID, String shareLinkBaseURL, String shareLinkDomain, 
                  String shareLinkPlayStoreID, String shareLinkUrlScheme, String actionName,
                  String desktopDestination, HashMap<String,String> optionalArguments) {
    this.shareLinkAppStoreID        = shareLinkAppStoreID;
    this.shareLinkBaseURL           = shareLinkBaseURL;
    this.shareLinkDomain            = shareLinkDomain;
    this.shareLinkPlayStoreID       = shareLinkPlayStoreID;
    this.shareLinkUrlScheme         = shareLinkUrlScheme;
    this.actionName                 = actionName;
    this.desktopDestination         = desktopDestination;
    this.optionalArguments          = optionalArguments;
  }
  
  /** @return The App Store ID */
  public String getShareLinkAppStoreID() {
    return shareLinkAppStoreID;
  }
  
  /** Sets the <tt>ShareLinkAppStoreID</tt> property to the {@code String} provided */
  public void setShareLinkAppStoreID(String shareLinkAppStoreID) {
    this.shareLinkAppStoreID = shareLinkAppStoreID;
  }
  
  /** @return The URL of the package index */
  public String getShareLinkBaseURL() {
    return shareLinkBaseURL;
  }
  
  /** Sets the <tt>ShareLinkBaseURL</tt> property to the {@code String} provided */
  public void setShareLinkBaseURL(String shareLinkBaseURL) {
    this.shareLinkBaseURL = shareLinkBaseURL;
  }
  
  /** @return The domain of the app; also name of info.plist */
  public String getShareLinkDomain() {
    return shareLinkDomain;
  }
  
  /** Sets the <tt>ShareLinkDomain</tt> property to the {@code String} provided */
  public void setShareLinkDomain(String shareLinkDomain) {
    this.shareLinkDomain = shareLinkDomain;
  }
  
  /** @return The Google Play Store ID */
  public String getShareLinkPlayStoreID() {
    return shareLinkPlayStoreID;
  }
  
  /** Sets the <tt>ShareLinkPlayStoreID</tt> property to the {@code String} provided */
  public void setShareLinkPlayStoreID(String shareLinkPlayStoreID) {
    this.shareLinkPlayStoreID = shareLinkPlayStoreID;
  }
  
  /** @return The Url Scheme to access application */
  public String getShareLinkUrlScheme() {
    return shareLinkUrlScheme;
  }
  
  /** Sets the <tt>ShareLinkUrlScheme</tt> property to the {@code String} provided */
  public void setShareLinkUrlScheme(String shareLinkUrlScheme) {
    this.shareLinkUrlScheme = shareLinkUrlScheme;
  }
  
  /** @return The action name if linking back to current state */
  public String getActionName() {
    return actionName;
  }
  
  /** Sets the <tt>ActionName</tt> property to the {@code String} provided */
  public void setActionName(String actionName) {
    this.actionName = actionName;
  }
  
  /** @return The URL link to send desktop reciepients to */
  public String getDesktopDestination() {
    return desktopDestination;
  }
  
  /** Sets the <tt>DesktopDestination</tt> property to the {@code String} provided */
  public void setDesktopDestination(String desktopDestination) {
    this.desktopDestination = desktopDestination;
  }
  
  /** @return The optional argument collection as a {@code HashMap<String,String>} */
  public HashMap<String, String> getOptionalArguments() {
    // Returns the stored map itself, so changes made to it appear in later toString output.
    return optionalArguments;
  }
  
  /** Sets the <tt>OptionalArguments</tt> property to the {@code HashMap<String,String>} provided */
  public void setOptionalArguments(HashMap<String, String> optionalArguments) {
    this.optionalArguments = optionalArguments;
  }
  
  /**
   * @return the assembled url using the class URL and the
   *                optional arguments and parameters provided.
   * <p>
   * The <tt>toString()</tt> method string constructs a url
   * using each string declared in the class.  No need for
   * the user to construct it by hand.
   */
  @Override
  public String toString() {
    // The base URL and domain are always appended, even when null, in which case the word "null"
    // appears in the link. The base URL is expected to carry no query string of its own, because
    // "?domain=" is appended directly.
    String urlBuffer = this.shareLinkBaseURL;
    // Only the desktop destination and the optional arguments are URL-encoded. Other values
    // containing &, = or spaces will change how the query is parsed.
    urlBuffer += "?domain=" + this.shareLinkDomain;
    // Each optional part is appended only when it is non-null; an empty string still adds the key
    // with an empty value.
    if (this.shareLinkUrlScheme != null) {
      urlBuffer+="&urlScheme="+this.shareLinkUrlScheme;
    }
    if (this.actionName != null) {
      urlBuffer += "&action=" + this.actionName;
    }
    if (this.shareLinkPlayStoreID != null) {
      urlBuffer += "&playStoreID="+this.shareLinkPlayStoreID;
    }
    if (this.shareLinkAppStoreID != null) {
      urlBuffer += "&appStoreID="+this.shareLinkAppStoreID;
    }
    if (this.desktopDestination != null) {
      urlBuffer += "&desktopDestination="+encodeQueryPart(this.desktopDestination);
    }
    if (optionalArguments != null) {
      // Optional arguments come after the fixed keys, in HashMap iteration order, which is not
      // guaranteed to be stable. A key that repeats a fixed name such as "domain" appears twice in
      // the query.
      for (String key : optionalArguments.keySet()) {
        urlBuffer += String.format("&%s=%s",encodeQueryPart(key),encodeQueryPart(optionalArguments.get(key)));
      }
    }
    return urlBuffer;
  }
  
  /** Encodes a query key or value as UTF-8; a null stays null. */
  private static String encodeQueryPart(String value) {
    if (value == null) {
      return null;
    }
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Each call returns a new builder with every field null.
   */
  public static KHShareableLinkBuilder builder() {
		return new KHShareableLinkBuilder();
	}
	
	/**
	 * A builder that collects the link fields and creates a KHShareableLink. Any field that is not
	 * set is passed to the link as null.
	 */
	public static class KHShareableLinkBuilder {
		  private String shareLinkAppStoreID;    /**< App Store ID */
		  private String shareLinkBaseURL;       /**< URL of the package index */
		  private String shareLinkDomain;        /**< Domain of the app; also name of info.plist */
		  private String shareLinkPlayStoreID;   /**< Google Play Store ID */
		  private String shareLinkUrlScheme;     /**< Url Scheme to access application */
		  private String actionName;             /**< Action name if linking back to current state */
		  private String desktopDestination;     /**< A URL link to send deskop reciepients to */
		  private HashMap<String,String> optionalArguments; /**< A collection of Key Arguments that may go into the URL in &Key=Value form*/
		
		    KHShareableLinkBuilder() {
		    }
		
		    /** 
		     * Sets the action name of the intended recipient
		     * @param actionName A String that the receiving party's app can interpret and use
		     * @return the {@code KHShareableLinkBuilder} to continue building the chain			
		     */
		    public KHShareableLinkBuilder actionName(String actionName) {
		    	this.actionName = actionName;
		    	return this;
			}
		    /** 
		     * Sets a desktop destination that websites can either necessarily
		     * forward you to or ignore altogether.
		     * @param desktopDestination a URL-parseable string
		     * @return the {@code KHShareableLinkBuilder} to continue building the chain
		     */
		    public KHShareableLinkBuilder desktopDestination(String desktopDestination) {
		    	this.desktopDestination = desktopDestination;
		    	return this;
		    }
		    
		    /**
		     * The map is stored by reference and handed on to the built link. Changing it after
		     * build() changes that link's output.
		     */
		    public KHShareableLinkBuilder optionalArguments(HashMap<String, String> optionalArguments) {
		    	this.optionalArguments = optionalArguments;
		    	return this;
		    }
		
		    /** 
		     * Links the link to the application store for Apple devices
		     * this is the appstore ID found under the "More by" header
		     * @return the {@code KHShareableLinkBuilder} to continue building the chain
		     */
			public KHShareableLinkBuilder shareLinkAppStoreID(String shareLinkAppStoreID) {
		    	this.shareLinkAppStoreID = shareLinkAppStoreID;
		    	return this;
			}
			/** 
			 * Sets the URL pointing to the static landing page.  There needs to be a
			 * a root landing page because it helps if there is a desktop version of the page.
			 * This could also be set to server standard content that serves as a doorway to the
			 * appropriate app store to fetch the most recent version of the app.
			 * @param shareLinkBaseURL serves as the home page for the domain
			 * indicated in the <tt>shareLinkDomain</tt>
			 * @return the {@code KHShareableLinkBuilder} to continue building the chain
			 */
			public KHShareableLinkBuilder shareLinkBaseURL(String shareLinkBaseURL) {
				this.shareLinkBaseURL = shareLinkBaseURL;
				return this;
			}
			/** 
			 * Sets the domain of the URL, which can be used to determine the correct application
			 * now and through the future.  The application need not reside in the same domain as the
			 * keyword, but it is recommended.
			 * @param shareLinkDomain the specific keyword of the application
			 * @return the {@code KHShareableLinkBuilder} to continue building the chain
			 */
			public KHShareableLinkBuilder shareLinkDomain(String shareLinkDomain) {
				this.shareLinkDomain = shareLinkDomain;
				return this;
			}
			/** 
			 * Links the link to the application store for Android devices
			 * this is the appstore ID found under the "More by" header
			 * @return the {@code KHShareableLinkBuilder} to continue building the chain
			 */
			public KHShareableLinkBuilder shareLinkPlayStoreID(String shareLinkPlayStoreID) {
				this.shareLinkPlayStoreID = shareLinkPlayStoreID;
				return this;
			}
			/** 
			 * The scheme will be used within the destination application to set
			 * certain states.  This could be a specific URL argument it looks for
			 * or the way that the application opens.  The recommended name of the
			 * scheme is <tt>domain</tt>link.  For example, <tt>MyApp</tt>:
			 * <tt>myapplink</tt>.
			 * @param shareLinkUrlScheme A string that is set debug off for the application being linked to
			 * @return the {@code KHShareableLinkBuilder} to continue building the chain
			 */
			public KHShareableLinkBuilder shareLinkUrlScheme(String shareLinkUrlScheme) {
				this.shareLinkUrlScheme = shareLinkUrlScheme;
				return this;
			}
			/**
			 * This is a debugging description of the builder's fields, not the shareable URL. Call
			 * build().toString() to get the link.
			 */
			public String toString() {
				return "KHShareableLink.KHShareableLinkBuilder(shareLinkAppStoreID=" + this.shareLinkAppStoreID + ", shareLinkBaseURL=" + this.shareLinkBaseURL + ", shareLinkDomain=" + this.shareLinkDomain + ", shareLinkPlayStoreID=" + this.shareLinkPlayStoreID + ", shareLinkUrlScheme=" + this.shareLinkUrlScheme + ", actionName=" + this.actionName + ", desktopDestination=" + this.desktopDestination + ", optionalArguments=" + this.optionalArguments + ")";
			}
			
		    /**
		     * build() does no validation, and the builder can be reused. Each call creates a new
		     * link from the current field values, and all such links share the same
		     * optionalArguments map.
		     */
		    public KHShareableLink build() {
		    	return new KHShareableLink(shareLinkAppStoreID, shareLinkBaseURL, shareLinkDomain, shareLinkPlayStoreID, shareLinkUrlScheme, actionName, desktopDestination, optionalArguments);
		    }
		    
		  }
}
