/*
 * Builds a promotion banner block: the constructor inflates it into a parent, and setData fills
 * the text fields and feeds the promotion's image paths, minus the first, to a ViewPager. The
 * pager's adapter reads the shared images list each time it needs a page, and prev/next arrows
 * step through the pages while setButtonView hides whichever arrow would move past an end. curPos
 * is refreshed from the pager before every use, so it only mirrors the current page. The adapter
 * and both arrow listeners are attached in setData, so nothing pages until it is called.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.util.AppImageLoader;

import java.util.ArrayList;

public class BannerViewItem {
    public View self;
    public ViewPager viewPager;
    /**
     * Created along with the instance, but it reads images only when the pager calls it, so it
     * always sees the list last assigned in setView.
     */
    final PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(App.me);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            container.addView(imageView);
            // Backslashes are stripped before loading, so a path stored as a\/b.png becomes
            // a/b.png.
            String urlStr = images.get(position).replace("\\", "");
            Common.d("banner_url"+urlStr);
            // A loader exception is printed and the page stays an empty ImageView instead of
            // breaking the pager.
            try {
                AppImageLoader.loadImg(urlStr, imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                }
            });

            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough.
            return view == object;
        }
    };

    /**
     * Starts empty, so getCount is 0 until setView replaces it.
     */
    ArrayList<String> images = new ArrayList<>();


    public TextView txt_title;
    public TextView txt_type;
    public TextView txt_value;
    public TextView txt_expired;

    public ImageView btn_next;
    public ImageView btn_prev;
    RelativeLayout layout_viewpager;

    Promotion target;
    int curPos = 0;

    public BannerViewItem(Context ctx, LinearLayout parent) {
        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_banner, null);
        viewPager = view.findViewById(R.id.bannerContainer);

        btn_next = view.findViewById(R.id.btn_next);
        btn_prev = view.findViewById(R.id.btn_prev);
        txt_title = view.findViewById(R.id.txt_title);
        txt_value = view.findViewById(R.id.txt_value);

        txt_type = view.findViewById(R.id.txt_type);
        txt_expired = view.findViewById(R.id.txt_expired);
        layout_viewpager = view.findViewById(R.id.layout_viewpager);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The pager area is a third of the screen width tall; a 1080 px wide screen gives (int)
        // 356.4 = 356 px.
        lp.height = (int)(App.screenWidth() * 0.33);
        layout_viewpager.setLayoutParams(lp);


        // The view is attached here, so callers must not add it to a parent again.
        parent.addView(view);

        this.self = view;
    }

    public void setData(Promotion p) {
        this.target = p;
        setView();
    }


    private void setView() {
        // The list is the promotion's own object, so removing the first path also removes it from
        // target.AllImagePaths; an empty list throws IndexOutOfBoundsException here.
        images = target.AllImagePaths;
        images.remove(0);
        txt_title.setText(target.PromoName);
        txt_type.setText(target.type());
        if(target.Banner != null)
            txt_expired.setText(target.Banner);
        // The expiry line is shown only when Banner is non-null.
        txt_expired.setVisibility((target.Banner == null) ? View.GONE : View.VISIBLE);

        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        // Runs before the adapter is set, so the arrows start out matching page 0.
        setButtonView();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Called on every scroll frame, so the arrows update while the user swipes, not
                // only after the page settles.
                setButtonView();
            }

            @Override
            public void onPageSelected(int arg0) {

            }
        });




        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setViewPagerCurrentItem(true);
            }
        });
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setViewPagerCurrentItem(false);
            }
        });
    }

    private void setButtonView() {
        curPos = viewPager.getCurrentItem();

        // With zero or one image there is nowhere to step, so both arrows are hidden.
        if (images.size() <= 1) {
            btn_prev.setVisibility(View.GONE);
            btn_next.setVisibility(View.GONE);
        } else {
            if (curPos == 0) {
                btn_prev.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);
            } else if (curPos == images.size() - 1) {
                btn_prev.setVisibility(View.VISIBLE);
                btn_next.setVisibility(View.GONE);
            } else {
                btn_prev.setVisibility(View.VISIBLE);
                btn_next.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setViewPagerCurrentItem(boolean isNext) {
        curPos = viewPager.getCurrentItem();
        if (isNext) {
            // Clamped at both ends: with 3 images on page 2, next stays on 2, and prev on page 0
            // stays on 0.
            if (curPos != (images.size() - 1)) {
                curPos++;
            }
        } else {
            if (curPos != 0) {
                curPos--;
            }
        }
        viewPager.setCurrentItem(curPos, true);
    }

    public View getView() {
        return self;
    }

}
