package com.jalnetra.wearlibrary.wear.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * The keys of the keyboard's emoji board, one collection per row. Each emoji is one key, however
 * many chars it takes.
 */
public class KeyboardEmojis {
    public static final Collection<String> ROW_1 = Arrays.asList(
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18",
            "\uD83D\uDE0E", "\uD83D\uDE09", "\uD83D\uDE1C", "\uD83D\uDE2E", "\uD83D\uDE22");
    public static final Collection<String> ROW_2 = Arrays.asList(
            "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34", "\uD83D\uDE44", "\uD83E\uDD14",
            "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F");
    public static final Collection<String> ROW_3 = Arrays.asList(
            "\uD83C\uDF89", "\uD83C\uDF81", "\uD83D\uDD25", "\u2B50", "\u2600\uFE0F",
            "\u2615", "\uD83C\uDF7A", "\uD83D\uDCA9", "\uD83D\uDCAA", "\u2705");
}
