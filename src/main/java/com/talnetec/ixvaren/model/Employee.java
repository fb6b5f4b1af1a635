/*
 * Holds one person's record, filled either by Gson through the @SerializedName keys, copied from a
 * User, or read field by field from an org.json object. The unamePy text is split on "|" and
 * drives both keyword search (isMatched) and the section letter for grouped lists
 * (getCategoryString). When unamePy is empty or "||", both the JSON constructor and
 * getCategoryString fill it with the name repeated three times. Identity in equals is the uid
 * alone, and getUserface turns the stored face value into an address an image loader can use.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee extends BaseModel {
    private static final long serialVersionUID = 1L;
    /**
     * uid is the only field equals compares, so an instance built with Employee(int) is enough to
     * find the matching record with List.contains or indexOf.
     */
    @SerializedName("id")
    private int uid;
    @SerializedName("username")
    private String uname;
    /**
     * Expected as three parts joined by "|", for example "a|bc|d". isMatched searches every
     * non-empty part, while getCategoryString reads only the second part.
     */
    @SerializedName("py")
    private String unamePy;
    private String face;
    private String mobile;
    private int sex;
    private String email;
    @SerializedName("code")
    private String code;
    @SerializedName("is_sign_in")
    private int signStatus;
    private String origin;
    private int dept_id;
    private int companyId;
    /**
     * UI selection state; none of the constructors here set it, so it starts false.
     */
    private boolean isSelected;
    private String dept_name;

    public Employee() {

    }

    public Employee(int uid) {
        this.uid = uid;
    }

    public Employee(User user, String code) {
        this.uid = user.getId();
        this.uname = user.getUserName();
        this.unamePy = user.getPinYin();
        this.face = user.getFace();
        this.mobile = user.getPhoneNumber();
        this.sex = user.getSex();
        this.email = user.getEmail();
        // Only a null code falls back to the user's own code; an empty string passed in is kept as
        // it is.
        if (code == null)
            this.code = user.getCode();
        else
            this.code = code;
        this.origin = user.getOrigin();
    }

    /**
     * Every key is read with getString or getInt, which throw JSONException when the key is
     * absent, so a payload missing any of them, even "dept_name", fails the whole constructor.
     */
    public Employee(JSONObject json) throws JSONException {
        this.uid = json.getInt("id");
        this.code = json.getString("code");
        this.uname = json.getString("username");
        this.email = json.getString("email");
        // A JSON null reads back through getString as the text "null", so it is caught here before
        // getInt would throw on it.
        if (json.getString("sex") != null && !json.getString("sex").equals("null")) {
            this.sex = json.getInt("sex");
        } else {
            // -1 is the value stored when "sex" is JSON null.
            this.sex = -1;
        }
        this.unamePy = json.getString("py");
        // An empty value or "||" (three empty parts) is replaced with the name in all three parts.
        // For example, uname "Ann" gives "Ann|Ann|Ann", so search and grouping still have text to
        // work on.
        if (unamePy == null || unamePy.equals("") || unamePy.equals("||")) {
            unamePy = this.uname + "|" + this.uname + "|" + this.uname;
        }
        this.mobile = json.getString("mobile");
        this.face = json.getString("face");
        // Same JSON-null handling as for "sex", but a null company or department becomes 0 rather
        // than -1.
        if (json.getString("company_id") != null && !json.getString("company_id").equals("null")) {
            this.companyId = json.getInt("company_id");
        } else {
            this.companyId = 0;
        }
        if (json.getString("dept_id") != null && !json.getString("dept_id").equals("null")) {
            this.dept_id = json.getInt("dept_id");
        } else {
            this.dept_id = 0;
        }
        this.dept_name = json.getString("dept_name");
    }

    public String getUnamePy() {
        return unamePy;
    }

    public void setUnamePy(String unamePy) {
        this.unamePy = unamePy;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(int signStatus) {
        this.signStatus = signStatus;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public int getId() {
        return uid;
    }

    public void setId(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return uname;
    }

    public void setName(String uname) {
        this.uname = uname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getDeptId() {
        return dept_id;
    }

    public void setDeptId(int deptId) {
        this.dept_id = deptId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getDeptName() {
        return dept_name;
    }

    public void setDeptName(String deptName) {
        this.dept_name = deptName;
    }

    /**
     * The test is a case-sensitive substring match against each part. A null unamePy never
     * matches, and an empty keyword matches any non-empty part because indexOf("") is 0.
     */
    public boolean isMatched(String keyword) {
        if (this.unamePy == null) return false;
        // split takes a regular expression, so the pipe must be escaped. "a||c" gives the parts
        // "a", "" and "c", and the empty one is skipped.
        String[] strs = unamePy.split("\\|");
        for (String str : strs) {
            if (!StringUtil.isEmpty(str)) {
                int val = str.indexOf(keyword);
                if (val != -1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the literal "未" for a uid of zero or below, "#" when there is no usable second part,
     * and otherwise the upper-cased first character of the second part. For example, "Ann|bob|b"
     * gives "B". "x|y|z" gives "#", because the second part must be longer than one character.
     */
    public String getCategoryString() {
        if (uid <= 0)
            return "未";
        // This branch also fills unamePy as the JSON constructor does, but still returns "#" on
        // this call; only later calls see the filled value.
        if (StringUtil.isEmpty(unamePy) || unamePy.equals("||")) {
            unamePy = this.uname + "|" + this.uname + "|" + this.uname;
            return "#";
        }
        String[] strs = unamePy.split("\\|");
        if (strs.length > 1 && strs[1].length() > 1) {
            // Upper-casing uses the device's default locale, so the letter can differ between
            // locales.
            return strs[1].substring(0, 1).toUpperCase(Locale.getDefault());
        }
        return "#";
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        // Only uid is compared, so two records with different names but the same id are equal.
        if (o instanceof Employee)
            return ((Employee) o).uid == uid;
        return false;
    }

    @Override
    public String toString() {
        return uname;
    }

    /**
     * A null face gives "". Values carrying the drawable prefix, and values that StringUtil.isUrl
     * accepts, come back unchanged. Anything else is treated as a path under
     * AppConfig.SERVER_STORAGE_UPLOAD_URL, so "a/b.png" becomes that address followed by
     * "a/b.png".
     */
    public String getUserface() {
        if (face == null)
            return "";
        if (face.startsWith(LoadImageUtil.PREFIX_DRAWABLE)) {
            return face;
        } else if (StringUtil.isUrl(face)) {
            return face;
        } else {
            return AppConfig.SERVER_STORAGE_UPLOAD_URL + face;
        }
    }
}
