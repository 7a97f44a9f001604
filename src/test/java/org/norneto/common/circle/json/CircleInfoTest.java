package org.norneto.common.circle.json;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CircleInfoTest {
    @Test
    public void mainPrintsTheQuartersRoundedUp() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CircleInfo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("0,1,1,1,1,2,2,2,2", printed.toString().trim().replaceAll("\\s+", ","));
    }
}
