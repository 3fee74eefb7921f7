// Part of the Facebook and Google+ stand-ins (not any SDK): reads the account a run signs in with,
// a small JSON file named by a system property:
// {"id","name","email" (optional),"picture","friends":[{"id","name","picture"}]}.
package fixistubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SignInAccount {

    public static final String FACEBOOK = "fixi.facebook.account";
    public static final String GOOGLE = "fixi.google.account";

    private SignInAccount() {
    }

    /** The account named by the property, or null when none is named (sign-in is cancelled). */
    public static JSONObject load(String property) {
        String path = System.getProperty(property);
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(path.trim()).toPath());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(property + " names no readable account file: " + path, e);
        }
    }
}
