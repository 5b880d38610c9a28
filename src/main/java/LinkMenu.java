import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
	private static MenuList itemList;
	private static MenuList menus[];
	private static String selectedLink;
	private static int shownIndex;
	private static int selectedIndex;
	private static int returnIndex;
	public static int ticks;
	private static String links[];
	private static MenuList exitItem;
	private static MenuList noLinkItem;
	private static Image leftArrow;
	private static Image rightArrow;
	private static int confirmAction;
	private static int linkCount;

	/**
	 * Returns 0 to stay, 1 after a link was opened and 2 to leave; any non-zero result resets
	 * state and drops the menus.
	 */
	public static int update(int i) {
		GameMidlet.suppressLagCheck();
		int j = 0;
		ticks += i;
		if (links.length == 0)
			return 2;
		MenuList menulist = null;
		// Negative indices select message screens: -1 the exit notice, -2 the no-link notice.
		if (selectedIndex >= 0)
			menulist = menus[selectedIndex];
		else if (selectedIndex == -1)
			menulist = exitItem;
		else if (selectedIndex == -2)
			menulist = noLinkItem;
		// A changed selection only switches and initializes the list this tick; input is processed
		// from the next tick.
		if (itemList == null || itemList != menulist) {
			shownIndex = selectedIndex;
			itemList = menulist;
			itemList.refresh();
		} else {
			int result[];
			if ((result = itemList.tick(i)) != null)
				if (shownIndex < 0) {
					if (shownIndex == -2)
						selectedIndex = returnIndex;
					else
						j = 2;
				} else if (result[1] == confirmAction) {
					selectedLink = links[shownIndex];
					// A "nolink" entry shows the notice and remembers which menu to come back to.
					if (selectedLink.equals("nolink")) {
						returnIndex = shownIndex;
						selectedIndex = -2;
					} else {
						boolean flag;
						if (flag = GameMidlet.platformRequestUrl(selectedLink))
							j = 1;
						else
							selectedIndex = -1;
					}
				} else
					j = 2;
		}
		if (j != 0) {
			shownIndex = 0;
			selectedIndex = 0;
			DeviceUtil.resetKeys();
			itemList = null;
			menus = null;
			exitItem = null;
			noLinkItem = null;
			leftArrow = null;
			rightArrow = null;
		}
		return j;
	}

	public static void paint(Graphics graphics) {
		if (shownIndex < 0) {
			if (shownIndex == -1)
				exitItem.paint(graphics, 0, 0);
			if (shownIndex == -2)
				noLinkItem.paint(graphics, 0, 0);
			return;
		}
		if (itemList != null) {
			int i = 0;
			if (linkCount > 1)
				i = rightArrow.getWidth() + 5;
			itemList.paint(graphics, i, 0);
			if (shownIndex > -1 && linkCount > 1) {
				int j;
				// Offset cycles 0..4 every 120 ticks per step to animate the arrows outward.
				j = ticks / 120 % 5;
				graphics.drawImage(leftArrow, 5 - j, DeviceUtil.getHeight() / 2, 6);
				graphics.drawImage(rightArrow, DeviceUtil.getWidth() - 5 + j, DeviceUtil.getHeight() / 2, 10);
			}
		}
	}

	public static void handleKey(int i, int j) {
		if (itemList != null) {
			if (menus != null) {
				int k = 0;
				if (j == 0)
					k = DeviceUtil.getGameAction(i);
				if (shownIndex >= 0) {
					// Actions 52 and 54 step left and right with wrap-around; only raw key events
					// (j == 0) are mapped.
					if (k == 52) {
						selectedIndex--;
						if (selectedIndex < 0)
							selectedIndex = menus.length - 1;
					} else if (k == 54) {
						selectedIndex++;
						if (selectedIndex > menus.length - 1)
							selectedIndex = 0;
					}
				}
			}
			itemList.handleKey(i, j);
		}
	}

	public final void run() {
		boolean flag;
		if (!(flag = GameMidlet.platformRequestUrl(selectedLink)))
			selectedIndex = -1;
	}

	// Splits the "!.!"-separated link list and completes each link's query parameters.
	private static String[] parseLinks() {
		String s = DeviceUtil.getFeature(5);

		if (s == null)
			return (new String[] {
				null
			});
		int i = 0;
		// Counts entries as separators plus one; the indexOf result is reassigned to l and then
		// advanced past the separator.
		for (int l = 0; l < s.length(); l += "!.!".length()) {
			i++;
			if ((l = s.indexOf("!.!", l)) == -1)
				break;
		}

		String s1[] = new String[i];
		int i1 = 0;
		String s2 = DeviceUtil.getText(115);
		for (int j1 = 0; j1 < i; j1++) {
			int k = s.indexOf("!.!", i1);
			if (k == -1)
				k = s.length();
			// An empty segment, such as between two adjacent separators, becomes "nolink".
			if (i1 < k) {
				String s3 = s.substring(i1, k);
				if ("none".equals(s3)) {
					s1[j1] = null;
				} else if ("nolink".equals(s3)) {
					s1[j1] = "nolink";
				} else {
					// Each parameter is appended only when absent, so links that already carry it
					// keep their own value.
					if (s3.indexOf("aid=") == -1)
						s3 = (new StringBuffer()).append(s3).append("&aid=APP_ID").toString();
					if (s3.indexOf("clk=") == -1)
						s3 = (new StringBuffer()).append(s3).append("&clk=0").toString();
					if (s3.indexOf("car=") == -1)
						s3 = (new StringBuffer()).append(s3).append("&car=").append(DeviceUtil.getFeature(2)).toString();
					if (s3.indexOf("lng=") == -1)
						s3 = (new StringBuffer()).append(s3).append("&lng=").append(s2).toString();
					s1[j1] = s3;
				}
			} else {
				s1[j1] = "nolink";
			}
			// an application property may override the link
			String s4 = DeviceUtil.getAppProperty((new StringBuffer()).append("DCHOC-GMG-").append(j1).toString());
			// A non-empty property wins over the list; "none" or text 25 removes the entry, making
			// it null.
			if (s4 != null && !s4.equals("")) {
				String s5 = s4.trim();
				if (s5.equals("none") || s5.equals(DeviceUtil.getFeature(25)))
					s5 = null;
				s1[j1] = s5;
			}
			i1 = k + "!.!".length();
		}

		return s1;
	}

	public static void show(String titles[], Image titleImages[], String labels[], Image labelImages[]) {
		DeviceUtil.registerSprite(34, 167, null, 0);
		String parsed[] = parseLinks();
		buildMenus(titles, titleImages, labels, labelImages, parsed, 34, 5);
	}

	// Creates one menu per link plus the two message screens.
	private static void buildMenus(String titles[], Image titleImages[], String labels[], Image labelImages[], String linkList[], int i, int j) {
		links = linkList;
		linkCount = 0;
		// Null entries are dropped, so menus and links are compacted and their indices no longer
		// match the input arrays.
		for (int k = 0; k < linkList.length; k++)
			if (links[k] != null)
				linkCount++;

		confirmAction = i;
		int l = 0;
		if (linkCount > 1) {
			leftArrow = DeviceUtil.loadImage(1769473);
			rightArrow = DeviceUtil.loadImage(1769474);
			// Menu width leaves room for both arrows plus 5 pixels of margin each side.
			l = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}
		links = new String[linkCount];
		menus = new MenuList[linkCount];
		int i1 = 0;
		for (int j1 = 0; j1 < linkList.length; j1++) {
			if (linkList[j1] != null) {
				links[i1] = linkList[j1];
				int k1 = 0;
				Image image = null;
				if (titleImages != null && titleImages[j1] != null)
					image = titleImages[j1];
				String s = null;
				if (titles != null && titles[j1] != null)
					s = titles[j1];
				Image image1 = null;
				if (labelImages != null && labelImages[j1] != null) {
					image1 = labelImages[j1];
					// With a label image the menu uses a second row for the text.
					k1 = 1;
				}
				String s1 = null;
				if (labels != null && labels[j1] != null) {
					String s2 = labels[j1];
					s1 = (new StringBuffer()).append(s2).append(DeviceUtil.getSuffix(2)).toString();
				}
				MenuList menulist;
				(menulist = GameMidlet.createContext()).setup(1, 2, k1);
				menulist.setTitle(s, image);
				if (image1 != null) {
					menulist.setItem(0, 1, null, new Image[] {
						image1
					}, 0);
					menulist.setItem(1, 1, s1, null, 0);
				} else {
					menulist.setItem(0, 1, s1, null, 0);
				}
				menulist.setCursorItem(i, 0);
				menulist.setCursorItem(j, 1);
				menulist.resize(DeviceUtil.getWidth() - l, DeviceUtil.getHeight());
				menus[i1] = menulist;
				i1++;
			}
		}

		String s3 = DeviceUtil.getText(26);
		noLinkItem = GameMidlet.createContext();
		noLinkItem.setup(1, 1, 0);
		noLinkItem.setTitle(s3, null);
		noLinkItem.setItem(0, 1, DeviceUtil.getText(168), null, 0);
		noLinkItem.setCursorItem(1, 0);
		noLinkItem.resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
		exitItem = GameMidlet.createContext();
		exitItem.setup(1, 1, 0);
		exitItem.setTitle(s3, null);
		exitItem.setItem(0, 1, DeviceUtil.getText(25), null, 0);
		exitItem.setCursorItem(1, 0);
		exitItem.resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
	}
}
