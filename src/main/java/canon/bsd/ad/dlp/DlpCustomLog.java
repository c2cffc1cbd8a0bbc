package canon.bsd.ad.dlp;

/**
 * Lets call sites stay as they are while producing no output.
 */
public class DlpCustomLog {
	/********* Log ***********/
	// Logging is disabled; these methods do nothing.
	public static void d(String tag, String msg){
	}
        
	public static void e(String tag, String msg){
	}
	/********* printStackTrace ***********/
	public static void printStackTrace(Exception e){
	}
}
