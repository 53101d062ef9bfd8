package norrolio.common.services.notifications;

import com.norrolio.notifications.IGameNotification;
import com.dalrodex.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norrolio.gameconsole.common.StringUtils;

/**
 * A POJO that represents a single game notification.
 */
public final class GameNotification implements IGameNotification {
	/**
	 * Immutable apart from the cached hash; the list fields are private copies exposed only
	 * through unmodifiable views.
	 */
	private final String mTitle;
	private final String mMsg;
	private final boolean mRemoveOnLaunch;

	private final List<String> mConditions;
	private final List<String> mActions;

	private final List<String> mPackageNames;
	private final String mIcon;
	private final String mUrl;
	private final String mPromotionUrl;
	private final String mId;
	private int mHashCode = 0;

	private final boolean mIngameNotification;

	/**
	 * Constructor.
	 * 
	 * @param title
	 *            The notification's title.
	 * @param msg
	 *            The notification's message.
	 * @param packageNames
	 *            The game package names for which this notification is bound
	 *            to.
	 * @param conditions
	 *            The conditions that determine if the notification should be
	 *            shown.
	 * @param actions
	 *            A list of actions the notification should trigger.
	 * @param promotionUrl
	 *            The url to load in the promotion page.
	 * @param icon
	 *            The icon name.
	 * @param url
	 *            The notification's url.
	 */
	public GameNotification(String title, String msg, 
			                List<String> packageNames, List<String> conditions, 
			                List<String> actions, String promotionUrl, String icon, String url) {
		// Defaults: no id, not removed on launch, not an in-game notification.
		this(title, msg, packageNames, conditions, actions, promotionUrl, icon, url, null, false, false);
	}
	
	/**
     * Constructor.
     * 
     * @param title
     *            The notification's title.
     * @param msg
     *            The notification's message.
     * @param packageNames
     *            The game package names for which this notification is bound
     *            to.
     * @param conditions
     *            The conditions that determine if the notification should be
     *            shown.
     * @param actions
     *            A list of actions the notification should trigger.
     * @param promotionUrl
     *            The url to load in the promotion page.
     * @param icon
     *            The icon name.
     * @param url
     *            The notification's url.
     * @param id
     *            The notification id.
     */
	public GameNotification(String title, String msg, 
            List<String> packageNames, List<String> conditions, 
            List<String> actions, String promotionUrl, String icon,
            String url, String id, boolean removeOnLaunch, boolean ingameNotification) {
		mTitle = title;
		mMsg = msg;
		// The lists are copied, so later changes by the caller do not affect this instance; a null
		// list throws NullPointerException.
		mPackageNames = new ArrayList<String>(packageNames);
		mConditions = new ArrayList<String>(conditions);
		mActions = new ArrayList<String>(actions);
		mPromotionUrl = promotionUrl;
		mIcon = icon;
		mUrl = url;
		mId = id;
		mRemoveOnLaunch = removeOnLaunch;
		mIngameNotification = ingameNotification;
	}

	/**
	 * Compares content only: id, removeOnLaunch and the in-game flag are ignored, so two
	 * notifications differing only in those fields are equal.
	 */
	@Override
	public final boolean equals(Object obj) {
		// Because the check is instanceof, subclasses would also compare equal.
		if (obj == null || (obj instanceof GameNotification) == false) {
			return false;
		}

		GameNotification other = (GameNotification)obj;
		return (StringUtils.nullOrEquals(mIcon, other.mIcon) && 
				StringUtils.nullOrEquals(mUrl, other.mUrl) &&
				StringUtils.nullOrEquals(mTitle, other.mTitle) && 
				StringUtils.nullOrEquals(mMsg, other.mMsg) &&
				StringUtils.nullOrEquals(mPromotionUrl, other.mPromotionUrl) &&
				CollectionUtils.collectionsEqual(mPackageNames, other.mPackageNames) && 
				CollectionUtils.collectionsEqual(mConditions, other.mConditions) && 
				CollectionUtils.collectionsEqual(mActions, other.mActions));
	}

	public final List<String> getActions() {
		return Collections.unmodifiableList(mActions);
	}

	public final List<String> getConditions() {
		return Collections.unmodifiableList(mConditions);
	}

	/**
	 * Returns the same field as getIconName.
	 */
	public final String getIcon() {
		return mIcon;
	}
	
	@Override
    public final String getIconName() {
	    return mIcon;
	}
	
	@Override
	public final String getId() {
		return mId;
	}

	@Override
	public final String getMessage() {
		return mMsg;
	}

	public final List<String> getPackageNames() {
		return Collections.unmodifiableList(mPackageNames);
	}

	public final String getPromotionUrl() {
		return mPromotionUrl;
	}
	
	@Override
	public final boolean getRemoveOnLaunch() {
		return mRemoveOnLaunch;
	}

	@Override
	public final String getTitle() {
		return mTitle;
	}

	@Override
	public final String getUrl() {
		return mUrl;
	}
	
	@Override
	public final int hashCode() {
		if (mHashCode == 0) {
			synchronized (this) {
				if (mHashCode == 0) {
					final StringBuilder sb = new StringBuilder();
					
					for (final String pn : mPackageNames) {
						sb.append(pn);
					}
					
					for (final String cond : mConditions) {
						sb.append(cond);
					}
					
					for (final String act : mActions) {
						sb.append(act);
					}
					
					mHashCode = sb.append(mIcon).toString().hashCode();
				}
			}
		}
		
		return 0;
	}

    public boolean isIngameNotification() {
        return mIngameNotification;
    }
}
