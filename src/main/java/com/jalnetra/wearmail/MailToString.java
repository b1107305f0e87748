/*
 * Turns MailApi threads, messages, addresses and attachments into short display strings. Every
 * method is static and builds its text from the data objects' fields, Android string resources and
 * four shared date formatters. Thread-level helpers first pick the thread's last message with
 * getLastMessage and then reuse the message-level methods. Sender and recipient names compare the
 * address with the account string without regard to case, and show a "me" resource for the
 * account's own address.
 */
package com.jalnetra.wearmail;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailToString {
    /**
     * The formatters are built once, when the class loads, with the default locale. getShortDate
     * picks one of them on each call.
     */
    private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("dd.");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static CharSequence getSubject(Context context, MailApi.MailMessage message) {
        String res = message.subject;
        // Any attachment adds the same prefix that getAttachmentLabel and getThreadSnippet use: a
        // two-char symbol followed by a non-breaking space.
        if (message.attachments.size() > 0) {
            res = "\uD83D\uDCCE\u00a0" + res;
        }
        return res;
    }

    public static String getAttachmentLabel(Context context, MailApi.MailAttachment attachment, boolean loading) {
        String sizeStr;
        long size = attachment.size;
        // Sizes below 1000 stay in bytes: 999 gives "999b". Sizes below 500000 use integer
        // kilobytes: 12345 gives "12kb".
        if (size < 1000) {
            sizeStr = size + "b";
        }
        else if (size < 500000) {
            sizeStr = (size/1000) + "kb";
        }
        else {
            // Integer division first drops the size to tenths of a megabyte, then the float
            // division adds one decimal. For example, 1234567 becomes 12 and then "1.2mb", and
            // 500000 gives "0.5mb".
            float r = ((float)(size/100000)) / 10;
            sizeStr = r + "mb";
        }
        // When loading, the resource text goes inside the parentheses after the size, with a space
        // between them.
        String loadingText=loading?(" " + context.getString(R.string.loading)):"";
        return "\uD83D\uDCCE\u00a0" + attachment.fileName + " (" + sizeStr+ loadingText +")";
    }

    public static String getFromMe(Context context, String account) {
        return context.getResources().getString(R.string.me_large);
    }

    public static String getFrom(Context context, String account, MailApi.MailMessage message) {
        String res;
        // The match ignores case, as in getName. The star is added only to other senders.
        if (account.equalsIgnoreCase(message.from.email)) {
            res = context.getResources().getString(R.string.me_large);
        }
        else {
            res = message.from.name;
            if (message.starred) {
                res = "\u2605"+res;
            }
        }
        return res;
    }

    public static String getThreadSnippet(MailApi.MailThread thread) {
        MailApi.MailMessage lastMessage = getLastMessage(thread);
        String subject = lastMessage.subject;
        // A bracketed tag longer than ten chars is cut to its first ten chars plus an ellipsis,
        // and the text from "]" onward is kept. For example, "[announcements] Hello" has "]" at
        // index 14 and becomes "[announcem…] Hello". A subject with no "]" is left unchanged.
        if (subject.startsWith("[")) {
            int i = subject.indexOf("]");
            if (i > 10) {
                subject = subject.substring(0, 10) + "\u2026" + subject.substring(i, subject.length());
            }
        }
        String snippet = subject + " " + lastMessage.snippet;
        if (getLastMessage(thread).attachments.size() > 0) {
            snippet = "\uD83D\uDCCE\u00a0" + snippet;
        }
        return snippet;
    }

    public static String getTopic(MailApi.MailMessage message) {
        String subject = message.subject;
        if (subject.startsWith("[")) {
            // The search starts after the opening bracket, so "[dev] x" gives "dev" and "[]" gives
            // an empty string. Null means there is no leading bracket or no closing bracket.
            int i = subject.indexOf("]", 1);
            if (i > 0) {
                return subject.substring(1, i);
            }
        }
        return null;
    }
    public static String getMessageCount(MailApi.MailThread thread) {
        // The count appears only for two or more messages: three messages give "[3]" and one
        // message gives "".
        return thread.messages.size() > 1?("["+thread.messages.size()+"]"):"";
    }
    public static String getFromAndCount(Context context, String account, MailApi.MailThread thread, MailApi.MailMessage message) {
        String result = getFrom(context, account, message);
        if (thread.messages.size() > 1) {
            result += " [" + thread.messages.size() + "]";
        }
        return result;
    }

    public static String getShortFrom(Context context, String account, MailApi.MailThread thread) {
        return getShortFrom(context, account, getLastMessage(thread));
    }

    /**
     * The thread must hold at least one message, or get throws IndexOutOfBoundsException.
     */
    private static MailApi.MailMessage getLastMessage(MailApi.MailThread thread) {
        return thread.messages.get(thread.messages.size() - 1);
    }

    public static String getShortFrom(Context context, String account, MailApi.MailMessage message) {
        String name = getFrom(context, account, message);
        // replace changes every occurrence of the prefix in the name, not just the first one.
        if (name.startsWith("Google+ (")) {
            name = name.replace("Google+", "G+");
        }

        return name;
    }
    public static String getShortDate(Context context, MailApi.MailThread thread) {
        return getShortDate(context, getLastMessage(thread));
    }

    public static String getShortDate(Context context, MailApi.MailMessage message) {
        String res;
        long time = message.time;
        // A zero time means no date is known, so the result is an empty string.
        if (time == 0) {
            res = "";
        }
        else {
            Date now = new Date();
            Date then = new Date(time);
            // Year, month and day of month are compared in the default time zone, and the first
            // field that differs decides the format. A message from another year shows only the
            // year. One from another month of this year shows the month abbreviation. One from
            // another day of this month shows the day with a dot. One from today shows the time as
            // HH:mm.
            if (now.getYear() != then.getYear()) {
                res = yearFormat.format(then);
            }
            else if (now.getMonth() != then.getMonth()) {
                res = monthFormat.format(then);
            }
            else if (now.getDate() != then.getDate()) {
                res = dayFormat.format(then);
            }
            else {
                res = timeFormat.format(then);
            }
        }
        return res;
    }

    public static boolean showAsRead(MailApi.MailThread thread) {
        // A thread counts as read only when every message is read, and a thread with no messages
        // also counts as read.
        for (MailApi.MailMessage msg : thread.messages) {
            if (!msg.read) {
                return false;
            }
        }
        return true;
    }

    public static String getDateAndTo(Context context, String account, MailApi.MailThread thread, MailApi.MailMessage message) {
        String dateString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.time));
        List<MailApi.MailAddress> recp = new ArrayList<>(message.to);
        recp.addAll(message.cc);
        String text;
        // The short form is used only when the to and cc lists together hold one address, the
        // thread has one message, and that address is not the account's. The short form shows just
        // the date.
        if (recp.size() == 1 && thread.messages.size() == 1 && !recp.get(0).email.toUpperCase().equals(account.toUpperCase())) {
            text = context.getString(R.string.to_default, dateString);
        }
        else  {
            String receipients = "";
            // At most four names are listed. With six recipients, for example, four names are
            // shown and to_more receives "2".
            final int max = 4;
            for (int i = 0; i < recp.size() && i < max; i++) {
                if (i > 0) {
                    receipients += ", ";
                }
                receipients += getName(context, account, recp.get(i));
            }
            if (recp.size() <= max) {
                text = context.getString(R.string.to_receipients, dateString, receipients);
            }
            else {
                text = context.getString(R.string.to_more, dateString, receipients, (recp.size()-max)+"");
            }
        }
        return text;
    }

    public static String getReplyTo(Context context, String account, MailApi.MailMessage message, boolean replyAll) {
        // Both resources receive the sender's display name. replyAll only chooses which resource
        // is used.
        return replyAll?context.getString(R.string.to_new_more, message.from.name):context.getString(R.string.to_new, message.from.name);
    }

    public static String getComposeTo(Context context, String account, MailApi.MailAddress address) {
        return context.getString(R.string.to_new, getName(context, account, address));
    }

    private static String getName(Context context, String account, MailApi.MailAddress address) {
        // The match ignores case by upper-casing both sides. The account's own address becomes the
        // small "me" resource, not me_large.
        return address.email.toUpperCase().equals(account.toUpperCase())?context.getString(R.string.me):address.name;
    }

    /**
     * Keeps the text above the last block of lines that start with an escaped '>', trims blank
     * lines before that block, and drops the block and anything after it. ["Hi", "", "&gt; old"]
     * gives "Hi". Returns null if no line is quoted or if every line from the top through the last
     * quoted line is quoted.
     */
    public static String getUserHyperText(MailApi.MailMessage message) {
        // The text is split on the literal "<br/>" tag and rejoined with it, so the kept lines
        // keep their markup.
        String[] lines = message.hyperText.split("<br/>");
        int lastQuotedLine = -1;
        for (int i = lines.length-1; i >= 0; i--) {
            if (lines[i].startsWith("&gt;")) {
                lastQuotedLine = i;
                break;
            }
        }
        if (lastQuotedLine != -1) {
            int lastTextLine = -1;
            for (int i = lastQuotedLine; i >= 0; i--) {
                if (!lines[i].startsWith("&gt;")) {
                    lastTextLine = i;
                    break;
                }
            }
            if (lastTextLine != -1) {
                // Blank lines are trimmed only down to index 0, so the first line is kept even
                // when it is blank.
                while (lastTextLine > 0 && lines[lastTextLine].trim().length() == 0) {
                    lastTextLine--;
                }
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i <= lastTextLine; i++) {
                    if (i > 0) {
                        builder.append("<br/>");
                    }
                    String line = lines[i];

                    builder.append(line);
                }
                return builder.toString();
            }
        }
        return null;
    }

    public static char getFromLetter(Context context, MailApi.MailMessage message) {
        // The sender name must not be empty, or charAt(0) throws StringIndexOutOfBoundsException.
        return Character.toUpperCase(message.from.name.charAt(0));
    }
}
