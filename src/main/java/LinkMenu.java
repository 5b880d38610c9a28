/*
 * Runs a single static screen that pages through links, one MenuList per link, and opens the
 * chosen one through the platform. show parses the link list and builds the menus; update, paint
 * and handleKey then share the static fields. selectedIndex says what should be shown (a menu
 * index, -1 for the failure message, -2 for the no-link message) while shownIndex records what
 * itemList currently shows, and update brings the two together. Once update returns nonzero the
 * menus and images are dropped, so show must run again before reuse.
 */
import javax.microedition.lcdui.Canvas;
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
	 * Returns 0 while the screen stays open, 1 after a link was handed to the platform, and 2 when
	 * it closes otherwise. A changed selectedIndex only swaps and refreshes itemList here; the new
	 * list is not ticked until the next call.
	 */
	public static int update(int elapsed) {
		GameMidlet.suppressLagCheck();
		int result = 0;
		ticks += elapsed;
		// links holds only the non-null entries, so with none left the screen closes at once.
		if (links.length == 0)
			return 2;
		MenuList menuList = null;
		if (selectedIndex >= 0)
			menuList = menus[selectedIndex];
		else if (selectedIndex == -1)
			menuList = exitItem;
		else if (selectedIndex == -2)
			menuList = noLinkItem;
		if (itemList == null || itemList != menuList) {
			shownIndex = selectedIndex;
			itemList = menuList;
			itemList.refresh();
		} else {
			int command[];
			// A non-null command means the shown list produced an action; command[1] is compared
			// with the confirm action stored by buildMenus.
			if ((command = itemList.tick(elapsed)) != null)
				if (shownIndex < 0) {
					// On the no-link message any command goes back to the menu that led there; on
					// the failure message it closes the screen.
					if (shownIndex == -2)
						selectedIndex = returnIndex;
					else
						result = 2;
				} else if (command[1] == confirmAction) {
					selectedLink = links[shownIndex];
					// A "nolink" entry shows the no-link message and remembers which menu to
					// return to; a refused platform request shows the failure message instead.
					if (selectedLink.equals("nolink")) {
						returnIndex = shownIndex;
						selectedIndex = -2;
					} else {
						if (GameMidlet.platformRequestUrl(selectedLink))
							result = 1;
						else
							selectedIndex = -1;
					}
				} else
					result = 2;
		}
		// Any exit resets both indices and the keys and drops the menus and arrow images; links
		// and ticks are kept.
		if (result != 0) {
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
		return result;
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
			int x = 0;
			if (linkCount > 1)
				x = rightArrow.getWidth() + 5;
			itemList.paint(graphics, x, 0);
			if (shownIndex > -1 && linkCount > 1) {
				// The arrows drift outward by 0 to 4 pixels, one step per 120 ticks: at 480 ticks
				// the offset is 4, at 600 it is back to 0.
				int offset = ticks / 120 % 5;
				graphics.drawImage(leftArrow, 5 - offset, DeviceUtil.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
				graphics.drawImage(rightArrow, DeviceUtil.getWidth() - 5 + offset, DeviceUtil.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Only selectedIndex changes here; update swaps the shown list on its next call, and the key
	 * always also reaches the current list.
	 */
	public static void handleKey(int key, int type) {
		if (itemList != null) {
			if (menus != null) {
				int action = 0;
				if (type == 0)
					action = DeviceUtil.getGameAction(key);
				if (shownIndex >= 0) {
					// Keys 4 and 6 step left and right with wrap-around; only raw key events
					// (type 0) are mapped.
					if (action == Canvas.KEY_NUM4) {
						selectedIndex--;
						if (selectedIndex < 0)
							selectedIndex = menus.length - 1;
					} else if (action == Canvas.KEY_NUM6) {
						selectedIndex++;
						if (selectedIndex > menus.length - 1)
							selectedIndex = 0;
					}
				}
			}
			itemList.handleKey(key, type);
		}
	}

	public final void run() {
		// A refused request switches to the failure message on the next update.
		if (!GameMidlet.platformRequestUrl(selectedLink))
			selectedIndex = -1;
	}

	// Splits the "!.!"-separated link list and completes each link's query parameters.
	private static String[] parseLinks() {
		String list = DeviceUtil.getFeature(5);

		// A missing feature gives one null entry, which buildMenus drops, so update then closes at
		// once.
		if (list == null)
			return (new String[] {
				null
			});
		int count = 0;
		// Counts entries as separators plus one; the indexOf result is reassigned to i and then
		// advanced past the separator.
		for (int i = 0; i < list.length(); i += "!.!".length()) {
			// For "a!.!b" this counts 2; an empty list counts 0 and yields an empty array, and a
			// trailing separator adds no entry.
			count++;
			if ((i = list.indexOf("!.!", i)) == -1)
				break;
		}

		String entries[] = new String[count];
		int start = 0;
		String language = DeviceUtil.getText(115);
		for (int i = 0; i < count; i++) {
			int end = list.indexOf("!.!", start);
			if (end == -1)
				end = list.length();
			// An empty entry between two separators becomes "nolink".
			if (start < end) {
				String link = list.substring(start, end);
				if ("none".equals(link)) {
					entries[i] = null;
				} else if ("nolink".equals(link)) {
					entries[i] = "nolink";
				} else {
					// Each missing query parameter is appended as an ampersand pair in this fixed
					// order; parameters already in the link are left as they are.
					if (link.indexOf("aid=") == -1)
						link = link + "&aid=APP_ID";
					if (link.indexOf("clk=") == -1)
						link = link + "&clk=0";
					if (link.indexOf("car=") == -1)
						link = link + "&car=" + DeviceUtil.getFeature(2);
					if (link.indexOf("lng=") == -1)
						link = link + "&lng=" + language;
					entries[i] = link;
				}
			} else {
				entries[i] = "nolink";
			}
			// an application property may override the link
			String property = DeviceUtil.getAppProperty("DCHOC-GMG-" + i);
			// The property is looked up by the entry's position; an empty one is ignored, and a
			// trimmed value of "none" or equal to feature 25 hides the entry by making it null.
			if (property != null && !property.equals("")) {
				String link = property.trim();
				if (link.equals("none") || link.equals(DeviceUtil.getFeature(25)))
					link = null;
				entries[i] = link;
			}
			// After the last entry, end is the list length, so start moves past the end and is not
			// read again.
			start = end + "!.!".length();
		}

		return entries;
	}

	/**
	 * The confirm action 34 and back action 5 become the two cursor items of every link menu, and
	 * 34 is what update treats as confirm.
	 */
	public static void show(String titles[], Image titleImages[], String labels[], Image labelImages[]) {
		DeviceUtil.registerSprite(34, 167, null, 0);
		String parsed[] = parseLinks();
		buildMenus(titles, titleImages, labels, labelImages, parsed, 34, 5);
	}

	// Creates one menu per link plus the two message screens.
	private static void buildMenus(String titles[], Image titleImages[], String labels[], Image labelImages[], String linkList[], int confirm, int back) {
		// links first takes the full parsed array to count non-null entries, then is replaced by
		// the compacted array below.
		links = linkList;
		linkCount = 0;
		for (int i = 0; i < linkList.length; i++)
			if (links[i] != null)
				linkCount++;

		confirmAction = confirm;
		int arrowSpace = 0;
		if (linkCount > 1) {
			leftArrow = DeviceUtil.loadImage(1769473);
			rightArrow = DeviceUtil.loadImage(1769474);
			// Reserves both arrow widths plus a 5-pixel margin beside each, matching where paint
			// draws them.
			arrowSpace = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}
		links = new String[linkCount];
		menus = new MenuList[linkCount];
		int count = 0;
		// titles, labels and their images are indexed by the parsed position i, while links and
		// menus use the compacted count, so the two indexings part once a null entry is skipped.
		for (int i = 0; i < linkList.length; i++) {
			if (linkList[i] != null) {
				links[count] = linkList[i];
				int layout = 0;
				Image image = null;
				if (titleImages != null && titleImages[i] != null)
					image = titleImages[i];
				String title = null;
				if (titles != null && titles[i] != null)
					title = titles[i];
				Image labelImage = null;
				// A label image selects layout 1, with the image as item 0 and the text label as
				// item 1.
				if (labelImages != null && labelImages[i] != null) {
					labelImage = labelImages[i];
					layout = 1;
				}
				String label = null;
				if (labels != null && labels[i] != null) {
					label = labels[i] + DeviceUtil.getSuffix(2);
				}
				MenuList menuList = GameMidlet.createContext();
				menuList.setup(1, 2, layout);
				menuList.setTitle(title, image);
				if (labelImage != null) {
					menuList.setItem(0, 1, null, new Image[] {
						labelImage
					}, 0);
					menuList.setItem(1, 1, label, null, 0);
				} else {
					menuList.setItem(0, 1, label, null, 0);
				}
				menuList.setCursorItem(confirm, 0);
				menuList.setCursorItem(back, 1);
				menuList.resize(DeviceUtil.getWidth() - arrowSpace, DeviceUtil.getHeight());
				menus[count] = menuList;
				count++;
			}
		}

		// Both message screens share one title and a single item, and use the full width because
		// paint draws no arrows with them.
		String noticeTitle = DeviceUtil.getText(26);
		noLinkItem = GameMidlet.createContext();
		noLinkItem.setup(1, 1, 0);
		noLinkItem.setTitle(noticeTitle, null);
		noLinkItem.setItem(0, 1, DeviceUtil.getText(168), null, 0);
		noLinkItem.setCursorItem(1, 0);
		noLinkItem.resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
		exitItem = GameMidlet.createContext();
		exitItem.setup(1, 1, 0);
		exitItem.setTitle(noticeTitle, null);
		exitItem.setItem(0, 1, DeviceUtil.getText(25), null, 0);
		exitItem.setCursorItem(1, 0);
		exitItem.resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
	}
}
