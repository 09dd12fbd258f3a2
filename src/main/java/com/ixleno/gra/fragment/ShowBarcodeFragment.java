/*
 * Shows the "title" extra as a heading above a CODE_128 barcode of the "value" extra. The barcode
 * is as wide as the screen less 132dp and 200dp tall.
 */
package com.ixleno.gra.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.util.UtilBarcode;

public class ShowBarcodeFragment extends GRAFragment {
    ImageView img_barcode;
    TextView txt_title;
    String title,value;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_barcode,container,false);
        super.onCreateView(inflater, container, savedInstanceState);
        txt_title = rootView.findViewById(R.id.txt_title);
        img_barcode = rootView.findViewById(R.id.img_barcode);
        title = this.getFragmentActivity().getIntent().getStringExtra("title");
        value = this.getFragmentActivity().getIntent().getStringExtra("value");
        txt_title.setText(title);

        try {

            // Width is screen pixels minus dpToPx(132). For example, if that gives 396 on a
            // 1080-pixel screen, the barcode is 684 pixels wide.
            Bitmap bitmap = UtilBarcode.encodeAsBitmap(value, BarcodeFormat.CODE_128, App.screenWidth()-App.dpToPx(132),App.dpToPx(200));
            img_barcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the image stays empty while the title is still shown.
            e.printStackTrace();
        }

        return rootView;
    }
}
