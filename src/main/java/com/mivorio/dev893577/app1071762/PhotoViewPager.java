/*
 * Extends ViewPager only to carry quickReturnView, a view the galleries attach to the current
 * page; both constructors pass straight to ViewPager, the second one letting the class be inflated
 * from a layout.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The galleries' pager of photos, laid out in photo_main. */
public class PhotoViewPager extends ViewPager {
    /** A view tied to the page in view; the galleries clear it when another page is selected. */
    View quickReturnView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
