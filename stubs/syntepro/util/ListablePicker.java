// Stand-in for the vendor library (stubs/): an item a PickerEditText can list (code, title, description); see README.
package syntepro.util;

/** An item shown in a {@link PickerEditText} dialog. Deliberately not Parcelable. */
public interface ListablePicker {
    /** Key used by {@link PickerEditText#getItemByCode(String)}. */
    String getCodeValue();

    /** Main line of the row. */
    String getTitleValue();

    /** Second line of the row; may be empty. */
    String getDescValue();
}
