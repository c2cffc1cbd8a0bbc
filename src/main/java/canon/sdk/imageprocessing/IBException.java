package canon.sdk.imageprocessing;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception that can be notified by Plugins.
 * In the 3000 band
 */
public class IBException extends Exception {

	/** InitError */
	public static final int INIT_ERROR = 3000;
	public static final String INIT_ERROR_MESSAGE = "INIT_ERROR";
	/** ExecError  */
	public static final int EXEC_ERROR = 3001;
	public static final String EXEC_ERROR_MESSAGE = "EXEC_ERROR";
	/** Execute exception error */
	public static final int EXEC_FINAL_ERROR = 3002;
	public static final String EXEC_FINAL_ERROR_MESSAGE = "EXEC_FINAL_ERROR";
	/** Unknown error */
	public static final int UNKNOWN_ERROR = 3003;
	/**
	 * Code 3003 is sent with the text "JSON_ERROR".
	 */
	public static final String UNKNOWN_ERROR_MESSAGE = "JSON_ERROR";
	/** SetParametorError  */
	public static final int SET_PARAMETER_ERROR = 3004;
	public static final String SET_PARAMETER_ERROR_MESSAGE = "SET_PARAMETER_ERROR_MESSAGE";

	private JSONObject message;
	private static final HashMap<Integer, String> ERROR_MAP = new HashMap<Integer, String>() {
		{
			put(INIT_ERROR,INIT_ERROR_MESSAGE);
			put(EXEC_ERROR,EXEC_ERROR_MESSAGE);
			put(EXEC_FINAL_ERROR,EXEC_FINAL_ERROR_MESSAGE);
			put(UNKNOWN_ERROR,UNKNOWN_ERROR_MESSAGE);
			put(SET_PARAMETER_ERROR, SET_PARAMETER_ERROR_MESSAGE);
		}
	};

	/**
	 * Constructor. Create Message from Error code
	 *
	 * @param errorCode sets the parameter to the message by the designation of the code.
	 */
	public IBException(int errorCode) {
		// No message is passed to Exception, so getMessage() is null and details exist only in
		// this JSON.
		message = new JSONObject();
		try {
			message.put("code", errorCode);
			// A code missing from ERROR_MAP yields null, and put with null removes the key,
			// leaving only "code".
			message.put("message", ERROR_MAP.get(errorCode));
		} catch (JSONException e) {
			e.printStackTrace();
			// After this failure getJSONMessage returns null.
			message = null;
		}
	}

	/**
	 * Get JSONMessage
	 *
	 * @return JSONMessage
	 */
	public JSONObject getJSONMessage() {
		return message;
	}
}
