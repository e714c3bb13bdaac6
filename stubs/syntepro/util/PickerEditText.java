// Stand-in for the vendor library (stubs/): a read-only EditText that picks one item from a list dialog; see README.
package syntepro.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Not keyboard-editable: a tap opens an AlertDialog titled with the {@code with(...)} title that
 * lists the items (title, then description and code). Picking one calls {@link #setItem} and then
 * the listener; "Clear" sets the item to null, clears the text and calls {@code onResetListener()}.
 */
public class PickerEditText<T extends ListablePicker> extends AppCompatEditText {

    public interface OnItemSelectedListener<T> {
        void onItemSelectedListener(T item);

        void onResetListener();
    }

    private final List<T> items = new ArrayList<>();
    private String title;
    private int mode;
    private T item;
    private OnItemSelectedListener<T> listener;
    private AlertDialog dialog;

    public PickerEditText(Context context) { super(context); init(); }

    public PickerEditText(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public PickerEditText(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setCursorVisible(false);
        setLongClickable(false);
        setClickable(true);
    }

    /** Sets the items and the dialog title; {@code mode} is kept but only one mode (a plain list) exists. */
    public void with(List<T> items, String title, int mode) {
        this.items.clear();
        if (items != null) this.items.addAll(items);
        this.title = title;
        this.mode = mode;
    }

    public T getItem() { return item; }

    /** Stores the item and shows its title (or clears the text for null). */
    public void setItem(T item) {
        this.item = item;
        setText(item == null ? null : item.getTitleValue());
    }

    public boolean isNotEmpty() { return item != null; }

    /** The listed item whose code equals {@code code}, or null. */
    public T getItemByCode(String code) {
        for (T t : items) {
            if (t != null && TextUtils.equals(t.getCodeValue(), code)) return t;
        }
        return null;
    }

    public OnItemSelectedListener<T> getOnItemSelectedListener() { return listener; }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) { this.listener = listener; }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isEnabled()) {
            showDialog();
            return true;
        }
        return handled;
    }

    /** Opens the picker dialog (also what a tap does). */
    public void showDialog() {
        if (dialog != null && dialog.isShowing()) return;
        final List<T> shown = new ArrayList<>(items);
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                T t = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(t == null ? "" : t.getTitleValue());
                TextView second = row.findViewById(android.R.id.text2);
                String desc = t == null ? null : t.getDescValue();
                String code = t == null ? null : t.getCodeValue();
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(desc)) sb.append(desc);
                if (!TextUtils.isEmpty(code)) sb.append(sb.length() > 0 ? " · " : "").append(code);
                second.setText(sb);
                second.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setAdapter(adapter, (d, which) -> {
                    T picked = shown.get(which);
                    setItem(picked);
                    if (listener != null) listener.onItemSelectedListener(picked);
                })
                .setNeutralButton("Clear", (d, which) -> {
                    item = null;
                    setText(null);
                    if (listener != null) listener.onResetListener();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }
}
