package canon.sdk.rendering;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the saved SVGs.
 */
public class SVGList {
	/** Number of saved SVGs. */
	public final int total;
	public final List<SVG> svgs;

	SVGList(int total, List<SVG> svgs) {
		this.total = total;
		this.svgs = svgs;
	}

	/** {"total": n, "list": [saved SVG without its content, ...]} */
	public JSONObject toJSON() throws JSONException {
		JSONArray list = new JSONArray();
		for (SVG svg : svgs) {
			JSONObject json = svg.toJSONObject();
			json.remove("content");
			list.put(json);
		}
		return new JSONObject().put("total", total).put("list", list);
	}
}
