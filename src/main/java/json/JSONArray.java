package json;

import java.util.ArrayList;

/**
 * A JSON array; its elements are values as held by JSONObject.
 */
public class JSONArray extends ArrayList<Object> {

	/**
	 * A new object that holds this array under the key.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject wrap(String key) {
		JSONObject object = new JSONObject();
		// The array itself goes into a new object on each call.
		object.put(key, this);
		return object;
	}

	/**
	 * The array as JSON text.
	 */
	@Override
	public String toString() {
		return JSONObject.toString(this);
	}
}
