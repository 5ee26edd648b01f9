/*
 * Checks that Bill sums charges per key, drops a zero charge, and that shortfall lists only keys
 * whose total exceeds what is available, by the difference: track totals 10 against 4, so it is
 * short 6.
 */
package com.privovo.mccoasters.survival;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BillTest {

    @Test
    void chargesSumPerKeyAndShortfallListsOnlyDeficits() {
        Bill<String> bill = new Bill<>();
        bill.add("track", 4);
        bill.add("beam", 2);
        bill.add("track", 6);
        bill.add("anchor", 0);
        assertEquals(Map.of("track", 10, "beam", 2), bill.charges());
        assertEquals(Map.of("track", 6), bill.shortfall(k -> k.equals("track") ? 4 : 9));
        assertTrue(bill.shortfall(k -> 10).isEmpty());
        assertTrue(new Bill<String>().isEmpty());
    }
}
