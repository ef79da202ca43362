// Stand-in for the server's utility library (not served by any registry).
package COM.elrolix.utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * The objects of the array, in order.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
