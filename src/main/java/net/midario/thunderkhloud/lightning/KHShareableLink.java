/*
 * Builds a share-tracking URL from a set of link settings. Callers get a KHShareableLinkBuilder
 * from builder(), set any of its nine values, and call build(), which hands them to the
 * package-private constructor. That constructor keeps the default base URL when the builder's is
 * null. The setters can change any value afterwards. toString() assembles the URL: base URL, then
 * the domain, then each optional parameter only when it is non-null.
 */
package net.midario.thunderkhloud.lightning;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Instances are mutable through their setters, so the URL from toString() reflects the values at
 * the moment it is called.
 */
public class KHShareableLink {

    /**
     * Unique app store ID needed for iOS App Store
     */
    private String shareLinkAppStoreID;

    /**
     * The base URL string for tracking
     * We will append query parameters to this
     */
    private String shareLinkBaseURL = "http://links.example/mobileLink";

    /**
     * The domain passed as the domain query parameter
     */
    private String shareLinkDomain;

    /**
     * Unique app store ID needed for Android Google Play
     */
    private String shareLinkPlayStoreID;

    /**
     * The URL scheme for your app
     * Shared links that are intended to launch your app will use this prefix on the URL
     *
     * E.g. If this property is set to "KHX", a link would look like KHX://someURL.com
     */
    private String shareLinkUrlScheme;

    /**
     * The name of the action, so it can be recognized
     * when the URL scheme is used to launch the user's app
     */
    private String actionName;

    /**
     * Appended as the last query parameter, unencoded.
     */
    private String desktopDestination;

    /**
     * The only value that toString() URL-encodes.
     */
    private String mobileLinkTitle;

    /**
     * Package-private and stored by reference, so later changes to the caller's map show up in
     * toString().
     */
    HashMap<String, String> optionalArguments;

    //region Initialization constructor. Use KHShareableLinkBuilder to create an instance

    KHShareableLink(String shareLinkAppStoreID, String shareLinkBaseURL, String shareLinkDomain, String shareLinkPlayStoreID, String shareLinkUrlScheme, String actionName, String desktopDestination, String mobileLinkTitle, HashMap<String, String> optionalArguments) {
        // Every argument may be null; only the base URL gets special handling.
        this.shareLinkAppStoreID = shareLinkAppStoreID;
        // A builder that never sets shareLinkBaseURL keeps the field default.
        if (shareLinkBaseURL != null) this.shareLinkBaseURL = shareLinkBaseURL;
        this.shareLinkDomain = shareLinkDomain;
        this.shareLinkPlayStoreID = shareLinkPlayStoreID;
        this.shareLinkUrlScheme = shareLinkUrlScheme;
        this.actionName = actionName;
        this.desktopDestination = desktopDestination;
        this.mobileLinkTitle = mobileLinkTitle;
        this.optionalArguments = optionalArguments;
    }

    //endregion
    //region Getters/setters

    public String getShareLinkAppStoreID() {
        return shareLinkAppStoreID;
    }

    public void setShareLinkAppStoreID(String shareLinkAppStoreID) {
        this.shareLinkAppStoreID = shareLinkAppStoreID;
    }

    public String getShareLinkBaseURL() {
        return shareLinkBaseURL;
    }

    /**
     * Unlike the constructor, this accepts null, after which toString() starts with "null?domain="
     * because string concatenation renders null as "null".
     */
    public void setShareLinkBaseURL(String shareLinkBaseURL) {
        this.shareLinkBaseURL = shareLinkBaseURL;
    }

    public String getShareLinkDomain() {
        return shareLinkDomain;
    }

    public void setShareLinkDomain(String shareLinkDomain) {
        this.shareLinkDomain = shareLinkDomain;
    }

    public String getShareLinkPlayStoreID() {
        return shareLinkPlayStoreID;
    }

    public void setShareLinkPlayStoreID(String shareLinkPlayStoreID) {
        this.shareLinkPlayStoreID = shareLinkPlayStoreID;
    }

    public String getShareLinkUrlScheme() {
        return shareLinkUrlScheme;
    }

