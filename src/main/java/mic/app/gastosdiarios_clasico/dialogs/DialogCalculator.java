/*
 * A small four-operation calculator in a dialog that starts from a given text and returns the
 * final text through OnUpdateResultListener. The typed expression is kept in value as plain text
 * such as "12+3", with the pending operator in action. Pressing another operator or = evaluates
 * the pending one by splitting value at that operator's symbol, then stores the rounded result
 * back into value and continues from there, so 2+3x4 is computed left to right as 20. OK evaluates
 * any pending operation and returns the shown text, while Cancel returns an empty string.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class DialogCalculator extends DialogFragment {

    private static final String TAG = "DIALOG_CALCULATOR";

    /**
     * Marks that no operator is pending; it only needs to differ from the four operator codes
     * below.
     */
    private static final int NO_ACTION = -2;
    private static final int ADDITION = 1;
    private static final int SUBTRACTION = 2;
    private static final int MULTIPLICATION = 3;
    private static final int DIVISION = 4;

    private Context context;
    private OnUpdateResultListener updateListener;

    private Functions functions;

    private int action = NO_ACTION;
    private double amount1 = 0;
    private double amount2 = 0;
    /**
     * Keeps the last evaluated value, which getAmount1 falls back to when value holds no operator
     * after its first character.
     */
    private double result = 0;

    /**
     * The expression being typed; it must not be null, since the handlers call isEmpty on it.
     */
    private String value;
    private TextView textOperator;
    private TextView textResult;

    /**
     * The context, starting text and listener are kept in fields rather than fragment arguments,
     * so a fragment re-created by the system without this method has none of them.
     */
    @NonNull
    public static DialogCalculator newInstance(Context context, String value, OnUpdateResultListener listener) {
        Log.i(TAG, "DialogCalculator()");
        DialogCalculator f = new DialogCalculator();
        f.initialize(context, value, listener);
        return f;
    }

    private void initialize(Context context, String value, OnUpdateResultListener listener) {
        this.updateListener = listener;
        this.value = value;
        this.context = context;
        functions = new Functions(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (functions != null && !functions.isLandscape()) {
            // In portrait the window spans the full screen width.
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_calculator, container);

        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        // Keeps this instance across configuration changes, so value, action and the listener
        // survive a rotation, while the operator label is reset to blank when the view is rebuilt.
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.titleDialog);
        textOperator = view.findViewById(R.id.textOperator);
        textResult = view.findViewById(R.id.textResult);
        Button clearBT = view.findViewById(R.id.buttonClear);
        Button calculateBT = view.findViewById(R.id.buttonResult);
        ImageView deleteIV = view.findViewById(R.id.imageDelete);
        Button changeSignBT = theme.setCalculatorButtonOperator(R.id.buttonSign);
        Button divideBT = theme.setCalculatorButtonOperator(R.id.buttonDivide);
        Button multiplyBT = theme.setCalculatorButtonOperator(R.id.buttonMultiply);
        Button addBT = theme.setCalculatorButtonOperator(R.id.buttonAdd);
        Button subtractionBT = theme.setCalculatorButtonOperator(R.id.buttonDeduct);
        Button pointBT = theme.setCalculatorButtonNumber(R.id.buttonPoint);
        Button zeroBT = theme.setCalculatorButtonNumber(R.id.button0);
        Button oneBT = theme.setCalculatorButtonNumber(R.id.button1);
        Button twoBT = theme.setCalculatorButtonNumber(R.id.button2);
        Button threeBT = theme.setCalculatorButtonNumber(R.id.button3);
        Button fourBT = theme.setCalculatorButtonNumber(R.id.button4);
        Button fiveBT = theme.setCalculatorButtonNumber(R.id.button5);
        Button sixBT = theme.setCalculatorButtonNumber(R.id.button6);
        Button sevenBT = theme.setCalculatorButtonNumber(R.id.button7);
        Button eightBT = theme.setCalculatorButtonNumber(R.id.button8);
        Button nineBT = theme.setCalculatorButtonNumber(R.id.button9);
        Button okBT = theme.setButton(R.id.buttonYes);
        Button cancelBT = theme.setButton(R.id.buttonNo);

        textOperator.setText("");
        // The display starts from the text passed to newInstance, so editing continues from it.
        textResult.setText(value);

        clearBT.setOnClickListener(view1 -> setClear());

        // Removes the last character, which may be an operator symbol; action is left unchanged.
        deleteIV.setOnClickListener(view1 -> {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
                textResult.setText(value);
            }
        });

        // Parses the whole text and replaces it with its rounded negation, so "5" becomes the
        // rounded text of -5.0. amount1 is only scratch here, since setCalculation reads it again.
        changeSignBT.setOnClickListener(view1 -> {
            if (!value.isEmpty()) {
                amount1 = functions.strToDouble(value);
                amount1 = amount1 * -1;
                value = functions.roundDouble(amount1);
                textResult.setText(value);
                textOperator.setText("±");
            }
        });

        divideBT.setOnClickListener(view1 -> addAction(DIVISION));

        multiplyBT.setOnClickListener(view1 -> addAction(MULTIPLICATION));

        addBT.setOnClickListener(view1 -> addAction(ADDITION));

        subtractionBT.setOnClickListener(view1 -> addAction(SUBTRACTION));

        calculateBT.setOnClickListener(view1 -> {
            // Only a pending operation is evaluated, so a number alone stays as it is. Resetting the
            // action after evaluating stops a later operator press from evaluating the result again.
            if (action != NO_ACTION) {
                setCalculation();
            }
            action = NO_ACTION;
        });

        pointBT.setOnClickListener(view1 -> {
            // A point is not added right after an operator symbol.
            if (!isEndOperator()) {
                addNumber(".");
            }
        });

        zeroBT.setOnClickListener(view1 -> addNumber("0"));

        oneBT.setOnClickListener(view1 -> addNumber("1"));

        twoBT.setOnClickListener(view1 -> addNumber("2"));

        threeBT.setOnClickListener(view1 -> addNumber("3"));

        fourBT.setOnClickListener(view1 -> addNumber("4"));

        fiveBT.setOnClickListener(view1 -> addNumber("5"));

        sixBT.setOnClickListener(view1 -> addNumber("6"));

        sevenBT.setOnClickListener(view1 -> addNumber("7"));

        eightBT.setOnClickListener(view1 -> addNumber("8"));

        nineBT.setOnClickListener(view1 -> addNumber("9"));

        okBT.setOnClickListener(view1 -> {
            if (action != NO_ACTION) {
                setCalculation();
            }
            // The listener receives the displayed text, which after a pending evaluation is the
            // rounded result.
            updateListener.onUpdateResult(textResult.getText().toString());
            dismiss();
        });

        cancelBT.setOnClickListener(view1 -> {
            // Cancel reports an empty string instead of the typed text.
            updateListener.onUpdateResult("");
            dismiss();
        });

    }

    /**
     * Does nothing when value is empty. Example with action ADDITION and value "12+3": getAmount1
     * gives 12, getAmount2 gives 3 and result becomes 15. value is then replaced by the rounded
     * text of 15, so typing continues from the result. Division uses double arithmetic, so
     * dividing by zero gives Infinity or NaN instead of throwing.
     */
    private void setCalculation() {
        if (!value.isEmpty()) {
            amount1 = getAmount1();
            amount2 = getAmount2();

            switch (action) {
                case ADDITION:
                    result = amount1 + amount2;
                    break;
                case SUBTRACTION:
                    result = amount1 - amount2;
                    break;
                case MULTIPLICATION:
                    result = amount1 * amount2;
                    break;
                case DIVISION:
                    result = amount1 / amount2;
                    break;
            }

            Log.i(TAG, "setCalculation(): " + amount1 + " " + getOperator(action) + " " + amount2 + " = " + result);
            value = functions.roundDouble(result);

            textResult.setText(value);
            textOperator.setText("=");
        }
    }

    private void addNumber(String number) {

        // A point typed into an empty value is dropped, so value never starts with a point.
        if (value.isEmpty() && number.equals(".")) {
            textResult.setText("");
        } else {
            value += number;
            textResult.setText(value);
        }
    }

    /**
     * When an operator is already pending it is evaluated first, so chained presses work left to
     * right: with value "2+3", pressing x computes 5 and leaves value as "5x". Nothing happens
     * while value is empty, so an operator cannot begin an expression.
     */
    private void addAction(int operator) {
        if (!value.isEmpty()) {
            Log.i(TAG, "addAction() > this action: " + getOperator(operator));
            if (action == ADDITION || action == SUBTRACTION || action == MULTIPLICATION || action == DIVISION) {
                Log.i(TAG, "addAction() > last action: " + getOperator(action));
                setCalculation();
            }
            action = operator;

            value = value + getOperator(action);

            textResult.setText(value);
            textOperator.setText(getOperator(action));
        }

    }

    private double getAmount1() {
        if (!value.isEmpty()) {
            double amount = 0;
            // The operator is looked for after the first character, so a leading minus sign stays
            // with the left operand.
            int index = value.indexOf(getOperator(action), 1);
            // For "-5-2" with SUBTRACTION the search from position 1 finds index 2, giving -5 as
            // the left operand.
            if (index > 0) {
                amount = functions.strToDouble(value.substring(0, index));
            } else {
                // No operator after a number: the left operand is the previous result
                Log.i(TAG, "getAmount1() > value: " + value + ", index: " + index);
                // This happens when the operator was removed with the delete key, e.g. "12+"
                // becomes "12" while action stays ADDITION; result then holds the previous
                // evaluation, or 0 after a clear.
                amount = result;
            }
            return amount;
        } else {
            return 0;
        }

    }

    private double getAmount2() {
        if (!value.isEmpty()) {
            double amount = 0;
            int index = value.indexOf(getOperator(action), 1);
            int length = value.length();
            // The right operand is everything after the first occurrence of the operator past the
            // first character.
            if (index > 0 && length > 0) {
                // For "12+3" the index is 2, so the text from position 3, "3", is parsed.
                amount = functions.strToDouble(value.substring(index + 1, length));
            } else {
                // With no operator found, the right operand stays 0.
                Log.i(TAG, "getAmount2() > value: " + value + ", index: " + index);
            }
            return amount;
        } else {
            return 0;
        }
    }

    /**
     * Used only by the point key; the symbols checked must match the ones getOperator produces.
     */
    private boolean isEndOperator() {
        if (value.isEmpty()) {
            return false;
        } else {
            int length = value.length();
            String textLast = value.substring(length - 1, length);
            return textLast.equals("+") || textLast.equals("-") || textLast.equals("x") || textLast.equals("÷");
        }
    }

    /**
     * Clearing also zeroes result, so a later fallback in getAmount1 starts from 0.
     */
    private void setClear() {
        Log.i(TAG, "setClear() > Clear all!");
        action = NO_ACTION;
        amount1 = 0;
        amount2 = 0;
        result = 0;
        value = "";
        textResult.setText("");
        textOperator.setText("");
    }

    /**
     * These symbols are both shown to the user and searched for in value, so changing one changes
     * how expressions are split.
     */
    private String getOperator(int typeAction) {
        switch (typeAction) {
            case ADDITION:
                return "+";
            case SUBTRACTION:
                return "-";
            case MULTIPLICATION:
                return "x";
            case DIVISION:
                return "÷";
        }
        return "";
    }

    /**
     * Receives the final text on OK or an empty string on Cancel.
     */
    public interface OnUpdateResultListener {
        void onUpdateResult(String value);
    }
}
