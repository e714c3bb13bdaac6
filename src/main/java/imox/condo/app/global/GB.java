/*
 * Process-wide singleton, reached through getIns, holding shared session state (main activity,
 * device token, user profile, default locale) and string names for collections and image paths.
 * retrievePersistentData reads the saved language from the private SharedPreferences file and
 * applies it as the default locale and the resources' configuration. savePersistentData writes
 * that locale's language back under the same key.
 */
package imox.condo.app.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.gson.Gson;

import imox.condo.app.Main2Activity;
import imox.condo.app.entity.Profile;
import imox.condo.app.helper.AppHelper;

import java.util.Locale;

public class GB {
    private static GB mInstance = null;
    final String PREF_USERPROFILE = "userProfile";


    public final String PRODUCTS_COLLECTION = "products";
    public final String CART_COLLECTION = "cart";
    public final String ORDER_IDS_COLLECTION = "order_ids";
    public final String PROFILE_IMAGES_PATH = "profile_images";
    public final String PROFILE_THUMBS_IMAGE_PATH = "profile_thumb_images";
    public final String ADMIN_COLLECTION = "Admin";
    public final String PROFILE_COLLECTION = "profiles";
    public final String EVENT_COLLECTION = "events";
    public final String EVENT_LIKE_COLLECTION = "events_like";
    public final String EVENT_POSTEVENT_COLLECTION = "events_post";
    public final String PROFILE_TOKEN_COLLECTION = "token_list";
    public final String PROFILE_MESSAGE_COLLECTION = "messages";
    public final String PROFILE_ACTIONS_COLLECTION = "actions";

    public Main2Activity mainActivity;


    public String deviceToken;


    public Profile userProfile = null;

    public final int IMAGE_REQUEST = 200;

    public String deviceTokenID = "NULL";

    public void retrievePersistentData(Context context)
    {
        try {
            Gson gson = new Gson();

            SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String json = pref.getString(PREF_USERPROFILE, "");

            // This literal key matches PREF_DEFLOCAL, which savePersistentData writes, and
            // EmailPasswordActivity reads the same literal, so all three must stay equal. With
            // nothing saved, the device language is used: a phone set to "es" yields Locale("es").
            String localeLang = pref.getString("default_language", Locale.getDefault().getLanguage());

            defLocale = new Locale(localeLang);
            Locale.setDefault(defLocale);
            Configuration configuration = new Configuration();
            configuration.locale = defLocale;

            context.getResources().updateConfiguration(configuration,
                    context.getResources().getDisplayMetrics());

        } catch (Exception ex) {
            // Any exception is shown to the user with its message instead of reaching the caller.
            AppHelper.notifyUser(context, ex.getMessage());
        }


    }




    public void savePersistentData(Context context)
    {
        try {
            Gson gson = new Gson();

            SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Nothing is written while defLocale is still null, that is, before
            // retrievePersistentData has set it. apply() saves asynchronously.
            if (defLocale != null)
            pref.edit().putString(PREF_DEFLOCAL, defLocale.getLanguage()).apply();

        } catch (Exception ex) {
            AppHelper.notifyUser(context, ex.getMessage());
        }


    }



    public final String PREFS_NAME = "InsiderPrefsFile";
    public Locale defLocale = null;
    private final String PREF_DEFLOCAL ="default_language";

    private GB() {

    }

    /**
     * The method is synchronized so that the lazy creation happens once even when threads call it
     * at the same time.
     */
    public static synchronized GB getIns() {
        if (mInstance == null) {
            mInstance = new GB();
        }

        return mInstance;
    }

}
