/*
 * Gathers app-wide constants in static fields. These are integer codes for request results,
 * perspectives, ad types, item marks and image layouts. There are string keys for events, bundles,
 * stored fields, JSON and analytics, plus Unicode direction characters and time spans in
 * milliseconds. The nested ViewTypes holds numbers for list item view types. Values are unique
 * only within their own group: 4 is ITEMVIEW_REQ_CODE, BLOCK_AND_READ_LATER and VIDEO at once, so
 * compare a value only against constants of the same group. IS_APP_IN_FOREGROUND is the only field
 * that is not final.
 */
package com.elnovik.utilities;

public class Constants {
    /**
     * The 100 and 101 codes do not clash with the 1, 2 and 4 codes below, so one result handler
     * can tell them all apart.
     */
    public static final int SEND_FEEDBACK_INTENT = 100;
    public static final int SUGGEST_SOURCE_INTENT = 101;
    public static final int ACTIVITY_REQ_CODE = 1;
    public static final int ACTIVITY_RES_CODE = 2;
    public static final int ITEMVIEW_REQ_CODE = 4;
    /**
     * WEEK is seven times DAY (7 × 24 = 168). LATEST is 0, and DISABLED is -1, below every other
     * perspective.
     */
    public static final int PERSPECTIVE_LATEST = 0;
    public static final int PERSPECTIVE_WEEK = 168;
    public static final int PERSPECTIVE_DAY = 24;
    public static final int PERSPECTIVE_DISABLED = -1;
    /**
     * The ad types run from 0 to 3 with no gap.
     */
    public static final int AD_TYPE_NATIVE = 0;
    public static final int AD_TYPE_INTERSTITIAL = 1;
    public static final int AD_TYPE_COMMENTS = 2;
    public static final int AD_TYPE_ITEMVIEW = 3;
    // Messages
    public static final String ERROR = "error";
    /**
     * Events are matched by their string value, so two events with equal strings would be the same
     * event. The mixed upper and lower case in the values is part of each key.
     */
    public static final String EVENT_INTERSTITIAL_LOADER_CHANGE = "EVENT_INTERSTITIAL_LOADER_CHANGE";
    public static final String EVENT_LANGUAGE_CHANGED = "event_language_changed";
    public static final String EVENT_COMMENT_COUND_CHANGED = "event_cmt_cnt";
    public static final String EVENT_FROM_DRAWER = "event_from_drawer";
    public static final String EVENT_ADS_FREE_FETCHED = "EVENT_ADS_FREE_FETCHED";
    public static final String EVENT_BLOCK = "event_block";
    public static final String EVENT_UNBLOCK_SOURCE = "unblock_source";
    public static final String EVENT_BLOCK_SOURCE = "blocked_source";
    public static final String EVENT_BLOCK_TOPIC = "topic_block";
    public static final String EVENT_LIST_MODE_CHANGED = "event_list_mode";
    public static final String EVENT_REMOVE_GROW_ITEM = "event_remove_gi";
    public static final String EVENT_FONT_SIZE_CHANGED = "event_font";
    public static final String EVENT_INFEED_SEEN = "event_infeed_seen";
    public static final String EVENT_READ_ITEM_CHANGED = "EVENT_READ_ITEM_CHANGED";
    public static final String EVENT_TOPICS_CHANGED = "event_topics_changed";
    public static final String EVENT_SOURCES_CHANGED = "event_sources_changed";
    public static final String EVENT_USER_PROFILE_DATA = "EVENT_UP_DATA";
    public static final String EVENT_WON_BADGE = "EVENT_WON_BADGE";
    public static final String EVENT_ADS_FREE_CHANGED = "EVENT_ADSFREE_CHANGED";
    public static final String EVENT_MASSIVE_INVITE_ACTIVE = "massive_invite_active";
    public static final String EVENT_CLEAN_AGAIN_BADGE = "EVENT_CLEAN_AGAIN_BADGE";
    public static final String EVENT_DUSTY_BADGE = "EVENT_DUSTY_BADGE";
    public static final String EVENT_IAB_TRIAL_STARTED = "EVENT_IAB_TRIAL_STARTED";
    public static final String EVENT_IAB_AD_REMOVAL_PURCHASED = "EVENT_AD_REMOVAL_PURCHASED";
    // Keys
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String EXTRA_OPEN_DRAWER = "open_drawer";
    /**
     * Renaming any of these values changes which stored table or field is read. Data already saved
     * under the old name would no longer be found.
     */
    public static final String TABLE_NAME_FILED_UNDER = "filedUnder";
    public static final String TABLE_NAME_ITEMS = "items";
    public static final String TABLE_NAME_CLUSTER = "cluster";
    /**
     * Bundle and extra keys work only if the writer and the reader use the same constant. Every
     * key here has a distinct value, so none overwrites another in one Bundle.
     */
    public static final String BUNDLE_DISPLAY_NAME = "bundle_display_name";
    public static final String BUNDLE_NETWORK_NAME = "bundle_network_name";
    public static final String BUNDLE_IMG_TYPE = "bundle_img_type";
    public static final String BUNDLE_IMG_URL = "bundle_img_url";
    public static final String BUNDLE_PREVIEW_TEXT = "bundle_pre_text";
    public static final String BUNDLE_TIME = "bundle_time";
    public static final String BUNDLE_AD_TYPE = "bundle_ad_type";
    public static final String BUNDLE_COMMENT_ID = "bundle_comment_id";
    public static final String BUNDLE_COMMENT_CLUSTER_ID = "bundle_comment_cluster_id";
    public static final String BUNDLE_COMMENT_ITEM_ID = "bundle_comment_item_id";
    public static final String BUNDLE_USERNAME = "bundle_username";
    public static final String BUNDLE_USER_ENG_TYPE = "bundle_ug_type";
    public static final String BUNDLE_ENGAGEMENTS = "bundle_engagements";
    public static final String BUNDLE_INFEEDS = "bundle_infeeds";
    public static final String BUNDLE_SETTINGS_TAB = "bundle_settings_tab";
    public static final String BUNDLE_USER_PROFILE = "bundle_up";
    public static final String BUNDLE_ITEM_INDEX = "bundle_index";
    public static final String BUNDLE_IS_VIDEO = "bundle_key_is_video";
    public static final String BUNDLE_IN_REPLY_TO = "bundle_in_reply_to_id";
    public static final String BUNDLE_SEARCH_RESULT = "bundle_key_search_result";
    public static final String BUNDLE_CLUSTER_ID = "bundle_cluster_id";
    public static final String BUNDLE_IDS = "bundle_key_id";
    public static final String BUNDLE_FIRST_LOAD = "bundle_first_load";
    public static final String BUNDLE_DONE_LOADING = "bundle_done_loading";
    public static final String BUNDLE_SHOWING_CLUSTER = "bundle_showing_cluster";
    public static final String BUNDLE_SHOWING_WEBVIEW = "bundle_showing_webview";
    public static final String BUNDLE_RELATED_ITEM_ID = "bundle_rel_item_id";
    public static final String BUNDLE_TOTAL_FETCHED = "bundle_total_fetched";
    public static final String BUNDLE_TOTAL_FETCHED_FILTERED = "bundle_total_fetched_filtered";
    public static final String BUNDLE_MAX_RESULTS = "bundle_max_results";
    public static final String WIDGET_DATA_MY_TOPICS = "widget_data_my_topics";
    public static final String WIDGET_DATA_ALL_NEWS = "widget_data_all_news";
    public static final String ITEM_URL = "item_url";
    public static final String BUNDLE_SERVER_KEY = "bundle_server_key";
    public static final String SHARED_IMAGE_NAME = "shared_image.png";
    public static final String FILE_PROVIDER_DIR = "images";
    /**
     * Has one %s placeholder. For example, String.format with "abc" gives "abc.fileprovider".
     */
    public static final String FILE_PROVIDER_NAME_FORMAT = "%s.fileprovider";
    public static final String SELECTED_TOPIC = "selected_topic";
    public static final String SELECTED_PERSPECTIVE = "selected_perspective";
    public static final String LAYOUT_MODE = "layout_mode";
    /**
     * These are separate codes, not bit flags. FAVOURITE | READ_LATER is 0 | 2 = 2, which is
     * READ_LATER, not 3. So a combined mark must be tested with == against its own constant.
     */
    public static final int FAVOURITE = 0;
    public static final int READ_LATER = 2;
    public static final int BLOCK = 1;
    public static final int FAVOURITE_AND_READ_LATER = 3;
    public static final int BLOCK_AND_READ_LATER = 4;
    public static final String TYPE = "type";
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String FROM_WIDGET = "from_widget";
    /**
     * Three separate codes, compared as whole values.
     */
    public static final int GENERAL_KEY_EVENTS_ACTIVATED = 201;
    public static final int FAV_TOPICS_ACTIVATED = 202;
    public static final int BOTH_ACTIVATED = 203;
    /**
     * The layouts go up from NO_IMAGE at 1 to VIDEO at 4, and DEFAULT at -1 sits below all of
     * them.
     */
    public static final int VIDEO = 4;
    public static final int LARGE_IMAGE = 3;
    public static final int SMALL_IMAGE = 2;
    public static final int NO_IMAGE = 1;
    public static final int DEFAULT = -1;
    public static final String FIELD_ITEM_ID = "itemID";
    public static final String FIELD_ITEM_IDs = "itemIDs";
    public static final String FIELD_CLUSTER_PROMINENCE = "prominence";
    public static final String FIELD_CLUSTER_ID = "clusterID";
    public static final String FIELD_CLUSTER_MAX_ITEM = "maxItemsCount";
    public static final String FIELD_ITEM_TITLE = "title";
    public static final String FIELD_ITEM_PREVIEW_TEXT = "previewText";
    public static final String FIELD_ITEM_IMAGE_URL = "imageURL";
    public static final String FIELD_ITEM_ASSOCIATED_SOURCE = "associatedSource";
    public static final String FIELD_ITEM_PUBLICATION_DATE = "publicationDate";
    public static final String FIELD_ITEM_POSITION = "position";
    public static final String FIELD_ITEM_URI = "uri";
    public static final String FIELD_ITEM_HAS_READ = "hasRead";
    public static final String FIELD_FILED_UNDER_NAME = "_1";
    public static final String FIELD_FILED_UNDER_VALUE = "_2";

