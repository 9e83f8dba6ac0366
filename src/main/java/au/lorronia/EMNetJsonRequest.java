package au.lorronia;

import java.util.Map;

/**
 * EMDataRequest whose response is JSON: the parsed root object goes to _DoInBackground and each
 * object to the _OnItemParsed listener as it is read.
 */
public class EMNetJsonRequest<ResultT> extends EMDataRequest<ResultT, Map<String, Object>> {

    private EMJsonParser.AUIParseEvent __itemParsed;

    @SuppressWarnings("unchecked")
    public EMNetJsonRequest(String url) {
        super(url);
        __requestHeaders.put("Content-Type", "application/json; charset=utf-8");
        _SetResponseReader((input, length, mime) -> (Map<String, Object>) new EMJsonParser(__itemParsed).ParseStream(input));
    }

    public EMNetJsonRequest<ResultT> _OnItemParsed(EMJsonParser.AUIParseEvent listener) {
        __itemParsed = listener;
        return this;
    }
}
