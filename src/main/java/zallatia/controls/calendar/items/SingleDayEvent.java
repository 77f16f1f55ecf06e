/*
 * Gathers one day's display items and lays them out inside a drawing area. add filters out absence
 * rows and duplicates. process turns each item's dates into Y coordinates, sorts the items, groups
 * overlapping ones into blocks, and splits the width evenly among each block's columns. clear
 * resets the list and both flags so the instance can be reused for another day.
 */
package zallatia.controls.calendar.items;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.CalendarMeasure;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SingleDayEvent
{
	private final DisplayItemByLengthComparator _displayItemByLengthDescComparator;
	private final DisplayItemByStartComparator _displayItemByStartComparator;
	private final CalendarData _calendarData;

	private final List<DisplayItem> _items;

	private boolean _isHolidayDay;
	private boolean _hasAbsence;

	/*
	 * Public methods
	 */
	public SingleDayEvent(CalendarData calendarData)
	{
		_displayItemByLengthDescComparator = new DisplayItemByLengthComparator(false);
		_displayItemByStartComparator = new DisplayItemByStartComparator(true);
		_items = new ArrayList<DisplayItem>();

		_calendarData = calendarData;
	}

	/**
	 * Casts to EventItem, so any other DisplayItem subtype fails here. The first absence row sets
	 * _hasAbsence and is not added. Once that flag is set, the stereotype check is skipped, so
	 * later absence rows are added like any other. Items with a null row are always kept.
	 */
	public void add(DisplayItem displayItem) throws NumberFormatException
	{
		boolean isAbsence = false;
		
		EventItem eventItem = (EventItem)displayItem;
		DataRow eventRow = eventItem.getEventRow();
		
		if (eventRow == null)
		{
			isAbsence = false;
		}
		else if (!_hasAbsence)
		{
			Integer activityStereotypeId = eventRow.getValueAsInt("ActivityStereotypeId");			
			isAbsence = activityStereotypeId.equals(CalendarData.AbsenceStereotype);
			_hasAbsence = isAbsence;
		}

		if (!isAbsence)
		{
			// Duplicates are detected with equals, so adding the same item twice keeps one entry.
			if (!_items.contains(displayItem))
			{
				_items.add(displayItem);
			}
		}
	}
	
	public void clear() {
		_hasAbsence = false;
        _isHolidayDay = false;

        _items.clear();
    }

	public boolean hasAbsence()
	{
		return _hasAbsence;
	}

	public boolean isHolidayDay()
	{
		return _isHolidayDay;
	}

	/**
	 * Writes coordinates into the items themselves; nothing is returned. A zero or negative width
	 * or height leaves every item untouched.
	 */
	public void process(float originX, float originY, float maxX, float maxY, float halfHour, float positiveHour, float minItemHeight)
	{
		float width = maxX - originX;
		float height = maxY - originY;

		if(width <= 0.0f || height <= 0.0f)
		{
			return;
		}

		// Prepare y coords
		final int currentDay = _calendarData.getCurrentDate().get(Calendar.DAY_OF_MONTH);
		final int startDay = _calendarData.getDayHourBegin();

		for(DisplayItem displayItem : _items)
		{
			calculateYCoords(displayItem, currentDay, originY, maxY, positiveHour, minItemHeight, startDay);
		}

		// Prepare for placing elements into row
		sortDisplayItemCollectionByLength();
		sortDisplayItemCollectionByStart();

		List<Block> blocks = new ArrayList<Block>();

		// Process row block
		for(DisplayItem di : _items)
		{
			Block lastBlock = getLastBlock(blocks);

			if(lastBlock == null || !lastBlock.overlapsWith(di))
			{
				Block block = new Block();
				blocks.add(block);

				lastBlock = block;
			}

			lastBlock.addDisplayItem(di);
		}

		// Define children bound rect
		for(Block block : blocks)
		{
			// block.process runs first because setupXCoords reads the column count and each item's
			// column from the block.
			block.process();
			setupXCoords(block, width, originX);
		}
	}
	
	public boolean removeItem(DisplayItem displayItem)
	{
		return _items.remove(displayItem);
	}

	public void setIsHoliday(boolean isHoliday)
	{
		_isHolidayDay = isHoliday;
	}	
	
	/*
	 * Private methods
	 */
	private void calculateYCoords(DisplayItem displayItem, int currentDay, float originY, float maxY, float positiveHour, float minItemHeight, int startDay)
	{
		EventItem eventItem = (EventItem)displayItem;
		
		Date startDate = eventItem.getStartDate();
		Date endDate = eventItem.getEndDate();
		
		int startHour = startDate.getHours();
		int startMin = startDate.getMinutes();
		int startDayOfMonth = startDate.getDayOfMonth();
		int endHour = endDate.getHours();
		int endMin = endDate.getMinutes();
		int endDayOfMonth = endDate.getDayOfMonth();
		int endSec = endDate.getSeconds();
		
		float startMinY = CalendarMeasure.calculateMinutesHeight(startMin, positiveHour);
		// Hours are counted from the day's first shown hour: with startDay 8, a 9:00 start gives
		// 1, so start = originY + 1 × positiveHour plus the minutes height.
		float startHourY = (float) (startHour - startDay);
		float endMinY = CalendarMeasure.calculateMinutesHeight(endMin, endSec, positiveHour);
		float endHourY = (float) (endHour - startDay);

		// Normalize coords
		float start;
		float end;

		// Multi-day event: it starts at originY on days after its start day. It runs to the
		// 24-hour mark, originY + (24 - startDay) × positiveHour, on days before its end day. Only the day of
		// month is compared.
		if (!DateCalculator.isTheSameDay(startDate, endDate))
		{
			if (currentDay == startDayOfMonth)
			{
				start = originY + startHourY * positiveHour + startMinY;
			}
			else
			{
				start = originY;
			}

			if (currentDay == endDayOfMonth)
			{
				end = originY + endHourY * positiveHour + endMinY;
			}
			else
			{
				// Runs to the bottom of the shown hours: with startDay 8 and positiveHour 60, end
				// = originY + 60 × 16 = originY + 960.
				end = originY + positiveHour * (24.0f - startDay);
			}
		}
		else
		{
			start = originY + startHourY * positiveHour + startMinY;
			end = originY + endHourY * positiveHour + endMinY;
		}

		// Setup normalized coords
		eventItem.setBeginY(start);

		// Enforces a minimum visible height, also when end lies before start. With minItemHeight
		// 20 and a span of 5, endY becomes start + 20.
		if(end - start < minItemHeight)
		{
			eventItem.setEndY(start + minItemHeight);
		}
		else
		{
			eventItem.setEndY(end);
		}
	}

	/**
	 * Returns null for an empty list, which process treats as needing a new block.
	 */
	private Block getLastBlock(List<Block> blocks)
	{
		int blocksCount = blocks.size();
		Block lastBlock;

		if(blocksCount == 0)
		{
			lastBlock = null;
		}
		else
		{
			lastBlock = blocks.get(blocksCount - 1);
		}

		return lastBlock;
	}

	private void setupXCoords(Block block, float width, float originX)
	{
		int columnCount = block.getColumnCount();
		// Example: width 300 and 3 columns give 100 each, so an item in column 2 spans originX +
		// 200 to originX + 300.
		float columnWidth = width / (float)columnCount;
		Iterator<DisplayItem> iterator = block.itemIterator();

		while(iterator.hasNext())
		{
			DisplayItem child = iterator.next();
			Column col = child.getColumn();
			int colId = col.getId();
			float startX = originX + columnWidth * colId;
			child.setBeginX(startX);
			child.setEndX(startX + columnWidth);
		}
	}

	private void sortDisplayItemCollectionByLength()
	{
		Collections.sort(_items, _displayItemByLengthDescComparator);
	}

	private void sortDisplayItemCollectionByStart()
	{
		Collections.sort(_items, _displayItemByStartComparator);
	}
}
