/*
 * Generic RecyclerView adapter base that keeps its rows in one list of T and treats placeholder
 * entries as extra rows: an optional header at position 0 and a loading footer at the end. Both
 * placeholders are blank T objects made by reflection from the class passed in. getItemViewType
 * reads the hasHeader and isLoadingAdded flags to label each position HEADER, LOADING or ITEM, so
 * the footer has to stay last and be removed before new results are appended. A click on the
 * footer's retry button or error area clears the retry state and asks the host to reload the page.
 */
package imox.condo.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    protected static final int ITEM = 0;
    protected static final int LOADING = 1;
    protected static final int HEADER = 2;

    /**
     * Host that gets retry requests, set by casting the Context or Fragment; a host that does not
     * implement PaginationAdapterCallback fails with ClassCastException at construction.
     */
    private PaginationAdapterCallback mCallback;

    /**
     * True while the last list entry is the loading placeholder; getItemViewType reads it.
     */
    private boolean isLoadingAdded = false;
    protected boolean retryPageLoad = false;
    private boolean hasHeader = false;

    protected String errorMsg;

    protected Context context;

    protected List<T> listResults;
    private Class<T> typeArgumentClass;

    protected BaseAdapter() {
    }

    protected BaseAdapter(Context context, Class<T> typeArgumentClass) {
        this.context = context;
        this.mCallback = (PaginationAdapterCallback) context;
        this.typeArgumentClass = typeArgumentClass;
        listResults = new ArrayList<>();
    }

    protected BaseAdapter(Fragment context, Class<T> typeArgumentClass) {
        this.typeArgumentClass = typeArgumentClass;
        this.mCallback = (PaginationAdapterCallback) context;
        listResults = new ArrayList<>();
    }

    public boolean isHasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // Counts the header and footer placeholders too, since they live in listResults.
        return listResults == null ? 0 : listResults.size();
    }

    /**
     * Example with a header and a footer, five entries: 0 gives HEADER, 4 gives LOADING and 1 to 3
     * give ITEM; without a header, 0 would be ITEM.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasHeader) {            // El elemento 0 es la cabecera
            if (position == 0)
                return (HEADER);
            else
                return (position == listResults.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
        }

        return (position == listResults.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    /*
    Helpers
    _________________________________________________________________________________________________
     */

    private void add(T r) {
        listResults.add(r);
        // The new entry's position is the last index after the insert.
        notifyItemInserted(listResults.size() - 1);
    }

    public void addAll(List<T> moveResults) {
        for (T result : moveResults) {
            add(result);
        }
    }

    private void remove(T r) {
        int position = listResults.indexOf(r);
        if (position > -1) {
            listResults.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Removes from the front one row at a time, each with its own removal notice, until no
        // entries are left, placeholders included.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;

        try {
            // Needs T to have an accessible no-argument constructor; if that fails, the trace is
            // printed, no row is added and the flag stays true.
            add(typeArgumentClass.newInstance());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }
    }

    public void addHeader() {
        try {
            add(typeArgumentClass.newInstance());

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void updateHeader() {
        notifyItemChanged(0);
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // Takes the last entry to be the footer; on an empty list getItem throws
        // IndexOutOfBoundsException.
        int position = listResults.size() - 1;

        if (getItem(position) != null) {
            listResults.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setIsLoading(boolean loading) {
        isLoadingAdded = loading;
    }

    private T getItem(int position) {
        return listResults.get(position);
    }

    private void showRetry(boolean show, String errorMsg) {
        retryPageLoad = show;
        // Refreshes the last row, the footer, so it is bound again with the new retryPageLoad
        // value; a null errorMsg keeps the earlier message.
        notifyItemChanged(listResults.size() - 1);

        if (errorMsg != null)
            this.errorMsg = errorMsg;
    }

    /*
    View Holders
    _____________________________________________________________________________________________
     */

    public class LoadingVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ProgressBar mProgressBar;
        final ImageButton mRetryBtn;
        public final TextView mErrorTxt;
        public final LinearLayout mErrorLayout;

        public LoadingVH(View itemView) {
            super(itemView);

            mProgressBar = itemView.findViewById(R.id.loadmore_progress);
            mRetryBtn = itemView.findViewById(R.id.loadmore_retry);
            mErrorTxt = itemView.findViewById(R.id.loadmore_errortxt);
            mErrorLayout = itemView.findViewById(R.id.loadmore_errorlayout);

            mRetryBtn.setOnClickListener(this);
            mErrorLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.loadmore_retry:
                case R.id.loadmore_errorlayout:
                    // Hides the error state before the host fetches the page again.
                    showRetry(false, null);
                    mCallback.retryPageLoad();
                    break;
            }
        }
    }


}
