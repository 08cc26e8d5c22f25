package hoko.io.hokoconnectkit.model;

import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;

import java.net.URL;
import java.util.List;

/**
 * A content instance is used to fetch campaigns tied to the content. The content can be defined
 * either by setting a URL or directly by setting the content as String.
 */
public final class Content {

    private final String mId;
    private boolean mSet;
    private boolean mIsUrl;
    private String mContent;

    /**
     * Constructor.
     *
     * @param id Content ID
     */
    public Content(@Nullable final String id) {
        // A blank id, such as only spaces, is rejected the same way as null, but the untrimmed id
        // is what gets stored.
        if (id == null || id.trim().length() == 0) {
            throw new RuntimeException("Content ID must be present.");
        }
        mId = id;
        mSet = false;
    }

    /**
     * Sets the content URL.
     *
     * @param url Content URL
     */
    public void setContentUrl(@Nullable final URL url) {
        // Each setter overwrites the previous content and its kind, so the most recent call wins
        // between URL and plain text.
        if (url == null) {
            throw new RuntimeException("URL must be present.");
        }
        // mSet never returns to false once set; there is no way to clear the content.
        mSet = true;
        mIsUrl = true;
        mContent = url.toString();
    }

    /**
     * Sets the content URL.
     *
     * @param url Content URL
     */
    public void setContentUrl(@Nullable final String url) {
        // The string form accepts any non-blank text as a URL, with no check on its format.
        if (url == null || url.trim().length() == 0) {
            throw new RuntimeException("URL must be present.");
        }
        mSet = true;
        mIsUrl = true;
        mContent = url;
    }

    /**
     * Sets the content plain text.
     *
     * @param plainText Content plain text
     */
    public void setContentPlainText(@Nullable final String plainText) {
        if (plainText == null || plainText.trim().length() == 0) {
            throw new RuntimeException("Plain text must be present.");
        }
        mSet = true;
        mIsUrl = false;
        mContent = plainText;
    }

    /**
     * Gets the content ID.
     *
     * @return Content ID
     */
    public String getId() {
        return mId;
    }

    /**
     * Checks if the content has been set.
     *
     * @return true when the URL or the content has been set. False otherwise.
     */
    public boolean isSet() {
        return mSet;
    }

    /**
     * Checks if the content is a URL.
     *
     * @return true when the content is a URL. False otherwise.
     */
    public boolean isURL() {
        return mIsUrl;
    }

    /**
     * Gets the content.
     *
     * @return Content URL or plain text
     */
    public String getContent() {
        return mContent;
    }

    // region Campaign fetching and others

    /**
     * Runs an asynchronous request to the Hoko API to obtain the campaigns tied to the content.
     *
     * @param count           number of campaigns to return
     * @param listener        listener responsible for capturing the callback of the async request
     * @param addImpressions  flag indicating whether to count the impression attribution metric. @see Campaign#impress()
     */
    public void getCampaigns(@Nullable final Integer count,
                             @Nullable final CampaignsRequestListener listener,
                             boolean addImpressions) {
        // Every filter is null, and the boolean argument false selects the deprecated overload,
        // which maps it to TagMatches.ANY.
        getCampaigns(null, null, null, null,
                null, count, listener, addImpressions);
    }

    /**
     * Runs an asynchronous request to the Hoko API to obtain the campaigns tied to the content.
     * Any other filters are optional.
     *
     * @param tags            campaign tags to filter by
     * @param tagsMatchAll    flag to indicate campaigns should match all given tags
     * @param group           group name to filter by
     * @param advertiser      advertiser to filter by
     * @param context         request context
     * @param count           number of campaigns to return
     * @param listener        listener responsible for capturing the callback of the async request
     * @param addImpressions  flag indicating whether to count the impression attribution metric. @see Campaign#impress()
     */
    @Deprecated
    public void getCampaigns(@Nullable final List<String> tags,
                             boolean tagsMatchAll,
                             @Nullable final String group,
                             @Nullable final String advertiser,
                             @Nullable final Context context,
                             @Nullable final Integer count,
                             @Nullable final CampaignsRequestListener listener,
                             boolean addImpressions) {
        // Maps the boolean onto TagMatches: true gives ALL and false gives ANY.
        getCampaigns(tags, tagsMatchAll ? TagMatches.ALL : TagMatches.ANY, group,
                advertiser, context, count, listener, addImpressions);
    }

    /**
     * Runs an asynchronous request to the Hoko API to obtain the campaigns tied to the content.
     * Any other filters are optional.
     *
     * @param tags            campaign tags to filter by
     * @param tagsMatches     flag to indicate campaigns should match all/any given tags
     * @param group           group name to filter by
     * @param advertiser      advertiser to filter by
     * @param context         request context
     * @param count           number of campaigns to return
     * @param listener        listener responsible for capturing the callback of the async request
     * @param addImpressions  flag indicating whether to count the impression attribution metric. @see Campaign#impress()
     */
    public void getCampaigns(@Nullable final List<String> tags,
                             final TagMatches tagsMatches,
                             @Nullable final String group,
                             @Nullable final String advertiser,
                             @Nullable final Context context,
                             @Nullable final Integer count,
                             @Nullable final CampaignsRequestListener listener,
                             boolean addImpressions) {
        // The listener is the only path for results, so calling without one is an error rather
        // than a silent no-op.
        if (listener == null) {
            throw new IllegalArgumentException("listener argument cannot be null");
        }
        // A null count leaves the number unspecified; zero and negative values are rejected before
        // any request is made.
        if (count != null && count <= 0) {
            throw new IllegalArgumentException("count argument cannot be " + count.toString());
        }
        Networking.getContentCampaigns(context, this, tags, tagsMatches, group,
                advertiser, count, listener, addImpressions);
    }

    // endregion

    @Override
    public String toString() {
        return this.getId();
    }
}
