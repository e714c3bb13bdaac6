/*
 * Lets the signed-in user create or edit a profile. One activity hosts a single-page pager whose
 * fragment collects a phone number and an optional cropped picture, then hands them back to the
 * activity for saving. onCreate picks insert or edit mode from the "profile_id" extra and, in edit
 * mode, copies the cached profile into activity fields that the fragment later reads to fill its
 * views. On save, the fragment validates and pushes its values into the activity. saveData then
 * uploads the picture and a small thumbnail to Firebase Storage, and updateFireStore writes the
 * profile document and closes the screen.
 */
package imox.condo.app.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.entity.Profile;
import imox.condo.app.global.GB;
import imox.condo.app.global.Global;
import imox.condo.app.helper.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ProfileActivityOLD extends BaseActivity {

    /**
     * Requested width and height, in pixels, of the square crop output, so every uploaded profile
     * picture is at most 300x300.
     */
    private static final int IMAGE_PROFILE_SIZE = 300;
    /**
     * Edge length that Picasso resizes and center-crops the preview to before the crop result
     * replaces it.
     */
    private static final int NEW_IMAGE_SIZE = 50;
    /**
     * Bounds handed to Compressor when building the thumbnail, so the uploaded thumbnail fits
     * within 70x70 pixels.
     */
    private static final int MAX_THUMB_HEIGHT = 70;
    private static final int MAX_THUMB_WIDTH  = 70;
    /**
     * Insert writes a fresh Profile with creation timestamps; edit mutates the cached profile and
     * only touches picture fields when the picture changed or was removed.
     */
    private static final int MODE_INSERT = 1;
    private static final int MODE_EDIT   = 2;

    private OrdersViewPager mViewPager;
    private String mContactName;

    /**
     * Thumbnail URL from the cached profile; getData shows a picture only when both this and
     * currentImage are set.
     */
    private String thumbImage;
    private boolean mProfileSaved = false;
    /**
     * Object name shared by the full image under "profile_images" and the thumbnail under
     * "profile_thumb_images", so one name locates both files. Null means no stored picture; the
     * delete menu sets it to null.
     */
    private String imageBucket = null;
    /**
     * Stays MODE_INSERT unless the launching intent carries a non-null "profile_id" extra.
     */
    private int editMode       = MODE_INSERT;

    private StorageReference mStorage;

    private String mName = null;
    private Uri mImageUri = null;
    private String mPhone = null;
    private String previousImage = null;
    private String mGender = null;
    private String mCountry = null;
    private String mCity = null;
    /**
     * Object written to Firestore: a new instance on insert, and the shared cached profile object
     * itself on edit.
     */
    private Profile profile = null;
    private String currentImage = null;
    private String previousNickName = null;

    private static final int VIEW_TYPE = 0 ;
    private static final int VIEW_NAME = 2 ;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    public ProfileActivityOLD(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motiva_profile);

        // Without extras, or without a "profile_id" value, the screen runs in insert mode with all
        // fields null. bindData runs before the adapter exists, so the fragment created later can
        // already read the copied values.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String id = extras.getString("profile_id");
            if (id != null){
                editMode = MODE_EDIT;
                bindData( id );
            }
            else{
                editMode = MODE_INSERT;
            }
        }

        // Replaces the thread policy with one that allows every operation on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // The adapter returns exactly one page.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOffscreenPageLimit(11);

        // Root of the default Firebase Storage bucket; saveData builds both image paths from it.
        mStorage = FirebaseStorage.getInstance().getReference();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop is started with the activity as its host, so its result arrives here rather than at
        // the fragment. Passing the result to every attached fragment is how NickNameFragment
        // receives the cropped image URI.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, with no prompt and no save.
        finish();
    }

    private void setmImageUri(Uri mImageUri) {
        this.mImageUri = mImageUri;
    }

    private String getmName() {
        return mName;
    }
    private  void setmName(String mName) {
        this.mName = mName;
    }

    private String getmPhone() {
        return mPhone;
    }

    private void setmPhone(String mPhone) { this.mPhone = mPhone;  }

    private void setImageBucket(String imageBucket){
        this.imageBucket = imageBucket;
    }

    private int getEditMode(){
        return this.editMode;
    }

    private String getCurrentImage(){
        return this.currentImage;
    }

    private void setCurrentImage(String currentImage){
        this.currentImage = currentImage;
    }

    private String getThumbImage(){
        return this.thumbImage;
    }

    /**
     * Runs only after NickNameFragment.validData has copied the name, phone and picked image URI
     * into this activity. A progress dialog stays open until updateFireStore succeeds or any step
     * reports a failure.
     */
    private void saveData(){

        showProgressDialog(getResources().getString(R.string.saving_data));

            // A null URI means no new picture was cropped in this session, so storage is skipped
            // and the current imageBucket (possibly null after a delete) is passed straight to
            // updateFireStore.
            if( mImageUri != null ){
                String bucket;
                // A new unique name is used when inserting or when no bucket is known. Otherwise
                // the existing name is reused, so a new picture overwrites the previous full image
                // and thumbnail at the same paths.
                if( editMode == MODE_INSERT || AppHelper.isNULL(imageBucket) ){
                    bucket = AppHelper.getUniqueId();
                }
                else{
                    bucket = imageBucket;
                }

                StorageReference filePath = mStorage.child("profile_images").child( bucket );
                // The thumbnail is built only after the full upload succeeds. It is compressed
                // from the same local cropped file, not downloaded again.
                filePath.putFile( mImageUri ).addOnSuccessListener(taskSnapshot -> {

                    File thumb_filePath_Uri = new File(mImageUri.getPath());
                    try{

                        Bitmap thumb_filePath_bitmap = new Compressor(getApplicationContext())
                                .setMaxHeight(MAX_THUMB_HEIGHT)
                                .setMaxWidth(MAX_THUMB_WIDTH)
                                .compressToBitmap(thumb_filePath_Uri);

                        ByteArrayOutputStream thumb_stream = new ByteArrayOutputStream();
                        // Quality 100 keeps JPEG loss to a minimum; the small size comes from the
                        // 70x70 bounds above.
                        thumb_filePath_bitmap.compress(Bitmap.CompressFormat.JPEG , 100 , thumb_stream);
                        byte[] thumb_bytes = thumb_stream.toByteArray();

                        final StorageReference thumb_filePath = mStorage.child("profile_thumb_images").child( bucket );
                        // A completion listener fires on success and on failure alike, so the
                        // chain always moves on to fetching both download URLs. Both URLs must
                        // resolve before updateFireStore runs, which keeps the picture and
                        // thumbnail fields written together.
                        thumb_filePath.putBytes(thumb_bytes).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(Task<UploadTask.TaskSnapshot> thumb_task) {
                                filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri downloadUri) {
                                        thumb_filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri thumbUri) {
                                                updateFireStore(downloadUri.toString(), thumbUri.toString(), bucket);
                                            }
                                        }).addOnFailureListener(e -> {
                                            hideProgressDialog();
                                            AppHelper.notifyUser(ProfileActivityOLD.this, e.getMessage());
                                        });
                                    }
                                }).addOnFailureListener(e -> {
                                    hideProgressDialog();
                                    AppHelper.notifyUser(ProfileActivityOLD.this, e.getMessage());
                                });
                            }
                        });

                    }
                    catch( IOException exp ){
                        AppHelper.notifyUser(ProfileActivityOLD.this, exp.getMessage());
                        hideProgressDialog();
                    }

                }).addOnFailureListener(e -> {
                    hideProgressDialog();
                    AppHelper.notifyUser(ProfileActivityOLD.this, e.getMessage());
                });

            }
            else{
                updateFireStore(null, null, imageBucket );
            }
    }

    /**
     * Example in edit mode with no new picture and bucket "abc": downLoadUrl is null and buck is
     * non-null, so the stored picture, thumbnail and bucket stay as they were. After the delete
     * menu item, buck is null, so all three are set to null.
     */
    private void updateFireStore( String downLoadUrl, String thumbUrl, String buck ){

        profile = new Profile();
        // In edit mode this assigns the cached profile itself, so the setters below also change
        // that shared object before the write completes.
        if( editMode == MODE_EDIT )
            profile= GB.getIns().userProfile;

        profile.setUser_id(FirebaseAuth.getInstance().getUid());
        profile.setName(mName);
        profile.setPhone(mPhone);

        profile.setCountry( mCountry );
        profile.setCity( mCity );

        profile.setGender( mGender );
        profile.setConnected(true);
        profile.setContact(mContactName);

        profile.setContact(mContactName);

        // Calls getEmail on getCurrentUser() without a null check, so a user must be signed in.
        profile.setEmail( FirebaseAuth.getInstance().getCurrentUser().getEmail() );

        // On insert the picture fields are always written, as nulls when no image was chosen. Both
        // timestamps are set to the current time.
        if( editMode == MODE_INSERT ) {

            profile.setPicture(downLoadUrl);
            profile.setThumb_1(thumbUrl);

            profile.setPicture_bucket(buck);

            profile.setCreated_on( new Date() );
            profile.setLast_connection( new Date() );
        }
        else{

            if( downLoadUrl != null || buck == null ) {
                profile.setPicture(downLoadUrl);
                profile.setThumb_1(thumbUrl);
                profile.setPicture_bucket(buck);
            }
        }

        // set() without merge options replaces the whole document at the profile id held by
        // Global, so every field comes from the object built above.
        db.collection("profiles").document(Global.Companion.getProfileId())
                .set(profile)
                .addOnSuccessListener(o -> {
                    // Both caches are persisted after the server accepts the write, so local
                    // copies are only updated on success.
                    mProfileSaved = true;
                    GB.getIns().savePersistentData(ProfileActivityOLD.this);
                    Global.Companion.savePersistentProfile( ProfileActivityOLD.this);
                    hideProgressDialog();
                    // Calls the superclass implementation, not this class's onBackPressed
                    // override.
                    super.onBackPressed();
                })
                .addOnFailureListener(e -> {
                    hideProgressDialog();
                    AppHelper.notifyUser(ProfileActivityOLD.this, e.getMessage());
                });
    }

    /**
     * Loads from the cached profile in GB rather than by the given id. All values, including the
     * existing image URLs and bucket, become the starting state for the fragment and for saveData.
     */
    private void bindData( String id )
    {
        Profile user = GB.getIns().userProfile;

        this.currentImage   = user.getPicture();
        this.imageBucket    = user.getPicture_bucket();
        this.thumbImage     = user.getThumb_1();
        this.mCountry       = user.getCountry();
        this.mGender        = user.getGender();
        this.mName          = user.getName();
        this.mPhone         = user.getPhone();
        this.mCity          = user.getCity();
        this.mContactName   = user.getContact();
        this.previousImage  = user.getThumb_1();
    }

    /**
     * The single page of the profile screen. It reads the initial values from the hosting
     * ProfileActivityOLD and writes edited values back to it through validData before calling
     * saveData.
     */
    public static class NickNameFragment extends Fragment {
        private Button mAddImage;
        /**
         * URI of the latest successful crop. It is null until a crop returns RESULT_OK, and null
         * again after the delete menu item.
         */
        private Uri mImageUri = null;
        private ImageButton mEditButton;
        private EditText mName;
        private EditText mPhone;
        private ImageButton mImage;
        private ProgressBar mProgress;

        private LinearLayout mErrorView;
        private TextView     mErrorMessage;

        private ImageView mBack;
        private ProfileActivityOLD act;
        private Button button;

        private ImageView mSave;

        public NickNameFragment() {
        }

        static NickNameFragment newInstance() {
            NickNameFragment fragment = new NickNameFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_profile_nickname, container, false);
            button = rootView.findViewById(R.id.profileBtn);
            mBack   = rootView.findViewById(R.id.back_id);

            mName       = rootView.findViewById(R.id.profile_nickname_id);
            // The nickname is shown but cannot be typed into, so saving resubmits whatever getData
            // loaded.
            mName.setEnabled( false );
            mPhone      = rootView.findViewById(R.id.profile_phone_id);
            mImage      = rootView.findViewById(R.id.profile_new_image_id);

            mProgress   = rootView.findViewById(R.id.progressBar);
            mEditButton = rootView.findViewById(R.id.editbutton_id);
            mAddImage   = rootView.findViewById(R.id.button_id);

            mErrorMessage   = rootView.findViewById(R.id.error_message_id);
            mErrorView      = rootView.findViewById(R.id.error_view_id);

            // The cast requires this fragment to be hosted only by ProfileActivityOLD.
            act = (ProfileActivityOLD) getActivity();

            mSave = rootView.findViewById(R.id.save_id);
            mSave.setOnClickListener(view -> {
                if( validData() )
                    act.saveData();
            });

            // Edit mode shows the extra save icon and the edit-image button, and fills the fields
            // from the activity.
            if( act.getEditMode() == MODE_EDIT ){
                mEditButton.setVisibility(View.VISIBLE);
                mSave.setVisibility(View.VISIBLE);
                getData();
            }
            else{
                mEditButton.setVisibility(View.GONE);
                mSave.setVisibility(View.GONE);
            }

            // With an existing picture, the add button is hidden in favor of the edit menu. With
            // none, the edit button is hidden even in edit mode.
            if( ! AppHelper.isNULL( act.getCurrentImage() ) ){
                mAddImage.setVisibility(View.GONE);
            }
            else{
                mEditButton.setVisibility(View.GONE);
            }

            button.setOnClickListener(view ->{
                if( validData() )
                    act.saveData();
            });

            mBack.setOnClickListener(view -> getActivity().onBackPressed());

            mImage.setOnClickListener(view -> {

                // IMAGE_REQUEST is matched in onActivityResult.
                startActivityForResult(
                        AppHelper.getPickImageChooserIntent(
                                getActivity().getPackageManager(),
                                getActivity().getExternalCacheDir(),
                                act.getApplicationContext()),
                        GB.getIns().IMAGE_REQUEST);
            });

            mEditButton.setOnClickListener(this::showEditImageMenu);
            mAddImage.setOnClickListener(v -> mImage.callOnClick());
            mName.setOnClickListener(v -> mErrorView.setVisibility(View.GONE) );

            // Runtime permission requests exist only from API 23. Request codes 2, 1 and 3 are not
            // matched anywhere in this class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppHelper.requestPermission(getActivity(),
                        Manifest.permission.CAMERA,
                        2);
                AppHelper.requestPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        1);
                AppHelper.requestPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        3);
            }

            return rootView;
        }

        /**
         * The phone is the only required field; an empty name passes. On success, the name, phone
         * and current crop URI are copied into the activity, and that URI decides whether saveData
         * uploads anything.
         */
        private boolean validData(){
            if( TextUtils.isEmpty( mPhone.getText().toString() ) ) {
                mErrorView.setVisibility( View.VISIBLE );
                mErrorMessage.setText(requireActivity().getResources().getString(R.string.phone_error_message));
                return false;
            }
            else{
                mErrorView.setVisibility(View.GONE);
            }

            act.setmName(mName.getText().toString());
            act.setmPhone(mPhone.getText().toString());

            act.setmImageUri(mImageUri);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // The picker result arrives here because the picker was started from this fragment.
            // The crop result arrives through the activity's forwarding loop.
            if (requestCode == GB.getIns().IMAGE_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = AppHelper.getPickImageResultUri(data, requireActivity().getExternalCacheDir());
                    boolean requirePermissions = false;
                    // On API 23+, if read permission is missing and the chosen URI needs it,
                    // permission is requested and no crop starts. The user must pick the image
                    // again after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED &&
                            AppHelper.isUriRequiresPermissions(imageUri, getActivity().getContentResolver())) {
                        // ask for read permission instead of cropping now
                        requirePermissions = true;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    }

                    if (!requirePermissions) {
                        // Starts a square 1:1 crop capped at 300x300. The result comes back under
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        CropImage.activity(imageUri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAutoZoomEnabled(true)
                                .setRequestedSize(IMAGE_PROFILE_SIZE, IMAGE_PROFILE_SIZE)
                                .setAspectRatio( 1, 1 )
                                .start(getActivity());

                        Picasso.get().load(mImageUri)
                                .resize(NEW_IMAGE_SIZE, NEW_IMAGE_SIZE)
                                .centerCrop()
                                .into(mImage);
                    }
                }
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                // Only a successful crop replaces mImageUri and swaps the add button for the edit
                // button. Cancelling keeps the previous state.
                if (resultCode == Activity.RESULT_OK) {
                    mAddImage.setVisibility(View.GONE);
                    mEditButton.setVisibility(View.VISIBLE);
                    mImageUri = result.getUri();
                    mImage.setImageURI(mImageUri);
                }
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
            }

        }

        /**
         * Uses MenuBuilder and MenuPopupHelper rather than the PopupMenu instance so that menu
         * icons can be forced visible.
         */
        private void showEditImageMenu(View v){
            PopupMenu pM = new PopupMenu( getActivity(), v);

            MenuInflater mInflater = new MenuInflater(getActivity());
            MenuBuilder mPopupMenuBuilder =
                    new MenuBuilder(requireActivity());

            mInflater.inflate(R.menu.menu_edit_image, mPopupMenuBuilder);
            MenuPopupHelper mPopupMenu = new MenuPopupHelper(getActivity(), mPopupMenuBuilder, v);
            mPopupMenu.setForceShowIcon(true);
            mPopupMenu.show();

            mPopupMenuBuilder.setCallback(new MenuBuilder.Callback() {
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    int id = item.getItemId();
                    switch (id){
                        // Editing reuses the add-image path, which clicks the image button and
                        // reopens the picker.
                        case R.id.image_menu_edit:
                            mAddImage.callOnClick();
                            return true;
                        // Deleting clears the local crop and also the activity's bucket and
                        // current image. The next save in edit mode then passes a null bucket to
                        // updateFireStore, which nulls the picture fields.
                        case R.id.image_menu_delete:
                            mImageUri = null;
                            mEditButton.setVisibility(View.GONE);
                            mImage.setImageURI(null);
                            mImage.setImageBitmap(null);
                            mImage.setImageResource(0);
                            mAddImage.setVisibility(View.VISIBLE);

                            act.setImageBucket(null);
                            act.setCurrentImage(null);
                            return true;
                        default:
                            return false;
                    }
                }
                public void onMenuModeChange(MenuBuilder menu) {}
            });

        }

        /**
         * Reads the values bindData copied into the activity. The progress bar is handed to
         * AppHelper.showImage only when both image URLs exist; otherwise it is hidden right away.
         */
        private void getData(){
            mProgress.setVisibility( View.VISIBLE );

            if( !AppHelper.isNULL( act.getThumbImage() ) && !AppHelper.isNULL( act.getCurrentImage() ) ){
                mImage.setImageURI(null);
                AppHelper.showImage( getActivity(),
                        act.getCurrentImage(),
                        act.getThumbImage(),
                        mImage, mProgress);
            }
            else
                mProgress.setVisibility(View.GONE);

            mName.setText( act.getmName() );
            mPhone.setText( act.getmPhone() );
        }

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new NickNameFragment for every position, and getCount allows only position
            // 0.
            return NickNameFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
