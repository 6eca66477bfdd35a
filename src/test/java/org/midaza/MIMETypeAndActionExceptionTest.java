/*
 * Unit tests for MIMEType.getMIMEType lookups by type code and for how RuntimeActionException
 * builds its message, code and quoted format values, either from a code and arguments or from a
 * finished message.
 */
package org.midaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * MIMEType.getMIMEType and RuntimeActionException's messages, codes and format values.
 */
public class MIMETypeAndActionExceptionTest {

    @Test
    public void everyTypeCodeMapsBackToItsConstant() {
        // covers each length branch: 3, 4, 5 and 6 characters
        for (MIMEType type : MIMEType.values()) {
            // Every constant must come back from its own code.
            assertEquals(type, MIMEType.getMIMEType(type.typeCode()));
        }
    }

    @Test
    public void unknownCodeOfKnownLengthIsNull() {
        // Three characters long, so it reaches a length branch, yet matches no constant.
        assertNull(MIMEType.getMIMEType("jpg"));
    }

    @Test
    public void codeOfOtherLengthIsNull() {
        assertNull(MIMEType.getMIMEType("dopwav24"));
    }

    @Test(expected = NullPointerException.class)
    public void nullCodeThrows() {
        MIMEType.getMIMEType(null);
    }


    @Test
    public void codeFormatsItsTemplate() {
        // The two arguments fill the template's quoted slots in order.
        RuntimeActionException e = new RuntimeActionException(RuntimeActionException.PACKAGE_REQUIRES_ERROR, "a-1.0", "b");
        assertEquals("Package 'a-1.0' requires package 'b'", e.getMessage());
        assertEquals(RuntimeActionException.PACKAGE_REQUIRES_ERROR, e.getCode());
    }

    @Test
    public void highestCodeIsInRange() {
        // CONTEXT_UNKNOWN is the top code still accepted, equal to MAX_CODE.
        assertEquals(RuntimeActionException.MAX_CODE,
                new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, "x").getCode());
    }

    @Test
    public void codeBelowRangeIsActionErrorAndNamedUnformatted() {
        RuntimeActionException e = new RuntimeActionException(799);
        assertEquals(RuntimeActionException.ACTION_ERROR, e.getCode());
        // An out-of-range code keeps the raw template, %s included, followed by the number.
        assertEquals("Action error%s 799", e.getMessage());
    }

    @Test
    public void codeAboveRangeIsActionErrorAndNamedFormatted() {
        RuntimeActionException e = new RuntimeActionException(849, ": disk full");
        assertEquals(RuntimeActionException.ACTION_ERROR, e.getCode());
        // Here the argument fills %s, and the number 849 is still appended.
        assertEquals("Action error: disk full 849", e.getMessage());
    }

    @Test
    public void quotesInArgumentsBecomeDoubleQuotes() {
        RuntimeActionException e = new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, "it's");
        // A single quote inside an argument becomes a double quote, so the quotes around each
        // value still mark where it ends.
        assertEquals("Unknown context 'it\"s'", e.getMessage());
        assertEquals("it\"s", e.getFormatValue(0));
    }

    @Test
    public void nullMessageReadsError() {
        // A null message reads as 'error'.
        assertEquals("error", new RuntimeActionException((String) null, 800).getMessage());
    }

    @Test
    public void formatValuesAreTheQuotedParts() {
        RuntimeActionException e = new RuntimeActionException("Package 'a' conflicts with package 'b'", 846);
        // From a message, the quoted parts are read back by index; index 2 finds no third part and
        // gives null.
        assertEquals("a", e.getFormatValue(0));
        assertEquals("b", e.getFormatValue(1));
        assertNull(e.getFormatValue(2));
    }

    @Test
    public void unclosedQuoteGivesNoValue() {
        assertNull(new RuntimeActionException("Package 'a", 846).getFormatValue(0));
    }
}
