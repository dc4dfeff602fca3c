/*
 * Checks that RemoteLogParams comes back from a Parcel with the same toString, and that two params
 * are equal when their paths match, whatever their upload mode and size.
 */
package com.raltetia.util.log;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogParamsTest {

    @Test
    public void survivesAParcelAndIsEqualByPath() {
        RemoteLogParams params = new RemoteLogParams("/data/log/runtime", LogUtil.UPLOAD_MODE_ON_EXIT, 1024);
        params.setLogMode(1);
        params.setDelay(500);
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Rewinding is needed before reading; otherwise createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        RemoteLogParams copy = RemoteLogParams.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(params.toString(), copy.toString());

        // Same path with a different mode and size still counts as equal.
        assertEquals(params, new RemoteLogParams("/data/log/runtime", LogUtil.UPLOAD_MODE_DEFAULT, 0));
        assertNotEquals(params, new RemoteLogParams("/data/log/error", LogUtil.UPLOAD_MODE_ON_EXIT, 1024));
    }
}