    /**
     * Keys read from JSON responses. A lookup uses the exact, case-sensitive text.
     */
    public static final String JSON_KEY_CLUSTERS = "clusters";
    public static final String JSON_KEY_RELATED_ITEMS = "relatedItems";
    public static final String JSON_KEY_MORE_IMAGES = "moreImageNames";
    public static final String JSON_KEY_THUMBNAIL_URL = "thumbnailUrl";
    /**
     * Two navigation positions, 2 and 3.
     */
    public static final int NAV_ITEM_NOTIFICATIONS = 2;
    public static final int NAV_ITEM_MY_TOPICS = 3;
    public static final String SESSION_ID = "session_id";
    public static final String INSTALLS_LEFT = "installs_left";
    public static final String INSTALLS_OBTAINED = "installs_obtained";
    public static final String GROW_ITEM_TYPE = "grow_item_type";
    public static final String MAIL_TO = "mailto:support@appsite.example";
    public static final String ABOUT_US_URL = "http://www.appsite.example";

    /**
     * Unicode bidirectional control characters: RLM U+200F and LRM U+200E are zero-width direction
     * marks, RLE U+202B and LRE U+202A open an embedding, and PDF U+202C closes the most recent
     * one.
     */
    public static final char RLM = 0x200F;
    public static final char LRM = 0x200E;
    public static final char RLE = 0x202B;
    public static final char PDF = 0x202C;
    public static final char LRE = 0x202A;
    /**
     * Single-character strings, ready for concatenation. Only LRM, RLM and PDF have a string form
     * here.
     */
    public static final String LRM_STRING = Character.toString(LRM);
    public static final String RLM_STRING = Character.toString(RLM);
    public static final String PDF_STRING = Character.toString(PDF);

