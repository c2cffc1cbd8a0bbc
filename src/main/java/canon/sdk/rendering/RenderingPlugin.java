/*
 * Exposes the rendering, SVG storage, camera and image-processing features to Cordova's JavaScript
 * side through a plugin built on the camera launcher. execute accepts only a fixed set of action
 * names and hands each accepted one to exec on Cordova's thread pool, so the JavaScript caller
 * gets its answer later through the CallbackContext. exec routes each action to SVGRendererClient,
 * ImageManager, SVG, CgapUtil, IBWrapper or the inherited camera code. Any exception or
 * OutOfMemoryError thrown while handling an action is logged and sent back as a JSON error built
 * by CAPException.toJSONObject.
 */
package canon.sdk.rendering;

import canon.sdk.imageprocessing.IBWrapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.camera.CameraLauncher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenderingPlugin extends CameraLauncher {
	
	private static final String TAG = RenderingPlugin.class.getName();
	
	/**
	 * One client instance serves every "rendering" call made to this plugin.
	 */
	private final SVGRendererClient client = new SVGRendererClient();

	@Override
	protected void pluginInitialize() {
		// The superclass set-up runs first because "takePicture" is handed on to CameraLauncher's
		// own execute.
		super.pluginInitialize();
		
		// RAM size and maximum texture size are loaded once at start-up; "getRAMSize" and
		// SVGRenderer.init later read them through CgapUtil.getRAMSize and
		// SVGRendererClient.getMaxTextureSize.
		CgapUtil.loadRAMSize();
		SVGRendererClient.loadTextureSize();
		SVGRendererClient.cleanDirectories(cordova.getActivity());
	}
	
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		// Only the names listed here are accepted; returning false for anything else lets Cordova
		// report the action as unknown.
		boolean ret = Arrays.asList(
				"rendering",
				"cancelRendering",
				"createImage",
				"takePicture",
				"saveSVG",
				"getSavedSVGList",
				"loadSVG",
				"deleteSavedSVG",
				"getRAMSize",
				"init",
				"exec",
				"setAutoImageFixParam",
				"setAutoRedeyeRemovalParam",
				"setSepiaTransParam",
				"setArtFilterParam",
				"getAutoImageFixParam",
				"getAutoRedeyeRemovalParam",
				"getArtFilterParam"
			).contains(action);
		
		if (ret) {
			// Work runs off the calling thread, so execute returns at once and exec must report
			// every outcome through callbackContext.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					exec(action, args, callbackContext);
				}
			});
		}
		
		return ret;		
	}
	
	private void exec(String action, JSONArray args, CallbackContext callbackContext) {
		try {
			if (action.equals("rendering")) {
				// The cancel flag is static and shared with any render in progress, so it is
				// cleared here; otherwise an earlier cancelRendering would abort this new job.
				SVGRenderer.setCancelRendering(false);
				client.rendering(args.getJSONObject(0), callbackContext, cordova.getActivity());
				
			} else if (action.equals("cancelRendering")) {
				// Success is sent as soon as the flag is set, before the running render has
				// actually stopped; SVGRenderer checks the flag between image creations and before
				// each capture.
				SVGRenderer.setCancelRendering(true);
				callbackContext.success();

			} else if (action.equals("createImage")) {
				new ImageManager().createImage(args.getJSONObject(0), callbackContext, cordova.getActivity());

			} else if (action.equals("takePicture")) {
				// The caller's callback is wrapped before the request goes to CameraLauncher.
				super.execute(action, args,
						new FileCopyCameraLauncherCallbackContext(callbackContext, null, this.cordova));
				
			} else if (action.equals("saveSVG")) {
				JSONObject input = args.getJSONObject(0);
				JSONArray imageIdList = input.getJSONArray("imageIdList");
				// Copies the JSON id list into a String array; an empty list gives a zero-length
				// array.
				String[] imageIds = new String[imageIdList.length()];
				for (int i = 0; i < imageIdList.length(); i++) {
					imageIds[i] = imageIdList.getString(i);
				}
				boolean saved = SVG.saveSVG(
						input.getString("content"),
						input.getString("name"),
						input.getString("metaData"),
						imageIds,
						input.getString("thumbnailPath"),
						cordova.getActivity());
				// The boolean result is sent to JavaScript as 1 or 0.
				callbackContext.success(saved ? 1 : 0);
				
			} else if (action.equals("getSavedSVGList")) {
				JSONObject input = args.getJSONObject(0);
				int offset = input.getInt("offset");
				int count = input.getInt("count");
				callbackContext.success(SVG.getSVGList(cordova.getActivity(), offset, count).toJSON());

			} else if (action.equals("loadSVG")) {
				JSONObject input = args.getJSONObject(0);
				String name = input.getString("name");
				SVG svg = SVG.loadSVG(name, cordova.getActivity());
				if (svg == null) {
					callbackContext.error("svg doesn't exist");
				} else {
					SDKCustomLog.d(TAG, "svg: " + svg.name);
					SDKCustomLog.d(TAG, "json: " + svg.metaDataJsonStr);
					callbackContext.success(svg.toJSONObject());
				}
				
			} else if (action.equals("deleteSavedSVG")) {
				JSONObject input = args.getJSONObject(0);
				String name = input.getString("name");
				if (SVG.deleteSVG(name, cordova.getActivity())) {
					callbackContext.success(1);
				} else {
					callbackContext.error("svg doesn't exist");
				}
				
			} else if (action.equals("getRAMSize")) {
				// The float RAM size is truncated to an int before it is returned.
				callbackContext.success( (int)CgapUtil.getRAMSize() );
			
			} 
			else if(action.equals("exec")) {
				// A new IBWrapper is built for each image-processing call, so no wrapper state is
				// kept between calls in this class.
				new IBWrapper(cordova.getActivity()).exec(args, callbackContext);
			} else if(action.equals("init")) {
				new IBWrapper(cordova.getActivity()).init(args, callbackContext);
				
			} else if(action.equals("setAutoImageFixParam")) {
				new IBWrapper(cordova.getActivity()).ibhSetAutoImageFixParam(args, callbackContext);
				
			} else if(action.equals("setAutoRedeyeRemovalParam")) {
				new IBWrapper(cordova.getActivity()).ibhSetAutoRedeyeRemovalParam(args, callbackContext);
				
			} else if(action.equals("setSepiaTransParam")) {
				new IBWrapper(cordova.getActivity()).ibhSetSepiaTransParam(args, callbackContext);
				
			} else if(action.equals("setArtFilterParam")) {
				new IBWrapper(cordova.getActivity()).ibhSetArtFilterParam(args, callbackContext);
				
			} else if(action.equals("getAutoImageFixParam")) {
				new IBWrapper(cordova.getActivity()).ibhGetAutoImageFixParam(args, callbackContext);
				
			} else if(action.equals("getAutoRedeyeRemovalParam")) {
				new IBWrapper(cordova.getActivity()).ibhGetAutoRedeyeRemovalParam(args, callbackContext);
				
			} else if(action.equals("getArtFilterParam")) {
				new IBWrapper(cordova.getActivity()).ibhGetArtFilterParam(args, callbackContext);
			}
		} catch (InterruptedException e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(CAPException.toJSONObject(e));
		} catch (CAPException e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(CAPException.toJSONObject(e));
		} catch (IOException e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(CAPException.toJSONObject(e));
		} catch (JSONException e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(CAPException.toJSONObject(e));
		} catch (URISyntaxException e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(CAPException.toJSONObject(e));
		} catch (OutOfMemoryError e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(
					CAPException.toJSONObject(new CAPException(CAPException.CAPResultCode.NOMEMORY.code, "Out of meomory error.")));
		} catch (Exception e) {
			SDKCustomLog.printStackTrace(e);
			callbackContext.error(CAPException.toJSONObject(e));
		}
	}
}
