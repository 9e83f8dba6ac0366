/*
 * Runs one HTTP request and turns its response into a typed result, either on an AsyncTask
 * background thread or synchronously. Callers configure an instance through chained setters
 * (response reader, callback, headers, identifier, optional upload stream) and then call _Build.
 * BuildRequest opens the connection and writes the body, the response reader turns the stream into
 * RequestT, and ParseDidEnd lets an optional listener convert it, falling back to the default
 * result. Failures don't throw: SaveError records an EMException, the step returns null or false
 * so later steps are skipped, and the callback gets that error beside the result. Because an
 * AsyncTask executes once, each instance serves one background request.
 */
package au.lorronia;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;

import au.quatetia.EMDebug;
import au.quatetia.EMException;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * ResultT is what callers receive; RequestT is what the response reader produces before any
 * listener converts it.
 */
public abstract class EMDataRequest<ResultT, RequestT> extends AsyncTask<HashMap<String, Object>, Integer, ResultT> {

	public final static short _GET = 0;
	public final static short _POST = 1;

	/**
	 * Holds the most recent error. Later failures overwrite it and nothing clears it.
	 */
	protected EMException __requestError;
	private EMIRequestResultHandler<Integer>__onProgress;
	/**
	 * Holds either listener variant; ParseDidEnd chooses by interface and clears it after one use.
	 */
	private IRequesCompleted<ResultT, RequestT> __extraBackgroundListener;
	protected EMIRequestResultHandler<ResultT> __delegate;
	/**
	 * Final, fixed in the constructor with any trailing "?" already removed.
	 */
	private final String requestUrl;
	private EMIInputStreamReader<RequestT> __responseReader;
	protected boolean __response = false;

	protected final HashMap<String, String> __requestHeaders = new HashMap<>();

	/**
	 * Field initializers run before the constructor body, so the switch to _GET made by
	 * BuildRequestUrl is kept.
	 */
	public short _requestMethod = _POST;

	private InputStream __inputStream = null;
	private String lineEnd = "\r\n";
	private String twoHyphens = "--";
	private String __boundary =  "*****";
	/**
	 * Expected upload size for progress; 0 or less turns progress reports off.
	 */
	private long __totalBytes = 0;
	private String __fileName = null;
	private String __fieldName = "file";
	/**
	 * Used both as the read buffer size and as the chunk length for multipart streaming.
	 */
	private int __maxBufferSize = 1024;
	private boolean __isMultipart;
	protected Object __identifier;
	protected ResultT __defaultResult;
	protected boolean __newData = true;
	protected final HashMap<String, Object> __defaultParams = new HashMap<>();
	private boolean __background = true;

	public EMDataRequest (String url){
		// For example "items?" is stored as "items" and the request becomes a GET.
		requestUrl = BuildRequestUrl(url);
	}

	@Deprecated
	public EMDataRequest (String url, boolean background){
		requestUrl = BuildRequestUrl(url);
		__background = background;
	}

	public EMDataRequest<ResultT,RequestT> _SetBackgound(boolean background){
		__background = background;
		return this;
	}

	public EMDataRequest<ResultT,RequestT> _SetIdentifier(Object identifier){
		__identifier = identifier;
		return this;
	}

	public EMDataRequest<ResultT,RequestT> _SetResponseReader(EMIInputStreamReader<RequestT> reader){
		__responseReader = reader;
		return this;
	}

	public EMDataRequest<ResultT,RequestT> _AddStream(InputStream input, String filename, String fieldName, long totalBytes){

		__inputStream = input;
		// An upload always implies multipart, which also sets the connection and content-type
		// headers.
		_MultipartMode();
		__totalBytes = totalBytes;
		EMDebug._I(getClass().getName(), "size:" + __totalBytes);
		__fileName = filename;
		// A blank or null name falls back to the current Date's string form.
		if(__fileName == null || __fileName.trim().length() < 1)
			__fileName = "" + new Date();
		if(fieldName != null)
			__fieldName = fieldName;

		return this;
	}

	public EMDataRequest<ResultT,RequestT> _MultipartMode(){
		__isMultipart = true;
		__requestHeaders.put("Connection", "Keep-Alive");
		// The boundary here must match the one written between parts in BuildBody and WriteStream.
		__requestHeaders.put("Content-Type", "multipart/form-data;boundary=" + __boundary);
		return this;
	}

	private String BuildRequestUrl(String url){
		if(url.endsWith("?")){
			url = url.substring(0, url.length() - 1);
			_requestMethod = _GET;
		}
		return url;
	}

	public final void _SetRequestHeaders(HashMap<String, String> headers){

		// Same-name keys replace earlier values, so calling this after _MultipartMode can replace
		// the multipart Content-Type.
		__requestHeaders.putAll(headers);
	}

