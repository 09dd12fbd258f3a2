/*
 * Builds and refreshes a side menu of promotion filters inside a fragment's layout. The
 * constructor calls init once, which creates the row views under layout_container and attaches
 * their click handlers. Later, setView rebuilds the card and category rows from
 * App.me.currentFilter and the filters list, and reload updates the card, currency, country and
 * sort texts. Tapping a selection row or the sort button opens a picker dialog through toSelect.
 * Its Done button writes the choice into App.me.currentFilter and sends
 * kNotificationFilterChanged. Picker state lives in tempValue, which all pickers share, and in one
 * position field per picker type.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.fragment.SideMenuFragment;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.CountryFilter;
import com.ixleno.gra.model.Filter;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.LineViewItem;
import com.ixleno.gra.widget.MenuFilterViewItem;
import com.ixleno.gra.widget.MenuSelectionViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps a reference to each row view so that setView and reload can show, hide and retext rows
 * after init has built them.
 */
public class SideMenuManager {

    public SideMenuFragment fragment;
    LinearLayout parentView;
    public View self;

    /**
     * Taken from the fragment once, in the constructor. It serves as the Context for every view
     * and dialog and for string and color lookups.
     */
    GRAFragmentActivity act;

    // Define itemviews
    EditTextViewItem searchInputView;
    LineViewItem line1;
    MenuSelectionViewItem currentCardView;
    MenuSelectionViewItem currentCurrencyView;
    LineViewItem line2;
    MenuSelectionViewItem currentCountryView;
    public TextViewItem cardLabel;
    public LinearLayout cardContainer;
    LineViewItem line3;
    public TextViewItem filterLabel;
    public LinearLayout filterContainer;
    DropDownViewItem sortBtnView;

    /**
     * Row views made by bindFilterView and bindCardView; each bind call appends one entry to its
     * list.
     */
    public ArrayList<MenuFilterViewItem> filtersView;
    public ArrayList<MenuFilterViewItem> cardsView;
    /**
     * Categories to show in the menu. setView binds one row per entry, in list order. init starts
     * it empty and nothing else in this class fills it, so callers set it before calling setView.
     */
    public ArrayList<Filter> filters;
    public ArrayList<Map<String, Object>> properties;
    /**
     * Copy of App.me.allCards taken when the card picker opens. Done for type 0 looks up the
     * picked index in this list.
     */
    ArrayList<Card> allCards;
    ArrayList<Map<String,Object>> allCurrencies;
    /**
     * Taken from App.me.getAllOptions when the sort picker opens. Done for type 3 uses the index
     * of the picked sort title directly in this list, so the two rely on having the same order.
     */
    ArrayList<Map<String,String>> allOptions;

    // Temp Values
    int tempValue;
    /**
     * Last confirmed picker index for each type. cardPos, currencyPos and optionPos reopen their
     * pickers at the previous choice. The country picker works out its start index from
     * currentFilter instead, so countryPos is written but not used for that.
     */
    int currencyPos;
    int cardPos;
    int optionPos;
    int countryPos;
    /**
     * Display text of the last confirmed choice for each picker. Done sets these, and nothing else
     * in this class reads them.
     */
    String currencyValue;
    String optionValue;
    String cardValue;
    String countryValue;

    LinearLayout layout_container;
    /**
     * Sort titles, rebuilt each time the sort picker opens.
     */
    ArrayList<String> sortTitles;

    /**
     * Stores the fragment and parent and resolves the activity before calling init, because init
     * needs act to build every view.
     */
    public SideMenuManager(SideMenuFragment fragment, LinearLayout parentView){
        this.fragment = fragment;
        this.parentView = parentView;
        this.act = fragment.getFragmentActivity();

        init();
    }

