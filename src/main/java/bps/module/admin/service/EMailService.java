/*
 * Builds an HTML notification mail and sends it at once through a mail sender that may not be
 * configured. sendNotification first renders the body with buildHtml. buildHtml places the escaped
 * header, the caller's HTML text and a label/value table from buildTable in the order the mail
 * asks for, then appends a link made absolute by absoluteUrl. The method then checks for a sender
 * and a recipient and sends a UTF-8 MIME message. A missing sender, a missing recipient and a
 * failed send are each logged and end in the same BPException.
 */
package bps.module.admin.service;

import bps.core.util.BPException;
import bps.core.util.EMailNotificationRow;
import bps.module.admin.model.EMail;

import java.util.List;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Sends HTML notification mails through Spring's {@link JavaMailSender} (configured by spring.mail.*).
 */
@Service
public class EMailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EMailService.class);

    /**
     * Resolved at each send through getIfAvailable, so the service can be created even when no
     * JavaMailSender bean exists.
     */
    private final ObjectProvider<JavaMailSender> mailSender;
    private final String from;
    /**
     * Base for app-relative links; absoluteUrl removes one trailing slash before joining.
     */
    private final String baseUrl;

    /**
     * The mail sender is optional: without spring.mail.host there is none, and every send fails.
     */
    @Autowired
    public EMailService(ObjectProvider<JavaMailSender> mailSender,
                        @Value("${bps.mail.from:dms@localhost}") String from,
                        @Value("${bps.base-url:http://localhost:8080}") String baseUrl) {
        this.mailSender = mailSender;
        this.from = from;
        this.baseUrl = baseUrl;
    }

    /**
     * Sends the mail with an optional header, its text, a table of the rows (after the text when
     * {@code mail.isTableAfterText()}, else before it) and a link to {@code link}, an app-relative
     * path resolved against bps.base-url.
     *
     * @param async the only caller passes false: the mail is sent now, and a BPException is
     *              thrown when it cannot be sent
     */
    public void sendNotification(EMail mail, List<EMailNotificationRow> rows, String link, String language,
                                 boolean async) throws BPException {
        // The body is rendered before any check, so it is built even when the send then fails for
        // lack of a sender or recipient.
        String html = buildHtml(mail, rows, link, language);
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) {
            LOGGER.error("[EMailService] No mail sender configured (spring.mail.host); mail to {} not sent", mail.getTo());
            // Missing configuration raises the same error as a failed send, so callers cannot tell
            // these cases apart by the exception.
            throw sendError();
        }
        // A null, empty or whitespace-only recipient is rejected before any message is created; a
        // valid address is trimmed when it is set.
        if (mail.getTo() == null || mail.getTo().trim().isEmpty()) {
            LOGGER.error("[EMailService] Mail '{}' has no recipient", mail.getSubject());
            throw sendError();
        }
        try {
            MimeMessage message = sender.createMimeMessage();
            // false makes this a single-part message without attachments; UTF-8 is the encoding
            // used for the subject and body.
            MimeMessageHelper helper = new MimeMessageHelper(message, false, "UTF-8");
            helper.setFrom(from);
            helper.setTo(mail.getTo().trim());
            helper.setSubject(mail.getSubject() == null ? "" : mail.getSubject());
            // true sends the text as HTML rather than plain text.
            helper.setText(html, true);
            sender.send(message);
        } catch (Exception e) {
            LOGGER.error("[EMailService] Unable to send mail to " + mail.getTo(), e);
            throw sendError();
        }
    }

    private static BPException sendError() {
        // The error code and message key are the same for every send failure.
        return new BPException("MAIL_SEND_ERROR", "errors.mail.send");
    }

    /**
     * The header, link and table cells are HTML-escaped, but getHtmlText is inserted as is, so it
     * must already be valid HTML.
     */
    String buildHtml(EMail mail, List<EMailNotificationRow> rows, String link, String language) {
        // Example: null or "" gives "en", and "DE" gives "de"; Locale.ROOT keeps the lowercasing
        // independent of the server locale.
        String lang = language == null || language.isEmpty() ? "en" : language.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html lang=\"").append(HtmlUtils.htmlEscape(lang)).append("\">")
                .append("<head><meta charset=\"UTF-8\"></head>")
                .append("<body style=\"font-family: Arial, sans-serif; font-size: 14px;\">");
        if (mail.getHeader() != null && !mail.getHeader().isEmpty()) {
            sb.append("<h3>").append(HtmlUtils.htmlEscape(mail.getHeader())).append("</h3>");
        }
        String table = buildTable(rows);
        // A null text adds nothing, not even an empty div.
        String text = mail.getHtmlText() == null ? "" : "<div>" + mail.getHtmlText() + "</div>";
        if (mail.isTableAfterText()) {
            sb.append(text).append(table);
        } else {
            sb.append(table).append(text);
        }
        if (link != null && !link.isEmpty()) {
            String url = HtmlUtils.htmlEscape(absoluteUrl(link));
            sb.append("<p><a href=\"").append(url).append("\">").append(url).append("</a></p>");
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    private static String buildTable(List<EMailNotificationRow> rows) {
        // A null or empty row list produces no table element at all.
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<table style=\"border-collapse: collapse; margin: 10px 0;\">");
        for (EMailNotificationRow row : rows) {
            sb.append("<tr><td style=\"padding: 2px 10px 2px 0; font-weight: bold;\">")
                    .append(escape(row.getLabel()))
                    .append("</td><td style=\"padding: 2px 0;\">")
                    .append(escape(row.getValue()))
                    .append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    private String absoluteUrl(String link) {
        if (link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        }
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return base + (link.startsWith("/") ? link : "/" + link);
    }

    private static String escape(Object value) {
        // String.valueOf accepts any value type; null becomes an empty cell.
        return value == null ? "" : HtmlUtils.htmlEscape(String.valueOf(value));
    }
}
