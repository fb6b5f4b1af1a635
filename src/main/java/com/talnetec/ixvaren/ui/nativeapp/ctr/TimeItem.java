/*
 * A selectable duration made of an amount and a unit, seconds or minutes. getSecond() normalises
 * the duration to seconds. genCommonTimeItemList() builds the fixed set of preset choices.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import com.talnetec.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

public class TimeItem {
	
	public enum TimeUnit {
		SECOND(R.string.second),
		MINUTE(R.string.minute) ;

		/**
		 * String resource id used to label the unit.
		 */
		private int nameRes;

		private TimeUnit(int nameRes) {
			this.nameRes = nameRes;
		}

		public int getNameRes() {
			return nameRes;
		}

	}
	
	private int value;
	private TimeUnit timeUnit;
	
	public TimeItem(int value, TimeUnit timeUnit) {
		// New items start unselected.
		this(value, timeUnit, false);
	}
	
	public TimeItem(int value, TimeUnit timeUnit, boolean isSelected) {
		this.value = value;
		this.timeUnit = timeUnit;
		this.isSelected = isSelected;
	}
	
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	private boolean isSelected;

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * Any unit other than SECOND is treated as minutes: (2, MINUTE) gives 120 and (45, SECOND)
	 * gives 45.
	 */
	public int getSecond() {
		if (timeUnit == TimeUnit.SECOND) {
			return value;
		} else {
			return value * 60;
		}
	}
	
	/**
	 * Each call returns a new mutable list of six unselected presets, in ascending order from 15
	 * seconds to 3 minutes.
	 */
	public static List<TimeItem> genCommonTimeItemList() {
		List<TimeItem> list = new ArrayList<TimeItem>();
		
		list.add(new TimeItem(15, TimeUnit.SECOND));
		list.add(new TimeItem(30, TimeUnit.SECOND));
		list.add(new TimeItem(45, TimeUnit.SECOND));
		list.add(new TimeItem(1, TimeUnit.MINUTE));
		list.add(new TimeItem(2, TimeUnit.MINUTE));
		list.add(new TimeItem(3, TimeUnit.MINUTE));
		
		return list;
	}
}
