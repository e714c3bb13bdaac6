/*
 * Shows categories as rows holding an image and one radio button labelled with the category name,
 * plus a footer row that shows either a progress bar or a page-load error. Only one row stays
 * checked across the whole list. Every row's RadioGroup shares the adapter's
 * lastCheckedRadioGroup, and the check listener unchecks the previous group and copies the row's
 * category id and name into lastCategoryId and lastNameSelected, which callers read through the
 * getters. Binding must give a holder its id and name before the user can check it, because the
 * listener reports whatever the holder last received.
 */
package imox.condo.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import imox.condo.app.BaseAdapter;
import imox.condo.app.R;
import imox.condo.app.entity.Category;
import imox.condo.app.helper.AppHelper;

public class CategoryListAdapter extends BaseAdapter<Category>{
    private final Context mContext;
    private final Activity mActivity;

    /**
     * Group that last reported a check change, which the listener clears when another row is
     * checked. It is null until the first check.
     */
    private RadioGroup lastCheckedRadioGroup;

    public String getLastNameSelected() {
        return lastNameSelected;
    }

    public void setLastNameSelected(String lastNameSelected) {
        this.lastNameSelected = lastNameSelected;
    }

    /**
     * Name of the last checked category. It is null until a row is checked or the setter is
     * called.
     */
    private String lastNameSelected;

    public String getLastCategoryId() {
        return lastCategoryId;
    }

    public void setLastCategoryId(String lastCategoryId) {
        this.lastCategoryId = lastCategoryId;
    }

    private String lastCategoryId;

    public CategoryListAdapter(Context context, Activity activity) {
        super(context, Category.class);
        this.mContext = context;
        this.mActivity = activity;


    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate layout and create ViewHolder depending on viewType
        RecyclerView.ViewHolder vh = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;
        // 0: category row, 1: loading footer
        switch (viewType) {
            case ITEM: //inflate your layout and pass it to view holder
                view = inflater.inflate(R.layout.category_list_row, parent, false);
                // DetailVH is an inner class, so each holder writes its selection straight into
                // this adapter's fields. Any viewType other than ITEM or LOADING leaves vh null.
                vh = new DetailVH(view, mContext );
                break;
            case LOADING: //inflate your layout and pass it to view holder
                view = inflater.inflate(R.layout.item_progress, parent, false);
                vh = new BaseAdapter.LoadingVH(view);
                break;
            default:
                break;
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)){
            case ITEM:
                // listResults, retryPageLoad, errorMsg and context are not declared in this class,
                // so they come from BaseAdapter.
                Category category = listResults.get(position);

                DetailVH vh = (DetailVH) holder;
                // The holder gets this category's id and name before its button is built, so a
                // check on this row reports this category and not the one a recycled holder showed
                // before.
                vh.setCategoryId(category.getId(), category.getName());

                vh.setImage(category.getImage());

                RadioButton radioButton;

                // Full width, height to content. They
                // are set explicitly because the button is inflated without a parent.
                LinearLayout.LayoutParams lprams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                LayoutInflater inflater = mActivity.getLayoutInflater();

                radioButton = (RadioButton)inflater.inflate(R.layout.radiobutton_layout, null);
                // Each row gets a different id: position 0 gives 100 and position 2 gives 300. The
                // check listener compares the checked ids of two groups, so distinct ids let it
                // tell rows apart.
                radioButton.setId((position + 1) * 100);
                radioButton.setText(category.getName());
                radioButton.setLayoutParams(lprams);
                // A recycled row still holds the button of the category it showed before.
                vh.radioGroup.removeAllViews();
                vh.radioGroup.addView(radioButton);

                break;
            case LOADING:
                BaseAdapter.LoadingVH loadingVH = (BaseAdapter.LoadingVH) holder;

                // When a page load needs a retry, the footer shows the error layout with errorMsg,
                // or a generic string if errorMsg is null. Otherwise it shows the spinner.
                if (retryPageLoad) {
                    loadingVH.mErrorLayout.setVisibility(View.VISIBLE);
                    loadingVH.mProgressBar.setVisibility(View.GONE);

                    loadingVH.mErrorTxt.setText(
                            errorMsg != null ?
                                    errorMsg :
                                    context.getString(R.string.error_msg_unknown));

                } else {
                    loadingVH.mErrorLayout.setVisibility(View.GONE);
                    loadingVH.mProgressBar.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    class DetailVH extends RecyclerView.ViewHolder {
        private final View mView;
        private final RadioGroup radioGroup;
        private final TextView mCategory;
        private final Context mContext;

        private String categoryName;
        private String categoryId;

        private String nameSelected;

        DetailVH(View itemView, Context context) {
            super(itemView);
            this.mView = itemView;
            this.mContext = context;

            mCategory = mView.findViewById(R.id.category_name_id);
            radioGroup = mView.findViewById(R.id.select_grp);

            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // The previous group is cleared only when it holds a different checked id. For
                // example, checking row 2 (id 300) while row 0 still holds 100 clears row 0.
                // clearCheck re-enters this listener for row 0, which briefly sets the fields to
                // row 0's values before this call overwrites them with row 2's.
                if (lastCheckedRadioGroup != null &&
                        lastCheckedRadioGroup.getCheckedRadioButtonId() != group.getCheckedRadioButtonId() &&
                        lastCheckedRadioGroup.getCheckedRadioButtonId() != RadioGroup.NO_ID) {


                    lastCheckedRadioGroup.clearCheck();

                }

                lastCheckedRadioGroup = group;

                lastCategoryId = categoryId;

                lastNameSelected = nameSelected;

            });

        }



        void setCategoryId(String categoryId, String categoryName) {
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.nameSelected = categoryName;
        }

        /**
         * The ImageView is looked up on every bind, and AppHelper does the loading and rounding.
         */
        void setImage(String cat_image) {

            ImageView imageView = mView.findViewById(R.id.user_image_id);

            AppHelper.setRoundedImage(imageView, mContext, cat_image);

        }

    }



    private class HeaderVH extends RecyclerView.ViewHolder {
        public HeaderVH(View itemView) {
            super(itemView);
        }
    }


}
