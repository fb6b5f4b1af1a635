/*
 * Fetches the app list for the h5 client type and maps the returned data array to OPApp objects
 * with Gson.
 */
package cn.ixvaren.centerplatform.utils.http;

import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.exceptions.OPLogicException;
import cn.ixvaren.centerplatform.exceptions.OPTokenException;
import cn.ixvaren.centerplatform.model.OPApp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class OPAppBiz extends BaseOPBiz {
    public static List<OPApp> getOPAppList() throws OPTokenException, OPLogicException, OPException {

        JsonElement responseJson = request(
                "app/get_list",
                null,
                "client_type",
                "h5"
        );

        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken subclass keeps the List<OPApp> element type, which a plain class
        // literal would lose to erasure. A null data element yields null.
        return gson.fromJson(responseJson, new TypeToken<List<OPApp>>() {
        }.getType());
    }
}
