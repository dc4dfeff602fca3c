/*
 * Checks that CookieCallbackList keeps its cookie lookup in step with the registered callbacks,
 * whichever way a callback leaves: unregister, unregisterCookie, death or kill.
 */
package com.raltetia.util;

import android.os.Binder;
import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CookieCallbackListTest {

    /**
     * Each call makes a distinct callback backed by its own Binder, so the registrations don't
     * collide.
     */
    private static IInterface callback() {
        Binder binder = new Binder();
        return () -> binder;
    }

    @Test
    public void cookieMapFollowsTheList() {
        CookieCallbackList<IInterface> list = new CookieCallbackList<>();
        IInterface a = callback(), b = callback(), c = callback();
        list.register(a, "a");
        list.register(b, "b");
        list.register(c, "c");
        assertSame(b, list.getByCookie("b"));

        list.unregister(a);
        assertNull(list.getByCookie("a"));
        assertTrue(list.unregisterCookie("b"));
        // A cookie that was already removed reports false.
        assertFalse(list.unregisterCookie("b"));
        // Only c remains after a and b leave.
        assertEquals(1, list.getRegisteredCallbackCount());

        list.onCallbackDied(c, "c");
        assertNull(list.getByCookie("c"));

        list.register(a, "a");
        list.kill();
        assertNull(list.getByCookie("a"));
        assertEquals(0, list.getRegisteredCallbackCount());
    }
}
