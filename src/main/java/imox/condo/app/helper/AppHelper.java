/*
 * Collects static helpers used across the app: Picasso image loading into ImageViews (a blurred
 * preview first, then the full image, optionally cropped to a circle by the nested
 * CircleTransform), Firestore reads and writes under the profiles, events, cart and products
 * collections, and assorted UI and text utilities. Firestore helpers report back either through a
 * FirestoreReadDataListener or through a Task built from a TaskCompletionSource, so callers act
 * when the work completes, not when the call returns. The message helpers share one rule: after
 * messages are marked read or deleted, setMessageCounter lowers the profile's messages count by
 * one or drops it to zero. The expandable-text helpers keep the full text in the TextView tag and
 * re-run themselves on each click to switch between the truncated and full views.
 */
package imox.condo.app.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import imox.condo.app.DialogActivity;
import imox.condo.app.R;
import imox.condo.app.entity.Event;
import imox.condo.app.entity.Profile;
import imox.condo.app.entity.ProfileAction;
import imox.condo.app.global.Global;
import imox.condo.app.listeners.FirestoreReadDataListener;
import imox.condo.app.other.CondoApp;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.wasabeef.picasso.transformations.BlurTransformation;

@SuppressWarnings("all")
public class AppHelper {

    /**
     * SharedPreferences key under which saveThemePreference stores, and getTheme reads, the theme
     * style resource id.
     */
    public static final String PREF_DEFAULT_THEME = "default_theme";

    /**
     * Returns the value's toString for key, or an empty string when the key is absent or maps to
     * null.
     */
    public static String getVal(HashMap<String, ?> map, String key) {
        if (map.get(key) != null) {
            return map.get(key).toString();
        } else {
            return "";
        }
    }

    /**
     * Random UUID string, used by createEvent as the document id for each new event.
     */
    public static String getUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Loads imageUrl cropped to a circle with a transparent border; a null Uri falls back to the
     * bundled R.mipmap.photo drawable. The context parameter is not read.
     */
    public static void setRoundedImage(ImageView image, Context context, Uri imageUrl) {
        if (imageUrl == null) {
            Picasso.get().load(R.mipmap.photo).transform(new CircleTransform()).into(image);
        } else {
            Picasso.get().load(imageUrl).transform(new CircleTransform()).into(image);
        }
    }