    public void setShareLinkUrlScheme(String shareLinkUrlScheme) {
        this.shareLinkUrlScheme = shareLinkUrlScheme;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getDesktopDestination() {
        return desktopDestination;
    }

    public void setDesktopDestination(String desktopDestination) {
        this.desktopDestination = desktopDestination;
    }

    public String getMobileLinkTitle() {
        return mobileLinkTitle;
    }

    public void setMobileLinkTitle(String mobileLinkTitle) {
        this.mobileLinkTitle = mobileLinkTitle;
    }

    public HashMap<String, String> getOptionalArguments() {
        return optionalArguments;
    }

    public void setOptionalArguments(HashMap<String, String> optionalArguments) {
        this.optionalArguments = optionalArguments;
    }

    //endregion
    //region ToString override

    @Override
    public String toString() {
        String stringURL = shareLinkBaseURL + "?domain=" + shareLinkDomain;

        if (this.shareLinkUrlScheme != null) stringURL += "&urlScheme=" + shareLinkUrlScheme;
        if (this.actionName != null) stringURL += "&action=" + actionName;
        if (this.shareLinkPlayStoreID != null) stringURL += "&playStoreID=" + shareLinkPlayStoreID;
        if (this.shareLinkAppStoreID != null) stringURL += "&appStoreID=" + shareLinkAppStoreID;
        if (this.mobileLinkTitle != null) {
            try {
                // URLEncoder turns spaces into "+" and escapes reserved characters, so "My Title &
                // More" becomes My+Title+%26+More.
                stringURL += "&title=" + URLEncoder.encode(this.mobileLinkTitle, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // The title parameter is then left out and only a log line records it. UTF-8 is
                // always supported in Java, so this branch exists only to satisfy the checked
                // exception.
                Timber.e(e.getMessage());
            }
        }
        if (this.optionalArguments != null) {
            // HashMap iteration order is unspecified, so these parameters may appear in any order.
            // Keys and values are not encoded, and a null value prints as "key=null" through %s.
            for (String key : optionalArguments.keySet()) {
                String val = optionalArguments.get(key);
                stringURL += String.format("&%s=%s", key, val);
            }
        }

        // Kept after the optional arguments so the desktop destination is always the final
        // parameter.
        if (this.desktopDestination != null) stringURL += "&desktopDestination=" + desktopDestination;

        return stringURL;
    }

    //endregion
    //region Builder

    /**
     * Returns a new builder for a KHShareableLink instance
     *
     */
    public static KHShareableLinkBuilder builder() {
        // Each call returns a fresh builder with every field null.
        return new KHShareableLinkBuilder();
    }

    public static class KHShareableLinkBuilder {
        private String shareLinkAppStoreID;
        private String shareLinkBaseURL;
        private String shareLinkDomain;
        private String shareLinkPlayStoreID;
        private String shareLinkUrlScheme;
        private String actionName;
        private String desktopDestination;
        private String mobileLinkTitle;
        private HashMap<String, String> optionalArguments;

        /**
         * Package-private, so builders come from KHShareableLink.builder().
         */
        KHShareableLinkBuilder() {
        }

        public KHShareableLinkBuilder actionName(String actionName) {
            this.actionName = actionName;
            return this;
        }

        public KHShareableLinkBuilder desktopDestination(String desktopDestination) {
            this.desktopDestination = desktopDestination;
            return this;
        }

        public KHShareableLinkBuilder mobileLinkTitle(String mobileLinkTitle) {
            this.mobileLinkTitle = mobileLinkTitle;
            return this;
        }

        public KHShareableLinkBuilder optionalArguments(HashMap<String, String> optionalArguments) {
            this.optionalArguments = optionalArguments;
            return this;
        }

        public KHShareableLinkBuilder shareLinkAppStoreID(String shareLinkAppStoreID) {
            this.shareLinkAppStoreID = shareLinkAppStoreID;
            return this;
        }

        /**
         * Leaving this unset, or setting it to null, makes the built link use the field default in
         * KHShareableLink.
         */
        public KHShareableLinkBuilder shareLinkBaseURL(String shareLinkBaseURL) {
            this.shareLinkBaseURL = shareLinkBaseURL;
            return this;
        }

        public KHShareableLinkBuilder shareLinkDomain(String shareLinkDomain) {
            this.shareLinkDomain = shareLinkDomain;
            return this;
        }

        public KHShareableLinkBuilder shareLinkPlayStoreID(String shareLinkPlayStoreID) {
            this.shareLinkPlayStoreID = shareLinkPlayStoreID;
            return this;
        }

        public KHShareableLinkBuilder shareLinkUrlScheme(String shareLinkUrlScheme) {
            this.shareLinkUrlScheme = shareLinkUrlScheme;
            return this;
        }

        @Override
        public String toString() {
            // Debug description of the builder's settings, not the share URL; use
            // build().toString() for that.
            return "KHShareableLink.KHShareableLinkBuilder(shareLinkAppStoreID=" + this.shareLinkAppStoreID + ", shareLinkBaseURL=" + this.shareLinkBaseURL + ", shareLinkDomain=" + this.shareLinkDomain + ", shareLinkPlayStoreID=" + this.shareLinkPlayStoreID + ", shareLinkUrlScheme=" + this.shareLinkUrlScheme + ", actionName=" + this.actionName + ", desktopDestination=" + this.desktopDestination + ", mobileLinkTitle=" + this.mobileLinkTitle + ", optionalArguments=" + this.optionalArguments + ")";
        }

        /**
         * No validation happens here. Each call creates a new link, but every link built from this
         * builder shares the same optionalArguments map.
         */
        public KHShareableLink build() {
            return new KHShareableLink(shareLinkAppStoreID, shareLinkBaseURL, shareLinkDomain, shareLinkPlayStoreID, shareLinkUrlScheme, actionName, desktopDestination, mobileLinkTitle, optionalArguments);
        }
    }

    //endregion
}
