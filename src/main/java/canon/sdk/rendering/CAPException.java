package canon.sdk.rendering;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception of the rendering SDK. JavaScript receives it as {"code", "name", "message"}.
 */
public class CAPException extends Exception {

	public enum CAPResultCode {
		FAILED(1000),
		NOMEMORY(1001),
		MEMORY_ERROR(1002),
		RENDERING_CANCEL(1003);

		public final int code;

		CAPResultCode(int code) {
			this.code = code;
		}
	}

	public final int code;
	/** Name of the result code, FAILED for a code not listed. */
	public String name = CAPResultCode.FAILED.name();

	public CAPException(int code, String message) {
		super(message);
		this.code = code;
		for (CAPResultCode resultCode : CAPResultCode.values()) {
			if (resultCode.code == code) {
				this.name = resultCode.name();
			}
		}
	}

	/**
	 * Error JSON of an exception. Other exceptions than CAPException get FAILED's code and
	 * their class name.
	 */
	public static JSONObject toJSONObject(Exception e) {
		JSONObject json = new JSONObject();
		boolean cap = e instanceof CAPException;
		try {
			json.put("code", cap ? ((CAPException) e).code : CAPResultCode.FAILED.code);
			json.put("name", cap ? ((CAPException) e).name : e.getClass().getSimpleName());
			json.put("message", e.getMessage());
		} catch (JSONException ignored) {
			// The keys are never null.
		}
		return json;
	}
}
