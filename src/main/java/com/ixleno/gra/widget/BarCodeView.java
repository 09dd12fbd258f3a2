/*
 * Inflates a barcode block into a parent and, when given content, renders it as a CODE_128 bitmap
 * with the same content as bold text beneath. show, hide and setVisibility switch the whole block
 * between VISIBLE and GONE.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.util.UtilBarcode;

public class BarCodeView {
    public View self;
    ImageView img_barcode;
    TextView codeValueView;
    public BarCodeView(Context ctx, LinearLayout parent, String content) {
        // The chained constructor inflates and attaches first, so img_barcode and codeValueView
        // exist before encoding.
        this(ctx, parent);
        if(content != null) {
            try {
                // The bitmap is the screen width less 132 dp wide and 200 dp tall. If encoding
                // fails the exception is printed and both the image and the text keep their layout
                // defaults; null content skips encoding the same way.
                Bitmap bitmap = UtilBarcode.encodeAsBitmap(content, BarcodeFormat.CODE_128, App.screenWidth()-App.dpToPx(132), App.dpToPx(200));
                img_barcode.setImageBitmap(bitmap);
                codeValueView.setText(content);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }


    public BarCodeView(Context ctx, LinearLayout parent) {

        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_barcode, null);
        img_barcode = view.findViewById(R.id.img_barcode);
        codeValueView = view.findViewById(R.id.codeValueView);
        codeValueView.setTypeface(Typeface.DEFAULT_BOLD);
        parent.addView(view);
        this.self = view;
    }

    public void show() {
        self.setVisibility(View.VISIBLE);
    }
    public void hide() {

        // GONE rather than INVISIBLE, so the hidden block takes no space in the parent.
        self.setVisibility(View.GONE);
    }

    public void setVisibility(boolean visibility) {
        if(visibility)
            show();
        else
            hide();
    }

    public View getView() {
        return self;
    }

}
