/*
 * Tests how RichTextEditorUtils cleans editor HTML: which markup and attributes survive, how links
 * are rewritten, how bare addresses become links, and how plain text is extracted.
 */
package bps.module.dms.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RichTextEditorUtilsTest {

    @Test
    public void richTextDropsScriptsAndKeepsAllowedMarkup() {
        // The event attribute and the script element, including its content, are removed, while
        // the bold tag survives.
        assertEquals("<p>Hi <b>there</b></p>",
                RichTextEditorUtils.getRichText("<p onclick=\"x()\">Hi <b>there</b><script>alert(1)</script></p>", ""));
        // A class on pre and a style on code are both kept.
        assertEquals("<pre class=\"java\"><code style=\"color: red\">int i;</code></pre>",
                RichTextEditorUtils.getRichText("<pre class=\"java\"><code style=\"color: red\">int i;</code></pre>", ""));
        // Relative links are kept relative to the given path; a javascript link loses its href.
        assertEquals("<a href=\"ctx/files/1\" target=\"_blank\">f</a><a>j</a>",
                RichTextEditorUtils.getRichText("<a href=\"files/1\" target=\"_blank\">f</a><a href=\"javascript:x()\">j</a>", "ctx/"));
        // Null input gives null rather than an empty string.
        assertNull(RichTextEditorUtils.getRichText(null, ""));
    }

    @Test
    public void autoUrlLinksBareUrls() {
        // An already escaped ampersand stays escaped in both the href and the link text, and
        // target _blank is added.
        assertEquals("see <a href=\"https://example.org/a?b=1&amp;c=2\" target=\"_blank\">https://example.org/a?b=1&amp;c=2</a> now",
                RichTextEditorUtils.getRichTextAutoURL("see https://example.org/a?b=1&amp;c=2 now"));
        assertEquals("<p><a href=\"http://x.example/p\" target=\"_blank\">http://x.example/p</a></p>",
                RichTextEditorUtils.getRichTextAutoURL("<p>http://x.example/p</p>"));
        // an anchor the text already has stays as it is
        assertEquals("<p><a href=\"http://x.example/p\" target=\"_blank\">http://x.example/p</a></p>",
                RichTextEditorUtils.getRichTextAutoURL("<p><a href=\"http://x.example/p\" target=\"_blank\">http://x.example/p</a></p>"));
    }

    @Test
    public void plainTextKeepsOnlyTheText() {
        // Tags and script content are removed, but the entity stays escaped in the returned text.
        assertEquals("a &amp; b", RichTextEditorUtils.getPlainText("<p>a &amp; <b>b</b><script>x()</script></p>"));
        assertNull(RichTextEditorUtils.getPlainText(null));
    }
}
