package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A container for the result of a request to start an Activity for result, which consists of the result code and any
 * result data, i.e. the arguments to {@link Activity#setResult(int,Intent)}.
 *
 * <p>Instances of this class are immutable.
 */
@SuppressLint("BanParcelableUsage")
public final class ActivityResult implements Parcelable {
  public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>() {
    @Override
    public ActivityResult createFromParcel(Parcel source) {
      return new ActivityResult(source);
    }
    @Override
    public ActivityResult[] newArray(int size) {
      return new ActivityResult[size];
    }
  };

  /**
   * The result code, e.g. {@link Activity#RESULT_CANCELED} or {@link Activity#RESULT_OK}.
   */
  public final int resultCode;

  /**
   * Any result data, which may be null.
   */
  public final Intent data;

  /**
   * Creates a new ActivityResult.
   * @param resultCode the result code, e.g. {@link Activity#RESULT_CANCELED} or {@link Activity#RESULT_OK}
   * @param data may be null
   */
  public ActivityResult(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  /**
   * Returns the result data, which may be null.
   * @return the data
   */
  public Intent getData() {
    return data;
  }

  /**
   * Returns the result code, e.g. {@link Activity#RESULT_CANCELED} or {@link Activity#RESULT_OK}.
   * @return the result code
   */
  public int getResultCode() {
    return resultCode;
  }

  /**
   * Returns the display name of an Activity result code, e.g. "RESULT_OK" or "RESULT_CANCELED".
   * @param activityResultCode
   * @return the display name of an Activity result code
   */
  public static String resultCodeName(int activityResultCode) {
    // Codes other than OK and CANCELED fall through to their number, so a code of 5 prints as "5".
    switch (activityResultCode) {
      case Activity.RESULT_OK:
        return "RESULT_OK";
      case Activity.RESULT_CANCELED:
        return "RESULT_CANCELED";
      default:
        return String.valueOf(activityResultCode);
    }
  }

  @Override
  public String toString() {
    return "ActivityResult{" +
        "resultCode=" + resultCodeName(resultCode) +
        ", data=" + data +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(resultCode);
    // The presence flag goes first so the reader knows whether an Intent follows. For null data
    // only the 0 is written.
    dest.writeInt(data == null ? 0 : 1);
    if (data != null) {
      data.writeToParcel(dest, flags);
    }
  }

  /**
   * The CREATOR uses this constructor. It must read in the order writeToParcel writes: the code,
   * the flag, then the optional Intent.
   */
  public ActivityResult(Parcel source) {
    resultCode = source.readInt();
    // The flag is read before the Intent, mirroring the write. A 0 yields null and consumes no
    // further bytes.
    data = source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source);
  }
}
