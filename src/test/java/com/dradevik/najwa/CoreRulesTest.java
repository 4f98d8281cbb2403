package com.dradevik.najwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dradevik.najwa.core.Gate;
import com.dradevik.najwa.core.Hex;
import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.MiniJson;
import com.dradevik.najwa.core.Protocol;
import com.dradevik.najwa.core.Session;

import org.junit.Test;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import c.NamedPermission;

public class CoreRulesTest {

    @Test
    public void gateLetsUnpairedDevicesOnlyPairOrClose() {
        for (int t : new int[]{Protocol.TEXT, Protocol.FILE_META, Protocol.FILE_CHUNK, Protocol.ACK, 5, 42})
            assertFalse(Gate.allowed(false, t));
        for (int t : new int[]{Protocol.PAIR_REQUEST, Protocol.PAIR_OK, Protocol.PAIR_CONFIRM, Protocol.CLOSE})
            assertTrue(Gate.allowed(false, t));
        assertTrue(Gate.allowed(true, Protocol.TEXT));
    }

    @Test
    public void miniJsonReadsBackWhatItWritesAndRejectsOtherShapes() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("text", "سطر \"أول\"\nثانٍ \\ tab\t \u0001 end");
        m.put("mid", "0123456789abcdef");
        assertEquals(m, MiniJson.parse(MiniJson.obj(m)));
        assertEquals("12", MiniJson.parse(" { \"n\" : 12 , \"t\": true } ").get("n"));
        assertEquals("\u00e9", MiniJson.parse("{\"e\":\"\\u00e9\"}").get("e"));
        for (String bad : new String[]{"", "[]", "{\"a\":{}}", "{\"a\":\"b\"} x", "{\"a\" \"b\"}", "{\"a\":\"b\""})
            assertThrows(bad, IllegalArgumentException.class, () -> MiniJson.parse(bad));
    }

    @Test
    public void hexRoundTripsAndRejectsOddOrForeignDigits() {
        byte[] b = {0, 1, (byte) 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("00017f80ff", Hex.enc(b));
        assertArrayEquals(b, Hex.dec("00017F80FF"));
        assertThrows(IllegalArgumentException.class, () -> Hex.dec("abc"));
        assertThrows(IllegalArgumentException.class, () -> Hex.dec("0g"));
    }

    @Test
    public void sasIsTheSameEitherWayRoundAndDiffersForAnotherKey() {
        SecureRandom r = new SecureRandom();
        byte[] a = Identity.generate(r).pub, b = Identity.generate(r).pub, c = Identity.generate(r).pub;
        String sas = Session.sas(a, b);
        assertEquals(sas, Session.sas(b, a));
        assertTrue(sas.matches("\\d{6}"));
        assertNotEquals(sas, Session.sas(a, c));
    }

    @Test
    public void sessionRejectsReplayedAndAlteredFrames() {
        byte[] secret = new byte[32], transcript = new byte[32];
        Session alice = new Session(secret, transcript, true), bob = new Session(secret, transcript, false);
        byte[] first = alice.seal("one".getBytes());
        assertEquals("one", new String(bob.open(first)));
        assertThrows(IllegalStateException.class, () -> bob.open(first));
        byte[] altered = new Session(secret, transcript, true).seal("two".getBytes());
        altered[0] ^= 1;
        assertThrows(IllegalStateException.class, () -> new Session(secret, transcript, false).open(altered));
    }

    @Test
    public void namedPermissionImpliesOnlyItsOwnName() {
        NamedPermission read = new NamedPermission("read");
        assertTrue(read.implies(new NamedPermission("read")));
        assertFalse(read.implies(new NamedPermission("write")));
        assertFalse(read.implies(new java.util.PropertyPermission("read", "read")));
        assertEquals(read, new NamedPermission("read"));
        assertEquals(new NamedPermission("read").hashCode(), read.hashCode());
        assertEquals("[read]", read.getActions());
    }
}
