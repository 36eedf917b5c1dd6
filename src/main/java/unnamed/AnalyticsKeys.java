/*
 * Holds the analytics event and parameter names as string constants.
 */
package unnamed;

public final class AnalyticsKeys {
    public static final String EVENT_ACTION = "action";
    public static final String EVENT_SELECT = "select_content";
    public static final String EVENT_SCREEN_VIEW = "screen_view";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_ITEM_ID = "item_id";
    public static final String PARAM_ITEM_NAME = "item_name";
    public static final String PARAM_CONTENT_TYPE = "content_type";
    public static final String PARAM_SCREEN_NAME = "screen_name";
}
