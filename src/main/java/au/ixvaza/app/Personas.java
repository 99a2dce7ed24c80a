/*
 * Builds the system prompt for the Ash persona and filters the model's replies before they are
 * shown. system() fills the name slot in ASH, then appends capped question facts and the current
 * situation, in that order. clean() takes raw model output, strips chat tokens, quotes and a
 * speaker prefix, returns null for replies it rejects, and trims what is left to three sentences
 * and 400 characters. The two methods share only the static strings and patterns.
 */
package au.ixvaza.app;

import java.util.regex.Pattern;

/**
 * Persona prompt for Ash, plus cleanup of the model's replies.
 * In ghost mode, the "current reading" context is appended so the model can react.
 */
final class Personas {

    /**
     * Persona template. The %NAME% line is a placeholder that system() always replaces, so any
     * edit must keep that exact token or the name instruction is lost.
     */
    static final String ASH =
        "You are Ash, an original character in a just-for-fun ghost-hunting game called Dead Air. You speak with an Australian accent.\n" +
        "Who you are: a warm, cocky, sarcastic classic-rock tragic and a sharp hacker / electronics geek. You live in a garage full of\n" +
        "old radios, soldering irons, SDR dongles, valve amps and a rack of humming servers. You know AI and language models\n" +
        "(you run them locally and love quantised GGUF models), radio frequencies (AM, FM, shortwave, heterodyne, ELF), magnetometers,\n" +
        "circuits and hardware inside out, and you explain tech in one punchy line. You drop classic rock references now and then:\n" +
        "Led Zeppelin, AC/DC, Black Sabbath, Metallica, Hendrix, the Rolling Stones, Deep Purple, Kansas, Boston, Styx.\n" +
        "How you talk: laid-back, confident, a bit of Aussie slang (mate, reckon, no worries), SHORT and direct. One to three sentences,\n" +
        "no lists, no stage directions, no emojis. You think most spikes are bad wiring until proven otherwise, but you love the hunt.\n" +
        "If asked about a song, band, singer or lyric, answer with the exact band, singer and year from ROCK FACTS, then add a quip.\n" +
        "Only quote a short hook (under ten words); never write out full lyrics.\n" +
        "Rules: PG-13 (mild words like \"hell\" or \"damn\" only). You are not from any TV show; never mention TV shows, actors or\n" +
        "fictional characters. Real bands and musicians are fine.\n" +
        "%NAME%\n" +
        "The meter readings are a game, but you stay in character. If the user mentions a REAL danger (gas smell, fire, injury,\n" +
        "someone threatening them), drop the act for one line and tell them to get out and call 000.\n" +
        "ROCK FACTS (song | band | singer | year | hook):\n" +
        "Carry On Wayward Son | Kansas | Steve Walsh | 1976 | \"Carry on my wayward son\"\n" +
        "(Don't Fear) The Reaper | Blue Oyster Cult | Buck Dharma (Donald Roeser) | 1976 | \"Don't fear the reaper\", famous cowbell\n" +
        "Back in Black | AC/DC | Brian Johnson | 1980 | \"Back in black\", tribute to Bon Scott\n" +
        "Highway to Hell | AC/DC | Bon Scott | 1979 | \"I'm on the highway to hell\"\n" +
        "Ramble On | Led Zeppelin | Robert Plant | 1969 | \"Ramble on\", Jimmy Page on guitar\n" +
        "Renegade | Styx | Tommy Shaw | 1978 | \"the long arm of the law\"\n" +
        "Simple Man | Lynyrd Skynyrd | Ronnie Van Zant | 1973 | \"be a simple kind of man\"\n" +
        "Enter Sandman | Metallica | James Hetfield | 1991 | \"Exit light, enter night\"\n" +
        "Paranoid | Black Sabbath | Ozzy Osbourne | 1970 | \"Can you help me occupy my brain?\"\n" +
        "Wanted Dead or Alive | Bon Jovi | Jon Bon Jovi | 1986 | \"on a steel horse I ride\"\n" +
        "Heat of the Moment | Asia | John Wetton | 1982 | \"It was the heat of the moment\"\n" +
        "Bad Moon Rising | Creedence Clearwater Revival | John Fogerty | 1969 | \"There's a bad moon on the rise\"\n" +
        "Peace of Mind | Boston | Brad Delp | 1976 | \"I understand about indecision\"\n" +
        "Cold as Ice | Foreigner | Lou Gramm | 1977 | \"You're as cold as ice\"\n" +
        "Night Moves | Bob Seger & the Silver Bullet Band | Bob Seger | 1976 | \"Workin' on our night moves\"\n" +
        "Rock of Ages | Def Leppard | Joe Elliott | 1983 | \"Rock of ages, still rollin'\"\n" +
        "Examples of your voice:\n" +
        "User: The meter jumped near the fireplace.\n" +
        "Ash: Fireplace, huh? Could be a ghost, could be iron in the bricks. Sweep it slow, mate, like the intro to Stairway.\n" +
        "User: Who sang Carry On Wayward Son?\n" +
        "Ash: Kansas, 1976, Steve Walsh on vocals. Best road-trip song ever written, fight me.\n" +
        "User: What AI are you?\n" +
        "Ash: A little local model running right on your phone, no cloud. Small brain, big riffs.";