    /**
     * Builds the rows top to bottom: search box, card and currency selectors, country selector,
     * card label and container, category label and container, then the sort button. Each container
     * is added to layout_container right after its label so its rows appear there.
     */
    public void init(){

        filtersView = new ArrayList<MenuFilterViewItem>();
        cardsView = new ArrayList<MenuFilterViewItem>();
        filters = new ArrayList<>();
        layout_container = parentView.findViewById(R.id.layout_container);

        searchInputView = new EditTextViewItem(act, layout_container, act.getString(R.string.TXT_ALL_Search));
        searchInputView.edit_input.setBackgroundResource(R.drawable.search_box);

        line1 = new LineViewItem(act, layout_container);
        currentCardView = new MenuSelectionViewItem(act, layout_container, R.drawable.ic_card_red);
        currentCurrencyView = new MenuSelectionViewItem(act, layout_container, R.drawable.ic_currency);

        line2 = new LineViewItem(act, layout_container);
        currentCountryView = new MenuSelectionViewItem(act, layout_container, R.drawable.flag_china);

        cardLabel = new TextViewItem(act, layout_container, act.getString(R.string.TXT_ALL_Select_Card));
        cardLabel.text.setTextColor(act.getResources().getColor(R.color.text_grey));
        // Rows from bindCardView go into this container; setView empties it before binding rows
        // again.
        cardContainer = addRowContainer();
        layout_container.addView(cardContainer);

        line3 = new LineViewItem(act, layout_container);
        filterLabel = new TextViewItem(act, layout_container, act.getString(R.string.TXT_ALL_Filter));
        filterLabel.text.setTextColor(act.getResources().getColor(R.color.text_grey));
        filterContainer = addRowContainer();
        layout_container.addView(filterContainer);

        // Starts with empty text; reload fills in the first sort title while the text is still
        // empty.
        sortBtnView = new DropDownViewItem(act, layout_container, "");



        // Builds the picker from the current App.me.allCards each time it opens, so the list
        // follows later changes.
        currentCardView.getView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                allCards = App.me.allCards;

                ArrayList<String> cardNames = new ArrayList<String>();
                for(Card card : allCards){
                    cardNames.add(card.name());
                }

                // Self: show picker
                toSelect(cardNames.toArray(new String[cardNames.size()]), "", cardPos, 0);
            }
        });

        // Reads the "CurrencyCode" value of each currency map; a map without that key would throw
        // on toString.
        currentCurrencyView.getView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                allCurrencies = App.me.getAllCurrencies();

                ArrayList<String> currencyCode = new ArrayList<String>();
                for(Map<String, Object> curMap : allCurrencies){
                    currencyCode.add(curMap.get("CurrencyCode").toString());
                }

                // Self: show picker
                toSelect(currencyCode.toArray(new String[currencyCode.size()]), "", currencyPos, 1);

            }
        });

        // Unlike the card and currency pickers, the start index is looked up on each open. It
        // matches each entry's countryCode against currentFilter.selectedCountry, which must
        // therefore be set. If nothing matches, the picker opens at 0. Example: with countries CN,
        // HK, SG and SG selected, the loop stops at i = 2.
        currentCountryView.getView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                ArrayList<String> countryName = new ArrayList<String>();
                int currentIndex = 0;
                for(CountryFilter cf : App.me.countryFilters){
                    countryName.add(cf.getName());
                }
                for(int i = 0; i < App.me.countryFilters.size(); i++){
                    if(App.me.countryFilters.get(i).countryCode.toString().equals(App.me.currentFilter.selectedCountry.countryCode)){
                        currentIndex = i;
                        break;
                    }
                }
                toSelect(countryName.toArray(new String[countryName.size()]), "", currentIndex, 2);
            }
        });




        // The five titles are always added in this order. Done uses the picked index both for the
        // button text and for the allOptions entry.
        sortBtnView.getView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                allOptions = App.me.getAllOptions();
                sortTitles = new ArrayList<String>();
                sortTitles.add(act.getString(R.string.TXT_PROMO_Most_Recent));
                sortTitles.add(act.getString(R.string.TXT_PROMO_Lowest_Price));
                sortTitles.add(act.getString(R.string.TXT_PROMO_Highest_Price));
                sortTitles.add(act.getString(R.string.TXT_PROMO_Most_Viewed));
                sortTitles.add(act.getString(R.string.TXT_PROMO_Most_Redeemed));

                // Self: show picker
                toSelect(sortTitles.toArray(new String[sortTitles.size()]), "", optionPos, 3);

            }
        });

        // The outer search row fills the width. The input inside it gets a 16dp margin and 8dp
        // padding, converted to pixels through App.dpToPx.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchInputView.getView().setLayoutParams(param);

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int _margin = App.dpToPx(16);
        param2.setMargins(_margin, _margin, _margin,_margin);
        searchInputView.edit_input.setLayoutParams(param2);

        int _padding = App.dpToPx(8);
        searchInputView.edit_input.setPadding(_padding,_padding,_padding,_padding);
    }

    /**
     * Adds one category row to filterContainer with the filter's name, its count and the grey
     * (off) icon. A tap stores the filter as selectedCategory and broadcasts the change. The tap
     * does not recolor any row; the red highlight is applied only by setView.
     */
    public MenuFilterViewItem bindFilterView(final Filter filter){
        MenuFilterViewItem itemView =  new MenuFilterViewItem(act, filterContainer);

        itemView.setName(filter.name());

        itemView.setNum(filter.count());
        itemView.imgView.setImageResource(getFilterImg(filter, false));

        itemView.getView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                App.me.currentFilter.selectedCategory = filter;
                App.me.sendNotification(Notification.kNotificationFilterChanged);
            }
        });
        filtersView.add(itemView);

        return itemView;
    }

    /**
     * Adds one card row to cardContainer with a blank count and a type-based icon. A tap stores
     * the card as selectedCard and broadcasts; highlighting happens in setView.
     */
    public MenuFilterViewItem bindCardView(final Card card){
        MenuFilterViewItem itemView =  new MenuFilterViewItem(act, cardContainer);

        itemView.setName(card.name());

        itemView.setNum("");
        itemView.imgView.setImageResource(getCardImg(card));

        itemView.getView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                App.me.currentFilter.selectedCard = card;
                App.me.sendNotification(Notification.kNotificationFilterChanged);
            }
        });
        cardsView.add(itemView);

        return itemView;
    }

    /**
     * Maps the card type string to an icon using exact, case-sensitive matches. For example,
     * "GoldPlus" gives ic_card_gold and "Gold" gives ic_card_gold2. Any type not listed gets the
     * classic icon, and a null type would throw on equals.
     */
    public int getCardImg(Card card){
        String type = card.type();
        if(type.equals("Classic")){
            return R.drawable.ic_card_classic;
        }

        if(type.equals("Sliver")){
            return R.drawable.ic_card_silver;

        }

        if(type.equals("GoldPlus")){
            return R.drawable.ic_card_gold;

        }

        if(type.equals("Platinum")){
            return R.drawable.ic_card_platinum;
        }

        if(type.equals("Gold")){
            return R.drawable.ic_card_gold2;
        }

        if(type.equals("Black")){
            return R.drawable.ic_card_black;
        }else{
            return R.drawable.ic_card_classic;
        }
    }

    /**
     * Maps a country code to a flag using exact matches. Any other code, such as "JP", falls back
     * to ic_cate_all_on.
     */
    public int getFlagImg(CountryFilter countryFilter){

        String countryCode = countryFilter.countryCode;

        if(countryCode.equals("CN")){
            return R.drawable.flag_china;

        }

        if(countryCode.equals("HK")){
            return R.drawable.flag_hongkong;
        }

        if(countryCode.equals("MY")){
            return R.drawable.flag_malaysia;
        }

        if(countryCode.equals("PH")){
            return R.drawable.flag_philippines;
        }

        if(countryCode.equals("SG")){
            return R.drawable.flag_singapore;
        }

        if(countryCode.equals("US")){
            return R.drawable.flag_us;
        }else{
            return R.drawable.ic_cate_all_on;
        }

    }


    /**
     * Chooses the red icon when isOn is true and the grey one otherwise, matched on the category
     * identifier. Identifiers are compared as text, so "02" does not match "2". An unmatched
     * identifier gets ic_cate_all_on whatever isOn is.
     */
    public int getFilterImg(Filter filter, boolean isOn){
        String identifier = filter.identifier();
        int result = 0;

        if(identifier.equals("0")){
            result= isOn? R.drawable.ic_cate_all_red:R.drawable.ic_cate_all_grey;
            return result;
        }

        if(identifier.equals("2")){
            result= isOn? R.drawable.ic_cate_hotel_red:R.drawable.ic_cate_hotel_grey;
            return result;
        }

        if(identifier.equals("4")){
            result= isOn? R.drawable.ic_cate_attractions_red:R.drawable.ic_cate_attractions_grey;
            return result;
        }

        if(identifier.equals("6")){
            result= isOn? R.drawable.ic_cate_food_red:R.drawable.ic_cate_food_grey;
            return result;
        }

        if(identifier.equals("8")){
            result= isOn? R.drawable.ic_cate_event_red:R.drawable.ic_cate_event_grey;
            return result;
        }

        if(identifier.equals("10")){
            result= isOn? R.drawable.ic_cate_health_red:R.drawable.ic_cate_health_grey;
            return result;
        }

        if(identifier.equals("12")){
            result= isOn? R.drawable.ic_cate_gift_red:R.drawable.ic_cate_gift_grey;
            return result;
        }

        if(identifier.equals("14")){
            result= isOn? R.drawable.ic_cate_entertainment_red:R.drawable.ic_cate_entertainment_grey;
            return result;
        }

        if(identifier.equals("16")){
            result= isOn? R.drawable.ic_cate_electronic_red:R.drawable.ic_cate_electronic_grey;
            return result;
        }

        if(identifier.equals("18")){
            result= isOn? R.drawable.ic_cate_fashion_red:R.drawable.ic_cate_fashion_grey;
            return result;
        }

        if(identifier.equals("20")){
            result= isOn? R.drawable.ic_cate_kids_red:R.drawable.ic_cate_kids_grey;
            return result;
        }

        if(identifier.equals("22")){
            result= isOn? R.drawable.ic_cate_home_red:R.drawable.ic_cate_home_grey;
            return result;
        }

        if(identifier.equals("24")){
            result= isOn? R.drawable.ic_cate_sport_red:R.drawable.ic_cate_sport_grey;
            return result;
        }

        if(identifier.equals("26")){
            result= isOn? R.drawable.ic_cate_music_red:R.drawable.ic_cate_music_grey;
            return result;
        }

        if(identifier.equals("28")){
            result= isOn? R.drawable.ic_cate_others_red:R.drawable.ic_cate_others_grey;
            return result;
        }

        if(identifier.equals("30")){
            result= isOn? R.drawable.ic_cate_care_red:R.drawable.ic_cate_care_grey;
            return result;
        }

        if(identifier.equals("32")){
            result= isOn? R.drawable.ic_cate_essential_red:R.drawable.ic_cate_essential_grey;
            return result;
        }
        if(identifier.equals("34")){
            result= isOn? R.drawable.ic_cate_giveaways_red:R.drawable.ic_cate_giveaways_grey;
            return result;
        }
        if(identifier.equals("36")){
            result= isOn? R.drawable.ic_cate_crown_red:R.drawable.ic_cate_crown_grey;
            return result;
        }

        if(identifier.equals("999")){
            result= isOn? R.drawable.ic_cate_gaming_red:R.drawable.ic_cate_gaming_grey;
            return result;
        }

        if(identifier.equals("37")){
            result= isOn? R.drawable.ic_cate_frozen_red:R.drawable.ic_cate_frozen_grey;
            return result;
        }else{
            return R.drawable.ic_cate_all_on;
        }

    }

    /**
     * Rebuilds the menu from App.me.currentFilter. It is safe to call more than once because
     * both row containers are emptied before rows are bound again.
     */
    public void setView(){

        Common.d("SideMenuManager_setView");

        // Setting the listener again on each call replaces the earlier one, so only one is active.
        // On key-down of Enter, the box text is copied into currentFilter.searchText and the
        // change is broadcast. Returning true consumes Enter; other keys return false and are
        // handled normally.
        searchInputView.edit_input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            App.me.currentFilter.searchText = searchInputView.edit_input.getText().toString();
                            App.me.sendNotification(Notification.kNotificationFilterChanged);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Every optional row is hidden first; the branches below then show only the rows that
        // apply.
        line1.getView().setVisibility(View.GONE);
        line2.getView().setVisibility(View.GONE);
        currentCardView.getView().setVisibility(View.GONE);
        currentCurrencyView.getView().setVisibility(View.GONE);
        filterLabel.getView().setVisibility(View.GONE);
        cardLabel.getView().setVisibility(View.GONE);
        cardContainer.removeAllViews();

        // Puts the filter's search text back into the box so the two agree after a rebuild.
        searchInputView.setText(App.me.currentFilter.searchText);

        // Cards
        if( App.me.isLogined() && App.me.allCards != null && App.me.allCards.size() > 0 ){

            line1.getView().setVisibility(View.VISIBLE);

            cardLabel.getView().setVisibility(View.VISIBLE);

            for(Card card : App.me.allCards){
                MenuFilterViewItem itemView = bindCardView(card);

                // Rows are colored only when a category is selected. The card whose identifier
                // equals selectedCard's turns red, and the others turn black.
                if (App.me.currentFilter.selectedCategory != null){


                    if (App.me.currentFilter.selectedCard.identifier().equals(card.identifier())){
                        itemView.txt_name.setTextColor(act.getResources().getColor(R.color.main_red));

                    }else{
                        itemView.txt_name.setTextColor(act.getResources().getColor(R.color.black));

                    }
                }
            }
        }else {

            cardLabel.getView().setVisibility(View.GONE);
            line1.getView().setVisibility(View.VISIBLE);
            currentCurrencyView.getView().setVisibility(View.VISIBLE);
            line2.getView().setVisibility(View.VISIBLE);
        }

        // The category section is shown in every case.
        line3.getView().setVisibility(View.VISIBLE);
        filterLabel.getView().setVisibility(View.VISIBLE);
        filterContainer.removeAllViews();

        for(Filter filter : filters){
            MenuFilterViewItem menuFilterViewItem = bindFilterView(filter);
            // With no selected category, every row keeps the default text color and the grey icon
            // from bindFilterView. The matching row gets red text and the red icon.
            if (App.me.currentFilter.selectedCategory != null){

                if (App.me.currentFilter.selectedCategory.identifier().equals(filter.identifier())){
                    menuFilterViewItem.txt_name.setTextColor(act.getResources().getColor(R.color.main_red));
                    menuFilterViewItem.imgView.setImageResource(getFilterImg(filter, true));

                }else{
                    menuFilterViewItem.txt_name.setTextColor(act.getResources().getColor(R.color.black));

                }
            }
        }

        // The country row is updated only when a country is selected.
        if (App.me.currentFilter.selectedCountry != null) {
            currentCountryView.setText(App.me.currentFilter.selectedCountry.getName());
            currentCountryView.setImgView(getFlagImg(App.me.currentFilter.selectedCountry));
        }
    }

    /**
     * Updates the selection rows from currentFilter. It expects selectedCountry to be set, plus
     * selectedCard when cards are shown; without a selectedCurrency the currency row is empty.
     */
    public void reload(){

        // Uses the same condition as setView, so the row that gets text here is the same row
        // setView shows.
        if( App.me.isLogined() && App.me.allCards != null && App.me.allCards.size() > 0 ){

            currentCardView.setText(App.me.currentFilter.selectedCard.name());
            currentCardView.setSubTitle(act.getString(R.string.TXT_ALL_Select_Card));

        }else{
            currentCurrencyView.setText(App.me.currentFilter.selectedCurrency != null ? App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString() : "");

        }

        currentCountryView.setText(App.me.currentFilter.selectedCountry.getName());
        currentCountryView.setImgView(getFlagImg(App.me.currentFilter.selectedCountry));

        // Sets the default title only while the button is empty, so a title picked in the sort
        // dialog survives later reloads.
        if (sortBtnView.btn.getText().toString().equals("")){
            sortBtnView.setText(act.getString(R.string.TXT_PROMO_Most_Recent));



        }


    }

    /**
     * Opens a dialog with a NumberPicker over displayList, starting at currentPos. The type
     * argument picks what Done updates: 0 card, 1 currency, 2 country, 3 sort. A null or empty
     * list returns without showing anything. The title argument fills a centered text row above
     * the picker; every caller here passes an empty string.
     */
    public void toSelect(final String[] displayList, String title, int currentPos, final int type){

        if(displayList == null || displayList.length == 0){
            return;
        }

        // Starts at the opening index, so pressing Done without scrolling keeps the current
        // choice.
        tempValue = currentPos;

        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.part_diolog_picker);

        LinearLayout layout = dialog.findViewById(R.id.root);
        TextViewItem titleView = new TextViewItem(act, layout, title);
        titleView.text.setTextSize(16);
        titleView.text.setGravity(Gravity.CENTER);
        final NumberPicker picker = new NumberPicker(act);

        layout.addView(picker);

        ButtonViewItem doneViewItem = new ButtonViewItem(act, layout, act.getString(R.string.TXT_ALL_Done));
        ButtonViewItem cancelViewItem = new ButtonViewItem(act, layout, act.getString(R.string.TXT_ALL_Cancel));
        cancelViewItem.setStyle(ButtonViewItem.GREY);

        // Blocking descendant focus stops the picker's inner edit field from taking focus.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        // Setting the range to 0 through length - 1 together with the displayed values makes each
        // picker value equal to a list index. For example, the five sort titles give values 0 to
        // 4.
        picker.setMaxValue(displayList.length - 1);
        picker.setDisplayedValues(displayList);
        picker.setValue(currentPos);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // update value
                tempValue = newVal;
            }
        });

        doneViewItem.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each case records the index and text, updates its row, writes the filter and
                // broadcasts. The picked index is used directly in the source list, which works
                // because each display list was built from that source in the same order.
                switch (type){
                    case 0:
                        cardPos = tempValue;
                        cardValue = displayList[tempValue];
                        currentCardView.setText(displayList[tempValue]);
                        // allCards is the list the card names were built from when this dialog
                        // opened, so cardPos points at the card whose name was shown.
                        App.me.currentFilter.selectedCard = allCards.get(cardPos);
                        App.me.sendNotification(Notification.kNotificationFilterChanged);
                        break;
                    case 1:
                        currencyPos = tempValue;
                        currencyValue  = displayList[tempValue];
                        currentCurrencyView.setText(displayList[tempValue]);
                        // The currency is saved through its code text, not through the currency
                        // map.
                        App.me.currentFilter.saveCurrencyFilter(currencyValue);
                        App.me.sendNotification(Notification.kNotificationFilterChanged);
                        break;
                    case 2:
                        countryPos = tempValue;
                        countryValue = displayList[tempValue];
                        currentCountryView.setText(displayList[tempValue]);
                        // Country names were built from App.me.countryFilters in order, so the
                        // same index gives the matching CountryFilter.
                        currentCountryView.setImgView(getFlagImg(App.me.countryFilters.get(countryPos)));

                        App.me.currentFilter.saveCountryFilter(App.me.countryFilters.get(countryPos));
                        App.me.sendNotification(Notification.kNotificationFilterChanged);
                        break;
                    case 3:
                        optionPos = tempValue;
                        optionValue = displayList[tempValue];
                        sortBtnView.setText(displayList[tempValue]);
                        App.me.currentFilter.selectedOptions = allOptions.get(optionPos) ;
                        App.me.sendNotification(Notification.kNotificationFilterChanged);
                        break;
                    default:
                        break;
                }

                // The dialog closes after every type, including unknown ones, which change
                // nothing.
                dialog.dismiss();
            }
        });

        // Closes without changing any position or the filter. tempValue keeps the scrolled value,
        // but the next toSelect call resets it.
        cancelViewItem.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public View getView(){
        return self;
    }

    /**
     * Makes a vertical container that fills the width and wraps its height. It is not attached to
     * any parent, so callers add it themselves, as init does.
     */
    public LinearLayout addRowContainer(){
        LinearLayout layout = new LinearLayout(act);

        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);

        return layout;
    }
}