    // Analytics
    public static final String FLURRY_TYPE = "Type";
    public static final String FLURRY_PLACEMENT = "Placement";
    public static final String FLURRY_PLACEMENT_ID = "placement id";
    public static final String FLURRY_NETWORK_NAME = "Ad network name";
    public static final String FLURRY_POS = "Position";
    public static final String FLURRY_FILLED = "Filled";
    public static final String FLURRY_AD_SERVER = "Server";
    public static final String FLURRY_AD_IMP = "Ad impression";
    public static final String FLURRY_DFP_REQ = "Ad request";
    public static final String FLURRY_WIDGET_ENABLED = "Widget is enabled";
    public static final String FLURRY_WIDGET_APP_LAUNCH = "Launched from widget";
    public static final String FLURRY_SOURCE_UNBLOCKED = "Source unblocked";
    public static final String FLURRY_SOURCE_BLOCKED = "Source blocked";

    public static final String GIVEN_DAYS = "given_days";
    public static final String SELECT_NAV_ITEM = "select_nav";
    public static final String FONT_INCREASE = "font_increase";
    /**
     * This refers to MINUTE_MILLIS before its declaration. That works because MINUTE_MILLIS is a
     * compile-time constant and is inlined: 180 × 60,000 = 10,800,000 ms, or three hours. If
     * MINUTE_MILLIS stopped being a constant expression, this would read it while it is still 0
     * and yield 0.
     */
    public static final long SESSION_TIME = Constants.MINUTE_MILLIS * 180;
    /**
     * SECOND_MILLIS is a long, so each product below is computed in long. For example, DAY_MILLIS
     * = 24 × 3,600,000 = 86,400,000.
     */
    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * Public, static and writable by any class. It starts false until some code sets it.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;

