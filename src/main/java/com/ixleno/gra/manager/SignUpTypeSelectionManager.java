/*
 * Builds a sign-up panel with two modes, card and phone, switched by two tab buttons that toggle
 * bar indicators and their layouts. In card mode it creates rows for property, card number, date
 * of birth (day, month and year drop-downs) and PIN. Each drop-down opens a shared NumberPicker
 * dialog through toSelect, whose Done handler writes the chosen position and text back into the
 * fields picked by a numeric type code. Property choices come from App.me.allProperties filtered
 * by currency-code suffix, and propertyIndexes maps picker positions back to list indexes so the
 * property code can be looked up. The register button checks which layout is visible, then either
 * passes the collected card fields to the fragment's reCAPTCHA card sign-up or calls its no-card
 * sign-up.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.LoginFragment;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.PasswordViewItem;
import com.ixleno.gra.widget.QueryViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.Calendar;

public class SignUpTypeSelectionManager {
    LoginFragment fragment;
    public View self;

    View signupWithCardBarView;
    View signupWithPhoneBarView;
    LinearLayout signupWithCardLayout;
    LinearLayout signupWithPhoneLayout;
    public String SUFFIX = " *";

    /**
     * Last committed picker positions, so each dialog reopens at the previous choice. yearPos
     * starts at 40, which in the year list beginning at 1900 is 1940, matching yearValue.
     */
    int propertyPos;
    int datePos;
    int monthPos;
    int yearPos = 40;
    String propertyValue = "";
    String dateValue;
    String monthValue;
    String yearValue = "1940";

    /**
     * Stays empty until a property is confirmed in the picker, and is passed to the card sign-up
     * as it stands.
     */
    String propertyCode = "";
    // Indexes in App.me.allProperties of the entries shown in the property picker
    ArrayList<Integer> propertyIndexes = new ArrayList<>();
    public EditTextViewItem cardNumberInputView;
    public PasswordViewItem pinInputView;

    public TextViewItem propertyLabel;
    public QueryViewItem propertyQueryView;
    public DropDownViewItem propertyBtnView;
    public TextViewItem cardNumberLabel;
    public QueryViewItem cardNumberQueryView;
    public TextViewItem dobLabel;
    public LinearLayout dobRowContainer;
    public TextViewItem pinLabel;
    public QueryViewItem pinQueryView;
    public DropDownViewItem dateBtnView;
    public DropDownViewItem monthBtnView;
    public DropDownViewItem yearBtnView;


    /**
     * Inflates the panel without a parent and caches the bars and layouts; self must be set before
     * init, because init finds its buttons through it.
     */
    public SignUpTypeSelectionManager(LoginFragment fragment) {
        this.fragment = fragment;
        View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.part_signup_type_selection_view, null);
        signupWithCardBarView = view.findViewById(R.id.signupWithCardBarView);
        signupWithPhoneBarView = view.findViewById(R.id.signupWithPhoneBarView);
        signupWithCardLayout = view.findViewById(R.id.signupWithCardLayout);
        signupWithPhoneLayout = view.findViewById(R.id.signupWithPhoneLayout);

        self = view;
        init();
    }

    public View getView() {
        return self;
    }

    private void init() {

        final Context context = fragment.getContext();


        self.findViewById(R.id.signupWithCardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupWithCardMode();
            }
        });

        self.findViewById(R.id.signupWithPhoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupWithPhoneMode();
            }
        });

        self.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });


        // [Layout]
        propertyLabel = new TextViewItem(context, signupWithCardLayout, context.getString(R.string.TXT_GRC_Property_Name));
        // Each QueryViewItem supplies a container that holds the actual input widget, and
        // setEqualWidth is applied to each widget placed in it.
        propertyQueryView = new QueryViewItem(context, signupWithCardLayout);
        propertyBtnView = new DropDownViewItem(context, propertyQueryView.getContainer(), "");
        propertyBtnView.setEqualWidth();

        cardNumberLabel = new TextViewItem(context, signupWithCardLayout, context.getString(R.string.TXT_GRC_Card_Number));
        cardNumberQueryView = new QueryViewItem(context, signupWithCardLayout);
        cardNumberInputView = new EditTextViewItem(context, cardNumberQueryView.getContainer(), "");
        cardNumberInputView.setEqualWidth();

        dobLabel = new TextViewItem(context, signupWithCardLayout, context.getString(R.string.TXT_MEMBER_Hint_Dob));
        dobRowContainer = addRowContainer();
        dateBtnView = new DropDownViewItem(context, dobRowContainer, context.getString(R.string.TXT_MEMBER_Day));
        monthBtnView = new DropDownViewItem(context, dobRowContainer, context.getString(R.string.TXT_MEMBER_Month));
        yearBtnView = new DropDownViewItem(context, dobRowContainer, context.getString(R.string.TXT_MEMBER_Year));
        dateBtnView.setEqualWidth();
        monthBtnView.setEqualWidth();
        yearBtnView.setEqualWidth();
        // addRowContainer returns an unattached row, so it is added to the card layout here, after
        // its three drop-downs have been placed in it.
        signupWithCardLayout.addView(dobRowContainer);

        pinLabel = new TextViewItem(context, signupWithCardLayout, context.getString(R.string.TXT_GRC_Drs_Pin));
        pinQueryView = new QueryViewItem(context, signupWithCardLayout);
        pinInputView = new PasswordViewItem(context, pinQueryView.getContainer(), "");
        pinInputView.setEqualWidth();


        // [OnClick]

        propertyBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the property list is loaded; getPropertiesList calls
                // size() on this list, which would fail on null.
                if (App.me.allProperties != null) {
                    // The last argument is the type code that toSelect's Done switch uses: 0
                    // property, 1 day, 2 month, 3 year.
                    toSelect(getPropertiesList("PropertyName"), context.getString(R.string.TXT_GRC_Property_Name), propertyPos, 0);
                }
            }
        });

        dateBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelect(getNumList(1, 31), context.getString(R.string.TXT_MEMBER_Day), datePos, 1);
            }
        });

        monthBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelect(getNumList(1, 12), context.getString(R.string.TXT_MEMBER_Month), monthPos, 2);
            }
        });

        yearBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the years from 1900 to the current year inclusive, so index 0 is 1900 and
                // the last index is the current year.
                toSelect(getNumList(1900, Calendar.getInstance().get(Calendar.YEAR)), context.getString(R.string.TXT_MEMBER_Year), yearPos, 3);
            }
        });


        // The panel opens in card mode.
        signupWithCardMode();

    }



    /**
     * Both bounds are inclusive, so getNumList(1, 12) gives twelve strings "1" to "12". When min
     * is greater than max the array is empty, and toSelect then shows no dialog.
     */
    private String[] getNumList(int min, int max) {
        ArrayList<String> tempDatas = new ArrayList<>();
        int i = min;
        while (i <= max) {
            tempDatas.add(i + "");
            i++;
        }
        return tempDatas.toArray(new String[tempDatas.size()]);
    }


    /**
     * register chooses its flow from which layout is visible, so these two methods decide what the
     * register button does. Bars use INVISIBLE to keep their space, while layouts use GONE.
     */
    private void signupWithCardMode() {
        signupWithCardBarView.setVisibility(View.VISIBLE);
        signupWithPhoneBarView.setVisibility(View.INVISIBLE);

        signupWithCardLayout.setVisibility(View.VISIBLE);
        signupWithPhoneLayout.setVisibility(View.GONE);
    }

    private void signupWithPhoneMode() {
        signupWithCardBarView.setVisibility(View.INVISIBLE);
        signupWithPhoneBarView.setVisibility(View.VISIBLE);

        signupWithCardLayout.setVisibility(View.GONE);
        signupWithPhoneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds propertyIndexes on every call, so position k in the returned array is entry
     * propertyIndexes.get(k) in App.me.allProperties. Each entry needs a CurrencyCode of at least
     * two characters and a non-null value for fields, or substring or toString throws.
     */
    private String[] getPropertiesList(String fields) {

        ArrayList<String> tempDatas = new ArrayList<>();
        propertyIndexes.clear();
        int i = 0;
        while (i < App.me.allProperties.size()) {

            String groupCode = App.me.allProperties.get(i).get("CurrencyCode").toString();
            // Keeps the last two characters of the currency code; only entries ending in GP or RP,
            // in any case, are offered.
            String str = groupCode.substring(groupCode.length() - 2, groupCode.length());

            Log.w("Currency Code",
                    "index:" + i + ", value:" + str);

            if (str.equalsIgnoreCase("GP") || str.equalsIgnoreCase("RP")) {

                // Shows the text before the first dash; a value with no dash is shown whole.
                tempDatas.add(App.me.allProperties.get(i).get(fields).toString().split("-")[0]);
                propertyIndexes.add(i);
            }
            i++;
        }

        return tempDatas.toArray(new String[tempDatas.size()]);
    }


    /**
     * Holds the picker's current position between value-change callbacks and Done. It is reset to
     * currentPos on each open, so pressing Done without scrolling commits the starting position.
     */
    int tempValue;

    /**
     * Builds a new dialog on every call: a title, a NumberPicker whose values are the indexes 0 to
     * length-1 with the strings shown in their place, and Done and Cancel buttons. Cancel changes
     * no state.
     */
    private void toSelect(final String[] displays, String title, int currentPos, final int type) {
        // An empty list, such as a property list with no GP or RP entries, opens nothing.
        if (displays == null || displays.length == 0) return;
        tempValue = currentPos;

        final Dialog dialog = new Dialog(fragment.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.part_diolog_picker);

        LinearLayout layout = dialog.findViewById(R.id.root);
        TextViewItem titleTV = new TextViewItem(fragment.getContext(), layout, title);
        titleTV.text.setTextSize(16);
        titleTV.text.setGravity(Gravity.CENTER);

        NumberPicker picker = new NumberPicker(fragment.getContext());
        layout.addView(picker);

        ButtonViewItem done = new ButtonViewItem(fragment.getContext(), layout,
                fragment.getContext().getString(R.string.TXT_ALL_Done));

        ButtonViewItem cancel = new ButtonViewItem(fragment.getContext(), layout,
                fragment.getContext().getString(R.string.TXT_ALL_Cancel));
        cancel.setStyle(ButtonViewItem.GREY);

        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        picker.setMaxValue(displays.length - 1);
        picker.setDisplayedValues(displays);
        picker.setValue(currentPos);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                tempValue = newVal;
            }
        });

        done.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For the property case the picker position counts only filtered entries, so it
                // goes through propertyIndexes. For example, if only entries 0 and 2 pass the
                // filter, position 1 reads PropertyCode from entry 2.
                switch (type) {
                    case 0:
                        propertyPos = tempValue;
                        propertyValue = displays[tempValue];
                        propertyBtnView.btn.setText(displays[tempValue]);
                        // Clears any error mark on the property field once a value is chosen.
                        propertyBtnView.setHasError(false);

                        propertyCode = (String) App.me.allProperties.get(propertyIndexes.get(tempValue)).get("PropertyCode");
                        break;
                    case 1:
                        datePos = tempValue;
                        dateValue = displays[tempValue];
                        dateBtnView.btn.setText(displays[tempValue]);
                        break;
                    case 2:
                        monthPos = tempValue;
                        monthValue = displays[tempValue];
                        monthBtnView.btn.setText(displays[tempValue]);
                        break;
                    case 3:
                        yearPos = tempValue;
                        yearValue = displays[tempValue];
                        yearBtnView.btn.setText(displays[tempValue]);
                        break;
                }
                dialog.dismiss();
            }
        });
        cancel.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }


    private void register() {
        if (signupWithCardLayout.getVisibility() == View.VISIBLE) {
            // Sends the texts shown on the drop-downs in year, month, day order, together with the
            // stored propertyCode, the typed card number and the PIN.
            fragment.recaptchaSignUpWithCard(propertyCode, cardNumberInputView.getText(), yearBtnView.getText(),
                    monthBtnView.getText(), dateBtnView.getText(), pinInputView.getText());
        } else if (signupWithPhoneLayout.getVisibility() == View.VISIBLE) {
            fragment.signupWithoutCard();
        }
    }


    /**
     * Creates a horizontal, full-width row that is not yet attached to any parent.
     */
    private LinearLayout addRowContainer() {
        LinearLayout l = new LinearLayout(fragment.getContext());
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }


}
