/*
 * Builds an AlertDialog that holds a DatePicker. The picker starts at a date taken from the
 * arguments, and the chosen date goes to a listener when the positive button is pressed.
 * newInstance stores the titles, the date and two resource ids. onCreateDialog reads them back,
 * uses default string resources for missing titles, and uses a bundled layout and picker id when
 * an id is -1 or less. The anonymous picker listener keeps mDate current, and the button listener
 * passes it on. setDatePickListener must be called before the button is pressed.
 */
package net.midario.khtoolbox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.midario.khtoolbox.R;

public class KHDatePickerDialogFragment extends DialogFragment {

    private static final String TAG = KHDatePickerDialogFragment.class.getSimpleName();

    public static final String EXTRA_DATE_KEY =
            "net.midario.khtoolbox.fragment." +
                    "KHDatePickerDialogFragment.DATE_KEY";

    public static final String EXTRA__TITLE_KEY =
            "net.midario.khtoolbox.fragment." +
                    "KHDatePickerDialogFragment.TITLE_KEY";

    public static final String EXTRA_BUTTON_TITLE =
            "net.midario.khtoolbox.fragment." +
                    "KHDatePickerDialogFragment.BUTTON_TITLE_KEY";

    public static final String EXTRA_LAYOUT_ID_KEY =
            "net.midario.khtoolbox.fragment." +
                    "KHDatePickerDialogFragment.LAYOUT_ID_KEY";

    public static final String EXTRA_PICKER_LAYOUT_ID =
            "net.midario.khtoolbox.fragment." +
                    "KHDatePickerDialogFragment.PICKER_LAYOUT_ID_KEY";

    private Date mDate;
    private int layoutId;
    private int pickerLayoutId;
    private String title;
    private String okButtonTitle;

    /**
     * This is null until setDatePickListener is called, and the positive button dereferences it.
     */
    private net.midario.khtoolbox.fragment.KHDatePickerDialogFragment.DatePickListener
            mListener;

    public static KHDatePickerDialogFragment newInstance(
            final String title,
            final String okButtonTitle,
            final Date date,
            final int layoutId,
            final int datePickerId) {
        final KHDatePickerDialogFragment output =
                new KHDatePickerDialogFragment();
        final Bundle args = new Bundle();

        args.putString(EXTRA__TITLE_KEY, title);
        args.putString(EXTRA_BUTTON_TITLE, okButtonTitle);
        // The Date travels as a Serializable, and it must be non-null because onCreateDialog
        // passes it to Calendar.setTime.
        args.putSerializable(EXTRA_DATE_KEY, date);
        args.putInt(EXTRA_LAYOUT_ID_KEY, layoutId);
        args.putInt(EXTRA_PICKER_LAYOUT_ID, datePickerId);

        output.setArguments(args);

        return output;
    }


    /**
     * A public no-argument constructor lets the framework recreate the fragment, and the recreated
     * fragment gets its state back from the arguments bundle.
     */
    public KHDatePickerDialogFragment() { }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mDate = (Date) getArguments().getSerializable(EXTRA_DATE_KEY);

        // A default of -1 means a missing id falls through to the bundled layout or picker id
        // further down.
        this.layoutId = getArguments().getInt(EXTRA_LAYOUT_ID_KEY, -1);
        this.pickerLayoutId = getArguments().getInt(EXTRA_PICKER_LAYOUT_ID, -1);
        this.title = getArguments().getString(EXTRA__TITLE_KEY);
        this.okButtonTitle = getArguments().getString(EXTRA_BUTTON_TITLE);

        // Fall back to default titles when none were supplied
        this.title = this.title == null ? getString(
                R.string.select_date):title;
        this.okButtonTitle = this.okButtonTitle == null ? getString(
                android.R.string.ok):okButtonTitle;

        //cal stuff
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, for example 0 for the first month. DatePicker.init takes
        // the same zero-based month, so the value passes through unchanged.
        calendar.setTime(mDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        //inflate the custom layout or the default one
        View v;
        // Any value of -1 or lower picks the bundled date_picker_dialog layout. Zero and positive
        // values are inflated as given.
        if(layoutId <= -1) {
             v = getActivity().getLayoutInflater().inflate(
                    R.layout.date_picker_dialog, null);
        } else {
             v = getActivity().getLayoutInflater().inflate(
                    layoutId, null);
        }

        // Initialise the date picker and track the selected date
        ((DatePicker) v.findViewById(pickerLayoutId <= -1 ?
                                            R.id.dialog_date_picker:
                                            pickerLayoutId))
                .init(year, month, day, new DatePicker.OnDateChangedListener(){
                    @Override
                    public void onDateChanged(DatePicker view, int year, int
                            monthOfYear, int dayOfMonth) {
                        // Rebuilds the date at midnight, in the default time zone, of the picked
                        // day. Any time of day carried by the original date is therefore dropped
                        // once the user changes the picker.
                        mDate = new GregorianCalendar(year,
                                monthOfYear,
                                dayOfMonth).getTime();
                    }
                });

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(title)
                .setPositiveButton(
                okButtonTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // If the user never touched the picker, this passes the date unpacked from
                        // the arguments.
                        mListener.didSelectDate(mDate);
                    }})
                .create();
    }

    /**
     * Sets the date pick listener
     * @param listener
     */
    public void setDatePickListener(final DatePickListener listener) {
        mListener = listener;
    }

    /**
     * Sets the dialog layout id. -1 uses the default layout.
     * @param layoutId
     */
    public void setLayout(final int layoutId) {
        this.layoutId = layoutId;
    }
    public void setPickerLayoutId(final int pickerLayoutId) {
        this.pickerLayoutId = pickerLayoutId;
    }

    /**
     * Set title
     * @param title
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Set button title
     * @param okButtonTitle
     */
    public void setButtonTitle(final String okButtonTitle) {
        this.okButtonTitle = okButtonTitle;
    }

    public interface DatePickListener {
        void didSelectDate(Date date);
    }
}
