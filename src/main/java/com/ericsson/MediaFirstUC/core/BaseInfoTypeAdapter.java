/*
 * Writes image arrays into Gson JSON output for subclasses that serialize info objects.
 * writeImagesArray names an array after the given category, then calls writeImageObject once or
 * twice. Each image object gets an ImageType, a Size taken from posterSizes, and a Uri whose path
 * segment depends on the image type and category. read returns null, so as written the adapter
 * only serializes, and writeEmptyObject emits an empty object for callers with nothing to write.
 */
package com.ericsson.MediaFirstUC.core;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class BaseInfoTypeAdapter<T> extends TypeAdapter<T> {

    protected final String RECOMMENDATIONS_TYPE = "recommendations";
    protected final String RECOMMENDATIONS_POSTER = "recommendationsposter";
    protected final String APPS_TYPE = "apps";

    private final String posterImageTypeLandscape16x9 = "16x9/Poster";
    private final String posterImageTypeLandscape4x3 = "4x3/Poster";
    private final String posterImageTypePortrait2x3 = "2x3/Poster";
    private final String posterImageTypePortrait3x4 = "3x4/Poster";
    private final String KeyArt = "4x3/KeyArt";
    private final String ICON = "icon";
    private final String BANNER = "banner";

    /**
     * Only moniker is ever read, through ToString. Because ToString has a capital T it is not an
     * override, so toString still returns the constant name, for example "extraSmall" rather than
     * "xsmall".
     */
    public enum posterSizes {
        extraSmall(93, "xsmall"),
        small(141, "small"),
        medium(231, "medium"),
        large(421, "large"),
        extraLarge(561, "xlarge"),
        extraExtraLarge(1080, "xxlarge");

        private int height;
        private String moniker;

        posterSizes(int height, String moniker) {
            this.height = height;
            this.moniker = moniker;
        }

        public String ToString() {
            return moniker;
        }
    }

    /**
     * writeImageObject: write image object based on image type
     * @param jsonWriter
     * @param imageType imageType
     * @param uri uri
     * @param catagory Category name
     * @throws IllegalArgumentException
     * @throws IOException
     */
    private void writeImageObject(JsonWriter jsonWriter, String imageType, String uri, String catagory)
                                  throws IllegalArgumentException, IOException {
        if (jsonWriter == null) throw new IllegalArgumentException("jsonWriter is null");
        if (imageType == null) throw new IllegalArgumentException("imageType is null");
        if (uri == null) throw new IllegalArgumentException("uri is null");
        if (catagory == null) throw new IllegalArgumentException("type is null");

        String punchInsPath = null;
        jsonWriter.beginObject();
        jsonWriter.name("ImageType").value(imageType);
        // A String switch needs constant case labels; the private final fields qualify because
        // each is initialized with a string literal.
        switch (imageType) {
            case posterImageTypePortrait2x3:
            case posterImageTypeLandscape4x3:
            case posterImageTypePortrait3x4:
            case posterImageTypeLandscape16x9:
                // posterSizes.medium.ToString() yields "medium", so every poster aspect ratio is
                // labelled with the same size.
                jsonWriter.name("Size").value(posterSizes.medium.ToString());
                punchInsPath = BANNER;
                // writeImagesArray passes RECOMMENDATIONS_TYPE only when an explicit aspect ratio
                // is given, so only those posters use the recommendationsposter segment.
                if (catagory.equals(RECOMMENDATIONS_TYPE))
                    punchInsPath = RECOMMENDATIONS_POSTER;
                break;
            case KeyArt:
                jsonWriter.name("Size").value(posterSizes.small.ToString());
                punchInsPath = ICON;
                break;
            default:
                // Reached when writeImagesArray passes an aspect ratio other than the four poster
                // types; the object and its ImageType name are already open in the writer at this
                // point.
                throw new IOException("imageType (" + imageType + ") is not supported");
        }
        jsonWriter.name("Uri").value("https://ucres/" + punchInsPath + "/" + uri);
        jsonWriter.endObject();
    }

    /**
     * writeImagesArray: Write image array according to catagory type
     * @param jsonWriter JsonWriter instance
     * @param uri Image URI
     * @param catagory Catagory name
     * @param imageAspectRatio ImageAspectRatio
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public void writeImagesArray(JsonWriter jsonWriter, String uri, String catagory, String imageAspectRatio)
            throws IllegalArgumentException, IOException {
        if (jsonWriter == null) throw new IllegalArgumentException("jsonWriter is null");
        if (uri == null) throw new IllegalArgumentException("uri is null");
        if (catagory == null) throw new IllegalArgumentException("key is null");
        if (imageAspectRatio == null) throw new IllegalArgumentException("imageAspectRatio is null");

        // JsonWriter.name is only valid inside an object, so the caller must already have called
        // beginObject.
        jsonWriter.name(catagory);
        jsonWriter.beginArray();
        // Example: with an empty ratio the array holds two entries for the same uri, a medium 16x9
        // poster under banner and a small KeyArt under icon. With "2x3/Poster" it holds one medium
        // entry under recommendationsposter.
        if (imageAspectRatio.isEmpty()) {
            //Write default values which support both 4x3 and 16x9
            writeImageObject(jsonWriter, posterImageTypeLandscape16x9, uri, APPS_TYPE);
            writeImageObject(jsonWriter, KeyArt, uri, APPS_TYPE);
        } else {
            writeImageObject(jsonWriter, imageAspectRatio, uri, RECOMMENDATIONS_TYPE);
        }
        jsonWriter.endArray();
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        // Returns null for every input, so deserialization yields null unless a subclass overrides
        // read.
        return null;
    }

    /**
     * writeEmptyObject: Write empty object
     * @param jsonWriter
     * @throws java.io.IOException
     */
    protected void writeEmptyObject(JsonWriter jsonWriter) throws IOException {
        // Produces {} at the writer's current position.
        jsonWriter.beginObject();
        jsonWriter.endObject();
    }
}
