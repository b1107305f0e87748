/*
 * Predicts word completions from per-language word lists kept in app assets. The lists for the
 * last language used live in static fields: two maps keyed by upper-case first letter hold
 * parallel lists, the original words and their upper-case forms at the same index. That lets
 * matching ignore case while results keep the list's spelling. getPredictions finds the word
 * around the cursor through getWordStart and getWordEnd, then filters the bucket for its first
 * letter, capitalizing results after a capital or a sentence end.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextPredictions {

    /**
     * Language whose lists fill the maps below; a different language clears and reloads them.
     */
    private static String currentLang;
    private static Map<Character, List<String>> currentWords;
    private static Map<Character, List<String>> currentWordsToUpper;

    /**
     * Walks left from from while characters are word characters, then steps forward one. For
     * example, "hi wor" with from 5 stops on the space at 2 and returns 3, and a word at the
     * buffer start runs to -1 and returns 0. A from at or past the end comes back unchanged.
     */
    public static int getWordStart(String lang, CharSequence text, int from, int to) {
        if (from < text.length()) {   
            // Walk back to the first character of the word
            while (from >= 0) {
                char ch = text.charAt(from);
                if (isWordChar(lang, ch)) {
                    from--;
                } else {
                    break;
                }
            }
            from++;
        }
        return from;
    }

    /**
     * Returns the first non-word index at or after from, or text.length().
     */
    public static int getWordEnd(String lang, CharSequence text, int from, int to) {
        while (from < text.length()) {
            char ch = text.charAt(from);
            if (isWordChar(lang, ch)) {
                from++;
            } else {
                break;
            }
        }        
        return from;
    }
    
    /**
     * Letters, and for French also the apostrophe, are part of a word.
     */
    private static boolean isWordChar(String lang, char ch) {
        return Character.isAlphabetic(ch) || (ch == '\'' && "fr".equals(lang));
    }

    /**
     * Compares the length of the word around start with end. For example, "hello" with start and
     * end 4 gives "hello", and 5 < 4 is false.
     */
    public static boolean wordEndsWithSpace(String lang, CharSequence text, int start, int end) {        
        String prefix = getPrefix(lang, text, start, end);        
        return prefix.length() < end;
    }
    
    /**
     * Spans the whole word around start, including letters after it. start must index a word
     * character, or equal text.length() to give an empty string.
     */
    private static String getPrefix(String lang, CharSequence text, int start, int end) {        
        return text.subSequence(getWordStart(lang, text, start, end), getWordEnd(lang, text, start, end)).toString();
    }
    
    /**
     * Walks the bucket in list order. For example, "Ca" matches "cat" through
     * "CAT".startsWith("CA") and returns "Cat", while the typed word itself and duplicates are
     * skipped. The size check runs only after an add, so a maxResults of 0 still returns one word.
     */
    public static List<String> getPredictions(Context c, String lang, CharSequence text, int start, int end, int maxResults) {
        loadWords(c, lang);

        String prefix = getPrefix(lang, text, start, end);
                
        List<String> result = new ArrayList<String>();

        if (prefix.length() > 0) {
            String upperCasePrefix   = prefix.toUpperCase();
            boolean isCapitalPrefix  = Character.isUpperCase(prefix.charAt(0));
            boolean isBeginningOfSentence = isBeginningOfSentence(lang, text, start, end);
            Character firstChar      = prefix.toUpperCase().charAt(0);
            List<String> words       = currentWords.get(firstChar);
            List<String> wordsToUpper = currentWordsToUpper.get(firstChar);
            if (wordsToUpper != null && words != null) {
                for (int i = 0; i < wordsToUpper.size(); i++) {
                    String wordUpper = wordsToUpper.get(i);
                    if (wordUpper.startsWith(upperCasePrefix)) {
                        String word = words.get(i);
                        if (isCapitalPrefix || isBeginningOfSentence) {
                            word = capitalize(word);
                        }
                        if (!word.equals(prefix) && !result.contains(word)) {
                            result.add(word);
                            if (result.size() >= maxResults) {
                                break;
                            }
                        }
                    }
                }            
            }
        }
        
        return result;

    }

    /**
     * Scans left from before the word, skipping whitespace: '.', '!' or '?' means true, and any
     * other character means false. Setting i to 0 ends the loop, since break leaves only the
     * switch. Index 0 is never examined, so "a b" with word "b" returns true.
     */
    private static boolean isBeginningOfSentence(String lang, CharSequence text, int start, int end) {
        boolean beginningOfSentence = true;
        
        int i = getWordStart(lang, text, start, end) - 1;
        while (i > 0) {
            char ch = text.charAt(i);
            switch (ch) {
                case '.':
                case '!':
                case '?':
                    beginningOfSentence = true;
                    i = 0;
                    break;
                default:
                    if (Character.isWhitespace(ch)) {
                        // Keep going
                    } else {
                        // Found a word of the same sentence
                        beginningOfSentence = false;
                        i = 0;
                    }
                    break;
            }
            i--;
        }
            
        // At start of buffer, which is the beginning of sentence
        
        return beginningOfSentence;
    }

    private static String capitalize(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1, word.length());
    }

    /**
     * The maps are replaced before loading, so a language without a list leaves them empty and
     * yields no predictions.
     */
    private static void loadWords(Context c, String lang) {
        if (!lang.equals(currentLang)) {
            currentLang = lang;
            currentWords = new HashMap<Character, List<String>>();
            currentWordsToUpper = new HashMap<Character, List<String>>();
            if ("en".equals(lang)) {
                loadWordsFromFile(c, "wordsEn.txt");
            } else if ("de".equals(lang)) {
                loadWordsFromFile(c, "wordsDe.txt");
            } else if ("fr".equals(lang)) {
                loadWordsFromFile(c, "wordsFr.txt");
            } else if ("es".equals(lang)) {
                loadWordsFromFile(c, "wordsEs.txt");
            } else if ("it".equals(lang)) {
                loadWordsFromFile(c, "wordsIt.txt");
            } else if ("ru".equals(lang)) {
                loadWordsFromFile(c, "wordsRu.txt");
            } else if ("se".equals(lang)) {
                loadWordsFromFile(c, "wordsSe.txt");
            } 
        }
    }

    /**
     * Appends each line to the bucket for its upper-case first letter, keeping file order; the
     * puts store the same list again. An IOException stops reading and keeps the words read so
     * far.
     */
    private static void loadWordsFromFile(Context c, String filename) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open(filename)));
            String word;
            
            while ((word = r.readLine()) != null) {
                // Group the words by their upper case first character
                String wordUpper        = word.toUpperCase();
                Character firstCharUpper = wordUpper.charAt(0);
                List<String> list = currentWords.get(firstCharUpper);
                if (list != null) {
                    list.add(word);
                    currentWords.put(firstCharUpper, list);                    
                    list = currentWordsToUpper.get(firstCharUpper);
                    list.add(wordUpper);
                    currentWordsToUpper.put(firstCharUpper, list);                     
                } else {
                    list = new ArrayList<String>();
                    list.add(word);
                    currentWords.put(firstCharUpper, list);
                    list = new ArrayList<String>();
                    list.add(wordUpper);
                    currentWordsToUpper.put(firstCharUpper, list);
                }
            }       
            r.close();
        } catch (IOException e) {
            // Just bail, no words will show up
        }
    }
    
    
}
