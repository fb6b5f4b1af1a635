/*
 * A Gson-mapped data holder for one open-platform app entry, with read-only getters. The JSON keys
 * come from the SerializedName values, so renaming a Java field does not change what it reads. Its
 * categories are nested objects of the inner class, and both classes are Serializable so the whole
 * entry can be serialized together.
 */
package cn.ixvaren.centerplatform.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One open-platform app of the signed-in user, as app/get_list returns it.
 */
public class OPApp implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable across recompiles while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("app_id")
    private String appId;

    @SerializedName("app_name")
    private String appName;

    @SerializedName("entry_url")
    private String entryUrl;

    // 1 = recommended by the platform
    @SerializedName("recommend")
    private int recommend;

    @SerializedName("logo")
    private String logo;

    @SerializedName("category_list")
    private List<OPAppCategory> categoryList;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    /**
     * Gson leaves 0 when the recommend key is missing.
     */
    public int getRecommend() {
        return recommend;
    }

    public String getLogo() {
        return logo;
    }

    public List<OPAppCategory> getCategoryList() {
        return categoryList;
    }

    /**
     * One category of an app. It must be Serializable too, because the app's list holds instances
     * of it and is serialized with the app.
     */
    public static class OPAppCategory implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        /**
         * A missing order key leaves 0.
         */
        @SerializedName("order")
        private int order;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }
    }
}