	private HttpURLConnection BuildRequest(HashMap<String, Object> params){

		// Subclass hook, run before the query or body is built, so it can still add headers.
		PrepareRequest();

		HttpURLConnection connection;

		/* ***************** BEGIN: Manejar los parametros ****************** */

		String params_string = BuildParams(params);

		/* ***************** END: Manejar los parametros ****************** */

		String data_request =  requestUrl + (_requestMethod == _GET ? "?" + params_string : "");
		EMDebug._I(getClass().getName(), data_request);
		try{
			connection = (HttpURLConnection)(new URL(data_request)).openConnection();
			// The connect timeout is fixed at 3 s; a read timeout is set only when the shared
			// setting is positive.
			connection.setConnectTimeout(3000);
			if(EMGeneralInfo._REQUEST_TIMEOUT_READ > 0)
				connection.setReadTimeout(EMGeneralInfo._REQUEST_TIMEOUT_READ);
		}
		catch(MalformedURLException e){ SaveError(new EMException(1, "BuildRequest: URL incorrecta", e)); return null; }
		catch(IOException e){ SaveError(new EMException(2, "BuildRequest: Error al intentar abrir la conexion", e)); return null; }

		//Que no escriba el cuerpo si es GET
		connection.setDoOutput(_requestMethod == _POST);

		try{
			connection.setRequestMethod(_requestMethod == _GET ? "GET" : "POST");
		}
		catch(ProtocolException e){
			SaveError(new EMException(3, "BuildRequest: Error al establecer el metodo de peticion", e));
			return null;
		}

		// Headers must be set before BuildBody opens the output stream, because headers cannot
		// change once connected.
		for(String key: __requestHeaders.keySet()){
			connection.setRequestProperty(key, __requestHeaders.get(key));
		}

		// Only POST has a body; a failed write aborts the whole request with null.
		if(_requestMethod != _GET && !BuildBody(connection, params))
			return null;

		return connection;
	}

	private boolean BuildBody(HttpURLConnection connection, HashMap<String, Object> params){
		OutputStream out;

		if(__isMultipart){

			// Chunked mode sends the upload in 1024-byte chunks instead of buffering the whole
			// body to learn its length.
			connection.setChunkedStreamingMode(__maxBufferSize);

			connection.setDoInput(true);
		}

		try{
			// Getting the output stream connects to the server.
			out = connection.getOutputStream();
		} catch (IOException e) {
			SaveError(new EMException(4, "BuildBody: Error al recuperar el canal para escribir", e));
			return false;
		}

		if(__isMultipart){

			if(params != null){

				try {
					// Each parameter becomes its own part: boundary line, disposition header,
					// blank line, value, CRLF.
					for (String key : params.keySet()){

						EMDebug._I(getClass().getName(), twoHyphens + __boundary + lineEnd);
						out.write((twoHyphens + __boundary + lineEnd).getBytes());
						out.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
						out.write((lineEnd + lineEnd).getBytes());

						String data;
						Object objValue = params.get(key);
						// Strings go raw, the four number types via toString, and anything else as
						// JSON; for example Boolean true becomes "true" and a list becomes
						// "[1,2]".
						if(objValue instanceof String)
							data = (String)objValue;
						else if(objValue instanceof Long || objValue instanceof Integer || objValue instanceof Float || objValue instanceof Double)
							data = "" + objValue;
						else
							data = new Gson().toJson(objValue);
						out.write(data.getBytes("UTF8"));

						out.write(lineEnd.getBytes());
					}
				} catch (IOException e) {
					SaveError(new EMException(6, "BuildBody: Error al escribir los parametros de la peticion", e));
					return false;
				}
			}
		}
		else if(params != null){
			try {
				// A plain POST sends the whole map as one JSON object, e.g. {"id":5}; no
				// Content-Type is set for it here.
				String data = new Gson().toJson(params);
				out.write(data.getBytes("UTF8"));
			} catch (IOException e) {
				SaveError(new EMException(6, "BuildBody: Error al escribir los parametros de la peticion", e));
				return false;
			}
		}

		try {
			if(__isMultipart){
				// The file part goes after all field parts, then the closing boundary "--*****--"
				// ends the body.
				if(__inputStream != null && !WriteStream(__inputStream, out))
					return false;
				out.write((twoHyphens + __boundary + twoHyphens + lineEnd).getBytes());
			}
			out.flush();
			out.close();

		} catch (IOException e) {
			SaveError(new EMException(8, "BuildBody: Eror al cerrar canal de escritura", e));
			return false;
		}
		return true;
	}

