// Stand-in for Google's Gmail servers, for runs and tests on this machine: a GreenMail server (IMAP
// with IDLE, SMTP; it takes any password, so any token signs in) on loopback holds one account's
// mailbox, and a small HTTP server on loopback, which accepts any token, answers from that same mailbox the Gmail
// REST v1 calls GMailProvider makes: threads list/get/modify/trash, history list, messages get/send,
// attachments get, batch. Labels come from the IMAP folders (INBOX, Archive = no label, Sent, Trash)
// and flags (UNREAD = not \Seen, STARRED = \Flagged); history ids count the changes this server sees.
package com.jalnetra.stubs.gmail;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyThreadRequest;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

public class GmailServer implements HttpHandler {

    private static final String[] FOLDERS = {"INBOX", "Archive", "Sent", "Trash"};
    private static final String[] FOLDER_LABELS = {"INBOX", null, "SENT", "TRASH"};
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    static {
        useJakartaMailHandlers();
    }

    /**
     * javax.mail (the app's) and jakarta.mail (GreenMail's) share one class path, and the first
     * META-INF/mailcap found, javax.mail's, names handlers jakarta.activation cannot use: this gives
     * jakarta.mail its own. Call it before GreenMail or jakarta.mail handle a message.
     */
    public static void useJakartaMailHandlers() {
        MailcapCommandMap map = new MailcapCommandMap();
        map.addMailcap("text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain");
        map.addMailcap("text/html;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_html");
        map.addMailcap("text/xml;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_xml");
        map.addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed");
        map.addMailcap("message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(map);
    }

    private final String account;
    private final GreenMail greenMail;
    private final HttpServer http;
    private final Session session;
    private Store store;
    private final Folder[] folders = new Folder[FOLDERS.length];

    // change tracking: message id -> its labels when last seen, and the history id of that change
    private final Map<String, TreeSet<String>> states = new HashMap<>();
    private final Map<String, Long> historyIds = new HashMap<>();
    private final List<Object[]> history = new ArrayList<>();
    private long historyCounter = 1;

    private static class Mail {
        String id;
        String threadId;
        int folder;
        Message message;
        long date;
        TreeSet<String> labels = new TreeSet<>();
    }

    private static class Response {
        final int status;
        final String json;

        Response(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    /**
     * Starts both servers on free loopback ports with an empty mailbox for the account.
     */
    public GmailServer(String account) throws IOException {
        this.account = account;
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        greenMail.setUser(account, account, "");

        Properties properties = new Properties();
        properties.put("mail.smtp.host", "127.0.0.1");
        properties.put("mail.smtp.port", String.valueOf(getSmtpPort()));
        session = Session.getInstance(properties);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String getImapHost() {
        return "127.0.0.1";
    }

    public int getImapPort() {
        return greenMail.getImap().getPort();
    }

    public int getSmtpPort() {
        return greenMail.getSmtp().getPort();
    }

    public GreenMail getGreenMail() {
        return greenMail;
    }

    public void stop() {
        http.stop(0);
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException e) {
        }
        greenMail.stop();
    }

    /**
     * Any Authorization header, or none, is accepted here, while Gmail answers 401 to a request
     * without a valid OAuth token.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        URI uri = exchange.getRequestURI();
        String contentType;
        byte[] out;
        int status;
        if (uri.getPath().startsWith("/batch")) {
            String boundary = "batch_" + System.nanoTime();
            out = batch(body, exchange.getRequestHeaders().getFirst("Content-Type"), boundary);
            contentType = "multipart/mixed; boundary=" + boundary;
            status = 200;
        } else {
            Response response = dispatch(exchange.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), body);
            out = response.json.getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=UTF-8";
            status = response.status;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /**
     * Each part of the multipart request holds one HTTP request; the answers go back in order.
     */
    private byte[] batch(byte[] body, String contentType, String boundary) throws IOException {
        Matcher matcher = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        matcher.find();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder result = new StringBuilder();
        String[] parts = text.split(Pattern.quote("--" + matcher.group(1)));
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            String inner = parts[i].substring(parts[i].indexOf("\r\n\r\n") + 4);
            String[] requestLine = inner.substring(0, inner.indexOf("\r\n")).split(" ");
            int headersEnd = inner.indexOf("\r\n\r\n");
            String content = headersEnd < 0 ? "" : inner.substring(headersEnd + 4).replaceAll("\r\n$", "");
            URI uri = URI.create(requestLine[1]);
            Response response = dispatch(requestLine[0], uri.getRawPath(), uri.getRawQuery(), content.getBytes(StandardCharsets.ISO_8859_1));
            byte[] json = response.json.getBytes(StandardCharsets.UTF_8);
            result.append("--").append(boundary).append("\r\n")
                    .append("Content-Type: application/http\r\n")
                    .append("Content-ID: response-").append(i).append("\r\n\r\n")
                    .append("HTTP/1.1 ").append(response.status).append(response.status == 200 ? " OK" : " Error").append("\r\n")
                    .append("Content-Type: application/json; charset=UTF-8\r\n")
                    .append("Content-Length: ").append(json.length).append("\r\n\r\n")
                    .append(new String(json, StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        result.append("--").append(boundary).append("--\r\n");
        return result.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return result;
    }

    private synchronized Response dispatch(String method, String path, String query, byte[] body) {
        Map<String, List<String>> params = parseQuery(query);
        String[] p = path.replaceFirst("^/gmail/v1/users/[^/]+/", "").split("/");
        try {
            openFolders();
            List<Mail> mails = scan();
            if (method.equals("GET") && p.length == 1 && p[0].equals("threads")) {
                return listThreads(mails, params);
            } else if (method.equals("GET") && p.length == 2 && p[0].equals("threads")) {
                return threadResponse(mails, p[1]);
            } else if (method.equals("POST") && p.length == 3 && p[0].equals("threads") && p[2].equals("modify")) {
                return modify(mails, p[1], JSON.fromString(new String(body, StandardCharsets.UTF_8), ModifyThreadRequest.class));
            } else if (method.equals("POST") && p.length == 3 && p[0].equals("threads") && p[2].equals("trash")) {
                return trash(mails, p[1]);
            } else if (method.equals("GET") && p.length == 1 && p[0].equals("history")) {
                return listHistory(params);
            } else if (method.equals("POST") && p.length == 2 && p[0].equals("messages") && p[1].equals("send")) {
                // Only the raw field of the request body is used; Gmail also takes a labelIds
                // list, and any such list is ignored here.
                return send(JSON.fromString(new String(body, StandardCharsets.UTF_8), com.google.api.services.gmail.model.Message.class));
            } else if (method.equals("GET") && p.length == 2 && p[0].equals("messages")) {
                Mail mail = findMail(mails, p[1]);
                return mail == null ? notFound() : new Response(200, JSON.toString(toGmail(mail)));
            } else if (method.equals("GET") && p.length == 4 && p[0].equals("messages") && p[2].equals("attachments")) {
                Mail mail = findMail(mails, p[1]);
                Part part = mail == null ? null : findPart(mail.message, "", p[3]);
                if (part == null) {
                    return notFound();
                }
                byte[] data = part.getInputStream().readAllBytes();
                return new Response(200, JSON.toString(new MessagePartBody().setSize(data.length)
                        .setData(Base64.getUrlEncoder().encodeToString(data))));
            }
            return notFound();
        } catch (Exception e) {
            e.printStackTrace();
            // The error body holds only code and message; Gmail's error JSON also carries an
            // errors array and a status string.
            return new Response(500, "{\"error\":{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}}");
        } finally {
            closeFolders();
        }
    }

    private static Response notFound() {
        return new Response(404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
    }

    private void openFolders() throws MessagingException {
        if (store == null || !store.isConnected()) {
            Properties properties = new Properties();
            // reading a message must not mark it read
            properties.put("mail.imap.peek", "true");
            store = Session.getInstance(properties).getStore("imap");
            store.connect(getImapHost(), getImapPort(), account, "");
        }
        for (int i = 0; i < FOLDERS.length; i++) {
            folders[i] = store.getFolder(FOLDERS[i]);
            if (!folders[i].exists()) {
                folders[i].create(Folder.HOLDS_MESSAGES);
            }
            folders[i].open(Folder.READ_WRITE);
        }
    }

    private void closeFolders() {
        for (Folder folder : folders) {
            try {
                if (folder != null && folder.isOpen()) {
                    folder.close(true);
                }
            } catch (MessagingException e) {
            }
        }
    }

    /**
     * Reads the whole mailbox; every message whose labels differ from the last look (or that
     * vanished) gets the next history id.
     */
    private List<Mail> scan() throws Exception {
        List<Mail> mails = new ArrayList<>();
        Map<String, Mail> byId = new HashMap<>();
        for (int f = 0; f < FOLDERS.length; f++) {
            for (Message message : folders[f].getMessages()) {
                if (message.isSet(Flags.Flag.DELETED)) {
                    continue;
                }
                Mail mail = new Mail();
                mail.folder = f;
                mail.message = message;
                String[] messageId = message.getHeader("Message-ID");
                mail.id = digest(messageId != null ? messageId[0] : FOLDERS[f] + "/" + message.getMessageNumber() + "/" + message.getSubject());
                while (byId.containsKey(mail.id)) {
                    mail.id = mail.id + f;
                }
                String[] threadId = message.getHeader("X-GM-THRID");
                mail.threadId = threadId != null ? threadId[0] : mail.id;
                mail.date = message.getSentDate() != null ? message.getSentDate().getTime()
                        : message.getReceivedDate() != null ? message.getReceivedDate().getTime() : 0;
                if (FOLDER_LABELS[f] != null) {
                    mail.labels.add(FOLDER_LABELS[f]);
                }
                if (!message.isSet(Flags.Flag.SEEN)) {
                    mail.labels.add("UNREAD");
                }
                if (message.isSet(Flags.Flag.FLAGGED)) {
                    mail.labels.add("STARRED");
                }
                mails.add(mail);
                byId.put(mail.id, mail);
                TreeSet<String> old = states.get(mail.id);
                if (!mail.labels.equals(old)) {
                    TreeSet<String> touched = new TreeSet<>(mail.labels);
                    if (old != null) {
                        touched.addAll(old);
                    }
                    record(mail.id, mail.threadId, touched);
                    states.put(mail.id, mail.labels);
                }
            }
        }
        for (String id : new ArrayList<>(states.keySet())) {
            if (!byId.containsKey(id)) {
                record(id, id, states.remove(id));
            }
        }
        return mails;
    }

    private void record(String messageId, String threadId, TreeSet<String> labels) {
        historyCounter++;
        historyIds.put(messageId, historyCounter);
        history.add(new Object[]{historyCounter, messageId, threadId, labels});
    }

    private static String digest(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        return String.format("%016x", new BigInteger(1, hash).longValue());
    }

    private static Mail findMail(List<Mail> mails, String id) {
        for (Mail mail : mails) {
            if (mail.id.equals(id)) {
                return mail;
            }
        }
        return null;
    }

    /**
     * The thread's messages, oldest first.
     */
    private static List<Mail> thread(List<Mail> mails, String threadId) {
        List<Mail> result = new ArrayList<>();
        for (Mail mail : mails) {
            if (mail.threadId.equals(threadId)) {
                result.add(mail);
            }
        }
        result.sort((a, b) -> Long.compare(a.date, b.date));
        return result;
    }

    private BigInteger threadHistoryId(List<Mail> thread) {
        long result = 0;
        for (Mail mail : thread) {
            result = Math.max(result, historyIds.get(mail.id));
        }
        return BigInteger.valueOf(result);
    }

    private static boolean matches(Mail mail, String q) throws Exception {
        StringBuilder text = new StringBuilder(String.valueOf(mail.message.getSubject()));
        for (String header : new String[]{"From", "To", "Cc"}) {
            String[] values = mail.message.getHeader(header);
            if (values != null) {
                text.append(' ').append(String.join(" ", values));
            }
        }
        text.append(' ').append(bodyText(mail.message));
        return text.toString().toLowerCase().contains(q.toLowerCase());
    }

    private static String bodyText(Part part) throws Exception {
        if (part.isMimeType("text/*")) {
            return String.valueOf(part.getContent());
        } else if (part.isMimeType("multipart/*")) {
            StringBuilder result = new StringBuilder();
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                result.append(bodyText(multipart.getBodyPart(i)));
            }
            return result.toString();
        }
        return "";
    }

    /**
     * Threads with a message carrying every given label (none given: all but trash) and matching q,
     * newest first.
     */
    private Response listThreads(List<Mail> mails, Map<String, List<String>> params) throws Exception {
        List<String> labelIds = params.getOrDefault("labelIds", Collections.emptyList());
        String q = params.containsKey("q") ? params.get("q").get(0) : null;
        // Paging is not reproduced: threads beyond maxResults are dropped and no nextPageToken is
        // returned, whereas Gmail hands back a token to fetch the rest; includeSpamTrash is read
        // from nowhere, so trashed threads appear only when TRASH is asked for as a label.
        int max = params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults").get(0)) : 100;
        Map<String, Long> latest = new LinkedHashMap<>();
        for (Mail mail : mails) {
            // A thread is listed when any one of its messages carries all the labels; with no
            // labels given, TRASH is left out much as Gmail leaves out SPAM and TRASH, but this
            // mailbox has no SPAM folder at all.
            boolean labelled = labelIds.isEmpty() ? !mail.labels.contains("TRASH") : mail.labels.containsAll(labelIds);
            // q is a case-insensitive substring match over subject, From, To, Cc and text bodies,
            // unlike Gmail's search syntax with operators such as from: or is:unread, which here
            // would only match literal text.
            if (labelled && (q == null || matches(mail, q))) {
                latest.merge(mail.threadId, mail.date, Math::max);
            }
        }
        List<String> threadIds = new ArrayList<>(latest.keySet());
        threadIds.sort((a, b) -> Long.compare(latest.get(b), latest.get(a)));
        ListThreadsResponse response = new ListThreadsResponse();
        if (!threadIds.isEmpty()) {
            List<com.google.api.services.gmail.model.Thread> threads = new ArrayList<>();
            for (String id : threadIds.subList(0, Math.min(max, threadIds.size()))) {
                // Each listed thread gets only id and historyId; Gmail's list also fills in a
                // snippet.
                threads.add(new com.google.api.services.gmail.model.Thread().setId(id)
                        .setHistoryId(threadHistoryId(thread(mails, id))));
            }
            response.setThreads(threads);
        }
        return new Response(200, JSON.toString(response));
    }

    private Response threadResponse(List<Mail> mails, String threadId) throws Exception {
        List<Mail> thread = thread(mails, threadId);
        if (thread.isEmpty()) {
            return notFound();
        }
        List<com.google.api.services.gmail.model.Message> messages = new ArrayList<>();
        for (Mail mail : thread) {
            messages.add(toGmail(mail));
        }
        return new Response(200, JSON.toString(new com.google.api.services.gmail.model.Thread()
                .setId(threadId).setHistoryId(threadHistoryId(thread)).setMessages(messages)));
    }

    private com.google.api.services.gmail.model.Message toGmail(Mail mail) throws Exception {
        return new com.google.api.services.gmail.model.Message().setId(mail.id).setThreadId(mail.threadId)
                .setLabelIds(new ArrayList<>(mail.labels)).setHistoryId(BigInteger.valueOf(historyIds.get(mail.id)))
                .setInternalDate(mail.date).setPayload(toPart(mail.message, ""));
    }

    private static MessagePart toPart(Part part, String partId) throws Exception {
        MessagePart result = new MessagePart().setPartId(partId)
                .setMimeType(part.getContentType().split(";")[0].trim().toLowerCase())
                .setFilename(part.getFileName() == null ? "" : part.getFileName());
        List<MessagePartHeader> headers = new ArrayList<>();
        for (Enumeration<Header> e = part.getAllHeaders(); e.hasMoreElements(); ) {
            Header header = e.nextElement();
            headers.add(new MessagePartHeader().setName(header.getName()).setValue(header.getValue()));
        }
        result.setHeaders(headers);
        String prefix = partId.isEmpty() ? "" : partId + ".";
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            List<MessagePart> parts = new ArrayList<>();
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.add(toPart(multipart.getBodyPart(i), prefix + i));
            }
            result.setParts(parts).setBody(new MessagePartBody().setSize(0));
        } else if (part.isMimeType("message/rfc822")) {
            result.setParts(Collections.singletonList(toPart((Part) part.getContent(), prefix + "0")))
                    .setBody(new MessagePartBody().setSize(0));
        } else {
            byte[] data = part.getInputStream().readAllBytes();
            MessagePartBody body = new MessagePartBody().setSize(data.length);
            if (result.getFilename().length() > 0) {
                // The attachment id is the part's own dotted path (for example 1.0), reused by the
                // attachments call through findPart, while Gmail issues long opaque attachment ids
                // that change between calls.
                body.setAttachmentId(partId);
            } else {
                body.setData(Base64.getUrlEncoder().encodeToString(data));
            }
            result.setBody(body);
        }
        return result;
    }

    private static Part findPart(Part part, String partId, String wanted) throws Exception {
        if (partId.equals(wanted)) {
            return part;
        }
        String prefix = partId.isEmpty() ? "" : partId + ".";
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part found = findPart(multipart.getBodyPart(i), prefix + i, wanted);
                if (found != null) {
                    return found;
                }
            }
        } else if (part.isMimeType("message/rfc822")) {
            return findPart((Part) part.getContent(), prefix + "0", wanted);
        }
        return null;
    }

    private void move(Mail mail, int folder) throws MessagingException {
        folders[mail.folder].copyMessages(new Message[]{mail.message}, folders[folder]);
        mail.message.setFlag(Flags.Flag.DELETED, true);
    }

    /**
     * INBOX out = to Archive, in = back to INBOX; UNREAD and STARRED are flags.
     */
    private Response modify(List<Mail> mails, String threadId, ModifyThreadRequest request) throws Exception {
        List<Mail> thread = thread(mails, threadId);
        if (thread.isEmpty()) {
            return notFound();
        }
        List<String> add = request.getAddLabelIds() == null ? Collections.<String>emptyList() : request.getAddLabelIds();
        List<String> remove = request.getRemoveLabelIds() == null ? Collections.<String>emptyList() : request.getRemoveLabelIds();
        // Only UNREAD, STARRED and INBOX have an effect, and Archive is a folder standing in for
        // the missing INBOX label; any other label id is ignored without error, whereas Gmail
        // applies user labels and rejects unknown ids.
        for (Mail mail : thread) {
            if (remove.contains("UNREAD") || add.contains("UNREAD")) {
                mail.message.setFlag(Flags.Flag.SEEN, remove.contains("UNREAD"));
            }
            if (remove.contains("STARRED") || add.contains("STARRED")) {
                mail.message.setFlag(Flags.Flag.FLAGGED, add.contains("STARRED"));
            }
            if (remove.contains("INBOX") && mail.folder == 0) {
                move(mail, 1);
            } else if (add.contains("INBOX") && mail.folder == 1) {
                move(mail, 0);
            }
        }
        // The answer holds only the thread id, while Gmail's modify returns the thread with its
        // messages and their new labels.
        return new Response(200, JSON.toString(new com.google.api.services.gmail.model.Thread().setId(threadId)));
    }

    private Response trash(List<Mail> mails, String threadId) throws Exception {
        List<Mail> thread = thread(mails, threadId);
        if (thread.isEmpty()) {
            return notFound();
        }
        for (Mail mail : thread) {
            // Trashed messages move into the Trash folder and so lose INBOX, UNREAD stays as it
            // was; unlike Gmail, nothing here ever empties Trash.
            if (mail.folder != 3) {
                move(mail, 3);
            }
        }
        return new Response(200, JSON.toString(new com.google.api.services.gmail.model.Thread().setId(threadId)));
    }

    private Response listHistory(Map<String, List<String>> params) throws Exception {
        // A missing startHistoryId throws here and comes back as a 500, and a very old one is
        // still served, where Gmail answers 404 and expects a full resync; historyTypes is
        // ignored.
        long start = Long.parseLong(params.get("startHistoryId").get(0));
        String label = params.containsKey("labelId") ? params.get("labelId").get(0) : null;
        List<History> result = new ArrayList<>();
        for (Object[] event : history) {
            if ((Long) event[0] > start && (label == null || ((TreeSet<?>) event[3]).contains(label))) {
                // Each record lists only the changed message, never Gmail's messagesAdded,
                // messagesDeleted, labelsAdded or labelsRemoved, so a client sees that something
                // changed but not what.
                result.add(new History().setId(BigInteger.valueOf((Long) event[0])).setMessages(Collections.singletonList(
                        new com.google.api.services.gmail.model.Message().setId((String) event[1]).setThreadId((String) event[2]))));
            }
        }
        ListHistoryResponse response = new ListHistoryResponse().setHistoryId(BigInteger.valueOf(historyCounter));
        if (!result.isEmpty()) {
            response.setHistory(result);
        }
        return new Response(200, JSON.toString(response));
    }

    /**
     * Delivers the raw message over SMTP and keeps a read copy in Sent, in the given thread.
     */
    private Response send(com.google.api.services.gmail.model.Message request) throws Exception {
        MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(
                Base64.getUrlDecoder().decode(request.getRaw().replaceAll("\\s", "")))) {
            @Override
            protected void updateMessageID() throws MessagingException {
                // the message keeps its id through every save
                if (getHeader("Message-ID") == null) {
                    super.updateMessageID();
                }
            }
        };
        message.saveChanges();
        String messageId = message.getMessageID();
        // The given threadId is used as is, while Gmail files a sent message into that thread only
        // when its Subject and References or In-Reply-To headers fit the thread.
        String threadId = request.getThreadId() != null ? request.getThreadId() : digest(messageId);
        message.setHeader("X-GM-THRID", threadId);
        Transport.send(message);
        message.setFlag(Flags.Flag.SEEN, true);
        folders[2].appendMessages(new Message[]{message});
        // The answer lacks a historyId and the message's other fields that Gmail returns for a
        // send.
        return new Response(200, JSON.toString(new com.google.api.services.gmail.model.Message()
                .setId(digest(messageId)).setThreadId(threadId).setLabelIds(Collections.singletonList("SENT"))));
    }
}
