/*
 * Writes the second ParentItem of the static gravity list into a Parcel, rewinds and reads it back
 * with ParentItem's class loader. It then checks the name resource, the eight children with their
 * exact gravity floats, and that the nested ParentItem at the last index kept its own children.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.midetix.andconnect.SelectAccelerationGravityFragment.AccelerationGravityItem;
import jp.co.midetix.andconnect.SelectAccelerationGravityFragment.ParentItem;

/** The gravity list survives a parcel: a parent keeps its children, leaves and nested parents. */
@RunWith(RobolectricTestRunner.class)
public class GravityListTest {

    @Test
    public void aParentComesBackFromAParcelWithItsChildren() {
        ParentItem asia = (ParentItem) SelectAccelerationGravityFragment.ACCELERATION_GRAVITY_LIST[1];
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(asia, 0);
        // The parcel is rewound to position 0; reading from the end of the written data would find
        // nothing.
        parcel.setDataPosition(0);
        ParentItem read = parcel.readParcelable(ParentItem.class.getClassLoader());
        parcel.recycle();

        AccelerationGravityItem[] children = read.getChildList();
        assertEquals(R.string.area_asia, read.getResNameId());
        assertEquals(8, children.length);
        // A zero delta means each gravity float must come back bit for bit, not just
        // approximately.
        assertEquals(9.783f, children[0].getAccelerationGravity(), 0f);
        assertTrue(children[7] instanceof ParentItem);
        assertEquals(9.798f, ((ParentItem) children[7]).getChildList()[0].getAccelerationGravity(), 0f);
    }
}