	/**
	 * For GET, builds a URL-encoded query in map order, e.g. q="a b" and ids=[1,2] give
	 * "q=a%20b&ids=1%2C2". For POST it gives JSON, or "" for an empty map.
	 */
	private String BuildParams(HashMap<String, Object> params){

		/* ***************** BEGIN: Manejar los parametros ****************** */
		String params_string = "";
		if(_requestMethod == _GET){
			Uri.Builder uri = new Uri.Builder();

			for(String key: params.keySet()){

				Object objValue = params.get(key);
				// A null value becomes the text "null".
				String value = "" + objValue;
				// Arrays and iterables are sent as one comma-joined value, not as repeated keys.
				if(objValue instanceof Object[])
					value = TextUtils.join(",",(Object[])objValue);
				else if(objValue instanceof Iterable<?>)
					value = TextUtils.join(",",(Iterable<?>)objValue);

				uri.appendQueryParameter(key, value);
			}

			params_string += uri.build().getEncodedQuery();
		}
		else if(params.size() > 0) {
			params_string =  new Gson().toJson(params);
		}

		return params_string;
	}

	private boolean WriteStream(InputStream fileInp, OutputStream out){

		int bufferSize;
		byte[] buffer = new byte[__maxBufferSize];
		DataOutputStream dos = new DataOutputStream(out);
		// Starts at -1 so the first chunk always reports, even at 0%.
		int perc = -1;
		long mBytesTotal = 0;

		try {
			EMDebug._I(getClass().getName(), "Add content info............");
			dos.writeBytes(twoHyphens + __boundary + lineEnd);
			// The part header uses the configured field name and file name and marks the data as
			// raw binary.
			dos.writeBytes("Content-Disposition: form-data; name=\"" + __fieldName + "\"; filename=\"" + __fileName + "\"" + lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			dos.writeBytes(lineEnd);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		try {
			// Copies until read returns -1 at the end of the stream; a read of 0 also ends the
			// loop.
			while((bufferSize = fileInp.read(buffer, 0, __maxBufferSize)) > 0){
				dos.write(buffer, 0, bufferSize);
				mBytesTotal+= bufferSize;
				if(__totalBytes > 0){
					// The percentage is decremented before the check, so reports run 0 to 99. For
					// example, 1024 of 2048 bytes gives round(50.0) = 50, which is reported as 49.
					int newPerc = (int)Math.round((mBytesTotal/(double)__totalBytes)*100);
					if(--newPerc > perc){
						perc = newPerc;
						publishProgress(perc);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			SaveError(new EMException(6, "WriteStream: Error al procesar stream", e));
			return false;
		}

		try {
			dos.writeBytes(lineEnd);

			// Closes the caller's upload stream once it has been fully copied.
			__inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			SaveError(new EMException(6, "WriteStream: Error al finalizar escritura de stream", e));
			return false;
		}
		return true;
	}

	protected void PrepareRequest(){

	}

	/**
	 * Expects the reader to be already inside a JSON object. It takes the "message" value if
	 * present, skips every other field and does not consume the closing brace.
	 */
	protected Exception BuildJsonError(JsonReader reader) throws Exception{
		String message = "Error recibido desde el servidor";

		while (reader.hasNext()){
			String child = reader.nextName();
			if(child.equals("message")){
				message = reader.nextString();
			}
			else
				reader.skipValue();
		}

		return new Exception(message);
	}

	protected void SaveError(EMException error) {
		// Only the latest error is kept, and it is also logged as a warning.
		__requestError = error;
		EMDebug._W(getClass().getName(), error.getMessage());
	}

	public EMDataRequest<ResultT,RequestT> _SetCallback (EMIRequestResultHandler<ResultT> handler){
		__delegate = handler;
		return this;
	}

	@Override
	protected ResultT doInBackground(HashMap<String, Object> ...args) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return GetData();
	}

	@Override
	protected void onPostExecute(ResultT result){
		// Runs on the UI thread, so the callback fires there.
		RequestDidEnd(result);
	}

	protected ResultT GetData(){

		// Reads the shared parameter map that _Build filled; the varargs passed to doInBackground
		// are not read.
		HttpURLConnection connection = BuildRequest(__defaultParams);

		RequestT result = null;
		String mime = null;
		if(connection != null) {

			InputStream input = GetStreamFromRequest(connection);

			if(input != null) {
				ParseBegan();

				try {
					mime = connection.getContentType();
					// A response reader must be set before this runs. The length is -1 when the
					// server sends none, and mime may be null.
					result = (__responseReader._Read(input, connection.getContentLength(), mime));
				}
				catch(Exception e){
					SaveError(new EMException(9, "GetData: Error al leer los datos recibidos", e));
				}
			}
		}

		// Also runs after a failed connection, so a listener sees null data together with the
		// recorded error.
		ResultT objects = ParseDidEnd(result, mime);

		if(__requestError != null)
			__requestError.printStackTrace();

		return objects;
	}

	protected ResultT ParseDidEnd(RequestT result, String mime){
		if(__extraBackgroundListener != null){

			try {

				if(__extraBackgroundListener instanceof IRequesCompletedOld){
					result = (RequestT)((IRequesCompletedOld<ResultT, RequestT>)__extraBackgroundListener)._DoInBackgroundOld(result, __identifier, GetError());
				}
				else
					result = (RequestT)((IRequesCompletedV2<ResultT, RequestT>)__extraBackgroundListener)._DoInBackground(result, mime, __identifier, GetError());

			}
			catch(Exception e){
				SaveError(new EMException(14, "ParseDidEnd: Error al procesar los datos recuperados", e));
				result = null;
			}
			finally {
				// Cleared in finally, so the listener runs at most once, even when it throws.
				__extraBackgroundListener = null;
			}
		}
		// A null result, whether from failure or from the listener, is replaced by the default
		// result.
		return result == null ? __defaultResult : (ResultT)result;
	}

	protected void ParseBegan(){

	}

	protected EMException GetError(){
		return __requestError;
	}

	protected void RequestDidEnd(ResultT result){

		// Passes the identifier, the result and any recorded error; both fields are then cleared,
		// so the callback runs once.
		if(__delegate != null)
			__delegate.RequestEnd(__identifier, result, __requestError);

		__delegate = null;
		__identifier = null;
	}

	private InputStream GetStreamFromRequest(HttpURLConnection connection){

		if(connection == null)
			return null;

		InputStream inputStream;

		try {
			// HttpURLConnection throws here for HTTP error statuses, so those responses become
			// error 9 and their bodies are not read.
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			SaveError(new EMException(9, "StreamRequest: Error al extraer los datos de respuesta", e));
			return null;
		}

		return inputStream;
	}

	@SafeVarargs
	public final ResultT _Build(Map<String, Object>... args){

		Map<String, Object> params = null;

		// Only the first map is used; any further maps are ignored.
		if(args != null && args.length > 0)
			params = args[0];

		if(params != null)
			__defaultParams.putAll(params);

		ResultT result = null;
		// In background mode this returns null right away and the result comes through the
		// callback. Otherwise GetData runs on the caller's thread, which on Android must not be
		// the main thread, and the callback is not invoked.
		if(__background)
			execute(__defaultParams);
		else
			result = GetData();
		return result;
	}

	@Deprecated
	public final ResultT _GetData(){
		// Synchronous fetch that ignores the background flag and never notifies the callback.
		return GetData();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public EMDataRequest<ResultT,RequestT> _OnProgress(EMIRequestResultHandler<Integer> onProgress){
		__onProgress = onProgress;
		return this;
	}

	@Override
	protected void onProgressUpdate(Integer[] values) {
		super.onProgressUpdate(values);
		// Progress reuses the result handler, passing the percentage as data and null as the
		// error.
		if(__onProgress != null)
			__onProgress.RequestEnd(__identifier, values[0], null);
	}

	@Deprecated
	public EMDataRequest<ResultT,RequestT> _DoInBackground(IRequesCompletedOld<ResultT, RequestT> extraForBackground){
		__extraBackgroundListener = extraForBackground;
		return this;
	}

	public EMDataRequest<ResultT,RequestT> _DoInBackground(IRequesCompletedV2<ResultT, RequestT> extraForBackground){
		__extraBackgroundListener = extraForBackground;
		return this;
	}

	public EMDataRequest<ResultT,RequestT> _SetDefaultResult(ResultT defaultData){
		__defaultResult = defaultData;
		return this;
	}

	public interface EMIRequestResultHandler<T> {
		/**
		 * The first argument is the identifier set with _SetIdentifier, and the last is an
		 * EMException or null.
		 */
		void RequestEnd(Object from, T successData, Object errorData);
	}

	/**
	 * Marker that lets one field hold either listener version.
	 */
	public interface IRequesCompleted<ResultT, RequestT> {

	}

	/**
	 * Older variant that does not receive the response MIME type.
	 */
	public interface IRequesCompletedOld<ResultT, RequestT> extends IRequesCompleted<ResultT, RequestT>{
		ResultT _DoInBackgroundOld(RequestT data, Object identifier, EMException exception) throws Exception;
	}

	public interface IRequesCompletedV2<ResultT, RequestT> extends IRequesCompleted<ResultT, RequestT>{
		ResultT _DoInBackground(RequestT data, String mime, Object identifier, EMException exception) throws Exception;
	}

}
