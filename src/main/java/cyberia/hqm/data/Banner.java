package cyberia.hqm.data;

/** 广告条 */
@SuppressWarnings("serial")
public final class Banner extends Entity {
	/**
	 * Keeping this in sync with the flips test: BranchesTest expects two rows of type 1 after the
	 * launch.
	 */
	long id;
	/**
	 * 1 shows on the map tab, 2 on the hot tab.
	 */
	int type;
	String title;
	String banner_img;
	/**
	 * The url a tap opens, handed on as the "url" extra.
	 */
	String link;
	/**
	 * yyyy-MM-dd HH:mm:ss; BannerDao.cleanOutDate deletes the row once it has passed.
	 */
	String expire_time;

	public String getTitle() {
		return title;
	}

	public String getBanner_img() {
		return banner_img;
	}

	public String getLink() {
		return link;
	}
}
