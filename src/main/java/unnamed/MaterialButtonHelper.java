/*
 * Builds and updates a MaterialButton's background from styled attributes: a stroke layer under a
 * tinted shape layer, wrapped with a ripple and inset by the four inset fields. loadFromAttributes
 * must run first. It reads every field and then either builds the internal background or hands
 * tinting to the button's support background tint. The support-tint path sets
 * isBackgroundTintApplied, after which inset and shape changes no longer rebuild. Setters store a
 * value, then either patch the live layers found through getLayer and getShapeLayer or rebuild
 * them through createBackgroundDrawable. layerDrawable is the shared state behind all of this, and
 * its layout differs between API 21 and later and older releases.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import com.google.android.material.button.MaterialButton;

public class MaterialButtonHelper {

    public final MaterialButton button;
    /**
     * Current shape; replaced through setShapeAppearance and read each time
     * createBackgroundDrawable builds new layers.
     */
    public ShapeModel shapeAppearance;

    /**
     * Insets in pixels. Left and right change only in loadFromAttributes; top and bottom also
     * change through updateTopBottomInsets.
     */
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    public int cornerRadius;
    public int strokeWidth;
    public ColorStateList strokeColor;
    public ColorStateList backgroundTint;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList rippleColor;
    /**
     * Mask drawable from the last createBackgroundDrawable call. On API 21 and later its bounds
     * come from updateDrawableBounds, because only the ripple's content is inset.
     */
    public Drawable rippleDrawable;
    public boolean checkable;
    public int elevation;

    /**
     * Root of the current background: a RippleDrawable on API 21 and later, otherwise the
     * three-layer stack of stroke, background and ripple. It is null until a background is built.
     */
    public LayerDrawable layerDrawable;

    /**
     * When true, the stroke layer under the background is filled with the theme's surface color
     * instead of transparent.
     */
    public boolean useSurfaceColor = false;
    /**
     * Set by applySupportBackgroundTint and never cleared here; while true, inset and shape
     * changes do not rebuild the internal background.
     */
    public boolean isBackgroundTintApplied = false;
    /**
     * Lets setCornerRadius apply its first value even when that value equals cornerRadius's
     * default of 0.
     */
    public boolean isCornerRadiusSet = false;

    public static final boolean isAtLeastLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * True only on API 21 and 22, where updateShapeAppearance rebuilds the background instead of
     * patching its layers.
     */
    public static final boolean isLollipopOnly =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;

    public MaterialButtonHelper(MaterialButton button, ShapeModel shapeAppearance) {
        this.button = button;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * Comparison is by reference, so passing the same object does nothing, while an equal but
     * distinct list still triggers an update.
     */
    public void setStrokeColor(ColorStateList strokeColor) {
        if (this.strokeColor != strokeColor) {
            this.strokeColor = strokeColor;
            updateStrokeAndTint();
        }
    }

    public void setStrokeWidth(int strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            updateStrokeAndTint();
        }
    }

    /**
     * Applies the list to the live background layer; if no background exists yet, the value is
     * used by the next createBackgroundDrawable call.
     */
    public void setBackgroundTintList(ColorStateList backgroundTint) {
        if (this.backgroundTint != backgroundTint) {
            this.backgroundTint = backgroundTint;
            if (getBackgroundDrawable() != null) {
                DrawableTint.setTintList(getBackgroundDrawable(), this.backgroundTint);
            }
        }
    }

    public void setBackgroundTintMode(PorterDuff.Mode backgroundTintMode) {
        if (this.backgroundTintMode != backgroundTintMode) {
            this.backgroundTintMode = backgroundTintMode;
            // A null mode is stored but not pushed to the drawable, which keeps its previous mode.
            if (getBackgroundDrawable() != null && this.backgroundTintMode != null) {
                DrawableTint.setTintMode(getBackgroundDrawable(), this.backgroundTintMode);
            }
        }
    }

    /**
     * Insets are baked into the InsetDrawable when it is created, so a change needs a rebuild.
     * Padding is then shifted by the change so content keeps its distance from the visible edge.
     */
    public final void updateTopBottomInsets(int newTop, int newBottom) {
        int buttonStartPadding = ViewSupport.getPaddingStart(button);
        int buttonPaddingTop = button.getPaddingTop();
        int buttonEndPadding = ViewSupport.getPaddingEnd(button);
        int buttonPaddingBottom = button.getPaddingBottom();

        int oldTop = insetTop;
        int oldBottom = insetBottom;
        insetBottom = newBottom;
        insetTop = newTop;

        if (!isBackgroundTintApplied) {
            updateInternalBackground();
        }

        // Only the difference is applied: with top padding 10, old insetTop 6 and newTop 4, the
        // new top padding is 10 + 4 - 6 = 8.
        ViewSupport.setPaddingRelative(
            button,
            buttonStartPadding,
            buttonPaddingTop + newTop - oldTop,
            buttonEndPadding,
            buttonPaddingBottom + newBottom - oldBottom);
    }

    /**
     * Replaces the button's background with freshly built layers and then reapplies the elevation
     * to the new background layer.
     */
    public final void updateInternalBackground() {
        button.setInternalBackground(createBackgroundDrawable());
        ShapeBackgroundDrawable buttonBackground = getBackgroundDrawable();

        if (buttonBackground != null) {
            buttonBackground.setElevation(elevation);
        }
    }

    /**
     * On API 21 and 22 the rebuild reads the shapeAppearance field, not the parameter, so the
     * field must already hold the new model, as setShapeAppearance ensures. Padding is saved and
     * restored around that rebuild. Otherwise each existing layer gets the new model in place.
     */
    public final void updateShapeAppearance(ShapeModel shapeAppearance) {
        if (isLollipopOnly && !isBackgroundTintApplied) {
            int buttonStartPadding = ViewSupport.getPaddingStart(button);
            int buttonPaddingTop = button.getPaddingTop();
            int buttonEndPadding = ViewSupport.getPaddingEnd(button);
            int buttonPaddingBottom = button.getPaddingBottom();
            updateInternalBackground();
            ViewSupport.setPaddingRelative(button, buttonStartPadding, buttonPaddingTop, buttonEndPadding, buttonPaddingBottom);
        } else {
            if (getBackgroundDrawable() != null) {
                getBackgroundDrawable().setShapeAppearanceModel(shapeAppearance);
            }

            if (getStrokeDrawable() != null) {
                getStrokeDrawable().setShapeAppearanceModel(shapeAppearance);
            }

            if (getShapeLayer() != null) {
                getShapeLayer().setShapeAppearanceModel(shapeAppearance);
            }
        }
    }

    /**
     * Sizes the ripple mask to the view minus the insets: for a 200 by 48 view with top and bottom
     * insets of 6 and no side insets, the bounds are (0, 6, 200, 42).
     */
    public void updateDrawableBounds(int height, int width) {
        if (rippleDrawable != null) {
            rippleDrawable.setBounds(
                insetLeft, insetTop, width - insetRight, height - insetBottom);
        }
    }

    /**
     * Width and color go on the background layer. The layer beneath gets a solid stroke of the
     * same width in surface color or transparent, and is touched only when the background layer
     * exists.
     */
    public final void updateStrokeAndTint() {
        ShapeBackgroundDrawable backgroundDrawable = getBackgroundDrawable();
        ShapeBackgroundDrawable strokeDrawable = getStrokeDrawable();

        if (backgroundDrawable != null) {
            backgroundDrawable
                .setStroke(strokeWidth, strokeColor);

            if (strokeDrawable != null) {
                strokeDrawable.setSolidStroke(strokeWidth,
                    (useSurfaceColor ? ThemeColors.resolveColor(button, AttrResources.colorSurface) : Color.TRANSPARENT));
            }
        }
    }

    /**
     * Wraps a drawable so it draws inset by the four current inset values.
     */
    public final InsetDrawable insetDrawable(Drawable drawable) {
        return new InsetDrawable(drawable, insetLeft, insetTop, insetRight, insetBottom);
    }

    /**
     * Builds new layers from the current fields and replaces rippleDrawable and layerDrawable, so
     * getLayer and getShapeLayer then return the new layers. The stroke layer sits first in the
     * stack and is drawn below the background.
     */
    public final Drawable createBackgroundDrawable() {
        ShapeBackgroundDrawable newBackground = new ShapeBackgroundDrawable(shapeAppearance);
        newBackground.initElevationOverlay(button.getContext());
        DrawableTint.setTintList(newBackground, backgroundTint);

        if (backgroundTintMode != null) {
            DrawableTint.setTintMode(newBackground, backgroundTintMode);
        }

        newBackground.setStroke(strokeWidth, strokeColor);

        ShapeBackgroundDrawable strokeDrawable = new ShapeBackgroundDrawable(shapeAppearance);
        // The stroke layer's body is transparent so only its stroke shows.
        strokeDrawable.setTint(Color.TRANSPARENT);
        strokeDrawable
            .setSolidStroke(strokeWidth, (useSurfaceColor ? ThemeColors.resolveColor(button, AttrResources.colorSurface) : Color.TRANSPARENT));

        if (isAtLeastLollipop) {
            rippleDrawable = new ShapeBackgroundDrawable(shapeAppearance);
            // -1 as an ARGB int has every channel at 0xFF, giving the mask an opaque fill.
            DrawableTint.setTint(rippleDrawable, -1);

            // Only the content is inset; the mask stays outside the InsetDrawable and is sized by
            // updateDrawableBounds.
            layerDrawable = new RippleDrawable(
                RippleColors.toRippleColor(rippleColor),
                insetDrawable(
                    new LayerDrawable(new Drawable[]{strokeDrawable, newBackground})),
                rippleDrawable);
            return layerDrawable;
        } else {
            // Below API 21 the ripple is a tinted shape layer on top of the stack, and the whole
            // stack is inset.
            rippleDrawable = new RippleCompatDrawable(shapeAppearance);
            DrawableTint.setTintList(rippleDrawable, RippleColors.toRippleColor(rippleColor));

            layerDrawable = new LayerDrawable(new Drawable[]{strokeDrawable, newBackground, rippleDrawable});
            return insetDrawable(layerDrawable);
        }
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getInsetBottom() {
        return insetBottom;
    }

    public int getInsetTop() {
        return insetTop;
    }

    /**
     * On API 21 and later the RippleDrawable holds content then mask, so index 1 is the mask;
     * below that, index 2 is the ripple layer of the stack. Returns null with fewer than two
     * layers.
     */
    public ShapeModelHolder getShapeLayer() {
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            if (layerDrawable.getNumberOfLayers() > 2) {
                return (ShapeModelHolder) layerDrawable.getDrawable(2);
            }
            return (ShapeModelHolder) layerDrawable.getDrawable(1);
        }
        return null;
    }

    public ShapeBackgroundDrawable getBackgroundDrawable() {
        return getLayer(false);
    }

    /**
     * Returns the stroke layer (index 0) or background layer (index 1) of the inner stack. On API
     * 21 and later it reaches them through the ripple's first layer and its InsetDrawable. The
     * casts rely on layerDrawable having been built by createBackgroundDrawable.
     */
    public final ShapeBackgroundDrawable getLayer(boolean isStrokeLayer) {
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
            if (isAtLeastLollipop) {
                return (ShapeBackgroundDrawable)
                    ((LayerDrawable) ((InsetDrawable) layerDrawable.getDrawable(0)).getDrawable())
                        .getDrawable(isStrokeLayer ? 0 : 1);
            }
            return (ShapeBackgroundDrawable) layerDrawable.getDrawable(isStrokeLayer ? 0 : 1);
        }
        return null;
    }

    public ColorStateList getRippleColor() {
        return rippleColor;
    }

    public ShapeModel getShapeAppearance() {
        return shapeAppearance;
    }

    public ColorStateList getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public ColorStateList getBackgroundTintList() {
        return backgroundTint;
    }

    public PorterDuff.Mode getBackgroundTintMode() {
        return backgroundTintMode;
    }

    public final ShapeBackgroundDrawable getStrokeDrawable() {
        return getLayer(true);
    }

    public boolean isBackgroundTintApplied() {
        return isBackgroundTintApplied;
    }

    public boolean isCheckable() {
        return checkable;
    }

    /**
     * Every field is read before the background is built, because createBackgroundDrawable reads
     * them all.
     */
    public void loadFromAttributes(TypedArray attributes) {
        insetLeft = attributes.getDimensionPixelOffset(StyleableResources.MaterialButton_android_insetLeft, 0);
        insetRight = attributes.getDimensionPixelOffset(StyleableResources.MaterialButton_android_insetRight, 0);
        insetTop = attributes.getDimensionPixelOffset(StyleableResources.MaterialButton_android_insetTop, 0);
        insetBottom = attributes.getDimensionPixelOffset(StyleableResources.MaterialButton_android_insetBottom, 0);

        if (attributes.hasValue(StyleableResources.MaterialButton_cornerRadius)) {
            cornerRadius = attributes.getDimensionPixelSize(StyleableResources.MaterialButton_cornerRadius, -1);
            // A radius from the attribute replaces the corners of the shape model and marks the
            // radius as set, so an equal value passed to setCornerRadius later is skipped.
            setShapeAppearance(shapeAppearance.withCornerRadius(cornerRadius));
            isCornerRadiusSet = true;
        }

        strokeWidth =
            attributes.getDimensionPixelSize(StyleableResources.MaterialButton_strokeWidth, 0);
        // The attribute reads as -1 when absent, and SRC_IN is passed as the fallback mode.
        backgroundTintMode = ViewHelpers.parseTintMode(
            attributes.getInt(StyleableResources.MaterialButton_backgroundTintMode, -1), PorterDuff.Mode.SRC_IN);

        backgroundTint = ThemeResources.getColorStateList(
            button.getContext(), attributes, StyleableResources.MaterialButton_backgroundTint);
        strokeColor = ThemeResources.getColorStateList(
            button.getContext(), attributes, StyleableResources.MaterialButton_strokeColor);

        rippleColor = ThemeResources.getColorStateList(
            button.getContext(), attributes, StyleableResources.MaterialButton_rippleColor);

        checkable = attributes.getBoolean(StyleableResources.MaterialButton_android_checkable, false);
        elevation = attributes.getDimensionPixelSize(StyleableResources.MaterialButton_elevation, 0);

        int buttonStartPadding = ViewSupport.getPaddingStart(button);
        int buttonPaddingTop = button.getPaddingTop();
        int buttonEndPadding = ViewSupport.getPaddingEnd(button);
        int buttonPaddingBottom = button.getPaddingBottom();

        // With an explicit android:background, the button keeps that background and is tinted
        // through the support tint instead of getting the internal layers.
        if (attributes.hasValue(StyleableResources.MaterialButton_android_background)) {
            applySupportBackgroundTint();
        } else {
            updateInternalBackground();
        }

        // Insets are added to the padding captured before the background change: padding 12 with
        // insetTop 6 gives a top padding of 18.
        ViewSupport.setPaddingRelative(
            button,
            buttonStartPadding + insetLeft,
            buttonPaddingTop + insetTop,
            buttonEndPadding + insetRight,
            buttonPaddingBottom + insetBottom);
    }

    /**
     * Tints only the live background layer with one color. backgroundTint is not changed, so a
     * later rebuild goes back to the stored list.
     */
    public void setBackgroundColor(int color) {
        if (getBackgroundDrawable() != null) {
            getBackgroundDrawable().setTint(color);
        }
    }

    public void applySupportBackgroundTint() {
        isBackgroundTintApplied = true;
        // Hands the stored tint list and mode to the button, which applies them to its current
        // background.
        button.setSupportBackgroundTintList(backgroundTint);
        button.setSupportBackgroundTintMode(backgroundTintMode);
    }

    public void setCheckable(boolean checkable) {
        // Only stores the flag; nothing here reads it except isCheckable.
        this.checkable = checkable;
    }

    public void setCornerRadius(int cornerRadius) {
        // The first call applies even for a value equal to cornerRadius, because isCornerRadiusSet
        // starts false unless the attribute was present.
        if (!isCornerRadiusSet || this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;
            isCornerRadiusSet = true;
            setShapeAppearance(shapeAppearance.withCornerRadius(cornerRadius));
        }
    }

    /**
     * Changes one inset and passes the other through unchanged, so padding shifts only on that
     * side.
     */
    public void setInsetBottom(int insetBottom) {
        updateTopBottomInsets(insetTop, insetBottom);
    }

    public void setInsetTop(int insetTop) {
        updateTopBottomInsets(insetTop, insetBottom);
    }

    /**
     * Recolors the existing ripple in place without rebuilding. If the button's background is not
     * the ripple type for this API level, as after a custom background, only the field changes.
     */
    public void setRippleColor(ColorStateList rippleColor) {
        if (this.rippleColor != rippleColor) {
            this.rippleColor = rippleColor;
            if (isAtLeastLollipop && button.getBackground() instanceof RippleDrawable) {
                ((RippleDrawable) button.getBackground()).setColor(RippleColors.toRippleColor(rippleColor));
            } else if (!isAtLeastLollipop && button.getBackground() instanceof RippleCompatDrawable) {
                ((RippleCompatDrawable) button.getBackground()).setTintList(RippleColors.toRippleColor(rippleColor));
            }
        }
    }

    public void setShapeAppearance(ShapeModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        updateShapeAppearance(shapeAppearance);
    }

    /**
     * Runs even when the flag is unchanged, repainting the stroke layer with the resolved surface
     * color or transparent.
     */
    public void setUseSurfaceColor(boolean useSurfaceColor) {
        this.useSurfaceColor = useSurfaceColor;
        updateStrokeAndTint();
    }
}
