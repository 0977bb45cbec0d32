/*
 * A floating action button that shows an Iconify icon drawable in place of text. It can be built
 * from layout XML, which supplies the icon key, size and color. It can also be built in code
 * through the static singleIcon factories. Both paths end in the private initWith that takes an
 * Icon, which sets the drawable and 12 dp padding on every side.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Px;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;

/** A class for producing floating action widgets with icon instead of text. */
public class IconFloatingActionButton extends FloatingActionButton {

  /** The default size of the icon. */
  public static final int DEFAULT_ICON_SIZE_PX = ViewUtils.dpToPx(20.0);

  /** The default color of the icon. */
  public static final int DEFAULT_ICON_COLOR = Color.BLACK;

  /**
   * Sets no icon; singleIcon calls this constructor and then applies the icon itself.
   */
  public IconFloatingActionButton(Context context) {
    super(context);
  }

  public IconFloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWith(attrs);
  }

  public IconFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initWith(attrs);
  }

  /**
   * Reads the icon key, size and color from the XML attributes. A missing size falls back to 20 dp
   * in pixels, and a missing color falls back to black. The finally block recycles the TypedArray
   * even if the icon lookup throws.
   */
  private void initWith(AttributeSet attrs) {
    TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IconFloatingActionButton, 0, 0);
    try {
      int sizePx = a.getDimensionPixelSize(R.styleable.IconFloatingActionButton_iconSize, DEFAULT_ICON_SIZE_PX);
      int color = a.getColor(R.styleable.IconFloatingActionButton_iconColor, DEFAULT_ICON_COLOR);
      initWith(Iconify.findIconForKey(a.getString(R.styleable.IconFloatingActionButton_iconText)), sizePx, color);
    } finally {
      a.recycle();
    }
  }

  private void initWith(Icon icon, @Px int iconSizePx, @ColorInt int iconColor) {
    // Converts 12 dp to pixels, wider than the plain icon button's 8 dp, so the padding is the
    // same physical size on every screen density.
    int padding = ViewUtils.dpToPx(12.0);
    // There is no edit-mode branch here, so the Iconify drawable is built in layout previews too.
    IconDrawable iconDrawable = new IconDrawable(getContext(), icon).sizePx(iconSizePx).color(iconColor);
    setImageDrawable(iconDrawable);
    setPadding(padding, padding, padding, padding);
  }

  public static View singleIcon(Context context, Icon icon) {
    return singleIcon(context, icon, DEFAULT_ICON_SIZE_PX, DEFAULT_ICON_COLOR);
  }

  /**
   * Builds the button in code with an explicit pixel size and color; the two-argument overload
   * passes the defaults of 20 dp and black.
   */
  public static View singleIcon(Context context, Icon icon, @Px int iconSizePx, @ColorInt int iconColor) {
    IconFloatingActionButton newButton = new IconFloatingActionButton(context);
    newButton.initWith(icon, iconSizePx, iconColor);
    return newButton;
  }
}
