/*
 * Builds and runs the edit-profile form: init creates the email, mobile, country, name,
 * date-of-birth, gender and save items inside the fragment's container, then setView fills them
 * from registerAccount and wires their click handlers. Country choices are made in a NumberPicker
 * dialog opened by toSelect. Its Done button writes the chosen index, string and button text back
 * into the matching pos and value fields. update later copies the name fields, those value fields
 * and isMale into registerAccount. Call order matters: set registerAccount before init, and set
 * dropDownList before setValue, which also relies on the values setView stores.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.fragment.EditProfileFragment;
import com.ixleno.gra.model.Account;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.CheckBoxItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.ProfileInfoViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.Calendar;

public class EditProfileManager{

    /**
     * Read by setView during init, so it must be assigned before init is called; update writes the
     * edited values back into this same object.
     */
    public Account registerAccount;
    /**
     * Supplies the Nationality and Country string lists used by setValue and getCountryList, so it
     * must be set before setValue runs or a country picker opens.
     */
    public DropDownList dropDownList;

    public ProfileInfoViewItem emailInfoView, mobileInfoView;
    public TextViewItem dobLabelView;
    public EditTextViewItem firstNameTextView, lastNameTextView;
    public DropDownViewItem nationalityBtnView, residenceBtnView, dateBtnView, monthBtnView, yearBtnView;

    public CheckBoxItem maleBtnView, femaleBtnView;
    public LinearLayout dobRowContainer, genderRowContainer;
    public ButtonViewItem saveBtnView;

    public EditProfileFragment fragment;
    GRAFragmentActivity act;
    LinearLayout layout_container;
    /**
     * Appended to the labels of nationality, residence, first and last name and the date-of-birth
     * caption, but not to the day, month, year, email or mobile items.
     */
    public String SUFFIX = " *";

    /**
     * The activity and container are captured once here; every item built in init uses them.
     */
    public EditProfileManager(EditProfileFragment fragment) {
        this.fragment = fragment;
        this.act = fragment.getFragmentActivity();
        this.layout_container = fragment.layout_container;
    }

    public void init(){
        emailInfoView = new ProfileInfoViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Email_Address), true);
        mobileInfoView = new ProfileInfoViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Mobile_Number), true);
        nationalityBtnView = new DropDownViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Nationality) + SUFFIX);
        residenceBtnView = new DropDownViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Country_Residence) + SUFFIX);
        firstNameTextView = new EditTextViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_First_Name) + SUFFIX);
        lastNameTextView = new EditTextViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Last_Name) + SUFFIX);
        dobLabelView = new TextViewItem(act, layout_container, act.getString(R.string.TXT_MEMBER_Hint_Dob) + SUFFIX);

        // The three date pickers share one horizontal row, which is added to layout_container only
        // after all three are created.
        dobRowContainer = addRowContainer();
        dateBtnView = new DropDownViewItem(act, dobRowContainer, act.getString(R.string.TXT_MEMBER_Day));
        monthBtnView = new DropDownViewItem(act, dobRowContainer, act.getString(R.string.TXT_MEMBER_Month));
        yearBtnView = new DropDownViewItem(act, dobRowContainer, act.getString(R.string.TXT_MEMBER_Year));
        dateBtnView.setEqualWidth();
        monthBtnView.setEqualWidth();
        yearBtnView.setEqualWidth();
        layout_container.addView(dobRowContainer);

        genderRowContainer = addRowContainer();
        maleBtnView = new CheckBoxItem(act, genderRowContainer, act.getString(R.string.TXT_MEMBER_Male), R.drawable.checkbox_circle);
        femaleBtnView = new CheckBoxItem(act, genderRowContainer, act.getString(R.string.TXT_MEMBER_Female), R.drawable.checkbox_circle);
        layout_container.addView(genderRowContainer);

        saveBtnView = new ButtonViewItem(act, layout_container, act.getString(R.string.TXT_ALL_Save));

        // setView fills the form from registerAccount; setValue is not called here, so the country
        // and date click handlers need a separate call.
        setView();

    }

    /**
     * Returns the index of the first entry equal to value, or 0 when nothing matches, which
     * includes a null value. The match is on exact strings: "03" in getNumStringList(1, 12) gives
     * 2, while "3" matches nothing and gives 0.
     */
    public int getValuePos(String value ,ArrayList<String> list){
        int pos = 0;
        for (int i = 0 ; i<list.size() ; i++){
            if (list.get(i).toString().equals(value) ){
                pos = i ;
                break;
            }
        }
        return pos;
    }

    /**
     * Picker positions: a dialog opens at the stored index, and its Done button stores the newly
     * chosen one.
     */
    int nationalPos, residencePos, datePos, monthPos, yearPos ;
    /**
     * Reads residenceValue, dateValue, monthValue and yearValue, which setView fills, so call it
     * after init; the nationality index is taken straight from registerAccount.
     */
    public void setValue(){
        nationalPos = getValuePos(registerAccount.nationality , dropDownList.Nationality);
        residencePos = getValuePos(residenceValue , dropDownList.Country);
        // The day list runs "01" to "31", so a stored day must be zero-padded to be found.
        datePos = getValuePos(dateValue , getNumStringList(1, 31));
        monthPos = getValuePos(monthValue , getNumStringList(1, 12));
        // Years run from 1900 through the current calendar year, so "1900" is index 0.
        yearPos = getValuePos(yearValue ,getNumStringList(1900, Calendar.getInstance().get(Calendar.YEAR)));


        nationalityBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is rebuilt from dropDownList on every click; type 1 routes the choice
                // to the nationality fields.
                toSelect(getCountryList("Nationality"), act.getString(R.string.TXT_MEMBER_Nationality), nationalPos, 1);
            }
        });

        residenceBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelect(getCountryList("Name"), act.getString(R.string.TXT_MEMBER_Country_Residence), residencePos, 2);
            }
        });

        // The date of birth can't be edited here: day, month and year all show the same message
        // instead of opening a picker.
        dateBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.showMsg(R.string.TXT_Msg_Disallow_Change_DOB);
            }
        });
        monthBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.showMsg(R.string.TXT_Msg_Disallow_Change_DOB);
            }
        });
        yearBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.showMsg(R.string.TXT_Msg_Disallow_Change_DOB);
            }
        });
    }

    public void setView(){
        emailInfoView.setText(registerAccount.displayEmail());
        mobileInfoView.setText(registerAccount.displayMobile());
        firstNameTextView.setText(registerAccount.displayFirstName());
        lastNameTextView.setText(registerAccount.displayLastName());

        // A null account field leaves the button text untouched and its value field unset (null,
        // or "" for the year). update then writes that value back.
        if(registerAccount.nationality != null) {
            nationalityBtnView.setText(registerAccount.nationality);
            nationalValue = registerAccount.nationality;
        }

        if(registerAccount.residence != null) {
            residenceBtnView.setText(registerAccount.residence);
            residenceValue = registerAccount.residence;
        }

        if(registerAccount.birthDay != null){
            dateBtnView.setText(registerAccount.birthDay);
            dateValue = registerAccount.birthDay;
        }

        if(registerAccount.birthMonth != null){
            monthBtnView.setText(registerAccount.birthMonth);
            monthValue = registerAccount.birthMonth;
        }

        if(registerAccount.birthYear != null){
            yearBtnView.setText(registerAccount.birthYear);
            yearValue = registerAccount.birthYear;
        }
        // sex must be non-null here; any value other than "M" shows female as selected.
        isMale = registerAccount.sex.equals("M");
        setGender();

        // Email and mobile are display-only; tapping either one only shows a message.
        emailInfoView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showMsg(R.string.TXT_MSG_Edit_Email_Phone);
            }
        });

        mobileInfoView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showMsg(R.string.TXT_MSG_Edit_Email_Phone);
            }
        });

        maleBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMale = true;
                setGender();
            }
        });

        femaleBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMale = false;
                setGender();
            }
        });

        // Saving is handed to the fragment; update is the step that copies the form into
        // registerAccount.
        saveBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.save();
            }
        });
    }


    /**
     * Returns a horizontal, full-width row that isn't attached yet; the caller fills it and adds
     * it to a parent.
     */
    public LinearLayout addRowContainer(){

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    /**
     * Keeps the two boxes exclusive: exactly one is selected, chosen by isMale.
     */
    public void setGender() {
        if (isMale) {
            maleBtnView.check_box.setSelected(true);
            femaleBtnView.check_box.setSelected(false);
        } else {
            maleBtnView.check_box.setSelected(false);
            femaleBtnView.check_box.setSelected(true);
        }
    }

    /**
     * Country and date values come from the value fields that setView and the picker set, not from
     * the button text.
     */
    public void update(){
        registerAccount.firstName = firstNameTextView.getText();
        registerAccount.lastName =lastNameTextView.getText();

       registerAccount.nationality = nationalValue;
        registerAccount.residence = residenceValue;
        registerAccount.birthDay = dateValue;
        registerAccount.birthMonth = monthValue;
        registerAccount.birthYear = yearValue;
        registerAccount.sex = isMale ? "M":"F";
    }

    /**
     * yearValue starts as "", while the other value fields start as null.
     */
    public String yearValue = "";
    boolean isMale;
    public String nationalValue, residenceValue,dateValue,monthValue;


    /**
     * Inclusive range with no padding, e.g. (1, 3) gives {"1", "2", "3"}.
     */
    public String[] getNumList(int startNum, int endNum){
        ArrayList<String> result = new ArrayList<String>();
        for(int i=startNum; i<=endNum; i++){
            result.add(""+i);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Inclusive range with single digits zero-padded, e.g. (8, 11) gives "08", "09", "10", "11".
     */
    public ArrayList<String> getNumStringList(int startNum, int endNum){
        ArrayList<String> result = new ArrayList<String>();
        for(int i=startNum; i<=endNum; i++){

            result.add( ((i < 10)?"0":"") +i);
        }
        return result;
    }


    /**
     * The key "Nationality" copies the Nationality list and "Name" copies the Country list. Any
     * other key yields an empty array, for which toSelect shows nothing.
     */
    public String[] getCountryList(String value){
        ArrayList<String> result = new ArrayList<String>();

        if(value.equals("Nationality")){
            for (int i= 0 ; i < dropDownList.Nationality.size() ; i++){
                result.add(  dropDownList.Nationality.get(i).toString());
            }
        }

        if(value.equals("Name")){
            for (int i = 0 ; i < dropDownList.Country.size() ; i++){
                result.add(dropDownList.Country.get(i).toString());
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Holds the picker position while a dialog is open; it is shared by all dialogs and reset each
     * time one opens.
     */
    int tempValue;
    //type: 1.nationality 2.residence 3.day 4.month 5.year
    public void toSelect(final String[] displayList , String title , int pos ,  final int type){
        // A null or empty list opens nothing; pos should be a valid index into displayList.
        if(displayList!=null && displayList.length!=0) {
            // Reset so that pressing Done without scrolling keeps the original position.
            tempValue = pos;
            final Dialog dialog = new Dialog(act);
            // A window feature has to be requested before setContentView, or the request throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.part_diolog_picker);
            LinearLayout root = dialog.findViewById(R.id.root);
            TextViewItem label = new TextViewItem(act, root, title);
            label.text.setTextSize(16);
            label.text.setGravity(Gravity.CENTER);
            final NumberPicker picker = new NumberPicker(act);
            root.addView(picker);

            ButtonViewItem doneBtn = new ButtonViewItem(act, root, act.getString(R.string.TXT_ALL_Done));
            ButtonViewItem cancelBtn = new ButtonViewItem(act, root, act.getString(R.string.TXT_ALL_Cancel));
            cancelBtn.setStyle(ButtonViewItem.GREY);

            // Stops the picker's inner text field from taking focus, so entries can only be
            // scrolled, not typed.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The picker's value range 0 to length-1 matches the indexes of displayList, whose
            // strings are shown in place of the numbers.
            picker.setMinValue(0);
            picker.setMaxValue(displayList.length-1);
            picker.setDisplayedValues(displayList);
            picker.setValue(pos);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    tempValue = newVal;
                }
            });


            doneBtn.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // type decides which pos, value and button text receive the choice; an unknown
                    // type only dismisses the dialog.
                    switch (type){
                        case 1:
                                nationalPos = tempValue;
                                nationalValue = displayList[tempValue];
                                nationalityBtnView.btn.setText(displayList[tempValue]);
                            break;

                        case 2:
                                residencePos = tempValue;
                                residenceValue = displayList[tempValue];
                                residenceBtnView.btn.setText(displayList[tempValue]);
                            break;

                        case 3:
                                datePos = tempValue;
                                dateValue = displayList[tempValue];
                                dateBtnView.btn.setText(displayList[tempValue]);
                            break;

                        case 4:
                                monthPos = tempValue;
                                monthValue = displayList[tempValue];
                                monthBtnView.btn.setText(displayList[tempValue]);
                            break;

                        case 5:
                                yearPos = tempValue;
                                yearValue = displayList[tempValue];
                                yearBtnView.btn.setText(displayList[tempValue]);
                            break;
                    }

                    dialog.dismiss();
                }
            });


            // Cancel drops tempValue and leaves the stored pos and value fields as they were.
            cancelBtn.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }





}
