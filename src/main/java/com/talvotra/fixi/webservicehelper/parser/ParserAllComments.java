/*
 * Converts a JSON array of comment objects into ModelComment objects, one per element and in array
 * order. A key is copied to its setter only when it is present and not JSON null, so missing keys
 * keep the model's defaults. A null array yields an empty list rather than null.
 */
package com.talvotra.fixi.webservicehelper.parser;

import com.talvotra.fixi.models.ModelComment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the comment rows of an issue into ModelComment objects; absent or null keys are left unset.
 */
public class ParserAllComments {

    /**
     * May be null; parse then returns an empty list.
     */
    private final JsonArray jsonArray;

    public ParserAllComments(JsonArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public List<ModelComment> parse() {
        List<ModelComment> listComment = new ArrayList<ModelComment>();
        if (jsonArray == null)
            return listComment;
        for (JsonElement element : jsonArray) {
            // Each element has to be a JSON object. Gson's getAsJsonObject throws
            // IllegalStateException for any other element, which stops the whole parse.
            JsonObject jsonObject = element.getAsJsonObject();
            ModelComment modelComment = new ModelComment();
            String value;
            if ((value = getString(jsonObject, "name")) != null)
                modelComment.setName(value);
            // The server's commentText fills the description, and imageURL below fills the user
            // image name rather than the comment image.
            if ((value = getString(jsonObject, "commentText")) != null)
                modelComment.setDescription(value);
            if ((value = getString(jsonObject, "createdDate")) != null)
                modelComment.setCreatedDate(value);
            if ((value = getString(jsonObject, "commentType")) != null)
                modelComment.setCommentType(value);
            if ((value = getString(jsonObject, "imageName")) != null)
                modelComment.setCommentImageName(value);
            if ((value = getString(jsonObject, "imageURL")) != null)
                modelComment.setUserImageName(value);
            // The model is added even when no key matched, so a successful parse returns exactly
            // one entry per array element.
            listComment.add(modelComment);
        }
        return listComment;
    }

    private String getString(JsonObject jsonObject, String key) {
        // has() is also true for a key set to JSON null, so the isJsonNull check is needed.
        // getAsString returns the text of a number or boolean as well, so 5 becomes "5".
        if (jsonObject.has(key) && !jsonObject.get(key).isJsonNull())
            return jsonObject.get(key).getAsString();
        return null;
    }
}
