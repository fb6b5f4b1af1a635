/*
 * Represents a space tab of type teacher, course or recommend that can sit in a drag flow layout.
 * Only @Expose fields reach toJsonString, so hasAdded stays out of the JSON. Locked spaces cannot
 * be dragged, and they sort ahead of unlocked ones by their sort value. Identity is the string
 * made of the numeric id followed by the raw type, and equals compares that string.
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

public class TSpace extends BaseTModel implements IDraggable {
    public static final String TYPE_TEACHER = "teacher";
    public static final String TYPE_COURSE = "course";
    public static final String TYPE_RECOMMEND = "recommend"; //推荐

    @Expose
    private int sort;
    /**
     * A display value of 1 by default means the space is shown; needDisplayOnFirstGet treats any
     * non-zero value as shown.
     */
    @Expose private int display = 1;
    @Expose
    private long id;
    @Expose
    private String name;
    @Expose
    private String type;
    @Expose
    private int locked;
    /**
     * Not exposed, so toJsonString leaves it out.
     */
    private boolean hasAdded;

    public TSpace() {
        super();
    }

    public TSpace(long id, String name, String type, int locked) {
        super();
        this.id = id;
        this.name = name;
        this.type = type;
        this.locked = locked;
    }


    public TSpace(long id, String name, String type, int locked, boolean hasAdded) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.locked = locked;
        this.hasAdded = hasAdded;
    }

    public String getId() {
        // Joins the raw id and raw type, so id 42 with type "teacher" gives "42teacher". A null
        // type gives "42null", because this reads the field and not getType.
        return this.id + this.type;
    }

    public long getRelbevanceId() {
        return this.id;
    }

    public void setRelevanceId(long relevanceId) {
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
        // An empty stored type reads as course. The field itself keeps the empty value.
        return StringUtil.isEmpty(type) ? TYPE_COURSE : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategoryName() {
        // Reads the raw field, so an empty type gives "其它" even though getType reports course.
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
        // Only the value 1 counts as locked. Every other value, including 2, counts as unlocked.
        return (locked == 1);
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public int getDisplay() {
        return display;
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
        return (display != 0);
    }

    public void setNeedDisplayOnFirstGeet(boolean need) {
        // Stores true as 1 and false as 0, so display only ever holds those two values after this
        // call.
        this.display = (need ? 1 : 0);
    }

    public String toJsonString() {
        // The Gson instance skips every field without @Expose. Here that means hasAdded is omitted
        // while sort, display, id, name, type and locked are written.
        Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gs.toJson(this);
    }

    public static List<TSpace> genRegularSpaceList() {
        List<TSpace> list = new ArrayList<>();
        // Provides the fixed recommend space with id -1, locked, so it cannot be dragged and sorts
        // among the locked spaces.
        list.add(new TSpace(-1, "推荐", TYPE_RECOMMEND, 1));
        return list;
    }

    @Override
    public boolean isDraggable() {
        return !this.isLocked();
    }

    @Override
    protected int getCompareVal(BaseModel targetModel) {
        if (targetModel instanceof TSpace) {
            final TSpace target = (TSpace) targetModel;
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
	public boolean equals(Object o) {
    	if (o == null) {
    		return false;
    	}
		if (o instanceof TSpace) {
			// Compares the id-plus-type strings, so the same numeric id under different types
			// gives two different spaces. instanceof lets subclasses match as well.
			return this.getId().equals(((TSpace) o).getId());
		} else {
			return false;
		}
	}
}
