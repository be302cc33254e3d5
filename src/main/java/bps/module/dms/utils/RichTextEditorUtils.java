package bps.module.dms.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Whitelist;

public class RichTextEditorUtils {
    private static Pattern pattern = Pattern.compile("(https?:\\/\\/)([\\da-zA-Z\\.-]+)\\.([\\da-zA-Z\\.]{2,6})([\\/\\da-zA-Z\\.-\\:!?()&#%=\\-_]*)*\\/?");
    /**
     * Matches an existing anchor, a tag, or http(s):// followed by characters other than
     * whitespace, '^' and '<'. A URL therefore ends at a space, a newline or the next tag.
     */
    private static Pattern autoUrlPattern = Pattern.compile("<a\\b[^>]*>.*?</a>|<[^>]*>|(https?:\\/\\/)([^\\s^<])+",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static String getRichText(String text, String path) {
        // Relative links are resolved against this base URI so that they pass protocol checks. The
        // base prefix is then swapped for path.
        return (text == null) ? null :
                Jsoup.clean(text, "http://$$$$$$$$$$",
                        Whitelist.relaxed().addTags("code", "pre")
                                .addAttributes(":all", "class")
                                .addAttributes(":all", "style")
                                .addAttributes("a", "target")
                ).replace("http://$$$$$$$$$$/", path);
    }

    public static String getRichTextAutoURL(String text) {
        if (text != null) {
            Matcher matcher = autoUrlPattern.matcher(text);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                // Anchors and tags are kept as they are; only a URL in the text becomes an anchor.
                if (matcher.group(1) == null) {
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group()));
                    continue;
                }
                // Entities such as &amp; in the matched URL are decoded before it is placed in the
                // anchor.
                String url = Parser.unescapeEntities(matcher.group(), false);
                // quoteReplacement keeps any $ or \ in the URL literal.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement("<a href=\"" + url + "\" target=\"_blank\">" + url + "</a>"));
            }
            matcher.appendTail(buffer);
            text = buffer.toString();
        }
        // The generated anchors are cleaned again, with an empty path.
        return getRichText(text, "");
    }

    public static String getPlainText(String text) {
        return (text == null) ? null :
                Jsoup.clean(text, "http://$$$$$$$$$$", Whitelist.none());
    }

    public static void main(String[] args) {
        System.out.println(getRichTextAutoURL("<pre>https://docs.google.com/a/company.example/spreadsheets/d/DOCUMENT_ID/edit?usp=sharing</pre>"));
        System.out.println(getRichTextAutoURL("<pre>https://docs.google.com/a/company.example/spreadsheets/d/DOCUMENT_ID/edit?usp=sharing </pre>"));
        System.out.println(getRichTextAutoURL("<pre>https://docs.google.com/a/company.example/spreadsheets/d/DOCUMENT_ID/edit?usp=sharing\n"));
    }
}
