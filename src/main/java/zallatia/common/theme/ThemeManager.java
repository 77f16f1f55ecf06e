/*
 * Loads a JSON theme into per-control-type style collections held by a process-wide singleton. The
 * JSON comes either from the bundled raw resource or from a document the user picks. Parsing
 * descends readInputStream, readControls, readControl, readControlStyles and readStyle, then
 * readStyleForState, with parsePropertyValue converting each leaf value. Every load writes into
 * the shared _controlPropertyMap. Types present in the new JSON replace their old collection, and
 * types absent from it keep what an earlier load stored. initialize must run before
 * getControlStyle is asked for a type.
 */
package zallatia.common.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.MimeTypeMap;

import zallatia.common.IActivity;
import zallatia.common.Logger;
import zallatia.common.OnActivityResult;
import zallatia.common.R;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {


    /**
     * JSON key names recognised while walking control and style objects.
     */
    private final static String CLASS_JSON_MAPPING = "class";
    private final static String CLASSES_JSON_MAPPING = "classes";
    private final static String NAME_JSON_MAPPING = "name";
    private final static String JSON_MAPPING_TYPE_ID = "typeId";

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully constructed object under
     * double-checked locking.
     */
    private static volatile ThemeManager _instance;
    /**
     * Sent with the picker intent and checked again in the result callback, so that results from
     * other requests are ignored.
     */
    private final static Integer READ_REQUEST_CODE = 45;


    /**
     * Filled by readControl; a later control with the same typeId replaces the earlier collection.
     */
    private Map<ControlType, ControlStyleCollection> _controlPropertyMap = new HashMap<>(ControlType.values().length);

    private ThemeManager() {

    }

    public static ThemeManager getInstance() {
        // Double check locking pattern
        if (_instance == null) { // Check for the first time
            synchronized (ThemeManager.class) {
                // if there is no instance available... create new one
                if (_instance == null) {
                    _instance = new ThemeManager();
                }
            }
        }

        return _instance;
    }

    /**
     * Finds the collection for the control type, then the style for the id, falling back to that
     * collection's default style. It expects a loaded theme that contains the type.
     */
    public
    @NonNull
    ControlStyle getControlStyle(ControlType controlType, int styleId) {
        ControlStyleCollection controlStyleCollection = _controlPropertyMap.get(controlType);
        return controlStyleCollection.getStyle(styleId);
    }

    public void initialize(Context context) {
        readFromResource(context);
    }

    /**
     * Opens the system document picker filtered to the JSON MIME type, or to any type when the
     * platform knows no mapping for "json". It does nothing unless the context implements
     * IActivity. Loading happens later, in the callback, once the user picks a file.
     */
    public void reloadTheme(final Context context) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("json");

        if (mimeType == null) {
            mimeType = "*/*";
        }

        intent.setType(mimeType);

        if (context instanceof IActivity) {
            IActivity activity = (IActivity) context;
            activity.startActivityForResult(intent, READ_REQUEST_CODE);
            activity.setOnActivityResult(new OnActivityResult() {
                @Override
                public void closed(int requestCode, int resultCode, Intent data) throws Exception {
                    // Reads the file only for this request code and a successful result with a
                    // non-null URI; cancellation leaves the current theme untouched.
                    if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                        Uri dataUri = data.getData();

                        if (dataUri != null) {
                            readFromExternalFile(dataUri, context);
                        }
                    }
                }
            });
        }
    }

    /**
     * Converts one JSON value according to the property's value type. Color strings go through
     * Color.parseColor, so "#FF0000" becomes the int -65536 (opaque red). ColorArray becomes a
     * List of such ints, Integer becomes an int, and any other type is kept as a string. Any
     * failure is reported to ExceptionHandler and yields null, and that null is still stored as
     * the property value.
     */
    private Object parsePropertyValue(JsonReader reader, PropertyType type) throws IOException {
        Object result;

        try {
            switch (type.getValueType()) {
                case Color:
                    String colorString = reader.nextString();
                    result = Color.parseColor(colorString);
                    break;
                case ColorArray:
                    reader.beginArray();

                    // All strings are read and the array closed before any parsing, so an
                    // unparsable color still leaves the reader positioned after the array.
                    List<String> colorStrings = new ArrayList<>();

                    while (reader.hasNext()) {
                        colorStrings.add(reader.nextString());
                    }

                    reader.endArray();

                    result = new ArrayList<Integer>();

                    for (String arrayColorString : colorStrings) {
                        ((List<Integer>) result).add(Color.parseColor(arrayColorString));
                    }
                    break;
                case Integer:
                    try {
                        result = reader.nextInt();
                    } catch (NumberFormatException e) {
                        // Skipping the unreadable value moves the reader past it before
                        // rethrowing; the outer catch then turns the error into null.
                        reader.skipValue();
                        throw e;
                    }
                    break;
                default:
                    result = reader.nextString();
                    break;
            }
        } catch (Exception e) {
            result = null;
            ExceptionHandler.handleException(e);
        }

        return result;
    }

    /**
     * Parses one control object. typeId picks the ControlType, and "classes" supplies its styles.
     * "name", unknown keys and a null "classes" are skipped. The collection is registered only
     * when the type ends up other than Unknown; otherwise its parsed styles are dropped.
     */
    private void readControl(JsonReader reader) throws IOException {
        ControlType controlType = ControlType.Unknown;
        ControlStyleCollection styleCollection = new ControlStyleCollection();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(NAME_JSON_MAPPING)) {
                reader.skipValue();
            } else if (name.equals(JSON_MAPPING_TYPE_ID)) {
                int typeId = reader.nextInt();
                controlType = ControlType.getType(typeId);
            } else if (name.equals(CLASSES_JSON_MAPPING) && reader.peek() != JsonToken.NULL) {
                readControlStyles(reader, styleCollection);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        if (controlType != ControlType.Unknown) {
            _controlPropertyMap.put(controlType, styleCollection);
        }
    }

    /**
     * Each element of the "classes" array is one style object added to the same collection.
     */
    private void readControlStyles(JsonReader reader, ControlStyleCollection styleCollection) throws IOException {
        reader.beginArray();

        while (reader.hasNext()) {
            readStyle(reader, styleCollection);
        }

        reader.endArray();
    }

    /**
     * The top-level JSON value must be an array of control objects.
     */
    private void readControls(JsonReader reader) throws IOException {
        reader.beginArray();

        while (reader.hasNext()) {
            readControl(reader);
        }

        reader.endArray();
    }

    /**
     * Opens the document read-only through the content resolver. A FileNotFoundException from
     * opening propagates to the result callback. The descriptor is closed in finally, even when
     * parsing fails.
     */
    private void readFromExternalFile(@NonNull Uri uri, @NonNull Context context) throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = null;

        try {
            if (parcelFileDescriptor != null) {
                fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            }

            if (fileDescriptor != null) {
                FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                readInputStream(fileInputStream);
            }
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    /**
     * Loads the theme bundled as the raw resource "theme".
     */
    private void readFromResource(Context context) {
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.theme);
        readInputStream(inputStream);
    }

    /**
     * Errors are reported rather than thrown, so controls parsed before a failure stay in the map.
     * Closing the JsonReader also closes the wrapped stream.
     */
    private void readInputStream(InputStream inputStream) {
        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            readControls(jsonReader);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
                ExceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Each key is tried first as a property name, then as a state name, then as one of "class",
     * "classId" or "default". A name matching both a property and a state is treated as a
     * property. A missing classId leaves the id 0, and only "default": 1 marks the default style.
     */
    private void readStyle(JsonReader reader, ControlStyleCollection styleCollection) throws IOException {
        reader.beginObject();

        int styleId = 0;
        boolean isDefaultStyle = false;

        ControlStyle controlStyle = new ControlStyle();

        while (reader.hasNext()) {
            String name = reader.nextName();

            ControlState controlState = ControlState.getType(name);
            PropertyType propertyType = PropertyType.getType(name);

            if (propertyType != null) {
                Object value = parsePropertyValue(reader, propertyType);
                controlStyle.addPropertyValue(propertyType, value);
            } else if (controlState != null && reader.peek() != JsonToken.NULL) {
                // Debug trace of the token type found for the state's value before it is read.
                Logger.logMessage(Logger.LogType.Debug, reader.peek().toString());
                readStyleForState(reader, controlStyle, controlState);
            } else {
                if (name.equals(CLASS_JSON_MAPPING)) {
                    reader.skipValue();
                } else if (name.equals("classId")) {
                    styleId = reader.nextInt();
                } else if (name.equals("default")) {
                    int defaultValue = reader.nextInt();

                    if (defaultValue == 1) {
                        isDefaultStyle = true;
                    } else {
                        isDefaultStyle = false;
                    }
                } else {
                    reader.skipValue();
                }
            }
        }

        reader.endObject();

        controlStyle.setStyleId(styleId);

        // The default is set before addStyle. That way setDefault links it into the styles added
        // so far, and addStyle's identity check skips linking it to itself.
        if (isDefaultStyle) {
            styleCollection.setDefault(controlStyle);
        }

        styleCollection.addStyle(styleId, controlStyle);
    }

    /**
     * Reads a state's nested object into that state's override map; names that are not properties
     * are skipped.
     */
    private void readStyleForState(JsonReader reader, ControlStyle controlStyle, ControlState controlState) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            PropertyType propertyType = PropertyType.getType(name);

            if (propertyType != null) {
                Object value = parsePropertyValue(reader, propertyType);
                controlStyle.addPropertyValue(controlState, propertyType, value);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }
}
