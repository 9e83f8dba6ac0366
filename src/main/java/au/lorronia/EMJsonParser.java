package au.lorronia;

import android.util.JsonReader;

import au.quatetia.EMDebug;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads JSON into HashMaps (objects), ArrayLists (arrays) and Strings (every other value), and
 * reports each object, once read, with its depth: the root is level 1, so objects in the root's
 * arrays are level 3.
 */
public class EMJsonParser {

    private final AUIParseEvent __listener;

    public EMJsonParser(AUIParseEvent listener) {
        __listener = listener;
    }

    /**
     * The root value, or null when the stream is not JSON or the listener fails.
     */
    public Object ParseStream(InputStream input) {
        try (JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            return ReadValue(reader, 1);
        } catch (Exception e) {
            EMDebug._W(EMJsonParser.class.getName(), "ParseStream: " + e);
            return null;
        }
    }

    private Object ReadValue(JsonReader reader, int level) throws Exception {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                HashMap<String, Object> item = new HashMap<>();
                reader.beginObject();
                while (reader.hasNext())
                    item.put(reader.nextName(), ReadValue(reader, level + 1));
                reader.endObject();
                if (__listener != null)
                    __listener._OnItemParsed(item, level);
                return item;
            case BEGIN_ARRAY:
                ArrayList<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext())
                    list.add(ReadValue(reader, level + 1));
                reader.endArray();
                return list;
            case NULL:
                reader.nextNull();
                return null;
            case BOOLEAN:
                return String.valueOf(reader.nextBoolean());
            default:
                return reader.nextString();
        }
    }

    public interface AUIParseEvent {
        void _OnItemParsed(Map<String, Object> item, int level) throws Exception;
    }
}
