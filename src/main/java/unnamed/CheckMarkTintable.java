/*
 * Lets a widget receive a tint color list and PorterDuff blend mode for its check mark.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface CheckMarkTintable {

    public void setSupportCheckMarkTintList(ColorStateList tint);

    public void setSupportCheckMarkTintMode(PorterDuff.Mode tintMode);

}
