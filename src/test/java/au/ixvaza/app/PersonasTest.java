package au.ixvaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of Ash's prompt and of the reply filter. */
public class PersonasTest {
    private static String repeat(char c, int n) { return String.valueOf(c).repeat(n); }

    @Test public void promptNamesTheUserOrTellsTheModelNotToInventOne() {
        String named = Personas.system("ash", "Kim", "", "");
        assertTrue(named.contains("The user's name is Kim."));
        assertFalse(named.contains("%NAME%"));
        for (String none : new String[]{null, ""}) {
            String p = Personas.system("ash", none, null, null);
            assertTrue(p.contains("Never invent a name."));
            assertFalse(p.contains("%NAME%") || p.contains("The user's name"));
            assertTrue(p.endsWith("Small brain, big riffs."));
        }
    }

    @Test public void promptAddsCappedFactsThenTheSituationLast() {
        String p = Personas.system("ash", null, repeat('s', 450), repeat('f', 900));
        int facts = p.indexOf("\nRelevant facts for this question (use them exactly): ");
        int situation = p.indexOf("\nCurrent situation: ");
        assertTrue(facts > 0 && situation > facts);
        assertTrue(p.contains(": " + repeat('f', 700) + "\n"));
        assertFalse(p.contains(repeat('f', 701)));
        assertTrue(p.endsWith("\nCurrent situation: " + repeat('s', 300)));
    }

    @Test public void cleanStripsTokensQuotesAndTheSpeakerLabel() {
        assertNull(Personas.clean(null));
        assertEquals("Hi mate", Personas.clean("<|im_start|>hi<|im_end|> mate<|eot|>"));
        assertEquals("Could be wiring.", Personas.clean("\"Ash: could be wiring.\""));
        assertEquals("Ash: twice", Personas.clean("Ash : Ash: twice"));
        assertEquals("\"", Personas.clean("\""));
        assertNull(Personas.clean("<|im_end|>"));
    }

    @Test public void cleanRejectsBannedAndRudeRepliesAndSoftensMildOnes() {
        assertNull(Personas.clean("Sammy reckons it's a ghost."));
        assertNull(Personas.clean("That's a SUPERNATURAL spike."));
        assertNull(Personas.clean("Fucking hell, mate."));
        assertEquals("Daleks? Nah.", Personas.clean("Daleks? Nah."));
        assertEquals("Holy crap, crap, that jerk of a jerk.",
                Personas.clean("holy shit, shit, that bastard of a bitch."));
    }

    @Test public void cleanKeepsThreeSentencesAndFourHundredCharacters() {
        assertEquals("Mate. Nah! Sure?", Personas.clean("Mate. Nah! Sure? Go."));
        String longOne = Personas.clean(repeat('a', 500) + ". Two.");
        assertEquals(400, longOne.length());
        assertEquals("A" + repeat('a', 399), longOne);
    }
}
