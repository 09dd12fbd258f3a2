/*
 * Builds and drives a contact-us form inside the fragment's layout container. init creates the
 * input rows, and setView fills them from the signed-in account and the selected card and wires
 * the click handlers. The send button hands off to the fragment's save. The nationality,
 * calling-code and property drop-downs each open a NumberPicker dialog through toSelect, and the
 * choice is stored in paired position and value fields. setView does nothing until both
 * allProperties and countriesAllType are assigned.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.ContactFragment;
import com.ixleno.gra.model.CallingCode;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.LineViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.Map;

public class ContactManager {

    GRAFragmentActivity act;
    public ContactFragment fragment;

    TextViewItem headerView;

    LinearLayout layout_container;
    LineViewItem lineViewItem1;

    public EditTextViewItem nameTextView;
    public EditTextViewItem emailTextView;


    public DropDownViewItem countryBtnView;

    public EditTextViewItem mobileTextView;
    public EditTextViewItem cardNumberTextView;

    public DropDownViewItem mobileCodeBtnView;
    public LinearLayout mobileRowContainer;

    public DropDownViewItem propertyBtnView;
    /**
     * propertyValue starts empty, while mobileValue and nationalValue stay null until setView or a
     * picker sets them.
     */
    public String propertyValue="";
    public String mobileValue;
    public String nationalValue;
    /**
     * Picker start positions. They default to 0, the first entry, when nothing has been matched.
     */
    int propertyPos;
    int mobilePos;
    int nationalPos;

    public TextViewItem hintTextView;
    public EditTextViewItem additionalInfoTextView;

    public ButtonViewItem sendBtnView;

    /**
     * The form views are built right away, so the fragment's layout_container must already exist
     * when this runs.
     */
    public ContactManager(ContactFragment fragment) {
        this.fragment = fragment;
        act = fragment.getFragmentActivity();
        this.layout_container = fragment.layout_container;
        init();
    }

    /**
     * These are filled lazily by getCountryList and getCallingCode/getCallingCodeLabel, and the
     * Done handler in toSelect indexes into them.
     */
    ArrayList<String> Nationality;
    ArrayList<CallingCode> CallingCodes;


    public void init() {
        headerView = new TextViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Contact_Us));
        lineViewItem1 = new LineViewItem(act, layout_container);
        nameTextView = new EditTextViewItem(act, layout_container, act.getString(R.string.TXT_ALL_Name));
        emailTextView = new EditTextViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Email_Address));
        countryBtnView = new DropDownViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Nationality));
        cardNumberTextView = new EditTextViewItem(act, layout_container, act.getString(R.string.TXT_GRC_Card_Number));
        // The country-code drop-down and the mobile number share this horizontal row, which goes
        // into the main container only after both are built in it.
        mobileRowContainer = addRowContainer();
        mobileCodeBtnView = new DropDownViewItem(act, mobileRowContainer, act.getString(R.string.TXT_MEMBER_Country_Code));
        mobileTextView = new EditTextViewItem(act, mobileRowContainer, act.getString(R.string.TXT_MEMBER_Mobile_Number));
        mobileTextView.edit_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout_container.addView(mobileRowContainer);

        mobileCodeBtnView.setEqualWidth();
        mobileTextView.setEqualWidth();


        propertyBtnView = new DropDownViewItem(act, layout_container, act.getString(R.string.TXT_GRC_Property_Name));

        hintTextView = new TextViewItem(act, layout_container, act.getString(R.string.TXT_MSG_Contact_Us_Hint));
        // The free-text field has an empty label; the hint text above stands in for it.
        additionalInfoTextView = new EditTextViewItem(act, layout_container, "");

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        additionalInfoTextView.getView().setLayoutParams(p);

        // The input box gets 16 dp margins and a fixed 100 dp height. Together with
        // setSingleLine(false), this gives a multi-line text area.
        p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pad = App.dpToPx(16);
        p.setMargins(pad, pad, pad, pad);
        p.height=App.dpToPx(100);
        additionalInfoTextView.edit_input.setLayoutParams(p);

        pad = App.dpToPx(8);
        additionalInfoTextView.edit_input.setPadding(pad, pad, pad, pad);
        additionalInfoTextView.edit_input.setSingleLine(false);

        sendBtnView = new ButtonViewItem(act, layout_container, act.getString(R.string.TXT_ALL_Send));
        headerView.text.setTextSize(18);
    }


    public ArrayList<Map<String, Object>> allProperties;
    public DropDownList countriesAllType;


    /**
     * The caller must assign allProperties and countriesAllType before calling, or nothing is
     * filled and no click handlers are attached. Each account value is written only when it is
     * non-null.
     */
    public void setView() {

        if (allProperties == null) {
            return;
        }
        if (countriesAllType == null) {
            return;
        }
        if(App.me.account.displayFullname()!=null)
            nameTextView.setText(App.me.account.displayFullname());
        if(App.me.account.displayEmail()!=null)
            emailTextView.setText(App.me.account.displayEmail());

        if(App.me.account.displayNationality()!=null) {
            countryBtnView.setText(App.me.account.displayNationality());
            nationalValue = App.me.account.displayNationality();
            // getValuePos returns 0 when the nationality is not in the list, so the picker then
            // opens on the first entry.
            nationalPos=getValuePos(App.me.account.displayNationality(),countriesAllType.Nationality);
        }
        if(App.me.account.displayMobileCountryCode()!=null) {
            mobileValue = App.me.account.displayMobileCountryCode();
            mobileCodeBtnView.setText(App.me.account.displayMobileCountryCode());
            // getCallingCode also strips empty codes from the shared CallingCodes list, so this
            // position lines up with the indexes the picker uses later.
            mobilePos = getValuePos(App.me.account.displayMobileCountryCode(),getCallingCode());
        }
        if(App.me.account.displayMobileOnly()!=null)
            mobileTextView.setText(App.me.account.displayMobileOnly());
        if(App.me.currentFilter.selectedCard!=null)
            if(App.me.currentFilter.selectedCard.cardNumber()!=null)
                cardNumberTextView.setText(App.me.currentFilter.selectedCard.cardNumber());

        // Property names come from App.me.allProperties; the allProperties field serves only as
        // the readiness check above. Every map needs a "PropertyName" entry, or toString throws.
        if(App.me.currentFilter.selectedCard!=null)
            if(App.me.currentFilter.selectedCard.name()!=null){
            ArrayList<String> property = new ArrayList<>();
            for (Map<String, Object> map : App.me.allProperties) {
                property.add(map.get("PropertyName").toString());
            }
            propertyPos = getValuePos(App.me.currentFilter.selectedCard.name(),property);
            propertyValue = App.me.currentFilter.selectedCard.name();
            propertyBtnView.setText(App.me.currentFilter.selectedCard.name());
        }

        countryBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument picks the branch in toSelect's Done handler: 1 for
                // nationality, 2 for calling code and 3 for property.
                toSelect(getCountryList(), act.getString(R.string.TXT_MEMBER_Nationality), nationalPos,1);
            }
        });

        mobileCodeBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelect(getCallingCodeLabel(), act.getString(R.string.TXT_MEMBER_Country_Code), mobilePos,2);
            }
        });

        propertyBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The property list is rebuilt on each tap, so the picker shows the current
                // contents of App.me.allProperties.
                ArrayList<String> property = new ArrayList<>();
                for (Map<String, Object> map : App.me.allProperties) {
                    property.add(map.get("PropertyName").toString());
                }
                toSelect(property.toArray(new String[property.size()]), "", propertyPos,3);
            }
        });

        sendBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.save();
            }
        });
    }


    /**
     * Returns a full-width horizontal row that is not yet attached; the caller adds it to a
     * parent.
     */
    public LinearLayout addRowContainer() {


        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;

    }


    /**
     * Removes entries with an empty code from countriesAllType.CallingCodes in place, stepping i
     * back so the next item shifted into slot i is still checked. For example, codes ["+1", "",
     * "+44"] drop the middle entry and give labels "+1(name)" and "+44(name)". Picker index k then
     * maps to CallingCodes.get(k).
     */
    public String[] getCallingCodeLabel() {

        CallingCodes = countriesAllType.CallingCodes;

        ArrayList<String> callingCode = new ArrayList<>();
        for (int i = 0; i < CallingCodes.size(); i++) {
            if (CallingCodes.get(i).CallingCode.toString().equals("")) {
                CallingCodes.remove(i);
                i--;
            }
            else
                callingCode.add(CallingCodes.get(i).CallingCode+"(" +CallingCodes.get(i).Name+")");
        }
        return callingCode.toArray(new String[callingCode.size()]);
    }

    /**
     * Applies the same in-place filtering as getCallingCodeLabel but returns only the codes.
     * setView uses it to find the starting position.
     */
    public ArrayList<String> getCallingCode() {

        CallingCodes = countriesAllType.CallingCodes;

        ArrayList<String> callingCode = new ArrayList<>();
        for (int i = 0; i < CallingCodes.size(); i++) {
            if (CallingCodes.get(i).CallingCode.toString().equals("")) {
                CallingCodes.remove(i);
                i--;
            }
            else
                callingCode.add(CallingCodes.get(i).CallingCode);
        }
        return callingCode;
    }

    /**
     * Also caches countriesAllType.Nationality in Nationality, which the Done handler reads for
     * type 1.
     */
    public String[] getCountryList() {

        Nationality = countriesAllType.Nationality;

        ArrayList<String> country = new ArrayList<>();
        for (int i = 0; i < Nationality.size(); i++) {
            country.add(Nationality.get(i).toString());
        }
        return country.toArray(new String[country.size()]);
    }

    /**
     * Returns the index of the first exact match, or 0 when there is no match or the list is
     * empty. For example, "B" in ["A", "B", "B"] gives 1.
     */
    public int getValuePos(String temp,ArrayList<String> list){

        int pos=0;

        for (int i=0;i<list.size();i++){
            if(list.get(i).toString().equals(temp))
            {
                pos=i;
                break;
            }
        }

        return pos;

    }

    /**
     * Shared by every dialog toSelect opens; it holds the picker's current index until Done is
     * tapped.
     */
    int tempValue;

    /**
     * A null or empty list opens no dialog. Otherwise pos is the index shown first, and it must
     * lie within the list.
     */
    public void toSelect(String[] list, String title, int pos,int type) {

        if (list == null || list.length == 0) {
            return;
        }
        // Seeded with pos, so tapping Done without scrolling keeps the original choice.
        tempValue= pos;
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.part_diolog_picker);
        LinearLayout layout = dialog.findViewById(R.id.root);



        TextViewItem textViewItem = new TextViewItem(act, layout, title);
        textViewItem.text.setTextSize(16);
        textViewItem.text.setGravity(Gravity.CENTER);

        NumberPicker numberPicker= new NumberPicker(act);
        layout.addView(numberPicker);


        ButtonViewItem done = new ButtonViewItem(act, layout, act.getString(R.string.TXT_ALL_Done));
        ButtonViewItem cancel = new ButtonViewItem(act, layout, act.getString(R.string.TXT_ALL_Cancel));
        cancel.setStyle(ButtonViewItem.GREY);
        // Blocks focus on the picker's inner text field, so it can only be scrolled, not typed
        // into.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMinValue(0);
        // The range 0 to length-1 has exactly one slot per entry, which NumberPicker requires of
        // its displayed values.
        numberPicker.setMaxValue(list.length-1);
        numberPicker.setDisplayedValues(list);
        numberPicker.setValue(pos);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                tempValue= newVal;
            }
        });

        done.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Type 1 relies on getCountryList and type 2 on getCallingCodeLabel having filled
                // Nationality and CallingCodes; both click handlers call them before toSelect.
                // Type 3 reads the passed array directly.
                switch (type){
                    case 1:
                        nationalPos = tempValue;
                        nationalValue = Nationality.get(tempValue);
                        countryBtnView.btn.setText(Nationality.get(tempValue));
                        break;
                    case 2:
                        mobilePos = tempValue;
                        mobileValue = CallingCodes.get(tempValue).CallingCode;
                        mobileCodeBtnView.btn.setText(CallingCodes.get(tempValue).CallingCode);
                        break;
                    case 3:
                        propertyPos = tempValue;
                        propertyValue = list[tempValue];
                        propertyBtnView.btn.setText(list[tempValue]);
                        break;

                }
                // The dialog closes only after the choice is stored. Cancel closes it and leaves
                // the fields unchanged.
                dialog.dismiss();
            }
        });

        cancel.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
