import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
	public static int arrowKey = 0;

	// Images required by system
	//
	public static Image[] images = null;


	/**
	 * set up the menu
	 *
	 * @param t_fntPlain the gray font
	 * @param t_fntWhite the white bordered font
	 * @param textWidth the maximum text width before forced word wrap
	 * @param images images required by system
	 * @param itemTexts raw text array which system will recycle
	 */
	public static final void setup(BitmapFont t_fntPlain, BitmapFont t_fntWhite, int textWidth, Image[] images, String[] itemTexts)
	{

		ListMenu.plainPainter = t_fntPlain;
		ListMenu.focusPainter = t_fntWhite;
		ListMenu.textWidth = textWidth;

		ListMenu.images = images;
		ListMenu.itemTexts = itemTexts;
	}


	/**
	 * sets the displaying range to which the system will align
	 * the menu items
	 */
	public static final void setRange(int top, int bottom)
	{
		// Range 40 to 139 with 20-pixel rows fits 100 / 20 = 5 rows. setup must run first to provide
		// the font.
		ListMenu.rangeTop = top;
		ListMenu.rangeBottom = bottom;

		// recalculate visible rows
		//
		visibleRows = (bottom - top + 1) / ListMenu.plainPainter.height;
	}


	/**
	 * The desired menu alignment
	 */
	public static final void setAlignment(int i)
	{
		alignment = i;
	}


	/**
	 * sets a label list
	 * the system activates only the first visibleRows [min(visibleRows, listItems.length)]
	 * other items are hidden until somebody scrolls the list
	 */
	public static final void setTextItems(String[] items)
	{
		pageTexts = items;

		rowsShown = (visibleRows > pageTexts.length) ? pageTexts.length : visibleRows;

		// BOTTOM anchors the last row to the end of the range; anything else centres the rows.
		// Range 40 to 139 with 3 rows of 20 puts top at (179 - 60) / 2 = 59.
		if (alignment == Graphics.BOTTOM)
		{
			top = rangeBottom - rowsShown * plainPainter.height;
		}
		else
		{
			// center allignment
			//
			top = (rangeTop + rangeBottom - rowsShown * plainPainter.height) / 2;
		}

		// 1000 keeps every row in the plain font unless it is selected.
		lockLimit = 1000;

		selected = -1;
		// Frozen text is shown without a cursor until showTextItems unfreezes it.
		frozen = true;
		// Rows start shifted by textWidth and slide in as paint halves slide.
		slide = textWidth;

		firstVisible = 0;
	}


	/**
	 * shows a label list as a selectable string menu
	 */
	public static final void showTextItems(String[] items)
	{
		setTextItems(items);
		frozen = false;
		useStrings = true;
		cursor = 0;
	}


	/**
	 * wraps and shows a long text as a string list
	 */
	public static final void setWrappedText(String text)
	{
		Vector list = plainPainter.wrapText(text, textWidth - 4);
		String[] ret = new String[list.size()];
		for (int iter = 0; iter < list.size(); iter++)
		{
			ret[iter] = (String)list.elementAt(iter);
		}
		setTextItems(ret);
	}


	/**
	 * Get the total drawn height of the menu
	 */
	public static final int getVisibleHeight()
	{
		return rowsShown * plainPainter.height;
	}


	/**
	 * sets an integer coded menu, the content is changeable but visible rows number cannot
	 * if visible rows number is larger than the items number, excess items are cropped
	 */
	public static final void setIntItems(int[] intItems)
	{
		itemIds = intItems;

		rowsShown = (visibleRows > itemIds.length) ? itemIds.length : visibleRows;

		if (alignment == Graphics.BOTTOM)
		{
			top = rangeBottom - rowsShown * plainPainter.height;
		}
		else
		{
			// center allignment
			//
			top = (rangeTop + rangeBottom - rowsShown * plainPainter.height) / 2;
		}

		cursor = 0;
		cursorY = top;
		lockLimit = 1000;

		selected = -1;

		frozen = useStrings = false;

		slide = textWidth;
		arrowSpread = textWidth / 2;

		firstVisible = 0;

		pageTexts = null;
	}


	/**
	 * setting i-th menu item
	 *
	 * @param index the index to set, the arrow flag is ignored
	 * @param text the text of the label
	 */
	public static final void setItemText(int index, String text)
	{
		// 0xf7ffffff clears bit 0x8000000, the arrow flag, so flagged ids index itemTexts like
		// plain ones.
		itemTexts[index & 0xf7ffffff] = text;
	}


	/**
	 * changes text item (only in string works)
	 */
	public static final void setListText(int index, String text)
	{
		if ((pageTexts != null) && (index >= 0) && (index < pageTexts.length))
		{
			pageTexts[index] = text;
		}
	}


	/**
	 * Moves the cursor to a specified item
	 *
	 * @param index the value of the item to select
	 */
	 public static final void selectItem(int index)
	 {
		// check intItems for locate requested value
		//
		for (int iter = 0; iter < itemIds.length; iter++)
		{
			if (itemIds[iter] == index)
			{
				cursor = iter;
				// an item below the first page is shown on the last visible row
				firstVisible = (iter < visibleRows) ? 0 : iter - visibleRows + 1;
				cursorY = top + (iter - firstVisible) * plainPainter.height;
				return;
			}
		}
	 }


	 /**
	  * Get the value of the selected item (only in integer works)
	  *
	  * @return The value of the selected item
	  */
	 public static final int getSelectedValue()
	 {
		return itemIds[cursor];
	 }


	 /**
	  * changes the offset of visible items set
	  */
	 public static final void scrollPage(int key)
	 {

		// Keys are the Canvas game actions UP (1) and DOWN (6). Paging moves by a whole screen and
		// needs pageTexts.
		if (key == Canvas.UP)
		{
			if (firstVisible > 0)
			{
				firstVisible -= visibleRows;
			}
		}

		if (key == Canvas.DOWN)
		{
			if (firstVisible + visibleRows < pageTexts.length)
			{
				firstVisible += visibleRows;
			}
		}
	 }


	/**
	 * handle keypad
	 *
	 * @param key the pressed key
	 * @param code the game action of the key
	 * @return the selected item (on mode of integers this is the code of the selected item),
	 * -2 on the right soft key, -1 otherwise
	 */
	 public static final int handleKey(int key, int code)
	 {

		// number of items
		//
		final int len = useStrings ? pageTexts.length : itemIds.length;

		if (key == -7)
		{
			return -2;
		}

		if ((key == -6) || (code == Canvas.FIRE))
		{
			arrowKey = 0;

			// return integers when nothing is shown as string
			//
			if (!useStrings)
			{
				return itemIds[cursor];
			}

			return cursor;
		}

		if (code == Canvas.UP)
		{
			--cursor;

			// if the original selected index was 0, then selects the last item
			// and scrolls the page to end
			//
			if (cursor < 0)
			{
				cursor = len - 1;
				// Wrapping to the last item shows it on a full final page.
				firstVisible = len - rowsShown;
			}
			// if we have to scroll the dialoq now
			//
			else if (cursor < firstVisible)
			{
				--firstVisible;
			}

		}
		else if (code == Canvas.DOWN)
		{
			++cursor;

			// if the original selected index was the last item, then selects the first item
			// and scrolls the page to the beginning
			//
			if (cursor >= len)
			{
				cursor = 0;
				firstVisible = 0;
			}
			// if we have to scroll the dialog now
			//
			else if (cursor >= firstVisible + visibleRows)
			{
				++firstVisible;
			}

		}

		// arrows handling
		else if (!useStrings && ((itemIds[cursor] & 0x8000000) != 0))
		{
			// On arrow items, LEFT and RIGHT return the id and leave the key in arrowKey; confirming
			// sets it to 0.
			if ((code == Canvas.LEFT))
			{
				arrowKey = Canvas.LEFT;
				return itemIds[cursor];
			}
			else if ((code == Canvas.RIGHT))
			{
				arrowKey = Canvas.RIGHT;
				return itemIds[cursor];
			}

		}

		return -1;
	}


	/**
	 * this method draws the entire menu
	 *
	 * @param g the screen graphics context
	 */
	 public static final void paint(Graphics g)
	 {
		// first of all, we paint the cursor
		//
		if ((slide == 0) && !frozen)
		{
			g.setColor(0x000000);

			final int position = top + (cursor - firstVisible) * plainPainter.height;
			// The cursor eases halfway to its row each frame and snaps once halving stops moving
			// it: from 40 toward 100 it goes 70, 85, 92, 96, 98, 99, 100.
			final int halfway = (cursorY + position) >> 1;
			cursorY = (halfway != cursorY) ?
				halfway:
				position;

			// select correct string
			//
			final String text = !useStrings ?
				ListMenu.itemTexts[ListMenu.itemIds[cursor] & 0xf7ffffff]: ListMenu.pageTexts[cursor];

			final int textWidth = (plainPainter.stringWidth(text) >> 1) + 4;

			// Pulses 0, 1, 2, 3, 4, 3, 2, 1 over the eight cursorPhase frames.
			final int delta = (cursorPhase / 4 == 0) ?
				cursorPhase:
				(2 * 4 - cursorPhase);

			// The arrows ease toward half the text width plus 4 plus the pulse.
			arrowSpread = ((arrowSpread + (textWidth + delta)) >> 1);

			final boolean arrowed = !useStrings &&
				((itemIds[cursor] & 0x8000000) != 0);

			// 88 is the horizontal centre for all menu drawing; images 4 and 5 replace 0 and 1 on
			// arrow items.
			g.drawImage(images[arrowed?4:0], 88 - arrowSpread, cursorY + (plainPainter.height >> 1), Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(images[arrowed?5:1], 88 + arrowSpread, cursorY + (plainPainter.height >> 1), Graphics.VCENTER | Graphics.LEFT);

		}

		int positionY = top;

		// define the lenth of the cycle
		//
		int len = rowsShown;

		// if we are in freezed mode and the number of elements is not enough to complete rows show
		//
		if (frozen && firstVisible + rowsShown > pageTexts.length)
		{
			// Paging past the end leaves fewer rows to draw.
			len = pageTexts.length - firstVisible;
		}

		for (int iter = 0; iter < len; ++iter)
		{
			// The focus font is used only once sliding has ended and while blinkPhase is negative,
			// so it blinks for eight frames of every sixteen.
			final int actual = iter + firstVisible;

			// we choose the font first
			//
			BitmapFont currentFont = ((actual < lockLimit &&
				(selected != actual)) || (slide != 0) || (blinkPhase >= 0))?
				plainPainter:
				focusPainter;

			String text = null;

			// if we have to set an integer menu now, then we have to get the string from the texts array
			//
			if (frozen || useStrings)
			{
				text = pageTexts[actual];
			}
			else
			{
				text = itemTexts[itemIds[actual] & 0xf7ffffff];
			}

			if (text != null)
			{

				// Even rows slide in from the left, odd rows from the right.
				currentFont.drawString(g, text,
					88 + ((iter % 2 == 0 ? -1 : 1) * slide),
					positionY,
					Graphics.HCENTER);
			}

			positionY += plainPainter.height;
		}

		paintArrows(g, firstVisible > 0, firstVisible + visibleRows < (!frozen && !useStrings?itemIds.length:pageTexts.length));

		blinkPhase++;
		// blinkPhase cycles from -8 to 7.
		if (blinkPhase == 8)
		{
			blinkPhase = -8;
		}

		if (slide > 0)
		{
			slide = slide >> 1;
		}

		cursorPhase++;
		if (cursorPhase == 8)
		{
			cursorPhase = 0;
		}
	}

	public static final void paintArrows(Graphics g, boolean up, boolean down)
	{
		// draw up arrow if not the first element selected
		//
		if (up)
		{
			g.drawImage(images[2], 88, top - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// draw down arrow if not the last element is selected
		//
		if (down)
		{
			g.drawImage(images[3], 88, top + getVisibleHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}


	// items below this index use the plain font
	//
	public static int lockLimit = 0;

	// index of the selected element
	//
	public static int selected = -1;

	// is item set freezed
	//
	private static boolean frozen = false;

	// are we using strings and no integers?
	//
	private static boolean useStrings = false;

	// vertical range of the menu
	//
	private static int rangeTop = 0;
	private static int rangeBottom = 0;

	// menu alignment
	//
	private static int alignment = Graphics.VCENTER;

	// vertical position of the first item
	//
	public static int top = 0;

	// we assume that all labels have the same height
	//
	private static int visibleRows = 0;
	private static int rowsShown = 0;

	// maximum width of the text areas (first and last item alignement, word wrap)
	//
	private static int textWidth = 0;

	// phase of the sliding to the right position ("rolling up" of the menu)
	//
	private static int slide = 0;

	// cursor movement phase
	//
	private static int cursorPhase = 0;

	// current position of the cursor
	//
	private static int cursorY = 0;

	// how far the cursor arrows are
	//
	private static int arrowSpread = 0;

	// phase of the focus font blinking
	//
	private static int blinkPhase = 0;

	// fonts of the menu
	//
	public static BitmapFont plainPainter;
	public static BitmapFont focusPainter;

	// information, basic language pages, etc
	//
	private static String[] pageTexts = null;
	private static String[] itemTexts = null;
	private static int[] itemIds = null;

	// the position of the cursor
	//
	public static int cursor = 0;

	// the first visible element of the entire list
	//
	private static int firstVisible = 0;
}
