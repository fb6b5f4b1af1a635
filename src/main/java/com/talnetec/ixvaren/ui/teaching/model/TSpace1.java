/*
 * Represents a space tab with a string id, much like TSpace. getId and equals both use getType, so
 * a null or empty type behaves as course in identity. Only @Expose fields reach toJsonString.
 * Ordering puts locked spaces first, and among those the smaller sort comes first. getDisplay
 * always returns 1, while needDisplayOnFirstGet reads the stored display field.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.heaven7.android.dragflowlayout.IDraggable;
import com.talnetec.ixvaren.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class TSpace1 extends BaseTModel implements IDraggable {

	private static final long serialVersionUID = 1L;
	
	public static final String TYPE_TEACHER = "teacher";
	public static final String TYPE_COURSE = "course";
	public static final String TYPE_RECOMMEND = "recommend"; //推荐

	// id需要与type联合才能唯一确定一个space.
	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String type;
	@Expose
	private int locked;
	@Expose
	private int sort;
	@Expose
	private int display = 1;
	/**
	 * Not exposed, so it is excluded from toJsonString output.
	 */
	private boolean hasAdded;

	public TSpace1() {
		super();
	}

	public TSpace1(String id, String name, String type, int locked) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.locked = locked;
	}

	
	public TSpace1(String id, String name, String type, int locked, boolean hasAdded) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.locked = locked;
		this.hasAdded = hasAdded;
	}

	public String getId() {
		// Uses getType, so id "7" with a null or empty type gives "7course". An explicit "course"
		// type gives the same string.
		return this.id + this.getType();
	}

	/**
	 * Returns the bare id without the type suffix.
	 */
	public String getRelbevanceId() {
		return this.id;
	}
	
	public void setRelevanceId(String relevanceId) {
		this.id = relevanceId;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		// Passes the name and a limit of 8 to StringUtil to get a shortened form.
		return StringUtil.genEllipticalString(name, 8);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return StringUtil.isEmpty(type) ? TYPE_COURSE : type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getCategoryName() {
		// Reads the raw field, so an empty type gives "其它" here even though getType and getId
		// treat it as course.
		if (TYPE_TEACHER.equals(type)) {
			return "教师";
		} else if (TYPE_COURSE.equals(type)) {
			return "课程";
		} else if (TYPE_RECOMMEND.equals(type)) {
			return "推荐";
		} else {
			return "其它";
		}
	}

	public boolean isLocked() {
		// Only the value 1 counts as locked.
		return (locked == 1);
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}
	
	public void setDisplay(int display) {
		this.display = display;
	}
	
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean hasAdded() {
		return hasAdded;
	}
	
	public void setHasAdded(boolean hasAdded) {
		this.hasAdded = hasAdded;
	}

	public boolean needDisplayOnFirstGet() {
		// Reads the stored field, unlike getDisplay, which returns a constant.
		return (display != 0);
	}
	
	public void setNeedDisplayOnFirstGeet(boolean need) {
		// Stores true as 1 and false as 0.
		this.display = (need ? 1 : 0);
	}
	
	public String toJsonString() {
		// Writes only fields marked @Expose, so hasAdded is left out.
		Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		return gs.toJson(this);
	}

	/**
	 * The list holds TSpace objects, not TSpace1, with the locked recommend space at id -1.
	 */
	public static List<TSpace> genRegularSpaceList() {
		List<TSpace> list = new ArrayList<>();
		list.add(new TSpace(-1, "推荐", TYPE_RECOMMEND, 1));
		return list;
	}

	@Override
    public boolean isDraggable() {
        return !this.isLocked();
    }

    @Override
    protected int getCompareVal(BaseModel targetModel) {
        if (targetModel instanceof TSpace1) {
            final TSpace1 target = (TSpace1) targetModel;
            if (this.isLocked() && !target.isLocked()) {
                return -1;
            } else if (!this.isLocked() && target.isLocked()) {
                return 1;
            } else if (this.isLocked() && target.isLocked()) {
                return this.sort - target.sort;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TSpace1 other = (TSpace1) obj;
        // Null ids equal each other but never equal a non-null id.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id)) {
            return false;
        }

        // Uses getType, so null, empty and "course" types all compare as "course". This matches
        // how getId builds its string.
        Object type = getType();
        Object otherType = other.getType();

        if (type == null) {
            if (otherType != null)
                return false;
        } else if (!type.equals(otherType))
            return false;
        return true;
    }

    public int getDisplay() {
        // Returns 1 whatever display holds, so setDisplay and setNeedDisplayOnFirstGeet do not
        // change this result.
        return 1;
    }

}
