/*
 * Base of the parcelables written field by field through ParcelHelper: the served safe-parcelable
 * base, which describes no special contents.
 */
package app.play.services.base.common.internal.safeparcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class SafeParcelableBase extends AbstractSafeParcelable {
}
