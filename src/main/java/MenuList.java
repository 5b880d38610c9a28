/*
 * Builds, measures, animates and draws a scrollable menu for a MIDP Canvas, and turns key events
 * into result pairs for the caller. A caller runs setup to size the per-item arrays, fills slots
 * with setTitle, setItem and setItemWithOptions, then calls resize (or relayout). That lets
 * layoutTitle, layoutItems, layoutColumns and layoutRow wrap labels into itemTexts and store each
 * item's x, y, width and height in itemLayout. tick, given elapsed milliseconds, advances the
 * sprites, held-key scrolling and text marquees, and hands back once any result that handleKey
 * stored. paint draws the background, title, visible items and scroll arrows inside clips, then
 * restores the caller's clip. Fonts, sprites, the arrow image and the frame tiles are static and
 * shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
	/**
	 * Shared by every menu and replaced through setFonts; drawPanel swaps in another item font for
	 * each selectable item it backs, so the item font in effect depends on the last item drawn.
	 */
	private static BitmapFont titleFont;
	/**
	 * Becomes each instance's defaultFont in setup, which is used for item types other than 0, 3
	 * and 5 and for lineSpacing.
	 */
	private static BitmapFont menuFont;
	/**
	 * Used for the text and option values of item types 0, 3 and 5.
	 */
	private static BitmapFont itemFont;
	
	/**
	 * When set, paint draws a plain gradient (or the tile frame for menu type 2) instead of
	 * sprites and title backgrounds, and drawPanel leaves fonts and clip untouched.
	 */
	public static boolean paused = false;

    static
    {
        int[][] colors = {{5, 67, 75}, {5, 67, 75}, {26, 226, 231}, {26, 226, 231}, {172, 5, 84}, {197, 92, 140},
                {246, 131, 88}};
        int[][] ringOffsets = {{0, -3}, {1, -3}, {2, -2}, {3, -1}, {3, 0}, {3, 1}, {2, 2}, {1, 3}, {0, 3}, {-1, 3}, {-2, 2},
                {-3, 1}, {-3, 0}, {-3, -1}, {-2, -2}, {-1, -3}};
        int[][] circlePoints = {{0, 128}, {48, 118}, {90, 90}, {118, 48}, {128, 0}, {118, -49}, {90, -91}, {48, -119}, {0, -128},
                {-49, -119}, {-91, -91}, {-119, -49}, {-128, -1}, {-119, 48}, {-91, 90}, {-49, 118}, {-1, 128}};
    }

    /**
     * Prepares the menu for numItems empty slots: loads the shared images once, clears the old
     * items, then resets selection, scrolling, colors and every per-item array. menuType 0 steps
     * through selectable items, while 1 and 2 scroll the view by pixels, and type 2 also draws a
     * tiled frame. Bit 1 of flags centers items horizontally and bit 2 centers short content
     * vertically. Nothing is measured until resize runs.
     */
    public final void setup(int menuType, int numItems, int flags)
    {
	    // The static images are loaded only while still null, so the first setup of any instance
	    // loads them and later menus reuse them.
	    if(cursorImage == null)
		    cursorImage = DeviceUtil.loadImage(393222);
		
		if (topSprite == null)
		    topSprite = new Sprite(ResourceLoader.load(2097161, true));

		if (cursorSprite == null)
		    cursorSprite = new Sprite(ResourceLoader.load(2097231, true));
		
		if (titleBarSprite == null)
		    titleBarSprite = new Sprite(ResourceLoader.load(2097230, true));

		if (scrollSprite == null)
		    scrollSprite = new Sprite(ResourceLoader.load(2097226, true));	
        // reset must run before the arrays are replaced, because it walks the old itemTypes with
        // the old itemCount.
        reset();
        
        // Fonts are enabled here unconditionally; resize and refresh later set this from visible.
        BitmapFont.setEnabled(true);
        
        this.menuType = menuType;
        selectedIndex = 0;
        scrollOffset = 0;
        scrollDir = 0;
        alignFlags = flags;
        scrollAccum = 0;
        isOpen = true;
        // Bit 1 centers the title box in layoutTitle.
        layoutFlags = 1;
        bgColor = 0x16795;
        borderColor = 0x5CB774;
        selectedColor = 0xFFFF00;
        highlightColor = 0x187B8D;
        focusColor = 0xFFFFFF;
        // Menu type 1 draws normal item text in black, all others in white.
        if (menuType == 1)
            textColor = 0;
        else
            textColor = 0xffffff;
        itemTypes = new int[numItems];
        // Every slot starts as -1, the empty type, so setItem removes nothing on first use and
        // isSelectable rejects slots never filled.
        for (int i = 0; i < numItems; i++)
            itemTypes[i] = -1;

        itemLabels = new String[numItems];
        itemTexts = new String[numItems][];
        itemActions = new int[numItems];
        itemStates = new int[numItems];
        itemIcons = new Image[numItems][];
        // The option arrays go too, so the first option item makes them again at the new size.
        itemSelections = null;
        itemValueIcons = null;
        itemCount = numItems;
        titleScrollDir = 1;
        hasTitle = false;
        selScrollDir = 1;
        // Both soft-key slots start unassigned (-1); refresh skips such slots and handleKey
        // compares incoming codes against them.
        cursorItems[0] = -1;
        cursorItems[1] = -1;
        // lineSpacing comes from this font until resize or refresh reads it again.
        setFont(menuFont);
        
        visible = true;
    }

    /**
     * Stores a soft-key code in slot 0 or 1. refresh installs it; in menu type 0, handleKey
     * answers slot 0's code with the selected item's action and slot 1's code with the code
     * itself.
     */
    public final void setCursorItem(int item, int slot)
    {
        cursorItems[slot] = item;
    }

    /**
     * layoutTitle later turns the text into titleLines and clears titleText, so a new title needs
     * another setTitle followed by a relayout.
     */
    public final void setTitle(String title, Image icon)
    {
        hasTitle = true;
        titleText = title;
        titleIcon = icon;
		layoutFlags = 1;
    }

    /**
     * Fills a slot with a type (0, 3, 4 and 5 are selectable, 6 is a table row handled by
     * layoutRow), a label, per-state icons (normal, selected, disabled) and the action reported
     * when it is chosen. An occupied slot is emptied first, so its old wrapped text and option
     * icons do not survive.
     */
    public final void setItem(int index, int type, String label, Image icons[], int action)
    {
        if (itemTypes[index] != -1)
            removeItem(index);
        itemTypes[index] = type;
        itemActions[index] = action;
        itemIcons[index] = icons;
        itemLabels[index] = label;
    }	
		
    public final void setItemWithOptions(int index, String label, Image icon[], String options[], Image optionIcons[], int action)
    {
	    // The option count is the longer of the two arrays: three labels with five icons give five
	    // choices, and options past the shorter array draw without a label or icon.
	    int numOpts = options == null ? 0 : options.length;
	    numOpts = Math.max(numOpts, optionIcons == null ? 0 : optionIcons.length);
        // setItem comes first because its removeItem clears the slot's option icons; the options
        // are stored afterward so they survive, starting at selection 0.
        setItem(index, 5, label, icon, action);
        setItemOptions(index, options, optionIcons, 0, numOpts);
    }

	
    /**
     * Empties a slot. If it held the selection, the selection moves to the first selectable,
     * enabled item found by wrapping forward from it, or by wrapping backward when that search
     * finds none; it stays -1 when neither search finds one.
     */
    private void removeItem(int index)
    {
        if (itemTypes[index] != -1 && selectedIndex == index)
        {
            selectedIndex = findNextItem(index);
            if (selectedIndex == -1)
                selectedIndex = findPrevItem(index);
        }
		
		// clear the item's icons and texts
        if (itemIcons != null)
            itemIcons[index] = null;
        // The option arrays exist only once an option item has been added, so they may still be
        // null here.
        if (itemValueIcons != null)
            itemValueIcons[index] = null;
        itemTexts[index] = null;
		
        // Setting -1 last keeps the slot's old type visible to the searches above.
        itemTypes[index] = -1;
    }

    /**
     * Recomputes the whole layout for a given size. A 6-pixel margin on each side leaves
     * contentWidth = width - 12, so a 240-wide menu gets 228. Title and item layout then fill
     * titleHeight, itemLayout, viewHeight and rowHeight. Finally the selection snaps to the first
     * selectable item at or after the old one and is scrolled into view.
     */
    public final void resize(int newwidth, int newheight)
    {
        BitmapFont.setEnabled(visible);
        // Wrapping and row heights below depend on lineSpacing, so it is refreshed before any
        // layout.
        lineSpacing = defaultFont.getHeight();
		
        width = newwidth;
        height = newheight;
        originX = 6;
        contentWidth = newwidth - 12;
        layoutTitle();
        layoutItems();
		
        // rowHeight is at least lineSpacing + 4, so the division is safe; a 200-pixel view with
        // 26-pixel rows gives a page of 7 rows.
        pageSize = viewHeight / rowHeight;
		
        // Searching from one before the old selection tests the old slot first. From 0 or -1 the
        // search starts at slot 0.
        selectedIndex = findNextItem(Math.max(selectedIndex - 1, -1));
        // Clearing the offset first makes selectItem measure its page from the top.
        scrollOffset = 0;
        if (selectedIndex != -1)
            selectItem(selectedIndex);
    }
	
    /**
     * Sizes the title box. The icon takes its width plus 8, and the height is the taller of font
     * and icon plus 4, raised to the bar sprite's height when it fits inside it. The text width is
     * capped so the box stays left of the space taken by two screen images on the right. The box
     * is centered when bit 1 of layoutFlags is set, and the result goes to titleBounds as x, y,
     * width, height.
     */
    private void layoutTitle()
    {
        if (hasTitle)
        {
            int width = 0;
            int titleHeight = 0;
            if (titleIcon != null)
            {
                width = titleIcon.getWidth() + 8;
                titleHeight = titleIcon.getHeight();
            }
            titleIconWidth = width;
            this.titleHeight = Math.max(titleFont.getHeight(), titleHeight) + 4;
			
			titleShown = true;
			// titleShown turns false only when the height was not taken from the bar sprite and
			// the title font reports not loaded; paint then draws a gradient with a dark underline
			// instead of the sprite.
			if( titleBarSprite != null && this.titleHeight <= titleBarSprite.getHeight())
		    	this.titleHeight = titleBarSprite.getHeight();
			else if( !titleFont.isLoaded() )
				titleShown = false;
			
            int titleRight = this.width - DCValley3D.screenImages[12].getWidth();
            int titleRightTmp = titleRight - DCValley3D.screenImages[13].getWidth();
            int x = titleIconWidth;
            // The text becomes a one-line array and is cleared below, so a later layout without a
            // new setTitle reuses the earlier titleLines.
            if (titleText != null)
                titleLines = new String[] {titleText};
            if (titleLines != null)
            {
                int maxw = 0;
                int i = 0;
                // Finds the widest title line in the title font.
                do
                {
                    if (i >= titleLines.length)
                        break;
                    String text = titleLines[i];
                    maxw = Math.max(maxw, titleFont.getStringWidth(text));
                    i++;
                } while (true);
                // With width 240, screen images 20 and 30 wide and no icon, titleRightTmp is 190
                // and the text is capped at 182: a 100-pixel text gives 108, a 300-pixel text
                // gives 190.
                titleTextWidth = Math.min(maxw, (titleRightTmp - x) - 8) + 8;
                x += titleTextWidth;
                titleText = null;
            }
            int boxLeft = (DCValley3D.screenImages[12].getWidth());
            // Centering the 108-wide box in 240 gives a left edge of (240 - 108) >> 1 = 66.
            if ((layoutFlags & 1) != 0)
                boxLeft = (this.width - x) >> 1;
            titleBounds = (new int[] {
		(boxLeft), 0, x, this.titleHeight
            });
        } else
        {
            // Without a title the item area starts at the top, plus the 8 added in layoutItems.
            titleHeight = 0;
        }
    }
	
    /**
     * Computes item sizes, vertical positions and the view height. In menu type 0 the largest icon
     * across all items and option icons (plus 8 wide, plus 4 high) becomes a shared icon column
     * and minimum row height, so rows line up. Items are then stacked top to bottom; in types 1
     * and 2 each bottom is rounded up to whole lines. The view is first measured without arrows.
     * If the content overflows, or there is room for three rows, a second pass reserves half an
     * arrow image above and below the items.
     */
    private void layoutItems()
    {
        int maxItemWidth = 0;
        int maxRowHeight = 0;
        // Half the arrow image plus 2: a 20-pixel-high image reserves 12 pixels on each side.
        int cursorHalf = (cursorImage.getHeight() >> 1) + 2;
        boolean hasOptions = false;
        if (menuType == 0)
        {
            for (int i = 0; i < itemCount; i++)
            {
                Image[] icons;
                if ((icons = itemIcons[i]) != null)
                {
                    for (int j = 0; j < icons.length; j++)
                        if (icons[j] != null)
                        {
                            int w = icons[j].getWidth() + 8;
                            maxItemWidth = Math.max(maxItemWidth, w);
                            int h = icons[j].getHeight() + 4;
                            maxRowHeight = Math.max(maxRowHeight, h);
                        }
                }
                // Only menu type 0 records whether any item is an option item (type 4 or 5); the
                // two option width arrays are made only when it is set.
                hasOptions |= itemTypes[i] == 4 || itemTypes[i] == 5;
                Image[] optIcons;
                if (itemTypes[i] == 5 && (optIcons = itemValueIcons[i]) != null)
                {
                    for (int j = 0; j < optIcons.length; j++)
                        if (optIcons[j] != null)
                        {
                            int h = optIcons[j].getHeight() + 4;
                            maxRowHeight = Math.max(maxRowHeight, h);
                        }
                }
            }
        }
        // Rebuilt on every layout at the current itemCount.
        itemLayout = new int[itemCount * 4];
        itemIconXs = new int[itemCount];
        itemTextWidths = new int[itemCount];
        if (menuType != 0)
            itemIconRows = new int[itemCount];
        if (hasOptions)
        {
            itemIconWidths = new int[itemCount];
            itemValueWidths = new int[itemCount];
        }
        // With a 12-pixel font and 20-pixel icons (24 with padding), rows are max(24, 16) = 24
        // high; this must be set before layoutColumns, which gives every visible type-0 item this
        // height.
        rowHeight = Math.max(maxRowHeight, lineSpacing + 4);
        layoutColumns(maxItemWidth, maxRowHeight);
        int yOffset = 0;
        // Without a title, 8 pixels of space go above the items.
        if (!hasTitle)
            yOffset += 8;
        // Centers each item in the content width: a 100-wide item in 228 gets x = 64.
        if ((alignFlags & 1) != 0)
        {
            for (int j = 0; j < itemCount; j++)
                itemLayout[j * 4 + 0] = (contentWidth - itemLayout[j * 4 + 2]) >> 1;

        }
		
        // With the scrollbar flag set, a further line of item font plus 4 sits above the items.
        if( hasScrollbar )
            contentTop = titleHeight + yOffset + 4 + itemFont.getHeight();
		else
			contentTop = titleHeight + yOffset;

		// Screen height left below the items' top after the soft-key bar.
		int visibleHeight = DeviceUtil.getHeight() - contentTop - DeviceUtil.getSoftKeyHeight();
		
        // Both candidate heights are capped by the menu height less 8 and by the visible screen.
        // With height 300, top 30, cursorHalf 12 and 250 visible, the plain view is 250 and the
        // arrowed view 238.
        int curViewHeight = Math.min(height - contentTop - 8, visibleHeight);
        int tmpViewHeight = Math.min((height - contentTop - 8) - cursorHalf, visibleHeight) - cursorHalf;
        curViewHeight -= scrollBarWidth;
        tmpViewHeight -= scrollBarWidth;
        if (hasScrollbar)
        {
            curViewHeight -= 4 + itemFont.getHeight();
            tmpViewHeight -= 4 + itemFont.getHeight();
        }
		
		boolean bScanItems = false;
		
        // the layout is computed once without and, if needed, once more with scroll arrows
        do
        {
            // contentTop is recomputed on every pass, so the second pass's cursorHalf shift does
            // not pile onto the first.
            if( hasScrollbar)
                contentTop = titleHeight + yOffset + 4 + itemFont.getHeight();
            else
                contentTop = titleHeight + yOffset;
			
            // Second pass: items start below the up arrow, which is centered horizontally and
            // straddles the item top, and the down arrow sits just below the view.
            if (bScanItems)
            {
                contentTop += cursorHalf;
                viewHeight = tmpViewHeight;
                cursorX = originX + ((contentWidth - cursorImage.getWidth()) >> 1);
                cursorTopY = (contentTop - (cursorImage.getHeight() >> 1)) - 1;
                cursorBottomY = ((contentTop + viewHeight) + 1);
            } else
            {
				viewHeight = curViewHeight;
            }
            // Types 1 and 2 inset the item area by 2 at the top and 4 in total.
            if (menuType != 0)
            {
                contentTop += 2;
                viewHeight -= 4;
            }
            int y = 0;
            for (int i = 0; i < itemCount; i++)
            {
                itemLayout[i * 4 + 1] = y;
                y += itemLayout[i * 4 + 3];
                // Rounds the running bottom up to a multiple of lineSpacing + 1: with 13-pixel
                // lines a bottom of 30 becomes 39, while 26 stays 26. A zero-height item at the
                // top stays at 0.
                if (menuType != 0 && y != 0)
                {
                    y--;
                    y = ((y / (lineSpacing + 1)) + 1) * (lineSpacing + 1);
                }
            }

            // The content ends at the bottom of the last item that is not disabled (state 1), so
            // trailing disabled items never cause scrolling. With no items contentHeight keeps its
            // previous value.
            if (itemCount > 0)
            {
                int i = itemCount - 1;
                do
                {
                    if (i < 0 || itemStates[i] != 1)
                        break;
                    i--;
                } while (true);
                // With every item disabled nothing counts and the content is empty.
                contentHeight = i < 0 ? 0 : itemLayout[i * 4 + 1] + itemLayout[i * 4 + 3];
            }
            // After the first pass, a second runs if the content overflows, or if the arrowed view
            // still holds three rows (type 0) or three text lines (types 1 and 2); the second pass
            // always ends the loop.
            if (bScanItems)
                bScanItems = false;
            else
            if (contentHeight > viewHeight)
                bScanItems = true;
            else if (menuType == 0 && (tmpViewHeight / rowHeight) >= 3)
                bScanItems = true;
            else if (menuType != 0 && (tmpViewHeight / (lineSpacing + 1)) >= 3)
                bScanItems = true;
        } while (bScanItems);
    }
	
    /**
     * Lays out a type-6 table item. columnWeights has one entry per column and cells are read row
     * by row, so 6 cells over 3 columns make 2 rows. Content-sized columns (-1) take their widest
     * cell, the other columns share what is left by percentage, and the last column takes any
     * rounding remainder. Texts in weighted columns are wrapped to their column width, and each
     * row's height is rounded up to whole lines.
     */
    private void layoutRow(int index)
    {
        int width = contentWidth - 8;
        int rowHeight = 0;
        int weights[] = columnWeights[index];
        int wNegativeCount = weights.length;
        int numCells = 0;
        if (cellTexts[index] != null)
            numCells = cellTexts[index].length;
        else
        if (cellIcons[index] != null)
            numCells = cellIcons[index].length;
        // Integer division: cells past the last full row are never laid out.
        int numRows = numCells / wNegativeCount;
        int layoutColumnWidths[] = new int[wNegativeCount];
        int heights[] = new int[numRows];
        String columnTexts[][] = new String[numCells][];
        columnWidths[index] = layoutColumnWidths;
        rowHeights[index] = heights;
        cellLines[index] = columnTexts;
        int widthLeft = width;
        for (int col = 0; col < wNegativeCount; col++)
        {
            // -1 marks a column sized to its content
            if (weights[col] == -1)
            {
                int columnWidth = 0;
                // Steps down one column by skipping a whole row of cells each time.
                for (int cellIndex = col; cellIndex < numCells; cellIndex += wNegativeCount)
                {
                    if (cellTexts[index] != null && cellTexts[index][cellIndex] != null)
                    {
                        String text = cellTexts[index][cellIndex];
                        columnWidth = Math.max(columnWidth, (itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index] == 5 ? itemFont : defaultFont).getStringWidth(text));
                        // Content-sized cells keep their text as a single unwrapped line.
                        columnTexts[cellIndex] = new String[] {text};
                    }
                    if (cellIcons[index] != null && cellIcons[index][cellIndex] != null)
                        columnWidth = Math.max(columnWidth, cellIcons[index][cellIndex].getWidth());
                }
                layoutColumnWidths[col] = columnWidth;
                widthLeft -= columnWidth;
            }
        }
        for (int col = 0; col < wNegativeCount; col++)
            if (weights[col] != -1)
                layoutColumnWidths[col] = (widthLeft * weights[col]) / 100;

        int remaining = width;
        for (int col = 0; col < wNegativeCount; col++)
            remaining -= layoutColumnWidths[col];
        // In that example 220 - 188 = 32 is added to the last column, making it 80; weights that
        // do not sum to 100 are absorbed the same way.
        layoutColumnWidths[wNegativeCount - 1] += remaining;
        int cellIndex = 0;
        for (int row = 0; row < numRows; row++)
        {
            int cellHeight = 0;
            for (int col = 0; col < wNegativeCount; col++)
            {
                // Only weighted columns are wrapped here; content-sized ones were filled in the
                // first pass.
                if (weights[col] != -1)
                {
                    int columnWidth = layoutColumnWidths[col];
                    if (cellTexts[index] != null && cellTexts[index][cellIndex] != null)
                    {
                        String text = cellTexts[index][cellIndex];
                        BitmapFont font = (itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index] == 5 ? itemFont : defaultFont);
                        String lines[] = (wrapText(text, font, columnWidth));
                        cellLines[index][cellIndex] = lines;
                    }
                }
                // A cell's icon decides its height when present; otherwise its wrapped line count
                // times lineSpacing does.
                if (cellIcons[index] != null && cellIcons[index][cellIndex] != null)
                    cellHeight = Math.max(cellHeight, cellIcons[index][cellIndex].getHeight());
                else
                if (cellTexts[index] != null && cellTexts[index][cellIndex] != null)
                    cellHeight = Math.max(cellHeight, cellLines[index][cellIndex].length * lineSpacing);
                cellIndex++;
            }

            cellHeight++;
            // Together with the increment, this gives (h / step + 1) * step, always above h: with
            // 13-pixel steps, two 12-pixel lines (24) give 26, and an empty cell gives 13.
            cellHeight = (((cellHeight - 1) / (lineSpacing + 1)) + 1) * (lineSpacing + 1);
            heights[row] = cellHeight;
            rowHeight += cellHeight;
        }

        // The table always spans the full content width; the 8 removed at the start is added back.
        itemLayout[index * 4 + 2] = width + 8;
        itemLayout[index * 4 + 3] = rowHeight;
    }
	
    /**
     * Measures every item into its itemLayout width and height; type-6 items go to layoutRow.
     * Other items get an icon column (the shared size in menu type 0, the item's first icon
     * otherwise) and, for type 5, an option column of widest option icon plus widest label, each
     * padded by 8. The text column comes last; in types 1 and 2 the label is wrapped to the
     * remaining width, with the first lines narrowed beside the icon. Labels are consumed: lines
     * go to itemTexts and itemLabels is cleared, so a relayout reuses the earlier wrap.
     */
    private void layoutColumns(int itemIconWidth, int itemIconHeight)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (itemTypes[i] == 6)
            {
                layoutRow(i);
                continue;
            }
            int itemWidth = 0;
            int itemHeight = 0;
            if (menuType == 0)
            {
                itemWidth = itemIconWidth;
                itemHeight = itemIconHeight;
            } else
            if (itemIcons[i] != null)
            {
                itemWidth = itemIcons[i][0].getWidth() + 8;
                itemHeight = itemIcons[i][0].getHeight();
            }
            itemIconXs[i] = itemWidth;
            int w = 0;
            int h = itemHeight;
            int optIconWidth = 0;
            int optIconXs = 0;
            if (itemTypes[i] == 5)
            {
                Image optIcons[];
                if ((optIcons = itemValueIcons[i]) != null)
                {
                    for (int j = 0; j < optIcons.length; j++)
                        if (optIcons[j] != null)
                        {
                            int k = optIcons[j].getWidth() + 8;
                            optIconWidth = Math.max(optIconWidth, k);
                        }
                }
                // Width of this item's option icon column, used by drawItemValue to place the
                // value.
                itemIconWidths[i] = optIconWidth;
                if (itemValues[i] != null)
                {
                    for (int j = 0; j < itemValues[i].length; j++)
                    {
                        String text;
                        if ((text = itemValues[i][j]) != null)
                        {
                            BitmapFont font = (itemTypes[i] == 0 || itemTypes[i] == 3 || itemTypes[i] == 5 ? itemFont : defaultFont);
                            int k = font.getStringWidth(text);
                            optIconXs = Math.max(optIconXs, k);
                        }
                    }

                    // The padding is added only when the item has option labels.
                    optIconXs += 8;
                }
                itemValueWidths[i] = optIconXs;
                w += optIconWidth + optIconXs;
            }
            String lines[] = null;
            int iconWidth = 0;
            int iconRows = 0;
            if (menuType != 0)
            {
                if (itemIcons[i] != null)
                {
                    iconWidth = itemIcons[i][0].getWidth() + 8;
                    int imgHeight = itemIcons[i][0].getHeight();
                    // Number of text lines beside the icon: a 30-pixel icon with 13-pixel lines
                    // spans (29 / 13) + 1 = 3 lines.
                    iconRows = ((imgHeight - 1) / (lineSpacing + 1)) + 1;
                }
                itemIconRows[i] = iconRows;
            }
            if (menuType == 0)
                w += itemWidth;
            // Without a new label, previously wrapped text is measured again.
            lines = itemTexts[i];
            if (itemLabels[i] != null)
                if (menuType == 0)
                {
                    // Type 0 keeps the label on one line; drawItemText scrolls it when it is too
                    // wide.
                    lines = (new String[] {itemLabels[i]});
                } else
                {
                    // The wrap width is what remains after the option column and 8 of padding.
                    int width = contentWidth - 8 - w;
                    BitmapFont font = (itemTypes[i] == 0 || itemTypes[i] == 3 || itemTypes[i] == 5 ? itemFont : defaultFont);
                    lines = (wrapText(itemLabels[i], font, width, iconWidth, iconRows));
                }
            if (lines != null)
            {
                int j = 0;
                BitmapFont font = (itemTypes[i] == 0 || itemTypes[i] == 3 || itemTypes[i] == 5 ? itemFont : defaultFont);
                for (int k = 0; k < lines.length; k++)
                {
                    String text = lines[k];
                    int textWidth = font.getStringWidth(text);
                    // The first iconRows lines are measured with the icon's indent added.
                    if (k < iconRows)
                        textWidth += iconWidth;
                    j = Math.max(j, textWidth);
                }

                // Clamped to the room left, so an over-long single line never widens the item past
                // the content.
                j = Math.min(j, contentWidth - w - 8);
                itemTextWidths[i] = j + 8;
                w += itemTextWidths[i];
                // Types 1 and 2 take lineSpacing + 1 per line; type 0 takes one line plus 4.
                int textHeight = i != -2 && menuType != 0 ? (lineSpacing * lines.length) + (1 * lines.length) : lineSpacing + 4;
                h = Math.max(h, textHeight);
                itemLabels[i] = null;
                itemTexts[i] = (lines);
            } else
            if (itemIcons[i] == null)
                h = 0;
            if (menuType != 0 && lines == null)
                w += itemWidth;
            // Option items always span the whole content width so their value can be
            // right-aligned.
            if (itemTypes[i] == 5 || itemTypes[i] == 4)
                w = contentWidth;
            // Every visible type-0 item gets the shared row height; zero-height items stay at
            // zero.
            if (menuType == 0 && h > 0)
                h = rowHeight;
            itemLayout[i * 4 + 2] = w;
            itemLayout[i * 4 + 3] = h;
        }
    }

    /**
     * A white background also switches the selection and title colors; any other background leaves
     * them as they were.
     */
    public final void setColors(int background, int border)
    {
        bgColor = background;
        borderColor = border;
        if (bgColor == 0xffffff)
        {
            selectedColor = (0x90C0D6);
            highlightColor = (0xffffff);
            focusColor = (0xffffff);
        }
    }

    /**
     * Re-reads font state, clears the soft keys and reinstalls each assigned slot's code;
     * handleKey calls it after moving the selection. Types 1 and 2 also return to the top.
     */
    public final void refresh()
    {
        BitmapFont.setEnabled(visible);
        lineSpacing = defaultFont.getHeight();
		
        DeviceUtil.clearSoftkeys();
		if( cursorItems[0] != -1 )
			DeviceUtil.setSoftKey(cursorItems[0], 0);
		if( cursorItems[1] != -1 )
			DeviceUtil.setSoftKey(cursorItems[1], 0);
		
        if (menuType != 0)
            scrollOffset = 0;
    }

    /**
     * Empties every slot while the arrays still match itemCount, and drops the title lines and
     * icon; titleText is kept.
     */
    private void reset()
    {
        if (itemTypes != null)
            for (int i = 0; i < itemCount; i++)
                removeItem(i);

        titleLines = null;
        titleIcon = null;
    }

    /**
     * Advances the animation by millisDT and returns the pending result once, or null. The
     * returned array is the menu's own buffer and is overwritten by the next result. Held-key
     * scrolling moves lineSpacing + 1 pixels per 300 ms.
     */
    public final int[] tick(int millisDT)
    {
	    if( topSprite != null )
	    	topSprite.update(millisDT);
	    if( cursorSprite != null )
	    	cursorSprite.update(millisDT);
	    frameTicks += millisDT;
        // Scrolling runs only while a key is held and the content overflows; otherwise the
        // accumulator is left alone.
        if (scrollDir != 0 && contentHeight > viewHeight)
        {
            scrollAccum += millisDT;
            // Whole pixels earned so far; the rest stays in scrollAccum. With lineSpacing 12 and
            // 100 ms: 1300 / 300 = 4 pixels, and 100 - 1200 / 13 = 8 ms carry over.
            int rowsScrolled = (scrollAccum * (lineSpacing + 1)) / 300;
            scrollAccum -= (rowsScrolled * 300) / (lineSpacing + 1);
            if (scrollDir == 2)
                scrollOffset -= rowsScrolled;
            else
            if (scrollDir == 1)
                scrollOffset += rowsScrolled;
            // Clamped to the range 0 to contentHeight - viewHeight.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentHeight - viewHeight);
        }
        // Only a title with laid-out lines scrolls its marquee.
        if (hasTitle && titleLines != null)
            updateTitleScroll(millisDT);
        for (int i = 0; i < itemCount; i++)
            updateItemScroll(i, millisDT);

        // The result is handed out once; clearing the flag also lets handleKey accept keys again.
        if (hasResult)
        {
            hasResult = false;
            return resultBuf;
        }
        return null;
    }

    /**
     * Draws the menu at (x, y): background, title, the visible items, then the scroll arrows, all
     * inside clips; the caller's clip is restored at the end. When open and not paused, menu types
     * 0 and 1 use the shared sprites. Type 2 draws the tile frame, and other cases use a vertical
     * gradient from bgColor to borderColor in 4-pixel bands.
     */
    public final void paint(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Limits drawing to the menu's height across the full screen width.
        g.setClip(0, y, DeviceUtil.getWidth(), this.height);
		int y2 = y;
		int height2 = this.height;
		
		if( !paused )
		{
			if (menuType == 2)
			{
				drawCursorFrame(x, y, this.width, this.height);
			}
			else
			if (isOpen)
			{
				// Type 1 with items uses the cursor sprite; type 0 and an empty type 1 pick a
				// sprite by the game mode and current screen.
				if (menuType == 1 && itemCount > 0)
					cursorSprite.render(cursorSprite.getX(), cursorSprite.getY());
				else
				{
					if((DCValley3D.gameMode == 0) && (DCValley3D.currentScreen == 3) )
						topSprite.render(topSprite.getX(), topSprite.getY());
					else
						cursorSprite.render(cursorSprite.getX(), cursorSprite.getY());
					
					if( (DCValley3D.currentScreen == 15) )			
						scrollSprite.render( DeviceUtil.getWidth() >> 1, DeviceUtil.getHeight() - (DeviceUtil.getHeight() >> 3) );
				}
			}
			else
				fillGradient(g, x, y2, this.width, height2, bgColor, borderColor, 4);
		}
		else if (menuType == 2)
			drawCursorFrame(x, y, this.width, this.height);
		else
			fillGradient(g, x, y2, this.width, height2, bgColor, borderColor, 4);
			
				
		// Title background: the bar sprite while shown, else a gradient from highlightColor to
		// focusColor, with a dark underline when the title is hidden.
		if( hasTitle ) 	// title
		{
			if( !paused )
			{
				if( isOpen )
				{
					if( titleLines != null )
					{
						if(titleBarSprite != null && titleShown )
							titleBarSprite.paint(g, titleBarSprite.getX(), titleBarSprite.getY());
						else
						{
							fillGradient(g, x, y, this.width, titleHeight, highlightColor, focusColor, 2);
							if (!titleShown)
							{
								g.setColor(0x000000);
								g.fillRect(x,  (y + titleHeight) - 1, this.width, 1);
							}
						}
					}
				} else
					fillGradient(g, x, y, this.width, titleHeight, highlightColor, focusColor, 2);
			} else
			{
				if( !paused )
					fillGradient(g, x, y, this.width, titleHeight, highlightColor, focusColor, 2);
			}
			// The title text is drawn even while paused.
			drawTitle(g, x + titleBounds[0], titleBounds[3]);
		}
        // Bit 2 centers short content vertically: a 120-pixel list in a 200-pixel view moves down
        // 40.
        if ((alignFlags & 2) != 0 && contentHeight < viewHeight)
            y += (viewHeight - contentHeight) >> 1;

        // Type 0 draws only items that lie wholly inside the view, so a row at 180 with height 22
        // in a 200-pixel view is skipped rather than cut. On screen 3 the rows are drawn 6 pixels
        // lower.
        if (menuType == 0) // main menu items
        {
            for (int i = 0; i < itemCount; i++)
            {
                int itemX = x + originX + itemLayout[i * 4 + 0];
                int itemY = (menuType != 2 && ((DCValley3D.currentScreen == 3 )) ? itemLayout[i * 4 + 1] - scrollOffset + 6 : itemLayout[i * 4 + 1] - scrollOffset);
                int itemW = itemLayout[i * 4 + 2];
                int itemH = itemLayout[i * 4 + 3] - 2;
				
                if (itemY >= 0 && itemY + itemH <= viewHeight )
                {
					int drawY = (itemY + (y + contentTop));
					
					// The clip is set again for each item because drawPanel and drawItemText
					// change it.
					g.setClip(x + originX, y + contentTop, contentWidth, viewHeight );
					
					drawItem(g, i, itemX, drawY, itemW, itemH);
				}
            }
			
        } else
        {
            // Types 1 and 2 draw partly visible items too and let the clip cut them; here itemY
            // already includes contentTop.
            for (int i = 0; i < itemCount; i++)
            {
                int itemX = originX + itemLayout[i * 4 + 0];
                int itemY = contentTop + itemLayout[i * 4 + 1] - scrollOffset;
                int itemW = itemLayout[i * 4 + 2];
                int itemH = itemLayout[i * 4 + 3] - 2;
                if (itemY + itemH >= contentTop && itemY < contentTop + viewHeight)
                {
					g.setClip( x + originX, y + contentTop, contentWidth, viewHeight );
					
					drawItem(g, i, x + itemX, y + itemY, itemW, itemH);
                }
            }
        }
        // The up arrow is the top half of cursorImage, clipped to half its height.
        if (canScrollUp()) // up arrow
        {
            int arrowX = x + cursorX;
            int arrowY = y + cursorTopY;
			
			if( menuType == 0 && (DCValley3D.currentScreen == 3 ) )
			{
				g.setClip(arrowX - 0, arrowY + 0, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
				g.drawImage(cursorImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setClip(arrowX, arrowY, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
				g.drawImage(cursorImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
			}
        }
        if (canScrollDown()) // down arrow, lower half of the image
        {
            int arrowX = x + cursorX;
            int arrowY = y + cursorBottomY;
			if(menuType == 0 && (DCValley3D.currentScreen == 3 ) )
			{
				g.setClip(arrowX - 0, arrowY + 0, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
				// The image is drawn half its height higher so the clip shows only its lower half.
				g.drawImage(cursorImage, arrowX, arrowY - (cursorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			}
            else
			{
				g.setClip(arrowX, arrowY, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
				g.drawImage(cursorImage, arrowX, arrowY - (cursorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			}
        }
        // Restores the clip the caller had on entry.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * True only when the content overflows and the view is not at the top.
     */
    private boolean canScrollUp()
    {
        if (contentHeight > viewHeight)
        {
            return scrollOffset > 0;
        }
        return false;
    }
	
    /**
     * True only when the content overflows and the view has not reached its bottom.
     */
    private boolean canScrollDown()
    {
        if (contentHeight > viewHeight)
        {
            boolean canScroll;
            return canScroll = scrollOffset + viewHeight < contentHeight;
        }
        return false;
    }
	
    /**
     * Turns a key event into a result pair for tick: {1, selected item's action}, {0, key code},
     * or {1, pending value} when itemPending holds a positive value for the key. Type 0 is a press
     * mapped through getGameAction, 1 a release that stops scrolling, and 3 a soft-key press using
     * the raw code. Keys are ignored while an earlier result is unread. Type-0 menus need
     * selectedIndex to name a slot.
     */
    public final void handleKey(int keyCode, int type)
    {
        int result = -1;
        if (!hasResult)
            switch (type)
            {
            case 0:
                keyCode = DeviceUtil.getGameAction(keyCode);
                // On an option item, left and right cycle the choice with wrap-around.
                if (menuType == 0 && (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5))
                {
                    int oldSelection = itemSelections[selectedIndex];
                    if (keyCode == Canvas.KEY_NUM4)
                        itemSelections[selectedIndex]--;
                    else
                    if (keyCode == Canvas.KEY_NUM6)
                        itemSelections[selectedIndex]++;
                    // With 3 options, left from 0 gives -1 and (-1 + 3) % 3 = 2.
                    itemSelections[selectedIndex] = (itemSelections[selectedIndex] + itemOptionCounts[selectedIndex]) % itemOptionCounts[selectedIndex];
                    // A result is stored only when the choice changed, so a one-option item
                    // reports nothing.
                    if (itemSelections[selectedIndex] != oldSelection)
                        result = 1;
                }
                if (keyCode == Canvas.KEY_NUM5)
                {
                    if (menuType == 0)
                    {
                        if (itemTypes[selectedIndex] == 0)
                            result = 1;
                        else
                        if (itemTypes[selectedIndex] == 5 || itemTypes[selectedIndex] == 4)
                        {
                            // Fire on an option item advances its choice by one with wrap-around
                            // and reports the action.
                            itemSelections[selectedIndex] = (itemSelections[selectedIndex] + 1) % itemOptionCounts[selectedIndex];
                            result = 1;
                        }
                    } else
                    if ((menuType == 2 || menuType == 1))
                    {
                        // Types 1 and 2 answer fire as if soft key slot 0 had been pressed.
                        if (cursorItems[0] != -1)
                        {
                            // itemPending is indexed by the key code; a positive value replaces
                            // the normal result.
                            if (itemPending[cursorItems[0]] > 0)
                            {
                                resultBuf[0] = 1;
                                resultBuf[1] = itemPending[cursorItems[0]];
                                hasResult = true;
                                return ;
                            }
                            resultBuf[0] = 0;
                            resultBuf[1] = cursorItems[0];
                            hasResult = true;
                            return ;
                        }
                    }
                } else
                if (keyCode == Canvas.KEY_NUM2)
                {
                    if (menuType == 0)
                    {
                        int i;
                        // Moving up from the first item wraps to the last selectable one.
                        if ((i = findPrevItem(selectedIndex)) != -1)
                        {
                            selectItem(i);
                            refresh();
                        }
                    } else
                    {
                        // Types 1 and 2 scroll while the key is held; tick moves the view and the
                        // release stops it.
                        scrollDir = 2;
                    }
                } else
                if (keyCode == Canvas.KEY_NUM8)
                {
                    if (menuType == 0)
                    {
                        int i;
                        if ((i = findNextItem(selectedIndex)) != -1)
                        {
                            selectItem(i);
                            refresh();
                        }
                    } else
                    {
                        scrollDir = 1;
                    }
                }
                break;

            case 1: // key released
                scrollDir = 0;
                break;

            case 3:
                if (menuType == 0)
                {
                    if (keyCode == cursorItems[0])
                    {
                        // On an option item, slot 0's soft key also advances the choice before
                        // reporting the action.
                        if (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5)
                            itemSelections[selectedIndex] = (itemSelections[selectedIndex] + 1) % itemOptionCounts[selectedIndex];
                        result = 1;
                    } else
                    if (keyCode == cursorItems[1])
                    {
                        if (itemPending[keyCode] > 0)
                        {
                            resultBuf[0] = 1;
                            resultBuf[1] = itemPending[keyCode];
                            hasResult = true;
                            return ;
                        }
                        result = 0;
                    }
                } else
                {
                    // In types 1 and 2 every soft key reports its code unless a pending value
                    // exists for it.
                    if (itemPending[keyCode] > 0)
                    {
                        resultBuf[0] = 1;
                        resultBuf[1] = itemPending[keyCode];
                        hasResult = true;
                        return ;
                    }
                    result = 0;
                }
                break;
            }
        // A result stores the selected item's action for 1, or the key code for 0.
        if (result != -1)
        {
            hasResult = true;
            resultBuf[0] = result;
            if (result == 1)
                resultBuf[1] = itemActions[selectedIndex];
            else
                resultBuf[1] = keyCode;
        }
    }
	
    /**
     * Selects an item and restarts its marquee. When the content overflows, it scrolls in whole
     * rows so the item sits near the middle of the page. Example: rowHeight 24, pageSize 5,
     * content 240 (10 rows), offset 0 and the item at y 144 (row 6) give max(0, 4) = 4, min(4, 4)
     * = 4 and min(4, 5) = 4, so the offset becomes 96 and rows 4 to 8 show the item in the middle.
     */
    public final void selectItem(int index)
    {
        selectedIndex = index;
        selScrollPos = 0;
        selScrollX = 0;
        selScrollDir = 0;
        if (contentHeight > viewHeight)
        {
            int firstRow = scrollOffset / rowHeight;
            int rowsVisible = contentHeight / rowHeight;
            int itemRow = itemLayout[index * 4 + 1] / rowHeight;
            int rowsToSkip = Math.max(firstRow, itemRow - (pageSize >> 1));
            rowsToSkip = Math.min(rowsToSkip, itemRow - ((pageSize - 1) >> 1));
            rowsToSkip = Math.max(rowsToSkip, 0);
            // The last page is never scrolled past, so the final rows fill the view.
            rowsToSkip = Math.min(rowsToSkip, rowsVisible - pageSize);
            scrollOffset = rowsToSkip * rowHeight;
        } else
        {
            scrollOffset = 0;
        }
        selScrollDir = 0;
        selScrollX = 0;
    }

    /**
     * State 1 disables an item: navigation skips it, it draws with the dark icon and text color,
     * and it does not count toward contentHeight at the end of the list.
     */
    public final void setItemState(int index, int state)
    {
        itemStates[index] = state;
    }

    /**
     * Needs the option arrays, which exist only after an option item was added.
     */
    public final void setItemSelection(int index, int selection)
    {
        itemSelections[index] = selection;
    }

    /**
     * The index is the key code later looked up by handleKey; a value above 0 makes that key
     * report {1, value}.
     */
    public final void setItemPending(int itemIndex, int args)
    {
        itemPending[itemIndex] = args;
    }

    public final int getItemSelection(int index)
    {
        return itemSelections[index];
    }
	
    /**
     * Sets the font for item types other than 0, 3 and 5 and takes its height as line spacing.
     */
    public final void setFont(BitmapFont font)
    {
        defaultFont = font;
        lineSpacing = font.getHeight();
    }
	
    /**
     * Static, so the new fonts apply to every menu at once.
     */
    public static void setFonts(BitmapFont titlefont, BitmapFont menufont, BitmapFont itemfont)
    {
        titleFont = titlefont;
        menuFont = menufont;
        itemFont = itemfont;
    }	
	
    /**
     * Fills the rectangle in horizontal bands of stepSize pixels, each colored by interpolating
     * every channel at the band's top row. Height 9, step 4, from black to full blue gives bands
     * at rows 0, 4 and 8 with blue 0, 127 and 255; the last band is 1 pixel tall. Equal colors
     * take a single solid fill.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor,  int stepSize)
    {
        if( startColor != endColor )
        {
            int r0 = (startColor & 0xff0000) >> 16;
            int g0 = (startColor & 0xff00) >> 8;
            int b0 = startColor & 0xff;
            int r1 = ((endColor & 0xff0000) >> 16) - r0;
            int g1 = ((endColor & 0xff00) >> 8) - g0;
            int b1 = (endColor & 0xff) - b0;
            int i = 0;
			
            while (i < height)
            {
                // The last band is shortened so nothing is drawn below the rectangle.
                if (i + stepSize > height)
                    stepSize = height - i;
                g.setColor(
                    r0 + (i * r1) / (height - 1),
                    g0 + (i * g1) / (height - 1),
                    b0 + (i * b1) / (height - 1));
                g.fillRect(x, y + i, width, stepSize);
                i += stepSize;
            }
        } else
        {
            g.setColor(startColor);
            g.fillRect(x, y, width, height);
        }
    }
 	
    /**
     * Breaks s into lines no wider than maxWidth, measuring one character at a time; the first
     * indentRows lines lose indent pixels to leave room beside an icon. A line breaks at its last
     * space (dropping the space), or, lacking one, before the character that overflowed. With
     * 6-pixel characters and width 20, "ab cd" gives "ab" and "cd". An empty string gives one
     * empty line.
     */
    private static String[] wrapText(String s, BitmapFont font, int maxWidth, int indent, int indentRows)
    {
        if (s.length() == 0)
            return (new String[] {
    s
            });
        int index = 0;
        int newLineIndex = 0;
        int paragraphEnd = s.length();
        Vector vector = new Vector();
        for (int currentRow = 0; newLineIndex < paragraphEnd;)
        {
            // paragraphs are separated by a literal backslash followed by 'n'
            if ((newLineIndex = s.indexOf("\\n", index)) == -1)
                newLineIndex = paragraphEnd;
            boolean flag = false;
	    	int charIndex = index;
	    	int offset = 0;
            while (!flag)
            {
		    	charIndex = index;
		    	offset = 0;
		    	int lastSpace = -1;
		    	int rowWidth = maxWidth;
		    	// Rows beside an icon are narrower by the icon's width.
		    	if (currentRow < indentRows)
				    rowWidth -= indent;
		    	while (offset < rowWidth && charIndex < newLineIndex)
		    	{
					char ch = s.charAt(charIndex);
					offset += font.getStringWidth("" + ch);
					charIndex++;
					if (ch == ' ')
				    	lastSpace = charIndex;
		    	}

		    	// The rest of the paragraph fits, so this is its last line.
		    	if (charIndex == newLineIndex && offset <= rowWidth)
				    flag = true;
		    	else
		    	if (lastSpace != -1)
				    charIndex = lastSpace - 1;
		    	else
				    charIndex--;
                vector.addElement(s.substring(index, charIndex));
                currentRow++;
                // After a paragraph's last line the two-character separator is skipped; after a
                // break at a space only the space is.
                if (flag && charIndex < paragraphEnd)
                    charIndex += 2;
                else
		    	if (lastSpace != -1)
				    charIndex++;
                index = charIndex;
            }

        }

        String result[] = new String[vector.size()];
        for (int r = 0; r < result.length; r++)
            result[r] = (String)vector.elementAt(r);

        return result;
    }

    /**
     * Wraps without an icon indent.
     */
    private static String[] wrapText(String s, BitmapFont font, int maxWidth)
    {
        return wrapText(s, font, maxWidth, 0, 0);
    }
	
    /**
     * Walks forward with wrap-around, testing each slot once and ending with fromIndex itself, and
     * returns the first selectable, enabled slot or -1. With 5 items, starting at 3 tests 4, 0, 1,
     * 2, 3; starting at -1 tests 0 through 4.
     */
    private int findNextItem(int fromIndex)
    {
        if (itemCount == 0)
            return -1;
        for (int i = itemCount; i > 0; i--)
        {
            fromIndex = (fromIndex + 1) % itemCount;
            if (isSelectable(fromIndex) && itemStates[fromIndex] != 1)
                return fromIndex;
        }
        return -1;
    }
	
    /**
     * Walks backward with wrap-around, testing each slot once and ending with fromIndex itself; -1
     * is treated as 0, so the search starts at the last item. With 5 items, starting at 0 tests 4,
     * 3, 2, 1, 0.
     */
    private int findPrevItem(int fromIndex)
    {
        if (itemCount == 0)
            return -1;
        if (fromIndex == -1)
            fromIndex = 0;
        for (int i = itemCount; i > 0; i--)
        {
            fromIndex = ((fromIndex + itemCount) - 1) % itemCount;
            if (isSelectable(fromIndex) && itemStates[fromIndex] != 1)
                return fromIndex;
        }
        return -1;
    }
	
    /**
     * The option arrays are made on the first option item at the current itemCount; setup drops
     * them so a new item count gets new arrays.
     */
    private void setItemOptions(int index, String labels[], Image icons[], int selection, int optCount)
    {
        if (itemSelections == null)
        {
            itemSelections = new int[itemCount];
            itemOptionCounts = new int[itemCount];
            itemValues = new String[itemCount][];
            itemValueIcons = new Image[itemCount][];
        }
        itemValues[index] = labels;
        itemSelections[index] = selection;
        itemOptionCounts[index] = optCount;
        itemValueIcons[index] = icons;
    }

    /**
     * Draws the icon for an item, or the title icon when index is -2. Enabled items use icon 1
     * when selected and icon 0 otherwise; disabled items use icon 2. The icon is centered
     * horizontally in the given width. Vertically it is centered in type 0; in other types it is
     * top-aligned, or centered within its own text rows when the text runs past them.
     */
    private void drawItemIcon(Graphics g, int index, int x, int y, int width, int height)
    {
        Image icon = null;
	if (index == -2){
		icon = titleIcon;
	}else if (itemIcons[index] != null)
	{
		if (itemStates[index] == 0)
		{
		    if (selectedIndex == index)
		        icon = itemIcons[index][1];
		    else
		        icon = itemIcons[index][0];
		} else if (itemStates[index] == 1)
		    icon = itemIcons[index][2];
	}

        if (icon != null)
        {
            int iconX = x + (width >> 1) - icon.getWidth() / 2;
            int iconY = y + (height >> 1) - icon.getHeight() / 2;
            if (menuType == 0)
                iconY = y + (height >> 1) - icon.getHeight() / 2;
            else
            if (index == -2 || itemTexts[index] == null || itemTexts[index].length <= itemIconRows[index])
                iconY = y;
            else
                iconY = y + ((itemIconRows[index] * (lineSpacing + 1) - icon.getHeight()) / 2);
            g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws an item's text, or the title's when index is -2, in a color that depends on selection
     * and state. The title and type-0 items draw one vertically centered line, clipped and shifted
     * by the marquee offset when it is too wide. Other items draw their wrapped lines, skipping
     * lines outside the clip.
     */
    private void drawItemText(Graphics g, int index, int x, int y, int width, int height)
    {
        String text[] = null;
        if (index == -2)
            text = titleLines;
        else
            text = itemTexts[index];
        if (text != null)
        {
            int xOffset = 4;
            int startX = x + xOffset;
            int lineHeight = 0;
            Object font = null;
            if (index == -2)
            {
                lineHeight = titleFont.getHeight();
                font = titleFont;
            } else
            {
                lineHeight = lineSpacing;
                font = itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index] == 5 ? itemFont : defaultFont;
            }
            // Selection is tested first, so a selected item takes the selection color even when
            // disabled.
            if (index == selectedIndex)
                g.setColor(0xEA7F00);
            else
            if (index == -2)
                g.setColor(0x731401);
            else
            if (itemStates[index] == 0)
                g.setColor(textColor);
            else
            if (itemStates[index] == 1)
                g.setColor(0x5D3301);
			    
            if (index == -2 || menuType == 0)
            {
                int textYOffset = (height - lineHeight) >> 1;
                int textWidth = ((BitmapFont) (font)).getStringWidth(text[0]);
                // The box keeps 8 pixels of padding, matching the 8 added to text widths in
                // layout.
                boolean fits = textWidth <= width - 8;
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipWidth = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();
                int drawX = startX;
                if (!fits)
                {
                    // text is wider than the box: clip it and scroll it horizontally
                    int clipRight = oldClipX + oldClipWidth;
                    int clipBottom = oldClipY + oldClipHeight;
                    int newClipX = Math.max(oldClipX, startX);
                    int newClipY = Math.max(oldClipY, y);
                    // Intersects the text box with the current clip; the max keeps the width from
                    // going negative when they do not overlap.
                    int newClipWidth = Math.max(newClipX, Math.min(clipRight, startX + (width - 8))) - newClipX;
                    int newClipHeight = Math.max(newClipY, Math.min(clipBottom, y + height)) - newClipY;
                    g.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
                    if (index == -2)
                    {
                        // Negative marquee offsets leave the text at its start, and the offset is
                        // capped at the overflow, so the end of the text stops at the box edge.
                        if (titleScrollOffset >= 0)
                            drawX -= Math.min(textWidth - (titleTextWidth - 8), titleScrollOffset);
                    } else
                    if (index == selectedIndex)
                        if (selScrollX >= 0)
                            drawX -= Math.min(textWidth - (itemTextWidths[index] - 8), selScrollX);
                }
                ((BitmapFont) (font)).drawString(g, text[0], drawX,
                    y + textYOffset, 20);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            } else
            {
                int top = y;
                int lineStep = lineHeight + 1;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int lineToStartDrawing = 0;
                if (top < clipY)
                    lineToStartDrawing = (clipY - top) / lineStep;
                int linesInClip = ((clipY + clipHeight) - top) / lineStep + 1;
                if (clipHeight % lineStep == 0)
                    linesInClip++;
                int lastLine = Math.min(lineToStartDrawing + linesInClip,
                    itemTexts[index].length);
                int iconWidth = 0;
                int iconRows = 0;
                if (menuType != 0)
                {
                    iconWidth = itemIconXs[index];
                    iconRows = itemIconRows[index];
                }
                int line = lineToStartDrawing;
                while (line < lastLine) // draw only the lines inside the clip
                {
                    String string = itemTexts[index][line];
                    int lineX = startX;
                    int lineY = top + lineStep * line;
                    // Lines beside the icon are indented past it; the others are centered when bit
                    // 1 of alignFlags is set.
                    if (line < iconRows)
                        lineX += iconWidth;
                    else
                    if ((alignFlags & 1) != 0)
                    {
                        lineX += ((width - ((BitmapFont) (font)).getStringWidth(string)) >> 1) - 4 - 8;
                    }
                    ((BitmapFont) (font)).drawString(g, string, lineX, lineY,
                        20);
                    line++;
                }
            }
        }
    }

    /**
     * Draws the title text to the right of the title icon, offset down by an eighth of the bar
     * sprite's height.
     */
    private void drawTitle(Graphics g, int x, int height)
    {
        int width = 0;
        width = titleTextWidth;
        int y = titleBarSprite.getHeight() >> 3;
        drawItemText(g, -2, x + titleIconWidth, y, width, height);
    }

    /**
     * Draws one item: the panel (which only swaps fonts and the clip), then its icon, its text
     * and, for type 5, its current option value.
     */
    private void drawItem(Graphics g, int index, int x, int y, int width, int height)
    {
        int xOffset = itemTextWidths[index];
        int iconWidth = itemIconXs[index];
        // In types 1 and 2 text lines are indented beside the icon inside drawItemText, so the
        // text box does not start after the icon.
        if (menuType != 0 && xOffset > 0)
            iconWidth = 0;
        if (menuType == 0 && index == selectedIndex)
        {
            if (isOpen)
            {
                int iconX = x;
                int iconW = contentWidth;
                if (itemIcons != null && itemIcons[index] != null && itemIcons[index][0] != null)
                {
                    iconX += itemIcons[index][0].getWidth();
                    iconW -= itemIcons[index][0].getWidth();
                }

                // The panel starts after the item's first icon and spans the rest of the content
                // width.
                drawPanel(g, iconX, y, iconW, height, true);
            } else
            {
                // While closed, the selected row is a solid bar across the content width.
                g.setColor(selectedColor);
                g.fillRect(originX, y, contentWidth, height);
            }
        } else
        if (isSelectable(index) && isOpen)
        {
            int iconX = x;
            int iconW = contentWidth;
            if (itemIcons != null && itemIcons[index] != null && itemIcons[index][0] != null)
            {
                iconX += itemIcons[index][0].getWidth();
                iconW -= itemIcons[index][0].getWidth();
            }

            drawPanel(g, iconX, y, iconW, height, false);
        }
        if( (DCValley3D.gameMode == 0) && (DCValley3D.currentScreen == 3 ) )
	    	drawItemIcon(g, index, x, y + 0, itemIconXs[index], height);
        else
		drawItemIcon(g, index, x, y, itemIconXs[index], height);
		
        if( (DCValley3D.gameMode == 0) && (DCValley3D.currentScreen == 3) )
		drawItemText(g, index, x + iconWidth, y + 0, xOffset + 20, height);
        else
		drawItemText(g, index, x + iconWidth, y, xOffset + 20, height);
			
        if (itemTypes[index] == 5)
            drawItemValue(g, index, x, y, width, height);
    }

    /**
     * Right-aligns the option value: its icon column, then its label 4 pixels later. With x 6,
     * width 228, label column 50 and icon column 28, the column starts at 156, the icon is
     * centered at 170 and the label starts at 188.
     */
    private void drawItemValue(Graphics g, int index, int x, int y, int width, int height)
    {
        int itemValueWidth = itemValueWidths[index];
        int itemValueIconWidth = itemIconWidths[index];
        int itemValueX = (x + width - itemValueWidth) - itemValueIconWidth;
        int itemSelection = itemSelections[index];
        Image itemValueIcon = null;
        // itemSelection indexes both the icon and label arrays; either may be shorter than the
        // option count, and an option past its end has no icon or no label.
        if (itemValueIcons[index] != null && itemSelection < itemValueIcons[index].length && (itemValueIcon = itemValueIcons[index][itemSelection]) != null)
            g.drawImage(itemValueIcon, itemValueX + (itemValueIconWidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        String itemValue;
        if (itemValues[index] != null && itemSelection < itemValues[index].length && (itemValue = itemValues[index][itemSelection]) != null)
        {
            int itemValueX2 = itemValueX + itemValueIconWidth + 4;
            BitmapFont itemValueFont = itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index] == 5 ? itemFont : defaultFont;
            itemValueFont.drawString(g, itemValue, itemValueX2, y + ((height - itemValueFont.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }
	
    // moves the marquee offset of a text that does not fit its box back and forth, one pixel per 40 ms
    private void updateMarquee(int millisDT, int textWidth, int boxWidth)
    {
        // With a 150-pixel text in a 108-pixel box the overflow is 50, and the offset bounces
        // between -25 and 75. Holding at -25 to 0 and at 50 to 75 pauses the text for one second
        // at each end.
        int overflow = textWidth - (boxWidth - 8);
        if (overflow <= 0)
        {
            marqueeOffset = 0;
            return;
        }
        int maxOffset = overflow + 25;
        marqueeTimer -= millisDT;
        // The timer carries leftover time, so every full 40 ms moves one pixel. From 0, 100 ms
        // gives three steps and leaves 20 ms.
        while (marqueeTimer < 0)
        {
            if (marqueeDir == 1)
                marqueeOffset++;
            else
                marqueeOffset--;
            if (marqueeOffset > maxOffset)
            {
                marqueeOffset = maxOffset;
                marqueeDir = 0;
            } else
            if (marqueeOffset < -25)
            {
                marqueeOffset = -25;
                marqueeDir = 1;
            }
            marqueeTimer += 40;
        }
    }
	
    /**
     * Loads the title's marquee state into the shared marquee fields, advances it and stores it
     * back.
     */
    private void updateTitleScroll(int millisDT)
    {
        if (titleLines != null)
        {
            marqueeTimer = titleScrollVel;
            marqueeOffset = titleScrollOffset;
            marqueeDir = titleScrollDir;
            updateMarquee(millisDT, titleFont.
                    getStringWidth(titleLines[0]), titleTextWidth);
            titleScrollOffset = marqueeOffset;
            titleScrollDir = marqueeDir;
            titleScrollVel = marqueeTimer;
        }
    }
	
    /**
     * Only the selected item scrolls; selectItem zeroes its state, so a newly selected item starts
     * from the beginning.
     */
    private void updateItemScroll(int index, int millisDT)
    {
        if (index == selectedIndex)
        {
            if (itemTexts[index] != null)
            {
                marqueeTimer = selScrollPos;
                String text[];
                if ((text = itemTexts[index]) != null)
                {
                    marqueeOffset = selScrollX;
                    marqueeDir = selScrollDir;
                    updateMarquee(millisDT, (itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index] == 5 ? itemFont : defaultFont).
                            getStringWidth(text[0]), itemTextWidths[index]);
                    selScrollX = marqueeOffset;
                    selScrollDir = marqueeDir;
                }
                selScrollPos = marqueeTimer;
            }
        }
    }

    /**
     * Types 0, 3, 4 and 5 can be selected; the empty type -1 and table rows (6) cannot.
     */
    private boolean isSelectable(int index)
    {
        if (itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index] == 4 || itemTypes[index] == 5)
            return true;
        return false;
    }

    /**
     * Runs the full layout again at the current size, e.g. after items or the title changed.
     */
    public final void relayout()
    {
        resize(width, height);
    }

    /**
     * Renders the shared cursor sprite at its own position; it needs a prior setup to have loaded
     * it.
     */
    public static void flushCursor()
    {
        cursorSprite.render(cursorSprite.getX(), cursorSprite.getY());
    }

    /**
     * Fills the three frame tiles (corner, edge, fill) from the first frame of each sequence's
     * first layer; drawCursorFrame needs this first.
     */
    public static void loadCursorFrames()
    {
        cursorFrames = new Frame[3];
    	int[] ids = new int[] {2097224, 2097225, 2097220};
        for (int i = 0; i < 3; i++)
        {
            Frame temp[] = new Frame[1];
	    	Sequence frame = ResourceLoader.load(ids[i], true);
            frame.getLayer(0).getFrames(temp);
            cursorFrames[i] = temp[0];
        }
    }

    /**
     * Tiles a frame over the area in whole tiles of the corner tile's size: corners from tile 0,
     * edges from tile 1, the inside from tile 2, each with its own fourth argument. A 100 by 60
     * area with 16-pixel tiles gives 6 columns and 3 rows, with one middle row.
     */
    public static void drawCursorFrame(int x, int y, int width, int height)
    {
        FrameRenderer r = DeviceUtil.getFrameRenderer();
        int size = cursorFrames[0].getSize();
		height /= size;
		int numHorizTiles = width / size;
		int startX = x;
		// top row: corners and edge
		r.drawFrame(cursorFrames[0], x, y, 0, 0);
		x += size;
		for (int i = 1; i < numHorizTiles - 1; i++)
		{
		    r.drawFrame(cursorFrames[1], x, y, 0, 0);
		    x += size;
		}
		r.drawFrame(cursorFrames[0], x, y, 1, 0);
		y += size;
		for (int j = 1; j < height - 1; j++)
		{
			x = startX;
	   		r.drawFrame(cursorFrames[1], x, y, 16, 0);
		    x += size;
		    for (int i = 1; i < numHorizTiles - 1; i++)
			{
		        r.drawFrame(cursorFrames[2], x, y, 0, 0);
		        x += size;
		    }
	   		r.drawFrame(cursorFrames[1], x, y, 4, 0);
	    	y += size;
		}
		x = startX;
        r.drawFrame(cursorFrames[0], x, y, 2, 0);
		x += size;
		for (int i = 1; i < numHorizTiles - 1; i++)
		{
	    	r.drawFrame(cursorFrames[1], x, y, 2, 0);
	    	x += size;
		}
		r.drawFrame(cursorFrames[0], x, y, 8, 0);
    }
	
    /**
     * Draws nothing itself: it switches the shared item font (one for the selected item, another
     * for the rest) and then leaves the clip at the menu's size from the origin. Paused menus keep
     * their fonts and clip.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height, boolean selected)
    {
		if( !paused )
		{
			g.setClip(x, y, width, height);
    	    if( selected )
		    	setFonts(DCValley3D.boldFont, DCValley3D.menuFont, DCValley3D.hintFont);
			else
		    	setFonts(DCValley3D.boldFont, DCValley3D.menuFont, DCValley3D.mainFont);
    	    g.setClip(0, 0, this.width, this.height);
		}
    }

    private int columnWeights[][]; //column width in % of the free width, -1 = sized to content
    private String cellTexts[][]; //row column texts (store labels here at first, wrap them later)
    private Image cellIcons[][]; //row column icons
    private String cellLines[][][]; //wrapped text for cellText
    private int columnWidths[][]; //absolute widths for row tables
    private int rowHeights[][]; //absolute heights for row tables (item type 6)
    public boolean visible;
    /**
     * When set, layoutItems keeps a line of item font plus 4 above the items.
     */
    private boolean hasScrollbar;
    private static Sprite topSprite = null;
    private static Sprite titleBarSprite = null;
    private static Sprite cursorSprite = null;
    private static Sprite scrollSprite = null;
    private int menuType;
    private int width;
    private int height;
    private int itemCount;
    private int originX; //origin on x-axis
    private int contentTop; // y where the item area starts
    private int contentWidth;
    private int viewHeight; // visible height of the item area
    private int pageSize;   // number of rows visible at once
    private int rowHeight;
    /**
     * Set by handleKey and cleared by tick; while set, handleKey ignores keys.
     */
    private boolean hasResult;
    /**
     * Result pair: {0, key code} or {1, action or pending value}.
     */
    private final int resultBuf[] = new int[2];
    private int scrollDir; //scroll direction: 0=stop, 1=down, 2=up
    private int scrollOffset; // vertical scroll offset of the items
    /**
     * Milliseconds of held-key scrolling not yet turned into pixels.
     */
    private int scrollAccum;
    /**
     * Bottom of the last enabled item, measured from the top of the item area.
     */
    private int contentHeight;
    private int cursorX; //x coord of the scroll arrows
    private int cursorTopY; //y coord of the up arrow
    private int cursorBottomY;
    /**
     * Soft-key codes for slots 0 and 1; -1 means unassigned.
     */
    private final int cursorItems[] = new int[2];
    private int alignFlags; //layout alignment flags
    private int lineSpacing; //line spacing for texts
    private BitmapFont defaultFont;
    private boolean hasTitle;
    private int layoutFlags;  // title layout flags, 1 = centered
    /**
     * Title marquee state: offset in pixels, leftover timer and direction, copied in and out of
     * the shared marquee fields.
     */
    private int titleScrollOffset;
    private int titleScrollVel;
    private int titleScrollDir;
    private int titleHeight;
    private int titleTextWidth; //title text width
    private int titleIconWidth; //title icon width
    /**
     * Selected item's marquee offset, direction and leftover timer.
     */
    private int selScrollX;
    private int selScrollDir;
    private int selScrollPos;
    /**
     * Working copies used by updateMarquee for whichever text is being advanced.
     */
    private int marqueeTimer;
    private int marqueeOffset;
    private int marqueeDir;
    private int scrollBarWidth;
    private String titleText;
    private String titleLines[];
    private Image titleIcon;
    /**
     * Title box as x, y, width and height.
     */
    private int titleBounds[];
    private int itemTypes[]; //item types, -1 = empty
    private int itemActions[]; // item action on selection
    private int itemLayout[]; // x, y, width, height of each item
    private int itemIconRows[]; //text lines beside the icon
    private int itemTextWidths[]; // menu text width
    private int itemIconXs[]; // icon column widths
    private Image itemIcons[][]; //icons[item][state], where states are 0=normal, 1=selected, 2=dark
    private String itemLabels[]; //full item texts come here, are wrapped later
    private String itemTexts[][]; //wrapped item texts
    private int itemStates[]; //item states: 0 = normal, 1 = not available/disabled
    private int itemValueWidths[]; // text widths of the option values
    /**
     * Width of each option item's icon column.
     */
    private int itemIconWidths[];
    private String itemValues[][]; //option value strings
    private Image itemValueIcons[][]; //option value icons, indexed by selection
    private int itemSelections[]; //item option selected
    private int itemOptionCounts[]; //item option counts for each item
    public int textColor; //menu text color
    private int borderColor;
    private int bgColor;
    private int selectedColor;
    private int highlightColor;
    private int focusColor;
    /**
     * False when the title is drawn as a gradient with an underline instead of the bar sprite.
     */
    private boolean titleShown;
    public int selectedIndex; //index of selected item
    private static Image cursorImage; //scroll arrow image
    public static Frame cursorFrames[] = null; //frame tiles (used for menu type 2)
    private static int frameTicks;
    /**
     * Chooses sprite backgrounds and panels over plain fills in paint and drawItem.
     */
    public boolean isOpen;

    /**
     * Indexed by key code; a value above 0 makes that key report {1, value}.
     */
    private int itemPending[] = new int[40];
}
