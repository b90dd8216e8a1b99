/*
 * Shows a date picker in a DialogFragment. newInstance stores the context, the starting date and
 * the listener on the instance. onCreateView inflates the layout with no title. onViewCreated
 * styles it with Theme, sets the picker from the date and wires both buttons. Each button calls
 * the listener once and then dismisses. The fields are set only through newInstance, not from
 * fragment arguments, so a dialog built any other way has no Functions, date or listener.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Date picker that opens on the given "dd/MM/yyyy" date and hands the picked date back in the same
 * form.
 */
public class DialogCalendar extends DialogFragment {

    private Context context;
    private OnSelectedDateListener selectedListener;

    private Functions functions;

    private String date;

    @NonNull
    public static DialogCalendar newInstance(Context context, String date, OnSelectedDateListener listener) {
        DialogCalendar f = new DialogCalendar();
        f.initialize(context, date, listener);
        return f;
    }

    private void initialize(Context context, String date, OnSelectedDateListener listener) {
        this.selectedListener = listener;
        this.date = date;
        this.context = context;
        functions = new Functions(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        // In portrait the dialog is stretched to the full screen width; in landscape it keeps its
        // default size. The null check covers an instance built without newInstance.
        if (functions != null && !functions.isLandscape()) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_calendar, container);

        // The no-title feature has to be requested before the window content is shown, so it is
        // done here rather than in onStart.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        // A retained instance keeps its fields across a configuration change, so the listener and
        // the date survive a rotation.
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.titleDialog);
        DatePicker datePicker = view.findViewById(R.id.datePicker);
        Button okBT = theme.setButton(R.id.buttonYes);
        Button cancelBT = theme.setButton(R.id.buttonNo);

        // DatePicker months run 0-11, stored months 1-12.
        datePicker.init(functions.getYearInteger(date), functions.getMonthInteger(date) - 1,
                functions.getDayInteger(date), null);

        okBT.setOnClickListener(view1 -> {
            // getMonth() is zero-based. Day 5 with month index 2 gives "05/03/" followed by the
            // four-digit year.
            String picked = functions.doubleDigit(datePicker.getDayOfMonth()) + "/"
                    + functions.doubleDigit(datePicker.getMonth() + 1) + "/" + datePicker.getYear();
            // The listener is called before dismiss, so it receives the date while the dialog is
            // still attached.
            selectedListener.onSelectedDate(picked);
            dismiss();
        });

        cancelBT.setOnClickListener(view1 -> {
            // Cancel reports an empty string, which the listener has to treat as no change.
            selectedListener.onSelectedDate("");
            dismiss();
        });
    }

    public interface OnSelectedDateListener {
        void onSelectedDate(String date);
    }
}
