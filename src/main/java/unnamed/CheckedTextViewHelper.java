/*
 * Keeps a tint list and tint mode for a CheckedTextView's check mark and reapplies them to
 * whatever check mark drawable the view currently holds. loadAttributes reads the check mark
 * drawable and tint attributes from XML when the view is built; setTintList and setTintMode store
 * a value and apply it at once, and refreshCheckMark lets the view ask for the tint again. Tinting
 * works on a wrapped, mutated drawable that is then set back on the view.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A helper class to handle tinting of check mark drawables used by
 * CheckedTextView and its subclasses
 */
public class CheckedTextViewHelper {
  public final CheckedTextView view;
  public ColorStateList tintList = null;
  public PorterDuff.Mode tintMode = null;
  /**
   * These flags record whether a tint or mode was ever set, so a stored null can be told apart
   * from no setting at all.
   */
  public boolean hasTint = false;
  public boolean hasTintMode = false;
  public boolean skipRefresh;

  public CheckedTextViewHelper(CheckedTextView view) {
    this.view = view;
  }

  public void applyCheckMarkTint() {
    Drawable checkMarkDrawable = CheckedTextViewTint.getCheckMarkDrawable(view);
    // Does nothing without a drawable or while neither value has been set, so an untinted check
    // mark keeps its own colours.
    if (checkMarkDrawable != null && (hasTint || hasTintMode)) {
      // Mutating gives the drawable its own state, so the tint does not reach other drawables
      // built from the same resource.
      checkMarkDrawable = DrawableTintHelper.wrap(checkMarkDrawable).mutate();
      if (hasTint) {
        DrawableTintHelper.setTintList(checkMarkDrawable, tintList);
      }
      if (hasTintMode) {
        DrawableTintHelper.setTintMode(checkMarkDrawable, tintMode);
      }
      // The drawable (or one of its children) may not have been
      // stateful before applying the tint, so let's try again.
      if (checkMarkDrawable.isStateful()) {
        checkMarkDrawable.setState(view.getDrawableState());
      }
      view.setCheckMarkDrawable(checkMarkDrawable);
    }
  }

  public ColorStateList getTintList() {
    return tintList;
  }

  public PorterDuff.Mode getTintMode() {
    return tintMode;
  }

  public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
    Context context = view.getContext();
    int[] attributes = Styleable.CheckedTextView;

    StyledAttributes a = StyledAttributes.obtain(context, attrs, attributes, defStyleAttr, 0);
    ViewCompatHelper.saveAttributeDataForStyleable(view, view.getContext(),
        attributes, attrs, a.getTypedArrayData(), defStyleAttr, 0);

    try {
      boolean checkMarkSet = false;
      // The compat attribute wins over the platform one; if its resource is missing, the
      // NotFoundException is swallowed and checkMarkSet stays false, so the platform attribute
      // below is tried instead.
      if (a.hasValue(Styleable.CheckedTextView_checkMarkCompat)) {
        int id = a.getResourceId(Styleable.CheckedTextView_checkMarkCompat, 0);
        if (id != 0) {
          try {
            Drawable d = DrawableResources.getDrawable(view.getContext(), id);
            view.setCheckMarkDrawable(d);
            checkMarkSet = true;
          } catch (Resources.NotFoundException ignored) {
            // The drawable referenced was not found, try falling back.
          }
        }
      }

      // Fall back to the platform check mark attribute
      if (!checkMarkSet && a.hasValue(Styleable.CheckedTextView_android_checkMark)) {
        int id = a.getResourceId(Styleable.CheckedTextView_android_checkMark, 0);
        if (id != 0) {
          Drawable d = DrawableResources.getDrawable(view.getContext(), id);
          view.setCheckMarkDrawable(d);
        }
      }

      if (a.hasValue(Styleable.CheckedTextView_checkMarkTint)) {
        ColorStateList stateList = a.getColorStateList(Styleable.CheckedTextView_checkMarkTint);
        CheckedTextViewTint.setCheckMarkTintList(view, stateList);
      }
      if (a.hasValue(Styleable.CheckedTextView_checkMarkTintMode)) {
        PorterDuff.Mode tintMode = PorterDuffModes.parseTintMode(
            a.getInt(Styleable.CheckedTextView_checkMarkTintMode, -1), null);
        CheckedTextViewTint.setCheckMarkTintMode(view, tintMode);
      }
    } finally {
      // Recycling in finally releases the attributes even when loading a drawable throws.
      a.recycle();
    }
  }

  /**
   * The flag makes back-to-back calls alternate: the first sets it and applies the tint, the next
   * only clears it. If applying the tint calls back into this method, that nested call returns at
   * once instead of recursing without end.
   */
  public void refreshCheckMark() {
    if (skipRefresh) {
      skipRefresh = false;
      return;
    }
    skipRefresh = true;
    applyCheckMarkTint();
  }

  public void setTintList(ColorStateList tintList) {
    this.tintList = tintList;
    hasTint = true;
    applyCheckMarkTint();
  }

  public void setTintMode(PorterDuff.Mode tintMode) {
    this.tintMode = tintMode;
    hasTintMode = true;
    applyCheckMarkTint();
  }
}
