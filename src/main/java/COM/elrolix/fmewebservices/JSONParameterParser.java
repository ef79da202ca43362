package COM.elrolix.fmewebservices;

import COM.elrolix.utility.JsonHelper;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParameterParser {
	
	/**
	 * Adds names of password-type parameters, recursing through nested groups, into keysToEncrypt
	 * and returns that same mutated set; a missing "type" key throws JSONException.
	 */
	public static Set<String> getParameterKeysToEncrypt(List<JSONObject> jsonParameters, Set<String> keysToEncrypt) {
		for (JSONObject jsonParam : jsonParameters) {
			// Group matching is case-sensitive, unlike the password check below.
			boolean isGroupParam = jsonParam.getString("type").equals("group");
			// If group parameter, fetch parameters under the group and check them
			if (isGroupParam) {
				JSONArray params = jsonParam.getJSONArray("parameters");
				keysToEncrypt = getParameterKeysToEncrypt(JsonHelper.toJsonObjectList(params), keysToEncrypt);
			}
			else {
				String paramType = jsonParam.getString("type");
				if (paramType.equalsIgnoreCase("password")) {
					// Add parameter name to the set to be encrypted
					keysToEncrypt.add(jsonParam.getString("name"));
				}
			}
		}
		
		return keysToEncrypt;
	}
}
