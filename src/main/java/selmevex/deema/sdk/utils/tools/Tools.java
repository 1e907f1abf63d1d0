/*
 * Stores and restores one Java-serialized object per file in the app's private files directory.
 * Both methods swallow failures: saving only logs them, and loading hides them behind a null.
 */
package selmevex.deema.sdk.utils.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Tools {
    private static final String TAG = "DeemaSDKLog:Tools";

    public static void saveObjToFile(Context context, Object obj, String fileName) {
        // Replaces any earlier file of that name. The object must be Serializable, or writeObject
        // throws and the failure is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            VastLog.e(TAG, "save failed: " + e);
        }
    }

    /** null when the file is missing or unreadable. */
    public static Object getObjFromFile(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), fileName)))) {
            // The caller casts the result, so a type mismatch surfaces there rather than here.
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
