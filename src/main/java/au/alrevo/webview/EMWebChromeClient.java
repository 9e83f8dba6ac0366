/*
 * Answers a WebView's browser-side requests: location prompts, JavaScript console output and
 * file-input picks. Location requests are settled by a dialog. Console lines go to the remote log
 * with a one-letter level and the device id, unless the filter hook swallows them. A file pick
 * first needs camera permission. It then stores the page's callback and a capture URI in static
 * fields and starts a camera or chooser activity with request code 1. Whoever receives that
 * activity result must complete the stored callback. The context must be an Activity for that
 * launch to work.
 */
package au.alrevo.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import au.lorronia.EMGeneralInfo;
import au.quatetia.EMDebug;

import java.io.File;
import java.io.IOException;

public class EMWebChromeClient extends WebChromeClient {

	/**
	 * Cast to Activity when a chooser is launched, so a non-Activity context makes every file pick
	 * fail.
	 */
	protected Context ctx;
	/**
	 * Static, so one pending pick is shared by all instances and each new pick overwrites it.
	 */
	public static ValueCallback<Uri[]> mUploadMessages;
	public final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Where the camera app is told to write the photo; also static and overwritten on each pick.
	 */
	public static Uri mCapturedImageURI;

	public EMWebChromeClient(Context ctx){
		this.ctx = ctx;
	}

	//Solicitar permisos de localizacion
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
												   GeolocationPermissions.Callback callback) {
		// The third argument false means the choice is not remembered, so the prompt repeats on
		// later requests; cancelling the dialog counts as Block.
		new AlertDialog.Builder(ctx)
				.setMessage(origin + " quiere usar tu ubicación")
				.setPositiveButton("Permitir", (dialog, which) -> callback.invoke(origin, true, false))
				.setNegativeButton("Bloquear", (dialog, which) -> callback.invoke(origin, false, false))
				.setOnCancelListener(dialog -> callback.invoke(origin, false, false))
				.show();
		// The dialog does not block, so this runs at once while the user is still choosing.
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// A filtered message still returns true, so it is consumed without being logged.
		if(IgnoreConsoleMessage(consoleMessage))
			return true;
		// Tags the entry with the script's line number, e.g. "W E B - (42)".
		String from = "W E B - (" + consoleMessage.lineNumber() + ")";
		String level = "I";
		// Any level not listed here, such as LOG or TIP, is logged as I.
		if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
			level = "E";
		else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
			level = "W";
		else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG)
			level = "D";
		EMDebug._SendLog(consoleMessage.message(), from, level, EMGeneralInfo.GetUUID(ctx), consoleMessage.sourceId(), EMGeneralInfo._GetISODate());
		return true;
	}

	/**
	 * Returns false here so that every message is logged; a subclass overrides it to drop some.
	 */
	public boolean IgnoreConsoleMessage(ConsoleMessage consoleMessage){
		return false;
	}

	//Utilizar la camara
	@Override
	public boolean onShowFileChooser(
			WebView webView, ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {

		// Even gallery picks are refused without camera permission. Passing null cancels the pick,
		// and returning true tells WebView the callback has been answered.
		if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(ctx, "No tienes permisos de cámara", Toast.LENGTH_SHORT).show();
			filePathCallback.onReceiveValue(null);
			return true;
		}

		mUploadMessages = filePathCallback;
		// The page's capture hint goes straight to the camera; otherwise a chooser opens on the
		// gallery with the camera offered as an extra option.
		return OpenImageChooser(fileChooserParams.isCaptureEnabled());
	}

	private boolean OpenImageChooser(boolean capture){

		try
		{
			File theFile = CreateTempFile();
			mCapturedImageURI = GetUriFile(theFile);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("image/*");

			Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
			// EXTRA_INITIAL_INTENTS adds the camera intent as an extra entry in the gallery
			// chooser.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { takePictureIntent });

			((Activity)this.ctx).startActivityForResult(capture ? takePictureIntent : chooserIntent, FILECHOOSER_RESULTCODE);
			return true;

		}
		catch(Exception e){
			// Any failure, including a failed cast or a failed launch, ends here.
			e.printStackTrace();
			// False tells WebView that this client will not invoke the callback.
			return false;
		}
	}

	private File CreateTempFile(){
		// A millisecond timestamp keeps names distinct, e.g. "IMG_" followed by the current time
		// in ms.
		String imageFileName = "IMG_" + System.currentTimeMillis();
		// The appImages folder under the app-private files directory.
		File imageStorageDir = new File(ctx.getFilesDir().getAbsoluteFile().getPath() + File.separator, "appImages");
		imageStorageDir = new File(imageStorageDir.getAbsolutePath() + File.separator);
		if (!imageStorageDir.exists())
		{
			// mkdir creates only the last folder, so the files directory itself must already
			// exist.
			if(!imageStorageDir.mkdir()){
				return null;
			}
		}

		try {
			// createTempFile inserts random digits between the prefix and ".jpg", so names stay
			// unique even at the same millisecond.
			return File.createTempFile(imageFileName, ".jpg", imageStorageDir);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a plain file URI. The method is protected so a subclass can return another kind of
	 * URI for the camera app.
	 */
	protected Uri GetUriFile(File file){
		return Uri.fromFile(file);
	}
}
