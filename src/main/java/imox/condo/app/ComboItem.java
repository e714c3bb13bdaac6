/*
 * Immutable pair of key and label, exposed through Listable.
 */
package imox.condo.app;

public class ComboItem implements Listable {

    private final String mKey;
    private final String mItem;

    public ComboItem(String key, String item) {
        mKey    = key;
        mItem   = item;
    }

    public String getLabel() {
        return (mItem);
    }

    public String getKey() {
        return (mKey);
    }
}