    /**
     * String variant: both null and the empty string fall back to the placeholder photo, since
     * Picasso rejects an empty path.
     */
    public static void setRoundedImage(ImageView image, Context context, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            Picasso.get().load(R.mipmap.photo).transform(new CircleTransform()).into(image);
        } else {
            Picasso.get().load(imageUrl).transform(new CircleTransform()).into(image);
        }
    }

    /**
     * True for null and for any value whose toString is empty, such as "" or an empty
     * StringBuilder; a single space is not treated as empty.
     */
    public static boolean isNULL(Object value) {
        if (value == null) {
            return true;
        }
        return value.toString().isEmpty();
    }

    /**
     * Overload with a default: returns def only for null, so an empty value still yields "" rather
     * than def.
     */
    private static String isNULL(Object val, String def) {
        if (val == null) {
            return def;
        } else {
            return val.toString();
        }
    }

    /**
     * Formats the time from date1 to date2 (now when date2 is null) in the single largest unit,
     * using 365-day years and 30-day months with integer truncation; returns null when date1 is
     * null. Example: a 400-day gap gives "1" plus the years label, 45 days gives "1" plus months,
     * and 90 minutes gives "1" plus hours. A date1 later than date2 makes every unit negative, so
     * the seconds branch is reached with a negative count.
     */
    public static String dateDiff(Context contex, Date date1, Date date2) {

        if (date1 == null) {
            return null;
        }
        if (date2 == null) {
            date2 = new Date();
        }
        // Each unit is derived from the previous one by integer division, so remainders are
        // dropped at every step; for example, 119 seconds becomes 1 minute.
        long diff = date2.getTime() - date1.getTime();
        Long seconds = diff / 1000;
        Long minutes = seconds / 60;
        Long hours = minutes / 60;
        Long days = hours / 24;

        // The comparisons are strict: exactly 365 days falls to the months branch and reports 12
        // months, and exactly 30 days reports 30 days.
        if (days > 365) {
            return Long.valueOf(days / 365).toString() + " " + contex.getResources().getString(R.string.calendar_years);
        } else if (days > 30) {
            return Long.valueOf(days / 30).toString() + " " + contex.getResources().getString(R.string.calendar_months);
        } else if (days > 0) {
            return days.toString() + " " + contex.getResources().getString(R.string.calendar_days);
        } else if (hours > 0) {
            return hours.toString() + " " + contex.getResources().getString(R.string.calendar_hours);
        } else if (minutes > 0) {
            return minutes.toString() + " " + contex.getResources().getString(R.string.calendar_minutes);
        } else {
            return seconds.toString() + " " + contex.getResources().getString(R.string.calendar_seconds);

        }
    }

    /**
     * Like dateDiff, but it adds a smaller second unit: years plus months, months plus days, days
     * plus hours, or hours plus minutes, while minutes and seconds stay single. Returns null when
     * date1 is null and uses now when date2 is null.
     */
    public static String dateDiffVote(Context contex, Date date1, Date date2) {

        if (date1 == null) {
            return null;
        }
        if (date2 == null) {
            date2 = new Date();
        }
        long diff = date2.getTime() - date1.getTime();
        Long seconds = diff / 1000;
        Long minutes = seconds / 60;
        Long hours = minutes / 60;
        Long days = hours / 24;

        if (days > 365) {
            // Example: 400 days gives years 1 and extraDays 35, so one year and one month. With
            // 380 days, extraDays is 15, which is not above 30, so only the year is shown.
            Long years = days / 365;
            Long extraDays = days - (365 * years);
            if (extraDays > 30) {
                Long months = extraDays / 30;
                return years.toString() + " " + contex.getResources().getString(R.string.calendar_years) + " " + months.toString() + " " + contex.getResources().getString(R.string.calendar_months);
            } else {
                return years.toString() + " " + contex.getResources().getString(R.string.calendar_years);
            }

        } else if (days > 30) {
            // Example: 75 days gives months 2 and extraDays 15, so two months and fifteen days; 60
            // days gives exactly two months with no days part.
            Long months = days / 30;
            Long extraDays = days - (30 * months);
            if (extraDays > 0) {
                return months.toString() + " " + contex.getResources().getString(R.string.calendar_months) + " " + extraDays.toString() + " " + contex.getResources().getString(R.string.calendar_days);
            } else {
                return months.toString() + " " + contex.getResources().getString(R.string.calendar_months);
            }
        } else if (days > 0) {
            Long extraHours;
            // The extra hours come from a float day count rather than from the Long fields: h is
            // the fractional number of days, and (h - days) * 24 is truncated. Example: 36 hours
            // gives h 1.5 and days 1, so the result is one day and 12 hours.
            float h = (((float) diff / (float) 1000) / 60) / 60 / 24;
            if ((h - days) > 0) {
                extraHours = (long) ((h - days) * 24);
                return days.toString() + " " + contex.getResources().getString(R.string.calendar_days) + " " + extraHours.toString() + " " + contex.getResources().getString(R.string.calendar_hours);
            } else {
                return days.toString() + " " + contex.getResources().getString(R.string.calendar_days);
            }

        } else if (hours > 0) {
            Long extraMin;
            // Same approach one unit down: m is the fractional number of hours, so 90 minutes
            // gives m 1.5, hours 1 and extraMin 30.
            float m = (((float) diff / (float) 1000) / 60) / 60;
            if ((m - hours) > 0) {
                extraMin = (long) ((m - hours) * 60);
                return hours.toString() + " " + contex.getResources().getString(R.string.calendar_hours) + " " + extraMin.toString() + " " + contex.getResources().getString(R.string.calendar_minutes);
            } else {
                return hours.toString() + " " + contex.getResources().getString(R.string.calendar_hours);
            }
        } else if (minutes > 0) {
            return minutes.toString() + " " + contex.getResources().getString(R.string.calendar_minutes);
        } else {
            return seconds.toString() + " " + contex.getResources().getString(R.string.calendar_seconds);

        }
    }

    /**
     * Formats date with the given pattern and locale, then upper-cases the result by the default
     * locale's rules; a null date yields "". A new SimpleDateFormat is built on every call, so no
     * formatter instance is shared between threads.
     */
    public static String getLongDateString(Date date, Locale locale, String dateFormat) {

        if (date == null) return "";

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, locale);
        return formatter.format(date).toUpperCase();

    }

    /**
     * Deletes path/imageName from the default Firebase Storage instance; a null name returns
     * before any call is made. Success is ignored, and a failure is shown through notifyUser,
     * which needs a context that can host an AlertDialog.
     */
    public static void deleteImageFromStorage(String imageName, String path, Context context) {

        if (imageName == null) {
            return;
        }
        FirebaseStorage ins = FirebaseStorage.getInstance();
        StorageReference storageRef = ins.getReference();
        StorageReference desertRef = storageRef.child(path).child(imageName);

        desertRef.delete().addOnSuccessListener(task -> {

        }).addOnFailureListener(e -> {
            notifyUser(context, e.getMessage());
        });
    }

    public static void showImage(Context context, String imageName, String imageUrl, ImageView imageView, ProgressBar progressBar) {

        // Two-stage load: the target receives a blurred copy and shows it, then starts the
        // full-resolution load into the view and hides the progress bar once that succeeds. A
        // failure at either stage leaves the progress bar visible.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                imageView.setImageBitmap(bitmap);
                // The current drawable, just set to the blurred bitmap, serves as the placeholder,
                // so the view never goes blank between the two stages.
                Picasso.get().load(imageName).placeholder(imageView.getDrawable()).into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }


            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        if (imageName != null || imageUrl != null) {

            progressBar.setVisibility(View.VISIBLE);
            // A BlurTransformation with radius 4 produces only the interim preview; the final load
            // carries no blur.
            Transformation transformation = new BlurTransformation(context, 4);
            Picasso.get().load(imageName).transform(transformation).noPlaceholder().into(target);
            // Picasso holds a Target only weakly, so storing it as the view's tag keeps it
            // reachable until the load finishes; without this the callback could be
            // garbage-collected and never run.
            imageView.setTag(target);

        }

    }



    /**
     * Circular variant: the preview loads imageUrl blurred and circle-cropped, then the final
     * stage loads imageName circle-cropped with a border in color, or the bundled photo when
     * imageName is empty. If either string is null, the preview uses the bundled photo instead,
     * while the final stage still follows imageName.
     */
    public static void showCircularImage(Context context, String imageName, String imageUrl, ImageView imageView, ProgressBar progressBar, int color) {


        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                imageView.setImageBitmap(bitmap);
                // TextUtils.isEmpty covers both null and "", so a missing name still ends with the
                // placeholder photo and the progress bar hidden.
                if (TextUtils.isEmpty(imageName)) {
                    Picasso.get().load(R.mipmap.photo).placeholder(imageView.getDrawable()).transform(new CircleTransform(color)).into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                } else {
                    Picasso.get().load(imageName).placeholder(imageView.getDrawable()).transform(new CircleTransform(color)).into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        if (imageName != null && imageUrl != null) {

            progressBar.setVisibility(View.VISIBLE);
            Transformation transformation = new BlurTransformation(context, 4);
            // The two transformations run in order, blur first and then the transparent-bordered
            // circle crop, so the preview is circular even though its border differs from the
            // final color.
            Picasso.get().load(imageUrl).transform(transformation).transform(new CircleTransform()).noPlaceholder().into(target);
            imageView.setTag(target);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            Transformation transformation = new BlurTransformation(context, 4);
            Picasso.get().load(R.mipmap.photo).transform(transformation).transform(new CircleTransform()).noPlaceholder().into(target);
            imageView.setTag(target);
        }

    }

    /**
     * Square counterpart of showCircularImage: the same two-stage flow and fallbacks with no
     * circle crop; the color parameter is not read.
     */
    public static void showSquareImage(Context context, String imageName, String imageUrl, ImageView imageView, ProgressBar progressBar, int color) {

        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                imageView.setImageBitmap(bitmap);
                if (TextUtils.isEmpty(imageName)) {
                    Picasso.get().load(R.mipmap.photo).placeholder(imageView.getDrawable()).into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                } else {
                    Picasso.get().load(imageName).placeholder(imageView.getDrawable()).into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        if (imageName != null && imageUrl != null) {
            progressBar.setVisibility(View.VISIBLE);
            Transformation transformation = new BlurTransformation(context, 4);
            Picasso.get().load(imageUrl).transform(transformation).noPlaceholder().into(target);
            imageView.setTag(target);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            Transformation transformation = new BlurTransformation(context, 4);
            Picasso.get().load(R.mipmap.photo).transform(transformation).noPlaceholder().into(target);
            imageView.setTag(target);

        }

    }




    /**
     * Writes the event under a fresh UUID document id into a collection chosen by event type: 5
     * goes to events_like, 1 and 13 go to events_post, and every other type goes to events. The
     * listener receives onSuccess(null) or onError, and lst must be non-null because neither
     * callback checks it.
     */
    public static void createEvent(Event event, final FirestoreReadDataListener lst) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();

        String collection;
        switch (event.getType()) {
            case 5:
                collection = "events_like";
                break;
            case 1:
            case 13:
                collection = "events_post";
                break;
            default:
                collection = "events";
                break;
        }

        dbIns.collection(collection).document(AppHelper.getUniqueId()).set(event)
                .addOnSuccessListener(task -> lst.onSuccess(null))
                .addOnFailureListener(e -> lst.onError(e));

    }

    /**
     * Resolves to the profiles/uid snapshot, or to null when the document does not exist, so
     * callers must null-check the result rather than expect a failure; a read error fails the
     * returned task.
     */
    public static Task<DocumentSnapshot> getProfile(String uid) {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(uid).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        source.setResult(documentSnapshot);
                    } else {
                        source.setResult(null);

                    }
                })
                .addOnFailureListener(e -> source.setException(e));
        return source.getTask();
    }

    /**
     * Stores the token as deviceToken in profiles/profileId/token_list/token_id, replacing any
     * existing document there. The completion log runs whether or not the write succeeded, and
     * context is not read.
     */
    public static void updateDeviceToken(Context context, String profileId, String token, String token_id) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        final Map<String, Object> tokens = new HashMap<>();
        tokens.put("deviceToken", token);

        dbIns.collection("profiles").document(profileId).collection("token_list").document(token_id).set(tokens)
                .addOnCompleteListener(task -> {
                    Log.i("updateDeviceToken", "Inserted!");

                });

    }

    /**
     * update, unlike set, fails when the profile document does not exist; the completion handler
     * only logs and runs on success and failure alike.
     */
    public static void updateDeviceLanguage(String profileId, String language) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        Map<String, Object> module = new HashMap<>();
        module.put("language", language);

        dbIns.collection("profiles").document(profileId).update(module)
                .addOnCompleteListener(task -> {
                    Log.i("updateDeviceLanguage", "Updated!");

                });

    }


    /**
     * Deletes the token document and calls lst.onSuccess(null) once the delete succeeds; only
     * success is passed on to lst.
     */
    public static void removeDeviceToken(String profileId, String token_id, final FirestoreReadDataListener lst) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();

        dbIns.collection("profiles").document(profileId).collection("token_list").document(token_id).delete()
                .addOnSuccessListener(task -> {
                    lst.onSuccess(null);

                });

    }


    /**
     * Create a chooser intent to select the source to get image from.<br/>
     * The source can be camera's (ACTION_IMAGE_CAPTURE) or gallery's (ACTION_GET_CONTENT).<br/>
     * All possible sources are added to the intent chooser.<br/>
     *
     * @return Intent for chooser intent
     */
    public static Intent getPickImageChooserIntent(PackageManager manager, File file, Context ctx) {

        // getCaptureImageOutputUri returns null when file is null, so a directory must be passed
        // here.
        Uri outputFileUri = getCaptureImageOutputUri(file);
        File imageFile = new File(outputFileUri.getPath());

        List<Intent> allIntents = new ArrayList<>();

        // The camera writes through a FileProvider content Uri whose authority is the app's
        // package name plus ".provider", which must match the authority declared for the provider;
        // a plain file Uri cannot be shared with other apps on current Android versions.
        Uri tempUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", imageFile);

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        // One explicit intent is built per camera app, and each app's package is granted read and
        // write access to tempUri, because Uri grants are made per package.
        List<android.content.pm.ResolveInfo> listCam = manager.queryIntentActivities(captureIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            ctx.grantUriPermission(res.activityInfo.packageName, tempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            allIntents.add(intent);
        }


        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGallery = manager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }


        // The main chooser intent is the system documents UI activity when present, otherwise the
        // last collected intent; it is then removed from the list so it does not appear twice. The
        // list must hold at least one intent at this point.
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        allIntents.remove(mainIntent);

        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");

        // The remaining intents are offered as extra entries alongside the main one.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        return chooserIntent;
    }


    /**
     * Get URI to image received from capture by camera.
     *
     * @param file directory the captured image is stored in
     * @return URI of image file
     */
    private static Uri getCaptureImageOutputUri(File file) {
        // The camera result always goes to the fixed name pickImageResult.jpeg inside file, so
        // each capture overwrites the previous one; a null file yields null.
        Uri outputFileUri = null;

        if (file != null) {
            outputFileUri = Uri.fromFile(new File(file.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }


    /**
     * Get the URI of the selected image from {@link #getPickImageChooserIntent(PackageManager, File, Context)}.<br/>
     * Will return the correct URI for camera and gallery image.<br/>
     *
     * @param data the returned data of the activity result
     * @param file directory the captured image is stored in
     * @return URI of camera/gallery image
     */
    public static Uri getPickImageResultUri(Intent data, File file) {
        // The result counts as a camera capture unless the returned intent carries data with an
        // action other than ACTION_IMAGE_CAPTURE. A null intent or missing data means the camera
        // wrote to the EXTRA_OUTPUT file, so that file's Uri is rebuilt from file.
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri(file) : data.getData();
    }


    /**
     * Opens and closes the given Android URI; any error thrown is ignored.
     *
     * @param uri             the result URI of image pick.
     * @param contentResolver resolver used to open the URI
     * @return always false
     */
    public static boolean isUriRequiresPermissions(Uri uri, ContentResolver contentResolver) {
        try {
            InputStream stream = contentResolver.openInputStream(uri);
            stream.close();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picasso transformation that centre-crops the image to a square and draws it as a circle with
     * a 2-pixel stroke in color, which is transparent by default.
     */
    static class CircleTransform implements com.squareup.picasso.Transformation {
        private final int color;

        CircleTransform(int color) {
            this.color = color;
        }

        CircleTransform() {
            this.color = Color.TRANSPARENT;

        }


        @Override
        public Bitmap transform(Bitmap source) {
            // Centre crop: for a 400x300 source, size is 300, x is 50 and y is 0, so 50 pixels are
            // cut from each side.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso expects a transformation to recycle its input when it returns a different
            // bitmap; createBitmap can hand back the source itself when no cropping is needed, so
            // the source is recycled only when a new bitmap was made.
            if (squaredBitmap != source) {
                source.recycle();
            }


            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());


            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The radius is half the side, so the circle touches all four edges, and the clamped
            // shader fills it with the cropped pixels.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);


            Paint borderPaint = new Paint();
            borderPaint.setColor(this.color);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            // The stroke is centred on the circle's edge, so half of its 2-pixel width falls
            // outside the bitmap and is clipped.
            borderPaint.setStrokeWidth(2);
            canvas.drawCircle(r, r, r, borderPaint);


            // The square copy is no longer needed once it has been drawn into the new bitmap.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Every CircleTransform returns "circle" as its cache key whatever its border color,
            // so Picasso keys all of them the same way when caching.
            return "circle";
        }
    }


    /**
     * The merge write changes only "status" and keeps the other message fields. The counter is
     * decremented by one after the write succeeds.
     */
    public static void markMessageAsRead(String profileId, String messageID) {
        final Map<String, Object> message = new HashMap<>();
        message.put("status", "R");

        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("messages").document(messageID).set(message, SetOptions.merge())
                .addOnSuccessListener(task -> {
                    setMessageCounter(profileId, false);

                })
                .addOnFailureListener(e -> {
                    // The toast uses the application context from CondoApp because no context is
                    // passed in.
                    Toast.makeText(CondoApp.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                });

    }


    /**
     * Reads all of the profile's messages, sets each one's status to R in a single batch, and then
     * drops the counter to zero. The task resolves true only after both steps, whatever boolean
     * the counter step returns, and it fails if the read, the commit or the counter update fails.
     * A Firestore batch holds at most 500 writes.
     */
    public static Task<Boolean> markAllMessagesAsRead(String profileId) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();

        dbIns.collection("profiles").document(profileId).collection("messages").get().addOnSuccessListener(messages -> {
            WriteBatch batch = dbIns.batch();
            for (DocumentSnapshot doc : messages) {
                // batch.update requires each document to exist at commit time, which holds for the
                // ids just read unless one is deleted in between.
                batch.update(dbIns.collection("profiles").document(profileId).collection("messages").document(doc.getId()), "status", "R");
            }
            batch.commit().addOnSuccessListener(aVoid -> {

                // The counter is set to zero rather than lowered, since every message has now been
                // marked read.
                setMessageCounter(profileId, true)
                        .addOnSuccessListener(result ->  source.setResult(true))
                        .addOnFailureListener(e -> source.setException(e));

            }).addOnFailureListener(e -> source.setException(e));

        }).addOnFailureListener(e -> source.setException(e));
        return source.getTask();
    }

    /**
     * Only status "P" decrements the unread counter, and status must be non-null. Any other status
     * resolves true once the delete succeeds.
     */
    public static Task<Boolean> deleteMessage(String profileId, String messageId, String status) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("messages").document(messageId).delete()
                .addOnSuccessListener(task -> {
                    // The counter step runs only after the delete has succeeded, so a failed
                    // delete never changes the count.
                    if (status.equals("P")) {
                        setMessageCounter(profileId, false).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                    tcs.setResult(true);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                tcs.setException(e);

                            }
                        });
                    } else {
                        tcs.setResult(true);
                    }
                })
                .addOnFailureListener(e -> tcs.setException(e));
        return tcs.getTask();
    }

    /**
     * Deletes every message in one batch and then drops the counter to zero. Unlike
     * markAllMessagesAsRead, the task resolves with the counter step's own boolean, which is false
     * when the profile read was not successful.
     */
    public static Task<Boolean> deleteAllMessages(String profileId) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();

        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("messages").get().addOnSuccessListener(messages -> {
            WriteBatch batch = dbIns.batch();
            for (DocumentSnapshot doc : messages) {
                batch.delete(dbIns.collection("profiles").document(profileId).collection("messages").document(doc.getId()));
            }
            batch.commit().addOnSuccessListener(aVoid -> {
                setMessageCounter(profileId, true)
                        .addOnSuccessListener(result ->  source.setResult(result))
                        .addOnFailureListener(e -> source.setException(e));
            }).addOnFailureListener(e -> source.setException(e));


        }).addOnFailureListener(e -> source.setException(e));
        return source.getTask();
    }


    /**
     * Adjusts profiles/profileId.messages: with dropToZero it becomes 0, otherwise it is lowered
     * by one and floored at 0 (3 becomes 2, 0 stays 0). The profile is read once outside the
     * transaction only to confirm that the read succeeded and that the document exists; the count
     * itself comes from the transaction's own read. The returned task resolves true once the
     * transaction function has run and false when the first read did not succeed; it does not wait
     * for the transaction to commit.
     */
    private static Task<Boolean> setMessageCounter(String profileId, boolean dropToZero) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        final DocumentReference sfDocRef = db.collection("profiles").document(profileId);
        sfDocRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot snapshot = task.getResult();

                db.runTransaction(transaction -> {
                    // transaction.get must come before transaction.update, because Firestore
                    // transactions require all reads to happen before any write.
                    Profile profile = transaction.get(sfDocRef).toObject(Profile.class);
                    if (snapshot.exists()) {
                        int messages = profile.getMessages();
                        // The decrement happens before the dropToZero check, which then overrides
                        // it, so dropToZero always writes 0 whatever the current count.
                        messages--;
                        if (dropToZero) {
                            messages = 0;
                        } else {
                            if (messages < 0) {
                                messages = 0;
                            }
                        }
                        transaction.update(sfDocRef, "messages", messages);
                    }
                    // trySetResult copes with the transaction function running again on a retry,
                    // where setResult would throw on the second call.
                    source.trySetResult(true);
                    return null;
                });
            } else {
                source.trySetResult(false);

            }
        }).addOnFailureListener(e -> source.trySetException(e));
        return source.getTask();
    }



    /**
     * Merges connected, together with either last_connection or last_disconnection set to the
     * device's current time, into the profile and leaves other fields intact. The first put of
     * connected is overwritten in each branch with the same value. lst may be null.
     */
    public static void updateUserStatus(String profileId, boolean conectionStatus, final FirestoreReadDataListener lst) {
        final Map<String, Object> action = new HashMap<>();
        action.put("connected", conectionStatus);
        if (conectionStatus) {
            action.put("connected", true);
            action.put("last_connection", new Date());
        } else {
            action.put("connected", false);
            action.put("last_disconnection", new Date());
        }
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).set(action, SetOptions.merge())
                .addOnSuccessListener(task -> {
                    if (lst != null) {
                        lst.onSuccess(null);
                    }
                })
                .addOnFailureListener(e -> {
                    if (lst != null) {
                        lst.onError(e);
                    }
                });
    }

    /**
     * apply writes asynchronously, so getTheme sees the value at once through the same
     * SharedPreferences instance, but it may not have reached disk yet.
     */
    public static void saveThemePreference(SharedPreferences preferences, int theme) {
        preferences.edit().putInt(PREF_DEFAULT_THEME, theme).apply();
    }

    public static int getTheme(SharedPreferences preferences) {
        return preferences.getInt(PREF_DEFAULT_THEME, R.style.AppTheme_Small); // Default to small
    }

    /**
     * Modal error dialog that back presses and outside touches cannot dismiss; only the close
     * button does. context must be able to show a dialog, as an Activity can, and the call must
     * run on the main thread.
     */
    public static void notifyUser(Context context, String errorMessage) {
        new AlertDialog.Builder(context)
                .setMessage(errorMessage)
                .setTitle(R.string.error_message_title)
                .setCancelable(false)
                .setIcon(R.drawable.ic_error_red)
                .setNeutralButton(R.string.close_label, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Maps a FirebaseAuth exception to a localized message and shows it with notifyUser. Error
     * codes known for each exception type get a string resource, while unknown codes show the raw
     * code with the localized message; network and any other exceptions show only their localized
     * message.
     */
    public static void firebaseAuthException(Context context, Exception e) {
        if (e instanceof FirebaseAuthInvalidUserException) {
            String errorCode = ((FirebaseAuthInvalidUserException) e).getErrorCode();
            if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                notifyUser(context, context.getResources().getString(R.string.user_not_found));
            } else if (errorCode.equals("ERROR_USER_DISABLED")) {
                notifyUser(context, context.getResources().getString(R.string.disabled_account));
            } else if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                notifyUser(context, context.getResources().getString(R.string.email_already_inuse));
            } else {
                notifyUser(context, errorCode + ", " + e.getLocalizedMessage());
            }
        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
            String errorCode = ((FirebaseAuthInvalidCredentialsException) e).getErrorCode();
            if (errorCode.equals("ERROR_INVALID_EMAIL")) {
                notifyUser(context, context.getResources().getString(R.string.invalid_email));
            } else if (errorCode.equals("ERROR_WEAK_PASSWORD")) {
                notifyUser(context, context.getResources().getString(R.string.weak_password));
            } else if (errorCode.equals("ERROR_WRONG_PASSWORD")) {
                notifyUser(context, context.getResources().getString(R.string.wrong_password));
            } else {
                notifyUser(context, context.getResources().getString(R.string.invalid_credentials) + ": " + ((FirebaseAuthInvalidCredentialsException) e).getErrorCode() + ", " + e.getLocalizedMessage());
            }
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            String errorCode = ((FirebaseAuthUserCollisionException) e).getErrorCode();
            if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                notifyUser(context, context.getResources().getString(R.string.email_already_inuse));
            }else {
                notifyUser(context, ((FirebaseAuthUserCollisionException) e).getErrorCode() + "; " + e.getLocalizedMessage());

            }
        } else if (e instanceof FirebaseAuthWeakPasswordException) {
            notifyUser(context, context.getResources().getString(R.string.weak_password));
        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
            notifyUser(context, context.getResources().getString(R.string.reauthenticate_required));
        } else if (e instanceof FirebaseNetworkException) {
            notifyUser(context, e.getLocalizedMessage());
        } else {
            notifyUser(context, e.getLocalizedMessage());
        }
    }

    /**
     * Runtime permissions exist only from API 23, so on API 22 (LOLLIPOP_MR1) and below every
     * manifest permission counts as granted.
     */
    private static boolean hasPermission(Context ctx, String permission) {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the single permission only when it is missing; the outcome arrives later in the
     * activity's onRequestPermissionsResult with permissionCode.
     */
    public static void requestPermission(Activity ctx, String permission, int permissionCode) {
        if (hasPermission(ctx, permission)) {
            return;
        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(permission);
            ctx.requestPermissions(permissions.toArray(new String[permissions.size()]), permissionCode);
        }

    }

    /**
     * The translucent flag has to be cleared and drawing of system bar backgrounds enabled before
     * setStatusBarColor has any effect; color is a color resource id resolved through
     * ContextCompat.
     */
    public static void changeStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, color));
    }

    /**
     * Builds a form-encoded body: values are URL-encoded as UTF-8, keys are not, and pairs are
     * joined with &. Example: {a="1 2", b="x"} gives a=1+2&b=x, in HashMap iteration order, which
     * is unspecified. Values must be non-null.
     */
    public static String getEncodeParams(HashMap<String, String> params) {
        String bodyParams = "";

        Set set = params.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String dataParams = "";
            Map.Entry mentry = (Map.Entry) iterator.next();
            try {
                dataParams += mentry.getKey() + "=" + URLEncoder.encode(mentry.getValue().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The separator is added only once something has been written, so the body never
            // starts with &.
            if (!TextUtils.isEmpty(bodyParams))
                dataParams = "&" + dataParams;
            bodyParams += dataParams;

        }

        return bodyParams;
    }

    /**
     * Reads profiles/profileId/actions/aiProfileId and reports onSuccess(null) only when the
     * document exists and its associate flag is true. A missing document and a false flag both
     * give onNotFound, and read errors give onError.
     */
    public static void belongToThisAssociation(String profileId, String aiProfileId, final FirestoreReadDataListener lst) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("actions").document(aiProfileId).get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        if (doc.toObject(ProfileAction.class).isAssociate()) {
                            lst.onSuccess(null);
                        } else {
                            lst.onNotFound();
                        }
                    } else {
                        lst.onNotFound();

                    }
                })
                .addOnFailureListener(e -> {
                    lst.onError(e);

                });
    }

    /**
     * Resolves to the stored ProfileAction or, when none exists, to a new default ProfileAction,
     * so the result is never null; viewId is not read.
     */
    public static Task<ProfileAction> followStatus(String aiUniqueId, String profileId, int viewId) {
        TaskCompletionSource<ProfileAction> tcs = new TaskCompletionSource<>();

        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("actions").document(aiUniqueId).get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        ProfileAction action = doc.toObject(ProfileAction.class);
                        tcs.setResult(action);
                    } else {
                        tcs.setResult(new ProfileAction());
                    }

                })
                .addOnFailureListener(e -> tcs.setException(e));

        return tcs.getTask();
    }


    /**
     * Truncates tv to maxLine lines and appends expandText as a clickable link; with maxLine -1,
     * or when the text is shorter than maxLine, it shows the full text followed by expandText. The
     * untruncated text is saved in the tag only on the first call, so later toggles always restore
     * the original. The work waits for the next layout pass, because line ends are known only
     * after layout.
     */
    private static void doResizeTextView(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                // The listener removes itself first, so the setText calls below, which trigger
                // another layout, do not run it again.
                obs.removeOnGlobalLayoutListener(this);
                if (maxLine == 0) {
                    int lineEndIndex = tv.getLayout().getLineEnd(0);
                    // Cuts the line short so that a space and expandText fit in place of its tail,
                    // keeping lineEndIndex - expandText.length() + 1 characters. Example: a first
                    // line ending at 40 with "View More" (9 characters) keeps 32 characters.
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    // The text passes through Html.fromHtml and then gets a ClickableSpan; the
                    // LinkMovementMethod set just before is what lets the span receive taps.
                    tv.setText(
                            addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, maxLine,
                                    expandText,
                                    viewMore), TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, maxLine,
                                    expandText,
                                    viewMore), TextView.BufferType.SPANNABLE);
                } else {
                    // Full-text case: everything up to the end of the last line is kept, and
                    // expandText is added after it.
                    int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE);
                }
            }
        });

    }

    /**
     * Wraps the first occurrence of spanableText in a ClickableSpan; when the text does not
     * contain it, the builder is returned with no span. A tap restores the original text from the
     * tag and re-runs doResizeTextView: from the collapsed view (viewMore true) it expands to the
     * full text with View Less, otherwise it collapses to three lines with View More. maxLine is
     * not read here.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {


                    if (viewMore) {
                        // Setting the same layout params again requests a new layout, which lets
                        // the listener added by doResizeTextView run.
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        // Passing -1 selects the full-text branch of doResizeTextView.
                        AppHelper.doResizeTextView(tv, -1, "View Less", false);
                    } else {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        AppHelper.doResizeTextView(tv, 3, "View More", true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }

    /**
     * Opens DialogActivity with the text in the message extra; context should be an Activity,
     * since no new-task flag is added.
     */
    public static void showMessage(Context context, String message) {
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("message", message);
        context.startActivity(i);
    }

    /**
     * Merges one boolean field into profiles/profileId/actions/uniqueId, creating the document if
     * needed and leaving its other fields untouched; lst may be null.
     */
    public static void profileAction(String field, String uniqueId, String profileId, boolean like, final FirestoreReadDataListener lst) {
        final Map<String, Object> action = new HashMap<>();
        action.put(field, like);
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("actions").document(uniqueId).set(action, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void task) {
                        if (lst != null) {
                            lst.onSuccess(null);

                        }
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (lst != null) {
                            lst.onError(e);

                        }
                    }
                });
    }

    /**
     * Sets field1 to false and field2 to true in a single merge write, so both flags change
     * together; lst must be non-null.
     */
    public static void profileActionAccept(String field1, String field2, String uniqueId, String profileId, final FirestoreReadDataListener lst) {
        final Map<String, Object> action = new HashMap<>();
        action.put(field1, false);
        action.put(field2, true);
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("actions").document(uniqueId).set(action, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void task) {
                        lst.onSuccess(null);
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        lst.onError(e);

                    }
                });
    }


    /**
     * The action document id is the current user's profile id from Global, so the join request is
     * stored under the target profile and keyed by the current user.
     */
    public static void joinUnJoin(String profileId, boolean join, final FirestoreReadDataListener lst) {
        final Map<String, Object> action = new HashMap<>();
        action.put("joinRequest", join);
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("profiles").document(profileId).collection("actions").document(Global.Companion.getProfileId()).set(action, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void task) {
                        lst.onSuccess(null);
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        lst.onError(e);

                    }
                });
    }

    /**
     * Uses a complete listener: an exception gives onError, otherwise an existing cart document
     * goes to onSuccess with its snapshot and a missing one to onNotFound.
     */
    public static void getCartByUser(String uid, final FirestoreReadDataListener listener) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("cart").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.getException() != null) {
                    listener.onError(task.getException());
                } else {
                    if (task.getResult().exists()) {
                        listener.onSuccess(task.getResult());
                    } else {
                        listener.onNotFound();

                    }
                }
            }
        });
    }

    /**
     * Same three-way outcome as getCartByUser, applied to products/prId.
     */
    public static void getProduct(String prId, final FirestoreReadDataListener listener) {
        FirebaseFirestore dbIns = FirebaseFirestore.getInstance();
        dbIns.collection("products").document(prId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.getException() != null) {
                    listener.onError(task.getException());
                } else if (task.getResult().exists()) {
                    listener.onSuccess(task.getResult());
                } else {
                    listener.onNotFound();
                }

            }
        });
    }

    /**
     * Same two-stage load as showImage, but it runs only when both strings are non-null, and the
     * blurred preview comes from imageUrl before imageName is loaded in full.
     */
    public static void showImageOrders(Context context, String imageName, String imageUrl, ImageView imageView, ProgressBar progressBar) {

        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                imageView.setImageBitmap(bitmap);
                Picasso.get().load(imageName).placeholder(imageView.getDrawable()).into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }


            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        if (imageName != null && imageUrl != null) {

            progressBar.setVisibility(View.VISIBLE);
            Transformation transformation = new BlurTransformation(context, 4);
            Picasso.get().load(imageUrl).transform(transformation).noPlaceholder().into(target);
            imageView.setTag(target);

        }

    }
}