    /**
     * Ad view types are in the 100s and the others in the 200s. Each collapsed type is its base
     * plus one, for example FACEBOOK 102 and FACEBOOK_COLLAPSED 103. ADMOB at 108 has no collapsed
     * partner, so even and odd numbers do not mark which is which.
     */
    public static class ViewTypes {

        public static final int NATIVE_AD = 100;
        public static final int NATIVE_AD_COLLAPSED = 101;
        public static final int FACEBOOK = 102;
        public static final int FACEBOOK_COLLAPSED = 103;
        public static final int SHARETHROUGH = 104;
        public static final int SHARETHROUGH_COLLAPSED = 105;
        public static final int FLURRY = 106;
        public static final int FLURRY_COLLAPSED = 107;
        public static final int ADMOB = 108;
        public static final int MOPUB = 109;
        public static final int MOPUB_COLLAPSED = 110;
        public static final int INNERACTIVE = 111;
        public static final int INNERACTIVE_COLLAPSED = 112;
        public static final int DFP_APP_INSTALL = 113;
        public static final int DFP_APP_INSTALL_COLLAPSED = 114;
        public static final int DFP_CONTENT_AD = 115;
        public static final int DFP_CONTENT_AD_COLLAPSED = 116;

        public static final int RATE_US = 200;
        public static final int RATE_US_COLLAPSED = 201;
        public static final int IN_FEED_GENERAL = 202;
        public static final int IN_FEED_GENERAL_READING_STREAK = 203;
        public static final int MASSIVE_INVITE_PROMOTER = 204;
        public static final int MASSIVE_INVITE_PROGRESS = 205;
        public static final int GPLUS = 206;
        public static final int GPLUS_COLLAPSED = 207;

    }

}
