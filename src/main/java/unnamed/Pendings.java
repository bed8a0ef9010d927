package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Utilities for {@link PendingIntent} creation.
 */
public class Pendings {

  public static final String TAG = "lj";

  /**
   * Get a {@link PendingIntent} for an activity.
   */
  public static PendingIntent getActivity(
      Context context, int requestCode, Intent intent, int flags) {
    return obtain(Operation.GET_ACTIVITY, context, requestCode, intent, flags, null);
  }

  /**
   * Obtain a {@link PendingIntent} for the given context, requestCode, intent and flags. If the
   * returned pending intent was created by a different uid than this application's, it is
   * cancelled and created again.
   */
  public static PendingIntent obtain(
      Operation op,
      Context context,
      int requestCode,
      Intent intent,
      int flags,
      Bundle options) {
    PendingIntent pendingIntent = create(op, context, requestCode, intent, flags, options);
    if (pendingIntent != null) {
      // A pending intent whose creator uid differs from this application's is cancelled and
      // created once more; the second result is returned without checking its uid again.
      if (context.getApplicationInfo().uid != pendingIntent.getCreatorUid()) {
        Logger.info(TAG, "Received a pending intent from older uid, cancel and creating a new one");
        pendingIntent.cancel();
        // create a new one
        pendingIntent = create(op, context, requestCode, intent, flags, options);
      }
    }
    return pendingIntent;
  }

  public static PendingIntent create(
      Operation op, Context context, int requestCode, Intent intent, int flags, Bundle options) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From Android 12 a mutability flag must be given, so FLAG_MUTABLE is added only when the
      // caller chose neither; an explicit FLAG_IMMUTABLE is kept.
      if ((flags & PendingIntent.FLAG_IMMUTABLE) == 0 && (flags & PendingIntent.FLAG_MUTABLE) == 0) {
        // Set FLAG_MUTABLE by default.
        flags |= PendingIntent.FLAG_MUTABLE;
      }
    }

    // A null op throws NullPointerException here, before any case is reached.
    switch (op) {
      case GET_ACTIVITY:
        return PendingIntent.getActivity(context, requestCode, intent, flags, options);
      case GET_SERVICE:
        return PendingIntent.getService(context, requestCode, intent, flags);
      case GET_BROADCAST:
        // Restricts the broadcast to this package; this also changes the caller's intent object.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
      default:
        throw new UnsupportedOperationException(
            "Unknown operation requested: " + op);
    }
  }

  /**
   * Get a {@link PendingIntent} for a service.
   */
  public static PendingIntent getService(
      Context context, int requestCode, Intent intent, int flags) {
    return obtain(Operation.GET_SERVICE, context, requestCode, intent, flags, null);
  }

  /**
   * Android operations.
   */
  public enum Operation {
    GET_ACTIVITY,
    GET_SERVICE,
    GET_BROADCAST
  }
}