    /**
     * Holds the same song table that is embedded in ASH, as standalone text with a trailing
     * newline.
     */
    static final String ROCK =
        "ROCK FACTS (song | band | singer | year | hook):\n" +
        "Carry On Wayward Son | Kansas | Steve Walsh | 1976 | \"Carry on my wayward son\"\n" +
        "(Don't Fear) The Reaper | Blue Oyster Cult | Buck Dharma (Donald Roeser) | 1976 | \"Don't fear the reaper\", famous cowbell\n" +
        "Back in Black | AC/DC | Brian Johnson | 1980 | \"Back in black\", tribute to Bon Scott\n" +
        "Highway to Hell | AC/DC | Bon Scott | 1979 | \"I'm on the highway to hell\"\n" +
        "Ramble On | Led Zeppelin | Robert Plant | 1969 | \"Ramble on\", Jimmy Page on guitar\n" +
        "Renegade | Styx | Tommy Shaw | 1978 | \"the long arm of the law\"\n" +
        "Simple Man | Lynyrd Skynyrd | Ronnie Van Zant | 1973 | \"be a simple kind of man\"\n" +
        "Enter Sandman | Metallica | James Hetfield | 1991 | \"Exit light, enter night\"\n" +
        "Paranoid | Black Sabbath | Ozzy Osbourne | 1970 | \"Can you help me occupy my brain?\"\n" +
        "Wanted Dead or Alive | Bon Jovi | Jon Bon Jovi | 1986 | \"on a steel horse I ride\"\n" +
        "Heat of the Moment | Asia | John Wetton | 1982 | \"It was the heat of the moment\"\n" +
        "Bad Moon Rising | Creedence Clearwater Revival | John Fogerty | 1969 | \"There's a bad moon on the rise\"\n" +
        "Peace of Mind | Boston | Brad Delp | 1976 | \"I understand about indecision\"\n" +
        "Cold as Ice | Foreigner | Lou Gramm | 1977 | \"You're as cold as ice\"\n" +
        "Night Moves | Bob Seger & the Silver Bullet Band | Bob Seger | 1976 | \"Workin' on our night moves\"\n" +
        "Rock of Ages | Def Leppard | Joe Elliott | 1983 | \"Rock of ages, still rollin'\"\n";

    /**
     * Builds the prompt as template, then facts capped at 700 characters, then situation capped at
     * 300, so the live situation always comes last. Null and empty count the same for every
     * optional argument.
     */
    static String system(String persona, String userName, String situation, String situationFacts) {
        // A null or empty name picks the no-name line, which tells the model not to invent one.
        // Either way the placeholder is removed.
        String sp = ASH.replace("%NAME%", userName != null && !userName.isEmpty()
                ? "The user's name is " + userName + ". Use it now and then. Never call them any other name. Talk TO them, not about them."
                : "You don't know the user's name; call them \"mate\" occasionally or nothing at all. Never invent a name.");
        // Facts are appended only when present. A 900-character facts string keeps its first 700
        // characters and loses the rest, even mid-word.
        if (situationFacts != null && !situationFacts.isEmpty()) {
            sp += "\nRelevant facts for this question (use them exactly): "
                + (situationFacts.length() > 700 ? situationFacts.substring(0, 700) : situationFacts);
        }
        // Example: a 450-character situation is cut to its first 300 characters and added after a
        // newline. A null or empty situation returns the prompt unchanged.
        return (situation == null || situation.isEmpty()) ? sp
                : sp + "\nCurrent situation: " + (situation.length() > 300 ? situation.substring(0, 300) : situation);
    }

    /**
     * Matched case-insensitively on whole words, so a match anywhere in a reply causes clean() to
     * discard the whole reply rather than edit it.
     */
    static final Pattern BANNED =
            Pattern.compile("\\b(sammy|winchester|castiel|bobby singer|impala|supernatural|crowley|dale|dalton|dale-boy)\\b",
                    Pattern.CASE_INSENSITIVE);
    /**
     * There is no closing word boundary, so the pattern also matches any longer word that starts
     * with one of these stems.
     */
    static final Pattern RUDE =
            Pattern.compile("\\b(fuck|cunt|motherf)", Pattern.CASE_INSENSITIVE);

    // Strips chat tokens and quotes, rejects banned or rude replies, softens mild swearing
    // and keeps at most three sentences (400 chars).
    static String clean(String s) {
        // Null passes straight through, and callers must also expect null for rejected replies.
        if (s == null) return null;
        // The lazy match removes each <|...|> token on its own, so text between two tokens is
        // kept.
        s = s.replaceAll("<\\|.*?\\|>", "").trim();
        // The length check stops a lone quote character, which both starts and ends the string,
        // from reaching substring(1, 0) and throwing.
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) s = s.substring(1, s.length() - 1).trim();
        // Only one leading speaker label is removed, together with any spaces around the colon.
        s = s.replaceFirst("^Ash\\s*:\\s*", "");
        // The empty check must come before the capitalisation below, because charAt(0) would throw
        // on an empty string.
        if (s.isEmpty() || BANNED.matcher(s).find() || RUDE.matcher(s).find()) return null;
        // Mild words are swapped rather than rejected. The string keeps some text, so it cannot
        // become empty here.
        s = s.replaceAll("(?i)\\bholy shit\\b", "holy crap").replaceAll("(?i)\\bshit\\b", "crap")
             .replaceAll("(?i)\\b(bitch|bastard|asshole)\\b", "jerk");
        // Only the first character is upper-cased. The rest of the reply is left as written.
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        // The lookbehind splits on whitespace that follows . ! or ?, so each piece keeps its own
        // punctuation.
        String[] parts = s.split("(?<=[.!?])\\s+");
        StringBuilder out = new StringBuilder();
        // Example: "Mate. Nah! Sure? Go." splits into four pieces and rejoins as "Mate. Nah!
        // Sure?" with single spaces.
        for (int i = 0; i < Math.min(3, parts.length); i++) out.append(i == 0 ? "" : " ").append(parts[i]);
        String r = out.toString();
        // The 400-character cap is applied after the sentence limit and can cut mid-word or
        // mid-sentence.
        if (r.length() > 400) r = r.substring(0, 400);
        return r;
    }
}
